/*
 * Loads the media that belong to one album, or to no album, from the MediaStore content provider.
 * It returns them either as CursorLoaders for the UI or as lists of ids or Media objects. Each
 * public list method hands a callback to loadInDbThread, and the callback calls the matching
 * *Unsafe method, which the notes say must run in DbSafeThread. The unsafe methods query through
 * loadCursor, loadCursorUnknown or the resolver directly, then walk the cursor with a do-while.
 * That loop depends on moveToFirst having left the cursor on its first row. Every cursor is closed
 * in a finally block.
 */
package jp.co.cytenex.traxcore.db.dao;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.List;

import jp.co.cytenex.traxcore.db.DbUtils;
import jp.co.cytenex.traxcore.db.SqlHelper;
import jp.co.cytenex.traxcore.db.TransactionManager;
import jp.co.cytenex.traxcore.db.dao.MediaDao.MediaProjection;
import jp.co.cytenex.traxcore.db.domain.Album;
import jp.co.cytenex.traxcore.db.domain.BaseObject;
import jp.co.cytenex.traxcore.db.domain.Media;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.db.store.MediaStore.ItemType;

/**
 * Data access object class for getting media from/in album.
 */
public class AlbumMediaDao extends Dao {

    /**
     * Album id and item type are bound as selection arguments against the read-only form of the
     * content URI, and rows come back in ascending track order.
     */
    public static Loader<Cursor> getCursorLoader(Context context, Album album, ItemType type, MediaProjection projection) {
        return new CursorLoader(context,
                DbUtils.convertToReadOnlyUri(MediaStore.CONTENT_URI),
                projection.getProjectionStringArray(),
                "album_id=? AND type=?",
                new String[]{String.valueOf(album.getId()), String.valueOf(type.get())},
                "track ASC");
    }

    /**
     * The query runs inside loadInDbThread, so callers don't need to be on the DB thread
     * themselves.
     */
    public static List<Long> getMediaIds(final Context context, final long albumId) {
        return loadInDbThread(context, new TransactionManager.TransactionCallback<List<Long>>() {
            @Override
            public List<Long> run() {
                return getMediaIdsUnsafe(context, albumId);
            }
        });
    }

    // NOTE: You MUST call this method in DbSafeThread
    private static List<Long> getMediaIdsUnsafe(Context context, long albumId) {
        Cursor cursor = null;
        List<Long> mediaIds = new ArrayList<>();
        try {
            // Unlike loadCursor, this selection goes through SqlHelper.inMusic, and no sort order
            // is given.
            cursor = context.getContentResolver().query(MediaStore.CONTENT_URI,
                    MediaProjection.ALBUM_MEDIA_IDS_PROJECTION.getProjectionStringArray(),
                    SqlHelper.inMusic("album_id=?"), new String[]{albumId + ""}, null);
            // A null from moveToFirst ends with an empty list rather than null; otherwise the
            // do-while below reads the first row before advancing.
            cursor = moveToFirst(cursor);
            if (cursor == null) {
                return mediaIds;
            }
            Media.MediaIndexes indexes = new Media.MediaIndexes(cursor, MediaProjection.ALBUM_MEDIA_IDS_PROJECTION);
            do {
                mediaIds.add(BaseObject.getId(cursor, indexes));
            } while (cursor.moveToNext());
        } finally {
            // Runs on the early return too, so the cursor is released on every path.
            closeCursor(cursor);
        }
        return mediaIds;
    }

    /**
     * "IS NULL" is required because "album_id=?" can never match a NULL column in SQL, so this is
     * the only way to list album-less media of a type.
     */
    public static Loader<Cursor> getUnknownAlbumCursorLoader(Context context, ItemType type, MediaProjection projection) {
        return new CursorLoader(context,
                DbUtils.convertToReadOnlyUri(MediaStore.CONTENT_URI),
                projection.getProjectionStringArray(),
                "album_id IS NULL AND type=?",
                new String[]{type.get() + ""},
                "track ASC");
    }

    public static List<Media> load(final Context context, final long albumId, final MediaProjection projection) {
        return loadInDbThread(context, new TransactionManager.TransactionCallback<List<Media>>() {
            @Override
            public List<Media> run() {
                return loadUnsafe(context, albumId, projection);
            }
        });
    }

    /**
     * Sorting by "track,_id" keeps the order stable among rows that share a track number.
     */
    private static Cursor loadCursor(Context context, long albumId, MediaProjection projection) {
        Cursor cursor = context.getContentResolver().query(MediaStore.CONTENT_URI,
                MediaProjection.check(projection).getProjectionStringArray(),
                "album_id=?", new String[]{albumId + ""},
                "track,_id");
        return moveToFirst(cursor);
    }

    private static Cursor loadCursorUnknown(Context context, ItemType type, MediaProjection projection) {
        Cursor cursor = context.getContentResolver().query(MediaStore.CONTENT_URI,
                MediaProjection.check(projection).getProjectionStringArray(),
                "album_id IS NULL AND type=?", new String[]{type.get() + ""},
                "track,_id");
        return moveToFirst(cursor);
    }

    public static List<Media> loadUnknown(final Context context, final ItemType type, final MediaProjection projection) {
        return loadInDbThread(context, new TransactionManager.TransactionCallback<List<Media>>() {
            @Override
            public List<Media> run() {
                return loadUnknownUnsafe(context, type, projection);
            }
        });
    }

    /**
     * Returns null, not an empty list, when no rows match, unlike loadUnsafe, so callers of
     * loadUnknown must handle null.
     */
    protected static List<Media> loadUnknownUnsafe(Context context, ItemType type, MediaProjection projection) {
        Cursor cursor = null;
        try {
            cursor = loadCursorUnknown(context, type, projection);
            if (cursor == null) {
                return null;
            }
            List<Media> media = new ArrayList<>();
            // The column indexes are resolved once from the checked projection and reused for each
            // row's Media.
            Media.MediaIndexes indexes = new Media.MediaIndexes(cursor, MediaProjection.check(projection));
            do {
                media.add(new Media(cursor, indexes));
            } while (cursor.moveToNext());
            return media;
        } finally {
            closeCursor(cursor);
        }
    }

    // NOTE: You MUST call this method in DbSafeThread
    private static List<Media> loadUnsafe(Context context, long albumId, MediaProjection projection) {
        // The list is created before the query so that the no-rows path returns it empty.
        List<Media> medias = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = loadCursor(context, albumId, projection);
            if (cursor == null) {
                return medias;
            }
            // Must use the same checked projection as loadCursor so the indexes line up with the
            // cursor's columns.
            Media.MediaIndexes indexes = new Media.MediaIndexes(cursor, MediaProjection.check(projection));
            do {
                medias.add(new Media(cursor, indexes));
            } while (cursor.moveToNext());
        } finally {
            closeCursor(cursor);
        }
        return medias;
    }

}
