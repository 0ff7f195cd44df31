/*
 * Builds the playlist preference screen from XML and keeps one switch in step with the
 * "on_off_display_playback_number" value in the default shared preferences.
 */
package jp.co.cytenex.traxcore.mdj;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import jp.co.cytenex.traxcore.R;

/**
 * PlaylistSettingFragment shows the playlist settings.
 */
public class PlaylistSettingFragment extends PreferenceFragmentCompat {

    private SharedPreferences mPref;
    private boolean mIsShowPlaybackNumber;


    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        setPreferencesFromResource(R.xml.traxcore_playlist_settings, rootKey);

        mPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        // Defaults to true when the value was never stored.
        mIsShowPlaybackNumber = mPref.getBoolean("on_off_display_playback_number", true);

        // The switch's key differs from the stored key, so the stored value is copied into the
        // switch and each change is written back under the stored key.
        SwitchPreference displayNumPref = (SwitchPreference) findPreference("" +
                "mdj_setting_display_playback_number");

        displayNumPref.setChecked(mIsShowPlaybackNumber);
        displayNumPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The value is a Boolean because it comes from a SwitchPreference; returning true
                // lets the switch take the new state.
                mPref.edit().putBoolean("on_off_display_playback_number", (boolean) newValue)
                        .apply();
                return true;
            }
        });
    }
}
