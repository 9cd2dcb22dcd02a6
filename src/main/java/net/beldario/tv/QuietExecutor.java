package net.beldario.tv;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Un solo hilo cuyas tareas no llegan nunca al manejador global de crashes: una
 * excepción se registra y el hilo sigue. Tras shutdown, execute se ignora.
 */
public final class QuietExecutor {

    private QuietExecutor() {}

    public static ExecutorService single() {
        return new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(),
                r -> new Thread(r, "quiet"), new ThreadPoolExecutor.DiscardPolicy()) {
            @Override public void execute(Runnable task) {
                super.execute(() -> {
                    try { task.run(); } catch (Throwable t) { Log.w("QuietExecutor", t); }
                });
            }
        };
    }
}
