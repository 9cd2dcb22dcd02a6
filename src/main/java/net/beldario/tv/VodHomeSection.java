package net.beldario.tv;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pestaña "Inicio" de la sección Películas/Series: carga los rieles
 * curados de /api/vod/home y los muestra como carruseles horizontales.
 *
 * El tipo (película/serie) se resuelve por item, porque un riel puede
 * mezclar ambos.
 *
 * Disparo LAZY: bindIfNeeded monta la vista sin tocar la red y show()
 * recién pide los rieles la primera vez.
 */
public final class VodHomeSection {

    /** Estado mínimo que necesita la sección. */
    public interface Host {
        Session session();

        void openDetail(Vod item);
    }

    /** Un riel curado: título + items ya listos para el adapter. */
    private static final class Rail {
        String title;
        final List<Vod> items = new ArrayList<>();
    }

    /**
     * One worker thread, so a load started by retry runs after the previous one and never
     * alongside it.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Host host;

    private View root;
    private ViewGroup content;
    /**
     * Set when a request starts, not when it ends, so repeated show() calls never start a second
     * load while one is running; only renderError clears it.
     */
    private boolean loaded = false;

    public VodHomeSection(Host host) {
        this.host = host;
    }

    /** Monta el layout de la pestaña. Sin red. */
    public View bind(LayoutInflater inflater, ViewGroup parent) {
        root = inflater.inflate(R.layout.section_vod_home, parent, false);
        content = root.findViewById(R.id.vod_home_content);
        return root;
    }

    /**
     * Later calls reuse the inflated view; bind() itself always inflates a new one.
     */
    public View bindIfNeeded(LayoutInflater inflater, ViewGroup parent) {
        if (root == null) bind(inflater, parent);
        return root;
    }

    /**
     * Muestra la pestaña y, la primera vez, carga los rieles. Después
     * conserva lo ya renderizado.
     */
    public void show() {
        // Requires bind or bindIfNeeded to have run first, since root is null until then.
        root.setVisibility(View.VISIBLE);
        if (loaded) return;
        loaded = true;
        load();
    }

