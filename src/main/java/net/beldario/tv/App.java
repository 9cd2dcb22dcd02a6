package net.beldario.tv;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.multidex.MultiDex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

/**
 * Subclase de Application: registra el manejador global de crashes para que
 * ninguna excepción no capturada cierre la app en silencio (el crash se
 * muestra en CrashActivity y se guarda para reportarlo).
 */
public class App extends Application {

    @Override
    protected void attachBaseContext(Context base) { // habilita multidex
        super.attachBaseContext(base);
        // This must run before any class from a secondary dex is loaded, which is why it sits
        // here, ahead of onCreate.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Api.useDebugServer(this, null);

        Lang.init(this);
        DeviceLimit.init(this);
        ChannelLogos.init(this);

        final Thread.UncaughtExceptionHandler previous =
                Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            final String text = Log.getStackTraceString(throwable);
            Log.e("AppCrash", "Crash no capturado", throwable);

            // Se escribe primero a un archivo local (crash.log) en el
            // directorio de archivos de la app, recuperable después.
            try {
                // getExternalFilesDir returns null when external storage is unavailable, and the
                // internal files dir is the fallback.
                File dir = getExternalFilesDir(null);
                if (dir == null) dir = getFilesDir();
                // The file is opened without append, so crash.log holds only the latest crash.
                File crashFile = new File(dir, "crash.log");
                // try-with-resources garantiza el cierre incluso si write() lanza.
                try (OutputStreamWriter writer = new OutputStreamWriter(
                        new FileOutputStream(crashFile, false), "UTF-8")) {
                    writer.write(text);
                }
            } catch (Exception ignored) {
                // Si ni siquiera esto funciona, seguimos con
                // CrashReporter + CrashActivity.
            }

            CrashReporter.savePending(this, text);

            try {
                Intent i = new Intent(this, CrashActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("text", text);
                startActivity(i);
            } catch (Exception ignored) {}
            // The previous handler is chained last because the default one ends the process. The
            // steps above must finish first.
            if (previous != null) previous.uncaughtException(thread, throwable);
        });

        // Reintenta enviar cualquier crash guardado de ejecuciones anteriores.
        new Thread(() -> CrashReporter.sendPending(this), "crash-report").start();

        // "Enviar a la TV": cada pantalla prende la pantalla si la trajo un envío y, mientras
        // está al frente, es la que sondea; sin ninguna al frente espera CastStandbyService.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle s) { CastReceiver.turnScreenOn(a, a.getIntent()); }
            @Override public void onActivityResumed(Activity a) { CastReceiver.get(a).attach(a); }
            @Override public void onActivityPaused(Activity a) { CastReceiver.get(a).detach(a); }
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle out) {}
            @Override public void onActivityDestroyed(Activity a) {}
        });
    }
}
