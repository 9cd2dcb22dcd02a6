/*
 * Builds and shows the update dialogs on the main thread and runs the download, check and install
 * steps for an offered update. `showUpdateAvailable` lays out the version, size, notes, a hidden
 * progress bar and a status line. Pressing the positive button hands `UpdateDownloader.download`
 * and `UpdateInstaller.verify` to the single background executor. Every view change from that
 * thread is posted back through `main`, and all three dialog methods go through `show`, so setup
 * is skipped once the activity is destroyed. `destroy` must be called when the screen goes away;
 * it stops the executor and dismisses the stored update dialog.
 */
package net.beldario.tv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Diálogo de actualización — descarga + verifica + lanza el instalador.
 *
 * Flujo:
 *  1. showUpdateAvailable(VersionInfo) → diálogo con título, versión, tamaño
 *  2. Usuario pulsa "Actualizar" → cambia a modo progreso/descarga
 *  3. Descarga APK y comprueba su SHA-256 usando UpdateDownloader
 *  4. Verifica paquete, versionCode y firma con UpdateInstaller.verify()
 *  5. Lanza el instalador del sistema con buildInstallIntent()
 */
public class UpdateDialog {

    private final Activity activity;
    /**
     * With one thread, background tasks run one at a time in submission order, and `shutdownNow`
     * in `destroy` interrupts whichever is running.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Views may only be touched on the UI thread, so progress, status and button changes from the
     * executor are posted to this handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Only `showUpdateAvailable` assigns this field; the up-to-date and error dialogs are never
     * stored, so `destroy` cannot dismiss them.
     */
    private AlertDialog currentDialog;

    public UpdateDialog(Activity activity) {
        this.activity = activity;
    }

