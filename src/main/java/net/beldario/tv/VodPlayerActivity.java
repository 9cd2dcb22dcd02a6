package net.beldario.tv;

import android.app.Activity;

/** Skeleton: a later issue writes it. */
public class VodPlayerActivity extends Activity {
}
