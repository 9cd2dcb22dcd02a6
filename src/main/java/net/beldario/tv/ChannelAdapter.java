/*
 * Binds channel cards into a horizontal rail whose sizes are fixed in dp and converted through Ui:
 * card width CARD_W, a 16:9 thumbnail, and half of GAP as the margin on each side. Each bind fills
 * in the name, the now-playing title from setNowTitles or else the category label, a radial
 * backdrop in the category tint, a logo box and an optional quality badge. A click hands the bound
 * adapter's live list to its listener. Focus scales the card, raises it, toggles the ring, scrolls
 * it into view and reports to the optional focus listener.
 */
package net.beldario.tv;

import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Channel cards (poster + channel logo + quality badge + name) with D-pad focus support. */
public final class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.VH> {

    public interface OnChannelClick {
        void onChannel(List<Channel> list, Channel channel, int index);
    }

    /** Notifies the grid owner when a card gains/loses D-pad focus. */
    public interface OnCardFocus {
        void onFocus(View card, boolean hasFocus);
    }

    /** Card width in dp — the thumbnail height is 9/16 of this. */
    private static final float CARD_W = 300f;
    /**
     * Total gap in dp between neighbouring cards; each card takes half as its left and right
     * margin, so adjacent cards end up 22 dp apart.
     */
    private static final float GAP = 22f;

    private final List<Channel> items = new ArrayList<>();
    /** channelId → now-playing program title (EPG), empty when unknown. */
    private final Map<String, String> nowTitles = new HashMap<>();
    private final OnChannelClick listener;
    /**
     * May be null when the adapter is built with the one-argument constructor; the focus handler
     * checks for null before calling it.
     */
    private final OnCardFocus focusListener;

    public ChannelAdapter(OnChannelClick listener, OnCardFocus focusListener) {
        this.listener = listener;
        this.focusListener = focusListener;
    }

    public ChannelAdapter(OnChannelClick listener) {
        this(listener, null);
    }

    /**
     * The entries are copied into items, so later changes to the caller's list do not reach the
     * adapter.
     */
    public void setItems(List<Channel> list) {
        items.clear();
        items.addAll(list);
        notifyDataSetChanged();
    }

    /** channelId → live/airing program title. Replaces the previous map. */
    public void setNowTitles(Map<String, String> map) {
        nowTitles.clear();
        if (map != null) nowTitles.putAll(map);
        notifyDataSetChanged();
    }

    /**
     * Returns the internal list itself, not a copy; the click handler passes this same list to the
     * listener.
     */
    public List<Channel> items() {
        return items;
    }

