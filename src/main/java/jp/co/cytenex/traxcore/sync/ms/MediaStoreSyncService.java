/*
 * Runs a full import from Android's MediaStore into the local database when the service is
 * created, then stops the service. onCreate starts a SyncThread that calls doSync. doSync merges
 * external store files, then syncs videos, tracks, playlists, genres and, on API levels above 28,
 * album art, and finally cleans the artwork cache. When doSync returns, the thread messages
 * SyncHandler, which calls stopSelf, and onDestroy sends a local stop broadcast. The static
 * syncAudio methods import single MediaStore tracks outside this flow.
 */
package jp.co.cytenex.traxcore.sync.ms;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;

import jp.co.cytenex.traxcore.DateUtils;
import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.MediaMonkey;
import jp.co.cytenex.traxcore.db.MediaCrate;
import jp.co.cytenex.traxcore.db.dao.Dao;
import jp.co.cytenex.traxcore.db.dao.ms.MediaMsDao;
import jp.co.cytenex.traxcore.db.domain.Media;
import jp.co.cytenex.traxcore.db.domain.ms.MediaMs;
import jp.co.cytenex.traxcore.db.exceptions.SQLiteDatabaseNotExistException;
import jp.co.cytenex.traxcore.mdj.MdjArtwork;
import jp.co.cytenex.traxcore.storage.Storage;
import jp.co.cytenex.traxcore.sync.SyncMediaHelper;
import jp.co.cytenex.traxcore.ui.phone.NowPlayingActivity;

public class MediaStoreSyncService extends Service {

    private static final Logger log = new Logger(MediaStoreSyncService.class.getSimpleName(), true);
    private SyncHandler mHandler;
    /**
     * True while the steps after the track sync run, from playlists to artwork cleanup; it is
     * reset even if those steps throw.
     */
    private static boolean postTracksSyncRunning = false;

    /**
     * The sync helpers are created fresh on each doSync run.
     */
    private GenreSync genreSync;
    private VideoSync videoSync;
    private ThumbnailSync thumbnailSync;
    private MediaSync mediaSync;
    private PlaylistsSync playlistsSync;
    private AlbumArtSync albumArtSync;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new SyncHandler(this);
        initSync();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("jp.co.cytenex.traxcore.sync.ContentService.SYNC_TASK_STOPPED_ACTION"));
        super.onDestroy();
    }

    private void initSync() {
        SyncThread thread = new SyncThread();
        thread.setPriority(Thread.NORM_PRIORITY);
        thread.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Starting the service again only keeps it running; the sync itself starts once, from
        // onCreate.
        return START_STICKY;
    }

    /**
     * Reports the flag that doSync raises for its post-track steps.
     */
    public static boolean postTracksSyncRunning() {
        return postTracksSyncRunning;
    }


    /**
     * Inserts the MediaStore item at the cursor position into our database and syncs its genres.
     *
     * @return Inserted media.
     */
    private static Media syncAudio(Context context, Cursor cursor) {
        MediaSync sync = new MediaSync(context, context.getContentResolver());
        GenreSync gs = new GenreSync(context, context.getContentResolver());

        MediaMs.MediaMsIndexes remoteIndexes = new MediaMs.MediaMsIndexes(cursor, MediaMsDao.MediaMsProjection.MEDIA_SYNC_PROJECTION);

        Media media = SyncMediaHelper.insertMedia(context,
                MediaCrate.getMediaCrateFromMediaStoreCursor(context, cursor, remoteIndexes));
        // syncGenreMedia then handles every entry in the new-media table, not only this media, and
        // clears the table when done.
        sync.pushNewMedia(media);
        gs.syncGenreMedia();
        return media;
    }


    /**
     * Syncs audio item.
     *
     * @return Inserted media or null
     */
    public static Media syncAudio(Context context, String id) {
        // A null cursor yields null. Otherwise the cursor is closed in finally, whether the import
        // returns or throws.
        Cursor cursor = null;
        try {
            cursor = MediaMsDao.loadCursor(context.getContentResolver(), id);
            if (cursor == null) {
                return null;
            }
            return syncAudio(context, cursor);
        } finally {
            Dao.closeCursor(cursor);
        }
    }


    /**
     * Used to sync MediaStore audio tracks to our database.
     *
     * @param msId     MediaStore id.
     * @return Inserted media or null
     */
    public static Media syncAudio(NowPlayingActivity activity, long msId) {
        // Same flow as the string overload, looking the row up by its numeric MediaStore id.
        Cursor cursor = null;
        try {
            cursor = MediaMsDao.loadCursor(activity.getContentResolver(), msId);
            if (cursor == null) {
                return null;
            }
            return syncAudio(activity, cursor);
        } finally {
            Dao.closeCursor(cursor);
        }
    }


    /**
     * doInBackground runs doSync off the main thread, and onPostExecute then stops the service on
     * the main thread.
     */
    private class SyncStoresTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            doSync();
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            stopSelf();
        }
    }

    protected void doSync() {
        long time = System.currentTimeMillis();

        log.d("Start synchronization ...");

        // Returns before any merge or sync when main storage is unavailable.
        if (!Storage.isMainStorageAvailable(getApplicationContext())) {
            log.w("Remote storage unmounted.");
            return;
        }

        try {

            // mergeExternalStores queues each merge on TransactionManager's background path rather
            // than running it here.
            DatabaseMerge.mergeExternalStores(getApplicationContext());

            genreSync = new GenreSync(getApplicationContext(), getContentResolver());
            videoSync = new VideoSync(getApplicationContext(), getContentResolver());
            thumbnailSync = new ThumbnailSync(getApplicationContext(), getContentResolver());
            mediaSync = new MediaSync(getApplicationContext(), getContentResolver());
            playlistsSync = new PlaylistsSync(getApplicationContext(), getContentResolver());
            albumArtSync = new AlbumArtSync(getApplicationContext(), getContentResolver());

            videoSync.sync();
            mediaSync.sync();

            // The flag is raised only after the video and track syncs have finished.
            postTracksSyncRunning = true;

            playlistsSync.sync();
            genreSync.syncGenreMedia();

            // Album art sync runs only on API levels above 28.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                albumArtSync.sync();
            }
            MdjArtwork.cleanArtworkCache(this);
            postTracksSyncRunning = false;

            // Reached only when every step above succeeded; any exception skips it.
            MediaMonkey.onMediaSyncComplete(this);
        } catch (SQLiteDatabaseNotExistException e) {
            log.e(e.getLocalizedMessage());
        } catch (Exception e) {
            log.e("Exception in MediaStore synchronization", e);
        } finally {
            // Resets the flag on every exit from the try, including exceptions.
            postTracksSyncRunning = false;
        }

        log.d("Synchronization finished in " + DateUtils.durationMsToDisplayableString(System.currentTimeMillis() - time));
    }

    private class SyncThread extends Thread {
        @Override
        public void run() {
            doSync();
            // Signals the handler once doSync has returned, whatever its outcome.
            mHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Created in onCreate, so handleMessage runs on the main thread. The weak reference keeps a
     * queued message from holding the service.
     */
    static class SyncHandler extends Handler {
        WeakReference<Service> mService;

        SyncHandler(Service service) {
            mService = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            log.d("Sync thread message handled...");
            removeCallbacksAndMessages(null);
            mService.get().stopSelf();
        }
    }
}
