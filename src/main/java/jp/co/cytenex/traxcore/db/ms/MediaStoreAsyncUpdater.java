/*
 * Overrides only the two playlist-with-items operations, queueing each on a task manager and
 * returning at once. Delete, insertPlaylist and updatePlaylist are inherited unchanged and still
 * run on the caller's thread.
 */
package jp.co.cytenex.traxcore.db.ms;

import android.content.Context;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.common.SimpleAsyncTaskManager;
import jp.co.cytenex.traxcore.db.domain.Playlist;

/**
 * Wrapper for {@link MediaStoreImmediateUpdater}, which executes updates
 * in a separate background task. Allows to return immediately from db-interaction
 * calling without lags.
 */
public class MediaStoreAsyncUpdater extends MediaStoreImmediateUpdater {

    private static Logger log = new Logger(MediaStoreAsyncUpdater.class.getSimpleName(), true);

    /**
     * Static, so every instance queues onto one shared task manager.
     */
    private static SimpleAsyncTaskManager sTaskManager = new SimpleAsyncTaskManager();

    public MediaStoreAsyncUpdater(Context context) {
        super(context);
    }

    @Override
    public void insertPlaylistWithItems(final Playlist playlist) {
        // The playlist is captured by reference, so changes the caller makes before the task runs
        // are seen by the task.
        sTaskManager.add(new Runnable() {
            @Override
            public void run() {
                // The qualified super call reaches the immediate implementation; calling the plain
                // method here would queue another task instead of doing the work.
                MediaStoreAsyncUpdater.super.insertPlaylistWithItems(playlist);
            }
        });
    }

    @Override
    public void updatePlaylistWithItems(final Playlist playlist) {
        sTaskManager.add(new Runnable() {
            @Override
            public void run() {
                MediaStoreAsyncUpdater.super.updatePlaylistWithItems(playlist);
            }
        });
    }
}
