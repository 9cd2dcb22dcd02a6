/*
 * Plays one movie or episode from a list of sources the backend returns. loadSources fetches the
 * list, the saved position and a subtitle file on the single io thread. onSources then picks the
 * start position, and playSource routes each source by type to ExoPlayer, to the WebView, or
 * through Dailymotion into ExoPlayer. Any failure calls nextSource, which carries the position
 * into the next entry. The tick runnable, reposted every 250 ms on the main handler, draws
 * subtitles and times, saves progress, and for series opens a next-episode countdown; the field
 * current lets callbacks from a replaced source be dropped.
 */
package net.beldario.tv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reproductor de películas y episodios: pide al backend las fuentes y la posición guardada,
 * reproduce una fuente directa en ExoPlayer, una página "embed" en vod_web (con AdBlock) o un
 * video de Dailymotion, y pasa a la siguiente fuente cuando una falla. Subtítulos WebVTT,
 * idioma de audio, saltos de 10/30 s, y la posición se guarda mientras se ve y al salir.
 */
public class VodPlayerActivity extends Activity {

    /**
     * Period of the tick runnable, so subtitles and the countdown update four times a second.
     */
    private static final long TICK_MS = 250;
    private static final long SAVE_EVERY_MS = 30_000;
    private static final long HIDE_CONTROLS_MS = 5_000;
    /** The next-episode prompt appears this long before the end. */
    private static final long NEXT_BEFORE_MS = 20_000;
    /**
     * Length of the next-episode countdown, in seconds.
     */
    private static final int NEXT_COUNTDOWN_S = 10;

    private Session session;
    private String type;
    private long id;
    private String title;
    private long seriesId;
    private int runtimeMin;

    private PlayerView videoView;
    private WebView web;
    private TextView subtitle;
    private TextView sourceText;
    private TextView clock;
    private TextView timeText;
    private View controls;
    private View gradTop;
    private View gradBottom;
    private TextView playBtn;
    private TextView ccBtn;
    private TextView langBtn;
    private View status;
    private TextView statusText;
    private View error;
    private TextView errorText;
    private LinearLayout nextBox;
    private TextView nextText;

    private ExoPlayer player;
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final SimpleDateFormat clockFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

    private final List<JSONObject> sources = new ArrayList<>();
    /** Index of the source that plays now; -1 before the first. */
    private int current = -1;
    /**
     * Where the next source starts, in ms. It is set from the intent or server in onSources, and
     * nextSource overwrites it with the current position before switching.
     */
    private long startMs;
    /**
     * Server-given duration in seconds; durationMs only uses it when ExoPlayer can't tell.
     */
    private long durationSec;
    /** A source was handed to a player, so there is a position worth saving. */
    private boolean started;
    /**
     * Set once playback reaches STATE_ENDED; saveProgress then always reports completed.
     */
    private boolean ended;
    /**
     * True while the WebView, not ExoPlayer, plays the current source. Seeking, pausing and
     * position tracking depend on it.
     */
    private boolean isWeb;
    /** Web sources give no position: it is estimated from the time the page plays. */
    private long webStartedAt;
    private VttSubtitles subs;
    /**
     * Subtitles start on. The button to turn them off only shows when a subtitle file was fetched.
     */
    private boolean ccOn = true;
    private String audioLang;
    /**
     * elapsedRealtime of the last periodic save. It is 0 until the first playing tick, which only
     * stamps the time, so the first save comes about 30 s into playback.
     */
    private long lastSaveAt;

    /** Next episode offered near the end (series only), and the countdown's end. */
    private boolean nextChecked;
    /**
     * The episode the resume request returned. It is null when there is no offer or after the
     * offer is cancelled or used.
     */
    private JSONObject nextEpisode;
    /**
     * Position in seconds for the next episode, handed on as its "position" extra.
     */
    private int nextPosition;
    /**
     * elapsedRealtime at which the countdown runs out and goNext fires.
     */
    private long nextAt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new Session(this);
        Ui.init(this);
        setContentView(R.layout.activity_vod_player);

