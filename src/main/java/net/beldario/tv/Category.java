/*
 * Holds a category name and channel count parsed from JSON, and turns them into chip text.
 */
package net.beldario.tv;

import org.json.JSONObject;

/** A channel category + its channel count. */
public final class Category {

    public final String name;
    public final int count;

    public Category(String name, int count) {
        this.name = name;
        this.count = count;
    }

    public static Category from(JSONObject j) {
        return new Category(j.optString("category", "—"), j.optInt("count", 0));
    }

    /** "News  (12)" etc, for chips. */
    public String label() {
        // A count of zero or below, which is also the default when the count is missing, shows the
        // name alone.
        return count > 0 ? name + "  (" + count + ")" : name;
    }
}
