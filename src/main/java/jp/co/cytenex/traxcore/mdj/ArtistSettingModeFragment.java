/*
 * Preference screen for a single boolean, the "artist mode only album" flag. The switch shows the
 * stored flag, and toggling it writes the flag to the default shared preferences and sends a local
 * broadcast of UPDATE_ARTIST_ACTION so listeners can react. The static helpers let other code read
 * or write the same flag without this fragment.
 */
package jp.co.cytenex.traxcore.mdj;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.TwoStatePreference;

import jp.co.cytenex.traxcore.R;

public class ArtistSettingModeFragment extends PreferenceFragmentCompat {
    public static final String ARTIST_MODE_ONLY_ALBUM = "artist_mode_only_album";

    public static final String UPDATE_ARTIST_ACTION = "update_artist_action";

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
        {
            String msg = "onCreate getArtistMode: " + getArtistMode(this.getActivity().getApplicationContext());
            setPreferencesFromResource(R.xml.traxcore_artist_settings, rootKey);

            Preference artistSettingPreference = findPreference("artist_setting");
            artistSettingPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The preference key "artist_setting" differs from ARTIST_MODE_ONLY_ALBUM, so
                    // the new value is copied into the shared flag explicitly.
                    saveArtistMode(getActivity(), (Boolean) newValue);

                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
                    localBroadcastManager.sendBroadcast(new Intent(UPDATE_ARTIST_ACTION));
                    // Returning true accepts the change so the switch updates.
                    return true;
                }
            });

            TwoStatePreference aristPreference = (TwoStatePreference)findPreference("artist_setting");
            // Sets the switch from the shared flag rather than from whatever "artist_setting" has
            // saved.
            aristPreference.setChecked(getArtistMode(this.getActivity().getApplicationContext()));
        }

    public static void saveArtistMode(Context context, boolean isOnlyAlbumMode) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(ARTIST_MODE_ONLY_ALBUM, isOnlyAlbumMode);
        // commit writes synchronously, so the broadcast sent right after already sees the new
        // value.
        editor.commit();
    }

    public static boolean getArtistMode(Context context)  {
        // Defaults to false when the flag was never saved.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ARTIST_MODE_ONLY_ALBUM, false);
    }
}
