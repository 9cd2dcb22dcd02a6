package net.beldario.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J7-J9 and the other sections of the browse screen, signed in as the stub's maria. */
public class BrowseTest extends BackendTest {

    private BrowseActivity browse(String profileId, String name, boolean kids) throws Exception {
        JSONObject res = Api.post("/api/auth/login",
                new JSONObject().put("username", "maria").put("password", "maria123"), null, null);
        JSONObject u = res.getJSONObject("user");
        Session s = new Session(RuntimeEnvironment.getApplication());
        s.saveLogin(res.getString("token"), u.getInt("id"), u.getString("username"), u.optString("displayName"));
        s.setProfile(profileId, name, "p1:rojo", kids);
        BrowseActivity a = Robolectric.buildActivity(BrowseActivity.class).setup().get();
        await(() -> !a.channels().isEmpty());
        return a;
    }

    /** The shown view whose text is exactly text, or null. */
    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    private static View awaitText(View root, String text) {
        await(() -> find(root, text) != null);
        return find(root, text);
    }

    /** Clicks the nearest clickable view holding v. */
    private static void click(View v) {
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }

    private static void nav(BrowseActivity a, String label) {
        click(awaitText(a.findViewById(R.id.nav_list), label));
    }

    private static View section(BrowseActivity a) { return a.findViewById(R.id.section_container); }

    private Intent started() { return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); }

    @Test
    public void homeShowsHeroAndRailsAndPosterOpensDetail() throws Exception {
        BrowseActivity a = browse("11", "María", false);
        TextView heroTitle = a.findViewById(R.id.hh_title);
        // The best-rated title of the stub's catalogue leads the hero.
        await(() -> "DRAGONES DEL ALBA".equals(heroTitle.getText().toString()));
        View home = a.findViewById(R.id.home_content);
        awaitText(home, "Tendencias");
        View movies = awaitText(home, "Películas");
        RecyclerView rail = (RecyclerView) ((ViewGroup) movies.getParent()).getChildAt(1);
        await(() -> rail.findViewHolderForAdapterPosition(0) != null);
        rail.findViewHolderForAdapterPosition(0).itemView.performClick();

        Intent detail = started();
        assertEquals(VodDetailActivity.class.getName(), detail.getComponent().getClassName());
        // Newest movie first in the stub's movie rail.
        assertEquals(103L, detail.getLongExtra(VodDetailActivity.EXTRA_ID, 0));
        assertEquals("movie", detail.getStringExtra(VodDetailActivity.EXTRA_TYPE));
    }

    @Test
    public void liveShowsChannelsPillNarrowsAndCardPlays() throws Exception {
        BrowseActivity a = browse("11", "María", false);
        assertEquals(12, a.channels().size());
        assertEquals(1, Sports.CHANNELS.size());
        nav(a, "TV en vivo");
        awaitText(section(a), "Tele Antillas HD");
        awaitText(section(a), "7 canales");

        click(awaitText(section(a), "Noticias  4"));
        await(() -> count("GET /api/channels?category=news") == 1);
        awaitText(section(a), "4 canales");
        assertNull(find(section(a), "7 canales"));
        click(awaitText(section(a), "Canal 4 RD"));

        assertEquals(PlayerActivity.class.getName(), started().getComponent().getClassName());
        assertEquals("Canal4RD.do", Playlist.current().id);
        assertNull(Playlist.scorePath);
    }

    @Test
    public void guideShowsNowAndNextAndProgrammePlaysItsChannel() throws Exception {
        BrowseActivity a = browse("11", "María", false);
        nav(a, "Guía");
        View now = awaitText(section(a), "Buenos días RD");
        awaitText(section(a), "El show del mediodía");
        click(now);

        assertEquals(PlayerActivity.class.getName(), started().getComponent().getClassName());
        assertEquals(1, Playlist.channels().size());
        assertEquals("TeleAntillas.do", Playlist.current().id);
    }

    @Test
    public void backReturnsHomeThenAsksBeforeLeaving() throws Exception {
        BrowseActivity a = browse("11", "María", false);
        nav(a, "Guía");
        assertEquals(View.GONE, a.findViewById(R.id.home_scroll).getVisibility());
        a.onBackPressed();
        assertEquals(View.VISIBLE, a.findViewById(R.id.home_scroll).getVisibility());
        assertEquals(View.GONE, section(a).getVisibility());
        assertFalse(a.isFinishing());

        a.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertFalse(a.isFinishing());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(a::isFinishing);
    }
}
