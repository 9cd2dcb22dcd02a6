package net.beldario.tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Vive mientras hay una activity de la app en PRIMER PLANO: sondea el servidor
 * cada 5 s y, al recibir un "enviar a la tele" (canal, película o episodio),
 * abre la reproducción y muestra un aviso.
 *
 * Con la app en segundo plano el sondeo lo hace {@link CastStandbyService}; lo
 * que llegue entonces se deja en cola, se trae la app al frente prendiendo la
 * pantalla y esta clase lo aplica al volver una activity.
 */
final class CastReceiver {
    /**
     * Lazy singleton built on the application context, so the shared instance never holds an
     * activity.
     */
    private static CastReceiver instance;

    static CastReceiver get(Context context) {
        if (instance == null) instance = new CastReceiver(context.getApplicationContext());
        return instance;
    }

    private final Context app;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so network calls run off the main thread and never in parallel.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    private Activity host;          // activity actual en primer plano
    private long lastPresence = 0;
    private boolean busy = false;
    /**
     * Shared by the foreground poll and the standby path, so one command id is applied only once.
     */
    private long lastCommandId = 0;
    private JSONObject pending;     // comando recibido sin app en primer plano
    private long pendingAt;

    private static final long POLL_MS = 5000;

    /** Extra del Intent con que se trae la app al frente, para que la activity
     *  prenda la pantalla apenas aparezca. */
    static final String EXTRA_WAKE = "lwg_cast_wake";
    /** Un envío en cola solo se aplica si no pasó este margen. */
    private static final long PENDING_MAX_MS = 10 * 60 * 1000;

    private CastReceiver(Context app) { this.app = app; }

    /** Arranca la espera en segundo plano si sigue sin haber activity y hay sesión. */
    private final Runnable startStandby = new Runnable() {
        @Override public void run() {
            if (host != null) return;
            if (new Session(app).token() == null) return;
            CastStandbyService.start(app);
        }
    };

    void attach(Activity activity) {
        host = activity;
        // En primer plano el sondeo se encarga; se apaga la espera.
        ui.removeCallbacks(startStandby);
        CastStandbyService.stop(app);
        ui.removeCallbacks(tick);
        // Removing first keeps repeated attach calls from stacking a second loop. The first poll
        // runs right away.
        ui.post(tick);
        // Llegó un envío estando la app en segundo plano: lo aplica ahora, un
        // instante después.
        if (pending != null) {
            JSONObject c = pending; pending = null;
            // pending is cleared even when it has expired. A command older than 10 minutes is
            // dropped, not applied.
            if (System.currentTimeMillis() - pendingAt < PENDING_MAX_MS) {
                ui.postDelayed(() -> apply(c), 400);
            }
        }
    }

    void detach(Activity activity) {
        // A late detach from an activity that another attach has already replaced must not clear
        // the new host.
        if (host != activity) return;
        host = null;
        ui.removeCallbacks(tick);
        // La espera arranca con un breve retraso: al pasar de una activity a
        // otra se pierde el primer plano un instante.
        ui.removeCallbacks(startStandby);
        // startStandby checks host again, so an attach within the 1.5 s keeps the standby off.
        ui.postDelayed(startStandby, 1500);
    }

    /** true mientras hay una activity de la app en primer plano y el sondeo real
     *  tiene el control: {@link CastStandbyService} se apaga solo mirando esto. */
    boolean isForeground() { return host != null; }

    /** Llamado por {@link CastStandbyService} al recibir un envío con la app en
     *  segundo plano: aplica la orden enseguida si ya hay una activity visible,
     *  o si no la deja en cola, prende la pantalla y trae la app al frente. */
    void receivedInStandby(JSONObject command) {
        if (command == null) return;
        // optLong gives 0 for a missing id, so two id-less commands in a row count as duplicates.
        if (command.optLong("id") == lastCommandId) return;
        lastCommandId = command.optLong("id");
        if (host != null) apply(command);
        else { pending = command; pendingAt = System.currentTimeMillis(); wakeScreen(); bringToFront(); }
    }

