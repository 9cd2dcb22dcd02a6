package net.beldario.tv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * Paints the hero shade gradients natively — in the overlay layer a vertical
 * darkening from the bottom plus a horizontal gradient that pulls the left
 * edge dark and leaves the right edge transparent; the overlay shaders are
 * computed once per layout. The backdrop layer draws a left-to-right fade.
 */
public final class HeroShadeView extends View {
    /**
     * Selects which gradients onDraw paints.
     */
    public static final int LAYER_BACKDROP = 1;
    public static final int LAYER_OVERLAY = 2;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int layer = LAYER_OVERLAY;

    // Pre-built shaders cached on layout. Re-built when bounds change.
    private LinearGradient overlayVertical;
    private LinearGradient overlayHorizontal;

    public HeroShadeView(Context context) { super(context); }
    public HeroShadeView(Context context, AttributeSet attrs) { super(context, attrs); }
    public HeroShadeView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    /**
     * Overlay shaders are built only in onSizeChanged while the layer is overlay. Setting the
     * overlay layer after the view is sized draws nothing until the next size change.
     */
    public void setLayer(int l) { this.layer = l; paint.setShader(null); invalidate(); }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (layer == LAYER_OVERLAY && w > 0 && h > 0) {
            // Bottom-to-top: opaque dark near the bottom, transparent from 45% up.
            overlayVertical = new LinearGradient(
                    0, h, 0, 0,
                    new int[]   { 0xFF0A0A0A, 0x000A0A0A, 0x000A0A0A },
                    new float[] { 0.08f, 0.45f, 1f },
                    Shader.TileMode.CLAMP);
            // Left-to-right: dark on the left, fading to transparent on the right.
            overlayHorizontal = new LinearGradient(
                    0, 0, w, 0,
                    new int[]   { 0xE6141414, 0x80141414, 0x00141414 },
                    new float[] { 0f, 0.45f, 1f },
                    Shader.TileMode.CLAMP);
        }
        paint.setShader(null);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;

        if (layer == LAYER_BACKDROP) {
            // Left-to-right fade of the dark backdrop colour.
            LinearGradient g = new LinearGradient(
                    0, 0, w, 0,
                    new int[]   { 0xEB141414, 0x99141414, 0x4D141414 },
                    new float[] { 0f, 0.5f, 1f },
                    Shader.TileMode.CLAMP);
            paint.setShader(g);
            canvas.drawRect(0, 0, w, h, paint);
            paint.setShader(null);
            return;
        }

        // The overlay draws nothing until onSizeChanged has built both shaders.
        if (overlayVertical == null || overlayHorizontal == null) return;
        paint.setShader(overlayVertical);
        canvas.drawRect(0, 0, w, h, paint);
        // Painted second, so the horizontal darkening composites over the vertical one.
        paint.setShader(overlayHorizontal);
        canvas.drawRect(0, 0, w, h, paint);
        paint.setShader(null);
    }
}