        Intent in = getIntent();
        type = in.getStringExtra("type");
        id = in.getLongExtra("id", 0);
        title = in.getStringExtra("title");
        seriesId = in.getLongExtra("series_id", 0);
        runtimeMin = in.getIntExtra("runtime", 0);

        web = findViewById(R.id.vod_web);
        subtitle = findViewById(R.id.vod_subtitle);
        sourceText = findViewById(R.id.vod_source);
        clock = findViewById(R.id.vod_clock);
        timeText = findViewById(R.id.vod_meta);
        controls = findViewById(R.id.vod_controls);
        gradTop = findViewById(R.id.vod_grad_top);
        gradBottom = findViewById(R.id.vod_grad_bottom);
        playBtn = findViewById(R.id.vod_play_btn);
        ccBtn = findViewById(R.id.vod_cc_btn);
        langBtn = findViewById(R.id.vod_lang_btn);
        status = findViewById(R.id.vod_status);
        statusText = findViewById(R.id.vod_status_text);
        error = findViewById(R.id.vod_error);
        errorText = findViewById(R.id.vod_error_text);
        TextView titleView = findViewById(R.id.vod_title);
        titleView.setText(title == null ? "" : title);
        titleView.setTypeface(Ui.bebas(this));

        // The video surface goes under everything else.
        videoView = new PlayerView(this);
        // The built-in controller is off, because this screen draws its own controls and handles
        // the remote keys itself.
        videoView.setUseController(false);
        ((ViewGroup) web.getParent()).addView(videoView, 0,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setupWeb();
        buildNextBox();

        findViewById(R.id.vod_back_btn).setOnClickListener(v -> finish());
        findViewById(R.id.vod_back10).setOnClickListener(v -> seekBy(-10_000));
        findViewById(R.id.vod_fwd30).setOnClickListener(v -> seekBy(30_000));
        playBtn.setOnClickListener(v -> togglePlay());
        ccBtn.setOnClickListener(v -> {
            ccOn = !ccOn;
            ccBtn.setText(ccOn ? R.string.player_cc_on : R.string.player_cc_off);
        });
        langBtn.setOnClickListener(v -> {
            audioLang = AudioPrefs.cycleAudio(player, audioLang);
            langBtn.setText(audioLang == null ? "" : audioLang.toUpperCase(Locale.getDefault()));
        });
        findViewById(R.id.vod_retry_btn).setOnClickListener(v -> {
            // Retry either refetches when nothing was loaded, or restarts at the first source from
            // the position kept in startMs.
            if (sources.isEmpty()) loadSources();
            else playSource(0);
        });
        findViewById(R.id.vod_error_exit_btn).setOnClickListener(v -> finish());

        showControls();
        loadSources();
    }

    // ---------------------------------------------------------------------
    // Fuentes
    // ---------------------------------------------------------------------

    private void loadSources() {
        // Hides a previous error so that Retry shows the connecting status again.
        error.setVisibility(View.GONE);
        showStatus(R.string.vod_connecting);
        io.execute(() -> {
            JSONObject res = null;
            try {
                // A failed request leaves res null, which ends in the vod_no_play error on the
                // main thread.
                res = Api.get("/api/vod/" + type + "/" + id + "/sources", session.token(), session.profileId());
            } catch (Exception ignored) {
            }
            final JSONObject result = res;
            // The subtitles are fetched on this thread too, before the result is shown.
            VttSubtitles vtt = null;
            JSONArray subList = result == null ? null : result.optJSONArray("subtitles");
            String subUrl = null;
            for (int i = 0; subList != null && i < subList.length(); i++) {
                JSONObject s = subList.optJSONObject(i);
                if (s == null) continue;
                // The first entry is taken unless a Spanish one turns up, which replaces it and
                // stops the loop. Example: en, fr, es gives the es URL; en, fr gives en. An entry
                // with no url yields null, so a later entry can still fill it.
                if (subUrl == null || AudioPrefs.isSpanish(s.optString("lang"))) subUrl = s.optString("url", null);
                if (AudioPrefs.isSpanish(s.optString("lang"))) break;
            }
            if (subUrl != null) vtt = VttSubtitles.fetch(subUrl);
            final VttSubtitles fetched = vtt;
            runOnUiThread(() -> {
                // The screen may have closed while the request ran, so its views are no longer
                // used.
                if (isDestroyed()) return;
                if (result == null) {
                    showError(R.string.vod_no_play);
                    return;
                }
                onSources(result, fetched);
            });
        });
    }

