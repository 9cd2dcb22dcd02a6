/*
 * Shows a crash stack trace passed in the "text" extra and, on a one-off background thread, checks
 * for an app update, reporting the outcome in a status line. When an update is found, the update
 * dialog offers it if it is mandatory or is not the version the user postponed. onDestroy releases
 * the dialog.
 */
package net.beldario.tv;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Pantalla de crash: muestra el stack trace que App le pasa en "text" y busca
 * una actualización que quizá ya lo corrige.
 */
public class CrashActivity extends AppCompatActivity {

    private UpdateDialog updateDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crash);
        TextView text = findViewById(R.id.crash_text);
        String stack = getIntent().getStringExtra("text");
        // A missing extra shows empty text.
        text.setText(stack == null ? "" : stack);
        findViewById(R.id.crash_close).setOnClickListener(v -> finish());

        TextView status = findViewById(R.id.crash_update_status);
        status.setText(R.string.crash_update_checking);
        updateDialog = new UpdateDialog(this);
        // The check blocks, so it runs off the main thread; its result comes back through
        // runOnUiThread.
        new Thread(() -> {
            UpdateChecker.VersionInfo info;
            boolean failed = false;
            try {
                info = UpdateChecker.check(this);
            } catch (Exception e) {
                info = null;
                failed = true;
            }
            final UpdateChecker.VersionInfo found = info;
            final boolean checkFailed = failed;
            runOnUiThread(() -> {
                // The thread can outlive the screen; a closing screen ignores the result.
                if (isFinishing()) return;
                if (checkFailed) {
                    status.setText(Lang.t("No se pudo verificar actualizaciones. Verifica tu conexión."));
                } else if (found == null) {
                    status.setText(R.string.crash_update_none);
                } else {
                    status.setText(getString(R.string.crash_update_found, found.versionName));
                    // A version the user put off with "Más tarde" is not offered again here.
                    if (found.mandatory || new UpdatePrefs(this).postponedCode() != found.versionCode) {
                        // For example, postponed code 42 and found code 42, not mandatory, shows
                        // only the status text; code 43, or any mandatory update, opens the
                        // dialog.
                        updateDialog.showUpdateAvailable(found, null);
                    }
                }
            });
        }, "crash-update").start();
    }

    @Override
    protected void onDestroy() {
        updateDialog.destroy();
        super.onDestroy();
    }
}
