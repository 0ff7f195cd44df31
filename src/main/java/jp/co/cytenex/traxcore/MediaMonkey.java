/*
 * Provides the abstract Application base for the app: subclasses supply the launch intent, store
 * client and menu delegate, while onCreate sets up logging, image, cache and MP4 metadata helpers
 * and then starts a background thread for the first media sync. That thread needs the single
 * permit of initialSyncSemaphore to run, so suspendInitialSync and resumeInitialSync elsewhere can
 * hold it back or let it go on. The static helpers reach this state through the application
 * context, so the running Application must be a MediaMonkey subclass or the cast throws
 * ClassCastException.
 */
package jp.co.cytenex.traxcore;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.concurrent.Semaphore;

import jp.co.cytenex.traxcore.app.CacheHelper;
import jp.co.cytenex.traxcore.db.MediaMonkeyStore;
import jp.co.cytenex.traxcore.mdj.MdjImageLoader;
import jp.co.cytenex.traxcore.mdj.MdjMp4MetaReader;
import jp.co.cytenex.traxcore.mdj.Snooper;
import jp.co.cytenex.traxcore.storage.Storage;
import jp.co.cytenex.traxcore.storage.StorageObserverService;
import jp.co.cytenex.traxcore.sync.ContentService;
import jp.co.cytenex.traxcore.sync.mdj.MdjSyncService;
import jp.co.cytenex.util.FileUtil;

import org.fourthline.android.util.FixedAndroidHandler;
import org.seamless.util.logging.LoggingUtil;

/**
 * Support functions for extending MediaMonkey app variants.
 */
public abstract class MediaMonkey extends Application {

    public static final String LINE_SEPARATOR = System.getProperty("line.separator");
    public static final String MEDIAMONKEY = "MediaMonkey";
    public static final String ACTION_QUIT_APP = MediaMonkey.class.getSimpleName() + ".ACTION_QUIT_ALL";

    public static final String USE_TO_PLAY_VIDEO = "use_to_play_video";
    public static final String PREF_FILE = "MMPreferFile";
    public static final String THEME = "ThemeID";

    public static final int ARTWORKS_PATH_CACHE_SIZE = 50;

    public static final int INITIAL_SYNC_DELAY = 5000;

    private final Logger log = new Logger(MediaMonkey.class.getSimpleName(), true);

    private boolean initialSyncPending = true;
    /**
     * Created with one permit in onCreate; the startup sync thread acquires it before syncing and
     * releases it afterwards.
     */
    private Semaphore initialSyncSemaphore;

    public static StoreClient getStoreClient(Context context) {
        return ((MediaMonkey)context.getApplicationContext()).getStoreClient();
    }

    /**
     * Starts true and turns false only through onMediaSyncComplete.
     */
    public static boolean isInitialSyncPending(Context context) {
        return ((MediaMonkey)context.getApplicationContext()).initialSyncPending;
    }

    public static void onMediaSyncComplete(Context context) {
        ((MediaMonkey)context.getApplicationContext()).initialSyncPending = false;
    }

    public static void resumeInitialSync(Context context) {
        ((MediaMonkey)context.getApplicationContext()).initialSyncSemaphore.release();
    }

    /**
     * Removes every available permit, so a sync thread that has not yet reached acquire blocks
     * there until resumeInitialSync adds one back; a sync already past acquire keeps running.
     */
    public static void suspendInitialSync(Context context) {
        ((MediaMonkey)context.getApplicationContext()).initialSyncSemaphore.drainPermits();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    /**
     * Get the main activity for this app.
     *
     * @return intent that launches the app
     *
     * @see android.content.Context#startActivity(android.content.Intent)
     */
    public abstract Intent getIntentToLaunchApp();

    public abstract StoreClient getStoreClient();

    public abstract MenuDelegate getMainMenuDelegate();


    @Override
    public void onCreate() {

        // Make sure java logging is using our handler
        LoggingUtil.resetRootHandler(new FixedAndroidHandler());

        Logger.init(this);

        log.d("MediaMonkey STARTED");

        super.onCreate();

        new Snooper().sendStartupReport(this);

        // Initialize MDJ image loader/cache
        MdjImageLoader.init(this);
        // Initialize the cache helper
        CacheHelper.init(this);
        // Initialize MDJ meta extractor for .mp4 files
        MdjMp4MetaReader.init(this);

        // Created before the early return below, so the static suspend and resume helpers find a
        // semaphore even when no sync thread starts.
        initialSyncSemaphore = new Semaphore(1);

        if (!Storage.isMainStorageAvailable(getApplicationContext()) || Utils.isOtherAppInstalled(getApplicationContext())) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {

                boolean flag = false;

                // Spins until storage permission is granted, then runs the initial sync
                do {

                    // The continue jumps to the while test, where flag is still false, so the
                    // thread re-checks permission at once, without pausing, until it is granted.
                    if (!FileUtil.isStoragePermissionGranted()) {
                        continue;
                    }

                    MediaMonkeyStore.Modifications.cleanOld(getApplicationContext());
                    startService(new Intent(getApplicationContext(), StorageObserverService.class));

                    SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    // Writes back the stored value, or true when the key is unset, so the
                    // preference is saved explicitly; commit writes synchronously on this
                    // background thread.
                    mPrefs.edit().putBoolean(USE_TO_PLAY_VIDEO, mPrefs.getBoolean(USE_TO_PLAY_VIDEO, true)).commit();

                    try {
                        // The sync starts at least 5000 ms after permission is seen, and later if
                        // the permit was drained; an interrupt cuts the wait short and the sync
                        // goes on.
                        Thread.sleep(INITIAL_SYNC_DELAY);
                        initialSyncSemaphore.acquire();
                    } catch (InterruptedException e) {
                        // ignored
                    }

                    // Checked again because storage may have gone away during the wait.
                    if (Storage.isMainStorageAvailable(getApplicationContext())) {
                        Storage.refreshStorages(getApplicationContext());
                        ContentService.startSync(getApplicationContext(), "jp.co.cytenex.traxcore.sync.ContentService.REFRESH_DB_INFO_ACTION");
                        ContentService.startSync(getApplicationContext(), "jp.co.cytenex.traxcore.sync.ContentService.SYNC_MEDIASTORE_ACTION");
                        MdjSyncService.resume(getApplicationContext());
                    }

                    initialSyncSemaphore.release();
                    // Permission was granted when the body passed the check above, so this
                    // normally ends the loop; if it was revoked meanwhile, the whole body runs
                    // again.
                    flag = FileUtil.isStoragePermissionGranted();
                } while (!flag);

            }
        }).start();
    }

    @Override
    public void onLowMemory() {
        MdjImageLoader.getSharedCache().evictAll();
    }
}
