package net.beldario.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** J22: the web shell loads its start URL; Back goes back in history, else closes. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void loadsStartUrlAndBackWalksHistoryThenFinishes() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = a.findViewById(R.id.webview);
        ShadowWebView sw = shadowOf(web);
        assertEquals("https://tv.tvprovider.example", sw.getLastLoadedUrl());

        sw.setCanGoBack(true);
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, sw.getGoBackInvocations());
        assertFalse(a.isFinishing());

        sw.setCanGoBack(false);
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
    }
}
