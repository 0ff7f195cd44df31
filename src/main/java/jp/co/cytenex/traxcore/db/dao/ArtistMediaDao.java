/*
 * Reads the media rows linked to one artist through ArtistsStore.Media.getContentUri(artistId). It
 * returns them as a CursorLoader for the UI, as a positioned Cursor, or as lists of ids or Media
 * objects. The list and boolean methods pass a TransactionCallback to Dao.loadInDbThread, and its
 * run() calls a private Unsafe variant that runs the query and closes its cursor in a finally
 * block. Except for the null-album check, every query combines SqlHelper.inMusic(null) with an
 * album NOT LIKE filter built from the R.string.chaku_album resource, so those queries all see the
 * same set of rows.
 */
package jp.co.cytenex.traxcore.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.List;

import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.db.DbUtils;
import jp.co.cytenex.traxcore.db.SqlHelper;
import jp.co.cytenex.traxcore.db.TransactionManager;
import jp.co.cytenex.traxcore.db.domain.Artist;
import jp.co.cytenex.traxcore.db.domain.Media;
import jp.co.cytenex.traxcore.db.store.ArtistsStore;
import jp.co.cytenex.traxcore.db.store.MediaStore;

public class ArtistMediaDao extends Dao {

    /**
     * Builds the loader on the read-only form of the artist's media URI, with no selection
     * arguments and no sort order, so rows come in the provider's default order.
     */
    public static Loader<Cursor> getCursorLoader(Context context, Artist artist, MediaDao.MediaProjection projection) {
        final Uri uri = ArtistsStore.Media.getContentUri(artist.getId());

        return new CursorLoader(context,
                DbUtils.convertToReadOnlyUri(uri),
                projection.getProjectionStringArray(),
                SqlHelper.inMusic(null) + " AND album NOT LIKE '" + context.getString(R.string.chaku_album) + "'",
                null,
                null
        );
    }

    /**
     * Returns the _id of each matching track; an artist with no matching tracks yields an empty
     * list, not null.
     */
    public static List<Long> getMediaIds(final Context context, final long artistId) {
        return loadInDbThread(context, new TransactionManager.TransactionCallback<List<Long>>() {
            @Override
            public List<Long> run() {
                return getMediaIdsUnsafe(context, artistId);
            }
        });
    }

    /**
     * The code treats a null from Dao.moveToFirst as no rows, so the null check comes before the
     * column lookup. The do-while reads the first row before calling moveToNext because
     * moveToFirst has already positioned the cursor there.
     */
    private static List<Long> getMediaIdsUnsafe(Context context, long artistId) {
        final List<Long> result = new ArrayList<Long>();

        Cursor cursor = null;
        try {
            final Uri uri = ArtistsStore.Media.getContentUri(artistId);

            cursor = context.getContentResolver().query(
                    uri,
                    ArtistMediaDao.ArtistMediaProjection.ARTIST_MEDIA_PROJECTION.getProjectionStringArray(),
                    SqlHelper.inMusic(null) + " AND album NOT LIKE '" + context.getString(R.string.chaku_album) + "'",
                    null,
                    null
            );
            cursor = Dao.moveToFirst(cursor);

            if (cursor == null) {
                return result;
            }

            // Looked up by name once, outside the loop, because the index is the same for every
            // row.
            final int idIndex = cursor.getColumnIndex(BaseColumns._ID);

            do {
                final long id = cursor.getLong(idIndex);
                result.add(id);
            } while (cursor.moveToNext());
        } finally {
            closeCursor(cursor);
        }

        return result;
    }

    /**
     * Answers whether the artist has at least one item of the given type whose album_id is NULL;
     * only the existence of a row matters, so just the id column is requested.
     */
    public static boolean loadAllWithNullAlbum(final Context context,
            final MediaStore.ItemType itemType,
            final long artistId) {
        return loadInDbThread(context, new TransactionManager.TransactionCallback<Boolean>() {
            @Override
            public Boolean run() {
                return loadAllWithNullAlbumUnsafe(context, itemType, artistId);
            }
        });
    }

    private static Boolean loadAllWithNullAlbumUnsafe(Context context,
            MediaStore.ItemType itemType,
            long artistId) {
        Cursor cursor = null;

        try {
            final Uri uri = ArtistsStore.Media.getContentUri(artistId);

            // Unlike the other queries here, this one applies no music or album-name filter, only
            // the null album and the type, which is passed as a string selection argument.
            cursor = context.getContentResolver().query(
                    uri,
                    MediaDao.MediaProjection.ID_PROJECTION.getProjectionStringArray(),
                    "album_id IS NULL AND type=?",
                    new String[]{itemType.get() + ""},
                    null
            );
            cursor = Dao.moveToFirst(cursor);

            if (cursor == null) { // there are no tracks with null album
                return false;
            }

            return true;
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Runs on the calling thread without loadInDbThread; the returned cursor stays open and the
     * caller must close it, and null means there were no rows.
     */
    public static Cursor loadCursorMedia(Context context, long artistId, MediaDao.MediaProjection projection) {
        // query the artist's tracks and move to the first row
        Cursor cursor = context.getContentResolver().query(
                ArtistsStore.Media.getContentUri(artistId),
                projection.getProjectionStringArray(),
                SqlHelper.inMusic(null) + " AND album NOT LIKE '" + context.getString(R.string.chaku_album) + "'",
                null,
                null
        );

        cursor = Dao.moveToFirst(cursor);

        return cursor;
    }

    public static List<Media> loadMedia(final Context context, final long artistId) {
        return loadInDbThread(context, new TransactionManager.TransactionCallback<List<Media>>() {
            @Override
            public List<Media> run() {
                return loadMediaUnsafe(context, artistId);
            }
        });
    }

    /**
     * Fills a list of full Media objects for the artist, using EVERYTHING_PROJECTION so that the
     * Media constructor finds all the columns it reads.
     */
    private static List<Media> loadMediaUnsafe(Context context, long artistId) {
        final List<Media> result = new ArrayList<Media>();

        Cursor cursor = null;
        try {
            final MediaDao.MediaProjection projection = MediaDao.MediaProjection.EVERYTHING_PROJECTION;

            cursor = loadCursorMedia(context, artistId, projection);

            if (cursor == null) {
                return result;
            }

            // The column indexes are computed once from the cursor and projection and shared by
            // each Media built in the loop.
            final Media.MediaIndexes indexes = new Media.MediaIndexes(cursor, projection);

            do {
                final Media item = new Media(cursor, indexes);

                result.add(item);
            } while (cursor.moveToNext());
        } finally {
            closeCursor(cursor);
        }

        return result;
    }

    /**
     * Projection used by getMediaIds, limited to the _id column.
     */
    public static enum ArtistMediaProjection implements Dao.IDatabaseProjection {
        ARTIST_MEDIA_PROJECTION;

        @Override
        public String[] getProjectionStringArray() {
            switch (this) {
                case ARTIST_MEDIA_PROJECTION:
                    return new String[]{BaseColumns._ID};
            }

            return null;
        }
    }
}
