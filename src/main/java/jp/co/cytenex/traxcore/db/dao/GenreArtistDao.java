/*
 * Serves the artists, albums and media found under one genre, addressed by GenresStore URIs keyed
 * by genre, artist and album ids. CursorLoader factories build read-only URIs for UI loading and
 * pass each projection through its check method. The synchronous loadCursor methods query the
 * plain URIs and return a cursor on its first row, or null when it is empty. Private Unsafe
 * methods turn those cursors into Media lists or a flag and close them, and public wrappers run
 * them on the database thread through loadInDbThread.
 */
package jp.co.cytenex.traxcore.db.dao;

import android.content.Context;
import android.database.Cursor;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.List;

import jp.co.cytenex.traxcore.db.DbUtils;
import jp.co.cytenex.traxcore.db.SqlHelper;
import jp.co.cytenex.traxcore.db.TransactionManager;
import jp.co.cytenex.traxcore.db.domain.Genre;
import jp.co.cytenex.traxcore.db.domain.Media;
import jp.co.cytenex.traxcore.db.store.GenresStore;
import jp.co.cytenex.traxcore.db.store.MediaStore;

public class GenreArtistDao extends Dao {
    
    /**
     * Lists the genre's artists with no selection and in the provider's default order; the
     * projection goes through ArtistProjection.check before use.
     */
    public static Loader<Cursor> getCursorLoader(FragmentActivity activity
            , long genreId, ArtistDao.ArtistProjection projection) {
        return new CursorLoader(activity
                , DbUtils.convertToReadOnlyUri(GenresStore.Artists.getContentUri(genreId))
                , ArtistDao.ArtistProjection.check(projection).getProjectionStringArray()
                , null  // Selection
                , null  // Selection args (none).
                , null); // Sort
    }

    public static Loader<Cursor> getCursorLoader(FragmentActivity activity
            , Genre genre, ArtistDao.ArtistProjection projection) {
        // Convenience overload that only unwraps the genre id.
        return getCursorLoader(activity, genre.getId(), projection);
    }

    public static Loader<Cursor> getAlbumMediaCursorLoader(
            FragmentActivity activity
            , long genreId
            , long artistId
            , long albumId
            , MediaDao.MediaProjection projection) {
        // Media of one album by one artist within the genre, filtered by the SqlHelper.inMusic
        // selection and ordered by ascending track.
        return new CursorLoader(activity
                , DbUtils.convertToReadOnlyUri(GenresStore.Artists.Albums.Media.getContentUri(genreId, artistId, albumId))
                , MediaDao.MediaProjection.check(projection).getProjectionStringArray()
                , SqlHelper.inMusic(null)   // Selection
                , null   // Selection args (none).
                , "track ASC"); // Sort
    }

    public static Loader<Cursor> getMediaCursorLoader(
            FragmentActivity activity
            , long genreId
            , long artistId
            , MediaDao.MediaProjection projection) {
        // Same as the album variant but spans every album of the artist in the genre, with no sort
        // order.
        return new CursorLoader(activity
                , DbUtils.convertToReadOnlyUri(GenresStore.Artists.Media.getContentUri(genreId, artistId))
                , MediaDao.MediaProjection.check(projection).getProjectionStringArray()
                , SqlHelper.inMusic(null)   // Selection
                , null         // Selection args (none).
                , null); // Sort order.
    }

    public static Loader<Cursor> getUnknownAlbumMediaCursorLoader(
            FragmentActivity activity
            , long genreId
            , long artistId
            , MediaStore.ItemType itemType
            , MediaDao.MediaProjection projection) {
        // Selects the artist's items that have no album and whose type matches. The item type
        // value is turned into a string by concatenation, so it is bound as a text argument.
        return new CursorLoader(activity
                , DbUtils.convertToReadOnlyUri(GenresStore.Artists.Media.getContentUri(genreId, artistId))
                , MediaDao.MediaProjection.check(projection).getProjectionStringArray()
                , "album_id IS NULL AND type=?"
                , new String[]{itemType.get() + ""}
                , "track ASC"); // Sort
    }

    public static Loader<Cursor> getAlbumsCursorLoader(FragmentActivity activity
            , long genreId, long artistId
            , AlbumDao.AlbumProjection projection) {
        // Albums of one artist inside the genre, read-only, unfiltered and unsorted.
        return new CursorLoader(activity
                , DbUtils.convertToReadOnlyUri(GenresStore.Artists.Albums.getContentUri(genreId, artistId))
                , AlbumDao.AlbumProjection.check(projection).getProjectionStringArray()
                , null  // Selection
                , null  // Selection args (none).
                , null); // Sort
    }

    private static List<Media> loadAlbumMediaUnsafe(Context context
            , long genreId, long artistId, long albumId) {
        List<Media> media = new ArrayList<>();
        Cursor cursor = null;
        try {
            // loadCursor leaves the cursor on its first row, or returns null when the query yields
            // nothing.
            cursor = loadCursor(context, genreId, artistId, albumId
                    , MediaDao.MediaProjection.EVERYTHING_PROJECTION);
            Media.MediaIndexes mediaIndexes = new Media.MediaIndexes(cursor
                    , MediaDao.MediaProjection.EVERYTHING_PROJECTION);
            // A null cursor means no rows, so the empty list is returned; the finally block still
            // runs, and closeCursor skips null.
            if (cursor == null) {
                return media;
            }
            // The do-while reads the current (first) row before advancing, so no row is skipped;
            // the finally clause closes the cursor even if a Media constructor throws.
            do {
                media.add(new Media(cursor, mediaIndexes));
            } while (cursor.moveToNext());
        } finally {
            closeCursor(cursor);
        }
        return media;
    }

