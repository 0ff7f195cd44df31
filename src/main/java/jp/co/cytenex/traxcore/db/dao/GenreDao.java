/*
 * Reads and writes genre rows through the content resolver, plus one direct SQLiteDatabase query.
 * Each public load method hands its loadUnsafe counterpart to loadInDbThread. The loadUnsafe
 * methods open a cursor through a loadCursor overload, build a Genre from its current row and
 * close the cursor in a finally block. A Genre is looked up by its id when it has one, otherwise
 * by name and item type. loadOrInsert falls back to insert, which reloads the stored row from the
 * URI the insert returned, and parse turns a semicolon-separated string into unsaved Genre
 * objects.
 */
package jp.co.cytenex.traxcore.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.List;

import jp.co.cytenex.traxcore.DialogUtils;
import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.db.DbUtils;
import jp.co.cytenex.traxcore.db.SqlHelper;
import jp.co.cytenex.traxcore.db.TransactionManager;
import jp.co.cytenex.traxcore.db.domain.Genre;
import jp.co.cytenex.traxcore.db.store.GenresStore;
import jp.co.cytenex.traxcore.db.store.MediaStore;

public class GenreDao extends Dao {

    private static final Logger log = new Logger(GenreDao.class.getSimpleName(), true);

    /**
     * Column sets for genre queries. EVERYTHING_PROJECTION has no case in the switch, so it
     * reaches the final return null.
     */
    public enum GenreProjection implements IDatabaseProjection {
        EVERYTHING_PROJECTION, LIST_PROJECTION, ID_PROJECTION, GENRE_PROJECTION;

        /**
         * Lets callers pass null to mean all columns.
         */
        public static GenreProjection check(GenreProjection projection) {
            return projection != null ? projection : EVERYTHING_PROJECTION;
        }

        @Override
        public String[] getProjectionStringArray() {
            switch (this) {
                case LIST_PROJECTION:
                    return new String[]{
                            "_id",
                            "genre",
                            "number_of_albums",
                            "number_of_tracks"
                    };
                case ID_PROJECTION:
                    return new String[]{"_id"};
                case GENRE_PROJECTION:
                    return new String[]{"genre"};
            }

            // Reached only by EVERYTHING_PROJECTION. A null projection given to
            // ContentResolver.query selects every column, which is how the loadCursor overloads
            // use it.
            return null;
        }
    }

    public static void delete(final Context c, final long[] ids, Dao.OnPostDeleteCallback callback) {
        // ids must be non-null, because its length picks the message: two or more ids get the
        // plural text, and one id gets the singular. Each id reaches the item callback as a Long
        // and is deleted through its own item URI; the callback returns the row count from
        // ContentResolver.delete.
        DialogUtils.deleteDialog(c,
                ids.length > 1
                        ? R.string.genres_will_be_deleted
                        : R.string.genre_will_be_deleted,
                ids,
                callback,
                new DialogUtils.DeleteItemCallback<Long>() {
                    @Override
                    public int delete(Context c, Long item) {
                        return c.getContentResolver().delete(
                                GenresStore.getItemContentUri(item),
                                null,
                                null
                        );
                    }
                }
        );
    }

    public static int deleteAllEmptyGenres(final Context c) {
        log.d("Delete all empty genres");
        // Only rows whose track count is NULL match, so a genre that stores 0 is kept. Returns the
        // number of rows deleted.
        return c.getContentResolver().delete(
                GenresStore.CONTENT_URI,
                "number_of_tracks IS NULL",
                null
        );
    }

    public static Genre insert(Context c, Genre genre) {
        // Writes every field from toContentValues, then reads the row back through the returned
        // URI, so the caller gets the stored values, including the id.
        Uri insertUri = c.getContentResolver().insert(GenresStore.CONTENT_URI, genre.toContentValues());
        return load(c, insertUri);
    }

