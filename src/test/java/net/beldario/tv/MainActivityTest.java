/*
 * Robolectric tests for the web-shell activity: each builds the activity, reads its WebView
 * through Robolectric's shadow and drives it by calling onKeyDown and the installed
 * WebViewClient's callbacks directly. The first test checks the start URL and how Back depends on
 * history. The second checks that an error reported during a load is still shown after
 * onPageFinished, and that DPAD_CENTER then reloads.
 */
package net.beldario.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

/** The web shell loads its start URL; Back goes back in history, else closes; OK retries a failed load. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void loadsStartUrlAndBackWalksHistoryThenFinishes() {
        // setup() runs the lifecycle through resume, so the start URL has already been loaded by
        // the time the shadow is read.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = a.findViewById(R.id.webview);
        ShadowWebView sw = shadowOf(web);
        assertEquals("https://tv.tvprovider.example", sw.getLastLoadedUrl());

        // The shadow's canGoBack flag stands for history: while it is true, Back must call goBack
        // once and keep the activity open.
        sw.setCanGoBack(true);
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, sw.getGoBackInvocations());
        assertFalse(a.isFinishing());

        // With no history left, Back falls through and finishes the activity.
        sw.setCanGoBack(false);
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
    }

    @Test
    public void failedLoadKeepsItsErrorForOkToRetry() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = a.findViewById(R.id.webview);
        ShadowWebView sw = shadowOf(web);
        // A main-frame GET for the start URL, built by hand because WebResourceRequest is an
        // interface; the error passed along with it is null.
        WebResourceRequest page = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse("https://tv.tvprovider.example"); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        // A failed load still finishes, as the WebView reports it.
        sw.getWebViewClient().onPageStarted(web, "https://tv.tvprovider.example", null);
        // The error arrives between start and finish, so this order proves that the later
        // onPageFinished does not clear the status.
        sw.getWebViewClient().onReceivedError(web, page, null);
        sw.getWebViewClient().onPageFinished(web, "https://tv.tvprovider.example");
        TextView status = a.findViewById(R.id.status);
        assertEquals(View.VISIBLE, status.getVisibility());
        // Only the start of the status text is checked, so anything after the network-error
        // wording may vary.
        assertTrue(status.getText().toString().startsWith("Error: Error de red"));
        // onKeyDown must return true to consume DPAD_CENTER, and the single reload counted by the
        // shadow is the retry.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)));
        assertEquals(1, sw.getReloadInvocations());
    }
}
