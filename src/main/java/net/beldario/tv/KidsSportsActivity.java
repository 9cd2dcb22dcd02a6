/*
 * Shows a horizontal carousel of sports titles fetched in the background, plus a panel offering
 * live sport. onCreate builds the headings, an empty carousel row and the panel, whose text and
 * pill depend on Kids.sportsAllowed() read once at creation. load() then fills the row on the UI
 * thread and focuses its first card. Posters open VodDetailActivity, while the pill, only when
 * live is allowed, finishes the screen with RESULT_OK and a true RESULT_LIVE extra for the caller.
 */
package net.beldario.tv;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Kids "Deportes para niños".
 *
 * Muestra un carrusel de películas/series (GET /api/vod/kids-sports) y un
 * CTA para ver el deporte en vivo. El CTA solo responde si
 * Kids.sportsAllowed(); entonces devuelve el resultado a quien abrió la
 * pantalla.
 */
public class KidsSportsActivity extends AppCompatActivity {

    /**
     * Intent extra key, set to true in the result when the live pill is clicked.
     */
    static final String RESULT_LIVE = "live";

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private Session session;
    /**
     * Created in onCreate before load() runs, then filled by it on the UI thread.
     */
    private LinearLayout row;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new Session(this);
        Ui.init(this);

        FrameLayout root = new FrameLayout(this);
        root.setBackground(KidsTheme.background());

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(Ui.px(60), Ui.px(60), Ui.px(60), Ui.px(40));
        root.addView(col, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView title = text(getString(R.string.kids_sports_title), 64f, 0xFFFFFFFF);
        title.setTypeface(KidsTheme.font(this));
        col.addView(title);
        col.addView(text(getString(R.string.kids_sports_sub), 22f, 0xFFE0F2FE));

        // Carrusel horizontal
        HorizontalScrollView scroller = new HorizontalScrollView(this);
        scroller.setHorizontalScrollBarEnabled(false);
        // Not clipping lets focused posters scale past the row's bounds.
        scroller.setClipChildren(false);
        row = new LinearLayout(this);
        row.setClipChildren(false);
        row.setPadding(Ui.px(8), Ui.px(16), Ui.px(8), Ui.px(16));
        scroller.addView(row);
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowLp.topMargin = Ui.px(24);
        col.addView(scroller, rowLp);

        // CTA "Ver el deporte en vivo"
        LinearLayout cta = new LinearLayout(this);
        cta.setGravity(Gravity.CENTER_VERTICAL);
        cta.setPadding(Ui.px(34), Ui.px(28), Ui.px(34), Ui.px(28));
        GradientDrawable ctaBg = new GradientDrawable();
        ctaBg.setCornerRadius(Ui.px(26));
        ctaBg.setColor(0xB80F172A);
        ctaBg.setStroke(Ui.px(1), 0x24FFFFFF);
        cta.setBackground(ctaBg);
        cta.addView(text("\u26be", 60f, 0xFFFFFFFF));
        LinearLayout ctaText = new LinearLayout(this);
        ctaText.setOrientation(LinearLayout.VERTICAL);
        TextView ctaTitle = text(getString(R.string.kids_live_title), 34f, 0xFFFFFFFF);
        ctaTitle.setTypeface(KidsTheme.font(this));
        ctaText.addView(ctaTitle);
        // Read once; the panel keeps this state for as long as the screen stays open.
        boolean live = Kids.sportsAllowed();
        ctaText.addView(text(getString(live ? R.string.kids_live_on : R.string.kids_live_off),
                20f, 0xFFE0F2FE));
        // Zero width with weight 1 makes the text block fill the space between the icon and the
        // pill, pushing the pill to the end.
        LinearLayout.LayoutParams ctaTextLp =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        ctaTextLp.leftMargin = Ui.px(26);
        cta.addView(ctaText, ctaTextLp);
        TextView ctaPill = KidsTheme.pill(this,
                getString(live ? R.string.kids_live_watch : R.string.kids_live_ask), live);
        // When live is not allowed the pill gets no click listener, so clicking it does nothing.
        if (live) {
            // Devuelve el resultado a la actividad que abrió esta pantalla.
            ctaPill.setOnClickListener(v -> {
                // The opener reads RESULT_LIVE from this intent once finish() closes the screen.
                setResult(RESULT_OK, new Intent().putExtra(RESULT_LIVE, true));
                finish();
            });
        }
        cta.addView(ctaPill);
        LinearLayout.LayoutParams ctaLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ctaLp.topMargin = Ui.px(30);
        col.addView(cta, ctaLp);

        setContentView(root);
        load();
    }

    /**
     * Asks for up to 24 items; any exception leaves the carousel empty, with no retry.
     */
    private void load() {
        executor.execute(() -> {
            try {
                JSONObject res = Api.get("/api/vod/kids-sports?limit=24", session.token(), session.profileId());
                JSONArray items = res.optJSONArray("items");
                runOnUiThread(() -> {
                    for (int i = 0; items != null && i < items.length(); i++) {
                        JSONObject obj = items.optJSONObject(i);
                        if (obj == null) continue;
                        // A content_type of "series" builds a series Vod; any other or missing
                        // type is treated as a movie.
                        Vod vod = Vod.from(obj, "series".equals(obj.optString("content_type")) ? "series" : "movie");
                        row.addView(poster(vod));
                    }
                    // Focus goes to the first card so the remote starts in the carousel; with no
                    // cards focus is left as it was.
                    if (row.getChildCount() > 0) row.getChildAt(0).requestFocus();
                });
            } catch (Exception ignored) { }
        });
    }

    /**
     * The card, Ui.px(226) by Ui.px(331), centres a Ui.px(210) by Ui.px(315) image, so the focus
     * ring drawn on the card sits around the image.
     */
    private View poster(Vod vod) {
        FrameLayout card = new FrameLayout(this);
        card.setFocusable(true);
        card.setClickable(true);
        ImageView img = new ImageView(this);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        img.setClipToOutline(true);
        GradientDrawable ph = new GradientDrawable();
        ph.setCornerRadius(Ui.px(22));
        ph.setColor(0xFF1E293B);
        img.setBackground(ph);
        card.addView(img, new FrameLayout.LayoutParams(Ui.px(210), Ui.px(315), Gravity.CENTER));
        // Loads vod.poster as given when present; otherwise the rounded placeholder stays.
        if (vod.poster != null) ImageLoader.get().load(img, vod.poster);
        // Focus adds a yellow ring as the card's foreground and a 5% scale; losing focus removes
        // both.
        card.setOnFocusChangeListener((v, f) -> {
            GradientDrawable ring = null;
            if (f) {
                ring = new GradientDrawable();
                ring.setCornerRadius(Ui.px(26));
                ring.setStroke(Ui.px(6), KidsTheme.YELLOW);
            }
            card.setForeground(ring);
            card.animate().scaleX(f ? 1.05f : 1f).scaleY(f ? 1.05f : 1f).setDuration(120).start();
        });
        card.setOnClickListener(v -> VodDetailActivity.open(this, vod));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.px(226), Ui.px(331));
        lp.rightMargin = Ui.px(16);
        card.setLayoutParams(lp);
        return card;
    }

    /**
     * Bold label helper; sizes go through Ui.sp.
     */
    private TextView text(String s, float sp, int color) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(Ui.sp(sp));
        t.setTextColor(color);
        t.setTypeface(null, android.graphics.Typeface.BOLD);
        return t;
    }

    /**
     * Interrupts the worker and drops any queued load.
     */
    @Override protected void onDestroy() { super.onDestroy(); executor.shutdownNow(); }
}
