package us.syvitro.marine.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/** TODO skeleton: being written. */
public class SettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
