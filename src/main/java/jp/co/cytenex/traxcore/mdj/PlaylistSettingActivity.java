/*
 * Hosts PlaylistSettingFragment in the settings_container of its layout, replacing the container's
 * fragment on each create.
 */
package jp.co.cytenex.traxcore.mdj;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import jp.co.cytenex.traxcore.R;

public class PlaylistSettingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferencesn);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.settings_container, new PlaylistSettingFragment())
                .commit();
    }
}
