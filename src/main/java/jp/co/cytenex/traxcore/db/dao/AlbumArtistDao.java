/*
 * Reads and maintains the many-to-many link between albums and artists. Reads go through the
 * album's artists content URI, or through a raw SQLite query on album_artists_map and artists; the
 * Context-based reads are wrapped in loadInDbThread, position the cursor with moveToFirst and
 * close it in a finally block. Writes insert or delete one album/artist link at a time through an
 * item content URI. add and both update methods first read the album's current artist ids from
 * album_artists_map and compare them with the given lists, so only missing links are inserted and
 * only chosen links are deleted. A nested loader fills a TextView with an album's artist names and
 * needs init() called before use.
 */
package jp.co.cytenex.traxcore.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.db.AsyncTextViewLoader;
import jp.co.cytenex.traxcore.db.TransactionManager;
import jp.co.cytenex.traxcore.db.dao.ArtistDao.ArtistProjection;
import jp.co.cytenex.traxcore.db.dao.ms.AlbumMsDao;
import jp.co.cytenex.traxcore.db.domain.Album;
import jp.co.cytenex.traxcore.db.domain.Artist;
import jp.co.cytenex.traxcore.db.domain.BaseObject;
import jp.co.cytenex.traxcore.db.domain.ms.MediaMs;
import jp.co.cytenex.traxcore.db.store.AlbumsStore;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.sync.SyncMediaHelper;

public class AlbumArtistDao extends Dao {
    private static final Logger log = new Logger(AlbumArtistDao.class.getSimpleName(), true);

    /**
     * Only adds links: artists already linked to the album are skipped and no existing link is
     * removed. A null context, album or list makes this return without doing anything.
     */
    public static void add(Context context, Album item, List<Artist> artists) {
        if (context == null || item == null || artists == null) {
            return;
        }
        List<Long> artistsList = loadAlbumArtistIds(context, item);
        mapArtistsToAlbum(context, item, artists, artistsList);
    }

    /**
     * Runs the query through loadInDbThread and returns the names joined by
     * ArtistDao.artistsToString, or the unknown_artist string resource when loadCursor returns
     * null.
     */
    public static String getAlbumArtists(final Context context, final long albumId) {
        return loadInDbThread(context, new TransactionManager.TransactionCallback<String>() {
            @Override
            public String run() {
                return getAlbumArtistsUnsafe(context, albumId);
            }
        });
    }

    /**
     * Must be called from inside a loadInDbThread callback. The finally block closes the cursor
     * even if artistsToString throws.
     */
    private static String getAlbumArtistsUnsafe(Context context, long albumId) {
        Cursor c = null;
        try {
            c = loadCursor(context, albumId, ArtistProjection.ARTIST_PROJECTION, null);
            return c == null ? context.getResources().getString(R.string.unknown_artist) :
                                                                    ArtistDao.artistsToString(c);
        } finally {
            closeCursor(c);
        }
    }

    public static String getArtistsName(final Context context, final long albumId) {
        return loadInDbThread(context, new TransactionManager.TransactionCallback<String>() {
            @Override
            public String run() {
                return getArtistsNameUnsafe(context, albumId);
            }
        });
    }

