package jp.co.cytenex.traxcore.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.db.DbInfoRefreshService;
import jp.co.cytenex.traxcore.sync.mdj.MdjLibrarySyncService;
import jp.co.cytenex.traxcore.sync.ms.MediaStoreCommitService;
import jp.co.cytenex.traxcore.sync.ms.MediaStoreSyncService;

/**
 * The sync dispatcher. startSync queues a sync task; the tasks run one at a time, each in its own
 * service, and the next one starts when the running service broadcasts SYNC_TASK_STOPPED_ACTION.
 * SYNC_STARTED_ACTION and SYNC_STOPPED_ACTION bracket a run of tasks, SYNC_TASK_STARTED_ACTION
 * (with the task's StartedSyncType) marks each task. All broadcasts are local.
 */
public class ContentService {

    public static final String SYNC_MEDIASTORE_ACTION = "jp.co.cytenex.traxcore.sync.ContentService.SYNC_MEDIASTORE_ACTION";
    public static final String COMMIT_MEDIASTORE_ACTION = "jp.co.cytenex.traxcore.sync.ContentService.COMMIT_MEDIASTORE_ACTION";
    public static final String REFRESH_DB_INFO_ACTION = "jp.co.cytenex.traxcore.sync.ContentService.REFRESH_DB_INFO_ACTION";
    public static final String SYNC_MDJ_LIBRARY_ACTION = "jp.co.cytenex.traxcore.sync.ContentService.SYNC_MDJ_LIBRARY_ACTION";

    public static final String SYNC_STARTED_ACTION = "jp.co.cytenex.traxcore.sync.ContentService.SYNC_STARTED_ACTION";
    public static final String SYNC_STOPPED_ACTION = "jp.co.cytenex.traxcore.sync.ContentService.SYNC_STOPPED_ACTION";
    public static final String SYNC_TASK_STARTED_ACTION = "jp.co.cytenex.traxcore.sync.ContentService.SYNC_TASK_STARTED_ACTION";
    public static final String SYNC_TASK_STOPPED_ACTION = "jp.co.cytenex.traxcore.sync.ContentService.SYNC_TASK_STOPPED_ACTION";

    public static final String EXTRA_STARTED_SYNC_TYPE = "StartedSyncType";
    public static final String EXTRA_SYNC_RESULT_COUNT = "SyncResultCount";
    public static final String EXTRA_PROGRESS = "progress";

    /**
     * The StartedSyncType of a task is its index here: 0 media store sync, 1 media store commit,
     * 2 database info refresh, 3 MDJ library sync.
     */
    private static final String[] SYNC_ACTIONS = {
            SYNC_MEDIASTORE_ACTION,
            COMMIT_MEDIASTORE_ACTION,
            REFRESH_DB_INFO_ACTION,
            SYNC_MDJ_LIBRARY_ACTION
    };

    /**
     * Must stay parallel to SYNC_ACTIONS: the index getSyncType finds there picks the service
     * class here, so both arrays change together.
     */
    private static final Class<?>[] SYNC_SERVICES = {
            MediaStoreSyncService.class,
            MediaStoreCommitService.class,
            DbInfoRefreshService.class,
            MdjLibrarySyncService.class
    };

    private static final Logger log = new Logger(ContentService.class.getSimpleName(), true);

    /**
     * Waiting tasks only; a task leaves the queue when it starts, so the duplicate check in
     * startSync never compares against the running task.
     */
    private static final List<Intent> sQueue = new ArrayList<Intent>();
    /**
     * Non-null from the start of a run until the queue drains; isStarted and isHidden read it.
     */
    private static Intent sRunningTask;
    /**
     * Set when a run starts and reused for every broadcast and startService of that run.
     */
    private static Context sContext;

