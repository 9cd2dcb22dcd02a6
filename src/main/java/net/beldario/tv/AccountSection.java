/*
 * Builds the account screen from two panel requests and lets the user check for updates or log
 * out. bind inflates a fresh root and clears both flags; show then makes it visible and starts
 * load only once per bound root. load shows a loading card, runs both GET calls on one background
 * thread, and posts the results to the UI thread, where render fills content with cards and the
 * two action rows. The Host supplies the session used for each request, runs the update flow and
 * performs logout.
 */
package net.beldario.tv;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * AccountSection: lee /api/auth/me y /api/ai/status y muestra Mi cuenta,
 * Plan, IA, Actualizaciones y Salir. Todo por executor + Api.
 */
public final class AccountSection {

    /**
     * Callbacks the section needs. session() is read on the background thread for every request.
     * openUpdates must eventually run the Runnable it receives, or the update button stays in its
     * checking state.
     */
    public interface Host {
        Session session();
        void openUpdates(Runnable onDone);
        void logout();
    }

    private final Host host;
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

    private View root;
    private ViewGroup content;
    /**
     * True once load has started for the current root; bind clears it so a newly inflated root
     * loads again.
     */
    private boolean bound = false;
    /**
     * Blocks repeated clicks on the update button while the host's update flow is running.
     */
    private boolean checkingUpdate = false;

    public AccountSection(Host host) { this.host = host; }

    /** Crea la raíz de la sección. */
    public View bind(LayoutInflater inflater, ViewGroup parent) {
        // attachToRoot is false, so the caller is the one that adds the returned view to parent.
        root = inflater.inflate(R.layout.section_account, parent, false);
        content = root.findViewById(R.id.account_content);
        bound = false;
        checkingUpdate = false;
        return root;
    }

    /** Muestra la sección y carga los datos la primera vez. */
    public void show() {
        root.setVisibility(View.VISIBLE);
        // Later calls only make the root visible; the data is not refreshed until bind runs again.
        if (bound) return;
        bound = true;
        load();
    }

    private void load() {
        content.removeAllViews();
        View loadingCard = LayoutInflater.from(content.getContext())
                .inflate(R.layout.item_account_card, content, false);
        ((TextView) loadingCard.findViewById(R.id.account_card_title)).setText(R.string.state_loading);
        content.addView(loadingCard);
        io.execute(() -> {
            JSONObject me = null, ai = null;
            // Each request's failure is swallowed on its own and leaves null, so a failing AI
            // status still lets the account cards render.
            try { me = Api.get("/api/auth/me", host.session().token(), host.session().profileId()); } catch (Exception ignored) {}
            try { ai = Api.get("/api/ai/status", host.session().token(), host.session().profileId()); } catch (Exception ignored) {}
            final JSONObject fMe = me, fAi = ai;
            // Views may only be touched on the UI thread, so clearing the loading card and
            // rendering are posted to root.
            root.post(() -> {
                content.removeAllViews();
                if (fMe == null) {
                    // /api/auth/me no respondió: mostramos lo mínimo.
                    content.addView(card("Mi Cuenta", "Usuario", "No disponible"));
                    return;
                }
                // User fields may be nested under "user" or sit at the top level of the response;
                // the whole object is used when there is no "user".
                JSONObject u = fMe.optJSONObject("user");
                render(u != null ? u : fMe, fAi);
            });
        });
    }

    /**
     * Returns def when the object is null, the key is missing or JSON null, or the text is empty
     * or the literal "null"; for example {"email":"null"} gives "—".
     */
    private static String val(JSONObject j, String k, String def) {
        if (j == null || !j.has(k) || j.isNull(k)) return def;
        String s = j.optString(k, "");
        return (s.isEmpty() || "null".equals(s)) ? def : s;
    }

