package net.beldario.tv;

import android.app.Activity;
import android.content.Context;

/** Skeleton: issue 4 writes it. */
public class TrailerActivity extends Activity {
    public static void open(Context c, String youtubeKey, String title) {}
}
