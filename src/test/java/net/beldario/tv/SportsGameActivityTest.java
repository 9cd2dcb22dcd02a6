/*
 * Robolectric tests of the game detail page. Before each test the static Sports.ALL and
 * Sports.CHANNELS lists are refilled from the stub's channel lists, as the browse screen would
 * fill them, because the page looks up its channels in them. Games come from the stub's weekly
 * league list or its upcoming events and go into an Intent through SportsGameActivity.put. The
 * built page is then checked and clicked through views found by text. Watching fills Playlist and
 * its score path for the player; reminders and follows are checked in the stub's state and through
 * Sports.isFollowed.
 */
package net.beldario.tv;

import static net.beldario.tv.PlayerActivityTest.find;
import static net.beldario.tv.PlayerActivityTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The game page: teams and channels, watching on a channel with the score, reminders, following a team. */
public class SportsGameActivityTest extends BackendTest {

    /**
     * Supplies token and profile for the lookups in lidom() and the events query.
     */
    private Session session;

    /** Signs in and fills Sports.ALL / CHANNELS from /api/channels as the browse screen does. */
    @Before
    public void fillChannels() throws Exception {
        session = PlayerActivityTest.signIn();
        // Cleared first because these lists are static and outlive each test.
        Sports.ALL.clear();
        Sports.CHANNELS.clear();
        JSONArray all = Api.get("/api/channels", session.token(), session.profileId()).getJSONArray("channels");
        for (int i = 0; i < all.length(); i++) Sports.ALL.add(Channel.from(all.getJSONObject(i)));
        // The sports channels are a separate query with category=sports.
        JSONArray sports = Api.get("/api/channels?category=sports", session.token(), session.profileId()).getJSONArray("channels");
        for (int i = 0; i < sports.length(); i++) Sports.CHANNELS.add(Channel.from(sports.getJSONObject(i)));
    }

    private SportsGameActivity open(Sports.Game g, boolean reminder) {
        Intent it = new Intent(RuntimeEnvironment.getApplication(), SportsGameActivity.class);
        // The reminder flag travels in the intent together with the game.
        SportsGameActivity.put(it, g, reminder);
        return Robolectric.buildActivity(SportsGameActivity.class, it).setup().get();
    }

    private Sports.Game lidom(int gamePk) throws Exception {
        // Looks the game up by gamePk in the week list; if it is absent, the test fails.
        for (Sports.Game g : Sports.lidomList(Api.get("/api/sports/lidom/week", session.token(), session.profileId())))
            if (g.gamePk == gamePk) return g;
        throw new AssertionError("no game " + gamePk);
    }

    @Test
    public void showsTheGameAndWatchingOpensThePlayerWithTheScore() throws Exception {
        SportsGameActivity a = open(lidom(7001), false);
        View root = a.getWindow().getDecorView();
        // Each label is its own assertion message, so a failure names the missing text.
        for (String s : new String[]{"Tigres del Licey", "Águilas Cibaeñas", "20-12", "3 - 2", "En juego · ▲ 5ª",
                "Estadio Cibao", "Telemicro HD", "Cadena oficial", "Deportes Max HD", "probable: hay varios juegos a esa hora"})
            assertTrue(s, shows(root, s));

        find(root, "▶ Ver ahora en Telemicro HD", true).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        // Watching puts the channel in the playlist and sets this game's score path, so the player
        // opens with the score overlay.
        assertEquals("Telemicro.do", Playlist.current().id);
        assertEquals("/api/sports/lidom/game/7001", Playlist.scorePath);

        Sports.ALL.clear(); // a channel the catalogue doesn't have
        Sports.CHANNELS.clear();
        find(root, "▶ Ver ahora en Deportes Max HD", true).performClick();
        // No activity starts, and a toast explains why instead.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("Ese canal no tiene señal ahora", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reminderReachesTheServerUnderSportsSectionRules() throws Exception {
        SportsGameActivity a = open(lidom(7001), false); // no event id: it can't be reminded
        find(a.getWindow().getDecorView(), "Recordarme", true).performClick();
        assertEquals("Este juego todavía no se puede recordar", ShadowToast.getTextOfLatestToast());

        List<Sports.Game> events = Sports.eventList(Api.get("/api/sports/events/upcoming", session.token(), session.profileId()));
        Sports.Game g = events.get(0);
        // The first upcoming event has id 502, which the stub knows.
        assertEquals(502, g.eventId);
        View root = open(g, false).getWindow().getDecorView();
        find(root, "Recordarme", true).performClick();
        await(() -> shows(root, "Recordado"));
        // The reminder is stored under profile 11; the second click removes it again.
        assertTrue(stub.state().reminders.get(11).contains(502L));
        find(root, "Recordado", true).performClick();
        await(() -> shows(root, "Recordarme"));
        assertTrue(stub.state().reminders.get(11).isEmpty());

        g.eventId = 999; // the server doesn't know it: the page says so and stays as it was
        View other = open(g, false).getWindow().getDecorView();
        find(other, "Recordarme", true).performClick();
        await(() -> "No se pudo guardar el recordatorio".equals(ShadowToast.getTextOfLatestToast()));
        // The button keeps its old label after the refused save.
        assertTrue(shows(other, "Recordarme"));
    }

    @Test
    public void followingATeamLastsAcrossANewPage() throws Exception {
        Sports.Game g = lidom(7001);
        View root = open(g, false).getWindow().getDecorView();
        find(root, "Seguir", true).performClick(); // the visitor, Licey, comes first
        assertEquals("Ahora sigues a Tigres del Licey", ShadowToast.getTextOfLatestToast());

        View again = open(g, false).getWindow().getDecorView();
        // A new page reads the follow back: one team shows as followed, and the other still offers
        // to follow.
        assertTrue(shows(again, "Siguiendo") && shows(again, "Seguir"));
        assertTrue(Sports.isFollowed(RuntimeEnvironment.getApplication(), g.away));
        find(again, "Siguiendo", true).performClick();
        assertEquals("Dejaste de seguir a Tigres del Licey", ShadowToast.getTextOfLatestToast());
        assertTrue(!Sports.isFollowed(RuntimeEnvironment.getApplication(), g.away));
    }
}
