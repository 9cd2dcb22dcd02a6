package net.beldario.tv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

/**
 * Espera de recepción con la app cerrada: servicio de primer plano que sondea
 * el servidor cada 30 s, marca presencia en "standby" y pasa lo recibido a
 * {@link CastReceiver}.
 *
 * Se detiene solo en cuanto vuelve a haber una activity de la app en primer
 * plano. Tiene tope de tiempo por si el sistema dejara colgada la instancia.
 */
public final class CastStandbyService extends Service {
    private static final String TAG = "LWGTV-cast";
    private static final String CHANNEL_ID = "lwgtv_cast_standby";
    private static final int NOTIF_ID = 7301;
    private static final long POLL_MS = 30000;
    /** Tope de duración de la espera. */
    private static final long MAX_STANDBY_MS = 6 * 60 * 60 * 1000;

    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService io = QuietExecutor.single();
    private long startedAt;
    private long lastPresence = 0;
    private boolean busy = false;
    private PowerManager.WakeLock cpuLock;

    /**
     * Static so the static start()/stop() calls and the instance lifecycle see the same state.
     */
    private static volatile boolean running = false;
    private static volatile boolean stopRequested = false;
    /** true entre start() y onCreate(): evita que un resume apague la espera
     *  que todavía no terminó de encender. */
    private static volatile boolean pendingStart = false;
    static boolean isRunning() { return running; }

    static void start(Context context) {
        // running is true only from onCreate to onDestroy, so start requests during that time are
        // ignored.
        if (running) return;
        try {
            Intent intent = new Intent(context, CastStandbyService.class);
            stopRequested = false;
            pendingStart = true;
            // From API 26 the service must call startForeground soon after this, which onCreate
            // does first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent);
            else context.startService(intent);
        } catch (Exception e) {
            pendingStart = false;
            Log.w(TAG, "No se pudo iniciar la espera: " + e.getMessage());
        }
    }

    static void stop(Context context) {
        // Espera a medio encender: se marca para que se detenga sola al terminar.
        if (pendingStart && !running) { stopRequested = true; return; }
        try { context.stopService(new Intent(context, CastStandbyService.class)); }
        catch (Exception ignore) { }
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        running = true;
        startedAt = System.currentTimeMillis();
        startForegroundCompat();
        // Recién tras startForeground() se puede detener con stopSelf().
        pendingStart = false;
        if (stopRequested) { stopRequested = false; stopSelf(); return; }
        // Mantiene la CPU despierta para que el sondeo siga con la pantalla
        // apagada, con el tope de la espera más un minuto.
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            cpuLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "lwgtv:cast-standby");
            // The timeout frees the CPU lock even if onDestroy never runs. That is 6 h plus 1 min,
            // just past the tick's own limit.
            cpuLock.acquire(MAX_STANDBY_MS + 60 * 1000);
        } catch (Exception e) {
            Log.w(TAG, "Sin wake lock de CPU: " + e.getMessage());
        }
        ui.removeCallbacks(tick);
        // The first standby poll runs 3 s after creation, not immediately.
        ui.postDelayed(tick, 3000);
        Log.i(TAG, "Espera iniciada");
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeats startForeground for every start request. The same NOTIF_ID updates the existing
        // notice rather than adding one.
        startForegroundCompat();
        // Si el sistema lo mata, no se reinicia solo.
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        running = false;
        ui.removeCallbacks(tick);
        try { if (cpuLock != null && cpuLock.isHeld()) cpuLock.release(); }
        catch (Exception ignore) { }
        // Interrupts any request still running so it does not outlive the service.
        io.shutdownNow();
        Log.i(TAG, "Espera terminada");
        super.onDestroy();
    }

    private void startForegroundCompat() {
        try {
            Notification notification = buildNotification();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(NOTIF_ID, notification);
            }
        } catch (Exception e) {
            // Sin aviso de primer plano la espera queda desactivada sin tumbar la app.
            Log.w(TAG, "No se pudo mostrar el aviso de la espera: " + e.getMessage());
            stopSelf();
        }
    }

    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                getString(R.string.cast_standby_channel),
                NotificationManager.IMPORTANCE_MIN);
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
            return new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_tv)
                .setContentTitle(getString(R.string.cast_standby_title))
                .setContentText(getString(R.string.cast_standby_text))
                .setOngoing(true)
                .build();
        }
        return new Notification.Builder(this)
            .setSmallIcon(R.drawable.ic_tv)
            .setContentTitle(getString(R.string.cast_standby_title))
            .setContentText(getString(R.string.cast_standby_text))
            .setOngoing(true)
            .build();
    }

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // The 6 h limit is checked before anything else on each tick.
            if (System.currentTimeMillis() - startedAt > MAX_STANDBY_MS) { stopSelf(); return; }
            // Si ya hay una activity de la app en pantalla, el sondeo real toma
            // el control: ni presencia duplicada ni sondeo doble.
            if (CastReceiver.get(getApplicationContext()).isForeground()) { stopSelf(); return; }
            poll();
            ui.postDelayed(this, POLL_MS);
        }
    };

    private void poll() {
        if (busy) return;
        Session session = new Session(this);
        String token = session.token();
        String deviceId = DeviceIds.androidId(this);
        // With no session or device id, the standby ends instead of waiting idle.
        if (token == null || deviceId == null) { stopSelf(); return; }
        busy = true;
        // Presence goes out at most once a minute, so roughly every other 30 s poll. The first
        // poll always sends it.
        final boolean doPresence = System.currentTimeMillis() - lastPresence > 60000;
        final Context app = getApplicationContext();
        io.execute(() -> {
            try {
                if (doPresence) {
                    JSONObject body = CastReceiver.presenceBody(deviceId);
                    body.put("state", "standby");
                    Api.postShort("/api/devices/presence", body, token, session.profileId());
                    lastPresence = System.currentTimeMillis();
                }
                JSONObject res = Api.getShort("/api/devices/commands/next?device_id="
                    + deviceId, token, session.profileId());
                JSONObject command = res.optJSONObject("command");
                // There is no id check here: receivedInStandby drops ids it has already seen.
                if (command != null) {
                    // receivedInStandby aplica enseguida si ya hay una activity
                    // en pantalla, o si no la deja en cola y trae la app al frente.
                    ui.post(() -> CastReceiver.get(app).receivedInStandby(command));
                }
            } catch (Exception ignore) {
                // Sin red un ciclo: el siguiente reintenta solo.
            } finally {
                busy = false;
            }
        });
    }
}
