package net.beldario.tv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * Hero backdrop that runs a `linear-gradient(135deg, …)` across its
 * bounds, from the category colour to a fixed dark colour.
 */
public final class HeroBackdropView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Defaults used until setCategoryColor() is called.
     */
    private int colorFrom = 0xFF14426A;
    private int colorTo   = 0xFF141414;

    public HeroBackdropView(Context context) { super(context); }
    public HeroBackdropView(Context context, AttributeSet attrs) { super(context, attrs); }
    public HeroBackdropView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    /** Updates the gradient start colour. */
    public void setCategoryColor(int argbStart) {
        this.colorFrom = argbStart;
        recolor();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The shader is only built for positive bounds, and is rebuilt on every resize.
        if (w > 0 && h > 0) paint.setShader(shader(w, h));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rebuilt lazily after recolor(). Sizes are floored at 1 so a draw before layout still
        // gets distinct gradient endpoints.
        if (paint.getShader() == null) paint.setShader(shader(Math.max(1, getWidth()), Math.max(1, getHeight())));
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    }

    private LinearGradient shader(int w, int h) {
        // 135° CSS gradient: from top-left to bottom-right. Project the
        // bounds onto that axis to compute the start/end points so the
        // gradient actually spans the rectangle.
        double rad = Math.toRadians(135);
        double dx = Math.sin(rad);
        double dy = -Math.cos(rad);
        // For 135°, dx = dy ≈ 0.707, so diagonal ≈ 0.707 * (w + h). For 200x100 that is ≈ 212,
        // giving start (25, -25) and end (175, 125).
        double diagonal = Math.abs(w * dx) + Math.abs(h * dy);
        float cx = w / 2f, cy = h / 2f;
        float sx = (float) (cx - dx * diagonal / 2);
        float sy = (float) (cy - dy * diagonal / 2);
        float ex = (float) (cx + dx * diagonal / 2);
        float ey = (float) (cy + dy * diagonal / 2);
        return new LinearGradient(sx, sy, ex, ey,
                new int[] { colorFrom, colorTo, colorTo },
                new float[] { 0f, 0.7f, 1f },
                Shader.TileMode.CLAMP);
    }

    /** Drops the cached shader so the next draw rebuilds it with the current colours. */
    public void recolor() {
        paint.setShader(null);
        invalidate();
    }
}