    /** Prende la pantalla apagada y la mantiene encendida unos segundos. */
    private void wakeScreen() {
        try {
            PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
            // The lock times out after 15 s with no release call. ON_AFTER_RELEASE keeps the
            // screen lit for a moment after that.
            pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, "lwgtv:cast-wake").acquire(15000);
        } catch (Exception e) {
            Log.w("LWGTV-cast", "No se pudo despertar la pantalla: " + e.getMessage());
        }
    }

    /** Trae la app al frente con la marca para prender la pantalla. */
    private void bringToFront() {
        try {
            Intent i = new Intent(app, BrowseActivity.class);
            // NEW_TASK is needed to start from a non-activity context. REORDER_TO_FRONT reuses an
            // existing BrowseActivity in the task instead of stacking a new one.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            i.putExtra(EXTRA_WAKE, true);
            app.startActivity(i);
        } catch (Exception e) {
            Log.w("LWGTV-cast", "No se pudo traer la app al frente: " + e.getMessage());
        }
    }

    /** Llamar desde {@code onCreate} de cada activity: si fue traída al frente
     *  por un envío, prende la pantalla ANTES de que aparezca la UI. */
    static void turnScreenOn(Activity activity, Intent intent) {
        if (intent == null || !intent.getBooleanExtra(EXTRA_WAKE, false)) return;
        try {
            // From API 27 the activity methods replace the window flags. Either way, this must run
            // before the window shows.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                activity.setTurnScreenOn(true);
                activity.setShowWhenLocked(true);
            } else {
                activity.getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            }
        } catch (Exception ignore) { }
    }

    /** Cuerpo de la marca de presencia: identidad del aparato + versión. */
    static JSONObject presenceBody(String deviceId) throws Exception {
        JSONObject p = new JSONObject();
        p.put("device_id", deviceId);
        p.put("device_name", defaultName());
        p.put("platform", "androidtv");
        p.put("model", Build.MANUFACTURER + " " + Build.MODEL);
        p.put("app_version", BuildConfig.VERSION_NAME);
        return p;
    }

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            poll();
            // Reschedules itself whatever the poll did. Only removeCallbacks in attach/detach
            // stops the loop.
            ui.postDelayed(this, POLL_MS);
        }
    };

    private void poll() {
        // busy skips a tick while the previous request is still running, for example when a call
        // takes longer than 5 s.
        if (host == null || busy) return;
        Session session = new Session(app);
        String token = session.token();
        String deviceId = DeviceIds.androidId(app);
        if (token == null || deviceId == null) return;
        busy = true;
        // Presence goes out at most once every 30 s, not on every 5 s tick. The first poll always
        // sends it, because lastPresence starts at 0.
        final boolean doPresence = System.currentTimeMillis() - lastPresence > 30000;
        io.execute(() -> {
            try {
                if (doPresence) {
                    JSONObject body = presenceBody(deviceId);
                    body.put("state", "active");
                    Api.postShort("/api/devices/presence", body, token, session.profileId());
                    // Updated only after a successful post, so a failed presence is retried on the
                    // next tick.
                    lastPresence = System.currentTimeMillis();
                }
                JSONObject res = Api.getShort("/api/devices/commands/next?device_id="
                    + deviceId, token, session.profileId());
                JSONObject command = res.optJSONObject("command");
                if (command != null && command.optLong("id") != lastCommandId) {
                    lastCommandId = command.optLong("id");
                    // apply runs on the main thread because it inflates views and starts
                    // activities.
                    ui.post(() -> apply(command));
                }
            } catch (Exception ignore) {
                // Sin red un ciclo: el siguiente reintenta solo.
            } finally {
                busy = false;
            }
        });
    }

    private static String defaultName() {
        // Si el modelo ya empieza con el fabricante, no se duplica.
        String model = Build.MODEL == null ? "" : Build.MODEL.trim();
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
        // An empty maker matches every model, so the model is returned unchanged. A maker "acme"
        // with model "Box 4" gives "Acme Box 4".
        if (model.toLowerCase().startsWith(maker.toLowerCase())) return model;
        return (maker.isEmpty() ? "" : Character.toUpperCase(maker.charAt(0))
            + maker.substring(1) + " ") + model;
    }

    private void apply(JSONObject command) {
        Activity activity = host;
        // Reads host when it runs. If no activity is in front by then, the command is dropped.
        if (activity == null) return;
        String kind = command.optString("kind");
        JSONObject payload = command.optJSONObject("payload"); if (payload == null) payload = new JSONObject();
        String title = payload.optString("title", "");
        String sentBy = command.optString("sentBy", "");

        if ("channel".equals(kind)) {
            String channelId = payload.optString("channelId", "");
            if (channelId.isEmpty()) return;
            Channel ch = find(channelId);
            // The channel name is used only when the payload has no title and the id is found.
            toast(activity, sentBy, ch != null && title.isEmpty() ? ch.name : title);
            // The current live player is finished only when Sports.play reports success, so a
            // failed switch leaves it playing.
            if (Sports.play(activity, channelId, null) && activity instanceof PlayerActivity) {
                activity.finish();
            }
        } else if ("movie".equals(kind) || "episode".equals(kind)) {
            toast(activity, sentBy, title);
            Intent intent = new Intent(activity, VodPlayerActivity.class);
            intent.putExtra("type", kind);
            intent.putExtra("id", payload.optLong("id"));
            if (payload.has("seriesId") && !payload.isNull("seriesId")) {
                intent.putExtra("series_id", payload.optLong("seriesId"));
            }
            intent.putExtra("title", title);
            int position = payload.optInt("position", 0);
            // A position above 0 resumes there. Otherwise the player is told explicitly to start
            // from the beginning.
            if (position > 0) intent.putExtra("position", position); else intent.putExtra("from_start", true);
            activity.startActivity(intent);
            // Finishing the player being left keeps Back from returning to the old stream.
            if (activity instanceof PlayerActivity || activity instanceof VodPlayerActivity) {
                activity.finish();
            }
        }
    }

    private static Channel find(String id) {
        // Sports.ALL is searched before Sports.CHANNELS, and the first id match wins.
        for (Channel c : Sports.ALL) if (id.equals(c.id)) return c;
        for (Channel c : Sports.CHANNELS) if (id.equals(c.id)) return c;
        return null;
    }

    private void toast(Activity activity, String sentBy, String title) {
        try {
            View v = activity.getLayoutInflater().inflate(R.layout.toast_fav, null);
            ((ImageView) v.findViewById(R.id.fav_toast_icon)).setImageResource(R.drawable.ic_tv);
            ((TextView) v.findViewById(R.id.fav_toast_title)).setText(sentBy.isEmpty()
                ? activity.getString(R.string.cast_received, title)
                : activity.getString(R.string.cast_received_by, sentBy, title));
            ((TextView) v.findViewById(R.id.fav_toast_sub))
                .setText(R.string.cast_received_sub);
            // Any failure while building the notice is swallowed, so the command is applied even
            // without a toast.
            Toast toast = new Toast(app);
            toast.setView(v);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setGravity(Gravity.END | Gravity.TOP, Ui.px(48), Ui.px(56));
            toast.show();
        } catch (Exception ignore) {
        }
    }
}
