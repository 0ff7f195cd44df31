/*
 * Checks ContentService's dispatching of sync tasks. Requests are queued and run one service at a
 * time, a repeated waiting request is dropped, and an unknown action starts nothing. Each run is
 * bracketed by a single pair of start and stop broadcasts. The second test checks that a
 * scanner-finished broadcast starts no sync when another package declares a SyncLauncher receiver
 * for it. runStartedServices from SyncTestSupport replays the started services until each stops
 * itself.
 */
package jp.co.cytenex.traxcore.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentServiceTest {

    /**
     * Constructed per test instance, so every test gets a freshly granted device and an empty
     * database.
     */
    private final SyncTestSupport device = new SyncTestSupport();

    @Test
    public void tasksRunOneAtATimeAndAWaitingTaskIsNotQueuedTwice() throws Exception {
        List<String> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter(ContentService.SYNC_STARTED_ACTION);
        filter.addAction(ContentService.SYNC_STOPPED_ACTION);
        LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the part after the last dot is kept, so a full action string ending in
                // ".SYNC_STARTED_ACTION" is recorded as "SYNC_STARTED_ACTION".
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);

        // Four requests: a refresh, the MediaStore sync twice, and an unknown action; only two
        // services are expected to run.
        ContentService.startSync(device.app, ContentService.REFRESH_DB_INFO_ACTION);
        ContentService.startSync(device.app, ContentService.SYNC_MEDIASTORE_ACTION);
        ContentService.startSync(device.app, ContentService.SYNC_MEDIASTORE_ACTION);
        ContentService.startSync(device.app, "unknown.ACTION");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("jp.co.cytenex.traxcore.db.DbInfoRefreshService",
                "jp.co.cytenex.traxcore.sync.ms.MediaStoreSyncService"),
                SyncTestSupport.actions(device.runStartedServices()));
        // One start and stop pair covers the whole run, not one pair per task.
        assertEquals(List.of("SYNC_STARTED_ACTION", "SYNC_STOPPED_ACTION"), broadcasts);
        assertFalse(ContentService.isStarted(device.app));
    }

    @Test
    public void anotherAppWithTheLibrarySyncLauncherLeavesTheSyncToIt() throws Exception {
        // A receiver in another package that carries the same SyncLauncher class name.
        ComponentName launcher = new ComponentName("com.example.otherplayer", SyncLauncher.class.getName());
        shadowOf(device.app.getPackageManager()).addReceiverIfNotPresent(launcher);
        IntentFilter scanner = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        scanner.addDataScheme("file");
        // The filter with the file scheme lets the package manager resolve the scanner broadcast
        // to that receiver.
        shadowOf(device.app.getPackageManager()).addIntentFilterForReceiver(launcher, scanner);

        device.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();

        // Neither sync service was started, and the dispatcher reports that it is not running.
        assertEquals(List.of(), device.runStartedServices());
        assertFalse(ContentService.isStarted(device.app));
    }
}