    /**
     * Gives the same result as getAlbumArtistsUnsafe. The cursor is only closed after the null
     * check has been handled.
     */
    private static String getArtistsNameUnsafe(Context context, long albumId) {
        Cursor cursor = loadCursor(context, albumId, ArtistProjection.ARTIST_PROJECTION, null);
        try {
            if (cursor == null) {
                return context.getResources().getString(R.string.unknown_artist);
            }
            return ArtistDao.artistsToString(cursor);
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Reads the album id from the media-store row and looks up that album's artist name through
     * AlbumMsDao. It returns null for a null name or the literal "<unknown>". Otherwise it builds
     * a new Artist of the given type without writing anything to the database.
     */
    public static Artist getFromMediaStoreCursor(Context context, Cursor cursor,
                                                 MediaMs.MediaMsIndexes indexes, MediaStore.ItemType type) {
        String artistName = AlbumMsDao.getAlbumArtist(context,
                                                      MediaMs.getAlbumId(cursor, indexes));
        if (artistName == null || artistName.equals("<unknown>")) {
            return null;
        }
        return new Artist(artistName, type);
    }

    /**
     * The overloads below pass null for any argument left out. A null projection is replaced by
     * ArtistProjection.check, and a null sortOrder is handed to the provider as-is.
     */
    public static List<Artist> load(Context context, long id) {
        return load(context, id, null, null);
    }

    public static List<Artist> load(Context context, long id, String sortOrder) {
        return load(context, id, null, sortOrder);
    }

    public static List<Artist> load(Context context, long id,
                                    ArtistProjection projection) {
        return load(context, id, projection, null);
    }

    /**
     * Runs loadUnsafe on the db thread, so the cursor is opened, read and closed within one
     * callback.
     */
    public static List<Artist> load(final Context context, final long id,
                                    final ArtistProjection projection, final String sortOrder) {
        return loadInDbThread(context, new TransactionManager.TransactionCallback<List<Artist>>() {
            @Override
            public List<Artist> run() {
                return loadUnsafe(context, id, projection, sortOrder);
            }
        });
    }

    public static List<Artist> load(Context context, Album album) {
        return load(context, album.getId());
    }

    public static List<Artist> load(Context context, Album album, String sortOrder) {
        return load(context, album.getId(), null, sortOrder);
    }

    public static List<Artist> load(Context context, Album album, ArtistProjection projection) {
        return load(context, album.getId(), projection, null);
    }

    /**
     * NOTE: Loads only {@link jp.co.cytenex.traxcore.db.dao.ArtistDao.ArtistProjection#EVERYTHING_PROJECTION}
     * columns from SQLite db cursor
     */
    public static List<Artist> load(SQLiteDatabase db, Album album) {
        Cursor cursor = null;
        try {
            // Uses the given database directly instead of loadInDbThread, so the caller chooses
            // the thread and the transaction.
            cursor = loadCursor(db, album.getId());
            List<Artist> result = new ArrayList<Artist>();
            if (cursor == null) {
                return result;
            }
            // do-while rather than while because moveToFirst has already placed the cursor on the
            // first row; a while loop calling moveToNext first would skip that row.
            do {
                result.add(new Artist(cursor, ArtistProjection.EVERYTHING_PROJECTION));
            } while (cursor.moveToNext());
            return result;
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Returns the ids of the artists currently linked to the album. add and update use them to
     * avoid inserting links that already exist.
     */
    private static List<Long> loadAlbumArtistIds(final Context context,
                                                 final Album album) {
        return loadInDbThread(context, new TransactionManager.TransactionCallback<List<Long>>() {
            @Override
            public List<Long> run() {
                return loadAlbumArtistIdsUnsafe(context, album);
            }
        });
    }

    private static List<Long> loadAlbumArtistIdsUnsafe(Context context, Album album) {
        List<Long> result = new ArrayList<Long>();
        Cursor cursor = null;
        try {
            // Reads the map table itself through directQuery rather than through the content
            // provider, so only the artist_id column comes back.
            String query = "select artist_id from album_artists_map where album_artists_map.album_id=?";
            cursor = directQuery(context, query, new String[] {String.valueOf(album.getId())});
            cursor = moveToFirst(cursor);
            if (cursor == null) {
                return result;
            }
            do {
                result.add(BaseObject.getLong(cursor, "artist_id"));
            } while (cursor.moveToNext());
            return result;
        } finally {
            closeCursor(cursor);
        }
    }

    public static Cursor loadCursor(Context context, long id) {
        return loadCursor(context, id, null, null);
    }

    /**
     * Every Context-based artist read ends here. The album id goes into the content URI, the
     * projection is normalised by check, and there is no selection, so every linked artist is
     * returned.
     */
    public static Cursor loadCursor(Context context, long id,
                                    ArtistProjection projection, String sortOrder) {
        return moveToFirst(context.getContentResolver().query(
            AlbumsStore.Artists.getContentUri(id),
            ArtistProjection.check(projection).getProjectionStringArray(),
                                                    null, null, sortOrder));
    }

    /**
     * Returns all artist columns for the ids linked to albumId through a sub-select. The album id
     * is bound as a string argument.
     */
    public static Cursor loadCursor(SQLiteDatabase db, long albumId) {
        return moveToFirst(db.rawQuery(
                " select * from artists where _id in (" +
                "select artist_id from album_artists_map where album_artists_map.album_id=?)",
                new String[] {""+albumId}));
    }

    private static List<Artist> loadUnsafe(Context context, long id,
                                           ArtistProjection projection, String sortOrder) {
        Cursor cursor = null;
        try {
            cursor = loadCursor(context, id, projection, sortOrder);
            List<Artist> result = new ArrayList<Artist>();
            if (cursor == null) {
                return result;
            }
            do {
                // The same check(projection) is used for the query, so each Artist reads only
                // columns the cursor actually holds.
                result.add(new Artist(cursor, ArtistProjection.check(projection)));
            } while (cursor.moveToNext());
            return result;
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Inserts with null ContentValues; the album id and artist id travel only in the item URI, so
     * the artist must already have an id.
     */
    public static void map(Context context, Album album, Artist artist) {
        context.getContentResolver().insert(
                AlbumsStore.Artists.getItemContentUri(
                        album.getId(), artist.getId()), null);
    }

    /**
     * Maps each non-null artist without checking for existing links; whether a duplicate insert is
     * harmful is left to the provider.
     */
    public static void mapArtistsToAlbum(Context context, Album album, List<Artist> artists) {
        if (album == null || artists == null) {
            return;
        }
        for (Artist artist : artists) {
            if (artist == null) {
                continue;
            }
            map(context, album, artist);
        }
    }
    
    /**
     * Makes a linear scan of the existing ids for each artist. Example: existing ids [3, 5] and
     * given artists with ids 5 and 7 mean only 7 is inserted. An artist with a null id never
     * equals a stored id, so it always reaches map().
     */
    private static void mapArtistsToAlbum(Context context, Album album, List<Artist> artists, List<Long> albumArtists) {
        for (Artist artist : artists) {
            boolean isMapped = false;
            for (Long id : albumArtists) {
                if (id.equals(artist.getId())) {
                    isMapped = true;
                    break;
                }
            }
            if (!isMapped) {
                log.d("Artist '" + artist.getArtist() +
                             "' id: " + artist.getId() + " is not maped on album " + album.getId());
                map(context, album, artist);
            }
        }
    }

    /**
     * Deletes the single link named by the item URI, with no selection.
     */
    public static void unmap(Context context, Album album, Artist artist) {
        context.getContentResolver().delete(AlbumsStore.Artists.getItemContentUri(album.getId(), artist.getId()),
                                            null, null);
    }
    
    /**
     * Deletes only those given artists that are currently linked. Artists with a null id are
     * skipped. Example: linked [3, 5] and removed ids 5 and 8 mean only the link to 5 is deleted.
     */
    private static void unmapFoundArtistsFromAlbum(Context context, Album album,
                                                   List<Artist> artists, List<Long> albumArtists) {
        for (Artist artist : artists) {
            boolean isMapped = false;
            for (Long artistId : albumArtists) {
                if (artist.getId() != null && artist.getId().equals(artistId)) {
                    isMapped = true;
                    break;
                }
            }
            if (isMapped) {
                unmap(context, album, artist);
            }
        }
    }

    /**
     * Deletes every linked id that is missing from the given list, using an Artist built from the
     * id alone. Example: linked [3, 5, 9] and given id 5 mean the links to 3 and 9 are deleted.
     */
    private static void unmapNotFoundArtistsFromAlbum(Context context, Album album,
                                                      List<Artist> artists, List<Long> albumArtists) {
        for (Long artistId : albumArtists) {
            boolean isMapped = false;
            for (Artist artist : artists) {
                if (artist.getId() != null && artist.getId().equals(artistId)) {
                    isMapped = true;
                    break;
                }
            }
            if (!isMapped) {
                unmap(context, album, new Artist(artistId));
            }
        }
    }

    /**
     * Removes maps between <br/>
     * albums <--> artists <br/>
     * which not exists in <br/>
     * "mapped artist list" and maps the missing ones
     */
    public static void update(Context context, Album album, List<Artist> artists) {
        if (album == null || artists == null) {
            return;
        }
        // One read feeds both passes. The list is stale after unmapping, but the ids it removed
        // are exactly those absent from artists, so the mapping pass is not affected.
        List<Long> albumArtists = loadAlbumArtistIds(context, album);
        unmapNotFoundArtistsFromAlbum(context, album, artists, albumArtists);
        mapArtistsToAlbum(context, album, artists, albumArtists);
    }

    /**
     * 1) Removes the maps of the removed artists for given album
     * <br/>AND<br/>
     * 2) Maps the given artists.
     * If artist list is null or empty and the album has no artists left,
     * the unknown artist is mapped.
     */
    public static void update(Context context, Album album,
                              List<Artist> artists, List<Artist> removedArtists) {
        if (album == null) {
            return;
        }
        // removedArtists is iterated directly, while artists may be null or empty.
        List<Long> albumArtists = loadAlbumArtistIds(context, album);
        unmapFoundArtistsFromAlbum(context, album, removedArtists, albumArtists);
        if (artists == null || artists.isEmpty()) {
            // Reads the ids again so that the emptiness check sees the links removed just above.
            // Example: the album had only artist 4, 4 was removed, and artists is empty, so the
            // re-read is empty and the unknown artist is looked up.
            albumArtists = loadAlbumArtistIds(context, album);
            if (albumArtists.isEmpty()) {
                // The returned list replaces artists. If it is null, the check below skips
                // mapping.
                artists = SyncMediaHelper.checkOrAddUnknownArtist(context, artists, album.getType());
            }
        }
        // An empty artists list when the album still has other links falls through this step
        // without doing anything.
        if (artists != null) {
            mapArtistsToAlbum(context, album, artists, albumArtists);
        }
    }

    /**
     * Asynchronously sets album artist names to given TextView object
     */
    public static class AlbumArtistsAsyncLoader extends AsyncTextViewLoader {
        /**
         * A single loader shared by all callers; each init() replaces it.
         */
        private static AsyncTextViewLoader sLoader;
        private final Context mContext;

        protected AlbumArtistsAsyncLoader(Context context, int defaultResId) {
            super(defaultResId);
            this.mContext = context;
        }

        /**
         * Init loader with application context and default R.string id
         */
        public static void init(Context context, int defaultResId) {
            sLoader = new AlbumArtistsAsyncLoader(context, defaultResId);
        }

        /**
         * Loads {@link jp.co.cytenex.traxcore.db.domain.Artist#getArtist()} to given TextView
         */
        public static void setMediaArtists(TextView textView, long albumId) {
            // Fails fast so that a TextView is never left waiting on a loader that does not exist.
            if (sLoader == null) {
                throw new RuntimeException("AlbumArtistsAsyncLoader wasn't initialized. " +
                                                                          "Call init() method first.");
            }
            sLoader.get(textView, albumId);
        }

        @Override
        public String load(Long albumId) {
            // getArtistsName already goes through loadInDbThread, so this may be called from the
            // loader's own thread.
            return AlbumArtistDao.getArtistsName(mContext, albumId);
        }
    }
}
