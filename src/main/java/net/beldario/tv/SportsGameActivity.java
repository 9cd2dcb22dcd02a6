package net.beldario.tv;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

/** Skeleton: issue 5 writes it. */
public class SportsGameActivity extends AppCompatActivity {
    public static void put(Intent it, Sports.Game g, boolean reminderOn) {}
}
