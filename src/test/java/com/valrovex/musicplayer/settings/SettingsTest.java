/*
 * Tests the app's settings screens under Robolectric. Rows of TangoSettingsActivity must launch
 * the expected activities or swap in the artist-mode fragment. The logout row must end the store
 * session and stay disabled on later screens. Switches on the playlist, download and artist
 * screens must flip the shared-preference values that other code reads. Each screen's preference
 * fragment is found through R.id.settings_container.
 */
package com.valrovex.musicplayer.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.valrovex.musicplayer.R;
import com.valrovex.musicplayer.TangoProvisionActivity;
import com.valrovex.musicplayer.store.DiscasClient;

import jp.co.cytenex.traxcore.MediaMonkey;
import jp.co.cytenex.traxcore.mdj.ArtistSettingModeFragment;
import jp.co.cytenex.traxcore.mdj.DownloadSettingsActivity;
import jp.co.cytenex.traxcore.mdj.PlaylistSettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** TangoSettingsActivity opens each settings screen; their preferences reach what the app reads. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Default shared preferences; the switch test reads keys here directly to see what the screens
     * stored.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void eachRowOpensItsScreen() {
        TangoSettingsActivity settings = Robolectric.buildActivity(TangoSettingsActivity.class).setup().get();
        PreferenceFragmentCompat list = fragment(settings);
        // Each pair is a preference key and the class name its click must start. Most targets are
        // given as class-name strings.
        String[][] rows = {
                {"settings_lyrics", "jp.co.cytenex.traxcore.mdj.LyricsSettingsActivity"},
                {"settings_playlist", "jp.co.cytenex.traxcore.mdj.PlaylistSettingActivity"},
                {"settings_download", "jp.co.cytenex.traxcore.mdj.DownloadSettingsActivity"},
                {"settings_privacy_policy", "jp.co.cytenex.traxcore.mdj.PrivacyPolicyActivity"},
                {"settings_terms", TangoProvisionActivity.class.getName()},
        };
        for (String[] row : rows) {
            // getNextStartedActivity consumes one recorded start per click, so each pass checks
            // only its own row's intent.
            list.findPreference(row[0]).performClick();
            Intent started = shadowOf(app).getNextStartedActivity();
            // The row key is the assertion message, so a failure names the row.
            assertEquals(row[0], row[1], started.getComponent().getClassName());
            if (row[0].equals("settings_terms")) {
                assertTrue("terms open view-only",
                        started.getBooleanExtra(TangoProvisionActivity.LAUNCH_FROM_SETTING, false));
            }
        }

        // The artist row starts no activity. It replaces the fragment in the container, which
        // shows only after the main looper idles.
        list.findPreference("settings_artist").performClick();
        idle();
        assertTrue(fragment(settings) instanceof ArtistSettingModeFragment);
    }

    @Test
    public void logoutEndsTheStoreSessionAndIsOffWhenLoggedOut() {
        // A session is stored in the store client's preferences before the activity is built, so
        // the logout row starts enabled.
        app.getSharedPreferences(DiscasClient.PREFERENCES, 0).edit().putString("session", "s1").commit();
        TangoSettingsActivity settings = Robolectric.buildActivity(TangoSettingsActivity.class).setup().get();
        Preference logout = fragment(settings).findPreference("settings_logout");
        assertTrue(logout.isEnabled());
        logout.performClick();
        assertFalse(MediaMonkey.getStoreClient(app).isLoggedIn());
        assertFalse(logout.isEnabled());

        // A freshly built screen must also show logout disabled, so the logged-out state comes
        // from the store client and not only from the clicked view.
        Preference again = fragment(Robolectric.buildActivity(TangoSettingsActivity.class).setup().get())
                .findPreference("settings_logout");
        assertFalse(again.isEnabled());
    }

    @Test
    public void switchesChangeWhatTheirReadersRead() {
        // With the key unset, play counts count as shown. The switch clicked below has the key
        // mdj_setting_display_playback_number, while the value is read under
        // on_off_display_playback_number.
        assertTrue("play counts shown by default", prefs.getBoolean("on_off_display_playback_number", true));
        fragment(Robolectric.buildActivity(PlaylistSettingActivity.class).setup().get())
                .findPreference("mdj_setting_display_playback_number").performClick();
        idle();
        assertFalse(prefs.getBoolean("on_off_display_playback_number", true));

        // Auto download starts off. The check after the click needs no idle.
        assertFalse(prefs.getBoolean("mdj_setting_auto_download", false));
        fragment(Robolectric.buildActivity(DownloadSettingsActivity.class).setup().get())
                .findPreference("mdj_setting_auto_download").performClick();
        assertTrue("MdjLibraryFragment downloads on its own", prefs.getBoolean("mdj_setting_auto_download", false));

        TangoSettingsActivity settings = Robolectric.buildActivity(TangoSettingsActivity.class).setup().get();
        fragment(settings).findPreference("settings_artist").performClick();
        idle();
        // Artist mode is false until the artist_setting preference in the swapped-in fragment is
        // clicked.
        assertFalse(ArtistSettingModeFragment.getArtistMode(app));
        fragment(settings).findPreference("artist_setting").performClick();
        assertTrue("the artist list shows albums only", ArtistSettingModeFragment.getArtistMode(app));
    }

    private static PreferenceFragmentCompat fragment(AppCompatActivity activity) {
        // The cast throws ClassCastException if the container holds anything but a
        // PreferenceFragmentCompat; the artist-mode fragment passes through here too.
        Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        return (PreferenceFragmentCompat) f;
    }

    private static void idle() {
        // Runs posted main-thread work, such as pending fragment transactions.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
