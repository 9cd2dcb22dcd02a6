/*
 * Shows categories as a row of selectable chips. setItems replaces the list and resets the
 * selection to the first chip. A click marks that chip as selected and then calls the listener,
 * and setSelected redraws only the old and new chips. When a chip gains focus, it asks the parent
 * RecyclerView to scroll it fully into view.
 */
package net.beldario.tv;

import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/** TV-style category chips with D-pad focus. */
public final class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.VH> {

    public interface OnCategoryClick {
        void onCategory(Category category, int position);
    }

    private final List<Category> items = new ArrayList<>();
    private final OnCategoryClick listener;
    /**
     * Starts at 0 even when the list is empty, and is read only during binding to mark the
     * matching chip.
     */
    private int selected = 0;

    public CategoryAdapter(OnCategoryClick listener) {
        this.listener = listener;
    }

    public void setItems(List<Category> list) {
        items.clear();
        items.addAll(list);
        selected = 0;
        notifyDataSetChanged();
    }

    public void setSelected(int pos) {
        int old = selected;
        selected = pos;
        // Equal positions skip a redundant rebind; otherwise both chips rebind, so the old one
        // loses the selected state and the new one gains it.
        if (old != pos) {
            notifyItemChanged(old);
            notifyItemChanged(selected);
        }
    }

    @Override public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category, parent, false);
        return new VH(v);
    }

    @Override public void onBindViewHolder(VH h, int pos) {
        Category c = items.get(pos);
        h.label.setText(c.name);
        h.itemView.setSelected(pos == selected);
    }

    @Override public int getItemCount() { return items.size(); }

    final class VH extends RecyclerView.ViewHolder {
        final TextView label;
        VH(View v) {
            super(v);
            label = (TextView) v; // root is a styled TextView
            v.setOnClickListener(view -> {
                // Clicks that arrive while the holder is being removed or rebound report
                // NO_POSITION and are ignored.
                int p = getBindingAdapterPosition();
                if (p == RecyclerView.NO_POSITION) return;
                setSelected(p);
                listener.onCategory(items.get(p), p);
            });
            // Keep focused chip fully visible while D-pad traverses the category row
            // (mirrors ChannelAdapter card focus-follow).
            v.setOnFocusChangeListener((view, has) -> {
                if (has && view.getParent() instanceof RecyclerView) {
                    ((RecyclerView) view.getParent()).requestChildRectangleOnScreen(
                            view, new Rect(0, 0, view.getWidth(), view.getHeight()), false);
                }
            });
        }
    }
}