    private static List<Media> loadMediaUnsafe(Context context
            , long genreId, long artistId) {
        List<Media> media = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Queries all of the artist's media in the genre rather than a single album; otherwise
            // it follows the same read-and-close pattern as loadAlbumMediaUnsafe.
            cursor = loadCursor(context, genreId, artistId
                    , MediaDao.MediaProjection.EVERYTHING_PROJECTION);
            Media.MediaIndexes mediaIndexes = new Media.MediaIndexes(cursor
                    , MediaDao.MediaProjection.EVERYTHING_PROJECTION);
            if (cursor == null) {
                return media;
            }
            do {
                media.add(new Media(cursor, mediaIndexes));
            } while (cursor.moveToNext());
        } finally {
            closeCursor(cursor);
        }
        return media;
    }

    /**
     * Unlike the loader factories, this queries the URI without read-only conversion. A non-null
     * result sits on its first row, and the caller must close it.
     */
    public static Cursor loadCursor(Context context, long genreId, long artistId, long albumId, MediaDao.MediaProjection projection) {
        return moveToFirst(
                context.getContentResolver().query(GenresStore.Artists.Albums.Media.getContentUri(genreId, artistId, albumId)
                        , projection.getProjectionStringArray()
                        , null // Selection.
                        , null // Selection args (none).
                        , null // Sort order.
                )
        );
    }

    /**
     * Artist-wide counterpart of the album loadCursor, with the same null and ownership rules.
     */
    public static Cursor loadCursor(final Context context
            , final long genreId, final long artistId
            , final MediaDao.MediaProjection projection) {
        return moveToFirst(
                context.getContentResolver().query(GenresStore.Artists.Media.getContentUri(genreId, artistId)
                        , projection.getProjectionStringArray()
                        , null // Selection.
                        , null // Selection args (none).
                        , null // Sort order.
                )
        );
    }

    public static List<Long> getAlbumMediaIds(Context context
            , long genreId, long artistId, long albumId) {
        // Builds the id list for the album's media from the read-only URI with the inMusic
        // selection and no arguments or sort; MediaDao handles the cursor.
        return MediaDao.getMediaIds(
                context
                , DbUtils.convertToReadOnlyUri(GenresStore.Artists.Albums.Media.getContentUri(genreId, artistId, albumId))
                , SqlHelper.inMusic(null)
                , null
                , null
        );
    }

    public static List<Long> getMediaIds(Context context, long genreId, long artistId) {
        // Artist-wide id list, using the same selection as getAlbumMediaIds.
        return MediaDao.getMediaIds(
                context
                , DbUtils.convertToReadOnlyUri(GenresStore.Artists.Media.getContentUri(genreId, artistId))
                , SqlHelper.inMusic(null)
                , null
                , null
        );
    }

    public static List<Media> loadAlbumMedia(Context context, final long genreId, final long artistId, final long albumId) {
        // Blocks on TransactionManager.doInBackground until the database thread returns the list.
        return Dao.loadInDbThread(
                context
                , new TransactionManager.TransactionCallback<List<Media>>() {
                    @Override
                    public List<Media> run() {
                        return loadAlbumMediaUnsafe(context, genreId, artistId, albumId);
                    }
                }
        );
    }

    public static List<Media> loadMedia(Context context, final long genreId, final long artistId) {
        // Same thread hop as loadAlbumMedia, but for the artist's whole media set.
        return Dao.loadInDbThread(
                context
                , new TransactionManager.TransactionCallback<List<Media>>() {
                    @Override
                    public List<Media> run() {
                        return loadMediaUnsafe(context, genreId, artistId);
                    }
                }
        );
    }

    public static boolean loadAllWithNullAlbum(Context context
            , final long genreId, final long artistId
            , final MediaStore.ItemType itemType) {
        // Reports whether the artist has at least one album-less item of the given type in the
        // genre; the Boolean result is unboxed on return.
        return Dao.loadInDbThread(
                context
                , new TransactionManager.TransactionCallback<Boolean>() {
                    @Override
                    public Boolean run() {
                        return loadAllWithNullAlbumUnsafe(context, genreId, artistId, itemType);
                    }
                }
        );
    }

    private static Boolean loadAllWithNullAlbumUnsafe(Context context
            , long genreId, long artistId, MediaStore.ItemType itemType) {
        Cursor cursor = null;
        try {
            // Only the id column is requested because the rows are only tested for existence.
            cursor = context.getContentResolver().query(GenresStore.Artists.Media.getContentUri(genreId, artistId)
                    , MediaDao.MediaProjection.ID_PROJECTION.getProjectionStringArray()
                    , "album_id IS NULL AND type=?"
                    , new String[]{itemType.get() + ""}
                    , null
            );
            // moveToFirst closes an empty cursor and returns null, so reassigning here makes the
            // return true exactly when a row exists. A non-empty cursor is closed by the finally
            // block.
            cursor = moveToFirst(cursor);
            return cursor != null;
        } finally {
            closeCursor(cursor);
        }
    }
}
