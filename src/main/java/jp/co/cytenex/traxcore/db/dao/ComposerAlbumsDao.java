/*
 * Loads the albums linked to a composer through ComposersStore.Albums.getContentUri(composerId),
 * as Album objects, a positioned Cursor or a CursorLoader, and collects album artwork URLs for a
 * composer. getAlbums wraps getAlbumsUnsafe in Dao.loadInDbThread; getAlbumsUnsafe reads rows from
 * loadAlbums and closes the cursor. The nested ComposerAlbumsArtworksAsyncLoader keeps one shared
 * static AsyncAlbumArtLoader, which init must create before clearCache or setIcon is called. Its
 * load fetches up to three artwork URLs through getArtworksUrls and loadArtworks.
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
import jp.co.cytenex.traxcore.db.domain.Composer;
import jp.co.cytenex.traxcore.db.store.ComposersStore;
import jp.co.cytenex.traxcore.widget.MultiImageView;

public class ComposerAlbumsDao extends Dao {

    /**
     * Passes a limit of 0, so every album is returned.
     */
    public static Album[] getAlbums(final Context context, final long composerId, final AlbumDao.AlbumProjection albumProjection) {
        return getAlbums(context, composerId, 0, albumProjection);
    }

    public static Album[] getAlbums(final Context context, final long composerId, final int limit, final AlbumDao.AlbumProjection albumProjection) {
        return loadInDbThread(context, new TransactionManager.TransactionCallback<Album[]>() {
            @Override
            public Album[] run() {
                return getAlbumsUnsafe(context, composerId, limit, albumProjection);
            }
        });
    }

    private static Album[] getAlbumsUnsafe(Context context, long composerId, final int limit, AlbumDao.AlbumProjection albumProjection) {
        final Cursor cursor = loadAlbums(context, composerId, albumProjection);

        try {
            if (cursor == null) {
                return new Album[0];
            }

            final int count = cursor.getCount();

            // Caps the array at limit only when limit is positive and smaller than the row count:
            // with 10 rows, a limit of 3 gives 3 albums, and a limit of 0 or 20 gives all 10.
            final int length;
            if (limit > 0 && count > limit) {
                length = limit;
            } else {
                length = count;
            }

            final Album[] artistAlbums = new Album[length];

            // The cursor already sits on the first row, so each Album is read before the move to
            // the next row, and the bound by length stops the loop at the last row it needs.
            for (int i = 0; i < artistAlbums.length; i++) {
                artistAlbums[i] = new Album(cursor);
                cursor.moveToNext();
            }

            return artistAlbums;
        } finally {
            Dao.closeCursor(cursor);
        }
    }

    /**
     * No selection is applied; the caller owns the returned cursor, and null means no rows.
     */
    public static Cursor loadAlbums(Context context, long composerId, AlbumDao.AlbumProjection albumProjection) {
        Cursor cursor = context.getContentResolver().query(
                ComposersStore.Albums.getContentUri(composerId),
                albumProjection.getProjectionStringArray(),
                null,
                null,
                null
        );

        cursor = Dao.moveToFirst(cursor);

        return cursor;
    }

    /**
     * Returns one entry per row, with each album_art path converted by DbUtils.pathToUrlString; no
     * rows gives an empty array.
     */
    private static String[] getArtworksUrls(final Context context, final long composerId, final int limit) {
        final Cursor cursor = loadArtworks(context, composerId, limit);

        try {
            if (cursor == null) {
                return new String[0];
            }

            final int artworkColumnIndex = cursor.getColumnIndex("album_art");

            final String[] artworkUrls = new String[cursor.getCount()];
            for (int i = 0; i < artworkUrls.length; i++) {
                final String imageUrl = cursor.getString(artworkColumnIndex);

                artworkUrls[i] = DbUtils.pathToUrlString(imageUrl);

                cursor.moveToNext();
            }

            return artworkUrls;
        } finally {
            Dao.closeCursor(cursor);
        }
    }

    public static Loader<Cursor> getCursorLoader(Context context, Composer composer, AlbumDao.AlbumProjection projection) {
        return new CursorLoader(context,
                DbUtils.convertToReadOnlyUri(ComposersStore.Albums.getContentUri(composer.getId())),
                projection.getProjectionStringArray(),
                null,
                null,
                null
        );
    }

    /**
     * The limit is appended to the sort order string, so a limit of 3 gives "album ASC LIMIT 3"
     * and rows come sorted by album name. A limit of 0 or less leaves "album ASC " with no limit.
     */
    public static Cursor loadArtworks(Context context, long composerId, int limit) {
        final Cursor cursor = context.getContentResolver().query(
                DbUtils.convertToReadOnlyUri(ComposersStore.Albums.getContentUri(composerId)),
                new String[]{
                        "album",
                        "album_art"
                },
                null,
                null,
                "album" + " ASC " +
                        ((limit > 0) ? "LIMIT " + limit : "")
        );

        return Dao.moveToFirst(cursor);
    }

    public static class ComposerAlbumsArtworksAsyncLoader extends AsyncAlbumArtLoader {

        /**
         * Single shared instance created by init; a later call to init replaces it.
         */
        protected static AsyncAlbumArtLoader sLoader;

        private final Context mContext;

        protected ComposerAlbumsArtworksAsyncLoader(Context context, int numImages) {
            super(numImages);

            this.mContext = context;
        }

        public static void init(Context context, int numImages) {
            sLoader = new ComposerAlbumsArtworksAsyncLoader(context, numImages);
        }

        public static void clearCache() {
            if (sLoader == null) {
                throw new RuntimeException("ComposerAlbumsArtworksAsyncLoader wasn't initialized. Call init() method first.");
            }
            sLoader.clear();
        }

        /**
         * Throws a RuntimeException if init has not been called, then hands the view and id to the
         * shared loader.
         */
        public static void setIcon(MultiImageView imageView, long artistId) {
            if (sLoader == null) {
                throw new RuntimeException("ComposerAlbumsArtworksAsyncLoader wasn't initialized. Call init() method first.");
            }
            sLoader.get(imageView, artistId);
        }

        /**
         * Asks for at most three artwork URLs per key, using the Context given at construction.
         */
        @Override
        public String[] load(Long key) {
            return getArtworksUrls(mContext, key, 3);
        }
    }
}
