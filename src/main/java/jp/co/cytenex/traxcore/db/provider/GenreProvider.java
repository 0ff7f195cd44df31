/*
 * Genres in the genres table and their links to media and albums are read, created and removed
 * here, and genre URIs are turned into SQL. Creation goes through getIdOrInsert and insertGenre,
 * and media links through mapGenreToMedia and unmapGenreFromMedia. When storeModification is set,
 * those two capture the media's genre string before the write and again after it, then pass both
 * to ModificationProvider. unsafeQuery picks a query shape from the MediaUriMatcher code: plain
 * table queries go through SQLiteQueryBuilder, and join queries go through rawQuery with the URI's
 * id segments bound ahead of the caller's selection arguments.
 */
package jp.co.cytenex.traxcore.db.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import jp.co.cytenex.traxcore.db.MediaUriMatcher;
import jp.co.cytenex.traxcore.db.dao.GenreDao;
import jp.co.cytenex.traxcore.db.store.GenresStore;

public class GenreProvider extends Provider {
    private static final String TABLE_NAME = "genres";

    /**
     * Reports whether a genre row with this _id exists, true only when the cursor has a first row;
     * the cursor is closed in finally even if the query throws.
     */
    private static boolean existGenre(final SQLiteDatabase database, final Long genreId) {
        boolean exist;
        Cursor cursor = null;
        try {
            cursor =
                database.query(TABLE_NAME, null, "_id=?", new String[] {String.valueOf(genreId)},
                    null, null, null);
            exist = (cursor != null) && (cursor.moveToFirst());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return exist;
    }

    /**
     * Inserts one genre row and returns its new row id; a result of 0 or less is treated as
     * failure and raises SQLException after checkDatabaseExist runs.
     */
    public static long insertGenre(final SQLiteDatabase database, final String genre, final int type) {
        final ContentValues values = new ContentValues();
        values.put("genre", genre);
        values.put("type", type);

        final long id = database.insert(TABLE_NAME, "genre", values);
        if (id <= 0) {
            checkDatabaseExist(database);
            throw new SQLException("Failed to insert row into " + TABLE_NAME);
        }

        return id;
    }

    /**
     * True when media_genres_map already holds the exact (genreId, mediaId) pair, which lets
     * callers avoid duplicate links.
     */
    public static boolean existGenreMedia(final SQLiteDatabase database, final long genreId,
        final long mediaId) {
        boolean exist;
        Cursor cursor = null;
        try {
            cursor =
                database.query("media_genres_map", null, "genre_id=? AND media_id=?",
                    new String[] { String.valueOf(genreId), String.valueOf(mediaId) }, null, null, null);
            exist = (cursor != null) && (cursor.moveToFirst());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return exist;
    }

    /**
     * Builds the media's current genre list as one string, ordered by type and then genre name,
     * using Provider.getAllAsString over the genre column; the cursor is closed whether or not
     * that succeeds.
     */
    private static String actualMediaGenresToString(SQLiteDatabase database, long mediaId) {
        Cursor genresCursor = null;
        try {
            genresCursor =
                MediaProvider.queryMediaGenres(database, mediaId,
                    GenreDao.GenreProjection.GENRE_PROJECTION.getProjectionStringArray(), null, null,
                    "type, genre COLLATE LOCALIZED ASC");
            final String genres = Provider.getAllAsString(genresCursor, "genre");
            return genres;
        } finally {
            Provider.closeCursor(genresCursor);
        }
    }

    /**
     * Captures the genre string before a change, or returns null when modifications are not
     * stored, so the later post step has a previous value to compare with.
     */
    private static String preStoreModification(final boolean storeModification, final SQLiteDatabase database,
        final long mediaId) {
        String currentGenres = null;
        if (storeModification) {
            currentGenres = actualMediaGenresToString(database, mediaId);
        }
        return currentGenres;
    }

    /**
     * Reads the genre string again after the change and records previous and new values under the
     * genres key; this only makes sense when called after the write and with the value from
     * preStoreModification.
     */
    private static String postStoreModification(final boolean storeModification,
        final SQLiteDatabase database, final long mediaId, final String previousValue) {
        if (storeModification) {
            String newValue = actualMediaGenresToString(database, mediaId);
            ModificationProvider.storeModification(database, mediaId, "genres",
                previousValue, newValue);
        }
        return null;
    }

    /**
     * Looks up a genre by exact name and type and returns 0 when no row matches, so callers test
     * for a value of 0 or less to mean absent.
     */
    public static long getGenreId(final SQLiteDatabase database, final String genre, final int type) {
        long id = 0;
        Cursor cursor = null;
        try {
            cursor =
                database.query(TABLE_NAME, new String[] { "_id", "genre" }, "genre=? AND type=?",
                    new String[] { genre, type + "" }, null, null, null);
            if ((cursor != null) && (cursor.moveToFirst())) {
                final int idIndex = cursor.getColumnIndex("_id");
                id = cursor.getLong(idIndex);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return id;
    }

    /**
     * Reuses an existing genre id and inserts only on a miss; for example ("Rock", 0) with no row
     * gives 0 from getGenreId, so a new row is inserted and its id returned.
     */
    public static long getIdOrInsert(final SQLiteDatabase database, final String genre, final int type) {
        long genreId = getGenreId(database, genre, type);
        if (genreId <= 0) {
            genreId = insertGenre(database, genre, type);
        }
        return genreId;
    }

    /**
     * The genre and type values are required: a missing type fails when the Integer is unboxed to
     * int. The returned URI is GenresStore.CONTENT_URI with the new id appended.
     */
    public static Uri insertGenre(final SQLiteDatabase database, final ContentValues values) {
        final long genreId =
            insertGenre(database, values.getAsString("genre"),
                values.getAsInteger("type"));

        final Uri result = ContentUris.withAppendedId(GenresStore.CONTENT_URI, genreId);

        return result;
    }

    public static Uri mapMediaToGenre(final SQLiteDatabase database, final ContentValues values) {
        final Long mediaId = values.getAsLong("media_id");
        final Long genreId = values.getAsLong("genre_id");

        // Both ids must be present before the row is handed to MediaProvider.insertMediaGenre; a
        // missing one is rejected with IllegalArgumentException.
        if ((mediaId == null) || (genreId == null)) {
            throw new IllegalArgumentException("insertGenreMedia: Some required value is null!");
        }

        return MediaProvider.insertMediaGenre(database, values);
    }

    /**
     * The modification snapshot is taken before the insert and recorded after it, so the stored
     * record shows the genre list without and then with this genre.
     */
    public static long mapGenreToMedia(final SQLiteDatabase database, final long mediaId,
        final long genreId, final boolean storeModification) {
        String previousValue = preStoreModification(storeModification, database, mediaId);

        final ContentValues values = new ContentValues();
        values.put("genre_id", genreId);
        values.put("media_id", mediaId);

        final long id =
            database.insert("media_genres_map", "genre_id", values);
        if (id <= 0) {
            throw new SQLException("Failed to insert row into media_genres_map");
        }

        postStoreModification(storeModification, database, mediaId, previousValue);

        return id;
    }

    /**
     * Path segment 2 is the media id and segment 4 the genre id; a segment that is not numeric
     * throws NumberFormatException from Long.valueOf.
     */
    public static Uri mapGenreToMedia(final SQLiteDatabase database, final Uri uri,
        final boolean storeModification) {
        final long mediaId = Long.valueOf(uri.getPathSegments().get(2));
        final long genreId = Long.valueOf(uri.getPathSegments().get(4));
        return mapGenreToMedia(database, mediaId, genreId, storeModification) > 0 ? uri : null;
    }

    /**
     * Links an album to a genre in album_genres_map; unlike the media link, no modification is
     * recorded.
     */
    public static long mapGenreToAlbum(final SQLiteDatabase database, final long albumId,
        final long genreId) {
        final ContentValues values = new ContentValues();
        values.put("genre_id", genreId);
        values.put("album_id", albumId);

        final long id =
            database.insert("album_genres_map", "genre_id", values);

        if (id <= 0) {
            checkDatabaseExist(database);
            throw new SQLException("Failed to insert row into album_genres_map");
        }
        return id;
    }

    /**
     * Path segment 2 is the album id and segment 4 the genre id.
     */
    public static Uri mapGenreToAlbum(final SQLiteDatabase database, final Uri uri) {
        final long albumId = Long.valueOf(uri.getPathSegments().get(2));
        final long genreId = Long.valueOf(uri.getPathSegments().get(4));
        return mapGenreToAlbum(database, albumId, genreId) > 0 ? uri : null;
    }

    /**
     * Cases that return a rawQuery build their own SQL, while AUDIO_GENRES and AUDIO_GENRES_ID
     * fall through to the SQLiteQueryBuilder query at the end; a default sort order is filled in
     * only when the caller gives none.
     */
    public static Cursor unsafeQuery(final SQLiteDatabase database, final Uri uri,
        final String[] projection, String selection, final String[] selectionArgs,
        final String sortOrder) {
        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String[] args = selectionArgs;
        String sortOrder_ = sortOrder;
        switch (MediaUriMatcher.getCode(uri)) {
            case AUDIO_GENRES: // get list of genres
                qb.setTables(TABLE_NAME);
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder_ = "type, genre COLLATE LOCALIZED ASC";
                }
                break;
            case AUDIO_GENRES_ID:
                qb.setTables(TABLE_NAME);
                // The id argument is placed before the caller's arguments because appendWhere
                // text comes before the caller's selection.
                qb.appendWhere("_id=?");
                // Each plain placeholder is matched by position, so the id taken from path segment
                // 2 must sit ahead of selectionArgs.
                args = addArgsBefore(selectionArgs, uri.getPathSegments().get(2));
                break;
            case AUDIO_GENRES_ID_MEDIA:
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder_ = "title";
                }
                // Lists the media in the genre, one row per media, with all of its artist names
                // joined by ", ".
                return rawQuery(
                    database,
                    "SELECT media.*, media_genres_map.genre_id,  media_genres_map.media_id, "
                        + "group_concat(artists.artist, \", \") AS artists "
                        + "FROM media, media_artists_map, artists, media_genres_map "
                        + "WHERE media._id=media_genres_map.media_id AND media._id=media_artists_map.media_id  "
                        + "AND artists._id=media_artists_map.artist_id AND media_genres_map.genre_id=? "
                        + "GROUP BY media._id ", projection, selection,
                    addArgsBefore(selectionArgs, uri.getPathSegments().get(2)), sortOrder_);

            case AUDIO_GENRES_ID_MEDIA_ID:
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder_ = "title";
                }
                String gid = uri.getPathSegments().get(2);
                String mid = uri.getPathSegments().get(4);
                // The genre id goes before the caller's arguments because its placeholder sits in
                // the base SQL. The media id goes after them because its placeholder is added to
                // the caller's selection.
                selection = appendWhere(selection, "_id=?");
                args = addArgsBefore(selectionArgs, gid);
                args = addArgs(args, mid);
                return rawQuery(
                    database,
                    "SELECT media.*, media_genres_map.genre_id,  media_genres_map.media_id, "
                        + "group_concat(artists.artist, \", \") AS artists "
                        + "FROM media, media_artists_map, artists, media_genres_map "
                        + "WHERE media._id=media_genres_map.media_id AND media._id=media_artists_map.media_id  "
                        + "AND artists._id=media_artists_map.artist_id AND media_genres_map.genre_id=? "
                        + "GROUP BY media._id ", projection, selection, args, sortOrder_);

            case AUDIO_GENRES_ID_ALBUMS:
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder_ =
                        "mdj_sorting, mdj_reading COLLATE LOCALIZED ASC, type, album COLLATE LOCALIZED ASC";
                }
                // Segment 2 fills the album_genres_map.genre_id placeholder.
                String albumName = uri.getPathSegments().get(2);

                return rawQuery(
                    database,
                    "SELECT albums.*, album_genres_map.genre_id,  album_genres_map.album_id, "
                        + "group_concat(artists.artist, \", \") AS artists "
                        + "FROM albums, album_artists_map, artists, album_genres_map "
                        + "WHERE albums._id=album_genres_map.album_id AND albums._id=album_artists_map.album_id "
                        + "AND artists._id=album_artists_map.artist_id AND album_genres_map.genre_id=? "
                        + "GROUP BY albums._id ", projection, selection,
                    addArgsBefore(selectionArgs, albumName), sortOrder_);

            case AUDIO_GENRES_ID_ARTISTS:
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder_ =
                        "mdj_sorting, mdj_reading COLLATE LOCALIZED ASC, sort_artist COLLATE LOCALIZED ASC";
                }
                final String pathSegment2 = uri.getPathSegments().get(2);
                // Finds the artists of every media that is mapped to the genre, through two nested
                // IN subqueries.
                final String where =
                    "select artist_id from media_artists_map where media_id in ("
                        + "select media_id from media_genres_map where genre_id = ?"
                        + ")";

                return rawQuery(
                    database,
                    "select * from Artists where _id in (" + where
                        + ")", projection, selection, addArgsBefore(selectionArgs, pathSegment2),
                    sortOrder_);

            case AUDIO_GENRES_ID_ARTISTS_ID_MEDIA:
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder_ =
                        "mdj_sorting, mdj_reading COLLATE LOCALIZED ASC, title COLLATE LOCALIZED ASC";
                }
                // Media in the genre that also have the artist; segment 2 fills the genre_id
                // placeholder and segment 4 the artist_id placeholder, in that order.
                return rawQuery(
                    database,
                    "SELECT media.*,  group_concat(artists.artist, \", \") AS artists "
                        + "FROM media, media_artists_map, artists, media_genres_map as mgmap "
                        + "WHERE media._id=media_artists_map.media_id AND media._id=media_artists_map.media_id "
                        + "AND artists._id=media_artists_map.artist_id AND artists._id=media_artists_map.artist_id "
                        + "AND mgmap.media_id=media._id AND mgmap.genre_id=? "
                        + "AND media._id in (select media_id from media_artists_map where artist_id=?) "
                        + "GROUP BY media._id", projection, selection,
                    addArgsBefore(selectionArgs, uri.getPathSegments().get(2),
                        uri.getPathSegments().get(4)), sortOrder_);

