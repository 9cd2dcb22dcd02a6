package net.beldario.tv;

import androidx.appcompat.app.AppCompatActivity;

/** Skeleton: issue 6 writes it. */
public class BrowseActivity extends AppCompatActivity {
}
