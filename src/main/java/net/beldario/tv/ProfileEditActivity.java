/*
 * Builds a remote-driven screen that creates a profile or edits one passed in as API JSON, then
 * saves it through the API. onCreate copies the optional profile extra into fields and starts a
 * background check of whether the account already has an adult PIN. It then builds the views once
 * and calls refresh, which redraws every row, the header and the avatar rings from those fields.
 * Each row click changes one field and calls refresh again. On an existing profile the PIN row
 * calls the API at once, while a new profile keeps its PIN until save. Every network call runs on
 * one single-thread executor in queue order, and results come back to the UI thread through
 * runOnUiThread.
 */
package net.beldario.tv;

import android.app.AlertDialog;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Crear / editar un perfil. Panel fijo a la derecha con el selector de avatar,
 * y a la izquierda nombre, tipo Adulto/Niños (con sus ajustes de niños), PIN
 * e idiomas.
 */
public class ProfileEditActivity extends AppCompatActivity {

    /** Perfil a editar (JSON de la API); ausente => se crea uno nuevo. */
    static final String EXTRA_PROFILE = "profile";

    /** Clave API + etiqueta de las opciones de idioma (“” = automático / desactivados). */
    private static final String[][] AUDIO  = {{"es-419", "Español latino"}, {"es", "Español"}, {"en", "Inglés"}, {"", "Automático"}};
    /**
     * indexOf falls back to index 0 for an unknown code. For SUBS that is the empty "off" entry,
     * but for AUDIO it is "es-419", while an empty or null audio code maps to index 3.
     */
    private static final String[][] SUBS   = {{"", "Desactivados"}, {"es", "Español"}, {"en", "Inglés"}};

    /**
     * A single worker runs tasks one at a time in submission order. save relies on this to queue
     * itself behind the has_adult_pin fetch.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Supplies the token for every API call and the id of the active profile.
     */
    private Session session;

    /**
     * Being null also selects the create title, hides the delete row, keeps a chosen PIN until
     * save and makes save POST a new profile.
     */
    private JSONObject profile;   // null => nuevo
    /**
     * Stays 0 until the first successful create returns an id. save reads 0 as "create" and
     * anything else as "update".
     */
    private int id = 0;
    /**
     * Joined as "art:color" to form the avatar_key that is sent and drawn.
     */
    private String art = "a2", color = "naranja";
    /**
     * hasPin mirrors the server state of an existing profile. It changes only from the extra or
     * after a successful pinCall.
     */
    private boolean kids = false, hasPin = false;
    /**
     * A PIN picked for a not-yet-created profile. It is posted right after the profile gets an id.
     */
    private String newPin = null;
    /**
     * Indexes into AUDIO and SUBS. Their rows cycle through them with modulo.
     */
    private int audioIdx = 0, subsIdx = 0;
    /**
     * When true, save sends "en" as ui_language; when false it sends JSON null.
     */
    private boolean uiEn = false;
    // Modo niños: age/sports/music/exit_pin/channels
    private boolean ksPreschool = false, ksSports = false, ksMusic = true, ksExitPin = true;
    /**
     * Taken as-is from kids_settings and sent back unchanged; this screen only shows how many
     * entries it has.
     */
    private JSONArray ksChannels = new JSONArray();
    /**
     * Written on the worker and read on the UI thread in save, hence volatile. It stays false if
     * the fetch fails.
     */
    private volatile boolean hasAdultPin = false;
    /** Set on the worker once the has_adult_pin fetch has answered or failed. */
    private volatile boolean adultPinKnown = false;
    /**
     * Asked for in save only when the account has no adult PIN. It is sent once, inside the
     * kids-settings request.
     */
    private String newParentalPin = null;
    /**
     * Rows that refresh shows only while kids is true.
     */
    private final List<View> kidsRows = new ArrayList<>();

    private ImageView preview;
    private TextView headName, headSub, chRow;
    private TextView typeRow, pinRow, audioRow, subsRow, uiRow, ageRow, sportsRow, musicRow, exitRow;
    private EditText nameField;

    /**
     * Boxes tagged with their avatar or colour key. paintBox compares each tag with art and color
     * to draw the selection ring.
     */
    private final List<View> artViews = new ArrayList<>(), colorViews = new ArrayList<>();

