/*
 * Checks the forced-update prompt that the library screen raises when it resumes. StoreFixture's
 * server holds the list of version names that must update, and each test sets that list before
 * opening the screen. The screen's check runs off the UI thread, so results are read from the
 * latest alert dialog after settling. One test matches the installed version and follows the
 * positive button to a market details intent. One lists only other versions, and one destroys the
 * screen before the queued check can run, expecting no dialog.
 */
package com.valrovex.musicplayer.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.valrovex.musicplayer.R;
import com.valrovex.musicplayer.TangoLibraryActivity;

import jp.co.cytenex.traxcore.db.store.AlbumsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ForceUpdateTest {

    /**
     * A fresh fixture per test, closed in tearDown; it gives the app, the server whose update list
     * each test sets, and the way to open the library screen.
     */
    private StoreFixture store;

    @Before
    public void setUp() throws Exception {
        store = new StoreFixture();
    }

    @After
    public void tearDown() {
        store.close();
    }

    /**
     * Opens the library on the albums URI, then settles up to 6 times, stopping as soon as a
     * dialog exists. Returns null when no dialog came, which otherVersionsShowNothing relies on.
     */
    private AlertDialog resumeLibrary() {
        store.open(new Intent().setData(AlbumsStore.CONTENT_URI));
        for (int i = 0; i < 6 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            StoreFixture.settle(); // the check runs off the UI thread
        }
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void listedVersionMustUpdate() throws Exception {
        String version = store.app.getPackageManager().getPackageInfo(store.app.getPackageName(), 0).versionName;
        // The installed version name is listed after an unrelated one, so a match must be found
        // anywhere in the list.
        store.server.setForceUpdateVersions("1.0.0", version);
        AlertDialog dialog = resumeLibrary();
        assertTrue(dialog != null && dialog.isShowing());
        assertEquals(store.app.getString(R.string.update_title), shadowOf(dialog).getTitle().toString());
        // A non-cancelable dialog cannot be dismissed with back, so the user must take the update.
        assertFalse(shadowOf(dialog).isCancelable());

        // The positive button is expected to start an activity viewing the market details URI
        // built from the package name.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StoreFixture.settle();
        Intent market = shadowOf(store.app).getNextStartedActivity();
        assertEquals("market://details?id=" + store.app.getPackageName(), market.getDataString());
    }

    @Test
    public void aForcedUpdateFoundAfterTheScreenIsClosedShowsNothing() throws Exception {
        String version = store.app.getPackageManager().getPackageInfo(store.app.getPackageName(), 0).versionName;
        store.server.setForceUpdateVersions(version);
        // the user leaves with back while the check started on resume still waits its turn
        CountDownLatch closed = new CountDownLatch(1);
        // Occupies the serial executor until the latch opens, so the check queued on resume cannot
        // start before the screen is destroyed.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                closed.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        Robolectric.buildActivity(TangoLibraryActivity.class, new Intent(store.app, TangoLibraryActivity.class)
                .setData(AlbumsStore.CONTENT_URI)).setup().pause().stop().destroy();
        // Released only after destroy, so the queued check now runs for a screen that no longer
        // exists.
        closed.countDown();
        CountDownLatch checked = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(checked::countDown); // runs once the check is done
        // The 10-second limit keeps the test from hanging if the executor never drains.
        assertTrue(checked.await(10, TimeUnit.SECONDS));
        // Runs anything the check posted back to the main thread, so a dialog it tried to show
        // would exist by now.
        StoreFixture.settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void otherVersionsShowNothing() throws Exception {
        // Neither listed version is the app's own, so no prompt may appear.
        store.server.setForceUpdateVersions("1.0.0", "2.4.20");
        assertNull(resumeLibrary());
    }
}
