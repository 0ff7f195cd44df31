/*
 * Reads and writes the links between genres and media items. Lookups either query the media URI of
 * a single genre, filtered by SqlHelper.inMusic, or query the media_genres_map table directly.
 * Each public method runs its private Unsafe variant through loadInDbThread, and each Unsafe
 * variant closes its cursor in a finally block. Row lists are read with a do/while loop, so the
 * cursor from loadCursor must already sit on its first row, with null meaning there are no rows.
 */
package jp.co.cytenex.traxcore.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.List;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.db.DbUtils;
import jp.co.cytenex.traxcore.db.SqlHelper;
import jp.co.cytenex.traxcore.db.TransactionManager;
import jp.co.cytenex.traxcore.db.domain.Genre;
import jp.co.cytenex.traxcore.db.domain.Media;
import jp.co.cytenex.traxcore.db.store.GenresStore;
import jp.co.cytenex.traxcore.db.store.MediaStore;

public class GenreMediaDao extends Dao {

    private static final Logger log = new Logger(GenreMediaDao.class.getSimpleName(), true);

    /**
     * GENRE_MEDIA_MAP_PROJECTION reads the pair of ids from a mapping row.
     * GENRE_MEDIA_ID_PROJECTION reads the row's own _id with its genre_id.
     */
    public enum GenreMediaProjection implements IDatabaseProjection {
        GENRE_MEDIA_MAP_PROJECTION, GENRE_MEDIA_ID_PROJECTION;

        @Override
        public String[] getProjectionStringArray() {
            switch (this) {
                case GENRE_MEDIA_MAP_PROJECTION:
                    return new String[]{
                            "media_id",
                            "genre_id"
                    };
                case GENRE_MEDIA_ID_PROJECTION:
                    return new String[]{
                            "_id",
                            "genre_id"
                    };
            }

            return null;
        }
    }

    public static List<Long> getMediaIds(final Context c, final long genreId) {
        return loadInDbThread(c, new TransactionManager.TransactionCallback<List<Long>>() {
            @Override
            public List<Long> run() {
                // Returns the ids of the music media linked to the genre, or an empty list when
                // there are none.
                return getMediaIdsUnsafe(c, genreId);
            }
        });
    }

    private static List<Long> getMediaIdsUnsafe(final Context c, final long genreId) {
        Cursor cursor = null;
        final List<Long> mediaIds = new ArrayList<>();
        try {
            cursor = loadCursor(c, genreId, MediaDao.MediaProjection.ID_PROJECTION);
            if (cursor == null)
                return mediaIds;

            // The do/while reads the current row before it advances, so the first row is not
            // skipped.
            do {
                mediaIds.add(Media.getId(cursor));
            } while (cursor.moveToNext());
        } finally {
            closeCursor(cursor);
        }

        return mediaIds;
    }

    public static void insertGenreMedia(Context c, long genreId, long mediaId) {
        final ContentValues cv = new ContentValues();
        cv.put("media_id", mediaId);
        cv.put("genre_id", genreId);
        // The row goes to the media URI of the given genre, and genre_id is also sent in the
        // values.
        c.getContentResolver().insert(GenresStore.Media.getContentUri(genreId), cv);
        log.d("Map genreMeida: " + genreId + "," + mediaId);
    }

    public static boolean isMaped(final Context c, final Long genreId, final Long mediaId) {
        return loadInDbThread(c, new TransactionManager.TransactionCallback<Boolean>() {
            @Override
            public Boolean run() {
                // True when at least one mapping row links this genre to this media item.
                return isMapedUnsafe(c, genreId, mediaId);
            }
        });
    }

    private static boolean isMapedUnsafe(Context c, Long genreId, Long mediaId) {
        Cursor cursor = null;
        boolean isMaped = false;
        try {
            // Reads the mapping table directly. Both ids are passed as strings through
            // String.valueOf.
            cursor = directQuery(c,
                    "SELECT media_id, genre_id FROM  media_genres_map WHERE genre_id=? AND media_id=?",
                    new String[]{
                            String.valueOf(genreId),
                            String.valueOf(mediaId)
                    });

            // moveToFirst succeeds only when the query returned a row, so an empty or null cursor
            // gives false.
            isMaped = cursor != null && cursor.moveToFirst();
            if (!isMaped)
                log.d("GenreMedia: " + genreId + "," + mediaId + " is not mapped!");
        } finally {
            closeCursor(cursor);
        }

        return isMaped;
    }

    /**
     * genreId must be non-null, because it is unboxed into the long parameter of the Unsafe
     * variant.
     */
    public static boolean loadAllWithNullAlbum(final Context c, final MediaStore.ItemType itemType, final Long genreId) {
        return loadInDbThread(c, new TransactionManager.TransactionCallback<Boolean>() {
            @Override
            public Boolean run() {
                return loadAllWithNullAlbumUnsafe(c, itemType, genreId);
            }
        });
    }
    private static Boolean loadAllWithNullAlbumUnsafe(Context c, MediaStore.ItemType itemType, long genreId) {
        Cursor cursor = null;
        try {
            // Fetches only ids, because the answer depends on whether any row exists. A row
            // matches when it has no album and the given item type.
            cursor = c.getContentResolver().query(
                    GenresStore.Media.getContentUri(genreId),
                    MediaDao.MediaProjection.ID_PROJECTION.getProjectionStringArray(),
                    "album_id IS NULL AND type=?",
                    new String[]{
                            itemType.get() + ""
                    },
                    null
            );

            // moveToFirst is applied to the cursor already assigned, so the finally block still
            // closes it if this call throws.
            cursor = moveToFirst(cursor);
            return cursor != null;
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * projection must be non-null, because its array is read here. The caller's projection picks
     * the columns, and SqlHelper.inMusic supplies the filter.
     */
    public static Cursor loadCursor(Context c, long genreId, MediaDao.MediaProjection projection) {
        return moveToFirst(c.getContentResolver().query(
                GenresStore.Media.getContentUri(genreId),
                projection.getProjectionStringArray(),
                SqlHelper.inMusic(null),
                null,
                null
        ));
    }

    /**
     * genre must have a non-null id, because that id builds the media URI that the loader reads in
     * read-only form.
     */
    public static Loader<Cursor> loadCursorLoader(final Context c, final Genre genre, final MediaDao.MediaProjection mediaProjection) {
        return new CursorLoader(
                c,
                DbUtils.convertToReadOnlyUri(GenresStore.Media.getContentUri(genre.getId())),
                mediaProjection.getProjectionStringArray(),
                SqlHelper.inMusic(null),
                null,
                null
        );
    }

    public static List<Media> loadMedia(Context c, long genreId) {
        return loadInDbThread(c, new TransactionManager.TransactionCallback<List<Media>>() {
            @Override
            public List<Media> run() {
                return loadMediaUnsafe(c, genreId);
            }
        });
    }

    private static List<Media> loadMediaUnsafe(final Context c, final long genreId) {
        Cursor cursor = null;
        final List<Media> mediaList = new ArrayList<>();
        try {
            cursor = loadCursor(c, genreId, MediaDao.MediaProjection.EVERYTHING_PROJECTION);
            if (cursor == null)
                return mediaList;

            do {
                // The same projection is passed to the Media constructor, so it reads the columns
                // this query returned.
                mediaList.add(new Media(cursor, MediaDao.MediaProjection.EVERYTHING_PROJECTION));
            } while (cursor.moveToNext());
        } finally {
            closeCursor(cursor);
        }

        return mediaList;
    }

}
