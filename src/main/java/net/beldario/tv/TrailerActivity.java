/*
 * Plays a YouTube trailer full screen. open() puts the video key and title into an Intent, and
 * onCreate builds a black frame holding a WebView and a hidden error text, checks the key, and
 * loads the embed page. Requests and navigations that AdBlock flags are refused. A bad key or an
 * error on the page itself goes through fail(), which swaps the WebView for the error text. The
 * lifecycle callbacks pass pause, resume and destroy on to the WebView.
 */
package net.beldario.tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Tráiler de YouTube a pantalla completa en un WebView (reproductor embebido, con AdBlock sobre
 * sus pedidos). Atrás cierra.
 */
public class TrailerActivity extends Activity {

    private static final String EXTRA_KEY = "key";
    private static final String EXTRA_TITLE = "title";

    private WebView web;

    /**
     * Any string can be passed as the key here, because it is only checked in onCreate.
     */
    public static void open(Context c, String youtubeKey, String title) {
        Intent intent = new Intent(c, TrailerActivity.class);
        intent.putExtra(EXTRA_KEY, youtubeKey);
        intent.putExtra(EXTRA_TITLE, title);
        c.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ui.init(this);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        if (title != null) setTitle(title);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        web = new WebView(this);
        TextView error = new TextView(this);
        error.setText(R.string.trailer_error);
        error.setTextColor(getResources().getColor(R.color.lwg_text));
        error.setTextSize(22);
        error.setGravity(Gravity.CENTER);
        error.setVisibility(View.GONE);
        root.addView(web, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The error text is added after the WebView, so it sits on top of it in the FrameLayout
        // once it is shown.
        root.addView(error, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        // Without this, autoplay=1 in the embed URL would still wait for a tap before the video
        // plays.
        web.getSettings().setMediaPlaybackRequiresUserGesture(false);
        web.getSettings().setSupportMultipleWindows(false);
        web.setWebChromeClient(new WebChromeClient());
        web.setWebViewClient(new WebViewClient() {
            // A request that AdBlock flags is answered with AdBlock.empty() and never reaches the
            // network. Returning null lets the WebView load the request normally.
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
                return AdBlock.shouldBlock(r.getUrl()) ? AdBlock.empty() : null;
            }

            // Returning true cancels the navigation, so a flagged link can't replace the player
            // page.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                return AdBlock.shouldBlock(r.getUrl());
            }

            // Only a failure of the page itself shows the error. Failed images, scripts or blocked
            // ads leave the player alone.
            @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
                if (r.isForMainFrame()) fail(error);
            }

            @Override public void onReceivedHttpError(WebView v, WebResourceRequest r, WebResourceResponse resp) {
                if (r.isForMainFrame()) fail(error);
            }
        });
        String key = getIntent().getStringExtra(EXTRA_KEY);
        // Only exactly 11 letters, digits, '_' or '-' are put into the URL. A null key or any
        // other string shows the error and loads nothing.
        if (key == null || !key.matches("[A-Za-z0-9_-]{11}")) {
            fail(error);
            return;
        }
        web.loadUrl("https://www.youtube.com/embed/" + key + "?autoplay=1&rel=0&modestbranding=1");
    }

    /**
     * The error text is passed in because it is a local of onCreate, not a field.
     */
    private void fail(TextView error) {
        web.stopLoading();
        web.setVisibility(View.GONE);
        error.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        web.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        web.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        web.destroy();
    }
}
