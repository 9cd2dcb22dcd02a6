/*
 * Checks crash handling end to end. The default uncaught-exception handler opens CrashActivity
 * with the stack text, and the report is posted on the next start and not again. The crash screen
 * also runs an update check, either showing a status line or an offer dialog. Each test relies on
 * BackendTest to point Api.BASE at a fresh StubServer.
 */
package net.beldario.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** An uncaught exception reaches CrashActivity, and the report is sent once on the next start. */
public class AppTest extends BackendTest {

    @Test
    public void crashShowsStackAndReportIsSentOnce() throws Exception {
        // The application under Robolectric is the App whose onCreate installed the crash handler
        // that the test calls directly.
        App app = (App) RuntimeEnvironment.getApplication();
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException("boom-crash"));

        // The handler's only visible effect is the started intent, so reading it checks that
        // CrashActivity is where the crash goes.
        Intent crash = shadowOf(app).getNextStartedActivity();
        assertEquals(CrashActivity.class.getName(), crash.getComponent().getClassName());
        CrashActivity screen = Robolectric.buildActivity(CrashActivity.class, crash).setup().get();
        TextView text = screen.findViewById(R.id.crash_text);
        assertTrue(text.getText().toString().contains("boom-crash"));

        app.onCreate(); // the next start
        // count works because the stub logs each request, so exactly one POST means the saved
        // report was sent once.
        await(() -> count("POST /api/crash-reports") == 1);
        assertTrue(stub.lastBody("POST /api/crash-reports").getString("text").contains("boom-crash"));
        // The stub logs the request before it answers; the report is forgotten once the answer is back.
        await(() -> !app.getSharedPreferences("lwgtv_crash", 0).contains("text"));

        // A second start finds the saved report already removed.
        app.onCreate();
        // Real time, not looper time, gives any background send the chance to reach the stub
        // before the count is checked.
        Thread.sleep(500);
        assertEquals(1, count("POST /api/crash-reports"));
    }

    @Test
    public void crashScreenSaysWhenTheUpdateCheckFails() {
        Api.BASE = "http://127.0.0.1:1"; // nothing listens there: the backend is unreachable
        CrashActivity screen = Robolectric.buildActivity(CrashActivity.class, new Intent().putExtra("text", "boom")).setup().get();
        TextView status = screen.findViewById(R.id.crash_update_status);
        // await keeps idling the main looper, so the failed request's callback can set the status
        // text.
        await(() -> status.getText().toString().equals("No se pudo verificar actualizaciones. Verifica tu conexión."));
    }

    @Test
    public void crashScreenOffersTheNewerVersionUntilItIsPutOff() {
        Intent crash = new Intent().putExtra("text", "boom");
        Robolectric.buildActivity(CrashActivity.class, crash).setup();
        // The stub advertises a newer version, so the crash screen opens an offer dialog once its
        // check returns.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // "Más tarde"

        // The same crash intent opens a second screen, which should only show the status line
        // because the offer was put off.
        CrashActivity again = Robolectric.buildActivity(CrashActivity.class, crash).setup().get();
        TextView status = again.findViewById(R.id.crash_update_status);
        await(() -> status.getText().toString().equals("Hay una versión nueva: 1.7.8"));
        Dialog latest = ShadowDialog.getLatestDialog();
        // The latest dialog is still the dismissed offer, which proves the second screen created
        // no new dialog.
        assertTrue(latest == offer && !latest.isShowing());
    }
}
