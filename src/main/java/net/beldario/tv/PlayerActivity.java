/*
 * Plays the live channel Playlist currently points at in a Media3 ExoPlayer, and dispatchKeyEvent
 * drives every overlay: the channel strip, controls, status, error panel, channel list and
 * scoreboard. The player exists only between onStart and onStop. Each play() restarts the current
 * channel and bumps generation, so work finished on the single io thread for an older request is
 * dropped: Dailymotion resolution, the guide and reconnect countdowns. Network failures retry
 * three times behind a visible countdown before the error panel appears. Two self-reposting
 * runnables on the main handler refresh the clock and guide, and the scoreboard; onStop removes
 * them and onStart posts them again.
 */
package net.beldario.tv;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reproductor de TV en vivo. Toma la lista y el canal de Playlist (el Intent no trae extras):
 * ▲/▼ o CH± cambian de canal y dan la vuelta al llegar al final, ◀ abre la lista de canales,
 * OK muestra los controles y OK mantenido marca el canal como favorito. Con
 * Playlist.scorePath puesto, ▶ muestra el marcador del juego, que se actualiza cada 30 s.
 */
public class PlayerActivity extends Activity {

    /**
     * After 5 s without a new showInfo call, the channel strip and the controls hide.
     */
    private static final long INFO_MS = 5_000L;
    /**
     * Clock and guide bar refresh interval for tick.
     */
    private static final long TICK_MS = 30_000L;
    /**
     * How often pollScore re-reads the scoreboard endpoint.
     */
    private static final long SCORE_MS = 30_000L;
    /**
     * Seconds counted down on screen before each automatic reconnect.
     */
    private static final int RECONNECT_SEC = 5;
    /**
     * Network failures tolerated per channel before the error panel; the counter resets on READY,
     * a zap, Retry or a list pick.
     */
    private static final int MAX_RECONNECTS = 3;

    /**
     * Resolution, guide and score requests all share this one thread, so they run one after
     * another in the order submitted.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * onStop clears every callback posted here, including tick, pollScore, hideInfo and any
     * reconnect countdown.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private Session session;
    private ExoPlayer player;

    private PlayerView video;
    private View info, controls, gradTop, gradBottom, status, error, list, epgBar, epgFill;
    private TextView chNum, chName, clock, epgTitle, epgTime, epgNext, statusText, errorText, langBtn;
    private ImageView chLogo, playBtn, muteBtn;
    private RecyclerView listRv;
    private final ListAdapter adapter = new ListAdapter();

    private Channel current;
    private Epg.Now now;
    /**
     * Replaced as a whole by each showList fetch; until one arrives, list rows fall back to
     * category labels.
     */
    private Map<String, Epg.Now> listNow = new HashMap<>();
    /** Sube con cada canal pedido: lo que llega tarde de un canal anterior se descarta. */
    private int generation;
    private int reconnects;
    /**
     * ready marks that the current stream reached READY at least once, so later buffering shows
     * the loading status instead of connecting. longPress swallows the OK release after a long
     * press.
     */
    private boolean ready, muted, longPress;
    /**
     * Null until the user cycles audio; each play() clears it again.
     */
    private String audioLang;

    /** Marcador del juego (solo con Playlist.scorePath); se arma en código, como SportsSection. */
    private LinearLayout score;
    /**
     * Set when Back hides the panel, so later polls refresh its contents without reopening it.
     */
    private boolean scoreClosed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ui.init(this);
        // Sin lista (p. ej. el proceso se reinició) no hay nada que reproducir.
        if (Playlist.current() == null) { finish(); return; }
        // Keeps the screen from sleeping while video plays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_player);
        session = new Session(this);

