/*
 * Started service that records app and database version info once per creation. onCreate spawns a
 * minimum-priority thread that, when main storage is available, builds an Info with the package
 * version code, a fixed database version, the current time in seconds and the device UUID, and
 * saves it through InfoDao. The thread stops the service when done, even on failure. onDestroy
 * broadcasts a local stop action and interrupts a thread that is still running.
 */
package jp.co.cytenex.traxcore.db;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.common.UuidFactory;
import jp.co.cytenex.traxcore.db.dao.InfoDao;
import jp.co.cytenex.traxcore.db.domain.Info;
import jp.co.cytenex.traxcore.storage.Storage;

public class DbInfoRefreshService extends Service {

    private final Logger log = new Logger(DbInfoRefreshService.class.getSimpleName(), true);

    private Thread thread;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if its process is killed.
        return Service.START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The null check keeps a second worker from starting while one exists.
        if (thread == null) {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        storeVersionsToDatabase();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Placed in finally so the service stops itself even when storing throws.
                        stopSelf();
                    }
                }
            });
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Sent on every destroy, whether the work finished or was interrupted.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("jp.co.cytenex.traxcore.sync.ContentService.SYNC_TASK_STOPPED_ACTION"));
        if (thread != null) {
            if (thread.isAlive()) {
                thread.interrupt();
            }
            thread = null;
        }
        super.onDestroy();
    }

    private void storeVersionsToDatabase() {
        if (!Storage.isMainStorageAvailable(getApplicationContext())) {
            return;
        }

        Info info = new Info();
        PackageInfo pInfo;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            log.e(Log.getStackTraceString(e));
            return;
        }
        info.setAppVersion(pInfo.versionCode);
        info.setDbVersion(10193);
        // Converts milliseconds to whole seconds, e.g. 12,345 ms becomes 12.
        long currentTime = System.currentTimeMillis() / 1000L;
        info.setLastTimeChange(currentTime);

        UuidFactory uuidFactory = new UuidFactory(this);
        info.setUuid(uuidFactory.getDeviceUuid().toString());
        InfoDao.insertOrUpdate(getApplicationContext(), info);
    }
}
