package net.beldario.tv;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * Descarga APKs de actualización a disco con verificación de integridad (SHA-256).
 * El APK descargado queda en {cache}/updates/update.apk.
 */
public class UpdateDownloader {

    /**
     * Called on the download thread after each chunk is written; totalBytes is -1 when the length
     * is unknown.
     */
    public interface ProgressListener {
        void onProgress(long bytesRead, long totalBytes);
    }

    /**
     * Descarga el APK y verifica su SHA-256.
     * @param downloadUrl  URL del APK (relativa a Api.BASE o absoluta)
     * @param expectedSha  SHA-256 esperado (hex, case-insensitive)
     * @param listener     progreso (opcional)
     * @return Result con éxito/error, file y sha256 calculado
     */
    public static Result download(Context ctx, String downloadUrl, String expectedSha,
                                  ProgressListener listener) {
        HttpURLConnection conn = null;
        File outFile = null;
        try {
            String fullUrl = downloadUrl;
            // Anything not starting with "http" (which also covers "https") is appended unchanged
            // to Api.BASE.
            if (!fullUrl.startsWith("http")) {
                fullUrl = Api.BASE + fullUrl;
            }

            // Preparar directorio de caché para actualizaciones
            File updateDir = new File(ctx.getCacheDir(), "updates");
            updateDir.mkdirs();
            // Fixed file name: each download replaces the previous APK.
            outFile = new File(updateDir, "update.apk");

            // Limpiar APKs viejos
            if (outFile.exists()) outFile.delete();

            // Descargar
            conn = (HttpURLConnection) new URL(fullUrl).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("Accept", "application/vnd.android.package-archive");
            conn.connect();

            int status = conn.getResponseCode();
            // Any status other than 200 fails before the file is written.
            if (status != HttpURLConnection.HTTP_OK) {
                return new Result(false, null, null, "El servidor respondió HTTP " + status);
            }

            // -1 when the header is missing or does not fit in an int.
            long total = conn.getContentLength();
            long read = 0;

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Both streams are closed on a failed read or write too.
            try (InputStream in = conn.getInputStream();
                 OutputStream fileOut = new FileOutputStream(outFile)) {
                byte[] buffer = new byte[8192];
                int len;
                // The hash is fed the same bytes that are written, so the file is never read back.
                while ((len = in.read(buffer)) != -1) {
                    fileOut.write(buffer, 0, len);
                    digest.update(buffer, 0, len);
                    read += len;
                    if (listener != null) {
                        listener.onProgress(read, total);
                    }
                }
                fileOut.flush();
            }

            // Verificar SHA-256
            StringBuilder hexHash = new StringBuilder();
            for (byte b : digest.digest()) {
                hexHash.append(String.format("%02x", b));
            }
            String actualSha = hexHash.toString();

            // Hex is compared ignoring case. A null expected hash never matches, so the download
            // fails and the file is deleted.
            if (!actualSha.equalsIgnoreCase(expectedSha)) {
                outFile.delete();
                return new Result(false, null, null,
                        "SHA-256 no coincide. El archivo puede estar corrupto.");
            }

            return new Result(true, outFile, actualSha, null);

        } catch (Exception e) {
            // Any exception removes the partial file. The error text is the exception message and
            // may be null.
            if (outFile != null && outFile.exists()) outFile.delete();
            return new Result(false, null, null, e.getMessage());
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** Resultado de la descarga. */
    public static class Result {
        /**
         * When success is true, file and sha256 are set; on failure both are null.
         */
        public final boolean success;
        public final File file;
        public final String sha256;
        public final String error;

        Result(boolean success, File file, String sha256, String error) {
            this.success = success;
            this.file = file;
            this.sha256 = sha256;
            this.error = error;
        }
    }
}
