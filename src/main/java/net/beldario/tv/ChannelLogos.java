package net.beldario.tv;

import android.content.Context;
import android.widget.ImageView;

/** Logos de canales: la URL del canal o el endpoint /channels/:id/logo, vía ImageLoader. */
public final class ChannelLogos {

    private static Context app;

    private ChannelLogos() {}

    public static void init(Context c) { app = c.getApplicationContext(); }

    /**
     * Returns at once; the logo arrives later. {@code large} marks the hero and its rail, where
     * the logo is shown whole rather than cropped.
     */
    public static void bind(ImageView iv, Channel ch, boolean large) {
        iv.setScaleType(large ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_INSIDE);
        ImageLoader.get().load(iv, ch == null ? null : ch.logoResolved());
    }
}