    private void load() {
        // Clears earlier rails or an earlier error so the spinner is the only child during a load.
        content.removeAllViews();
        ProgressBar spinner = new ProgressBar(content.getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.topMargin = Ui.px(120f);
        spinner.setLayoutParams(lp);
        content.addView(spinner);

        io.execute(() -> {
            // Built entirely on the worker thread and handed to the UI thread only once complete,
            // so no list is shared while it is still changing.
            List<Rail> rails = new ArrayList<>();
            boolean failed = false;
            try {
                JSONObject data = Api.get("/api/vod/home",
                        host.session().token(), host.session().profileId());
                JSONArray raw = data.optJSONArray("rails");
                if (raw != null) {
                    for (int i = 0; i < raw.length(); i++) {
                        JSONObject r = raw.optJSONObject(i);
                        // Null or non-object entries are skipped instead of failing the whole
                        // load.
                        if (r == null) continue;
                        Rail rail = new Rail();
                        rail.title = r.optString("title", "");
                        JSONArray items = r.optJSONArray("items");
                        if (items != null) {
                            for (int j = 0; j < items.length(); j++) {
                                JSONObject it = items.optJSONObject(j);
                                if (it == null) continue;
                                // El tipo por item (los rieles mixtos no
                                // son "todos series").
                                Vod v = parseItem(it);
                                if (v != null) rail.items.add(v);
                            }
                        }
                        // Riel vacío = no se muestra.
                        if (!rail.items.isEmpty()) rails.add(rail);
                    }
                }
            } catch (Exception e) {
                // Any exception, including a parse error partway through, discards the rails
                // gathered so far and shows the error state instead of a partial page.
                failed = true;
            }
            // The posted lambda needs an effectively final copy of the flag.
            boolean errored = failed;
            // Views may only be touched on the UI thread.
            root.post(() -> {
                if (errored) renderError();
                else render(rails);
            });
        });
    }

    /** Falló /api/vod/home: mensaje + retry. */
    private void renderError() {
        // loaded=false antes que todo: mientras este estado esté en
        // pantalla, una ida y vuelta de pestañas vuelve a intentar la
        // carga en vez de dejarte el panel pegado al error.
        loaded = false;
        content.removeAllViews();
        TextView msg = new TextView(content.getContext());
        msg.setText(R.string.state_error_generic);
        msg.setTextColor(0xFF8B8D93);
        msg.setTextSize(15);
        LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mlp.leftMargin = Ui.px(30f);
        mlp.topMargin = Ui.px(40f);
        msg.setLayoutParams(mlp);
        content.addView(msg);

        TextView btn = (TextView) LayoutInflater.from(content.getContext())
                .inflate(R.layout.item_account_button, content, false);
        btn.setText(R.string.state_retry);
        LinearLayout.LayoutParams blp = (LinearLayout.LayoutParams) btn.getLayoutParams();
        blp.leftMargin = Ui.px(30f);
        blp.topMargin = Ui.px(16f);
        // Sets loaded again so a tab switch during the retry does not start a duplicate request.
        btn.setOnClickListener(v -> { loaded = true; load(); });
        content.addView(btn);
        btn.requestFocus();
    }

    /**
     * Resuelve el tipo de un item curado: con media_type "movie" es
     * película y con otro media_type, serie; si no, se usa content_type,
     * y como último recurso se infiere por first_air_date.
     */
    private static Vod parseItem(JSONObject item) {
        String type;
        // A media_type of "movie" yields movie; any other value yields series.
        if (item.has("media_type")) {
            type = "movie".equals(item.optString("media_type")) ? "movie" : "series";
        } else if (item.has("content_type")) {
            // The content_type value is passed through unchecked; "movie" applies only when the
            // value is JSON null.
            type = item.optString("content_type", "movie");
        } else if (item.has("first_air_date")) {
            type = "series";
        } else {
            type = "movie";
        }
        // Vod.from may return null; the caller drops such items.
        return Vod.from(item, type);
    }

    private void render(List<Rail> rails) {
        content.removeAllViews();
        // Every rail was empty, or the response had no rails array.
        if (rails.isEmpty()) {
            TextView empty = new TextView(content.getContext());
            empty.setText(R.string.vod_empty);
            empty.setTextColor(0xFF8B8D93);
            empty.setTextSize(15);
            LinearLayout.LayoutParams elp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            elp.leftMargin = Ui.px(30f);
            elp.topMargin = Ui.px(40f);
            empty.setLayoutParams(elp);
            content.addView(empty);
            return;
        }
        for (Rail rail : rails) content.addView(railView(rail));
    }

    /** Una fila: título + carrusel horizontal (mismo adapter de posters). */
    private View railView(Rail rail) {
        LinearLayout row = new LinearLayout(content.getContext());
        row.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rlp.bottomMargin = Ui.px(26f);
        row.setLayoutParams(rlp);

        TextView title = new TextView(content.getContext());
        title.setText(rail.title);
        title.setTextColor(0xFFF5F5F7);
        title.setTextSize(18);
        title.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tlp.leftMargin = Ui.px(30f);
        tlp.rightMargin = Ui.px(30f);
        tlp.bottomMargin = Ui.px(12f);
        title.setLayoutParams(tlp);
        row.addView(title);

        RecyclerView list = new RecyclerView(content.getContext());
        list.setLayoutManager(new LinearLayoutManager(content.getContext(),
                RecyclerView.HORIZONTAL, false));
        list.setClipToPadding(false);
        list.setOverScrollMode(View.OVER_SCROLL_NEVER);
        list.setHorizontalScrollBarEnabled(false);
        list.setVerticalScrollBarEnabled(false);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        llp.leftMargin = Ui.px(22f);
        list.setLayoutParams(llp);

        // Each rail gets its own list and adapter; a click goes straight to the host.
        VodAdapter adapter = new VodAdapter(item -> host.openDetail(item));
        adapter.setItems(rail.items);
        list.setAdapter(adapter);
        row.addView(list);
        return row;
    }

    public void release() {
        // After this the executor rejects new tasks, so a later load from show() or retry would
        // throw.
        io.shutdownNow();
    }
}