    /**
     * Registered only while a run is in progress, from SYNC_STARTED_ACTION to SYNC_STOPPED_ACTION.
     */
    private static final BroadcastReceiver sTaskStoppedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onTaskStopped(intent);
        }
    };

    private ContentService() {
    }

    public static void startSync(Context context, String action) {
        startSync(context, action, null);
    }

    /**
     * Queues the task for the action, with the extras its service reads. A task without extras
     * that is already waiting is not queued twice; an unknown action is ignored.
     */
    public static synchronized void startSync(Context context, String action, Bundle extras) {
        // A null or unknown action gives -1 and is dropped here, so action is non-null below.
        int syncType = getSyncType(action);
        if (syncType < 0) {
            log.w("Unknown sync action: " + action);
            return;
        }

        // Only tasks without extras are merged; a task with extras is always queued, since its
        // extras may differ from the waiting one's.
        if (extras == null) {
            for (Intent waiting : sQueue) {
                if (action.equals(waiting.getAction()) && waiting.getExtras() == null) {
                    log.d("Already waiting: " + action);
                    return;
                }
            }
        }

        // The application context is kept in a static field for the whole run, so it must not be a
        // short-lived activity or service.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Intent task = new Intent(appContext, SYNC_SERVICES[syncType]);
        task.setAction(action);
        if (extras != null) {
            task.putExtras(extras);
        }
        sQueue.add(task);
        log.d("Queued: " + action);

        // The receiver is registered before the first task starts so its stop broadcast is not
        // missed, and SYNC_STARTED_ACTION goes out before the first SYNC_TASK_STARTED_ACTION.
        if (sRunningTask == null) {
            sContext = appContext;
            LocalBroadcastManager.getInstance(sContext).registerReceiver(sTaskStoppedReceiver,
                    new IntentFilter(SYNC_TASK_STOPPED_ACTION));
            LocalBroadcastManager.getInstance(sContext).sendBroadcast(new Intent(SYNC_STARTED_ACTION));
            startNextTask(null);
        }
    }

    /**
     * True while a task runs or waits.
     */
    public static synchronized boolean isStarted(Context context) {
        return sRunningTask != null;
    }

    /**
     * True while the running task is one the user does not need to see (a media store commit or a
     * database info refresh).
     */
    public static synchronized boolean isHidden() {
        if (sRunningTask == null) {
            return false;
        }
        String action = sRunningTask.getAction();
        return COMMIT_MEDIASTORE_ACTION.equals(action) || REFRESH_DB_INFO_ACTION.equals(action);
    }

    private static int getSyncType(String action) {
        for (int i = 0; i < SYNC_ACTIONS.length; i++) {
            if (SYNC_ACTIONS[i].equals(action)) {
                return i;
            }
        }
        return -1;
    }

    private static synchronized void onTaskStopped(Intent stoppedIntent) {
        // A stop broadcast that arrives after the run has ended is ignored.
        if (sRunningTask == null) {
            return;
        }
        log.d("Task stopped: " + sRunningTask.getAction());
        startNextTask(stoppedIntent);
    }

    /**
     * Starts the first waiting task, or ends the run when none is left. The result count of the
     * last task, if it sent one, goes with SYNC_STOPPED_ACTION.
     */
    private static void startNextTask(Intent stoppedIntent) {
        // Callers hold the class lock, and sContext is set whenever this runs.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(sContext);

        if (sQueue.isEmpty()) {
            // Cleared before SYNC_STOPPED_ACTION is sent, so listeners see isStarted() false.
            sRunningTask = null;
            broadcastManager.unregisterReceiver(sTaskStoppedReceiver);
            Intent stopped = new Intent(SYNC_STOPPED_ACTION);
            // Only the last task's count is passed on; counts sent by earlier tasks of the run are
            // dropped.
            if (stoppedIntent != null && stoppedIntent.hasExtra(EXTRA_SYNC_RESULT_COUNT)) {
                stopped.putExtra(EXTRA_SYNC_RESULT_COUNT, stoppedIntent.getIntExtra(EXTRA_SYNC_RESULT_COUNT, -1));
            }
            log.d("Sync stopped");
            broadcastManager.sendBroadcast(stopped);
            return;
        }

        sRunningTask = sQueue.remove(0);
        log.d("Task started: " + sRunningTask.getAction());
        Intent started = new Intent(SYNC_TASK_STARTED_ACTION);
        // The index in SYNC_ACTIONS, e.g. 2 for REFRESH_DB_INFO_ACTION.
        started.putExtra(EXTRA_STARTED_SYNC_TYPE, getSyncType(sRunningTask.getAction()));
        broadcastManager.sendBroadcast(started);
        sContext.startService(sRunningTask);
    }
}
