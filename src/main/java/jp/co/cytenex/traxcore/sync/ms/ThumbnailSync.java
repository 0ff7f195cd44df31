/*
 * Reconciles the thumbnail records of one video between the app's thumbnail table and MediaStore.
 * sync() loads both sets for the video, joins the local _MS_ID column against MediaStore _id, and
 * dispatches each row. A local-only row is deleted when its file no longer exists. A
 * MediaStore-only row whose file exists replaces any thumbnail the app created itself, and is then
 * inserted or linked by path. Rows present in both are left unchanged. The index fields are built
 * on the first sync and reused after that, so each call assumes the same column layout.
 */
package jp.co.cytenex.traxcore.sync.ms;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.db.DbUtils;
import jp.co.cytenex.traxcore.db.FixedCursorJoiner;
import jp.co.cytenex.traxcore.db.dao.Dao;
import jp.co.cytenex.traxcore.db.dao.ThumbnailDao;
import jp.co.cytenex.traxcore.db.dao.ms.ThumbnailMsDao;
import jp.co.cytenex.traxcore.db.domain.BaseObject;
import jp.co.cytenex.traxcore.db.domain.Thumbnail;
import jp.co.cytenex.traxcore.db.domain.ms.ThumbnailMs;
import jp.co.cytenex.traxcore.storage.StorageUtils;

public class ThumbnailSync {

    private final Logger log = new Logger(ThumbnailSync.class.getSimpleName(), true);

    /**
     * Package-private and kept across sync calls, so they are resolved only once per instance.
     */
    Thumbnail.ThumbnailIndexes thumbnailIndexes;
    ThumbnailMs.ThumbnailMsIndexes thumbnailMsIndexes;

    private Cursor thumbnailCursor;
    private Cursor thumbnailMsCursor;

    private final Context context;
    private final ContentResolver contentResolver;

    public ThumbnailSync(Context context, ContentResolver contentResolver) {
        this.context = context;
        this.contentResolver = contentResolver;
    }


    private void inBothDatabases() {


    }

    private void inMediaMonkeyOnly()  {

        log.i("Thumbnail in MediaMonkey database only.");

        Thumbnail thumbnail = new Thumbnail(thumbnailCursor, thumbnailIndexes);

        // Local paths are stored without the storage prefix, so it is added back before the
        // existence check. Only the row is deleted, not a file.
        if(!StorageUtils.mediaFileExists(DbUtils.appendStorageToPath(thumbnail.getData()))) {
            ThumbnailDao.delete(contentResolver, thumbnail.getId());
        }



    }

    private void inMediaStoreOnly(long videoId) {

        log.i("Thumbnail in MediaStore database only.");
        ThumbnailMs thumbnailMs = new ThumbnailMs(thumbnailMsCursor, thumbnailMsIndexes);

        if(StorageUtils.mediaFileExists(thumbnailMs.getData())) {
            // Clears an app-created thumbnail (msId 0) before the MediaStore one is recorded for
            // this video.
            deleteCreatedThumbnailIfExist(videoId);
            log.i("ThumbnailMs data:" + thumbnailMs.getData());
            // Looked up by the path with the storage prefix removed, the same form local rows use.
            BaseObject thumbnailByData = ThumbnailDao.getThumbnail(contentResolver, DbUtils.removeStorageFromPath(thumbnailMs.getData()));
            if(thumbnailByData == null) {
                Thumbnail thumbnail = new Thumbnail();
                thumbnail.fill(thumbnailMs);
                thumbnail.setVideoId(videoId);

                ThumbnailDao.insert(contentResolver, thumbnail.toContentValues());
            } else {
                // An existing row with this path only gets its _ms_id set, which links it so later
                // joins see it in both tables.
                ContentValues cv = new ContentValues();
                cv.put("_ms_id", thumbnailMs.getId());
                ThumbnailDao.update(contentResolver, thumbnailByData.getId(), cv);
            }
        } else {
            log.w("Thumbnail file from MS does not exist!");
        }



    }

    public void deleteCreatedThumbnailIfExist(long videoId) {
        Thumbnail thumbnail = ThumbnailDao.getThumbnailByVideo(contentResolver, videoId);
        if(thumbnail != null) {
            // Acts only on thumbnails with msId 0 whose file exists. The file and then the row are
            // deleted. If the file is missing, the row is kept.
            if(thumbnail.getMsId() == 0) {
                if(StorageUtils.fileExists(thumbnail.getData())) {
                    StorageUtils.deleteFile(thumbnail.getData());
                    ThumbnailDao.delete(contentResolver, thumbnail.getId());
                }
            }
        }
    }

    public void sync(long videoMsId, long videoId) {
        try {
            // Both loads throw instead of returning no cursor. The finally block closes whichever
            // cursors were opened.
            thumbnailMsCursor = ThumbnailMsDao.loadByVideoOrThrow(contentResolver, videoMsId);
            thumbnailCursor = ThumbnailDao.loadByVideoOrThrow(contentResolver, videoId);

            // Built only when null, so later calls reuse indexes taken from the first cursors.
            if(thumbnailMsIndexes == null) {
                thumbnailMsIndexes = new ThumbnailMs.ThumbnailMsIndexes(thumbnailMsCursor);
            }
            if(thumbnailIndexes == null) {
                thumbnailIndexes = new Thumbnail.ThumbnailIndexes(thumbnailCursor);
            }



            for (FixedCursorJoiner.Result result : new FixedCursorJoiner(thumbnailCursor,
                    new String[] {"_MS_ID"},
                    thumbnailMsCursor,
                    new String[] {"_id"})) {
                switch (result){
                    case LEFT:
                        inMediaMonkeyOnly();
                        break;
                    case RIGHT:
                        inMediaStoreOnly(videoId);
                        break;
                    case BOTH:
                        inBothDatabases();
                        break;
                }
            }

        } finally {
            Dao.closeCursor(thumbnailMsCursor);
            Dao.closeCursor(thumbnailCursor);
        }
    }
}
