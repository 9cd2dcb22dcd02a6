package androidx.tracing;

import android.view.SurfaceControl;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.window.SurfaceSyncGroup;

import androidx.media3.ui.DefaultTimeBar;

import java.util.List;

public final class WindowApiHelpers {
    /**
     * Creates a new SurfaceControl.Transaction.
     */
    public static SurfaceControl.Transaction createTransaction() {
        // Each call returns a new transaction that the caller owns and must apply or close.
        return new SurfaceControl.Transaction();
    }

    /**
     * Creates a WebMessage carrying the given data and ports.
     */
    public static WebMessage createWebMessage(String data, WebMessagePort[] ports) {
        return new WebMessage(data, ports);
    }

    /**
     * Creates a SurfaceSyncGroup with the given name.
     */
    public static SurfaceSyncGroup createSurfaceSyncGroup(String name) {
        return new SurfaceSyncGroup(name);
    }

    /**
     * Intentionally empty.
     */
    public static void noOp() {
    }

    /**
     * Passes the raw list straight to the time bar; it replaces any exclusion rects set before, in
     * the bar's own coordinates.
     */
    public static void setGestureExclusionRects(DefaultTimeBar timeBar, List rects) {
      timeBar.setSystemGestureExclusionRects(rects);
    }

    /**
     * Intentionally empty.
     */
    public static void noOpSecond() {
    }
}
