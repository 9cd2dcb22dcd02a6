/*
 * Shows Vod items as fixed-size poster cards in a RecyclerView and reports taps through a
 * callback. The adapter keeps its own list, which setItems replaces and addItems extends. The
 * adapter hands view creation and binding to the static createCard and bindCard, and bindCard
 * expects the views that createCard makes. Each VH looks up its child views once and animates the
 * card when it gains or loses focus.
 */
package net.beldario.tv;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Poster-card adapter for VOD items. */
public final class VodAdapter extends RecyclerView.Adapter<VodAdapter.VH> {

    /**
     * Receives the Vod of a tapped card; the adapter accepts a null listener, and then taps do
     * nothing.
     */
    public interface OnVodClick {
        void onVod(Vod vod);
    }

    private final List<Vod> items = new ArrayList<>();
    private final OnVodClick listener;

    public VodAdapter(OnVodClick listener) {
        this.listener = listener;
    }

    /**
     * Copies the given list into the adapter's own list and redraws every row; the argument must
     * not be null.
     */
    public void setItems(List<Vod> list) {
        items.clear();
        items.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Appends after the existing items and announces only the new range: with 10 items and 5
     * added, positions 10 to 14 are reported as inserted.
     */
    public void addItems(List<Vod> list) {
        int start = items.size();
        items.addAll(list);
        notifyItemRangeInserted(start, list.size());
    }

    /**
     * Returns the backing list itself, not a copy, so changes made through it are not reported to
     * the RecyclerView.
     */
    public List<Vod> items() {
        return items;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCard(parent);
    }

    @Override
    public void onBindViewHolder(VH h, int position) {
        bindCard(h, items.get(position), listener);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /** Builds a poster card view with a fixed width and right margin. */
    static VH createCard(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_vod, parent, false);
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        // Forces the card width regardless of the layout file; the right margin is set only when
        // the parent supplies margin-aware params.
        lp.width = Ui.px(220);
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) lp).rightMargin = Ui.px(22);
        }
        v.setLayoutParams(lp);
        return new VH(v);
    }

    /** Binds a vod into a card created by {@link #createCard}. */
    static void bindCard(VH h, Vod vod, OnVodClick listener) {
        // The thumb is resized to 220 by 330 on every bind and clipped to its outline.
        ViewGroup.LayoutParams plp = h.thumb.getLayoutParams();
        plp.width = Ui.px(220);
        plp.height = Ui.px(330);
        h.thumb.setLayoutParams(plp);
        h.thumb.setClipToOutline(true);

        h.title.setText(vod.title);
        h.meta.setText(vod.metaLine());

        // Takes the first character of the title in upper case, so "matrix" gives "M"; a null or
        // empty title shows "?".
        String initial = (vod.title == null || vod.title.isEmpty())
                ? "?" : vod.title.substring(0, 1).toUpperCase(Locale.getDefault());
        h.letter.setText(initial);
        h.letter.setVisibility(View.VISIBLE);
        // Clearing the image and showing the letter first stops a recycled card from showing the
        // previous vod's poster; the loader's callback hides the letter again.
        h.poster.setImageDrawable(null);

        String posterUrl = vod.posterUrl();
        if (posterUrl != null) {
            ImageLoader.get().load(h.poster, posterUrl, () -> h.letter.setVisibility(View.GONE));
        }

        h.audio.setVisibility(vod.audioEs ? View.VISIBLE : View.GONE);
        // Locale.US keeps a dot as the decimal separator, so 8.46 shows as "★ 8.5"; a rating of
        // zero or below hides the badge.
        if (vod.rating > 0) {
            h.rating.setVisibility(View.VISIBLE);
            h.rating.setText(String.format(Locale.US, "★ %.1f", vod.rating));
        } else {
            h.rating.setVisibility(View.GONE);
        }

        // The click handler is replaced on every bind so it captures the vod this card now shows.
        h.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onVod(vod);
        });
    }

    static final class VH extends RecyclerView.ViewHolder {
        final View thumb;
        final ImageView poster;
        final TextView letter;
        final TextView rating;
        final TextView audio;
        final TextView title;
        final TextView meta;

        VH(View v) {
            super(v);
            thumb = v.findViewById(R.id.vod_thumb);
            poster = v.findViewById(R.id.vod_poster);
            letter = v.findViewById(R.id.vod_letter);
            rating = v.findViewById(R.id.vod_rating);
            audio = v.findViewById(R.id.vod_audio);
            title = v.findViewById(R.id.vod_title);
            meta = v.findViewById(R.id.vod_meta);
            final View ring = v.findViewById(R.id.vod_focus_ring);
            // On focus the card scales to 108% over 180 ms and rises 8 dp, converted to pixels;
            // INVISIBLE keeps the ring's layout space while it is hidden.
            v.setOnFocusChangeListener((view, hasFocus) -> {
                view.animate().scaleX(hasFocus ? 1.08f : 1f)
                        .scaleY(hasFocus ? 1.08f : 1f).setDuration(180).start();
                view.setElevation(hasFocus ? 8f * view.getResources().getDisplayMetrics().density : 0f);
                ring.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
            });
        }
    }
}
