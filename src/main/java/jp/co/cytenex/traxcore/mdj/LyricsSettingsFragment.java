/*
 * Loads the lyrics preferences from XML and attaches change listeners to the alignment, size and
 * color entries. Each listener rewrites that entry's summary from the new value through
 * updateSummary and returns true, so the new value is always stored. Summaries are set here only
 * when a value changes, not when the screen opens.
 */
package jp.co.cytenex.traxcore.mdj;

import android.content.res.Resources;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import jp.co.cytenex.traxcore.R;

public class LyricsSettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        setPreferencesFromResource(R.xml.traxcore_lyrics_settings, rootKey);

        // findPreference must find each key in traxcore_lyrics_settings, or the chained call
        // throws a NullPointerException.
        findPreference("mdj_lyrics_setting_alignment")
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        updateSummary(preference, R.string.mdj_lyrics_setting_alignment_summary,
                                newValue, R.array.mdj_lyrics_setting_alignment_values,
                                R.array.mdj_lyrics_setting_alignment_entries);
                        return true;
                    }
                });
        findPreference("mdj_lyrics_setting_size")
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        updateSummary(preference, R.string.mdj_lyrics_setting_size_summary, newValue,
                                R.array.mdj_lyrics_setting_size_values,
                                R.array.mdj_lyrics_setting_size_entries);
                        return true;
                    }
                });
        findPreference("mdj_lyrics_setting_color")
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        updateSummary(preference, R.string.mdj_lyrics_setting_color_summary, newValue,
                                R.array.mdj_lyrics_setting_color_values,
                                R.array.mdj_lyrics_setting_color_entries);
                        return true;
                    }
                });
    }

    /**
     * Looks up the position of value in the valuesId array and formats summaryId with the entry at
     * the same position in entriesId, so both arrays must be parallel. Example: a value equal to
     * values[2] yields the summary text with entries[2]. With no match the summary stays
     * unchanged.
     */
    private void updateSummary(Preference preference, int summaryId, Object value, int valuesId,
            int entriesId) {
        Resources res = getResources();
        String[] values = res.getStringArray(valuesId);
        String[] entries = res.getStringArray(entriesId);
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(value)) {
                preference.setSummary(res.getString(summaryId, entries[i]));
                break;
            }
        }
    }
}
