/*
 * Links media items to artists through content provider item URIs built by MediaStore.Artists from
 * a media id, an artist id and the shared mLog flag: inserting with that URI creates a link and
 * deleting with it removes the link. Each read passes a TransactionCallback to loadInDbThread and
 * returns its result; the callback calls an "Unsafe" variant that queries a cursor already moved
 * to its first row, walks it with do-while and closes it in finally. add and update first read the
 * current artist ids straight from media_artists_map with raw SQL and then insert only the missing
 * links; update also deletes the stale ones. The nested loader fills TextViews with joined artist
 * names and must be initialised with init before use.
 */
package jp.co.cytenex.traxcore.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.db.AsyncTextViewLoader;
import jp.co.cytenex.traxcore.db.TransactionManager;
import jp.co.cytenex.traxcore.db.domain.Artist;
import jp.co.cytenex.traxcore.db.domain.BaseObject;
import jp.co.cytenex.traxcore.db.domain.Media;
import jp.co.cytenex.traxcore.db.domain.ms.MediaMs;
import jp.co.cytenex.traxcore.db.store.MediaStore;

public class MediaArtistsDao extends Dao {
    private final static Logger log = new Logger(MediaArtistsDao.class.getSimpleName(), true);

    /**
     * Static, so the boolean constructor changes it for every instance and every static call; map
     * and unmap pass it into each item URI they build.
     */
    private static boolean mLog = false;

    public MediaArtistsDao() {};
    /**
     * Assigns the static flag, so creating one instance this way affects every later map and unmap
     * call.
     */
    public MediaArtistsDao(boolean logMedia) {
        mLog = logMedia;
    }

    /**
     * Only adds links and never removes any; a null context, media or list returns silently. The
     * existing ids are loaded before any insert, so an artist is mapped only when its id is not
     * among them.
     */
    public static void add(final Context context, final Media media, final List<Artist> artists) {
        if (context != null && media != null && artists != null) {
            List<Long> artistIds = loadMediaArtistIds(context, media);
            mapArtistsToMedia(context, media, artists, artistIds);
        }
    }

    /**
     * Used by MediaArtistsAsyncLoader to fill a TextView: the query and the string building both
     * run in the callback given to loadInDbThread.
     */
    public static String getArtistsName(Context context, final long mediaId) {
        return loadInDbThread(context, new TransactionManager.TransactionCallback<String>() {
            @Override
            public String run() {
                return getArtistsNameUnsafe(context, mediaId);
            }
        });
    }

    private static String getArtistsNameUnsafe(Context context, final long mediaId) {
        Cursor cursor = null;

        try {
            cursor = loadCursor(context, mediaId, ArtistDao.ArtistProjection.ARTIST_PROJECTION);

            // With no cursor to read, the localized unknown_artist text is returned rather than an
            // empty name.
            if (cursor == null) {
                return context.getResources().getString(R.string.unknown_artist);
            }

            return ArtistDao.artistsToString(cursor);

        } finally {
            // Runs on every exit, including the early return, so closeCursor may receive null
            // here.
            closeCursor(cursor);
        }
    }

    /**
     * Builds an Artist from a platform media row through the precomputed column indexes, passing
     * the given item type to the constructor; a NULL artist column yields null, and a value such
     * as "Queen" yields new Artist("Queen", type).
     */
    public static Artist getFromMediaStoreCursor(Cursor c, MediaMs.MediaMsIndexes indexes, MediaStore.ItemType type) {
        if (!c.isNull(indexes.getArtist())) {
            String artistName = MediaMs.getArtist(c, indexes);

            // MediaStore can not contain actual information about artist, so we will not take it to account
            if (artistName.equals("<unknown>")) {
                return null;
            }

            return new Artist(artistName, type);
        } else {
            return null;
        }
    }


    public static List<Artist> load(Context context, long mediaId) {
        return load(context, mediaId, null);
    }

    public static List<Artist> load(final Context context, final long mediaId, final ArtistDao.ArtistProjection projection) {
        return load(context, mediaId, projection, null);
    }

    /**
     * Every other load overload ends here; a null projection is resolved later by
     * ArtistProjection.check, both in loadCursor and in loadUnsafe.
     */
    public static List<Artist> load(final Context context, final long mediaId, final ArtistDao.ArtistProjection projection, final String sortOrder) {
        return loadInDbThread(context, new TransactionManager.TransactionCallback<List<Artist>>() {
            @Override
            public List<Artist> run() {
                return loadUnsafe(context, mediaId, projection, sortOrder);
            }
        });
    }

