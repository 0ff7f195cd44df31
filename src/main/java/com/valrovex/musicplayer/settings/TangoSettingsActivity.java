/*
 * Shows the settings page as a preference fragment inside the activity's container. The fragment
 * loads the preference tree and hooks the logout row to the store client. The row is enabled only
 * if the client reports a login when the page is built, and a tap logs out and disables it at
 * once.
 */
package com.valrovex.musicplayer.settings;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.valrovex.musicplayer.R;

import jp.co.cytenex.traxcore.MediaMonkey;
import jp.co.cytenex.traxcore.StoreClient;

/**
 * The settings page of the sidebar: lists the settings screens and opens each (res/xml/tango_settings.xml),
 * and logs out of the store.
 */
public class TangoSettingsActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferencesn);

        // replace, not add, so after re-creation a restored fragment is swapped out instead of a
        // second one stacking in the container.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.settings_container, new SettingsFragment())
                .commit();
    }

    public static class SettingsFragment extends PreferenceFragmentCompat
    {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
        {
            setPreferencesFromResource(R.xml.tango_settings, rootKey);

            final Preference logout = findPreference("settings_logout");
            final StoreClient client = MediaMonkey.getStoreClient(getActivity());
            logout.setEnabled(client.isLoggedIn());
            logout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    client.logout();
                    preference.setEnabled(false);
                    return true;
                }
            });
        }
    }
}