    /**
     * Fields must be filled before buildUi, because it reads profile, art and color. refresh runs
     * after buildUi, because it writes into the views that buildUi creates.
     */
    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        session = new Session(this);
        Ui.init(this);
        // A missing extra, or one that is not valid JSON, leaves profile null, so the screen acts
        // as "create".
        try {
            String raw = getIntent().getStringExtra(EXTRA_PROFILE);
            profile = raw == null ? null : new JSONObject(raw);
        } catch (Exception e) { profile = null; }

        if (profile != null) {
            id = profile.optInt("id");
            // Avatars.parse splits the stored avatar_key into its art part and its colour part.
            String[] p = Avatars.parse(profile.optString("avatar_key", null));
            art = p[0]; color = p[1];
            kids = profile.optBoolean("is_kids");
            hasPin = profile.optBoolean("has_pin");
            // A JSON null and an absent key both become "", so both select the "Automático" entry
            // at index 3.
            audioIdx = indexOf(AUDIO, profile.isNull("preferred_audio_language") ? "" : profile.optString("preferred_audio_language", ""));
            subsIdx  = indexOf(SUBS,  profile.isNull("preferred_subtitle_language") ? "" : profile.optString("preferred_subtitle_language", ""));
            // Any ui_language other than "en", including null or absent, shows Spanish.
            uiEn = "en".equals(profile.optString("ui_language"));
            JSONObject ks = profile.optJSONObject("kids_settings");
            if (ks != null) {
                ksPreschool = "preschool".equals(ks.optString("age"));
                ksSports = ks.optBoolean("sports");
                // music and exit_pin default to true when missing, the same as the field defaults
                // used for a new profile.
                ksMusic = ks.optBoolean("music", true);
                ksExitPin = ks.optBoolean("exit_pin", true);
                // The channels array is replaced only when the stored settings contain one;
                // otherwise it stays the empty array.
                if (ks.optJSONArray("channels") != null) ksChannels = ks.optJSONArray("channels");
            }
        } else {
            // A new profile starts with the app's current UI language.
            uiEn = Lang.english(); // nuevo perfil: idioma de la UI por defecto
        }
        // ¿cuenta ya con PIN parental de salida? (para decidir si pedirlo al guardar un perfil niños)
        io.execute(() -> {
            try {
                // A failed request is swallowed, so hasAdultPin stays false and save will ask for
                // a parental PIN.
                JSONObject d = Api.get("/api/profiles", session.token(), null);
                hasAdultPin = d.optBoolean("has_adult_pin");
            } catch (Exception ignored) { }
            // Set after the try, on success or failure, so the wait loop in save always ends.
            adultPinKnown = true;
        });

