/*
 * Reads, inserts, updates and deletes artist rows in the ArtistsStore content provider and
 * converts them to Artist objects. An artist is found either by its id or by name plus item type,
 * and the id wins when both are set. The public load overloads hand work to loadInDbThread, which
 * runs the matching private loadUnsafe. Each loadUnsafe gets a cursor from a loadCursor overload,
 * builds an Artist from it and closes the cursor. loadOrInsert and updateOrInsert build on load,
 * insert and update to match Artist objects to stored rows. compareArtists matches two lists by id
 * or by name without regard to order.
 */
package jp.co.cytenex.traxcore.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import jp.co.cytenex.traxcore.DialogUtils;
import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.db.TransactionManager;
import jp.co.cytenex.traxcore.db.domain.Artist;
import jp.co.cytenex.traxcore.db.store.ArtistsStore;
import jp.co.cytenex.traxcore.db.store.MediaStore.ItemType;

public class ArtistDao extends Dao {

    public static final String UNKNOWN_ARTIST = "Unknown artist";

    //================================================================================
    // Projections
    //================================================================================

    public static enum ArtistProjection implements IDatabaseProjection {
        /**
         * Each constant names a fixed set of columns to query; queries that get a null projection
         * fall back to EVERYTHING_PROJECTION.
         */
        EVERYTHING_PROJECTION, LIST_PROJECTION, ARTIST_PROJECTION,
        ARTIST_UNIQUE_PROJECTION, ID_PROJECTION;

        @Override
        public String[] getProjectionStringArray() {
            switch (this) {
                case EVERYTHING_PROJECTION:
                    return new String[]{
                            "_id",
                            "artist",
                            "number_of_albums",
                            "number_of_tracks",
                            "mdj_reading",
                            "mdj_sorting",
                            "yomigana",
                            "type",
                            "number_of_not_own_albums",
                    };
                case LIST_PROJECTION:
                    // Differs from EVERYTHING_PROJECTION only by adding sort_artist and ordering
                    // the columns differently.
                    return new String[]{
                            "_id",
                            "artist",
                            "sort_artist",
                            "type",
                            "number_of_albums",
                            "number_of_tracks",
                            "mdj_reading",
                            "mdj_sorting",
                            "yomigana",
                            "number_of_not_own_albums",
                    };
                case ARTIST_PROJECTION:
                    return new String[]{"artist",};
                case ID_PROJECTION:
                    return new String[]{"_id",};
                case ARTIST_UNIQUE_PROJECTION:
                    return new String[]{
                            "_id",
                            "type",
                            "artist",
                    };
                // Every constant has a case, so null is returned only for a constant added later
                // without a case here.
                default:
                    return null;
            }
        }

        public static ArtistProjection check(ArtistProjection projection) {
            return projection == null ? EVERYTHING_PROJECTION : projection;
        }
    }

    //================================================================================
    // Public methods
    //================================================================================

    public static String artistsToString(Cursor cursor) {
        return cursorToString(cursor, "artist");
    }

