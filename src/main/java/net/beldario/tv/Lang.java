package net.beldario.tv;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Idioma de la interfaz. Se guarda local (instantáneo al abrir la app, sin parpadeo)
 * y se sincroniza con ui_language de la cuenta. Cambia el idioma EN CALIENTE: se
 * recorren las etiquetas del árbol de vistas y se reemplazan en línea contra un
 * diccionario (nunca a ciegas, para no tocar nombres de pelis/canales), vía el
 * ActivityLifecycleCallbacks que registra init().
 */
final class Lang {
    private Lang() {}

    private static final String PREFS = "lwg_lang";
    private static final String KEY = "ui_lang";
    /**
     * volatile, so a write in apply() is seen by later reads on other threads.
     */
    private static volatile String current = "es";

    /** Contenido (nombres de pelis/series/canales/personas) que NO se traduce nunca,
     *  aunque su texto coincida con una etiqueta de UI. Se llena desde remember():
     *  textos que la API trae en los JSON del catálogo/EPG/búsqueda. */
    private static final Set<String> CONTENT =
            Collections.synchronizedSet(new HashSet<String>());

    /** Frases de UI (ES → EN). */
    private static final Map<String, String> EN = new HashMap<>();
    /** Fallback para textos dinámicos cuyo final es variable ("Ahora sigues a {nombre}",
     *  "Marcador por {autor}"…), que el diccionario exacto no puede cubrir:
     *  prefijo {lo estable en ES → lo estable en EN}. */
    private static final List<String[]> PREFIX = new ArrayList<>();

    /** Siglas, marcas y códigos que pueden quedar sin traducir en el modo por trozos
     *  sin que el texto deje de considerarse traducido. */
    private static final Pattern NEUTRAL = Pattern.compile(
            "\\b(AM|PM|HD|FHD|SD|TV|LWG|KIDS|LIDOM|MLB|NBA|NFL|NHL|MLS|ESPN|PayPal|vs|min|MB|HTTP|APK|OK|SHA-256|E\\d+|T\\d+)\\b");
    /** "T1 · E1" → "S1 · E1". */
    private static final Pattern SEASON_EP =
            Pattern.compile("^T(\\d+) \u00b7 E(\\d+)$");
    /** Etiquetas de juego "HOME EN AWAY" (calendario): entre equipos es igual en ambos
     *  idiomas, solo cambia la palabra de enlace ("EN" → "AT"). */
    private static final Pattern GAME =
            Pattern.compile("^([A-Z\u00c1\u00c9\u00cd\u00d3\u00da\u00d10-9 .'&-]+) EN ([A-Z\u00c1\u00c9\u00cd\u00d3\u00da\u00d10-9 .'&-]+)$");
    /**
     * Letters include the Spanish accented vowels, Ü and Ñ. This is the same set as the boundary
     * class in PIECES.
     */
    private static final Pattern LETTERS =
            Pattern.compile("[A-Za-z\u00c1\u00c9\u00cd\u00d3\u00da\u00dc\u00d1\u00e1\u00e9\u00ed\u00f3\u00fa\u00fc\u00f1]");