        buildUi();
        refresh();
        // The name field takes focus, but the keyboard opens only on OK, because
        // showSoftInputOnFocus is off.
        nameField.requestFocus();
    }

    /** Cierra el teclado (DONE / ENTER) y pasa el foco a la fila Tipo. */
    private void closeKeyboardAndGo() {
        // Hides the keyboard for the name field's window, then moves remote focus to the Type row.
        android.view.inputmethod.InputMethodManager imm =
                (android.view.inputmethod.InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(nameField.getWindowToken(), 0);
        if (typeRow != null) typeRow.requestFocus();
    }

    /**
     * A linear search on column 0 that returns 0 when nothing matches.
     */
    private static int indexOf(String[][] arr, String key) {
        for (int i = 0; i < arr.length; i++) if (arr[i][0].equals(key)) return i;
        return 0;
    }

    // ---- UI -----------------------------------------------------------------

    private void buildUi() {
        // A FrameLayout holds a scrolling left column 580 px wide at left 80. The avatar panel on
        // the right is laid out from left 720 to 80 from the right edge.
        FrameLayout root = new FrameLayout(this);
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF2A0A0E, 0xFF0A0A0A, 0xFF0A0A0A}));

        // --- Columna izquierda (fija de ancho, con scroll por si no cabe todo) ---
        ScrollView leftScroll = new ScrollView(this);
        LinearLayout left = new LinearLayout(this);
        left.setOrientation(LinearLayout.VERTICAL);
        leftScroll.addView(left);
        FrameLayout.LayoutParams leftLp = new FrameLayout.LayoutParams(Ui.px(580), FrameLayout.LayoutParams.MATCH_PARENT);
        leftLp.leftMargin = Ui.px(80); leftLp.topMargin = Ui.px(60); leftLp.bottomMargin = Ui.px(40);
        root.addView(leftScroll, leftLp);

        TextView crumb = text(getString(R.string.profiles_manage_title), 13, 0xFFF20D25, true);
        crumb.setLetterSpacing(0.3f);
        left.addView(crumb);
        // The title depends only on whether a profile was passed in.
        TextView title = text(getString(profile == null ? R.string.profiles_create_title : R.string.profiles_edit_title), 72, 0xFFFFFFFF, false);
        title.setTypeface(Ui.bebas(this));
        left.addView(title);

        // Cabecera (preview + nombre/estado, se refrescan)
        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        // This 170 size is reused by refresh when it redraws the preview.
        int big = Ui.px(170);
        preview = Avatars.make(this, art + ":" + color, big);
        head.addView(preview, new LinearLayout.LayoutParams(big, big));
        LinearLayout hc = new LinearLayout(this);
        hc.setOrientation(LinearLayout.VERTICAL);
        headName = text("", 34, 0xFFFFFFFF, true);
        headSub  = text("", 18, 0xFF8D92A0, false);
        hc.addView(headName); hc.addView(headSub);
        LinearLayout.LayoutParams hcLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        hcLp.leftMargin = Ui.px(24);
        head.addView(hc, hcLp);
        left.addView(head, margins(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 30));

        // Campo Nombre
        nameField = new EditText(this);
        nameField.setSingleLine(true);
        // The name is capped at 30 characters while typing; save trims it afterwards.
        nameField.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(30) });
        nameField.setHint(R.string.profiles_name_hint);
        nameField.setHintTextColor(0xFF646A78);
        nameField.setTextColor(0xFFFFFFFF);
        nameField.setTextSize(Ui.sp(22));
        nameField.setPadding(Ui.px(22), Ui.px(16), Ui.px(22), Ui.px(16));
        nameField.setText(profile != null ? profile.optString("name") : "");
        // On focus the card turns white, so the text switches to dark to stay readable.
        nameField.setOnFocusChangeListener((v, f) -> {
            nameField.setBackground(card(f, false));
            nameField.setTextColor(f ? 0xFF0A0A0A : 0xFFFFFFFF);
        });
        // Teclado no automático: solo al pulsar OK (showSoftInput).
        nameField.setShowSoftInputOnFocus(false);
        // CAP_WORDS capitalises each word of the name on the soft keyboard.
        nameField.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        nameField.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_DONE
                | android.view.inputmethod.EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        nameField.setOnEditorActionListener((v, actionId, event) -> {
            boolean enter = event != null && event.getKeyCode() == android.view.KeyEvent.KEYCODE_ENTER;
            // IME DONE closes at once. A hardware ENTER arrives as IME_NULL with a down and an up
            // event: only the up event closes the keyboard, and both events are consumed so focus
            // does not move twice.
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_DONE || enter) {
                // ENTER / DONE cierra el teclado y pasa a la fila Tipo.
                if (event == null || event.getAction() == android.view.KeyEvent.ACTION_UP
                        || actionId != android.view.inputmethod.EditorInfo.IME_NULL) {
                    closeKeyboardAndGo();
                }
                return true; // consumido
            }
            return false; // el resto no se consume
        });
        // OK del mando con el campo enfocado => abre el teclado.
        nameField.setOnClickListener(v -> {
            // Because the field does not open the keyboard on focus, OK on the remote opens it
            // here explicitly.
            android.view.inputmethod.InputMethodManager imm =
                    (android.view.inputmethod.InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(nameField, 0);
        });
        nameField.setBackground(card(false, false));
        // Keeps the header name live while typing without running a full refresh.
        nameField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Uses the same rule as refresh: a blank trimmed name shows the "new profile"
                // label.
                headName.setText(s.toString().trim().isEmpty() ? getString(R.string.profiles_new) : s.toString().trim());
            }
            public void afterTextChanged(Editable s) { }
        });
        left.addView(nameField, margins(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 26));

        // Recuadros de ajustes (la pulsación/OK rota o abre el diálogo; los de niños salen sólo en Niños)
        typeRow = row(left, v -> { kids = !kids; refresh(); });
        // Rows stack in call order: type, the five kids rows, PIN, audio, subtitles, UI language,
        // then delete. Each click changes one field and calls refresh to redraw every label.
        ageRow    = row(left, v -> { ksPreschool = !ksPreschool; refresh(); });
        sportsRow = row(left, v -> { ksSports = !ksSports; refresh(); });
        musicRow  = row(left, v -> { ksMusic = !ksMusic; refresh(); });
        exitRow   = row(left, v -> { ksExitPin = !ksExitPin; refresh(); });
        // Channels cannot be edited here; the row only shows a toast.
        chRow     = row(left, v -> toast(getString(R.string.kids_channels_web)));
        kidsRows.add(ageRow); kidsRows.add(sportsRow); kidsRows.add(musicRow); kidsRows.add(exitRow); kidsRows.add(chRow);
        // The kids rows start with a yellow text colour to set them apart.
        for (View kv : kidsRows) ((TextView) kv).setTextColor(KidsTheme.YELLOW);
        pinRow    = row(left, v -> togglePin());
        // Cycles through the options, for example audioIdx 3 becomes (3+1)%4 = 0, back to "Español
        // latino".
        audioRow  = row(left, v -> { audioIdx = (audioIdx + 1) % AUDIO.length; refresh(); });
        subsRow   = row(left, v -> { subsIdx  = (subsIdx  + 1) % SUBS.length; refresh(); });
        uiRow     = row(left, v -> { uiEn = !uiEn; refresh(); });
        // The delete row exists only for a stored profile that is not the main one. Its 0xFFFF6B6B
        // colour is what row() checks to keep it red on focus.
        if (profile != null && !profile.optBoolean("is_main")) {
            TextView del = row(left, v -> confirmDelete());
            del.setText(getString(R.string.profiles_delete));
            del.setTextColor(0xFFFF6B6B);
        }

        // Botones
        LinearLayout btns = new LinearLayout(this);
        TextView save = button(getString(R.string.profiles_save), true);
        save.setOnClickListener(v -> save());
        TextView cancel = button(getString(R.string.profiles_cancel), false);
        // Cancel leaves without saving. PIN changes already sent for an existing profile stay on
        // the server.
        cancel.setOnClickListener(v -> finish());
        btns.addView(save);
        LinearLayout.LayoutParams cLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cLp.leftMargin = Ui.px(14);
        btns.addView(cancel, cLp);
        left.addView(btns, margins(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 26));

        // --- Selector de avatar (fijo a la derecha) ---
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(Ui.px(36), Ui.px(30), Ui.px(36), Ui.px(30));
        GradientDrawable panelBg = new GradientDrawable();
        panelBg.setCornerRadius(Ui.px(18));
        panelBg.setColor(0xFF131417);
        panelBg.setStroke(Ui.px(1), 0xFF26272B);
        panel.setBackground(panelBg);
        FrameLayout.LayoutParams panelLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Fills the space to the right of the left column, inset 80 from the right edge and 70
        // from the top and bottom.
        panelLp.leftMargin = Ui.px(720); panelLp.rightMargin = Ui.px(80);
        panelLp.topMargin = Ui.px(70); panelLp.bottomMargin = Ui.px(70);
        root.addView(panel, panelLp);

        TextView h = text(getString(R.string.profiles_pick_avatar), 46, 0xFFFFFFFF, false);
        h.setTypeface(Ui.bebas(this));
        panel.addView(h);

        // In each theme, element 0 is the label and the remaining elements are art keys, one
        // thumbnail each.
        for (String[] theme : Avatars.THEMES) {
            TextView lab = text(theme[0].toUpperCase(), 15, 0xFF8D92A0, true);
            lab.setLetterSpacing(0.15f);
            panel.addView(lab, margins(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 16));

            LinearLayout row = new LinearLayout(this);
            for (int i = 1; i < theme.length; i++) {
                final String key = theme[i];
                // Thumbnails are drawn with the current background colour; refresh redraws them
                // when the colour changes.
                FrameLayout box = focusBox(Avatars.make(this, key + ":" + color, Ui.px(100)), Ui.px(100), Ui.px(18));
                box.setTag(key);
                // Picking an art key calls refresh, which moves the red ring and updates the
                // preview.
                box.setOnClickListener(v -> { art = key; refresh(); });
                artViews.add(box);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.px(112), Ui.px(112));
                lp.rightMargin = Ui.px(8);
                row.addView(box, lp);
            }
            panel.addView(row, margins(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 6));
        }

        TextView colorLabel = text(getString(R.string.profiles_bg_color).toUpperCase(), 15, 0xFF8D92A0, true);
        colorLabel.setLetterSpacing(0.15f);
        panel.addView(colorLabel, margins(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 20));
        LinearLayout cr = new LinearLayout(this);
        // One clickable dot per key in Avatars.COLORS, tagged with that key.
        for (String k : Avatars.COLORS.keySet()) {
            View dot = new View(this);
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(Avatars.COLORS.get(k));
            dot.setBackground(circle);
            // A radius of 999 makes the ring fully round around the dot.
            FrameLayout box = focusBox(dot, Ui.px(46), Ui.px(999));
            box.setTag(k);
            box.setOnClickListener(v -> { color = k; refresh(); });
            colorViews.add(box);
            LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(Ui.px(58), Ui.px(58));
            dlp.rightMargin = Ui.px(8);
            cr.addView(box, dlp);
        }
        panel.addView(cr, margins(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 8));

        setContentView(root);
    }

    /**
     * Wraps the child centred at the given size in a focusable, clickable box. The box repaints
     * its ring whenever it gains or loses focus.
     */
    private FrameLayout focusBox(View child, int size, int radius) {
        FrameLayout f = new FrameLayout(this);
        f.setFocusable(true);
        f.setClickable(true);
        f.addView(child, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        f.setOnFocusChangeListener((v, hasF) -> paintBox(f, radius));
        return f;
    }

    /**
     * A box counts as selected if its tag equals the chosen art or the chosen colour. Focus draws
     * a white 5 px ring, selection alone a red 4 px ring, and otherwise no ring.
     */
    private void paintBox(FrameLayout f, int radius) {
        boolean sel = art.equals(f.getTag()) || color.equals(f.getTag());
        if (f.hasFocus() || sel) {
            GradientDrawable ring = new GradientDrawable();
            // The ring's corner radius is 6 px larger than the child's, so its curve sits around
            // the child.
            ring.setCornerRadius(radius + Ui.px(6));
            ring.setStroke(Ui.px(f.hasFocus() ? 5 : 4), f.hasFocus() ? 0xFFFFFFFF : 0xFFE50914);
            f.setForeground(ring);
        } else f.setForeground(null);
    }

    // ---- Datos --------------------------------------------------------------

    private void refresh() {
        // Rebuilds every label and ring from the fields alone, so calling it again gives the same
        // result. Every state change goes through it.
        Avatars.apply(preview, art + ":" + color, Ui.px(170));
        String n = nameField.getText().toString().trim();
        headName.setText(n.isEmpty() ? getString(R.string.profiles_new) : n);
        // "With PIN" shows when the server already has a PIN or a PIN is waiting to be sent for a
        // new profile.
        headSub.setText((kids ? getString(R.string.profiles_type_kids) : getString(R.string.profiles_type_adult))
                + ((hasPin || newPin != null) ? " · " + getString(R.string.profiles_with_pin) : ""));

        typeRow.setText(rowText(getString(R.string.profiles_type), getString(kids ? R.string.profiles_type_kids : R.string.profiles_type_adult)));
        // GONE rather than INVISIBLE, so hidden kids rows take no space.
        for (View kv : kidsRows) kv.setVisibility(kids ? View.VISIBLE : View.GONE);
        ageRow.setText(rowText("🧸 " + getString(R.string.kids_age), getString(ksPreschool ? R.string.kids_age_pre : R.string.kids_age_kids)));
        sportsRow.setText(rowText("🧸 " + getString(R.string.kids_sports_live), getString(ksSports ? R.string.profiles_yes : R.string.profiles_no)));
        musicRow.setText(rowText("🧸 " + getString(R.string.kids_music), getString(ksMusic ? R.string.profiles_yes : R.string.profiles_no)));
        exitRow.setText(rowText("🧸 " + getString(R.string.kids_exit_pin), getString(ksExitPin ? R.string.profiles_yes : R.string.profiles_no)));
        chRow.setText(rowText("🧸 " + getString(R.string.kids_channels),
                ksChannels.length() + " · " + getString(R.string.kids_channels_where)));
        pinRow.setText(rowText(getString(R.string.profiles_pin_lock), getString((hasPin || newPin != null) ? R.string.profiles_yes : R.string.profiles_no)));
        // The option labels are passed through Lang.t for the current UI language.
        audioRow.setText(rowText(getString(R.string.profiles_audio), Lang.t(AUDIO[audioIdx][1])));
        subsRow.setText(rowText(getString(R.string.profiles_subs), Lang.t(SUBS[subsIdx][1])));
        uiRow.setText(rowText("🌐 " + getString(R.string.profiles_ui_lang), uiEn ? "English" : "Español"));

        // A colour change affects every thumbnail, so all of them are redrawn before their rings
        // are repainted.
        for (View v : artViews) { FrameLayout f = (FrameLayout) v; Avatars.apply((ImageView) f.getChildAt(0), f.getTag() + ":" + color, Ui.px(100)); paintBox(f, Ui.px(18)); }
        for (View v : colorViews) paintBox((FrameLayout) v, Ui.px(999));
    }

    /**
     * Formats a row as "Label   ›   Value".
     */
    private CharSequence rowText(String label, String value) {
        return label + "   ›   " + value;
    }

    /**
     * For a new profile, the PIN toggle only sets or clears newPin locally. For an existing
     * profile, it calls the API right after the dialog.
     */
    private void togglePin() {
        if (profile == null) { // nuevo: se guarda con el perfil al pulsar guardar
            if (newPin != null) { newPin = null; refresh(); }
            else ProfilesActivity.pinDialog(this, getString(R.string.profiles_pin_new), p -> { newPin = p; refresh(); });
            return;
        }
        // existente: se quita/pone por el endpoint al momento
        if (!hasPin) {
            // Setting a PIN sends it under "pin". Removing one needs the current PIN, sent to
            // /pin/remove under "current_pin".
            ProfilesActivity.pinDialog(this, getString(R.string.profiles_pin_new),
                    p -> pinCall("/api/profiles/" + id + "/pin", "pin", p, true));
        } else {
            ProfilesActivity.pinDialog(this, getString(R.string.profiles_pin_current),
                    p -> pinCall("/api/profiles/" + id + "/pin/remove", "current_pin", p, false));
        }
    }

    /**
     * Posts {field: pin} on the worker. hasPin changes only on success, on the UI thread. Status
     * 429 shows the "blocked" message, 403 the "wrong PIN" message, and anything else a generic
     * error.
     */
    private void pinCall(String path, String field, String pin, boolean nowHasPin) {
        io.execute(() -> {
            try {
                Api.post(path, new JSONObject().put(field, pin), session.token(), null);
                runOnUiThread(() -> {
                    hasPin = nowHasPin;
                    refresh();
                    toast(nowHasPin ? getString(R.string.profiles_pin_set) : getString(R.string.profiles_pin_removed));
                });
            } catch (Api.ApiException e) {
                runOnUiThread(() -> toast(e.status == 429 ? getString(R.string.profiles_pin_blocked)
                        : (e.status == 403 ? getString(R.string.profiles_pin_wrong) : getString(R.string.state_error_generic))));
            } catch (Exception e) {
                runOnUiThread(() -> toast(getString(R.string.state_error_generic)));
            }
        });
    }

    // ---- Guardar ------------------------------------------------------------

    private void save() {
        // Reads the name again at save time, trimmed, instead of using the live header text.
        String name = nameField.getText().toString().trim();
        // A blank name stops the save and sends focus back to the field.
        if (name.isEmpty()) { toast(getString(R.string.profiles_name_required)); nameField.requestFocus(); return; }

        // Perfil niños con control parental activo: pedir un PIN parental de salida si la
        // cuenta aún no tiene uno (se envía a la API como new_parental_pin).
        if (kids && ksExitPin && !hasAdultPin && newParentalPin == null) {
            // Before the fetch has answered, save runs again once it has (it is queued first).
            if (!adultPinKnown) { io.execute(() -> runOnUiThread(this::save)); return; }
            // If the adult-PIN fetch has not answered yet, save re-queues itself behind it on the
            // same worker and runs again on the UI thread once it is done. The dialog callback
            // stores the PIN and calls save again, which then passes this check because
            // newParentalPin is set.
            ProfilesActivity.pinDialog(this, getString(R.string.kids_create_adult_pin),
                    p -> { newParentalPin = p; save(); });
            return;
        }

        // Everything below runs on the worker. The values were captured into fields on the UI
        // thread before this point.
        io.execute(() -> {
            try {
                // Empty language keys are sent as JSON null, not as "".
                JSONObject body = new JSONObject()
                        .put("name", name)
                        .put("avatar_key", art + ":" + color)
                        .put("is_kids", kids)
                        .put("preferred_audio_language", AUDIO[audioIdx][0].isEmpty() ? JSONObject.NULL : AUDIO[audioIdx][0])
                        .put("preferred_subtitle_language", SUBS[subsIdx][0].isEmpty() ? JSONObject.NULL : SUBS[subsIdx][0])
                        .put("ui_language", uiEn ? "en" : JSONObject.NULL);

                int pid;
                if (profile == null) {
                    // A save again after a later call failed updates the profile made the first time.
                    JSONObject r = Api.post(id == 0 ? "/api/profiles" : "/api/profiles/" + id, body, session.token(), null);
                    // The id is stored only on the first create. If a later request fails, the
                    // next save updates this profile instead of creating a second one.
                    if (id == 0) id = r.optInt("id");
                    pid = id;
                    // The PIN can only be posted once the profile has an id, so it follows the
                    // create request.
                    if (newPin != null) Api.post("/api/profiles/" + pid + "/pin", new JSONObject().put("pin", newPin), session.token(), null);
                } else {
                    pid = id;
                    // Existing profiles post to their own id. Their PIN is not sent here, because
                    // togglePin already handled it.
                    Api.post("/api/profiles/" + id, body, session.token(), null);
                    // Si es el perfil activo, actualiza la sesión y el idioma.
                    if (String.valueOf(id).equals(session.profileId())) {
                        // When the edited profile is the active one, the session copies its new
                        // name, avatar and kids flag.
                        session.setProfile(String.valueOf(id), name, art + ":" + color, kids);
                        // Copied into a local before being handed to the UI thread.
                        boolean en = uiEn;
                        runOnUiThread(() -> Lang.apply(this, en ? "en" : "es"));
                    }
                }
                // Preferencias de niños: JSON independiente
                // POST /api/profiles/<id>/kids-settings. Sólo si el perfil es niños.
                if (kids) {
                    // Kids settings go in a separate request, after the profile exists, so a new
                    // profile uses its freshly returned id.
                    JSONObject ks = new JSONObject()
                            .put("age", ksPreschool ? "preschool" : "kids")
                            .put("sports", ksSports).put("music", ksMusic)
                            .put("exit_pin", ksExitPin)
                            .put("channels", ksChannels);
                    JSONObject kbody = new JSONObject().put("settings", ks);
                    // The parental PIN goes with the settings only when the account had none.
                    if (newParentalPin != null && !hasAdultPin) kbody.put("new_parental_pin", newParentalPin);
                    Api.post("/api/profiles/" + pid + "/kids-settings", kbody, session.token(), null);
                }
                // The screen closes only after every request has succeeded. Any failure keeps it
                // open and shows a toast.
                runOnUiThread(this::finish);
            } catch (Api.ApiException e) {
                // A 403 whose body contains PROFILE_LIMIT shows the profile-limit message; other
                // errors show the generic one.
                runOnUiThread(() -> toast(e.status == 403 && e.body != null && e.body.contains("PROFILE_LIMIT")
                        ? getString(R.string.profiles_limit_reached) : getString(R.string.state_error_generic)));
            } catch (Exception e) {
                runOnUiThread(() -> toast(getString(R.string.state_error_generic)));
            }
        });
    }

    /**
     * Reachable only from the delete row, which exists only when profile is non-null.
     */
    private void confirmDelete() {
        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(getString(R.string.profiles_delete_q, profile.optString("name")))
                .setMessage(R.string.profiles_delete_msg)
                .setPositiveButton(R.string.profiles_delete, (d, w) -> io.execute(() -> {
                    try {
                        // The screen closes only after a successful delete; a failure shows a
                        // generic toast.
                        Api.delete("/api/profiles/" + id, session.token(), null);
                        runOnUiThread(this::finish);
                    } catch (Exception e) { runOnUiThread(() -> toast(getString(R.string.state_error_generic))); }
                }))
                .setNegativeButton(R.string.profiles_cancel, null)
                .show();
    }

    // ---- Helpers UI ---------------------------------------------------------

    private TextView row(LinearLayout parent, View.OnClickListener click) {
        // Creates a focusable card row with a 12 top margin, appends it to parent and returns it,
        // so the caller can set its label later.
        TextView r = text("", 20, 0xFFFFFFFF, false);
        r.setPadding(Ui.px(22), Ui.px(18), Ui.px(22), Ui.px(18));
        r.setFocusable(true);
        r.setClickable(true);
        r.setBackground(card(false, false));
        r.setOnFocusChangeListener((v, f) -> {
            r.setBackground(card(f, false));
            // The delete row's red is used as a marker, so only rows of any other colour switch
            // between dark and white text on focus.
            if (r.getCurrentTextColor() != 0xFFFF6B6B) r.setTextColor(f ? 0xFF0A0A0A : 0xFFFFFFFF);
        });
        r.setOnClickListener(click);
        parent.addView(r, margins(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 12));
        return r;
    }

    /**
     * The focused state uses a white fill and stroke; the resting state uses a dark fill with a
     * slightly lighter stroke.
     */
    private GradientDrawable card(boolean focused, boolean accent) {
        GradientDrawable d = new GradientDrawable();
        d.setCornerRadius(Ui.px(14));
        d.setColor(focused ? 0xFFFFFFFF : 0xFF141518);
        d.setStroke(Ui.px(1), focused ? 0xFFFFFFFF : 0xFF232428);
        return d;
    }

    /**
     * The primary button always has a white fill. The secondary one turns white only when focused.
     */
    private TextView button(String label, boolean primary) {
        TextView b = text(label, 18, primary ? 0xFF0A0A0A : 0xFFFFFFFF, true);
        b.setPadding(Ui.px(30), Ui.px(16), Ui.px(30), Ui.px(16));
        b.setFocusable(true);
        b.setClickable(true);
        b.setOnFocusChangeListener((v, f) -> paintButton(b, primary, f));
        paintButton(b, primary, false);
        return b;
    }

    private void paintButton(TextView b, boolean primary, boolean f) {
        GradientDrawable d = new GradientDrawable();
        d.setCornerRadius(Ui.px(12));
        // 0x1AFFFFFF is a faint, mostly transparent white fill for the unfocused secondary button.
        d.setColor(primary ? 0xFFFFFFFF : (f ? 0xFFFFFFFF : 0x1AFFFFFF));
        // Focus is shown by a 4 px red stroke on either button kind.
        d.setStroke(Ui.px(f ? 4 : 1), f ? 0xFFE50914 : 0x2EFFFFFF);
        b.setBackground(d);
        b.setTextColor((primary || f) ? 0xFF0A0A0A : 0xFFFFFFFF);
    }

    /**
     * Sets only the top margin, converted by Ui.px.
     */
    private LinearLayout.LayoutParams margins(int w, int h, int topDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
        lp.topMargin = Ui.px(topDp);
        return lp;
    }

    /**
     * Text size goes through Ui.sp. A bold request replaces the typeface with the default bold
     * face.
     */
    private TextView text(String s, float sizeSp, int color, boolean bold) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(Ui.sp(sizeSp));
        t.setTextColor(color);
        if (bold) t.setTypeface(null, android.graphics.Typeface.BOLD);
        return t;
    }

    /**
     * Every message on this screen uses a long toast.
     */
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }

    /**
     * shutdownNow drops queued worker tasks and interrupts the running one, so pending results
     * stop reaching the closed screen.
     */
    @Override protected void onDestroy() { super.onDestroy(); io.shutdownNow(); }
}