    public static void insertGenre(Context c, Genre genre) {
        log.d("Inserting genre: " + genre.getGenre());
        // Stores only the name column, with no type, and returns nothing, so the caller does not
        // learn the new id.
        final ContentValues cv = new ContentValues();
        cv.put("genre", genre.getGenre());
        c.getContentResolver().insert(GenresStore.CONTENT_URI, cv);
    }

    public static Genre load(final Context c, final long id) {
        // Each load overload follows the same pattern: the matching loadUnsafe runs inside
        // loadInDbThread, and its Genre, or null when nothing matches, is returned unchanged.
        return loadInDbThread(c, new TransactionManager.TransactionCallback<Genre>() {
            @Override
            public Genre run() {
                return loadUnsafe(c, id);
            }
        });
    }

    public static Genre load(final Context c, final Uri contentUri) {
        return loadInDbThread(c, new TransactionManager.TransactionCallback<Genre>() {
            @Override
            public Genre run() {
                return loadUnsafe(c, contentUri);
            }
        });
    }

    public static Genre load(final Context c, final String genre, final MediaStore.ItemType type) {
        return loadInDbThread(c, new TransactionManager.TransactionCallback<Genre>() {
            @Override
            public Genre run() {
                return loadUnsafe(c, genre, type);
            }
        });
    }

    public static Genre load(final Context c, final Genre genre) {
        return loadInDbThread(c, new TransactionManager.TransactionCallback<Genre>() {
            @Override
            public Genre run() {
                return loadUnsafe(c, genre);
            }
        });
    }

    public static Cursor loadCursor(Context c, long id) {
        return loadCursor(c, id, null);
    }

    public static Cursor loadCursor(Context c, long id, GenreProjection projection) {
        // A null projection falls back to EVERYTHING_PROJECTION, whose null array selects all
        // columns. The cursor goes through moveToFirst, and the loadUnsafe callers treat a null
        // result as no match.
        return moveToFirst(c.getContentResolver().query(
                GenresStore.getItemContentUri(id),
                projection != null
                        ? projection.getProjectionStringArray()
                        : GenreProjection.EVERYTHING_PROJECTION.getProjectionStringArray(),
                null,
                null,
                null
        ));
    }

    public static Cursor loadCursor(Context c, String genre, MediaStore.ItemType type) {
        return loadCursor(c, genre, type, null);
    }

    public static Cursor loadCursor(Context c, String genre, MediaStore.ItemType type, ComposerDao.ComposerProjection projection) {
        // type must be non-null, because type.get() + "" turns its value into the first selection
        // argument. Both conditions must hold, so a name stored under another type does not match.
        return moveToFirst(c.getContentResolver().query(
                GenresStore.CONTENT_URI,
                projection != null
                        ? projection.getProjectionStringArray()
                        : GenreProjection.EVERYTHING_PROJECTION.getProjectionStringArray(),
                "type=? AND genre=? ",
                new String[]{
                        type.get() + "",
                        genre
                },
                null
        ));
    }

    public static Cursor loadCursor(Context c, Genre genre) {
        // The id takes priority. Name and type are used only when the id is null, and both must be
        // set; otherwise there is nothing to look up, and null is returned.
        if (genre == null)
            return null;
        else if (genre.getId() != null)
            return loadCursor(c, genre.getId());
        else if (genre.getGenre() != null && genre.getType() != null)
            return loadCursor(c, genre.getGenre(), genre.getType());

        return null;
    }

    public static Cursor loadCursor(SQLiteDatabase database, long id) {
        // Queries the genres table directly on the given database instead of going through the
        // content resolver. It selects all columns, and the limit "1" returns at most one row.
        return moveToFirst(database.query(
                "genres",
                null,
                "_id=?",
                new String[]{
                        id + ""
                },
                null,
                null,
                null,
                "1"
        ));
    }

