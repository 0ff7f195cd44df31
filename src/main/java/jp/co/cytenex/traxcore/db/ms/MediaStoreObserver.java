/*
 * Detects MediaStore changes only by comparing the current media count with a count kept in a
 * static field, and starts a ContentService sync when they differ. Because that count is static,
 * all instances and all runSyncIfChanged calls share it.
 */
package jp.co.cytenex.traxcore.db.ms;

import android.content.Context;

import jp.co.cytenex.traxcore.db.dao.ms.MediaMsDao;
import jp.co.cytenex.traxcore.sync.ContentService;

/**
 * To provide observer behaviour for files in MediaStore.
 */
public class MediaStoreObserver {

    private static long sMediaCounter = 0;

    private static long sAlbumArtCounter = 0;

    private final Context mContext;

    public MediaStoreObserver(Context context) {
        mContext = context;
    }

    public static void runSyncIfChanged(Context context) {
        MediaStoreObserver observer = new MediaStoreObserver(context);
        if (observer.isChanged()) {
            ContentService.startSync(context, "jp.co.cytenex.traxcore.sync.ContentService.SYNC_MEDIASTORE_ACTION");
        }
    }

    public boolean isChanged() {
        boolean changed = false;

        long mediaCount = MediaMsDao.getMediaCount(mContext.getContentResolver());
        // The stored count starts at 0, so with 5 media the first call stores 5 and returns true,
        // and a second call that still sees 5 returns false.
        if (mediaCount != sMediaCounter) {
            sMediaCounter = mediaCount;
            changed = true;
        }

        return changed;
    }

}
