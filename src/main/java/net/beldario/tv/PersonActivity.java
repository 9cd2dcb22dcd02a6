/*
 * Shows one cast member's page. onCreate builds the whole layout in code: a header with a round
 * photo, the name and a count line, then a seven-column poster grid. It then runs one person
 * request on a single background thread and fills the header and grid back on the UI thread. The
 * photo and name passed to open() appear at once, and the response only fills whichever of them
 * was missing. The titles list is the adapter's backing data and is only changed inside the
 * UI-thread callback, just before notifyDataSetChanged.
 */
package net.beldario.tv;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Página de una persona del reparto: foto redonda, nombre, cuántos títulos tiene y sus títulos
 * como pósters, que abren la ficha.
 */
public class PersonActivity extends AppCompatActivity {

    /**
     * These keys must match between open(), which writes them, and onCreate, which reads them
     * back.
     */
    private static final String EXTRA_ID = "person_id";
    private static final String EXTRA_NAME = "name";
    private static final String EXTRA_PHOTO = "photo";

    /**
     * Runs the single person request off the main thread; onDestroy shuts it down.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Starts empty, so the grid shows nothing until the callback appends every credit in one pass.
     */
    private final List<Vod> titles = new ArrayList<>();

    /**
     * photoPath may be null, in which case the photo comes from the response's profile_path
     * instead.
     */
    public static void open(Context c, long personId, String name, String photoPath) {
        Intent intent = new Intent(c, PersonActivity.class);
        intent.putExtra(EXTRA_ID, personId);
        intent.putExtra(EXTRA_NAME, name);
        intent.putExtra(EXTRA_PHOTO, photoPath);
        c.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Session session = new Session(this);
        Ui.init(this);
        // A missing extra reads as 0, and that 0 still goes into the request path.
        long personId = getIntent().getLongExtra(EXTRA_ID, 0);
        String photo = getIntent().getStringExtra(EXTRA_PHOTO);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(Ui.px(96), Ui.px(64), Ui.px(96), 0);
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView photoView = new ImageView(this);
        photoView.setBackgroundResource(R.drawable.bg_cast_ring);
        photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        CastViews.makeRound(photoView);
        header.addView(photoView, new LinearLayout.LayoutParams(Ui.px(160), Ui.px(160)));
        LinearLayout names = new LinearLayout(this);
        names.setOrientation(LinearLayout.VERTICAL);
        names.setPadding(Ui.px(36), 0, 0, 0);
        TextView name = text(56, R.color.lwg_text);
        name.setTypeface(Ui.bebas(this));
        name.setText(getIntent().getStringExtra(EXTRA_NAME));
        TextView count = text(24, R.color.lwg_text_dim);
        count.setText(R.string.state_loading);
        names.addView(name);
        names.addView(count);
        header.addView(names);
        root.addView(header);

        TextView empty = text(24, R.color.lwg_text_muted);
        empty.setPadding(0, Ui.px(48), 0, 0);
        empty.setVisibility(View.GONE);
        root.addView(empty);
        RecyclerView grid = new RecyclerView(this);
        grid.setPadding(0, Ui.px(40), 0, Ui.px(40));
        grid.setClipToPadding(false);
        grid.setLayoutManager(new GridLayoutManager(this, 7));
        grid.setAdapter(new Posters());
        // Height 0 with weight 1 gives the grid all the vertical space left under the header and
        // the empty message.
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        // The photo from the extras loads immediately at w185, so the response's photo is used
        // only when this one is null.
        if (photo != null) ImageLoader.get().load(photoView, Tmdb.tmdbUrl(photo, "w185"));
        executor.execute(() -> {
            JSONObject res = null;
            // Any exception leaves res null, which the UI callback shows as the generic error on
            // the count line.
            try {
                res = Api.get("/api/vod/person/" + personId, session.token(), session.profileId());
            } catch (Exception ignored) {
            }
            final JSONObject result = res;
            runOnUiThread(() -> {
                // The activity may have closed while the request ran, so the views are left
                // untouched.
                if (isDestroyed()) return;
                if (result == null) {
                    count.setText(R.string.state_error_generic);
                    return;
                }
                JSONObject p = result.optJSONObject("person");
                // Only fills the name when the extras left it empty, so a name passed in is never
                // overwritten.
                if (p != null && name.length() == 0) name.setText(p.optString("name", ""));
                String path = p == null ? null : p.optString("profile_path", null);
                if (photo == null && !CastViews.isBlank(path)) ImageLoader.get().load(photoView, Tmdb.tmdbUrl(path, "w185"));
                JSONArray credits = result.optJSONArray("credits");
                for (int i = 0; credits != null && i < credits.length(); i++) {
                    JSONObject c = credits.optJSONObject(i);
                    // "series" covers anime too; the type says which detail screen opens.
                    if (c != null) titles.add(Vod.from(c, "movie".equals(c.optString("type")) ? Vod.TYPE_MOVIE : Vod.TYPE_SERIES));
                }
                // A full refresh is enough because titles goes from empty to its final contents in
                // one step.
                grid.getAdapter().notifyDataSetChanged();
                // Exactly 1 credit uses the singular string; 0 or 3 credits use the plural format
                // with the number filled in.
                count.setText(titles.size() == 1 ? getString(R.string.person_count_one)
                        : getString(R.string.person_count, titles.size()));
                if (titles.isEmpty()) {
                    empty.setText(R.string.person_empty);
                    empty.setVisibility(View.VISIBLE);
                } else {
                    // Posting waits until the grid has laid out its cards, so the first poster
                    // exists and can take D-pad focus.
                    grid.post(() -> { if (grid.getChildCount() > 0) grid.getChildAt(0).requestFocus(); });
                }
            });
        });
    }

    private TextView text(float size, int color) {
        TextView t = new TextView(this);
        // Ui.px already returns pixels, so COMPLEX_UNIT_PX stops the size from being scaled a
        // second time.
        t.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, Ui.px(size));
        t.setTextColor(getResources().getColor(color));
        return t;
    }

    /** VodAdapter's poster cards; a title without a date says so on its meta line. */
    private final class Posters extends RecyclerView.Adapter<VodAdapter.VH> {
        /**
         * A tap opens the detail screen for that card's Vod, and the Vod type chosen in the fetch
         * loop decides which detail screen that is.
         */
        private final VodAdapter.OnVodClick click = v -> VodDetailActivity.open(PersonActivity.this, v);

        @Override public VodAdapter.VH onCreateViewHolder(ViewGroup parent, int viewType) {
            return VodAdapter.createCard(parent);
        }

        @Override public void onBindViewHolder(VodAdapter.VH h, int position) {
            Vod v = titles.get(position);
            VodAdapter.bindCard(h, v, click);
            // bindCard has already written the meta line; a title with an empty yearLabel gets the
            // no-date note appended to it.
            if (v.yearLabel().isEmpty()) h.meta.setText(v.metaLine() + " · " + getString(R.string.person_no_date));
        }

        @Override public int getItemCount() {
            return titles.size();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow tries to interrupt a request still running; its UI callback is still guarded
        // by the isDestroyed check.
        executor.shutdownNow();
    }
}
