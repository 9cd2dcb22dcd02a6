/*
 * Shows the side navigation as a flat, ordered list of NavItem rows in which children follow their
 * parent. setItems stores the whole tree in all. rebuild then copies into visible every root and
 * each child whose parent key is in expanded, and every position, view type and binding reads
 * visible. Clicking a row that has a submenu toggles its key and rebuilds; clicking any other item
 * row calls the listener. setSelected highlights the rows whose key equals selectedKey.
 */
package net.beldario.tv;

import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Adapter de la navegación lateral. Muestra secciones, items planos y items
 * con submenú (acordeón). Los items hijos se insertan al expandir su padre.
 * Los clicks se delegan vía {@link OnNavClick}.
 */
public final class NavAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnNavClick {
        void onNav(NavItem item, int position);
    }

    /**
     * Receives clicks on item rows without a submenu, together with the row's position in visible.
     */
    private final OnNavClick listener;

    /**
     * all keeps the order given to setItems; visible keeps that order and drops hidden children.
     */
    private final List<NavItem> all = new ArrayList<>();      // árbol completo
    private final List<NavItem> visible = new ArrayList<>();  // lo que se muestra
    /**
     * Holds the keys of submenu items that are open; toggle adds or removes a key.
     */
    private final Set<String> expanded = new HashSet<>();
    /**
     * Starts as "home", so a row with that key shows as active before setSelected is ever called.
     */
    private String selectedKey = "home";

    public NavAdapter(OnNavClick listener) {
        this.listener = listener;
        // Stable ids let RecyclerView match rows across notifyDataSetChanged through getItemId.
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        NavItem n = visible.get(position);
        // The id is the hash of type, key and label joined by "|". For example, type 1, key "home"
        // and label "Inicio" hash "1|home|Inicio". Rows with the same type, key and label get the
        // same id.
        return (n.type + "|" + n.key + "|" + n.label).hashCode();
    }

    /** Reemplaza el árbol completo. */
    public void setItems(List<NavItem> items) {
        all.clear();
        all.addAll(items);
        rebuild();
    }

    public void setSelected(String key) {
        String previous = selectedKey;
        selectedKey = key;
        // Both the previous and the new key are rebound, so the old row loses its highlight and
        // the new one gains it. The second call is skipped when the key did not change.
        notifyKeyChanged(previous);
        if (key == null || !key.equals(previous)) notifyKeyChanged(key);
    }

    private void notifyKeyChanged(String key) {
        if (key == null) return;
        // Every visible row with the key is notified; the null keys of sections and dividers never
        // match.
        for (int i = 0; i < visible.size(); i++) {
            if (key.equals(visible.get(i).key)) notifyItemChanged(i);
        }
    }

    public boolean isExpanded(String key) { return expanded.contains(key); }

    public void toggle(String key) {
        if (expanded.contains(key)) expanded.remove(key); else expanded.add(key);
        rebuild();
    }

    /** Vuelve a calcular la lista visible según los submenús expandidos. */
    private void rebuild() {
        visible.clear();
        for (NavItem n : all) {
            // Only an item's direct parent is checked: a child shows when its parent key is
            // expanded, and a root always shows.
            if (n.parent == null || expanded.contains(n.parent)) visible.add(n);
        }
        // A full refresh rebinds every row, which also updates the arrow rotation of the toggled
        // item.
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) { return visible.get(position).type; }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inf = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case NavItem.TYPE_SECTION:
                return new SectionVH(inf.inflate(R.layout.item_nav_section, parent, false));
            case NavItem.TYPE_DIVIDER:
                // Dividers get a plain holder with nothing to bind; any type other than section or
                // divider uses the item layout.
                return new RecyclerView.ViewHolder(inf.inflate(R.layout.item_nav_divider, parent, false)) {};
            default:
                return new ItemVH(inf.inflate(R.layout.item_nav, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        NavItem n = visible.get(position);
        if (holder instanceof SectionVH) {
            ((SectionVH) holder).label.setText(n.label);
            return;
        }
        // Divider holders stop here.
        if (!(holder instanceof ItemVH)) return;
        ItemVH vh = (ItemVH) holder;

        // Items with a null key are never active.
        boolean active = n.key != null && n.key.equals(selectedKey);
        vh.itemView.setSelected(active); // estado seleccionado del item activo
        vh.bar.setVisibility(active ? View.VISIBLE : View.GONE);
        vh.label.setText(n.label);

        vh.arrow.setVisibility(n.hasSubmenu ? View.VISIBLE : View.GONE);
        // An expanded submenu shows its arrow turned 180 degrees.
        if (n.hasSubmenu) vh.arrow.setRotation(expanded.contains(n.key) ? 180f : 0f);

        if (n.iconRes != 0) {
            vh.icon.setVisibility(View.VISIBLE);
            vh.icon.setImageResource(n.iconRes);
        } else {
            vh.icon.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() { return visible.size(); }

    // ---- ViewHolders ----

    static final class SectionVH extends RecyclerView.ViewHolder {
        final TextView label;
        SectionVH(View v) { super(v); label = v.findViewById(R.id.nav_section_label); }
    }

    /**
     * Not static, so clicks can read visible and call toggle and this adapter's listener.
     */
    final class ItemVH extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView label, arrow;
        final View bar;

        ItemVH(View v) {
            super(v);
            icon = v.findViewById(R.id.nav_icon);
            label = v.findViewById(R.id.nav_label);
            arrow = v.findViewById(R.id.nav_arrow);
            bar = v.findViewById(R.id.nav_bar);

            itemView.setOnClickListener(c -> {
                int p = getBindingAdapterPosition();
                // The position is NO_POSITION while the row is being removed or not yet laid out,
                // so such clicks are ignored.
                if (p == RecyclerView.NO_POSITION) return;
                NavItem n = visible.get(p);
                if (n.hasSubmenu) {
                    toggle(n.key);               // acordeón: desglosa/pliega
                } else {
                    listener.onNav(n, p);        // navega y muestra
                }
            });
            // Mantener el foco visible al mover con DPAD.
            itemView.setOnFocusChangeListener((fv, has) -> {
                // When a row gains focus, the RecyclerView is asked to bring the whole row on
                // screen, scrolling smoothly because immediate is false.
                if (has && fv.getParent() instanceof RecyclerView) {
                    ((RecyclerView) fv.getParent()).requestChildRectangleOnScreen(
                            fv, new Rect(0, 0, fv.getWidth(), fv.getHeight()), false);
                }
            });
        }
    }
}
