/*
 * Applies playlist changes to Android's MediaStore on worker threads, then stops the service. Each
 * start command passes its intent extras to a new CommitThread. The threads take the service's
 * monitor in turn, copy their extras into mExtras and run commit, which checks up to three keyed
 * actions and hands them to MediaStoreImmediateUpdater. After each commit the thread messages
 * CommitHandler, which clears pending messages and calls stopSelf; onDestroy then sends a local
 * stop broadcast.
 */
package jp.co.cytenex.traxcore.sync.ms;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.db.domain.Playlist;
import jp.co.cytenex.traxcore.db.ms.MediaStoreImmediateUpdater;

public class MediaStoreCommitService extends Service {

    /**
     * These are the extras keys. An intent may carry any combination, and commit applies them in
     * the order: update, delete one, delete many.
     */
    public static final String UPDATE_PLAYLIST_AND_ITEMS = "update_playlist_and_items";
    public static final String DELETE_PLAYLIST = "delete_playlist";
    public static final String DELETE_PLAYLISTS = "delete_playlists";

    private static final Logger log = new Logger(MediaStoreCommitService.class.getSimpleName(), true);

    private CommitHandler mHandler;
    private Bundle mExtras;

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new CommitHandler(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            // A null intent arrives when the system restarts the sticky service without a pending
            // command, and nothing is committed then.
            return START_NOT_STICKY;
        }

        // Each start hands its own extras to its worker thread, so a later start does not
        // replace the extras of an earlier one.
        CommitThread thread = new CommitThread(intent.getExtras());
        thread.setPriority(Thread.NORM_PRIORITY);
        thread.start();

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("jp.co.cytenex.traxcore.sync.ContentService.SYNC_TASK_STOPPED_ACTION"));

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Reads mExtras, so it must run while holding the service monitor, as CommitThread does; each
     * key is checked on its own.
     */
    private void commit() {
        if (mExtras.containsKey(UPDATE_PLAYLIST_AND_ITEMS)) {
            Playlist playlist = mExtras.getParcelable(UPDATE_PLAYLIST_AND_ITEMS);
            new MediaStoreImmediateUpdater(this).updatePlaylistWithItems(playlist);
        }

        if (mExtras.containsKey(DELETE_PLAYLIST)) {
            Playlist playlist = mExtras.getParcelable(DELETE_PLAYLIST);
            new MediaStoreImmediateUpdater(this).deletePlaylist(playlist);
        }

        if (mExtras.containsKey(DELETE_PLAYLISTS)) {
            ArrayList<Playlist> playlistList = mExtras.getParcelableArrayList(DELETE_PLAYLISTS);
            new MediaStoreImmediateUpdater(this).deletePlaylists(playlistList);
        }
    }


    /**
     * Created in onCreate, so its messages run on the main thread. The weak reference keeps a
     * queued message from holding the service.
     */
    static class CommitHandler extends Handler {
        WeakReference<Service> mService;

        CommitHandler(Service service) {
            mService = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            log.d("Commit thread message handled...");
            // Clears any other queued stop messages before stopping, so this message makes a
            // single stopSelf call.
            removeCallbacksAndMessages(null);
            mService.get().stopSelf();
        }
    }

    private class CommitThread extends Thread {
        private final Bundle mThreadExtras;

        CommitThread(Bundle extras) {
            mThreadExtras = extras;
        }

        @Override
        public void run() {
            // Locking on the service makes concurrent commits run one at a time, so one thread's
            // extras are not replaced while another commit reads them.
            synchronized (MediaStoreCommitService.this) {
                mExtras = mThreadExtras;
                commit();
            }
            mHandler.sendEmptyMessage(0);
        }
    }
}
