package net.beldario.tv;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;
import java.security.MessageDigest;

/**
 * Verifica el APK descargado y lanza el instalador del sistema.
 *
 * Flujo:
 *  1. verify() — validar packageName, versionCode y firma
 *  2. Si OK → buildInstallIntent() para lanzar el instalador
 */
public class UpdateInstaller {

    /** Resultado de la verificación pre‑instalación. */
    public static class VerifyResult {
        /**
         * error is null when ok is true.
         */
        public final boolean ok;
        public final String error;
        VerifyResult(boolean ok, String error) {
            this.ok = ok;
            this.error = error;
        }
    }

    /**
     * Verifica un APK descargado antes de instalarlo.
     * Comprueba: packageName, versionCode estrictamente mayor, y firma.
     */
    public static VerifyResult verify(Context ctx, File apkFile) {
        try {
            PackageManager pm = ctx.getPackageManager();

            PackageInfo apkInfo;

            // Android 13+ (API 33+): usar PackageInfoFlags
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // API 33+ needs the PackageInfoFlags overload; older levels take the int flags.
                apkInfo = pm.getPackageArchiveInfo(
                        apkFile.getAbsolutePath(),
                        PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES));
            } else {
                apkInfo = pm.getPackageArchiveInfo(
                        apkFile.getAbsolutePath(), signatureFlag());
            }

            // null when the file cannot be parsed as an APK.
            if (apkInfo == null) {
                return new VerifyResult(false, "El archivo no es una APK válida.");
            }

            // 1. Mismo packageName
            String expectedPkg = ctx.getPackageName();
            // The APK must belong to this same app.
            if (!expectedPkg.equals(apkInfo.packageName)) {
                return new VerifyResult(false,
                        "Paquete incorrecto: " + apkInfo.packageName + " (esperado " + expectedPkg + ")");
            }

            // 2. versionCode estrictamente mayor que el instalado (61)
            if (apkInfo.versionCode <= BuildConfig.VERSION_CODE) {
                // Equal or older builds are rejected; the check and this message both read
                // BuildConfig.VERSION_CODE.
                return new VerifyResult(false,
                        "La APK tiene versionCode " + apkInfo.versionCode
                        + " pero la instalada es " + BuildConfig.VERSION_CODE + ".");
            }

            // 3. Misma firma
            Signature[] apkSigs = getSignatures(apkInfo);
            // Signature de la app instalada
            PackageInfo installedInfo =
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                            ? pm.getPackageInfo(expectedPkg,
                                    PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES))
                            : pm.getPackageInfo(expectedPkg, signatureFlag());
            Signature[] installedSigs = getSignatures(installedInfo);

            // If either side reports no signers, verification fails instead of comparing.
            if (apkSigs == null || apkSigs.length == 0
                    || installedSigs == null || installedSigs.length == 0) {
                return new VerifyResult(false, "No se pudo verificar la firma.");
            }

            // Comparar signing certificate SHA-256
            String apkCertSha = certSha256(apkSigs[0]);
            // Only the first signer on each side is compared. A null APK hash fails, and so does a
            // mismatch with a null installed hash.
            String installedCertSha = certSha256(installedSigs[0]);

            if (apkCertSha == null || !apkCertSha.equals(installedCertSha)) {
                return new VerifyResult(false,
                        "La firma del APK no coincide con la app instalada.");
            }

            return new VerifyResult(true, null);

        } catch (Exception e) {
            // Every exception, including a missing installed package, becomes a failed result and
            // is never thrown.
            return new VerifyResult(false, "Error verificando APK: " + e.getMessage());
        }
    }

    /**
     * Construye el Intent para lanzar el instalador del sistema.
     * En API 24+ usa FileProvider para exponer la URI content://;
     * en API 23- usa Uri.fromFile().
     */
    public static Intent buildInstallIntent(Context ctx, File apkFile) {
        Uri apkUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority must match a FileProvider declared as "<package>.fileprovider", and
            // the file must sit under a path it exposes. Otherwise this throws, and the dialog
            // catches it.
            apkUri = FileProvider.getUriForFile(
                    ctx,
                    ctx.getPackageName() + ".fileprovider",
                    apkFile);
        } else {
            // Below N the installer reads the file itself, so the cached copy and its folder are
            // opened to it.
            apkFile.setReadable(true, false);
            apkFile.getParentFile().setExecutable(true, false);
            apkUri = Uri.fromFile(apkFile);
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        // Needed because the installer can be started from a non-activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        return intent;
    }

    // ── Helpers ──────────────────────────────────────────────────────────

    @SuppressWarnings("deprecation")
    private static int signatureFlag() {
        // GET_SIGNING_CERTIFICATES exists only from API 28; older levels use GET_SIGNATURES.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
    }

    @SuppressWarnings("deprecation")
    private static Signature[] getSignatures(PackageInfo info) {
        // From API 28 signers come from signingInfo; null here means no signing data was returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (info.signingInfo == null) return null;
            return info.signingInfo.getApkContentsSigners();
        }
        return info.signatures;
    }

    /** SHA-256 hex del certificado de firma. */
    private static String certSha256(Signature sig) {
        try {
            // Hashes the encoded certificate bytes, giving 64 lowercase hex chars, the same form
            // on both sides.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(sig.toByteArray());
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
