/*
 * Plain JUnit tests, without Robolectric, of static helpers: image URL building, the elapsed
 * percentage and minutes left of a running programme, duration labels, and parsing ISO-8601
 * timestamps to epoch milliseconds.
 */
package net.beldario.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Rules the screens rest on: image paths, the programme clock and guide times. */
public class RulesTest {

    @Test
    public void tmdbSkipsBlankPathsAndKeepsAbsoluteOnes() {
        assertNull(Tmdb.posterUrl(null));
        assertNull(Tmdb.backdropUrl(""));
        // The literal text "null" is treated as blank, like null and the empty string.
        assertNull(Tmdb.stillUrl("null"));
        assertEquals("http://127.0.0.1/img/p.png", Tmdb.posterUrl("http://127.0.0.1/img/p.png"));
        assertEquals("https://image.tmdb.org/t/p/w185/abc.jpg", Tmdb.tmdbUrl("/abc.jpg", "w185"));
    }

    @Test
    public void epgNowCountsMinutesLeftAndElapsedPercent() {
        long now = System.currentTimeMillis();
        // The programme started 15 of its 60 minutes ago, so 15/60 gives 25 percent.
        Epg.Now n = new Epg.Now("Noticias", now - 15 * 60_000L, now + 45 * 60_000L, null, 0);
        assertEquals(25, n.percent());
        long left = n.minutesLeft();
        // 44 is accepted because a few milliseconds pass between now and the call, which can drop
        // the count below 45 whole minutes.
        assertEquals(true, left == 44 || left == 45);
        Epg.Now over = new Epg.Now("Fin", now - 120 * 60_000L, now - 60 * 60_000L, null, 0);
        // A finished programme stays at 100 percent and 0 minutes left.
        assertEquals(100, over.percent());
        assertEquals(0, over.minutesLeft());
        assertEquals("2 h 5 min", Epg.duration(125));
        assertEquals("45 min", Epg.duration(45));
    }

    @Test
    public void isoReadsTheFractionAsPartsOfASecondWithItsOffset() {
        long noon = Iso.parse("2026-12-17T12:00:00Z");
        // .123456 gives 123 ms, so digits past the millisecond add nothing; .5 gives 500 ms, and
        // 08:00 at minus four hours is the same instant as 12:00 UTC.
        assertEquals(noon + 123, Iso.parse("2026-12-17T12:00:00.123456Z"));
        assertEquals(noon + 500, Iso.parse("2026-12-17T08:00:00.5-04:00"));
    }
}
