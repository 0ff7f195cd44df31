/*
 * Provides album data for an artist: a CursorLoader over the artist's albums, plus album-art URLs
 * for artist icons. Two nested loaders, one plain and one scoped to a genre, each keep a static
 * singleton that init must create before setIcon or clearCache is called. When the loader needs an
 * artist's images, load turns the artist id into URLs. It does this through loadArtworks or
 * loadGenreArtistArtworks, whose cursors start on their first row, and then
 * artworksCursorToArrayUnsafe, which reads each row's album_art path and closes the cursor.
 */
package jp.co.cytenex.traxcore.db.dao;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.db.AsyncAlbumArtLoader;
import jp.co.cytenex.traxcore.db.AsyncLoader;
import jp.co.cytenex.traxcore.db.DbUtils;
import jp.co.cytenex.traxcore.db.SqlHelper;
import jp.co.cytenex.traxcore.db.domain.Artist;
import jp.co.cytenex.traxcore.db.store.ArtistsStore;
import jp.co.cytenex.traxcore.db.store.GenresStore;
import jp.co.cytenex.traxcore.widget.MultiImageView;

public class ArtistAlbumsDao extends Dao {

    /**
     * Fills a MultiImageView with the album art of a single album for an artist, through one
     * shared instance.
     */
    public static class ArtistAlbumsArtworksAsyncLoader extends AsyncAlbumArtLoader {

        /**
         * Set only by init; setIcon and clearCache throw a RuntimeException while it is still
         * null.
         */
        protected static AsyncAlbumArtLoader sLoader = null;

        protected Context mContext;

        protected ArtistAlbumsArtworksAsyncLoader(Context context, int defaultIconResource) {
            super(defaultIconResource);
            mContext = context;
        }

        /**
         * Calling init again replaces the instance and with it any cache the old one held.
         */
        public static void init(Context context, int defaultIconResource) {
            sLoader = new ArtistAlbumsArtworksAsyncLoader(context, defaultIconResource);
        }

        /**
         * The artist id is the key handed to the loader, and it comes back as the argument of
         * load.
         */
        public static void setIcon(MultiImageView imageView, long artistId) {
            AsyncLoader loader = sLoader;
            if (loader == null) {
                throw new RuntimeException("ArtistAlbumsArtworksAsyncLoader wasn't initialized. Call init() method first.");
            }
            loader.get(imageView, artistId);
        }

        public static void clearCache() {
            AsyncLoader loader = sLoader;
            if (loader == null) {
                throw new RuntimeException("ArtistAlbumsArtworksAsyncLoader wasn't initialized. Call init() method first.");
            }
            loader.clear();
        }

        @Override
        public String[] load(Long argument) {
            // A count of 1 asks for the art of at most the first album by name.
            return getArtworksUrls(mContext, argument, 1);
        }

    }

    /**
     * Same pattern as the plain loader, but the art is limited to the artist's albums within one
     * genre.
     */
    public static class GenreArtistAlbumsArtworksAsyncLoader extends AsyncAlbumArtLoader {

        /**
         * Fixed at construction, so showing another genre means calling init again with the new
         * id.
         */
        private final long mGenreId;

        protected static AsyncAlbumArtLoader sLoader = null;
        protected Context mContext;

        public GenreArtistAlbumsArtworksAsyncLoader(Context context, int defaultIconResource, long genreId) {
            super(defaultIconResource);
            mGenreId = genreId;
            mContext = context;
        }

        public static void init(Context context, int defaultIconResource, long genreId) {
            sLoader = new GenreArtistAlbumsArtworksAsyncLoader(context, defaultIconResource, genreId);
        }

        public static void setIcon(MultiImageView imageView, long artistId) {
            AsyncLoader loader = sLoader;
            if (loader == null) {
                throw new RuntimeException("GenreArtistAlbumsArtworksAsyncLoader wasn't initialized. Call init() method first.");
            }
            loader.get(imageView, artistId);
        }

        public static void clearCache() {
            AsyncLoader loader = sLoader;
            if (loader == null) {
                throw new RuntimeException("GenreArtistAlbumsArtworksAsyncLoader wasn't initialized. Call init() method first.");
            }
            loader.clear();
        }

        @Override
        public String[] load(Long argument) {
            // Asks for up to three album images for the artist within mGenreId.
            return getGenreArtworksUrls(mContext, mGenreId, argument, 3);
        }

    }

    /**
     * Expects a cursor already on its first row, as loadArtworks and loadGenreArtistArtworks
     * return it, and reads exactly getCount() rows. A null cursor gives an empty array.
     */
    private static String[] artworksCursorToArrayUnsafe(Cursor artworks) {
        try {
            if (artworks == null) {
                return new String[0];
            }
            int albumArtColumn = artworks.getColumnIndex("album_art");
            // The size is bounded by the query's LIMIT; with limit 3 and five matching albums the
            // array holds 3 URLs.
            String[] result = new String[artworks.getCount()];
            for (int i = 0; i < result.length; i++) {
                String url = artworks.getString(albumArtColumn);
                // Each stored path is converted with DbUtils.pathToUrlString before it goes into
                // the result.
                result[i] = DbUtils.pathToUrlString(url);
                artworks.moveToNext();
            }
            return result;
        } finally {
            closeCursor(artworks);
        }
    }

    private static String[] getArtworksUrls(Context context, long id, int count) {
        return artworksCursorToArrayUnsafe(loadArtworks(context, id, count));
    }

    public static String[] getArtworksUrls(Context context, Artist artist, int count) {
        return getArtworksUrls(context, artist.getId(), count);
    }

    public static Loader<Cursor> getCursorLoader(Context context, Artist artist, AlbumDao.AlbumProjection projection) {
        return new CursorLoader(context,
                DbUtils.convertToReadOnlyUri(ArtistsStore.Albums.getContentUri(artist.getId())),
                projection.getProjectionStringArray(),
                SqlHelper.inMusic(null) + " AND album NOT LIKE '" + context.getString(R.string.chaku_album) + "'",
                null,
                null);
    }

    private static String[] getGenreArtworksUrls(Context context, long genreId, long artistId, int count) {
        return artworksCursorToArrayUnsafe(loadGenreArtistArtworks(context, genreId, artistId, count));
    }

    public static Cursor loadArtworks(Context context, long artistId, int limit) {
        // LIMIT rides on the sort clause: limit 3 gives "album ASC LIMIT 3", while 0 or a negative
        // value gives "album ASC " with no limit.
        String orderBy = "album ASC " + (limit > 0 ? ("LIMIT " + limit) : "");
        return moveToFirst(context.getContentResolver().query(DbUtils.convertToReadOnlyUri(ArtistsStore.Albums.getContentUri(artistId)),
                new String[]{"album", "album_art"},
                "album_art IS NOT NULL", null,
                orderBy));
    }

    public static Cursor loadGenreArtistArtworks(Context context, long genreId, long artistId, int limit) {
        String orderBy = "album ASC " + (limit > 0 ? ("LIMIT " + limit) : "");
        // Same query as loadArtworks, but against the albums of this artist within the given
        // genre.
        return moveToFirst(context.getContentResolver().query(
                DbUtils.convertToReadOnlyUri(GenresStore.Artists.Albums.getContentUri(genreId, artistId)),
                new String[]{"album", "album_art"},
                "album_art IS NOT NULL", null,
                orderBy));
    }

}