    public Channel get(int index) {
        // Out-of-range indexes, including -1, give null instead of throwing.
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_channel, parent, false);
        // Half the gap goes on each side: 22 dp becomes 11 dp on the left and 11 dp on the right.
        int gapPx = Ui.px(GAP * 0.5f);
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) v.getLayoutParams();
        lp.width = Ui.px(CARD_W);
        lp.leftMargin = gapPx;
        lp.rightMargin = gapPx;
        v.setLayoutParams(lp);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(VH h, int pos) {
        Channel c = items.get(pos);

        int w = Ui.px(CARD_W);
        // If Ui.px gives 300 px for the card width, the thumbnail height is round(300 * 9 / 16) =
        // 169 px.
        int hgt = Math.round(w * 9f / 16f);
        ViewGroup.LayoutParams tlp = h.thumb.getLayoutParams();
        tlp.height = hgt;
        h.thumb.setLayoutParams(tlp);

        h.info.setPadding(Ui.px(14), Ui.px(12), Ui.px(14), Ui.px(16));

        h.name.setText(c.name);
        h.name.setTextSize(Ui.sp(15));
        // Show the live program name (EPG) like a TV guide; fall back to category.
        String program = nowTitles.get(c.id);
        h.program.setText(program != null && !program.isEmpty() ? program : c.catLabel());
        h.program.setTextSize(Ui.sp(12));

        // Category poster backdrop: gradient of the category tint on dark.
        h.artwork.setBackground(artwork(c.catColor()));

        // Focus ring reflects the card's current focus state after rebinding.
        h.ring.setVisibility(h.itemView.isFocused() ? View.VISIBLE : View.INVISIBLE);

        // Channel logo box: 80% of the card width, 55% of the thumbnail height.
        int logoW = Math.round(w * 0.80f);
        // For a 300 px card with a 169 px thumbnail, the logo box is 240 px wide and round(169 *
        // 0.55) = 93 px tall.
        int logoH = Math.round(hgt * 0.55f);
        ViewGroup.LayoutParams llp = h.logo.getLayoutParams();
        llp.width = logoW;
        llp.height = logoH;
        h.logo.setLayoutParams(llp);
        ChannelLogos.bind(h.logo, c, false);

        // Quality badge.
        String q = c.qualityLabel();
        // A null or empty label hides the badge with GONE, so it takes no space in the layout.
        if (q != null && !q.isEmpty()) {
            h.quality.setVisibility(View.VISIBLE);
            h.quality.setText(q);
            h.quality.setTextSize(Ui.sp(10));
            h.quality.setPadding(Ui.px(6), Ui.px(3), Ui.px(6), Ui.px(3));
            ViewGroup.LayoutParams qlp = h.quality.getLayoutParams();
            // Margins are set only when the parent layout supplies margin parameters; otherwise
            // the badge keeps its layout values.
            if (qlp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) qlp;
                m.topMargin = Ui.px(8);
                m.rightMargin = Ui.px(8);
                h.quality.setLayoutParams(m);
            }
        } else {
            h.quality.setVisibility(View.GONE);
        }

        // The live badge is styled on every bind, but its visibility is never changed here.
        h.liveBadge.setTextSize(Ui.sp(10));
        h.liveBadge.setPadding(Ui.px(7), Ui.px(3), Ui.px(7), Ui.px(3));
        ViewGroup.LayoutParams blp = h.liveBadge.getLayoutParams();
        if (blp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) blp;
            m.topMargin = Ui.px(8);
            m.leftMargin = Ui.px(8);
            h.liveBadge.setLayoutParams(m);
        }
    }

    private GradientDrawable artwork(int tint) {
        GradientDrawable g = new GradientDrawable();
        g.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        // The tint sits at the top centre and fades to near-black over a radius of one card width.
        g.setColors(new int[]{tint, 0xFF101215});
        g.setGradientCenter(0.5f, 0.0f);
        g.setGradientRadius(Ui.px(CARD_W));
        float r = Ui.px(18);
        // Only the top-left and top-right corners are rounded, by 18 dp; the bottom corners stay
        // square.
        g.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        return g;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    final class VH extends RecyclerView.ViewHolder {
        final View thumb;
        final View info;
        final View artwork;
        final ImageView logo;
        final TextView quality;
        final TextView liveBadge;
        final TextView name;
        final TextView program;
        final View ring;

        VH(View v) {
            super(v);
            thumb = v.findViewById(R.id.card_thumb);
            info = v.findViewById(R.id.card_live_info);
            artwork = v.findViewById(R.id.card_artwork);
            logo = v.findViewById(R.id.card_logo);
            quality = v.findViewById(R.id.card_quality);
            liveBadge = v.findViewById(R.id.card_live_badge);
            name = v.findViewById(R.id.card_name);
            program = v.findViewById(R.id.card_program);
            ring = v.findViewById(R.id.card_focus_ring);

            v.setOnClickListener(view -> {
                // Ignores clicks while the holder has no bound position.
                int p = getBindingAdapterPosition();
                if (p == RecyclerView.NO_POSITION) return;
                // Rails share a view pool, so the holder acts for the adapter it is bound to now,
                // not the one that created it. The listener receives that adapter's live list.
                ChannelAdapter a = (ChannelAdapter) getBindingAdapter();
                a.listener.onChannel(a.items, a.items.get(p), p);
            });
            v.setOnFocusChangeListener((view, has) -> {
                float s = has ? 1.08f : 1f;
                // Turn the ring on and off with focus.
                ring.setVisibility(has ? View.VISIBLE : View.INVISIBLE);
                view.animate().scaleX(s).scaleY(s).setDuration(200).start();
                // An elevation of 8 dp lifts the focused card above its neighbours; losing focus
                // drops it back to 0.
                view.setElevation(has ? 8f * view.getResources().getDisplayMetrics().density : 0f);
                // Keep the focused card fully visible inside the row.
                if (has && view.getParent() instanceof RecyclerView) {
                    ((RecyclerView) view.getParent()).requestChildRectangleOnScreen(
                            view, new Rect(0, 0, view.getWidth(), view.getHeight()), false);
                }
                // Called after the scale, ring and scroll updates, both when focus is gained and
                // when it is lost.
                if (focusListener != null) focusListener.onFocus(view, has);
            });
        }
    }
}
