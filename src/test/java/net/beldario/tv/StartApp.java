package net.beldario.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import net.beldario.tv.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start command (README), not part of the test run: starts the backend stub, launches
 * LoginActivity as the launcher does (signing in through its autoLogin extras when -Duser and
 * -Dpass are given), follows each screen the app opens, prints its name and visible texts and
 * saves a screenshot of it as target/start-N-Name.png.
 *   mvn test -Dtest=StartApp -Duser=maria -Dpass=maria123
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Api.BASE = StubServer.start().url();
        Application app = RuntimeEnvironment.getApplication();
        Intent next = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, LoginActivity.class);
        String user = System.getProperty("user"), pass = System.getProperty("pass");
        if (user != null && pass != null) next.putExtra("autoLogin", true).putExtra("user", user).putExtra("pass", pass);
        for (int step = 1; next != null && step <= 10; step++) {
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity a = Robolectric.buildActivity(cls, next).setup().get();
            next = null;
            // Until the screen opens another one, or 5 s for it to load and settle.
            for (int t = 0; t < 50 && next == null; t++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
                next = shadowOf(app).getNextStartedActivity();
            }
            System.out.println("== " + step + ". " + cls.getSimpleName());
            View root = a.getWindow().getDecorView();
            print(root);
            if (ShadowToast.getTextOfLatestToast() != null) System.out.println("   [toast] " + ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
            Bitmap shot = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            String file = "target/start-" + step + "-" + cls.getSimpleName() + ".png";
            try (FileOutputStream out = new FileOutputStream(file)) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
            System.out.println("   [screenshot] " + file);
        }
    }

    private static void print(View v) {
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String s = t.getText().toString();
            if (v instanceof EditText && (t.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0) s = s.replaceAll(".", "*");
            if (s.isEmpty() && v instanceof EditText && t.getHint() != null) s = "[" + t.getHint() + "]";
            if (!s.isEmpty()) System.out.println("   " + s.replace("\n", " / "));
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
