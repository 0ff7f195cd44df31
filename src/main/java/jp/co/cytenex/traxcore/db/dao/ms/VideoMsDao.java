/*
 * Queries the platform's external video media store through a ContentResolver and returns cursors
 * or VideoMs objects. The by-id and by-path lookups each select on one column with a bound
 * argument and pass the cursor through moveToFirst before returning it. loadMedia wraps either
 * lookup, builds a VideoMs from the cursor and closes the cursor in a finally block, so its
 * callers never hold a cursor. loadAll hands back an _id-ordered cursor over every video row,
 * which the caller then owns.
 */
package jp.co.cytenex.traxcore.db.dao.ms;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.db.dao.Dao;
import jp.co.cytenex.traxcore.db.domain.ms.VideoMs;

/**
 * VideoMsテーブルへアクセス
 */
public class VideoMsDao extends Dao {
    /**
     * Only used by loadAllOrThrow, which hands it to synchroInitMs.
     */
    private static final Logger log = new Logger(VideoMsDao.class.getSimpleName(), true);

    /**
     * 使用カラム一覧
     * サムネイル
     */
    public static String[] thumbColumns = new String[]{
            MediaStore.Video.Thumbnails.DATA,
            MediaStore.Video.Thumbnails.VIDEO_ID,
    };

    /**
     * 使用カラム一覧
     * メディア
     */
    public static String[] mediaColumns = new String[]{
            BaseColumns._ID,
            MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.TITLE,
            MediaStore.MediaColumns.MIME_TYPE,
    };

    public static Cursor loadAll(ContentResolver contentResolver) {
        Cursor c = loadCursorAll(contentResolver);
        return moveToFirst(c);
    }

    @Deprecated
    public static Cursor loadAllOrThrow(ContentResolver contentResolver) {
        Cursor c = loadCursorAll(contentResolver);
        synchroInitMs(c, log, "media");
        return c;
    }

    private static Cursor loadCursor(ContentResolver contentResolver,
                                     Long id) {
        Uri contentUri = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String selection = MediaStore.MediaColumns._ID + "=?";
        String[] selectionArgs = new String[]{String.valueOf(id)};
        // A null projection asks the provider for every column, so thumbColumns and mediaColumns
        // play no part in this query; the id is bound as text through selectionArgs rather than
        // joined into the selection string.
        Cursor c = contentResolver.query(contentUri, null, selection, selectionArgs, null);
        return moveToFirst(c);
    }

    public static Cursor loadCursor(ContentResolver contentResolver,
                                    String path) {
        Uri contentUri = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        // Equality on the DATA column, so only a row whose stored path matches this string exactly
        // is returned.
        String selection = MediaStore.MediaColumns.DATA + "=?";
        String[] selectionArgs = new String[]{path};
        Cursor c = contentResolver.query(contentUri, null, selection, selectionArgs, null);
        return moveToFirst(c);
    }

    private static Cursor loadCursorAll(ContentResolver contentResolver) {
        Uri contentUri = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String selection = null;
        String[] selectionArgs = null;
        // Ascending _id gives callers a stable row order across calls; with no selection every
        // external video row is included.
        String orderBy = MediaStore.MediaColumns._ID + " ASC";
        return contentResolver.query(contentUri, null, selection, selectionArgs, orderBy);
    }

    public static VideoMs loadMedia(ContentResolver contentResolver,
                                    Long id) {
        Cursor c = null;
        try {
            c = loadCursor(contentResolver, id);
            // ContentResolver.query can return null, so the null check runs before VideoMs touches
            // the cursor.
            if (c == null)
                return null;
            return new VideoMs(c);
        } finally {
            // Runs on both return paths, so closeCursor is reached even when c is null; the
            // VideoMs built above must not depend on the cursor after this point.
            VideoMsDao.closeCursor(c);
        }
    }

    public static VideoMs loadMedia(ContentResolver contentResolver,
                                    String path) {
        Cursor c = null;
        try {
            c = loadCursor(contentResolver, path);
            if (c == null)
                return null;
            return new VideoMs(c);
        } finally {
            VideoMsDao.closeCursor(c);
        }
    }
}