    static {
        String[][] t = {

            {"Inicio","Home"},{"TV en vivo","Live TV"},{"Guía","Guide"},{"Películas","Movies"},
            {"Mi lista","My list"},{"Deportes","Sports"},{"Niños","Kids"},
            {"Película","Movie"},{"Mi Cuenta","My account"},
            {"Plan y Límites","Plan & limits"},{"Sin plan","No plan"},
            {"Máx. Dispositivos","Max. devices"},{"Máx. Streams","Max. streams"},
            {"Sin vencimiento","No expiration"},{"Sin límite","Unlimited"},
            {"Uso hoy","Used today"},{"Versión instalada","Installed version"},
            {"Código","Code"},{"Automático","Automatic"},{"Español latino","Latin American Spanish"},
            {"Inglés","English"},{"Cargando LWG TV…","Loading LWG TV…"},{"Error de red","Network error"},
            {"Error:","Error:"},{"Reintenta (OK) o Back para salir","Retry (OK) or Back to exit"},
            // pantalla de bloqueo de cuenta vencida
            {"Tu cuenta venció","Your account expired"},
            {"RENUEVA EN 1 MINUTO","RENEW IN 1 MINUTE"},
            {"Escanea el código con tu celular y paga con PayPal o tarjeta.\nLa TV se activa sola en cuanto se confirme el pago.","Scan the code with your phone and pay with PayPal or card.\nThe TV turns on by itself as soon as the payment is confirmed."},
            {"◀ ▶ elegir plan  ·  el código cambia según el plan","◀ ▶ choose plan  ·  the code changes with the plan"},
            {"Pagar con PayPal","Pay with PayPal"},
            {"⏳ Esperando el pago…","⏳ Waiting for payment…"},
            {"¡PAGO RECIBIDO!","PAYMENT RECEIVED!"},
            {"Tu cuenta ya está activa","Your account is active"},
            {"PayPal te envió el recibo por correo","PayPal emailed you the receipt"},
            {"▶  Empezar a ver","▶  Start watching"},
            {"Los pagos en línea todavía no están disponibles","Online payments are not available yet"},
            {"No se pudo cargar. Vuelve a intentar desde el inicio de sesión.","Couldn't load. Try again from the sign-in screen."},
            // ventana de actualización / errores de datos
            {"Nueva actualizaci\u00f3n disponible","New update available"},
            {"Actualizar","Update"},
            {"M\u00e1s tarde","Later"},
            {"Descargando\u2026","Downloading\u2026"},
            {"Reintentar","Retry"},
            {"No se pudo verificar actualizaciones. Verifica tu conexi\u00f3n.","Couldn't check for updates. Check your connection."},
            {"El archivo no es una APK v\u00e1lida.","The file is not a valid APK."},
            {"La firma del APK no coincide con la app instalada.","The APK signature doesn't match the installed app."},
            {"No se pudo verificar la firma.","Couldn't verify the signature."},
            {"SHA-256 no coincide. El archivo puede estar corrupto.","SHA-256 doesn't match. The file may be corrupted."},
            // deportes: etiquetas de día, barras de filtro, conmutador, ligas, canales
            {"Hoy","Today"},{"Mañana","Tomorrow"},{"hoy","today"},
            {"Todos","All"},{"Mis equipos","My teams"},{"TUS EQUIPOS","YOUR TEAMS"},
            {"TODAS LAS LIGAS","ALL LEAGUES"},{"PRÓXIMOS JUEGOS","UPCOMING GAMES"},
            {"JUEGOS DE HOY","TODAY'S GAMES"},{"Lo que viene","Coming up"},
            {"Próximos días","Next days"},{"SERIES DE CAMPEONATO","CHAMPIONSHIP SERIES"},
            {"CALENDARIO DE LA SERIE MUNDIAL","WORLD SERIES SCHEDULE"},
            {"Al mejor de 7","Best of 7"},{"Por división","By division"},
            {"Por conferencia","By conference"},
            {"CANALES DEPORTIVOS","SPORTS CHANNELS"},{"En vivo ahora","Live now"},
            {"Fútbol · NFL y más","Football · NFL and more"},{"Béisbol","Baseball"},
            {"Béisbol invernal","Winter baseball"},{"Fútbol","Soccer"},
            {"⚽ Fútbol","⚽ Soccer"},{"Fútbol americano","American football"},
            {"Empieza ahora","Starting now"},{"En juego","In progress"},
            {"en juego","in progress"},{"Hoy no hay juegos","No games today"},
            {"Sin juegos hoy","No games today"},
            {"No hay juegos hoy en este filtro.","No games today in this filter."},
            {"No hay otros juegos hoy.","No other games today."},
            {"juegos hoy","games today"},{"juego hoy","game today"},
            {"juegos más","more games"},
            {"con canal en tu catálogo","with a channel in your catalog"},
            {"sin canal en tu catálogo","without a channel in your catalog"},
            {"ahora.","now."},
            {"Todavía no sigues ningún equipo. Abre un juego y toca “Seguir”.","You don't follow any team yet. Open a game and tap “Follow”."},
            {"Ver detalles","View details"},{"Ver","Watch"},
            {"● Ver ahora","● Watch now"},
            {"Transmite este juego","Streaming this game"},
            {"Dónde verlo","Where to watch"},
            {"Canal deportivo dominicano con se\u00f1al ahora","Dominican sports channel on air now"},
            {"Todavía no hay un canal asignado a este juego. Estos son los canales deportivos dominicanos con señal ahora:","No channel is assigned to this game yet. These are the Dominican sports channels on air now:"},
            {"Encontrado automáticamente: cadena oficial del juego o guía del canal. Lo que asigna el admin va primero.","Found automatically: the game's official network or the channel guide. What the admin assigns comes first."},
            {"LIDOM · Temporada regular","LIDOM · Regular season"},
            {"probable: hay varios juegos a esa hora","likely: there are several games at that time"},
            {"Ese canal no tiene señal ahora","That channel is off the air now"},
            {"Este juego todavía no se puede recordar","This game can't be set as a reminder yet"},
            {"No se pudo guardar el recordatorio","Couldn't save the reminder"},
            {"EN VIVO","LIVE"},{"● EN VIVO","● LIVE"},{"● YA EMPEZÓ","● ALREADY STARTED"},
            {"Ya empezó","Already started"},{"LWG TV · Deportes","LWG TV · Sports"},
            {"Ver ficha del juego","View game details"},{"Cerrar","Close"},
            {"OK · Ver ficha","OK · View details"},
            {"No está en tu catálogo","Not in your catalog"},
            {"Según su guía","According to its guide"},
            {"Según su guía · probable","According to its guide · likely"},
            {"Todavía no hay un canal de tu catálogo para este juego","There is no channel in your catalog for this game yet"},
            {"Atrás: seguir viendo este canal · se cierra solo en 15 s","Back: keep watching this channel · closes by itself in 15 s"},
            {"Atrás: cerrar · se cierra solo en 20 s","Back: close · closes by itself in 20 s"},
            {"abrir la ficha","open the details"},
            {"ver el canal","watch the channel"},{"Ver marcador","Show score"},
            {"◀ Canales","◀ Channels"},
            {"Marcador oculto · ▶ para verlo de nuevo","Score hidden · ▶ to show it again"},
            {"Datos oficiales · se actualiza solo cada 30 segundos · Atrás: cerrar","Official data · updates every 30 seconds · Back: close"},
            {"Datos oficiales · Atrás: cerrar · ▶ lo vuelve a abrir","Official data · Back: close · ▶ opens it again"},
            {"Otros juegos","Other games"},{"Otros juegos de hoy","Other games today"},
            {"Récords","Records"},{"Juego","Game"},{"Spanish La Liga","Spanish La Liga"},
            {"Temporada","Season"},{"Episodio","Episode"},{"Todas","All"},
            {"Recordarme","Remind me"},{"Recordado","Reminder set"},
            {"Seguir","Follow"},{"Siguiendo","Following"},
            {"el próximo:","next:"},
            {"datos oficiales de","official data from"},{"Estadio","Stadium"},
            // géneros
            {"Accion","Action"},{"Acción","Action"},{"Aventura","Adventure"},
            {"Animacion","Animation"},{"Animación","Animation"},{"Comedia","Comedy"},
            {"Crimen","Crime"},{"Documental","Documentary"},{"Familia","Family"},
            {"Fantasia","Fantasy"},{"Fantasía","Fantasy"},{"Historia","History"},
            {"Terror","Horror"},{"Musica","Music"},{"Música","Music"},
            {"Misterio","Mystery"},{"Ciencia ficcion","Science fiction"},
            {"Ciencia ficción","Science fiction"},{"Suspense","Thriller"},
            {"Belica","War"},{"Bélica","War"},{"Guerra","War"},
            {"Infantil","Kids"},{"Acción y Aventura","Action & Adventure"},
            {"Ciencia ficción y fantasía","Sci-Fi & Fantasy"},
            // nombres de categoría
            {"Telenovelas","Soap operas"},{"Noticias","News"},
            {"Entretenimiento","Entertainment"},{"Religiosos","Religious"},
            {"Religioso","Religious"},{"Cine","Movies"},{"General","General"},
            {"Educacion","Education"},{"Educación","Education"},{"Cultura","Culture"},
            {"Estilo de vida","Lifestyle"},{"República Dominicana","Dominican Republic"},
            // días
            {"HOY","TODAY"},{"MAÑANA","TOMORROW"},{"AYER","YESTERDAY"},
            {"Lunes","Monday"},{"Martes","Tuesday"},{"Miércoles","Wednesday"},
            {"Jueves","Thursday"},{"Viernes","Friday"},{"Sábado","Saturday"},
            {"Domingo","Sunday"},
            {"LUNES","MONDAY"},{"MARTES","TUESDAY"},{"MIÉRCOLES","WEDNESDAY"},
            {"JUEVES","THURSDAY"},{"VIERNES","FRIDAY"},{"SÁBADO","SATURDAY"},
            {"DOMINGO","SUNDAY"},

            // cuenta
            {"Usuario","Username"},{"Nombre","Name"},{"Estado","Status"},
            {"Activo","Active"},{"Inactivo","Inactive"},{"Vencimiento","Expires"},
            {"Plan","Plan"},{"Plan activo","Active plan"},{"Actualizaciones","Updates"},
            {"Asistente IA","AI assistant"},{"Disponible","Available"},
            {"No disponible","Not available"},{"Hereda","Inherited"},
            {"Verificando…","Checking…"},{"Email","Email"},{"Español","Spanish"},
            {"Desactivados","Off"},
            // kids
            {"PERSONAS","PEOPLE"},{"ANIMALES","ANIMALS"},{"DEPORTES","SPORTS"},
            {"NIÑOS","KIDS"},{"Personas","People"},{"Animales","Animals"},
            {"Películas para ti","Movies for you"},{"PELÍCULAS PARA TI","MOVIES FOR YOU"},
            {"Dibujos y series","Cartoons and series"},{"Películas nuevas","New movies"},
            {"Deportes divertidos","Fun sports"},{"Para los más pequeños","For the little ones"},
            {"Dibujos clásicos","Classic cartoons"},{"Superhéroes","Superheroes"},
            {"Aventuras","Adventures"},{"Seguir viendo","Continue watching"},
            {"Tendencias","Trending"},{"Estrenos destacados","Featured releases"},
            {"Peliculas nuevas","New movies"},{"Continue viendo","Continue watching"},
        };
        // A repeated key keeps the value put last.
        for (String[] p : t) EN.put(p[0], p[1]);
        Collections.addAll(PREFIX, new String[][]{
            {"Ahora sigues a ","You now follow "},
            {"Dejaste de seguir a ","You unfollowed "},
            {"Empieza en ","Starts in "},
            {"En juego \u00b7 ","In progress \u00b7 "},
            {"Hoy \u00b7 ","Today \u00b7 "},
            {"Ver ahora en ","Watch now on "},
            {"Marcador por ","Score by "},
            {"Tu cuenta está activa hasta el ","Your account is active until "},
            {"Ya tienes la versión más reciente (","You already have the latest version ("},
            {"Versión ","Version "},
            {"Tamaño: ","Size: "},
            {"Error verificando APK: ","Error verifying APK: "},
            {"No se pudo abrir el instalador: ","Couldn't open the installer: "},
            {"El servidor respondió HTTP ","The server answered HTTP "},
            {"Temporada ","Season "},{"Episodio ","Episode "},
            // el resto de la etiqueta se traduce por su lado
            {"Otros juegos de hoy \u00b7 ","Other games today \u00b7 "},
        });
        // Alternancia de todas las frases conocidas, las más largas primero.
        List<String> phrases = new ArrayList<>(EN.keySet());
        // Longest first, because regex alternation takes the first alternative that matches.
        // "Otros juegos de hoy" must be tried before "Otros juegos", or the longer phrase would be
        // split and its tail left in Spanish.
        Collections.sort(phrases, (a, b) -> b.length() - a.length());
        StringBuilder alt = new StringBuilder();
        for (String e : phrases) {
            // Keys under 3 chars are left out of PIECES and only translate as a whole label.
            if (e.length() < 3) continue; // claves muy cortas: solo por coincidencia exacta
            if (alt.length() > 0) alt.append('|');
            alt.append(Pattern.quote(e));
        }
        // PIECES gets its value here although its declaration comes below. That declaration has no
        // initializer, so it keeps this value. Giving it one, even "= null", would overwrite it,
        // because static initializers run in textual order.
        PIECES = Pattern.compile("(^|[^A-Za-z\u00c1\u00c9\u00cd\u00d3\u00da\u00dc\u00d1"
                + "\u00e1\u00e9\u00ed\u00f3\u00fa\u00fc\u00f1])(" + alt
                + ")(?=$|[^A-Za-z\u00c1\u00c9\u00cd\u00d3\u00da\u00dc\u00d1"
                + "\u00e1\u00e9\u00ed\u00f3\u00fa\u00fc\u00f1])");
    }