    /**
     * The comparison ignores order: the sizes must be equal, and every artist in artists1 must
     * match some artist in artists2 by equal id or equal name. The counts are not compared, so [A,
     * A] against [A, B] returns true.
     */
    public static boolean compareArtists(List<Artist> artists1, List<Artist> artists2) {
        // Two null lists compare equal; a null list never equals a non-null one.
        if (artists1 == null) {
            return artists2 == null;
        } else if (artists1.size() != artists2.size()) {
            return false;
        }

        for (Artist artist1 : artists1) {
            boolean found = false;
            for (Artist artist2 : artists2) {
                // Throws when a pair can share no key, for example one artist loaded with only an
                // id and the other with only a name.
                if ((artist1.getId() == null && artist2.getArtist() == null) ||
                        (artist1.getArtist() == null && artist2.getId() == null)) {
                    throw new IllegalArgumentException("Bad projection of Artists - can't be compared");
                }
                // Compare by artist ID
                if ((artist1.getId() != null && artist2.getId() != null
                        && artist1.getId().equals(artist2.getId()))
                        // or by artist string
                        || (artist1.getArtist() != null && artist1.getArtist().equals(artist2.getArtist()))) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    public static void delete(final Context context, final long[] artistIds, final OnPostDeleteCallback callback) {
        // The dialog text is plural when more than one id is given, and each id is then deleted
        // through the callback.
        DialogUtils.deleteDialog(context,
                artistIds.length > 1 ? R.string.artists_will_be_deleted : R.string.artist_will_be_deleted,
                artistIds, callback, new DialogUtils.DeleteItemCallback<Long>() {
                    @Override
                    public int delete(Context context, Long id) {
                        // Deletes by the artist's item URI and returns the number of rows the
                        // provider reports deleted.
                        return context.getContentResolver().delete(ArtistsStore.getItemContentUri(id), null, null);
                    }
                });
    }

    public static Artist insert(Context context, Artist artist) {
        // The row is read back through the URI returned by insert, so the result carries the id
        // the store gave it.
        return load(context, context.getContentResolver().insert(ArtistsStore.CONTENT_URI, artist.toContentValues()));
    }

    /**
     * Returns one Artist per name found for the type; names with no matching row are left out, so
     * the list can be shorter than the input.
     */
    public static List<Artist> load(final Context context, final String[] artistStrings, final ItemType type) {
        return loadInDbThread(context, new TransactionManager.TransactionCallback<List<Artist>>() {
            @Override
            public List<Artist> run() {
                return loadUnsafe(context, artistStrings, type);
            }
        });
    }

    public static Artist load(final Context context, final long artistId) {
        return loadInDbThread(context, new TransactionManager.TransactionCallback<Artist>() {
            @Override
            public Artist run() {
                return loadUnsafe(context, artistId);
            }
        });
    }

    public static Artist load(final Context context, final Uri artistUri) {
        return loadInDbThread(context, new TransactionManager.TransactionCallback<Artist>() {
            @Override
            public Artist run() {
                return loadUnsafe(context, artistUri);
            }
        });
    }

    public static Artist load(final Context context, final String artistString, final ItemType type) {
        return loadInDbThread(context, new TransactionManager.TransactionCallback<Artist>() {
            @Override
            public Artist run() {
                return loadUnsafe(context, artistString, type);
            }
        });
    }

    public static Artist load(final Context context, final Artist artist) {
        return loadInDbThread(context, new TransactionManager.TransactionCallback<Artist>() {
            @Override
            public Artist run() {
                return loadUnsafe(context, artist);
            }
        });
    }

    public static Cursor loadCursor(Context context, long artistId) {
        return loadCursor(context, artistId, null);
    }

    public static Cursor loadCursor(Context context, long artistId, ArtistProjection projection) {
        // A null projection means EVERYTHING_PROJECTION.
        return moveToFirst(context.getContentResolver().query(ArtistsStore.getItemContentUri(artistId),
                projection == null ? ArtistProjection.EVERYTHING_PROJECTION.getProjectionStringArray() : projection.getProjectionStringArray(),
                null, null, null));
    }

    public static Cursor loadCursor(Context context, String artistString, ItemType type) {
        // A null projection fetches every column, and only a row matching both type and exact
        // artist name is returned.
        return moveToFirst(context.getContentResolver().query(ArtistsStore.CONTENT_URI, null,
                "type=? AND artist=?",
                new String[]{type.get() + "", artistString}, null));
    }

    /**
     * An id takes precedence over name plus type; with neither key set, or a null artist, there is
     * nothing to query and null is returned.
     */
    public static Cursor loadCursor(Context context, Artist artist) {
        if (artist == null) {
            return null;
        }
        if (artist.getId() != null) {
            return loadCursor(context, artist.getId());
        }
        if (artist.getArtist() != null && artist.getType() != null) {
            return loadCursor(context, artist.getArtist(), artist.getType());
        }
        return null;
    }

    /**
     * Artists with no stored row are dropped, so the result can be shorter than the input.
     */
    public static List<Artist> loadExists(Context context, List<Artist> artists) {
        List<Artist> existingArtists = new ArrayList<>();
        for (Artist artist : artists) {
            Artist existingArtist = load(context, artist);
            if (existingArtist != null) {
                existingArtists.add(existingArtist);
            }
        }
        return existingArtists;
    }

    /**
     * Null context or list gives null; otherwise the result has one entry per input, and an entry
     * is null where loadOrInsert gave null.
     */
    public static List<Artist> loadOrInsert(Context context, List<Artist> artists) {
        if (context == null || artists == null) {
            return null;
        }
        List<Artist> result = new ArrayList<>();
        for (Artist artist : artists) {
            result.add(loadOrInsert(context, artist));
        }
        return result;
    }

    public static Artist loadOrInsert(Context context, Artist artist) {
        if (artist == null) {
            return null;
        }
        // Inserts only when the artist can be identified, by id or by name plus type. An artist
        // with neither is ignored and null is returned.
        if (artist.getId() != null || (artist.getArtist() != null && artist.getType() != null)) {
            Artist existingArtist = load(context, artist);
            if (existingArtist == null) {
                existingArtist = insert(context, artist);
            }
            return existingArtist;
        }
        return null;
    }

    public static List<Artist> parse(String artistString, ItemType type) {
        // "A;B" yields two artists with the same type. A string made only of separators, such as
        // ";", splits into no parts, and null is returned.
        String[] artistStrings = artistString.split(";");
        List<Artist> artists = new ArrayList<>();
        for (String artist : artistStrings) {
            artists.add(new Artist(artist, type));
        }
        return artists.isEmpty() ? null : artists;
    }

    public static void update(Context context, Artist artist) {
        // The id goes both into the item URI and into the "_id = ?" selection.
        context.getContentResolver().update(
                Uri.withAppendedPath(ArtistsStore.CONTENT_URI, String.valueOf(artist.getId())),
                artist.toContentValues(),
                "_id = ?",
                new String[]{String.valueOf(artist.getId())});
    }

    public static Artist updateOrInsert(Context context, Artist artist) {
        // With no id the artist is inserted. With an id the row is updated and then reloaded, so
        // the result reflects what the store holds.
        if (artist.getId() == null) {
            return insert(context, artist);
        } else {
            update(context, artist);
            return load(context, artist);
        }
    }

    //================================================================================
    // Private methods
    //================================================================================

    // NOTE: You MUST call this method in DbSafeThread
    private static List<Artist> loadUnsafe(Context context, String[] artistStrings, ItemType type) {
        List<Artist> artists = new ArrayList<>();
        // Each name gets its own query and its own cursor, closed before the next name is looked
        // up.
        for (String artistString : artistStrings) {
            Cursor cursor = null;
            try {
                cursor = loadCursor(context, artistString, type);
                if (cursor != null) {
                    artists.add(new Artist(cursor));
                }
            } finally {
                closeCursor(cursor);
            }
        }
        return artists;
    }

    // NOTE: You MUST call this method in DbSafeThread
    private static Artist loadUnsafe(Context context, long artistId) {
        Cursor cursor = null;
        try {
            cursor = loadCursor(context, artistId);
            // The Artist is built before the finally block closes the cursor, so its values are
            // read while the cursor is open.
            return cursor == null ? null : new Artist(cursor);
        } finally {
            closeCursor(cursor);
        }
    }

    // NOTE: You MUST call this method in DbSafeThread
    private static Artist loadUnsafe(Context context, Uri artistUri) {
        Cursor cursor = null;
        try {
            cursor = loadCursor(context, artistUri);
            return cursor == null ? null : new Artist(cursor);
        } finally {
            closeCursor(cursor);
        }
    }

    // NOTE: You MUST call this method in DbSafeThread
    private static Artist loadUnsafe(Context context, String artistString, ItemType type) {
        Cursor cursor = null;
        try {
            cursor = loadCursor(context, artistString, type);
            return cursor == null ? null : new Artist(cursor);
        } finally {
            closeCursor(cursor);
        }
    }

    // NOTE: You MUST call this method in DbSafeThread
    private static Artist loadUnsafe(Context context, Artist artist) {
        Cursor cursor = null;
        try {
            cursor = loadCursor(context, artist);
            return cursor == null ? null : new Artist(cursor);
        } finally {
            closeCursor(cursor);
        }
    }

}
