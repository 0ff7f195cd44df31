/*
 * Checks where TangoStartActivity leads from each starting state: storage denied, a web launch
 * before provisioning, and a provisioned start with a saved page; it also checks the terms screen
 * when opened from the settings. Each test prepares the device with AppStart.device and, because
 * the database outlives a test, writes the provision flag itself before building activities. Time
 * advances only through AppStart.idle.
 */
package com.valrovex.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import jp.co.cytenex.traxcore.db.dao.InfoDao;
import jp.co.cytenex.traxcore.db.domain.Info;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.util.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** TangoStartActivity and TangoProvisionActivity: the first start and the starts after it. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    /**
     * Both storage permissions, in the same order as the results passed with the denial below.
     */
    private static final String[] STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppStart.device(app);
    }

    @Test
    public void deniedPermissionShowsThePanelWhoseButtonOpensTheAppSettings() {
        TangoStartActivity start = Robolectric.buildActivity(TangoStartActivity.class).setup().get();
        View panel = start.findViewById(R.id.storage_permission_container);
        assertEquals(View.GONE, panel.getVisibility());
        // After the 2 s splash, the start screen requests the permissions with request code 1.
        AppStart.idle(2000);
        assertEquals(1, shadowOf(start).getLastRequestedPermission().requestCode);
        shadowOf(start).getNextStartedActivity(); // the system's permission dialog

        // The test delivers the denial itself, using the same request code.
        start.onRequestPermissionsResult(1, STORAGE,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertFalse(FileUtil.isStoragePermissionGranted());
        assertEquals(View.VISIBLE, panel.getVisibility());
        String text = ((TextView) start.findViewById(R.id.txt_storage_permission_description)).getText().toString();
        // The description is the app name, then a space, then the description text.
        assertEquals(app.getString(R.string.mediamonkey) + " " + app.getString(R.string.storage_permission_description), text);
        assertNull("nothing starts on denial", shadowOf(start).getNextStartedActivity());

        start.findViewById(R.id.btn_storage_permission_settings).performClick();
        // The settings button opens this package's application details screen through a package:
        // URI and finishes the start screen.
        Intent settings = shadowOf(start).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertTrue(start.isFinishing());
    }

    @Test
    public void webLaunchGoesThroughProvisionOkAndOpensThePurchasedList() {
        // Granting the permissions beforehand lets the start screen move on after the splash
        // without asking.
        shadowOf(app).grantPermissions(STORAGE);
        provision(0); // the database outlives a test here (DatabaseHelper is static): start unprovisioned
        TangoStartActivity start = Robolectric.buildActivity(TangoStartActivity.class,
                new Intent(app, TangoStartActivity.class).putExtra(TangoStartActivity.LAUNCH_FROM_WEB, true)).setup().get();
        AppStart.idle(2000);
        assertTrue(FileUtil.isStoragePermissionGranted());
        Intent toProvision = shadowOf(start).getNextStartedActivity();
        assertEquals(TangoProvisionActivity.class.getName(), toProvision.getComponent().getClassName());

        TangoProvisionActivity provision = Robolectric.buildActivity(TangoProvisionActivity.class, toProvision).setup().get();
        provision.findViewById(R.id.btn_provision_ok).performClick();
        // Right after the click the flag is still unset; it is stored only after the 2 s wait.
        assertFalse("OK waits 2 s", InfoDao.provision(app));
        AppStart.idle(2000);
        assertTrue("OK stores the provision flag", InfoDao.provision(app));
        Intent again = shadowOf(provision).getNextStartedActivity();
        assertEquals(TangoStartActivity.class.getName(), again.getComponent().getClassName());

        TangoStartActivity second = Robolectric.buildActivity(TangoStartActivity.class, again).setup().get();
        AppStart.idle(2000);
        Intent library = shadowOf(second).getNextStartedActivity();
        assertEquals(TangoLibraryActivity.class.getName(), library.getComponent().getClassName());
        // Once provisioned, a web launch opens the library on the MediaStore content URI with the
        // MDJ item type and the reload flag set.
        assertEquals(MediaStore.CONTENT_URI, library.getData());
        assertEquals(MediaStore.ItemType.MDJ.get(), library.getIntExtra("type", -1));
        assertTrue(library.getBooleanExtra(TangoLibraryActivity.RELOAD_LIBRARY, false));
    }

    @Test
    public void provisionedStartOpensTheSavedPage() {
        shadowOf(app).grantPermissions(STORAGE);
        provision(1);
        // Saved page 9 is expected to open the music library with chaku_song set, which is the
        // ringtone songs page.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("current_page", 9).commit();

        TangoStartActivity start = Robolectric.buildActivity(TangoStartActivity.class).setup().get();
        AppStart.idle(2000);
        Intent library = shadowOf(start).getNextStartedActivity();
        assertEquals(TangoLibraryActivity.class.getName(), library.getComponent().getClassName());
        assertEquals(MediaStore.CONTENT_URI, library.getData());
        assertEquals(MediaStore.ItemType.MUSIC.get(), library.getIntExtra("type", -1));
        assertTrue("the ringtone songs page", library.getBooleanExtra("chaku_song", false));
    }

    /**
     * Writes the app provision flag: 0 for a fresh install, and 1 for an install that has passed
     * the terms.
     */
    private void provision(int value) {
        Info info = new Info();
        info.setAppProvision(value);
        InfoDao.insertOrUpdateAppProvision(app, info);
    }

    @Test
    public void termsFromTheSettingsAreViewOnly() {
        TangoProvisionActivity terms = Robolectric.buildActivity(TangoProvisionActivity.class,
                new Intent(app, TangoProvisionActivity.class).putExtra(TangoProvisionActivity.LAUNCH_FROM_SETTING, true))
                .setup().get();
        // When opened from the settings, the terms screen hides its OK button.
        assertEquals(View.GONE, terms.findViewById(R.id.btn_provision_ok).getVisibility());
    }
}
