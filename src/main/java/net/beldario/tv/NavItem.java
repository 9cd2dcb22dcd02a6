package net.beldario.tv;

/**
 * Entrada del árbol de navegación lateral. Tipos: sección, link plano,
 * item con submenú (acordeón) e hijo.
 */
public final class NavItem {

    /**
     * NavAdapter also uses these values as RecyclerView view types.
     */
    public static final int TYPE_SECTION = 0;
    public static final int TYPE_ITEM = 1;   // hoja o disparador de submenú
    public static final int TYPE_DIVIDER = 2;

    public final int type;
    public final String key;     // id (null en sección/divider)
    public final String label;
    public final int iconRes;    // 0 = sin icono
    public final boolean hasSubmenu;
    public final String parent;  // key del padre (null = raíz)

    private NavItem(int type, String key, String label, int iconRes,
                    boolean hasSubmenu, String parent) {
        this.type = type;
        this.key = key;
        this.label = label;
        this.iconRes = iconRes;
        this.hasSubmenu = hasSubmenu;
        this.parent = parent;
    }

    /* Fábricas. */
    public static NavItem section(String label) {
        return new NavItem(TYPE_SECTION, null, label, 0, false, null);
    }
    public static NavItem divider() {
        return new NavItem(TYPE_DIVIDER, null, null, 0, false, null);
    }
    public static NavItem item(String key, String label, int iconRes) {
        return new NavItem(TYPE_ITEM, key, label, iconRes, false, null);
    }
    public static NavItem submenu(String key, String label, int iconRes) {
        // Submenus always sit at root level; only sub() sets a parent.
        return new NavItem(TYPE_ITEM, key, label, iconRes, true, null);
    }
    public static NavItem sub(String parent, String key, String label, int iconRes) {
        // The parent must equal a submenu's key for this child to appear when that submenu is
        // expanded.
        return new NavItem(TYPE_ITEM, key, label, iconRes, false, parent);
    }
}