    /**
     * Dereferences media without a null check, as do the other Media overloads.
     */
    public static List<Artist> load(Context context, Media media) {
        return load(context, media.getId());
    }

    /**
     * Unlike the two-argument Media overload, which passes a null projection, this one passes
     * ARTIST_PROJECTION explicitly.
     */
    public static List<Artist> load(Context context, Media media, String sortOrder) {
        return load(context, media.getId(), ArtistDao.ArtistProjection.ARTIST_PROJECTION, sortOrder);
    }

    public static List<Artist> load(Context context, Media media, ArtistDao.ArtistProjection projection) {
        return load(context, media.getId(), projection);
    }

    public static Cursor loadCursor(Context context, long mediaId) {
        return loadCursor(context, mediaId, null, null);
    }

    public static Cursor loadCursor(Context context, long mediaId, ArtistDao.ArtistProjection projection) {
        return loadCursor(context, mediaId, projection, null);
    }

    /**
     * The caller owns the returned cursor and must close it; because it is already on its first
     * row, callers read it with do-while rather than a plain while loop.
     */
    public static Cursor loadCursor(Context context, long mediaId, ArtistDao.ArtistProjection projection, String sortOrder) {
        return moveToFirst(context.getContentResolver().query(
                MediaStore.Artists.getContentUri(mediaId),
                ArtistDao.ArtistProjection.check(projection).getProjectionStringArray(), // projection
                null, // selection
                null, // selectionArgs
                sortOrder)); // order
    }

    private static List<Long> loadMediaArtistIds(Context context, final Media media) {
        return loadInDbThread(context, new TransactionManager.TransactionCallback<List<Long>>() {
            @Override
            public List<Long> run() {
                return loadMediaArtistIdsUnsafe(context, media);
            }
        });
    }

    /**
     * Reads the map table with a raw SQL query bound to the media id instead of the content URI,
     * and returns an empty list when there is no row.
     */
    private static List<Long> loadMediaArtistIdsUnsafe(Context context, final Media media) {
        List<Long> artistIds = new ArrayList<>();

        Cursor cursor = null;
        try {
            String query = "select artist_id from media_artists_map where media_artists_map.media_id=?";
            cursor = directQuery(context, query, new String[] { String.valueOf(media.getId()) });
            cursor = moveToFirst(cursor);

            if (cursor == null) {
                return artistIds;
            }

            do {
                Long artistId = BaseObject.getLong(cursor, "artist_id");
                // A row whose artist_id is NULL is logged with cursor diagnostics and skipped;
                // continue in a do-while jumps to the moveToNext condition, so the loop still
                // advances.
                if (artistId == null) {
                    int index = cursor.getColumnIndex("artist_id");
                    log.w("Null Value: " + artistId);
                    log.w("Cursor size: " + cursor.getCount());
                    log.w("Cursor column count: " + cursor.getColumnCount());
                    log.w("ColumnIndex: " + index);
                    log.w("ColumnValue: " + cursor.getLong(index));
                    continue;
                }
                artistIds.add(artistId);
            } while (cursor.moveToNext());
        } finally {
            closeCursor(cursor);
        }

        return artistIds;
    }