        video = findViewById(R.id.player_view);
        info = findViewById(R.id.player_info);
        controls = findViewById(R.id.player_controls);
        gradTop = findViewById(R.id.player_grad_top);
        gradBottom = findViewById(R.id.player_grad_bottom);
        status = findViewById(R.id.player_status);
        error = findViewById(R.id.player_error);
        list = findViewById(R.id.player_list);
        epgBar = findViewById(R.id.player_epg_bar);
        epgFill = findViewById(R.id.player_epg_fill);
        chNum = findViewById(R.id.player_ch_num);
        chName = findViewById(R.id.player_ch_name);
        chLogo = findViewById(R.id.player_ch_logo);
        clock = findViewById(R.id.player_clock);
        epgTitle = findViewById(R.id.player_epg_title);
        epgTime = findViewById(R.id.player_epg_time);
        epgNext = findViewById(R.id.player_epg_next);
        statusText = findViewById(R.id.player_status_text);
        errorText = findViewById(R.id.player_error_text);
        langBtn = findViewById(R.id.player_lang_btn);
        playBtn = findViewById(R.id.player_play_btn);
        muteBtn = findViewById(R.id.player_mute_btn);
        listRv = findViewById(R.id.player_list_rv);

        findViewById(R.id.player_back_btn).setOnClickListener(v -> finish());
        findViewById(R.id.player_prev_btn).setOnClickListener(v -> zap(-1));
        findViewById(R.id.player_next_btn).setOnClickListener(v -> zap(1));
        // Retry zeroes the counter so the new attempt again gets the full set of automatic
        // reconnects.
        findViewById(R.id.player_retry_btn).setOnClickListener(v -> { reconnects = 0; play(); });
        findViewById(R.id.player_error_exit_btn).setOnClickListener(v -> finish());
        playBtn.setOnClickListener(v -> {
            if (player != null) player.setPlayWhenReady(!player.getPlayWhenReady());
        });
        muteBtn.setOnClickListener(v -> {
            muted = !muted;
            if (player != null) player.setVolume(muted ? 0f : 1f);
            muteBtn.setImageResource(muted ? R.drawable.ic_volume_off : R.drawable.ic_volume_on);
        });
        langBtn.setOnClickListener(v -> {
            // cycleAudio returns the newly chosen language or null; the label only changes when a
            // language came back.
            audioLang = AudioPrefs.cycleAudio(player, audioLang);
            if (audioLang != null) langBtn.setText(getString(R.string.player_lang_now, audioLang));
        });
        listRv.setLayoutManager(new LinearLayoutManager(this));
        listRv.setAdapter(adapter);
        // Decided once at creation: with no scorePath, score stays null, and the ▶ key and polling
        // skip it.
        if (Playlist.scorePath != null) buildScore();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onCreate may already have called finish() for lack of a playlist; no player is built
        // then.
        if (isFinishing()) return;
        // A new player is built on every start and released on every stop, so play() re-tunes the
        // channel from scratch after returning to the app.
        player = new ExoPlayer.Builder(this).build();
        AudioPrefs.preferSpanish(player);
        player.setVolume(muted ? 0f : 1f);
        player.addListener(listener);
        video.setPlayer(player);
        play();
        // Posted rather than called so tick runs on the handler; each run then reposts itself.
        ui.post(tick);
        if (score != null) ui.post(pollScore);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A null token removes every pending runnable, and onStart posts tick and pollScore again.
        ui.removeCallbacksAndMessages(null);
        if (player != null) {
            video.setPlayer(null);
            player.release();
            player = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // io outlives start/stop cycles and is only shut down here.
        io.shutdownNow();
    }

    // ------------------------------------------------------------------ reproducción

    private void zap(int delta) {
        // Playlist moves its own index; play() then reads the new current channel.
        Playlist.step(delta);
        reconnects = 0;
        play();
    }

