/*
 * Sends system storage broadcasts to the app and checks which services SyncLauncher starts, using
 * SyncTestSupport.runStartedServices. A mounted storage starts the database info refresh and the
 * storage observers. A finished scan starts the MediaStore sync. A file created under a watched
 * folder starts that sync once changes settle. Results are read back through the InfoStore and
 * MediaStore content URIs.
 */
package jp.co.cytenex.traxcore.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.List;

import jp.co.cytenex.traxcore.db.store.InfoStore;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.storage.StorageObserverService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SyncLauncherTest {

    private final SyncTestSupport device = new SyncTestSupport();
    private final ContentResolver resolver = device.app.getContentResolver();

    // Robolectric files the manifest's receivers under their actions alone, so the broadcasts go
    // without the file: data the system adds.

    @Test
    public void aMountedStorageRefreshesTheDatabaseInfoAndStartsTheObservers() throws Exception {
        device.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED));
        shadowOf(Looper.getMainLooper()).idle();

        // StorageObserverService is only recorded here; runStartedServices runs just the sync and
        // DbInfoRefresh services.
        List<String> ran = SyncTestSupport.actions(device.runStartedServices());
        assertEquals(List.of("jp.co.cytenex.traxcore.db.DbInfoRefreshService",
                "jp.co.cytenex.traxcore.storage.StorageObserverService"), ran);
        Cursor info = resolver.query(InfoStore.CONTENT_URI, null, null, null, null);
        assertTrue(info.moveToFirst());
        // The refresh wrote the database version row and a non-empty guid.
        assertEquals(10193, info.getInt(info.getColumnIndexOrThrow("db_version")));
        assertTrue(info.getString(info.getColumnIndexOrThrow("guid")).length() > 0);
        info.close();
    }

    @Test
    public void theScannerFinishingSyncsTheLibrary() throws Exception {
        device.addTrack("One", "Ann", "First", null, "Rock");
        device.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();

        List<String> ran = SyncTestSupport.actions(device.runStartedServices());
        assertEquals(List.of("jp.co.cytenex.traxcore.sync.ms.MediaStoreSyncService"), ran);
        // strings sorts the titles, so the check does not depend on query order.
        assertEquals(List.of("One"), SyncTestSupport.strings(resolver.query(MediaStore.CONTENT_URI, null, null, null, null), "title"));
    }

    @Test
    public void aMediaFileCreatedInAWatchedFolderStartsASync() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Music");
        dir.mkdirs();
        // The observers are started directly, not through a mount broadcast, so the only service
        // started is the one the file event leads to.
        ServiceController<StorageObserverService> observers =
                Robolectric.buildService(StorageObserverService.class).create().startCommand(0, 1);
        assertTrue(StorageObserverService.isStarted());

        device.addTrack("New", "Ann", "First", null, "Rock");
        // the file events arrive, then the changes settle for 5 s
        Thread.sleep(1500);
        // The real sleep lets the file events arrive off the main thread; 6 s of looper time then
        // passes the 5 s settle delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        List<String> ran = SyncTestSupport.actions(device.runStartedServices());
        assertEquals(List.of("jp.co.cytenex.traxcore.sync.ms.MediaStoreSyncService"), ran);
        assertEquals(List.of("New"), SyncTestSupport.strings(resolver.query(MediaStore.CONTENT_URI, null, null, null, null), "title"));
        // Destroying the observer service stops its watching before the next test.
        observers.destroy();
    }
}
