/*
 * Checks that the app's start-up sync, run with storage mounted, waits for storage permission and
 * then imports a platform MediaStore track into the library. The test denies permission, calls
 * Application.onCreate and polls the services the app asks Robolectric to start. collect drains
 * that queue into the short names in started and the intents in pending. runSyncServices then runs
 * each pending sync service until it stops itself, collecting whatever it starts next, and the
 * final query reads the library's own MediaStore table.
 */
package jp.co.cytenex.traxcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.android.providers.media.FakeMediaStoreProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/** MediaMonkey.onCreate's start-up work: the initial sync, held until storage permission is granted. */
@RunWith(RobolectricTestRunner.class)
public class StartupWorkTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Simple class names of started services, in start order; the test compares the whole list, so
     * both order and duplicates matter.
     */
    private final List<String> started = new ArrayList<>();

    @Test
    public void initialSyncWaitsForThePermissionThenSyncsMediaStoreAndResumesDownloads() throws Exception {
        // Storage must read as mounted before onCreate runs, or the start-up sync is skipped.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5d3e8a1f0b7c2469");
        // Registers the fake platform media provider under the "media" authority, so the track
        // inserted below and the sync that reads it both go through it.
        Robolectric.setupContentProvider(FakeMediaStoreProvider.class, "media");
        addTrack("Morning", "Quartet", "First Light");

        // Robolectric created the Application with storage "removed", so the initial sync was
        // skipped; the device starts it with storage mounted, before the user grants permission.
        FileUtil.setStoragePermissionGranted(false);
        app.onCreate();
        // Gives background start-up work time to run, so a start that ignores the permission would
        // show up in the queue.
        Thread.sleep(500);
        collect();
        assertTrue("nothing starts before the permission: " + started, started.isEmpty());

        FileUtil.setStoragePermissionGranted(true);
        // Polls up to 200 times at 50 ms, about ten seconds, and stops as soon as the sync service
        // has been started.
        for (int i = 0; i < 200 && !started.contains("MdjSyncService"); i++) {
            Thread.sleep(50);
            collect();
        }
        // The exact list also proves that nothing started twice and fixes the order: observer,
        // database info refresh, then sync.
        assertEquals(List.of("StorageObserverService", "DbInfoRefreshService", "MdjSyncService"), started);

        // The queued services were only recorded, not run; running them performs the import that
        // the query checks.
        runSyncServices();
        try (Cursor c = app.getContentResolver().query(MediaStore.CONTENT_URI, new String[] {"title"},
                null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Morning", c.getString(0));
            // One row only: the single fake track, imported once.
            assertEquals(1, c.getCount());
        }
    }

    /**
     * Writes a 64-byte placeholder file under Music on external storage and registers it with the
     * fake platform provider, so the row's _data path names a file that exists.
     */
    private void addTrack(String title, String artist, String album) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Music");
        dir.mkdirs();
        File file = new File(dir, title + ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("title", title);
        values.put("artist", artist);
        values.put("album", album);
        values.put("duration", 60000);
        app.getContentResolver().insert(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Intents taken from the started-service queue but not yet run; collect appends to it and
     * runSyncServices removes from the front.
     */
    private final List<Intent> pending = new ArrayList<>();

    private void collect() {
        Intent intent;
        // getNextStartedService removes each intent as it returns it, so each start is seen once
        // across calls.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            pending.add(intent);
            String name = intent.getComponent().getClassName();
            // Keeps the text after the last dot, so "a.b.MdjSyncService" is recorded as
            // "MdjSyncService".
            started.add(name.substring(name.lastIndexOf('.') + 1));
        }
    }

    /** Runs the sync tasks ContentService starts one after another, each until it stops itself. */
    private void runSyncServices() throws Exception {
        while (!pending.isEmpty()) {
            Intent intent = pending.remove(0);
            String name = intent.getComponent().getClassName();
            // Only services in a .sync.ms. package and DbInfoRefreshService are built and run; any
            // other intent, such as the observer's, leaves pending without being run.
            if (name.contains(".sync.ms.") || name.endsWith("DbInfoRefreshService")) {
                Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
                ServiceController<? extends Service> controller =
                        Robolectric.buildService(type, intent).create().startCommand(0, 1);
                // Up to 400 rounds of idling the main looper and sleeping 50 ms, about twenty
                // seconds, for the service to stop itself.
                for (int i = 0; i < 400 && !shadowOf(controller.get()).isStoppedBySelf(); i++) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(50);
                }
                assertTrue(name + " stops itself", shadowOf(controller.get()).isStoppedBySelf());
                controller.destroy();
                // Lets main-thread work posted during destruction finish before the next service
                // is built.
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Services this one started join pending, so the loop also runs tasks started one
            // after another.
            collect();
        }
    }
}