    /**
     * Builds one Artist per row with the checked projection, returns an empty list when there is
     * no cursor, and closes the cursor in finally.
     */
    private static List<Artist> loadUnsafe(Context context, long mediaId, ArtistDao.ArtistProjection projection, String sortOrder) {
        Cursor cursor = null;

        try {
            cursor = loadCursor(context, mediaId, projection, sortOrder);

            List<Artist> artists = new ArrayList<>();

            if (cursor == null) return artists;

            do {
                artists.add(new Artist(cursor, ArtistDao.ArtistProjection.check(projection)));
            } while (cursor.moveToNext());

            return artists;

        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Inserts with null ContentValues because the whole link is encoded in the item URI. A null
     * media or artist is logged and ignored, but context is not checked.
     */
    public static void map(Context context, Media media, Artist artist) {
        if (media == null) {
            log.d("media to map MediaArtists is null");
            return;
        } else if (artist == null) {
            log.d("artist to map MediaArtists is null");
            return;
        }

        log.d("map MediaArtists start");
        context.getContentResolver().insert(MediaStore.Artists.getItemContentUri(media.getId(), artist.getId(), mLog), null);
        log.d("map MediaArtists end");
    }

    /**
     * Compares each artist against the snapshot of linked ids and maps only the absent ones:
     * linked [1,2] with artists [2,3] inserts a link for 3 only. The snapshot is not updated while
     * links are added, so an id repeated in artists is inserted once per occurrence.
     */
    private static void mapArtistsToMedia(Context context, Media media, List<Artist> artists, List<Long> mediaArtists) {
        for (Artist artist : artists) {
            boolean artistFound = false;

            ListLoop:
            for (Long auid : mediaArtists) {
                if (auid.equals(artist.getId())) {
                    artistFound = true;
                    break ListLoop;
                }
            }
            if (!artistFound) {
                map(context, media, artist);
            }
        }
    }

    /**
     * Deletes only the links that are both requested and currently present; each deletion uses a
     * new Artist built from the id alone.
     */
    private void removeArtistsFromMedia(Context context, Media media, List<Artist> artists, List<Long> ids) {
        for (Artist artist : artists) {
            boolean found = false;

            listLoop:
            for (Long id : ids) {
                if (artist.getId().equals(id)) {
                    found = true;
                    break listLoop;
                }
            }

            if (found) {
                unmap(context, media, new Artist(artist.getId()));
            }
        }
    }

    /**
     * Does no null checks, so media and artist must both be non-null.
     */
    public static void unmap(Context context, Media media, Artist artist) {
        Uri uri = MediaStore.Artists.getItemContentUri(media.getId(), artist.getId(), mLog);
        context.getContentResolver().delete(uri, null, null);
    }

    /**
     * The inverse of mapArtistsToMedia: each linked id that matches no new artist is deleted, and
     * artists with a null id never match. With linked [1,2] and artists [2,3], only the link to 1
     * is deleted.
     */
    private static void unmapArtistsToMedia(Context context, Media media, List<Artist> artists, List<Long> mediaArtists) {
        for (Long auid : mediaArtists) {
            boolean artistFound = false;

            for (Artist artist : artists) {
                if (artist.getId() != null && artist.getId().equals(auid)) {
                    artistFound = true;
                    break;
                }
            }
            if (!artistFound) {
                unmap(context, media, new Artist(auid));
            }
        }
    }

    /**
     * Both passes use the same id snapshot, taken before any change: linked [1,2] updated to [2,3]
     * inserts 3, then deletes 1, leaving [2,3].
     */
    public static void update(Context context, Media media, List<Artist> artists) {
        if (context == null || media == null || artists == null) {
            return;
        }

        List<Long> mediaArtists = loadMediaArtistIds(context, media);
        mapArtistsToMedia(context, media, artists, mediaArtists);
        unmapArtistsToMedia(context, media, artists, mediaArtists);
    }

    /**
     * Maps every artist without checking existing links; null entries are dropped by map.
     */
    public void addAll(Context context, Media media, List<Artist> artists) {
        if (context == null || media == null || artists == null) {
            return;
        }

        for (Artist artist : artists) {
            map(context, media, artist);
        }
    }

    /**
     * An empty list returns before any query is made.
     */
    public void remove(Context context, Media media, List<Artist> artists) {
        if (context == null || media == null || artists == null || artists.isEmpty()) return;

        List<Long> ids = loadMediaArtistIds(context, media);

        removeArtistsFromMedia(context, media, artists, ids);
    }

    /**
     * Holds one shared instance in sLoader; each init call replaces it, and the Context passed to
     * init is kept for the lookups.
     */
    public static class MediaArtistsAsyncLoader extends AsyncTextViewLoader {
        private final Context mContext;
        private static AsyncTextViewLoader sLoader;

        protected MediaArtistsAsyncLoader(Context context, int defaultTextId) {
            super(defaultTextId);
            mContext = context;
        }

        public static void init(Context context, int defaultTextId) {
            sLoader = new MediaArtistsAsyncLoader(context, defaultTextId);
        }

        /**
         * Throws if init has not run; otherwise hands the TextView and media id to the shared
         * loader's get.
         */
        public static void setMediaArtists(TextView textView, long mediaId) {
            if (sLoader == null) {
                throw new RuntimeException("MediaArtistsAsyncLoader wasn't initialized. Call init() method first.");
            }
            sLoader.get(textView, mediaId);
        }

        /**
         * Turns a key into display text by treating it as a media id and calling getArtistsName
         * with the stored context.
         */
        @Override
        public String load(Long key) {
            return getArtistsName(mContext, key);
        }
    }
}
