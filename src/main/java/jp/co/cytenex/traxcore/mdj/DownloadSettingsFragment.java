package jp.co.cytenex.traxcore.mdj;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import jp.co.cytenex.traxcore.R;

/**
 * Download settings: automatic download of purchases (mdj_setting_auto_download, read by
 * MdjLibraryFragment) and the storage downloads are saved to (read by MdjSyncService).
 */
public class DownloadSettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // rootKey is passed on, so a nested screen from the same XML can be shown by this
        // fragment.
        setPreferencesFromResource(R.xml.traxcore_download_settings, rootKey);
    }
}