    private void onSources(JSONObject res, VttSubtitles vtt) {
        sources.clear();
        JSONArray arr = res.optJSONArray("sources");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject s = arr.optJSONObject(i);
            // Entries with a blank or missing url are dropped, so index and count in the "source n
            // of m" text cover only playable entries.
            if (s != null && !CastViews.isBlank(s.optString("url", null))) sources.add(s);
        }
        durationSec = res.optLong("duration_sec", 0);
        // from_start wins, then an explicit position (seconds), then the position the server saved.
        Intent in = getIntent();
        // Example: a position extra of 95 gives startMs 95,000; a negative one gives 0.
        if (in.getBooleanExtra("from_start", false)) startMs = 0;
        else if (in.hasExtra("position")) startMs = Math.max(0, in.getIntExtra("position", 0)) * 1000L;
        else startMs = res.optLong("position_sec", 0) * 1000L;
        subs = vtt;
        ccBtn.setVisibility(subs != null ? View.VISIBLE : View.GONE);
        if (sources.isEmpty()) {
            showError(R.string.vod_no_sources);
            return;
        }
        playSource(0);
        // Removing first keeps only one tick chain running if sources load again after a retry.
        ui.removeCallbacks(tick);
        ui.post(tick);
    }

    /**
     * Sets current before anything asynchronous starts, so the Dailymotion and WebView callbacks
     * can tell whether they still belong to the source on screen.
     */
    private void playSource(int index) {
        current = index;
        JSONObject src = sources.get(index);
        String url = src.optString("url");
        String referer = CastViews.isBlank(src.optString("referer", null)) ? null : src.optString("referer");
        String label = src.optString("label", "");
        String of = getString(R.string.vod_source_of, index + 1, sources.size());
        sourceText.setText(CastViews.isBlank(label) ? of : label + "  ·  " + of);
        error.setVisibility(View.GONE);
        // Index 0 shows "loading"; any later index means an earlier source failed, so "recovering"
        // is shown.
        if (index > 0) showStatus(R.string.vod_recovering);
        else showStatus(R.string.vod_loading);
        // From here saveProgress sends positions, even before the first frame is shown.
        started = true;
        // A missing type counts as a direct stream URL for ExoPlayer.
        String kind = src.optString("type", "direct");
        if ("embed".equals(kind)) {
            playWeb(index, url, referer);
        } else if ("dailymotion".equals(kind)) {
            io.execute(() -> {
                // Resolving the stream runs on the io thread. A URL with no id, or one that can't
                // be resolved, yields null and moves on to the next source.
                String vid = Dailymotion.idOf(url);
                String stream = vid == null ? null : Dailymotion.resolve(vid, referer);
                runOnUiThread(() -> {
                    if (isDestroyed() || current != index) return;
                    if (stream == null) nextSource();
                    else playDirect(stream, referer);
                });
            });
        } else {
            playDirect(url, referer);
        }
    }

    /** The next source after a failure, keeping the position; the error when none is left. */
    private void nextSource() {
        // The position is taken before switching, so the next source resumes where this one
        // stopped. For web sources it is the estimate from positionMs.
        startMs = positionMs();
        if (current + 1 < sources.size()) {
            playSource(current + 1);
            return;
        }
        // With no source left, both players are stopped so nothing plays behind the error.
        if (player != null) player.stop();
        web.stopLoading();
        showError(R.string.vod_no_play);
    }

    private void playDirect(String url, String referer) {
        stopWeb();
        videoView.setVisibility(View.VISIBLE);
        // One ExoPlayer is built on first use and reused for later direct sources, so the Spanish
        // audio preference and the listener are set only once.
        if (player == null) {
            player = new ExoPlayer.Builder(this).build();
            AudioPrefs.preferSpanish(player);
            player.addListener(listener);
            videoView.setPlayer(player);
        }
        // Cross-protocol redirects let an http URL redirect to https or back. The Referer header
        // is only sent when the source gave one.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true);
        if (referer != null) http.setDefaultRequestProperties(Collections.singletonMap("Referer", referer));
        // The start position goes with the media source, so playback begins at startMs without a
        // separate seek.
        player.setMediaSource(new DefaultMediaSourceFactory(http).createMediaSource(MediaItem.fromUri(url)), startMs);
        player.prepare();
        player.setPlayWhenReady(true);
    }

    private final Player.Listener listener = new Player.Listener() {
        @Override public void onPlayerError(PlaybackException e) {
            // Any playback error moves on to the next source instead of showing an error.
            nextSource();
        }

        @Override public void onPlaybackStateChanged(int state) {
            // A status already shown (connecting, another source) stays until the picture is ready.
            if (state == Player.STATE_BUFFERING && status.getVisibility() != View.VISIBLE) showStatus(R.string.vod_loading);
            if (state == Player.STATE_READY) status.setVisibility(View.GONE);
            if (state == Player.STATE_ENDED) onEnded();
        }

        @Override public void onPlayWhenReadyChanged(boolean play, int reason) {
            playBtn.setText(play ? R.string.vod_btn_pause : R.string.detail_play);
        }

        @Override public void onIsPlayingChanged(boolean playing) {
            if (playing) showControls();
        }

        // The language button only shows when there are at least two audio languages. audioLang
        // becomes the selected audio track's language, or its label when the language is empty.
        @Override public void onTracksChanged(Tracks tracks) {
            List<String> langs = AudioPrefs.audioLanguages(player);
            langBtn.setVisibility(langs.size() > 1 ? View.VISIBLE : View.GONE);
            for (Tracks.Group g : tracks.getGroups()) {
                if (g.getType() != C.TRACK_TYPE_AUDIO) continue;
                for (int i = 0; i < g.length; i++) {
                    if (!g.isTrackSelected(i)) continue;
                    String l = g.getTrackFormat(i).language;
                    audioLang = l != null && !l.isEmpty() ? l : g.getTrackFormat(i).label;
                }
            }
            langBtn.setText(audioLang == null ? "" : audioLang.toUpperCase(Locale.getDefault()));
        }
    };

    // ---------------------------------------------------------------------
    // Fuentes web (embed)
    // ---------------------------------------------------------------------

    private void setupWeb() {
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.getSettings().setMediaPlaybackRequiresUserGesture(false);
        // Without extra windows a pop-up can only navigate, and AdBlock refuses that.
        web.getSettings().setSupportMultipleWindows(false);
        web.setWebChromeClient(new WebChromeClient());
    }

    /**
     * Each web source gets a fresh WebViewClient that captures its index. Callbacks from a page
     * left behind by nextSource fail the current == index test and are ignored.
     */
    private void playWeb(int index, String url, String referer) {
        if (player != null) player.stop();
        videoView.setVisibility(View.GONE);
        isWeb = true;
        web.setVisibility(View.VISIBLE);
        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
                return AdBlock.shouldBlock(r.getUrl()) ? AdBlock.empty() : null;
            }

            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                return AdBlock.shouldBlock(r.getUrl());
            }

            @Override public void onPageFinished(WebView v, String u) {
                // There is no playback state for a web page, so the status overlay goes away once
                // the page finishes loading.
                if (current == index) status.setVisibility(View.GONE);
            }

            @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
                // Only failures of the embed page itself skip to the next source, not failures of
                // its subresources or blocked ads.
                if (r.isForMainFrame() && current == index) nextSource();
            }

            @Override public void onReceivedHttpError(WebView v, WebResourceRequest r, WebResourceResponse resp) {
                if (r.isForMainFrame() && current == index) nextSource();
            }
        });
        // The position estimate counts from here, so page load time is counted as watched time.
        webStartedAt = SystemClock.elapsedRealtime();
        Map<String, String> headers = referer == null ? Collections.emptyMap() : Collections.singletonMap("Referer", referer);
        web.loadUrl(url, headers);
    }

    private void stopWeb() {
        // This only acts when a web source was showing, so calling it before every direct source
        // costs nothing.
        if (!isWeb) return;
        isWeb = false;
        web.stopLoading();
        // Loading about:blank replaces the embed page, so it does not keep running hidden behind
        // the ExoPlayer surface.
        web.loadUrl("about:blank");
        web.setVisibility(View.GONE);
    }

    // ---------------------------------------------------------------------
    // Tiempo, subtítulos y progreso
    // ---------------------------------------------------------------------

    private long positionMs() {
        // Example: startMs 60,000 and 90 s since the page was loaded gives 150,000.
        if (isWeb) return startMs + SystemClock.elapsedRealtime() - webStartedAt;
        // Before any source was started, this is the planned start position rather than the
        // player's.
        return player != null && started ? player.getCurrentPosition() : startMs;
    }

    /** The player's duration, else the server's, else the runtime the caller gave; 0 if unknown. */
    private long durationMs() {
        // Example: ExoPlayer duration unknown, durationSec 0 and runtime 22 gives 1,320,000.
        if (!isWeb && player != null && player.getDuration() != C.TIME_UNSET && player.getDuration() > 0) return player.getDuration();
        if (durationSec > 0) return durationSec * 1000;
        return runtimeMin * 60_000L;
    }

    /**
     * The runnable reposts itself every TICK_MS. onPause removes it, and onSources and onResume
     * restart it.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            long pos = positionMs(), dur = durationMs();
            String line = subs != null && ccOn ? subs.at(pos) : null;
            subtitle.setText(line == null ? "" : line);
            subtitle.setVisibility(line == null ? View.GONE : View.VISIBLE);
            clock.setText(clockFormat.format(new Date()));
            timeText.setText(dur > 0 ? time(pos) + " / " + time(dur) : time(pos));
            boolean playing = isWeb || (player != null && player.isPlaying());
            long now = SystemClock.elapsedRealtime();
            // Web sources always count as playing, because their pause state can't be read.
            if (playing && now - lastSaveAt >= SAVE_EVERY_MS) {
                if (lastSaveAt > 0) saveProgress(false);
                lastSaveAt = now;
            }
            // Runs once per screen, for series only, while playing with a known duration, in the
            // last 20 s. Example: duration 1,320,000 triggers from 1,300,000.
            if (seriesId > 0 && !nextChecked && playing && dur > 0 && pos >= dur - NEXT_BEFORE_MS) checkNext();
            if (nextEpisode != null && nextBox.getVisibility() == View.VISIBLE) {
                // Rounds up to whole seconds: 4,200 ms left shows 5. When time runs out, goNext
                // fires from here.
                long left = Math.max(0, (nextAt - now + 999) / 1000);
                nextText.setText(getString(R.string.kids_next_in, (int) left));
                if (left == 0) goNext();
            }
            ui.postDelayed(this, TICK_MS);
        }
    };

    /**
     * Example: 3,725,000 gives "1:02:05" and 125,000 gives "2:05". Locale.US keeps the digits
     * ASCII.
     */
    private static String time(long ms) {
        long s = ms / 1000;
        return s >= 3600 ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    /** POST /api/vod/progress with the current position; completed near the end or once ended. */
    private void saveProgress(boolean done) {
        // Nothing is sent before a source was started, so an early exit can't overwrite the saved
        // position with 0.
        if (!started) return;
        long pos = positionMs(), dur = durationMs();
        JSONObject body = new JSONObject();
        try {
            body.put("type", type).put("id", id)
                    .put("position_sec", pos / 1000).put("duration_sec", dur / 1000)
                    .put("completed", done || ended || (dur > 0 && pos >= dur * 95 / 100));
            if (seriesId > 0) body.put("series_id", seriesId);
        } catch (Exception ignored) {
        }
        // The body is built on the main thread, where the player may be read, and only the request
        // goes to io.
        io.execute(() -> {
            try {
                Api.post("/api/vod/progress", body, session.token(), session.profileId());
            } catch (Exception ignored) {
            }
        });
    }

    private void onEnded() {
        ended = true;
        // With an offer pending, the end of the video skips the rest of the countdown.
        if (nextEpisode != null) {
            goNext();
            return;
        }
        finish();
    }

    // ---------------------------------------------------------------------
    // Siguiente episodio
    // ---------------------------------------------------------------------

    /** Near the end: saves the episode as watched and asks the server where the series goes on. */
    private void checkNext() {
        // Set before the request, so the next ticks don't ask again, even if the answer is empty
        // or cancelled.
        nextChecked = true;
        // The episode is marked watched now, before any switch.
        saveProgress(true);
        io.execute(() -> {
            JSONObject res = null;
            try {
                res = Api.get("/api/vod/series/" + seriesId + "/resume", session.token(), session.profileId());
            } catch (Exception ignored) {
            }
            final JSONObject result = res;
            runOnUiThread(() -> {
                JSONObject ep = result == null ? null : result.optJSONObject("episode");
                // The offer is skipped if the screen closed, no episode came back, or the server
                // still points at this same episode.
                if (isDestroyed() || ep == null || ep.optLong("id") == id) return;
                nextEpisode = ep;
                nextPosition = result.optInt("position_sec", 0);
                nextAt = SystemClock.elapsedRealtime() + NEXT_COUNTDOWN_S * 1000L;
                nextText.setText(getString(R.string.kids_next_in, NEXT_COUNTDOWN_S));
                nextBox.setVisibility(View.VISIBLE);
                // Child 1 is the "go" button (0 is the text), so OK on the remote accepts the
                // offer.
                nextBox.getChildAt(1).requestFocus();
            });
        });
    }

    private void buildNextBox() {
        nextBox = new LinearLayout(this);
        nextBox.setOrientation(LinearLayout.HORIZONTAL);
        nextBox.setGravity(Gravity.CENTER_VERTICAL);
        nextBox.setBackgroundResource(R.drawable.bg_account_card);
        nextBox.setPadding(Ui.px(28), Ui.px(20), Ui.px(28), Ui.px(20));
        nextBox.setVisibility(View.GONE);
        nextText = new TextView(this);
        nextText.setTextColor(getResources().getColor(R.color.lwg_text));
        nextText.setTextSize(18);
        nextBox.addView(nextText);
        nextBox.addView(button(R.string.kids_next_go, v -> goNext()));
        nextBox.addView(button(R.string.kids_next_cancel, v -> cancelNext()));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END);
        lp.setMargins(0, 0, Ui.px(48), Ui.px(220));
        ((ViewGroup) web.getParent()).addView(nextBox, lp);
    }

    /**
     * Builds a remote-focusable text button with a left margin that separates it from the previous
     * child.
     */
    private TextView button(int text, View.OnClickListener click) {
        TextView b = new TextView(this);
        b.setText(text);
        b.setBackgroundResource(R.drawable.bg_tv_btn_glass);
        b.setTextColor(getResources().getColorStateList(R.color.player_ghost_text));
        b.setTextSize(18);
        b.setPadding(Ui.px(28), Ui.px(12), Ui.px(28), Ui.px(12));
        b.setFocusable(true);
        b.setClickable(true);
        b.setOnClickListener(click);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = Ui.px(20);
        b.setLayoutParams(lp);
        return b;
    }

    private void cancelNext() {
        // nextChecked stays true, so the offer does not come back; when the video ends, onEnded
        // then finishes.
        nextEpisode = null;
        nextBox.setVisibility(View.GONE);
        playBtn.requestFocus();
    }

    private void goNext() {
        // nextEpisode is cleared before starting, so the countdown and onEnded together still open
        // only one new screen.
        JSONObject ep = nextEpisode;
        if (ep == null) return;
        nextEpisode = null;
        Intent intent = new Intent(this, VodPlayerActivity.class);
        intent.putExtra("type", "episode");
        intent.putExtra("id", ep.optLong("id"));
        intent.putExtra("title", title);
        intent.putExtra("series_id", seriesId);
        int rt = ep.optInt("runtime_min", 0);
        // Without a runtime from the server, 22 minutes is the fallback that durationMs of the new
        // screen can use.
        intent.putExtra("runtime", rt > 0 ? rt : 22);
        intent.putExtra("position", nextPosition);
        startActivity(intent);
        // Finishing runs onPause, which saves this episode's final position.
        finish();
    }

    // ---------------------------------------------------------------------
    // Controles
    // ---------------------------------------------------------------------

    private void seekBy(long deltaMs) {
        // Seeking only works on ExoPlayer; web pages ignore it. Example: at 5 s, back 10 gives 0;
        // the target is capped at the duration when known.
        if (player == null || isWeb) return;
        long dur = player.getDuration();
        long to = Math.max(0, player.getCurrentPosition() + deltaMs);
        player.seekTo(dur != C.TIME_UNSET && dur > 0 ? Math.min(dur, to) : to);
        showControls();
    }

    private void togglePlay() {
        // Web sources can't be paused from here; the button and the play/pause keys do nothing for
        // them.
        if (player == null || isWeb) return;
        player.setPlayWhenReady(!player.getPlayWhenReady());
        showControls();
    }

    private void showStatus(int text) {
        statusText.setText(text);
        status.setVisibility(View.VISIBLE);
    }

    private void showError(int text) {
        status.setVisibility(View.GONE);
        errorText.setText(text);
        error.setVisibility(View.VISIBLE);
        // Focus moves to Retry so the remote can act on the error right away.
        findViewById(R.id.vod_retry_btn).requestFocus();
    }

    private final Runnable hideControls = () -> {
        // Controls hide only while something plays, so a paused video keeps them visible.
        if (isWeb || (player != null && player.isPlaying())) setControlsVisible(false);
    };

    private void showControls() {
        setControlsVisible(true);
        // Focus is given only when nothing holds it, so an offer box or error button keeps its
        // focus.
        if (getCurrentFocus() == null) playBtn.requestFocus();
        // Each call restarts the 5 s hide timer.
        ui.removeCallbacks(hideControls);
        ui.postDelayed(hideControls, HIDE_CONTROLS_MS);
    }

    private void setControlsVisible(boolean on) {
        int v = on ? View.VISIBLE : View.GONE;
        controls.setVisibility(v);
        gradTop.setVisibility(v);
        gradBottom.setVisibility(v);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                togglePlay();
                return true;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                seekBy(-10_000);
                return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                seekBy(30_000);
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // The first press only brings the hidden controls back.
                if (controls.getVisibility() != View.VISIBLE && error.getVisibility() != View.VISIBLE
                        && nextBox.getVisibility() != View.VISIBLE) {
                    showControls();
                    return true;
                }
                // With the controls already visible, the key still goes on to super for focus
                // movement and clicks.
                showControls();
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Back first dismisses a pending next-episode offer; a second Back leaves.
        if (nextBox.getVisibility() == View.VISIBLE) {
            cancelNext();
            return;
        }
        super.onBackPressed();
    }

    // ---------------------------------------------------------------------
    // Ciclo de vida
    // ---------------------------------------------------------------------

    @Override
    protected void onResume() {
        super.onResume();
        // Playback resumes by itself on return. The tick only restarts when sources were loaded,
        // because onSources starts it the first time.
        if (player != null && !isFinishing()) player.setPlayWhenReady(true);
        if (!sources.isEmpty()) {
            ui.removeCallbacks(tick);
            ui.post(tick);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving (Back, Home, another screen) saves where the viewer is.
        saveProgress(false);
        if (player != null) player.setPlayWhenReady(false);
        // The tick is stopped while paused, so no saves or countdown run in the background.
        ui.removeCallbacks(tick);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This also drops a pending hideControls and the tick, so neither touches released views.
        ui.removeCallbacksAndMessages(null);
        if (player != null) player.release();
        web.destroy();
        // shutdown, not shutdownNow: the last progress save still reaches the backend.
        io.shutdown();
    }
}