    /** Reproduce el canal actual de Playlist desde cero. */
    private void play() {
        // Reading the channel again handles an empty playlist by closing the player.
        current = Playlist.current();
        if (current == null) { finish(); return; }
        // Between onStop and onStart there is no player; onStart calls play() again.
        if (player == null) return;
        // Each call claims a new generation, and async results carrying an older one are ignored.
        final int gen = ++generation;
        ready = false;
        audioLang = null;
        langBtn.setText(R.string.player_lang);
        langBtn.setVisibility(View.GONE);
        error.setVisibility(View.GONE);
        bindChannel();
        showInfo(false);
        loadEpg(gen);
        // Stops the old stream before a Dailymotion lookup that may take a while, so the previous
        // channel doesn't keep playing meanwhile.
        player.stop();
        // A channel with no stream goes straight to the error panel, with no reconnect attempts.
        if (!current.hasStream()) { showError(R.string.player_channel_unavailable); return; }
        showStatus(getString(R.string.player_connecting_with, current.name));
        final Channel ch = current;
        String dm = Dailymotion.idOf(ch.streamUrl);
        // A non-Dailymotion URL starts immediately without the io thread.
        if (dm == null) { start(ch, ch.streamUrl); return; }
        // Dailymotion: la URL real se pide a su API, fuera del hilo principal.
        io.execute(() -> {
            String url = Dailymotion.resolve(dm, ch.referrer);
            ui.post(() -> {
                // Drops the result if the user zapped meanwhile or the activity was stopped.
                if (gen != generation || player == null) return;
                if (url == null) showError(R.string.player_channel_unavailable);
                else start(ch, url);
            });
        });
    }

    /** Sin el módulo HLS, el stream va por la fuente progresiva con el referer y el agente del canal. */
    private void start(Channel ch, String url) {
        // Cross-protocol redirects are allowed, and a Referer header is sent only when the channel
        // defines one.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true)
                .setDefaultRequestProperties(ch.referrer == null ? Collections.<String, String>emptyMap()
                        : Collections.singletonMap("Referer", ch.referrer));
        if (ch.userAgent != null) http.setUserAgent(ch.userAgent);
        // Replaces any previous media source, so each start plays only the given URL.
        player.setMediaSource(new ProgressiveMediaSource.Factory(http).createMediaSource(MediaItem.fromUri(url)));
        player.prepare();
        player.setPlayWhenReady(true);
    }

    private final Player.Listener listener = new Player.Listener() {
        @Override public void onPlaybackStateChanged(int state) {
            // Reaching READY clears the status and restores all reconnect attempts for a later
            // drop.
            if (state == Player.STATE_READY) {
                ready = true;
                reconnects = 0;
                status.setVisibility(View.GONE);
            } else if (state == Player.STATE_BUFFERING && ready) {
                showStatus(getString(R.string.player_loading));
            }
        }

        @Override public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            // Keeps the play/pause icon in step whether the change came from the button, the media
            // key or the player.
            playBtn.setImageResource(playWhenReady ? R.drawable.ic_pause : R.drawable.ic_play);
        }

        @Override public void onTracksChanged(Tracks tracks) {
            // El botón de audio solo aparece con más de un idioma.
            langBtn.setVisibility(AudioPrefs.audioLanguages(player).size() > 1 ? View.VISIBLE : View.GONE);
        }

