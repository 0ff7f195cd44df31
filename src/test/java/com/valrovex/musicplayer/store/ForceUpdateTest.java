package com.valrovex.musicplayer.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.valrovex.musicplayer.R;
import com.valrovex.musicplayer.TangoLibraryActivity;

import jp.co.cytenex.traxcore.db.store.AlbumsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ForceUpdateTest {

    private StoreFixture store;

    @Before
    public void setUp() throws Exception {
        store = new StoreFixture();
    }

    @After
    public void tearDown() {
        store.close();
    }

    private AlertDialog resumeLibrary() {
        // Opening the library with the albums URI runs the version check on resume.
        store.open(new Intent().setData(AlbumsStore.CONTENT_URI));
        // Up to 6 rounds, stopping as soon as a dialog appears. A null result means no dialog was
        // shown.
        for (int i = 0; i < 6 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            StoreFixture.settle(); // the check runs off the UI thread
        }
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void listedVersionMustUpdate() throws Exception {
        // The installed versionName goes into the forced list next to another version.
        String version = store.app.getPackageManager().getPackageInfo(store.app.getPackageName(), 0).versionName;
        store.server.setForceUpdateVersions("1.0.0", version);
        AlertDialog dialog = resumeLibrary();
        assertTrue(dialog != null && dialog.isShowing());
        assertEquals(store.app.getString(R.string.update_title), shadowOf(dialog).getTitle().toString());
        // The dialog cannot be cancelled, so the user can only update.
        assertFalse(shadowOf(dialog).isCancelable());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StoreFixture.settle();
        Intent market = shadowOf(store.app).getNextStartedActivity();
        assertEquals("market://details?id=" + store.app.getPackageName(), market.getDataString());
    }

    @Test
    public void otherVersionsShowNothing() throws Exception {
        // The installed version is assumed to be neither of these.
        store.server.setForceUpdateVersions("1.0.0", "2.4.20");
        assertNull(resumeLibrary());
    }
}
