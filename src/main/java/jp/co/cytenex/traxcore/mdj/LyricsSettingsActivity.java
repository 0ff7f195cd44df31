/*
 * Hosts LyricsSettingsFragment in the settings_container of its layout, replacing whatever
 * fragment is there each time onCreate runs.
 */
package jp.co.cytenex.traxcore.mdj;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import jp.co.cytenex.traxcore.R;

public class LyricsSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferencesn);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.settings_container, new LyricsSettingsFragment())
                .commit();
    }
}