    /** Libera recursos. Llamar en onDestroy. */
    public void destroy() {
        io.shutdownNow();
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }
    }

    /** Muestra el diálogo de actualización disponible. */
    public void showUpdateAvailable(UpdateChecker.VersionInfo info, Runnable onClose) {
        // Because `show` posts the setup, all views below are created on the main thread, and
        // nothing is built if the activity was destroyed before the post ran.
        show(() -> {
            // Ensamblar contenido del diálogo
            LinearLayout content = new LinearLayout(activity);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setPadding(dp(24), dp(16), dp(24), dp(8));

            TextView tvVersion = new TextView(activity);
            tvVersion.setText("Versión " + info.versionName + " (código " + info.versionCode + ")");
            tvVersion.setTextColor(Color.parseColor("#8B8D93"));
            tvVersion.setTextSize(14);
            tvVersion.setGravity(Gravity.CENTER);
            content.addView(tvVersion, matchWrap());

            // A size of zero or less hides the line; for example, 15728640 bytes divided by
            // 1048576 shows "15.0 MB".
            if (info.fileSize > 0) {
                TextView tvSize = new TextView(activity);
                tvSize.setText(String.format("Tamaño: %.1f MB", info.fileSize / (1024.0 * 1024.0)));
                tvSize.setTextColor(Color.parseColor("#5A5C63"));
                tvSize.setTextSize(12);
                tvSize.setGravity(Gravity.CENTER);
                content.addView(tvSize, matchWrap());
            }

            if (info.releaseNotes != null && !info.releaseNotes.isEmpty()) {
                TextView tvNotes = new TextView(activity);
                // Notes longer than 200 characters are cut to their first 200 with an ellipsis
                // added, so a 250-character text shows 200 characters plus "…".
                String truncated = info.releaseNotes.length() > 200
                        ? info.releaseNotes.substring(0, 200) + "…"
                        : info.releaseNotes;
                tvNotes.setText(truncated);
                tvNotes.setTextColor(Color.parseColor("#B0BEC9"));
                tvNotes.setTextSize(12);
                tvNotes.setPadding(0, dp(8), 0, dp(4));
                content.addView(tvNotes, matchWrap());
            }

            // Barra de progreso (oculta hasta empezar la descarga)
            ProgressBar progress = new ProgressBar(
                    activity, null, android.R.attr.progressBarStyleHorizontal);
            progress.setMax(100);
            progress.setProgress(0);
            // `GONE` takes no space in the layout, so the dialog stays compact until a download
            // starts.
            progress.setVisibility(View.GONE);
            LinearLayout.LayoutParams lp = matchWrap();
            lp.setMargins(0, dp(12), 0, 0);
            content.addView(progress, lp);

            // Texto de estado (aparece durante descarga/verificación)
            TextView tvStatus = new TextView(activity);
            tvStatus.setText("");
            tvStatus.setTextColor(Color.parseColor("#8B8D93"));
            tvStatus.setTextSize(12);
            tvStatus.setGravity(Gravity.CENTER);
            content.addView(tvStatus, matchWrap());

            // En forzadas el diálogo no se puede cancelar y "Más tarde" no
            // ejecuta el callback de cierre.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle("Nueva actualización disponible")
                    .setView(content)
                    .setPositiveButton("Actualizar", null) // se sobrescribe abajo
                    .setCancelable(!info.mandatory)
                    .setOnCancelListener(d -> { if (onClose != null) onClose.run(); });

            // For a mandatory update this click stores no postponed code and does not run
            // `onClose`; otherwise the code is saved and then the callback runs.
            builder.setNegativeButton("Más tarde", (d, w) -> {
                // Pospuesta: las búsquedas automáticas ya no la vuelven a ofrecer.
                if (!info.mandatory) new UpdatePrefs(activity).setPostponedCode(info.versionCode);
                if (!info.mandatory && onClose != null) onClose.run();
            });

            currentDialog = builder.create();
            // The positive listener is replaced only after `show()` because buttons exist only
            // then; a listener set this way does not auto-dismiss, so the dialog stays open during
            // the download.
            currentDialog.show();

            // Handler del botón "Actualizar" (posición -1)
            currentDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                // Desactivar botones durante la descarga
                currentDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                currentDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAlpha(0.5f);
                // Both buttons stay disabled until a failure path below turns them back on, so
                // "Más tarde" cannot be pressed mid-download.
                currentDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
                currentDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAlpha(0.5f);

                progress.setVisibility(View.VISIBLE);
                tvStatus.setText("Descargando…");
                tvStatus.setTextColor(Color.parseColor("#8B8D93"));

                // Network and file I/O run on the executor; from here on, the captured views are
                // changed only through `main.post`.
                io.execute(() -> {
                    // 1. Descargar
                    UpdateDownloader.Result dl = UpdateDownloader.download(
                            activity, info.downloadUrl, info.sha256,
                            (downloaded, total) -> main.post(() -> {
                                // `total` is the content length, which is negative when the server
                                // does not send one; that case shows only the megabytes read. With
                                // 5242880 of 20971520 bytes, multiplying before dividing gives
                                // 25%, shown as "(5.0 / 20.0 MB)".
                                if (total > 0) {
                                    int pct = (int) (downloaded * 100 / total);
                                    progress.setProgress(pct);
                                    tvStatus.setText(String.format(
                                            "Descargando… %d%% (%.1f / %.1f MB)",
                                            pct, downloaded / (1024.0 * 1024.0), total / (1024.0 * 1024.0)));
                                } else {
                                    tvStatus.setText(String.format("Descargando… %.1f MB", downloaded / (1024.0 * 1024.0)));
                                }
                            }));

                    // On failure the buttons come back and the positive one becomes "Reintentar";
                    // its listener is unchanged, so pressing it runs the whole download again.
                    if (!dl.success) {
                        main.post(() -> {
                            progress.setVisibility(View.GONE);
                            tvStatus.setTextColor(Color.parseColor("#F20D25"));
                            tvStatus.setText("Error: " + dl.error);
                            currentDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            currentDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAlpha(1f);
                            currentDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("Reintentar");
                            currentDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                            currentDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAlpha(1f);
                        });
                        return;
                    }

                    // 2. Verificar APK (packageName, versionCode, firma)
                    main.post(() -> tvStatus.setText("Verificando APK…"));
                    // A successful download result always carries the written file, so `dl.file`
                    // is set here.
                    UpdateInstaller.VerifyResult ver = UpdateInstaller.verify(activity, dl.file);

                    // This uses the same recovery as a failed download: the bar is hidden, the
                    // error is shown in red and both buttons are enabled, with a retry label.
                    if (!ver.ok) {
                        main.post(() -> {
                            progress.setVisibility(View.GONE);
                            tvStatus.setTextColor(Color.parseColor("#F20D25"));
                            tvStatus.setText("Error: " + ver.error);
                            currentDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            currentDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAlpha(1f);
                            currentDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("Reintentar");
                            currentDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                            currentDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAlpha(1f);
                        });
                        return;
                    }

                    // 3. Todo OK — lanzar instalador
                    main.post(() -> {
                        tvStatus.setTextColor(Color.parseColor("#22C55E"));
                        tvStatus.setText("Abriendo instalador…");
                        // Building the URI or starting the activity can throw. In that case the
                        // dialog stays open with the error and `onClose` is not run.
                        try {
                            Intent installIntent = UpdateInstaller.buildInstallIntent(activity, dl.file);
                            activity.startActivity(installIntent);
                            // The dialog is dismissed and `onClose` runs only after
                            // `startActivity` returns without an exception.
                            currentDialog.dismiss();
                            if (onClose != null) onClose.run();
                        } catch (Exception e) {
                            tvStatus.setTextColor(Color.parseColor("#F20D25"));
                            tvStatus.setText("No se pudo abrir el instalador: " + e.getMessage());
                            // The buttons are enabled again so the user can press the positive
                            // one, which downloads and verifies the file again.
                            currentDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            currentDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAlpha(1f);
                            currentDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                            currentDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAlpha(1f);
                        }
                    });
                });
            });
        });
    }

    /** Muestra mensaje de "ya estás al día". */
    public void showUpToDate() {
        show(() -> {
            new AlertDialog.Builder(activity)
                    .setTitle("LWG TV")
                    .setMessage("Ya tienes la versión más reciente (" + BuildConfig.VERSION_NAME + ").")
                    .setPositiveButton("OK", null)
                    .show();
        });
    }

    /** Muestra mensaje de error de verificación. */
    public void showCheckError() {
        show(() -> {
            new AlertDialog.Builder(activity)
                    .setTitle("LWG TV")
                    .setMessage("No se pudo verificar actualizaciones. Verifica tu conexión.")
                    .setPositiveButton("OK", null)
                    .show();
        });
    }

    /** Posts a dialog's setup; a screen destroyed before it runs shows nothing. */
    private void show(Runnable setup) {
        // `isDestroyed` is checked when the posted task runs, not when it is posted, because the
        // activity can be destroyed in between.
        main.post(() -> { if (!activity.isDestroyed()) setup.run(); });
    }

    private LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    private int dp(int dp) {
        // This converts dp to pixels, rounded to nearest; at density 1.5, dp(24) gives 36 and
        // dp(7) gives 10.5 + 0.5, truncated to 11.
        return (int) (dp * activity.getResources().getDisplayMetrics().density + 0.5f);
    }
}
