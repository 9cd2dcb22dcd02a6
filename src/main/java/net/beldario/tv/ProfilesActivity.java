package net.beldario.tv;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;

/** Skeleton: issue 8 writes it. */
public class ProfilesActivity extends AppCompatActivity {
    public interface PinCallback { void onPin(String pin); }
    public static void pinDialog(Activity a, String title, PinCallback cb) {}
}
