/*
 * Keeps one running instance in sInstance, written and read under the class lock, so the static
 * stopObservers can reach the live service's observers from outside. onCreate registers the local
 * receiver, builds the MediaStoreObserver and then starts one MediaObserver per storage.
 * stopObservers and the SYNC_STOPPED broadcast form a stop/start pair around a sync. onDestroy
 * undoes these steps in reverse order.
 */
package jp.co.cytenex.traxcore.storage;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.db.DbUtils;
import jp.co.cytenex.util.FileUtil;

/**
 * Hosts a MediaObserver for each mounted storage and one MediaStoreObserver, which start a media
 * store sync when media change. The observers stop while a sync runs (the sync writes files
 * itself) and start again when it stops. On PUBLISH_DATABASE_ACTION the library database is
 * copied to the main storage's database folder.
 */
public class StorageObserverService extends Service {

    public static final String PUBLISH_DATABASE_ACTION = "jp.co.cytenex.traxcore.storage.StorageObserverService.PUBLISH_DATABASE_ACTION";

    /**
     * Receiving this local broadcast runs startObservers, which undoes a prior stopObservers.
     */
    private static final String SYNC_STOPPED_ACTION = "jp.co.cytenex.traxcore.sync.ContentService.SYNC_STOPPED_ACTION";

    private static final Logger log = new Logger(StorageObserverService.class.getSimpleName(), true);

    /**
     * An observer that can be stopped and started again, e.g. around a USB sync.
     */
    public interface StorageObserver {
        void start();

        void stop();

        void onUsbSyncStarted();

        void onUsbSyncFinished();
    }

    /**
     * Non-null only between onCreate and onDestroy; isStarted reports exactly that.
     */
    private static StorageObserverService sInstance;

    /**
     * An empty list means the media observers are stopped: stopObservers empties it and
     * startMediaObservers fills it only when empty.
     */
    private final List<MediaObserver> mMediaObservers = new ArrayList<MediaObserver>();
    private MediaStoreObserver mMediaStoreObserver;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (PUBLISH_DATABASE_ACTION.equals(intent.getAction())) {
                publishDatabase();
            } else if (SYNC_STOPPED_ACTION.equals(intent.getAction())) {
                startObservers();
            }
        }
    };

    public static synchronized boolean isStarted() {
        return sInstance != null;
    }

    /**
     * Stops every observer of the running service; nothing happens when it is not running.
     */
    public static synchronized void stopObservers() {
        if (sInstance == null) {
            return;
        }
        log.d("Stop observers");
        for (MediaObserver observer : sInstance.mMediaObservers) {
            observer.stopWatching();
        }
        // Without this clear, the next startMediaObservers would see a non-empty list and return
        // without watching anything.
        sInstance.mMediaObservers.clear();
        if (sInstance.mMediaStoreObserver != null) {
            sInstance.mMediaStoreObserver.stop();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        log.d("onCreate");
        synchronized (StorageObserverService.class) {
            sInstance = this;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(PUBLISH_DATABASE_ACTION);
        filter.addAction(SYNC_STOPPED_ACTION);
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);

        // The MediaStoreObserver starts itself.
        mMediaStoreObserver = new MediaStoreObserver(this);
        // The storages come from Storage's cached list, so a volume mounted after that list was
        // read gets no observer until the list is refreshed and the observers are restarted.
        startMediaObservers();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sticky, so the system recreates the service after killing it, and onCreate builds the
        // observers again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        log.d("onDestroy");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        // Runs before sInstance is cleared because stopObservers works only through sInstance.
        stopObservers();
        synchronized (StorageObserverService.class) {
            sInstance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startObservers() {
        log.d("Start observers");
        startMediaObservers();
        // Set in onCreate, so it is non-null whenever the receiver is registered.
        mMediaStoreObserver.start();
    }

    private synchronized void startMediaObservers() {
        // Takes the same class lock as stopObservers, so a stop cannot clear the list while this
        // loop fills it.
        synchronized (StorageObserverService.class) {
            if (!mMediaObservers.isEmpty()) {
                return;
            }
            for (Storage storage : Storage.getAllStorages(getApplicationContext())) {
                MediaObserver observer = new MediaObserver(this, storage);
                observer.startWatching();
                mMediaObservers.add(observer);
            }
        }
    }

    /**
     * Copies mmstore.db to the main storage's database folder, off the main thread.
     */
    private void publishDatabase() {
        final Context context = getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                File target = DbUtils.getSyncDatabaseFile(context, null);
                // With no target file there is nowhere to copy to, and the copy is skipped
                // quietly.
                if (target == null) {
                    return;
                }
                File source = context.getDatabasePath("mmstore.db");
                // Nothing is published until the library database has been created.
                if (!source.exists()) {
                    return;
                }
                try {
                    // The database folder may not exist yet on the storage.
                    target.getParentFile().mkdirs();
                    FileUtil.copy(source, target);
                    log.d("Database published to " + target);
                } catch (IOException e) {
                    log.e("Database not published", e);
                }
            }
        }).start();
    }
}
