/*
 * Reads a genre's albums and album-art paths from the GenresStore albums URI, either directly or
 * on the database thread through loadInDbThread. Private helpers query and walk the cursor,
 * relying on moveToFirst to leave it on the first row or to return null when nothing matched, and
 * public wrappers add the thread hop or unwrap a Genre. A nested loader keeps one static instance
 * that init must create before setIcon or clearCache will work. getCursorLoader hands the same
 * albums URI, made read-only, to a CursorLoader for UI loading.
 */
package jp.co.cytenex.traxcore.db.dao;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import jp.co.cytenex.traxcore.db.AsyncAlbumArtLoader;
import jp.co.cytenex.traxcore.db.DbUtils;
import jp.co.cytenex.traxcore.db.TransactionManager;
import jp.co.cytenex.traxcore.db.domain.Album;
import jp.co.cytenex.traxcore.db.domain.Genre;
import jp.co.cytenex.traxcore.db.store.GenresStore;
import jp.co.cytenex.traxcore.widget.MultiImageView;

public class GenreAlbumsDao extends Dao {

    /**
     * Queries the read-only albums URI for rows with non-null album_art, sorted by album. The
     * limit is carried in the sort string, so count 3 gives "album ASC LIMIT 3", while a count of
     * 0 or less leaves the result unlimited. Returns null when nothing matches.
     */
    public static Cursor loadArtworks(Context context, long genreId, int count) {
        return moveToFirst(
                context.getContentResolver().query(DbUtils.convertToReadOnlyUri(GenresStore.Albums.getContentUri(genreId))
                        , new String[]{
                                "album"
                                , "album_art"
                        }
                        , "album_art IS NOT NULL"
                        , null
                        , "album ASC " + (count > 0 ? "LIMIT " + count : "")
                )
        );
    }

    public static Cursor loadAlbums(Context context, long genreId) {
        return moveToFirst(
                context.getContentResolver().query(GenresStore.Albums.getContentUri(genreId)
                        , AlbumDao.AlbumProjection.EVERYTHING_PROJECTION.getProjectionStringArray()
                        , null // Selection.
                        , null // Selection args (none).
                        , null // Sort order.
                )
        );
    }

    /**
     * The id passed in is the genre id, whatever the name says. The cursor is closed here.
     */
    private static Album[] getAlbumsUnsafe(Context context, long albumId, int maxCount) {
        Cursor albums = loadAlbums(context, albumId);
        if (albums != null) {
            int genresCount = albums.getCount();
            // A maxCount of 0 or less means no cap; with 10 rows and maxCount 4, only the first 4
            // rows become albums.
            if (maxCount > 0 && genresCount > maxCount) {
                genresCount = maxCount;
            }
            Album[] albumsArray = new Album[genresCount];
            // The cursor already sits on row one after moveToFirst, so each Album is built from
            // the current row before the cursor advances.
            for (int i = 0; i < albumsArray.length; i++) {
                albumsArray[i] = new Album(albums);
                albums.moveToNext();
            }
            closeCursor(albums);
            return albumsArray;
        } else {
            return new Album[0];
        }
    }

    private static String[] getArtworksUrls(Context context, long artistId, int count) {
        String[] res;
        Cursor artworks = loadArtworks(context, artistId, count);
        try {
            // No artwork rows gives an empty array; the finally block still runs closeCursor,
            // which ignores null.
            if (artworks == null) {
                return new String[0];
            }
            int albumArtCol = artworks.getColumnIndex("album_art");
            res = new String[artworks.getCount()];
            for (int i = 0; i < res.length; i++) {
                // Each stored path is turned into a URL string by DbUtils.pathToUrlString, one per
                // row, keeping the album order of the query.
                res[i] = DbUtils.pathToUrlString(artworks.getString(albumArtCol));
                artworks.moveToNext();
            }
        } finally {
            closeCursor(artworks);
        }
        return res;
    }

    public static Album[] getAlbums(Context context, final long genreId) {
        return getAlbums(context, genreId, 0);
    }

    /**
     * Runs the load on the database thread via TransactionManager and returns its result; maxCount
     * 0 loads every album.
     */
    public static Album[] getAlbums(final Context context, final long genreId, final int maxCount) {
        return loadInDbThread(
                context
                , new TransactionManager.TransactionCallback<Album[]>() {
                    @Override
                    public Album[] run() {
                        return getAlbumsUnsafe(context, genreId, maxCount);
                    }
                }
        );
    }

    public static String[] getArtworksUrls(Context context, Genre genre, int count) {
        return getArtworksUrls(context, genre.getId(), count);
    }

    public static class GenreAlbumsArtworksAsyncLoader extends AsyncAlbumArtLoader {

        /**
         * Single shared instance: init replaces it, and setIcon and clearCache throw
         * RuntimeException until init has run.
         */
        protected static AsyncAlbumArtLoader sLoader = null;

        protected GenreAlbumsArtworksAsyncLoader(Context context, int maxThreads) {
            super(maxThreads);
            mContext = context;
        }

        public static void init(Context context, int maxThreads) {
            sLoader = new GenreAlbumsArtworksAsyncLoader(context, maxThreads);
        }

        public static void setIcon(MultiImageView view, long albumId) {
            if (sLoader == null) {
                throw new RuntimeException(GenreAlbumsArtworksAsyncLoader.class.getSimpleName() + " wasn't initialized. Call init() method first.");
            }
            sLoader.get(view, albumId);
        }

        public static void clearCache() {
            if (sLoader == null) {
                throw new RuntimeException(GenreAlbumsArtworksAsyncLoader.class.getSimpleName() + " wasn't initialized. Call init() method first.");
            }
            sLoader.clear();
        }

        /**
         * Passes the key through as the genre id for loadArtworks, asking for at most three
         * artwork URLs per view.
         */
        @Override
        public String[] load(Long albumId) {
            return GenreAlbumsDao.getArtworksUrls(mContext, albumId.longValue(), 3);
        }

        private final Context mContext;

    }

    /**
     * The projection is dereferenced directly, so it must not be null; rows come back in the
     * provider's default order because no sort is given.
     */
    public static Loader<Cursor> getCursorLoader(Context context, Genre genre
            , AlbumDao.AlbumProjection projection) {
        return new CursorLoader(context
                , DbUtils.convertToReadOnlyUri(GenresStore.Albums.getContentUri(genre.getId()))
                , projection.getProjectionStringArray()
                , null   // Selection
                , null   // Selection args (none).
                , null); // Sort
    }

}
