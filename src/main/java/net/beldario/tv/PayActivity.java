package net.beldario.tv;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;

/** Skeleton: issue 8 writes it. */
public class PayActivity extends AppCompatActivity {
    public static boolean openIfExpired(Activity a, String body, String user, String pass) { return false; }
}
