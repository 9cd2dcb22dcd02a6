package net.beldario.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** J1: an uncaught exception reaches CrashActivity, and the report is sent once on the next start. */
public class AppTest extends BackendTest {

    @Test
    public void crashShowsStackAndReportIsSentOnce() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException("boom-j1"));

        Intent crash = shadowOf(app).getNextStartedActivity();
        assertEquals(CrashActivity.class.getName(), crash.getComponent().getClassName());
        CrashActivity screen = Robolectric.buildActivity(CrashActivity.class, crash).setup().get();
        TextView text = screen.findViewById(R.id.crash_text);
        assertTrue(text.getText().toString().contains("boom-j1"));

        app.onCreate(); // the next start
        await(() -> count("POST /api/crash-reports") == 1);
        assertTrue(stub.lastBody("POST /api/crash-reports").getString("text").contains("boom-j1"));

        app.onCreate();
        Thread.sleep(500);
        assertEquals(1, count("POST /api/crash-reports"));
    }
}
