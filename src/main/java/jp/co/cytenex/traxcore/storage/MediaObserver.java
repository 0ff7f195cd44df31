/*
 * Watches a storage root recursively for file changes and starts a media-store sync through
 * ContentService once changes to supported media files or the media provider's album-art cache
 * settle or have gone on too long. Events feed a two-timer debounce on SyncHandler: a FORCE
 * message fires 20 s after the first change and an IDLE message fires 5 s after the latest. Before
 * the sync starts, the service's observers are stopped.
 */
package jp.co.cytenex.traxcore.storage;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.sync.ContentService;

public class MediaObserver extends RecursiveFileObserver {

    static class SyncHandler extends Handler {
        WeakReference<StorageObserverService> mService;

        SyncHandler(StorageObserverService service) {
            mService = new WeakReference<StorageObserverService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            log.d("Media change - starting sync...");
            // Whichever of FORCE or IDLE fires first clears the other, so one burst of changes
            // starts a single sync.
            removeCallbacksAndMessages(null);
            StorageObserverService service = mService.get();
            // The service is held weakly; if it has been collected, no sync starts.
            if (service == null)
                return;
            service.stopObservers();
            ContentService.startSync(service,
                    "jp.co.cytenex.traxcore.sync.ContentService.SYNC_MEDIASTORE_ACTION");
        };
    };

    private static final Logger log = new Logger(MediaObserver.class
            .getSimpleName(), true);

    private static final long FORCE_DELAY = 20 * 1000;
    private static final long IDLE_DELAY = 5 * 1000;

    private static final int FORCE = 1;
    private static final int IDLE = 2;

    private static final String MEDIAPROVIDER_ALBUMART_CACHE_PATH = "Android/data/com.android.providers.media/albumthumbs";

    private final SyncHandler mHandler;

    public MediaObserver(StorageObserverService service, Storage storage) {
        super(storage.getRootDir(), RecursiveFileObserver.CHANGES_ONLY);
        mHandler = new SyncHandler(service);
    }

    private boolean isAlbumArtCacheFile(String path) {
        return path.toLowerCase().contains(
                MEDIAPROVIDER_ALBUMART_CACHE_PATH.toLowerCase());
    }

    @Override
    public void onEvent(int event, String path) {
        // Events whose path ends with "/null" are dropped without scheduling anything.
        if (path.endsWith("/null"))
            return;

        if (isAlbumArtCacheFile(path))
            log.d("Album artwork cache file event: " + event
                    + ", file: " + path);
        else if (SupportedFormatHelper.isSupportedFile(path))
            log.d("Media change file event: " + event + ", file: "
                    + path);
        else
            return;

        // FORCE is only posted when none is pending, so changes arriving every 2 s still trigger a
        // sync 20 s after the first event.
        if (!mHandler.hasMessages(FORCE)) {
            mHandler.sendMessageDelayed(mHandler.obtainMessage(FORCE),
                    FORCE_DELAY);
        }

        // IDLE is re-armed on every event: events at 0 s, 3 s and 6 s make IDLE fire at 11 s.
        mHandler.removeMessages(IDLE);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(IDLE), IDLE_DELAY);
    }

}
