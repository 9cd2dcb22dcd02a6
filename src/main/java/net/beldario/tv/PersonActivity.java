package net.beldario.tv;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

/** Skeleton: issue 4 writes it. */
public class PersonActivity extends AppCompatActivity {
    public static void open(Context c, long personId, String name, String photoPath) {}
}
