/*
 * Shows DownloadSettingsFragment inside settings_container, replacing whatever fragment is already
 * there.
 */
package jp.co.cytenex.traxcore.mdj;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import jp.co.cytenex.traxcore.R;

public class DownloadSettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preferencesn);

        getSupportFragmentManager().beginTransaction().replace(R.id.settings_container, new DownloadSettingsFragment()).commit();
    }
}