            case AUDIO_GENRES_ID_ARTISTS_ID_ALBUMS:
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder_ =
                        "mdj_sorting, mdj_reading COLLATE LOCALIZED ASC, type, album COLLATE LOCALIZED ASC";
                }
                String genreId = uri.getPathSegments().get(2);
                String artistId = uri.getPathSegments().get(4);

                // Albums holding at least one media that is both in the genre and by the artist,
                // with all album artists joined into one string.
                return rawQuery(
                    database,
                    "SELECT albums.*, group_concat(artists.artist, \", \") AS artists "
                        + "FROM albums, album_artists_map, artists "
                        + "WHERE albums._id=album_artists_map.album_id AND artists._id=album_artists_map.artist_id "
                        + "AND albums._id in ( SELECT media.album_id FROM media, media_artists_map, media_genres_map "
                        + "WHERE media._id=media_genres_map.media_id AND media._id=media_artists_map.media_id "
                        + "AND media_genres_map.genre_id=? AND media_artists_map.artist_id=?) "
                        + "GROUP BY albums._id", projection, selection,
                    addArgsBefore(selectionArgs, genreId, artistId), sortOrder_);

            case AUDIO_GENRES_ID_ARTISTS_ID_ALBUMS_ID_MEDIA:
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder_ =
                        "mdj_sorting, mdj_reading COLLATE LOCALIZED ASC, type, album COLLATE LOCALIZED ASC";
                }
                // The album id from segment 6 goes last because its placeholder is added to the
                // caller's selection; the genre and artist ids lead because their placeholders sit
                // in the base SQL.
                gid = uri.getPathSegments().get(2);
                artistId = uri.getPathSegments().get(4);
                String albumId = uri.getPathSegments().get(6);
                String addWhere = "album_id=?";
                selection = appendWhere(selection, addWhere);
                args = addArgsBefore(selectionArgs, gid, artistId);
                args = addArgs(args, albumId);

                return rawQuery(
                    database,
                    "SELECT media.*,  group_concat(artists.artist, \", \") AS artists "
                        + "FROM media, media_artists_map, artists, media_genres_map as mgmap "
                        + "WHERE media._id=media_artists_map.media_id AND media._id=media_artists_map.media_id "
                        + "AND artists._id=media_artists_map.artist_id AND artists._id=media_artists_map.artist_id "
                        + "AND mgmap.media_id=media._id AND mgmap.genre_id=? "
                        + "AND media._id in (select media_id from media_artists_map where artist_id=?) "
                        + "GROUP BY media._id", projection, selection, args, sortOrder_);

            default:
                break;
        }
        return qb.query(database, projection, selection, args, null, null, sortOrder_);
    }

    /**
     * AUDIO_GENRES deletes with the caller's selection, AUDIO_GENRES_ID deletes the single row in
     * the URI, and an unmatched URI returns -1 instead of a row count.
     */
    public static int delete(final SQLiteDatabase database, final Uri uri, final String selection,
        final String[] selectionArgs) {
        switch (MediaUriMatcher.getCode(uri)) {
            case AUDIO_GENRES:
                return database.delete(TABLE_NAME, selection, selectionArgs);
            case AUDIO_GENRES_ID:
                return delete(database, TABLE_NAME, uri);
            case AUDIO_GENRES_ID_MEDIA:
            case AUDIO_GENRES_ID_ALBUMS:
                throw new IllegalArgumentException("Case for this URI is not implemented yet: " + uri);

            default:
                return -1;
        }
    }

    /**
     * Path segment 2 is the media id and segment 4 the genre id, parsed with Long.parseLong.
     */
    public static int unmapGenreFromMedia(final SQLiteDatabase database, final Uri uri,
        final boolean storeModification) {
        final long mediaId = Long.parseLong(uri.getPathSegments().get(2));
        final long genreId = Long.parseLong(uri.getPathSegments().get(4));
        return unmapGenreFromMedia(database, mediaId, genreId, storeModification);
    }

    /**
     * The snapshot and record steps run even when the delete matched no row.
     */
    public static int unmapGenreFromMedia(final SQLiteDatabase database, final long mediaId,
        final long genreId, final boolean storeModification) {
        String previousValue = preStoreModification(storeModification, database, mediaId);

        int result =
            database.delete("media_genres_map", "genre_id=? AND media_id=?",
                new String[] { genreId + "", mediaId + "" });

        postStoreModification(storeModification, database, mediaId, previousValue);

        return result;
    }

    public static int unmapGenreFromAlbum(final SQLiteDatabase database, final Uri uri) {
        final long albumId = Long.parseLong(uri.getPathSegments().get(2));
        final long genreId = Long.parseLong(uri.getPathSegments().get(4));
        return unmapGenreFromAlbum(database, albumId, genreId);
    }

    /**
     * Returns the number of album links removed, 0 when the pair was not linked.
     */
    public static int unmapGenreFromAlbum(final SQLiteDatabase database, final long albumId,
        final long genreId) {
        int result =
            database.delete("album_genres_map", "genre_id=? AND album_id=?",
                new String[] { genreId + "", albumId + "" });
        return result;
    }

    /**
     * Delegates to the Provider helper with the genres table name.
     */
    public static int delete(final SQLiteDatabase database, final String name) {
        return delete(database, TABLE_NAME, name);
    }
}