        @Override public void onPlayerError(PlaybackException e) {
            // Errors delivered after release are ignored.
            if (player == null) return;
            if (e.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                // Quedó detrás de la ventana del directo: se vuelve al borde en vivo.
                showStatus(getString(R.string.player_recovering));
                player.seekToDefaultPosition();
                player.prepare();
                return;
            }
            boolean network = e.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                    || e.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT;
            // Three failures in a row give reconnects 1, 2 and 3, each with a 5 s countdown; a
            // fourth falls through to the error panel.
            if (network && reconnects < MAX_RECONNECTS) {
                reconnects++;
                // Passes the current generation so zapping during the countdown cancels it.
                reconnectIn(RECONNECT_SEC, generation);
                return;
            }
            // The HTTP status is taken from the cause when it is a bad-response exception,
            // otherwise 0; 429 maps to the stream-limit text, any other positive code to
            // unavailable, and 0 to the generic error.
            int http = e.getCause() instanceof HttpDataSource.InvalidResponseCodeException
                    ? ((HttpDataSource.InvalidResponseCodeException) e.getCause()).responseCode : 0;
            showError(http == 429 ? R.string.player_stream_limit
                    : http > 0 ? R.string.player_unavailable : R.string.player_error);
        }
    };

    /** Cuenta atrás visible antes de volver a conectar solo. */
    private void reconnectIn(int sec, int gen) {
        // Abandons the countdown if the channel changed or the player was released in the
        // meantime.
        if (gen != generation || player == null) return;
        // Starting at 5, this shows "in 5" down to "in 1", one second apart, then prepares again
        // at 0.
        if (sec <= 0) {
            showStatus(getString(R.string.player_reconnecting));
            player.prepare();
            return;
        }
        showStatus(getString(R.string.player_reconnecting_in, sec));
        ui.postDelayed(() -> reconnectIn(sec - 1, gen), 1000);
    }

    private void showStatus(String text) {
        statusText.setText(text);
        status.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the status and the info strips and moves focus to Retry, so a single OK tries again.
     */
    private void showError(int text) {
        status.setVisibility(View.GONE);
        errorText.setText(text);
        error.setVisibility(View.VISIBLE);
        hideInfo.run();
        findViewById(R.id.player_retry_btn).requestFocus();
    }

    // ------------------------------------------------------------------ canal y guía

    private void bindChannel() {
        // Playlist.index() is zero-based, so the first channel shows as 1.
        chNum.setText(getString(R.string.player_ch_num, Playlist.index() + 1));
        chName.setText(current.name);
        ChannelLogos.bind(chLogo, current, true);
        // Clears the previous channel's program so it isn't shown while the new guide loads.
        now = null;
        bindEpg();
    }

    private void loadEpg(int gen) {
        // The channel and session are captured before queueing, so a later zap doesn't change what
        // is requested; the generation check then discards the stale answer.
        final Channel ch = current;
        final Session s = session;
        io.execute(() -> {
            Map<String, Epg.Now> m = Epg.nowFor(Collections.singletonList(ch), s);
            ui.post(() -> {
                if (gen != generation) return;
                now = m.get(ch.id);
                bindEpg();
            });
        });
    }

    private void bindEpg() {
        if (now == null) {
            epgTitle.setText(R.string.player_epg_none);
            epgTime.setText("");
            epgBar.setVisibility(View.GONE);
            epgNext.setVisibility(View.GONE);
            return;
        }
        epgTitle.setText(now.title);
        String span = getString(R.string.live_now_time, now.startLocal, now.endLocal);
        // When no minutes remain, only the start–end span is shown.
        long left = now.minutesLeft();
        epgTime.setText(left > 0 ? span + "  ·  " + getString(R.string.live_left, Epg.duration(left)) : span);
        epgBar.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams lp = epgFill.getLayoutParams();
        // Fill width equals bar width × percent / 100; a 400 px bar at 25% gives a 100 px fill.
        // This relies on the bar's layout width being a fixed pixel size.
        lp.width = Math.round(epgBar.getLayoutParams().width * now.percent() / 100f);
        epgFill.setLayoutParams(lp);
        epgNext.setVisibility(now.nextTitle == null ? View.GONE : View.VISIBLE);
        if (now.nextTitle != null)
            epgNext.setText(getString(R.string.player_epg_next, Iso.hhmmDo(now.nextStart), now.nextTitle));
    }

    /** Reloj y barra de la guía; al terminar el programa se pide el siguiente. */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            clock.setText(Iso.hhmmDo(System.currentTimeMillis()));
            // Once the program's end time has passed, the next one is fetched; otherwise a redraw
            // advances the bar and the time left.
            if (now != null && now.end <= System.currentTimeMillis()) loadEpg(generation);
            else bindEpg();
            // Reposts itself every 30 s until onStop clears the handler.
            ui.postDelayed(this, TICK_MS);
        }
    };

    // ------------------------------------------------------------------ información y controles

    /** La franja del canal; con withControls también la barra de controles, con el foco en play. */
    private void showInfo(boolean withControls) {
        info.setVisibility(View.VISIBLE);
        gradTop.setVisibility(View.VISIBLE);
        if (withControls) {
            controls.setVisibility(View.VISIBLE);
            gradBottom.setVisibility(View.VISIBLE);
            playBtn.requestFocus();
        }
        // Removing the old timer first means each call restarts the 5 s window instead of stacking
        // hides.
        ui.removeCallbacks(hideInfo);
        ui.postDelayed(hideInfo, INFO_MS);
    }

    /**
     * Hides every strip regardless of which ones showInfo opened.
     */
    private final Runnable hideInfo = () -> {
        info.setVisibility(View.GONE);
        gradTop.setVisibility(View.GONE);
        controls.setVisibility(View.GONE);
        gradBottom.setVisibility(View.GONE);
    };

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // Checks run in priority order: open list, controls refresh, channel keys, scoreboard
        // Back, OK, left, overlays, then right.
        int k = e.getKeyCode();
        boolean down = e.getAction() == KeyEvent.ACTION_DOWN;
        // While the list is open, only Back is intercepted; every other key navigates the list.
        if (list.getVisibility() == View.VISIBLE) {
            if (k != KeyEvent.KEYCODE_BACK) return super.dispatchKeyEvent(e);
            if (down) { list.setVisibility(View.GONE); showInfo(false); }
            return true;
        }
        // Read before the refresh call below, which only extends strips already visible.
        boolean withControls = controls.getVisibility() == View.VISIBLE;
        // Cada tecla con los controles a la vista los deja 5 s más.
        if (withControls) showInfo(false);
        // Channel keys act only on key-down, but both down and up are consumed so nothing else
        // sees them.
        switch (k) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_CHANNEL_UP:
                if (down) zap(1);
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                if (down) zap(-1);
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (down) playBtn.performClick();
                return true;
        }
        if (k == KeyEvent.KEYCODE_BACK && score != null && score.getVisibility() == View.VISIBLE) {
            // El marcador está encima de todo: Atrás lo cierra primero.
            if (down) {
                scoreClosed = true;
                score.setVisibility(View.GONE);
                Toast.makeText(this, "Marcador oculto · ▶ para verlo de nuevo", Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        // With controls or the error panel visible, keys are meant for the focused on-screen
        // buttons.
        boolean overlay = withControls || error.getVisibility() == View.VISIBLE;
        if (k == KeyEvent.KEYCODE_DPAD_CENTER || k == KeyEvent.KEYCODE_ENTER) {
            // OK mantenido (su primera repetición) marca o quita el favorito, sin pulsar el botón
            // enfocado. OK suelto: el botón enfocado, o los controles si no están a la vista.
            if (down && e.getRepeatCount() == 1) {
                longPress = true;
                Favorites.toggle(this, session, current);
            }
            // Further repeats are consumed, so holding OK toggles the favourite only once.
            if (down && e.getRepeatCount() > 0) return true;
            // The release after a long press clears the focused view's pressed state and is
            // consumed, so no click fires.
            if (!down && longPress) {
                longPress = false;
                View f = getCurrentFocus();
                if (f != null) f.setPressed(false);
                return true;
            }
            // Default dispatch lets the focused button handle OK.
            if (overlay) return super.dispatchKeyEvent(e);
            // With no overlay, OK opens the controls on release.
            if (!down) showInfo(true);
            return true;
        }
        if (k == KeyEvent.KEYCODE_DPAD_LEFT && down) {
            // ◀ abre la lista, salvo que mueva el foco entre botones a la vista.
            View f = getCurrentFocus();
            // Opens the list unless an overlay is showing and the focused view has a neighbour to
            // its left; in that case the key falls through and moves focus.
            if (!overlay || f == null || f.focusSearch(View.FOCUS_LEFT) == null) { showList(); return true; }
        }
        if (overlay) {
            // Back with only the controls showing hides them; with the error panel, Back goes to
            // default handling.
            if (k == KeyEvent.KEYCODE_BACK && withControls && error.getVisibility() != View.VISIBLE) {
                if (down) hideInfo.run();
                return true;
            }
            return super.dispatchKeyEvent(e);
        }
        switch (k) {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // ▶ reopens the scoreboard only when no overlay is showing and one exists.
                if (down && score != null) openScore();
                return true;
        }
        return super.dispatchKeyEvent(e);
    }

    // ------------------------------------------------------------------ lista de canales

    private void showList() {
        hideInfo.run();
        list.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
        final int idx = Playlist.index();
        // The scroll creates the row's holder only after layout, hence the posted focus request.
        listRv.scrollToPosition(idx);
        listRv.post(() -> {
            RecyclerView.ViewHolder h = listRv.findViewHolderForAdapterPosition(idx);
            if (h != null) h.itemView.requestFocus();
        });
        final List<Channel> chs = Playlist.channels();
        final Session s = session;
        io.execute(() -> {
            Map<String, Epg.Now> m = Epg.nowFor(chs, s);
            ui.post(() -> { listNow = m; adapter.notifyDataSetChanged(); });
        });
    }

    private final class ListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * The count is read from Playlist on every call, so the adapter has no copy of its own to
         * keep in step.
         */
        @Override public int getItemCount() { return Playlist.channels().size(); }

        @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_player_channel, parent, false);
            return new RecyclerView.ViewHolder(v) { };
        }

        @Override public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
            Channel c = Playlist.channels().get(position);
            View v = h.itemView;
            ((TextView) v.findViewById(R.id.pc_num)).setText(String.valueOf(position + 1));
            ((TextView) v.findViewById(R.id.pc_name)).setText(c.name);
            Epg.Now n = listNow.get(c.id);
            ((TextView) v.findViewById(R.id.pc_sub)).setText(n != null ? n.title : c.catLabel());
            ChannelLogos.bind(v.findViewById(R.id.pc_logo), c, false);
            // Marks the channel now playing.
            v.setSelected(position == Playlist.index());
            v.setOnClickListener(x -> {
                // The position is read at click time because this holder may since have been
                // rebound; NO_POSITION means it is mid-change.
                int pos = h.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                list.setVisibility(View.GONE);
                Playlist.select(pos);
                reconnects = 0;
                play();
            });
        }
    }

    // ------------------------------------------------------------------ marcador

    private void buildScore() {
        // The panel is added to the content FrameLayout above the player layout, anchored
        // top-right, and stays hidden until the first score arrives.
        score = new LinearLayout(this);
        score.setOrientation(LinearLayout.VERTICAL);
        score.setBackgroundResource(R.drawable.bg_tv_sport_panel);
        score.setPadding(Ui.px(28), Ui.px(22), Ui.px(28), Ui.px(20));
        score.setVisibility(View.GONE);
        FrameLayout.LayoutParams lp =
                new FrameLayout.LayoutParams(Ui.px(460), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        lp.setMargins(0, Ui.px(200), Ui.px(48), 0);
        ((FrameLayout) findViewById(android.R.id.content)).addView(score, lp);
        TextView open = text("Ver marcador", 18, 0, true);
        open.setBackgroundResource(R.drawable.bg_player_ghost);
        open.setTextColor(getResources().getColorStateList(R.color.player_ghost_text));
        open.setPadding(Ui.px(28), Ui.px(14), Ui.px(28), Ui.px(14));
        open.setFocusable(true);
        open.setOnClickListener(v -> openScore());
        LinearLayout.LayoutParams olp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        olp.leftMargin = Ui.px(28);
        ((LinearLayout) controls).addView(open, ((LinearLayout) controls).getChildCount() - 1, olp);
    }

    /** Vuelve a mostrar el marcador (si ya llegó) y lo deja abierto en las próximas lecturas. */
    private void openScore() {
        scoreClosed = false;
        // A panel with no children means no score has arrived yet, so it stays hidden; the cleared
        // flag still lets the next poll show it.
        if (score.getChildCount() > 0) score.setVisibility(View.VISIBLE);
    }

    private final Runnable pollScore = new Runnable() {
        @Override public void run() {
            // Reads scorePath on each run; once it is null the loop ends without reposting.
            final String path = Playlist.scorePath;
            final Session s = session;
            if (path == null) return;
            io.execute(() -> {
                JSONObject body = null;
                // A failed request leaves the panel as it was.
                try { body = Api.get(path, s.token(), s.profileId()); } catch (Exception ignored) {}
                final JSONObject b = body;
                // Skipped after onStop, when player is null.
                ui.post(() -> { if (b != null && player != null) showScore(path, b); });
            });
            // Reposts every 30 s whether or not the request has answered.
            ui.postDelayed(this, SCORE_MS);
        }
    };

    /** LIDOM o liga, según la ruta: /api/sports/lidom/game/… o /api/sports/league/{clave}/game/…. */
    private static Sports.Game game(String path, JSONObject o) {
        String[] seg = path.split("/");
        // Splitting "/api/sports/league/mlb/game/7" on "/" gives "", api, sports, league, mlb…, so
        // seg[4] is the league key.
        return path.startsWith("/api/sports/lidom/") ? Sports.lidomGame(o) : Sports.leagueGame(o, seg[4]);
    }

    private void showScore(String path, JSONObject body) {
        JSONObject go = body.optJSONObject("game");
        if (go == null) return;
        Sports.Game g = game(path, go);
        boolean live = "live".equals(g.state);
        // The panel is rebuilt from scratch on every poll.
        score.removeAllViews();
        TextView by = text("Marcador por " + (g.isLidom() ? "LIDOM" : g.league), 15, 0xFFF20D25, true);
        by.setLetterSpacing(0.2f);
        score.addView(by);
        score.addView(teamLine(g.away, g.state));
        score.addView(teamLine(g.home, g.state));
        score.addView(text(Sports.countdown(g), 18, live ? 0xFFF20D25 : 0xFFC9CCD4, true));

        TextView other = text("Otros juegos de hoy", 14, 0xFF8D92A0, true);
        other.setPadding(0, Ui.px(16), 0, Ui.px(4));
        score.addView(other);
        JSONArray others = body.optJSONArray("others");
        int shown = 0;
        // Lists at most 3 other games; null entries are skipped and not counted.
        for (int i = 0; others != null && i < others.length() && shown < 3; i++) {
            JSONObject o = others.optJSONObject(i);
            if (o == null) continue;
            Sports.Game x = game(path, o);
            // Scores appear only when both sides have one and the game isn't upcoming; otherwise
            // the line reads "vs".
            boolean scored = x.away.score != null && x.home.score != null && !"upcoming".equals(x.state);
            // Upcoming games show their start hour, all others the countdown text.
            TextView line = text(x.away.shortName + (scored ? "  " + SportsSection.score(x) + "  " : " vs ")
                    + x.home.shortName + " · " + ("upcoming".equals(x.state) ? Sports.hour(x.start) : Sports.countdown(x)),
                    16, 0xFFFFFFFF, false);
            line.setSingleLine(true);
            line.setEllipsize(TextUtils.TruncateAt.END);
            score.addView(line);
            shown++;
        }
        if (shown == 0) score.addView(text("No hay otros juegos hoy.", 16, 0xFF8D92A0, false));

        TextView hint = text(live ? "Datos oficiales · se actualiza solo cada 30 segundos · Atrás: cerrar"
                : "Datos oficiales · Atrás: cerrar · ▶ lo vuelve a abrir", 13, 0xFF8D92A0, false);
        hint.setPadding(0, Ui.px(14), 0, 0);
        score.addView(hint);
        score.addView(text("◀ Canales", 13, 0xFF8D92A0, true));
        // A panel the user closed keeps refreshing but stays hidden until ▶ reopens it.
        if (!scoreClosed) score.setVisibility(View.VISIBLE);
    }

    private View teamLine(Sports.Team t, String state) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, Ui.px(10), 0, 0);
        ImageView logo = new ImageView(this);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (t.logo != null) ImageLoader.get().load(logo, t.logo);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.px(44), Ui.px(44));
        lp.rightMargin = Ui.px(14);
        row.addView(logo, lp);
        // The record follows the short name after two spaces when present.
        String rec = t.record == null ? "" : "  " + t.record;
        row.addView(text(t.shortName + rec, 22, 0xFFFFFFFF, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // A dash stands in for the score while the game is upcoming or has no score.
        boolean scored = t.score != null && !"upcoming".equals(state);
        TextView pts = text(scored ? String.valueOf(t.score) : "–", 40, 0xFFFFFFFF, false);
        pts.setTypeface(Ui.bebas(this));
        row.addView(pts);
        return row;
    }

    private TextView text(String s, float px, int color, boolean bold) {
        TextView tv = new TextView(this);
        tv.setText(s);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Ui.px(px));
        // A color of 0 keeps the default text color, so fully transparent black can't be
        // requested.
        if (color != 0) tv.setTextColor(color);
        if (bold) tv.setTypeface(Typeface.DEFAULT_BOLD);
        return tv;
    }
}