    public static Loader<Cursor> loadCursorLoader(final Context c, final GenreProjection projection) {
        // projection must be non-null, because its array is read here; pass EVERYTHING_PROJECTION
        // for all columns. The loader uses the read-only form of the genres URI, filtered by
        // SqlHelper.inMusic.
        return new CursorLoader(
                c,
                DbUtils.convertToReadOnlyUri(GenresStore.CONTENT_URI),
                projection.getProjectionStringArray(),
                SqlHelper.inMusic(null),
                null,
                null
        );
    }

    public static List<Genre> loadExists(Context c, List<Genre> genres) {
        final List<Genre> ret = new ArrayList<>();
        // genres must be non-null. Entries that load nothing are dropped, so the result can be
        // shorter than the input, while the order of the found genres is kept.
        for (Genre g: genres) {
            final Genre exists = load(c, g);
            if (exists != null)
                ret.add(exists);
        }
        return ret;
    }

    public static List<Genre> loadOrInsert(Context c, List<Genre> genres) {
        // Returns null for a null context or list. Otherwise the result has one entry per input;
        // an entry is null when the private loadOrInsert rejects that genre.
        if (c == null || genres == null)
            return null;

        List<Genre> ret = new ArrayList<>();
        for (Genre genre : genres)
            ret.add(loadOrInsert(c, genre));
        return ret;
    }

    public static Genre loadOrInsert(Context c, String genre, MediaStore.ItemType type) {
        // Looks the genre up by name and type and inserts a new row only when no row matches.
        Genre loadedGenre = load(c, new Genre(genre, type));
        if (loadedGenre == null)
            loadedGenre = insert(c, new Genre(genre, type));
        return loadedGenre;
    }

    private static Genre loadOrInsert(Context c, Genre genre) {
        // A genre with an id is always accepted. One without an id needs both name and type;
        // otherwise neither the lookup nor the insert has enough to work with.
        if (genre == null)
            return null;
        else if (genre.getId() == null && (genre.getGenre() == null || genre.getType() == null))
            return null;

        Genre loadedGenre = load(c, genre);
        // This also runs when the genre has an id that no row matches, so its own content values
        // are inserted.
        if (loadedGenre == null)
            loadedGenre = insert(c, genre);

        return loadedGenre;
    }

    public static Genre loadUnsafe(final Context c, final long id) {
        Cursor cursor = null;
        try {
            cursor = loadCursor(c, id);
            if (cursor != null)
                return new Genre(cursor);

            // Only this overload logs a missing genre; the others return null silently.
            log.e("Cannot find genre with ID: " + id);
            return null;
        } finally {
            closeCursor(cursor);
        }
    }

    public static Genre loadUnsafe(final Context c, final Uri contentUri) {
        Cursor cursor = null;
        try {
            cursor = Dao.loadCursor(c, contentUri);
            return cursor != null ? new Genre(cursor) : null;
        } finally {
            closeCursor(cursor);
        }
    }

    public static Genre loadUnsafe(final Context c, final String genre, final MediaStore.ItemType type) {
        Cursor cursor = null;
        try {
            cursor = loadCursor(c, genre, type);
            return cursor != null ? new Genre(cursor) : null;
        } finally {
            closeCursor(cursor);
        }
    }

    public static Genre loadUnsafe(final Context c, final Genre genre) {
        Cursor cursor = null;
        try {
            cursor = loadCursor(c, genre);
            return cursor != null ? new Genre(cursor) : null;
        } finally {
            closeCursor(cursor);
        }
    }

    public static List<Genre> parse(String generes, MediaStore.ItemType type) {
        List<Genre> genreList = new ArrayList<>();
        // Null or "" returns an empty list, not null. "Rock;Jazz" gives two genres. "Rock;;Jazz"
        // gives three, the middle one with an empty name. "Rock;" gives one, because split drops
        // trailing empty strings. ";;" splits into nothing, so null is returned. Names are not
        // trimmed, so "Rock; Jazz" keeps the leading space in " Jazz".
        if (generes != null && generes.length() != 0) {
            for (String g : generes.split(";"))
                genreList.add(new Genre(g, type));

            if (genreList.isEmpty())
                return null;
        }

        return genreList;
    }
}
