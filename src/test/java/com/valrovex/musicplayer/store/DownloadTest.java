/*
 * Tests downloading a purchased store track. setUp logs into a StoreFixture server that holds one
 * purchase of 20000 random bytes and runs the library sync so the track is listed. It also records
 * every progress broadcast from MdjSyncService. Tests tap the row, capture the service start that
 * the tap made, and run the service until the last report has item id -1. They then check the
 * written file, the media store row, the queue state or the error dialog.
 */
package com.valrovex.musicplayer.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceFragmentCompat;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.mdj.DownloadSettingsActivity;
import jp.co.cytenex.traxcore.storage.Storage;
import jp.co.cytenex.traxcore.sync.mdj.MdjSyncService;
import jp.co.cytenex.traxcore.ui.InquiryActivity;
import jp.co.cytenex.traxcore.ui.phone.NowPlayingActivityTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.StorageVolumeBuilder;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private StoreFixture store;
    private final byte[] file = new byte[20000];
    private final List<MdjSyncService.Progress> progress = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        store = new StoreFixture();
        // Queue state is read through static MdjSyncService methods, so it is cleared first;
        // otherwise an earlier test's queue would carry over.
        MdjSyncService.cancelAllDownloads(store.app);
        // Seed 7 makes the purchased file's bytes the same on every run.
        new Random(7).nextBytes(file);
        store.logIn();
        store.server.addPurchase(StoreFixture.track("tok-a", "Morning Song", "Ann", "Sunrise"), file);
        // The sync has to run so the purchased list has the row that tapTrack clicks.
        PurchasedSyncTest.runLibrarySync(store);
        LocalBroadcastManager.getInstance(store.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reports are kept in arrival order; runDownloads and the assertions read the
                // first and last ones.
                progress.add(intent.getParcelableExtra(MdjSyncService.EXTRA_PROGRESS));
            }
        }, new IntentFilter(MdjSyncService.ACTION_PROGRESS));
    }

    @After
    public void tearDown() {
        store.close();
    }

    /** Taps the purchased track's row; returns the service start it made. */
    private Intent tapTrack(ListView list) {
        // Clicks row 0, the only purchase here, passing its view, position and id as a real tap
        // would.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        Intent started;
        // Drains the started services in order and skips any that are not MdjSyncService. The
        // first match is returned; if none is found the test fails.
        while ((started = shadowOf(store.app).getNextStartedService()) != null) {
            if (MdjSyncService.class.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        throw new AssertionError("no download service started");
    }

    private void runDownloads(Intent start) {
        // Starts the service with flags 0 and start id 1. It then settles for up to 100 rounds,
        // stopping once the latest report has itemId -1. The bound makes a stuck download fail on
        // the assertions instead of hanging.
        Robolectric.buildService(MdjSyncService.class, start).create().startCommand(0, 1);
        for (int i = 0; i < 100 && (progress.isEmpty() || progress.get(progress.size() - 1).itemId != -1); i++) {
            StoreFixture.settle();
        }
    }

    @Test
    public void tappedTrackDownloadsToTheChosenStorageAndEntersTheLibrary() throws Exception {
        File sd = new File(store.app.getCacheDir(), "sdcard1");
        sd.mkdirs();
        StorageManager sm = (StorageManager) store.app.getSystemService(Context.STORAGE_SERVICE);
        // Adds a mounted, removable, non-primary volume rooted in the cache dir. refreshStorages
        // then re-reads the volumes so the download settings can offer it.
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("sd", sd, "SD card", UserHandle.CURRENT,
                Environment.MEDIA_MOUNTED).setIsPrimary(false).setIsRemovable(true).build());
        Storage.refreshStorages(store.app);
        DownloadSettingsActivity settings = Robolectric.buildActivity(DownloadSettingsActivity.class).setup().get();
        StoreFixture.settle();
        // Picks the value at index 1 of the save-to list. The target path below shows it must map
        // to this SD volume.
        NowPlayingActivityTest.choose((PreferenceFragmentCompat) settings.getSupportFragmentManager().getFragments().get(0),
                store.app.getString(R.string.mdj_download_settings_save_to_key),
                store.app.getResources().getStringArray(R.array.mdj_download_settings_save_to_values)[1]);

        ListView list = PurchasedSyncTest.purchasedList(store);
        long id = list.getAdapter().getItemId(0);
        runDownloads(tapTrack(list));

        assertEquals(id, progress.get(0).itemId);
        assertEquals(-1, progress.get(0).itemByteTotal); // size not known yet
        assertEquals(-1, progress.get(progress.size() - 1).itemId); // the queue is done
        // Path under the SD root: Music, then artist, album, and title joined to the token, giving
        // Ann/Sunrise/Morning Song_tok-a.m4a.
        File target = new File(sd, Environment.DIRECTORY_MUSIC + "/Ann/Sunrise/Morning Song_tok-a.m4a");
        assertTrue(target.toString(), target.exists());
        try (FileInputStream in = new FileInputStream(target)) {
            assertArrayEquals(file, StoreFixture.readAll(in));
        }
        // The item keeps the id it had in the list, now points at the downloaded file, and is
        // typed as MUSIC.
        try (Cursor c = store.app.getContentResolver().query(MediaStore.getItemContentUri(id), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(target.getAbsolutePath(), c.getString(c.getColumnIndexOrThrow("_data")));
            assertEquals(MediaStore.ItemType.MUSIC.get(), c.getInt(c.getColumnIndexOrThrow("type")));
        }
    }

    @Test
    public void secondTapCancelsTheQueuedDownload() throws Exception {
        ListView list = PurchasedSyncTest.purchasedList(store);
        long id = list.getAdapter().getItemId(0);
        // The first tap queues the track; a second tap on a queued track yields a cancel intent.
        Intent resume = tapTrack(list);
        assertTrue(MdjSyncService.isQueued(id));
        Intent cancel = tapTrack(list);
        assertEquals(MdjSyncService.ACTION_CANCEL, cancel.getAction());
        // The cancel is handled before the first intent runs, so when runDownloads processes it
        // nothing is left to fetch and no file is written.
        Robolectric.buildService(MdjSyncService.class, cancel).create().startCommand(0, 1);
        assertFalse(MdjSyncService.isQueued(id));
        runDownloads(resume);
        assertFalse(MdjSyncService.mediaTargetExists(store.app, id));
    }

    @Test
    public void refusedDownloadShowsTheInquiryLink() throws Exception {
        ListView list = PurchasedSyncTest.purchasedList(store);
        store.server.removePurchase("tok-a"); // the store answers errcode 800
        runDownloads(tapTrack(list));

        // The dialog's custom view is a single TextView holding the inquiry link.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog != null && dialog.isShowing());
        TextView link = (TextView) shadowOf(dialog).getView();
        assertEquals(store.app.getString(R.string.inquiry_text), link.getText().toString());
        link.performClick();
        assertEquals(InquiryActivity.class.getName(),
                shadowOf(store.app).getNextStartedActivity().getComponent().getClassName());
        // A refused download also leaves the track out of the queue.
        assertFalse(MdjSyncService.isQueued(list.getAdapter().getItemId(0)));
    }
}