    private void render(JSONObject u, JSONObject ai) {
        String status = u.optString("status", "");
        // Only "active" is translated; any other status is shown as received, and an empty one
        // ends up as "—" through row().
        String estado = "active".equals(status) ? "Activo" : status;
        content.addView(card("Mi Cuenta", "Usuario", u.optString("username", "—"),
                "Nombre", u.optString("displayName", ""),
                "Estado", estado,
                "Email", val(u, "email", "—")));

        // A plan counts only if planId is present, not JSON null, and a positive number; isNull is
        // also true for a missing key, and optLong falls back to 0, so {"planId":0} shows "Sin
        // plan".
        boolean hasPlan = !u.isNull("planId") && u.optLong("planId", 0) > 0;
        // A missing, null or empty expiresAt becomes "Sin vencimiento"; any other value is shown
        // as the raw string.
        String vence = val(u, "expiresAt", null);
        String venceTxt = vence == null || vence.isEmpty() ? "Sin vencimiento" : vence;
        content.addView(card("Plan y Límites", "Plan", hasPlan ? "Plan activo" : "Sin plan",
                "Máx. Dispositivos",
                u.has("maxDevices") && !u.isNull("maxDevices") ? String.valueOf(u.optInt("maxDevices")) : "Hereda",
                "Máx. Streams",
                u.has("maxSimultaneousStreams") && !u.isNull("maxSimultaneousStreams")
                        ? String.valueOf(u.optInt("maxSimultaneousStreams")) : "Hereda",
                "Vencimiento", venceTxt));

        // Reported as unavailable when the status request failed (ai is null) or when "available"
        // is missing.
        boolean aiAvail = ai != null && ai.optBoolean("available", false);
        // With a limit of 20 this shows "0 / 20"; without aiDailyLimit it shows "Sin límite".
        String uso = u.has("aiDailyLimit") && !u.isNull("aiDailyLimit")
                ? "0 / " + u.optInt("aiDailyLimit") : "Sin límite";
        content.addView(card("Asistente IA", "Estado", aiAvail ? "Disponible" : "No disponible", "Uso hoy", uso));

        // Actualizaciones
        content.addView(card("Actualizaciones",
                "Versión instalada", BuildConfig.VERSION_NAME,
                "Código", String.valueOf(BuildConfig.VERSION_CODE)));
        TextView updBtn = (TextView) LayoutInflater.from(content.getContext())
                .inflate(R.layout.item_account_button, content, false);
        updBtn.setText(R.string.update_check);
        updBtn.setOnClickListener(v -> {
            // Cleared only by the onDone Runnable that the host runs, which also restores the
            // button label.
            if (checkingUpdate) return;
            checkingUpdate = true;
            updBtn.setText(R.string.update_checking);
            host.openUpdates(() -> {
                checkingUpdate = false;
                updBtn.setText(R.string.update_check);
            });
        });
        content.addView(updBtn);

        // Salir
        View logoutRow = LayoutInflater.from(content.getContext()).inflate(R.layout.item_account_row, content, false);
        TextView logoutLabel = logoutRow.findViewById(R.id.account_label);
        TextView logoutValue = logoutRow.findViewById(R.id.account_value);
        logoutLabel.setText(R.string.nav_logout);
        // The value is set directly rather than through row(), so it stays blank instead of
        // showing "—".
        logoutValue.setText("");
        // ARGB colour with alpha 0x33, so the row gets a translucent tint.
        logoutRow.setBackgroundColor(0x33F20D25);
        // Focusable so a D-pad can move to the row and click it.
        logoutRow.setFocusable(true);
        logoutRow.setFocusableInTouchMode(true);
        logoutRow.setOnClickListener(v -> host.logout());
        content.addView(logoutRow);
    }

    /**
     * The rows are alternating label and value items; the i + 1 bound drops an unpaired last item,
     * so ("A","1","B") makes one row. String.valueOf turns a null item into "null".
     */
    private View card(String title, Object... rows) {
        View card = LayoutInflater.from(content.getContext()).inflate(R.layout.item_account_card, content, false);
        TextView titleView = card.findViewById(R.id.account_card_title);
        LinearLayout rowsView = card.findViewById(R.id.account_rows);
        titleView.setText(title);
        for (int i = 0; i + 1 < rows.length; i += 2) {
            rowsView.addView(row(String.valueOf(rows[i]), String.valueOf(rows[i + 1])));
        }
        return card;
    }

    private View row(String label, String value) {
        // content is passed only so the inflated root gets layout params; card() adds the row to
        // its own rows container.
        View row = LayoutInflater.from(content.getContext()).inflate(R.layout.item_account_row, content, false);
        TextView labelView = row.findViewById(R.id.account_label);
        TextView valueView = row.findViewById(R.id.account_value);
        labelView.setText(label);
        // An empty value is shown as "—", as with an empty displayName.
        valueView.setText(value == null || value.isEmpty() ? "—" : value);
        return row;
    }
}