    /** Frases conocidas dentro de un texto más largo, delimitadas por no-letras. */
    private static Pattern PIECES;

    static String current() { return current; }
    static boolean english() { return "en".equals(current); }

    /** Al arrancar la app: lee el idioma guardado y traduce cada pantalla en cuanto
        se dibuja (OnGlobalLayout, con una espera corta para las vistas que se pintan
        después) y cada vez que vuelve al frente. */
    static void init(final Application app) {
        String l = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "es");
        // Any stored value other than "en" falls back to "es".
        current = "en".equals(l) ? "en" : "es";
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(current));
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(final Activity a, Bundle s) {
                final View root = a.getWindow().getDecorView();
                // Debounce: el flag se pone ANTES de programar y se quita justo antes
                // de traducir, así los layouts que llegan mientras tanto no encolan más
                ViewTreeObserver.OnGlobalLayoutListener layout = () -> {
                    // The root's R.id.lwg_i18n tag is the "pass pending" flag, while TextViews use
                    // the same id for their last translated text. The root is the window's decor
                    // view, a ViewGroup, so walk never reads its tag as text. In Spanish mode
                    // nothing is scheduled.
                    if (!english() || root.getTag(R.id.lwg_i18n) != null) return;
                    root.setTag(R.id.lwg_i18n, Boolean.TRUE);
                    // The tag is cleared before walking. setText inside walk triggers another
                    // layout, which schedules one more pass 300 ms later. That pass finds every
                    // label already tagged and changes nothing, so the chain stops.
                    root.postDelayed(() -> { root.setTag(R.id.lwg_i18n, null); if (english()) walk(root); }, 300);
                };
                // This listener is never removed. It fires on every layout of this window while
                // the activity lives.
                root.getViewTreeObserver().addOnGlobalLayoutListener(layout);
            }
            // On resume the tree is translated at once, without the 300 ms delay.
            @Override public void onActivityResumed(Activity a) {
                // Vuelve a la pantalla (p. ej. tras reproducir): traduce al instante
                if (english()) walk(a.getWindow().getDecorView());
            }
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle o) {}
            @Override public void onActivityDestroyed(Activity a) {}
        });
    }

    /** Cambia el idioma YA y persiste la preferencia. */
    static void apply(Context c, String lang) {
        String l = "en".equals(lang) ? "en" : "es";
        // The preference is saved before the early return, so it is written even when the language
        // does not change. apply() writes asynchronously.
        c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY, l).apply();
        // When the language is unchanged, the application locales are not set again.
        if (l.equals(current)) return;
        current = l;
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(l));
    }

    /** Adopta el ui_language del perfil del servidor (sin perfil: español). */
    static void fromProfile(Context c, JSONObject user) {
        // No user, no ui_language or any value other than "en" means Spanish. apply then persists
        // it, replacing the locally saved choice.
        String l = (user != null && "en".equals(user.optString("ui_language"))) ? "en" : "es";
        apply(c, l);
    }

    /** Traducir un texto de UI suelto (adapters de código propio). */
    static String t(String s) {
        // Null comes back unchanged. In Spanish mode every text comes back unchanged, and so do
        // texts with no known translation.
        if (english() && s != null) {
            String tr = translate(s);
            if (tr != null) return tr;
        }
        return s;
    }

    /** Traduce una etiqueta entera: EXACTO contra el diccionario (tal cual, recortada
     *  o sin adornos de apertura), por prefijo conocido, como etiqueta de juego o por
     *  FRASE (PIECES), aceptando esto último solo si no queda texto sin traducir fuera
     *  de lo neutral. null = sin traducción conocida. */
    static String translate(String s) {
        if (s == null) return null;
        String trim = s.trim();
        // Texts with no letter ("12:30", "—", "3-1") are never translated. This check also
        // guarantees that trim is non-empty before charAt(0) below.
        if (trim.isEmpty() || !LETTERS.matcher(trim).find()) return null;
        // CONTENT holds trimmed strings, so the lookup uses trim. A movie or channel whose name
        // equals a UI label, such as "Terror", stays as it is.
        if (CONTENT.contains(trim)) return null; // nombres propios (pelis/canales) no se tocan
        // lead is the leading whitespace. The first char of trim cannot be whitespace, so its
        // first index in s lies just past it. For "  Hoy\n", lead is "  ", tail is "\n" and the
        // result is "  Today\n".
        String lead = s.substring(0, s.indexOf(trim.charAt(0)));
        String tail = s.substring(lead.length() + trim.length());
        String exact = EN.get(trim);
        if (exact != null) return lead + exact + tail;
        Matcher se = SEASON_EP.matcher(trim);
        // "T2 · E5" becomes "S2 · E5".
        if (se.matches()) return lead + "S" + se.group(1) + " \u00b7 E" + se.group(2) + tail;
        // Emoji/adornos de apertura ("▶ Ver ahora en X"): se separan, se traduce el núcleo
        // y el emoji queda delante
        int h = 0;
        while (h < trim.length() && !Character.isLetterOrDigit(trim.charAt(h))) h++;
        // h counts the leading chars that are neither letters nor digits. "⏳ Reintentar" splits
        // into "⏳ " and "Reintentar" and becomes "⏳ Retry".
        String symbols = trim.substring(0, h), core = trim.substring(h);
        if (h > 0 && EN.containsKey(core)) return lead + symbols + EN.get(core) + tail;
        // Fallback por prefijo: frase ES estable → frase EN estable, y el resto se
        // traduce por su cuenta si se puede
        for (String[] pf : PREFIX) {
            // The first prefix that matches wins, so the order of PREFIX matters. Matching uses
            // core, after any leading emoji or symbols were split off.
            if (!core.startsWith(pf[0])) continue;
            String rest = core.substring(pf[0].length());
            String tr = translate(rest);
            // A matching prefix always returns here, even when rest cannot be translated, so such
            // a text never reaches GAME or PIECES. The recursion ends because rest is strictly
            // shorter. rest is trimmed only when translated: "Temporada 2" gives "Season 2" with
            // "2" kept as is.
            return lead + symbols + pf[1] + (tr != null ? tr.trim() : rest) + tail;
        }
        Matcher g = GAME.matcher(trim);
        // This check must come after the exact lookup. "RENUEVA EN 1 MINUTO" also fits GAME and
        // would become "RENUEVA AT 1 MINUTO" if this came first. Uppercase team labels such as
        // "LICEY EN ESCOGIDO" become "LICEY AT ESCOGIDO".
        if (g.matches()) return lead + g.group(1) + " AT " + g.group(2) + tail;
        // Frase: se traduce trozo a trozo (el separador delante de cada frase se
        // consume en el grupo 1 y se reinserta)
        Matcher m = PIECES.matcher(trim);
        StringBuffer piece = new StringBuffer();
        StringBuilder head = new StringBuilder();
        int last = 0;
        boolean any = false;
        while (m.find()) {
            // head gathers everything outside the matched phrases, separators included, so it can
            // be checked for leftover Spanish.
            head.append(trim, last, m.start(2));
            // quoteReplacement keeps a "$" or "\" in a translation from being read as a group
            // reference. Group 1, the separator, is written back in front of the translation.
            m.appendReplacement(piece, Matcher.quoteReplacement(
                    m.group(1) + EN.get(m.group(2))));
            last = m.end(2);
            any = true;
        }
        if (!any) return null;
        // Solo se acepta si lo NO traducido es ruido neutral (marcas/siglas): de lo
        // contrario la "traducción" quedaría mezclada a medias con español
        StringBuilder rest = head.append(trim.substring(last));
        // Example: "3 juegos hoy · 2 en juego" becomes "3 games today · 2 in progress". What is
        // left, "3  · 2 ", has no letters, so the result is accepted. If any Spanish word outside
        // NEUTRAL remains, the whole text is rejected instead of returned half translated.
        if (LETTERS.matcher(NEUTRAL.matcher(rest).replaceAll(" ")).find()) return null;
        m.appendTail(piece);
        return lead + piece + tail;
    }

    /** Re-pinta todas las etiquetas de texto de la jerarquía traducidas (recursivo). */
    static void walk(View v) {
        // This must come before the TextView check, because EditText is a TextView.
        if (v instanceof EditText) return; // los campos del usuario no se tocan
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            // The hint shows while the text is empty, so it is translated whatever the text.
            CharSequence h = tv.getHint();
            if (h != null) { String th = translate(h.toString()); if (th != null && !th.equals(h.toString())) tv.setHint(th); }
            CharSequence cs = tv.getText();
            // Los textos CON SPANS se saltan enteros: reconstruirlos a String tiraría
            // los colores/negritas que los adapters marcan ahí.
            if (cs != null && cs.length() != 0 && (!(cs instanceof Spanned)
                    || ((Spanned) cs).getSpans(0, cs.length(), Object.class).length <= 0)) {
                String s = cs.toString();
                // Ya traducida (se marcó al cambiar): no volver a traducir
                if (s.equals(tv.getTag(R.id.lwg_i18n))) return;
                String tr = translate(s);
                // setText runs only when the text actually changes ("Plan" maps to itself).
                // Otherwise each pass would trigger a new layout and another delayed pass.
                if (tr != null && !tr.equals(s)) { tv.setText(tr); tv.setTag(R.id.lwg_i18n, tr); }
            }
        } else if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) walk(vg.getChildAt(i));
        }
    }

    /** Campos del JSON que son contenido (títulos, nombres de canal, sinopsis,
     *  personajes, equipos…): su texto no se traduce aunque coincida con una
     *  etiqueta de UI. */
    private static final Set<String> CONTENT_KEYS = new HashSet<>(
        Arrays.asList("title","name","overview","title_es","original_title",
            "series_title","episode_title","tagline","tagline_es","character",
            "display_name","channel_name","description","home_team","away_team"));

    /** Registra en CONTENT los textos de contenido de un JSON (objeto/array) ya pedido a la API. */
    static void remember(Object o) { remember(o, 0); }

    private static void remember(Object o, int depth) {
        // Nesting deeper than 6 levels is ignored.
        if (o == null || depth > 6) return;
        if (o instanceof JSONArray) {
            JSONArray a = (JSONArray) o;
            // Only the first 6000 elements of an array are read.
            for (int i = 0; i < a.length() && i < 6000; i++) remember(a.opt(i), depth + 1);
        } else if (o instanceof JSONObject) {
            JSONObject ob = (JSONObject) o;
            // Carruseles ({items,key}) y temporadas (season_number sin episode_number):
            // su title/name es una etiqueta de UI, no contenido.
            boolean titleIsLabel = (ob.has("items") && ob.has("key"))
                        || (ob.has("season_number") && !ob.has("episode_number"));
            Iterator<String> it = ob.keys();
            while (it.hasNext()) {
                String k = it.next();
                Object v = ob.opt(k);
                if (v instanceof String) {
                    // En esos objetos, title/name NO se guardan en CONTENT y siguen traduciéndose.
                    if (CONTENT_KEYS.contains(k) && !(titleIsLabel && (k.equals("title") || k.equals("name")))) {
                        // Strings of 400 chars or more are not stored. Values are trimmed because
                        // translate compares the trimmed text. Entries are only ever added, so the
                        // set grows while the process lives.
                        String s = (String) v; if (s.length() < 400) CONTENT.add(s.trim());
                    }
                } else {
                    remember(v, depth + 1);
                }
            }
        }
    }

}
