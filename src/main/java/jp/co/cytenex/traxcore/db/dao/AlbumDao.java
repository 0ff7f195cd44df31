/*
 * Reads and writes album rows, mostly through the content resolver at AlbumsStore URIs and, in a
 * few overloads, directly through a SQLiteDatabase. The public load methods run private loadUnsafe
 * variants inside loadInDbThread; each builds an Album from a cursor and closes that cursor in a
 * finally block. An album is found by id first, then by guid, and only then by name and type plus
 * a comparison of its artists, because album names can repeat. loadOrInsert and updateOrInsert use
 * this lookup to choose between insert and update, and both paths also write the album-artist
 * mapping through AlbumArtistDao. AlbumProjection chooses which columns each query returns.
 */
package jp.co.cytenex.traxcore.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import jp.co.cytenex.traxcore.db.dao.ms.AlbumMsDao;
import jp.co.cytenex.traxcore.db.domain.Album;
import jp.co.cytenex.traxcore.db.domain.Artist;
import jp.co.cytenex.traxcore.db.domain.BaseObject;
import jp.co.cytenex.traxcore.db.domain.ms.MediaMs;
import jp.co.cytenex.traxcore.db.store.AlbumsStore;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.storage.StorageUtils;
import jp.co.cytenex.traxcore.sync.SyncMediaHelper;

public class AlbumDao extends Dao {

    /**
     * Shared by every static method in the class and tagged with the simple class name.
     */
    protected static final Logger log = new Logger(AlbumDao.class.getSimpleName(), true);

    /**
     * Returns a new album cloned from {@code album} with the given type.
     * New object will be inserted into DB.
     *
     * @param context   context
     * @param album     source album
     * @param type      type of new album
     * @param artists   source artists
     *
     * @return new object
     */
    @NonNull
    public static Album cloneAlbum(@NonNull Context context, @Nullable Album album, final @NonNull MediaStore.ItemType type,
                                   final @Nullable List<Artist> artists) {
        // The check runs before anything is built or written, so an artist whose type differs from
        // the new type throws IllegalArgumentException and no row is inserted. A null list skips
        // the check.
        if (artists != null) {
            for (Artist a : artists) {
                if (!type.equals(a.getType())) {
                    throw new IllegalArgumentException("Album artists have different type than album.");
                }
            }
        }
        final Album result = new Album(album, type);
        // insert sets the new row id on result and links the artists, so the returned album
        // already carries its database id.
        insert(context, result, artists);
        return result;
    }

    /**
     * Deletes one album by its item URI with no confirmation and returns the row count that the
     * resolver reports.
     */
    public static int delete(@NonNull Context context, @NonNull Long albumId) {
        return context.getContentResolver().delete(AlbumsStore.getItemContentUri(albumId), null, null);
    }

    /**
     * Confirmation path: the message is plural only when more than one id is given, and each id
     * the dialog deletes goes through the callback below, which uses the same item URI as the
     * single delete above.
     */
    public static void delete(@NonNull Context context, @NonNull long[] albumIds, OnPostDeleteCallback onPostDeleteCallback) {
        DialogUtils.deleteDialog(context,
                albumIds.length > 1 ? R.string.albums_will_be_deleted : R.string.album_will_be_deleted,
                albumIds,
                onPostDeleteCallback,
                new DialogUtils.DeleteItemCallback<Long>() {
                    @Override
                    public int delete(@NonNull Context context, @NonNull Long item) {
                        return context.getContentResolver().delete(
                                AlbumsStore.getItemContentUri(item), null, null);
                    }
                }
        );
    }

    /**
     * The guid is passed as a bound argument, and every row with that guid is removed.
     */
    public static void deleteByGuid(@NonNull Context context, @NonNull String guid) {
        context.getContentResolver().delete(AlbumsStore.CONTENT_URI,
                "guid=?", new String[]{guid});
    }

    /**
     * Passes a null sort order, which leaves the row order to the provider.
     */
    @NonNull
    public static Loader<Cursor> getCursorLoader(@NonNull Context context,
                                                 @Nullable AlbumProjection projection) {
        return getCursorLoader(context, projection, null);
    }

    @NonNull
    public static Loader<Cursor> getCursorLoader(@NonNull Context context,
                                                 @Nullable AlbumProjection projection,
                                                 final @Nullable String sortOrder) {
        // Queries the read-only form of the albums URI, limited by SqlHelper.inMusic and with the
        // chaku album left out. The chaku name is placed inside quotes in the where clause and
        // matched with LIKE, so without wildcards it compares against the whole album name.
        return new CursorLoader(context,
                DbUtils.convertToReadOnlyUri(AlbumsStore.CONTENT_URI),
                projection.getProjectionStringArray(),
                SqlHelper.inMusic(null) + " AND " +
                        // do not show the chaku album
                        "album NOT LIKE '" + context.getString(R.string.chaku_album) + "'",
                null,
                sortOrder);
    }

    /**
     * A null album column, or the literal name "<unknown>", gives an empty Album(). Any other name
     * gives an Album with that name, and its art is looked up by the media store album id. The art
     * path is set only when the file exists; a non-null path that fails this check is only logged.
     */
    @NonNull
    public static Album getFromMediaStoreCursor(@NonNull Context context,
                                                @NonNull Cursor cursor,
                                                @NonNull MediaMs.MediaMsIndexes indexes) {
        if (!cursor.isNull(indexes.getAlbum())) {
            String albumName = MediaMs.getAlbum(cursor, indexes);
            if (!albumName.equals("<unknown>")) {
                Album album = new Album(albumName);
                String artworkPath = AlbumMsDao.getAlbumArt(context, MediaMs.getAlbumId(cursor, indexes));
                if (StorageUtils.mediaFileExists(artworkPath)) {
                    album.setAlbumArt(artworkPath);
                } else if (artworkPath != null){
                    log.w("Album " + albumName + " has invalid album art " + artworkPath);
                }
                return album;
            }
        }
        return new Album();
    }

    /**
     * Adds up the duration of every media row that carries this album id, skipping rows whose
     * album name equals the chaku album. The sum is treated as milliseconds, for example 200500 +
     * 100000 = 300500 ms, which gives "5 min 0 s". Returns an empty string when the query yields
     * no rows, and the cursor is closed in every case.
     */
    public static String getTotalTime(@NonNull Context context, @NonNull Album album) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    DbUtils.convertToReadOnlyUri(MediaStore.CONTENT_URI),
                    new String[]{"_id", "album_id", "duration", "album"},
                    "album_id=?",
                    new String[]{String.valueOf(album.getId())},
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                long result = 0;
                int index = cursor.getColumnIndex("duration");
                do {
                    String albumName = cursor.getString(cursor.getColumnIndex("album"));
                    if (!context.getString(R.string.chaku_album).equals(albumName)) {
                        result += cursor.getLong(index);
                    }
                } while (cursor.moveToNext());
                // Integer division drops the leftover milliseconds, so 125999 ms becomes 125 s,
                // which is "2 min 5 s".
                result /= 1000;
                return result / 60 + " min " + (int) (result % 60) + " s";
            }
            return "";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Works on a cursor the caller supplies: it sums every row with no chaku filter and returns
     * null when moveToFirst finds nothing. format receives long minutes and then int seconds, so
     * "%d:%02d" with 65000 ms gives "1:05". The cursor is left after its last row and is not
     * closed here.
     */
    public static String getTotalTime(@NonNull String format, @Nullable Cursor cursor) {
        if (moveToFirst(cursor) == null) {
            return null;
        }

        int index = cursor.getColumnIndex("duration");
        long result = 0;
        do {
            result += cursor.getLong(index);
        } while (cursor.moveToNext());
        result = result / 1000;

        final long min = result / 60;
        final int sec = (int) (result % 60);
        return String.format(format, min, sec);
    }

    /**
     * Inserts the album values and takes the new row id from the third path segment of the
     * returned URI. The id is set on the album before it is handed to mapArtistsToAlbum, together
     * with the artists that loadOrInsert returned. The same album object is changed and then
     * returned.
     */
    @NonNull
    public static Album insert(@NonNull Context context,
                               @NonNull Album album,
                               @Nullable List<Artist> artists) {
        Uri uri = context.getContentResolver().insert(AlbumsStore.CONTENT_URI, album.toContentValues());
        album.setId(Long.valueOf(uri.getPathSegments().get(2)));
        final List<Artist> inserted = ArtistDao.loadOrInsert(context, artists);
        AlbumArtistDao.mapArtistsToAlbum(context, album, inserted);
        return album;
    }

    /**
     * Returns null when no row has this id; every column is read.
     */
    @Nullable
    public static Album load(@NonNull final Context context, final long id) {
        return loadInDbThread(context, new TransactionManager.TransactionCallback<Album>() {
            @Nullable
            @Override
            public Album run() {
                return loadUnsafe(context, id);
            }
        });
    }

    /**
     * Same pattern as the id overload, but the row is found by a content URI.
     */
    @Nullable
    public static Album load(@NonNull final Context context, @Nullable final Uri uri) {
        return loadInDbThread(context, new TransactionManager.TransactionCallback<Album>() {
            @Nullable
            @Override
            public Album run() {
                return loadUnsafe(context, uri);
            }
        });
    }

    /**
     * A null projection turns into EVERYTHING_PROJECTION through AlbumProjection.check further
     * down the chain.
     */
    @Nullable
    public static Album load(@NonNull final Context context,
                             @NonNull final Album album,
                             // List of artists for comparing.
                             final @Nullable List<Artist> artists) {
        return load(context, album, artists, null);
    }

    /**
     * The row is found in the order id, guid, then name and type with artists, as laid out in
     * loadCursor(Context, Album, List, AlbumProjection).
     */
    @Nullable
    public static Album load(@NonNull final Context context,
                             @NonNull final Album album,
                             // List of artists for comparing.
                             final @Nullable List<Artist> artists,
                             final @Nullable AlbumProjection projection) {
        return loadInDbThread(context, new TransactionManager.TransactionCallback<Album>() {
            @Nullable
            @Override
            public Album run() {
                return loadUnsafe(context, album, artists, projection);
            }
        });
    }

    /**
     * Works on a database the caller passes in, so it does not go through loadInDbThread; every
     * column is read.
     */
    @Nullable
    public static Album load(@NonNull SQLiteDatabase db, long id) {
        final Cursor cursor = loadCursor(db, id);
        try {
            return cursor == null ? null : new Album(cursor);
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * The public guid lookup reads only the USB_SYNC_PROJECTION columns: _id, album, type and
     * album_art.
     */
    @Nullable
    public static Album loadByGuid(@NonNull Context context, @NonNull String guid) {
        if (guid == null) {
            log.d("Guid is null");
            return null;
        }

        return loadByGuid(context, guid, AlbumProjection.USB_SYNC_PROJECTION);
    }

    @Nullable
    private static Album loadByGuid(@NonNull Context context, @NonNull String guid,
                                    @NonNull AlbumProjection projection) {
        return loadByGuidDirect(context, guid, projection);
    }

    /**
     * The Album is built with the same projection that was queried, so that only those columns are
     * read.
     */
    @Nullable
    public static Album loadByGuid(@NonNull SQLiteDatabase db, @NonNull String guid,
                                   @NonNull AlbumProjection projection) {
        final Cursor cursor = loadCursorByGuid(db, guid, projection);
        try {
            return cursor == null ? null : new Album(cursor, projection);
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Runs raw SQL through directQuery instead of the content resolver, still wrapped in
     * loadInDbThread.
     */
    @Nullable
    public static Album loadByGuidDirect(@NonNull Context context, @NonNull String guid,
                                         @NonNull AlbumProjection projection) {
        return loadInDbThread(context, new TransactionManager.TransactionCallback<Album>() {
            @Nullable
            @Override
            public Album run() {
                return loadByGuidDirectUnsafe(context, guid, projection);
            }
        });
    }

    @Nullable
    private static Album loadByGuidDirectUnsafe(@NonNull Context context,
                                                @NonNull String guid,
                                                @NonNull AlbumProjection projection) {
        // Builds a select on the albums table; the guid is bound below rather than written into
        // the SQL text.
        final String query = SqlHelper.select("albums",
                projection.getProjectionStringArray(), "guid=?");
        Cursor cursor = null;
        log.d("loadByGuidDirectUnsafe");
        try {
            cursor = directQuery(context, query, new String[]{guid});
            // cursor is reassigned to the value moveToFirst returns, so the finally block closes
            // that cursor.
            cursor = moveToFirst(cursor);
            return cursor == null ? null : new Album(cursor, projection);
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Makes one load call per id, each in its own loadInDbThread call. A missing id adds null, so
     * the list keeps the order and length of ids.
     */
    @Nullable
    public static List<Album> loadByIds(@NonNull Context context, @NonNull long[] ids) {
        List<Album> albums = new ArrayList<>();
        for (long albumId : ids) {
            Album album = load(context, albumId);
            albums.add(album);
        }
        return albums;
    }

    /**
     * Reads every column, because a null projection becomes EVERYTHING_PROJECTION.
     */
    @Nullable
    public static Cursor loadCursor(@NonNull Context context, long id) {
        return loadCursor(context, id, null);
    }

    @Nullable
    public static Cursor loadCursor(@NonNull Context context, long id,
                                    @Nullable AlbumProjection projection) {
        // The result goes through moveToFirst, and callers treat a null result as no matching row.
        return moveToFirst(context.getContentResolver().query(
                AlbumsStore.getItemContentUri(id),
                AlbumProjection.check(projection).getProjectionStringArray(),
                null, null, null));
    }

    @Nullable
    public static Cursor loadCursor(@NonNull Context context, @NonNull String album,
                                    @NonNull final MediaStore.ItemType type) {
        return loadCursor(context, album, type, null);
    }

    /**
     * Matches the exact name and the type's toString value; several rows can match, and the cursor
     * starts on the first of them.
     */
    @Nullable
    public static Cursor loadCursor(@NonNull Context context,
                                    @NonNull String album,
                                    @NonNull final MediaStore.ItemType type,
                                    @Nullable AlbumProjection projection) {
        final String where = "album=? AND type=?";
        final String[] args = new String[]{album, type.toString()};
        return moveToFirst(context.getContentResolver().query(
                AlbumsStore.CONTENT_URI,
                AlbumProjection.check(projection).getProjectionStringArray(),
                where, args, null));
    }

    /**
     * The order is id, then guid, then name with type. Once id or guid is set, the other fields
     * are ignored. With neither set, a missing name, type or artist list returns null. On the name
     * path, each row's artists are loaded and compared, and the cursor is returned on the first
     * row that matches. For example, if there are two "Greatest Hits" rows and the second one's
     * artists match, the cursor comes back positioned on that second row. The caller owns any
     * cursor returned; when nothing matches, the cursor is closed here.
     */
    @Nullable
    public static Cursor loadCursor(@NonNull Context context, @NonNull Album album,
                                    // List of artists for comparing.
                                    @Nullable List<Artist> artists,
                                    @Nullable AlbumProjection projection) {
        if (album == null) {
            return null;
        }

        if (album.getId() != null) {
            return loadCursor(context, album.getId(), projection);
        }

        if (album.getGuid() != null) {
            return loadCursorByGuid(context, album.getGuid(), projection);
        }

        // Same album names may exist, so need to iterate and compare artists.
        if (album.getAlbum() != null && album.getType() != null && artists != null) {
            Cursor cursor = loadCursor(context, album.getAlbum(), album.getType(), projection);
            do {
                if (cursor == null) {
                    return null;
                }
                // BaseObject.getId reads the row the cursor is on now, so each pass of the loop
                // compares the artists of a different album row.
                List<Artist> as = AlbumArtistDao.load(
                        context, BaseObject.getId(cursor), ArtistDao.ArtistProjection.ARTIST_UNIQUE_PROJECTION);
                if (ArtistDao.compareArtists(as, artists)) {
                    return cursor;
                }
            } while (cursor.moveToNext());
            if (cursor != null) {
                closeCursor(cursor);
            }
        }
        return null;
    }

    @Nullable
    public static Cursor loadCursor(@NonNull SQLiteDatabase db, long id) {
        return loadCursor(db, id, null);
    }

    @Nullable
    public static Cursor loadCursor(@NonNull SQLiteDatabase db, long id,
                                    @Nullable AlbumProjection projection) {
        final String[] projectionStringArray = AlbumProjection.check(projection).getProjectionStringArray();
        // The id is bound as a string and the limit is "1", since _id names a single row.
        return moveToFirst(db.query("albums",
                projectionStringArray,
                "_id=?",
                 new String[]{"" + id}, null, null, null, "1"));
    }

    /**
     * Reads every column through the content resolver.
     */
    @Nullable
    public static Cursor loadCursorByGuid(@NonNull Context context, @NonNull String guid) {
        return loadCursorByGuid(context, guid, null);
    }

    @Nullable
    public static Cursor loadCursorByGuid(@NonNull Context context, @NonNull String guid,
                                          @Nullable AlbumProjection projection) {
        return moveToFirst(context.getContentResolver().query(
                AlbumsStore.CONTENT_URI,
                AlbumProjection.check(projection).getProjectionStringArray(),
                "guid=?",
                new String[] {guid},
                null));
    }

    @Nullable
    public static Cursor loadCursorByGuid(@NonNull SQLiteDatabase db, @NonNull String guid) {
        return loadCursorByGuid(db, guid, null);
    }

    /**
     * The limit of "1" means only the first row with this guid is returned.
     */
    @Nullable
    public static Cursor loadCursorByGuid(@NonNull SQLiteDatabase db, @NonNull String guid,
                                          @Nullable AlbumProjection projection) {
        return moveToFirst(db.query("albums",
                AlbumProjection.check(projection).getProjectionStringArray(),
                "guid=?",
                new String[] {guid}, null, null, null, "1"));
    }

    /**
     * Returns null without touching the database when the album is null, or when it has no id, no
     * guid and lacks any of name, type or artists. For example, with no id or guid, the name "X",
     * a type set and null artists, the result is null and nothing is inserted. Otherwise the
     * method tries load with the artists and inserts only when that finds nothing.
     */
    @Nullable
    public static Album loadOrInsert(@NonNull Context context,
                                     @Nullable Album album,
                                     @Nullable List<Artist> artists) {
        if (album == null) {
            return null;
        }

        if (album.getId() == null && album.getGuid() == null &&
                (album.getAlbum() == null || album.getType() == null || artists == null)) {
            return null;
        }

        Album a = load(context, album, artists);
        if (a == null) {
            a = insert(context, album, artists);
        }
        return a;
    }

    /**
     * Runs on the database thread through load(Context, long); the cursor is closed here, so only
     * the Album escapes.
     */
    @Nullable
    private static Album loadUnsafe(@NonNull Context context, long id) {
        final Cursor cursor = loadCursor(context, id);
        try {
            return cursor == null ? null : new Album(cursor);
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Runs through load(Context, Uri); the cursor is closed in finally.
     */
    @Nullable
    private static Album loadUnsafe(@NonNull Context context, @Nullable Uri uri) {
        final Cursor cursor = loadCursor(context, uri);
        try {
            return cursor == null ? null : new Album(cursor);
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * check(projection) gives the Album constructor the same column set that loadCursor queried,
     * including the EVERYTHING_PROJECTION default when projection is null.
     */
    @Nullable
    private static Album loadUnsafe(@NonNull Context context,
                                    @NonNull final Album album,
                                    // List of artists for comparing.
                                    final @Nullable List<Artist> artists,
                                    final @Nullable AlbumProjection projection) {
        final Cursor cursor = loadCursor(context, album, artists, projection);
        try {
            return cursor == null ? null : new Album(cursor, AlbumProjection.check(projection));
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Sets album art to null in database.
     *
     * @param context   context
     * @param albumId   ID of album
     */
    public static void removeAlbumArtwork(@NonNull Context context,
                                          long albumId) {
        // putNull writes SQL NULL into album_art rather than an empty string.
        ContentValues values = new ContentValues();
        values.putNull("album_art");
        context.getContentResolver().update(
                AlbumsStore.getItemContentUri(albumId), values, null, null);
    }

    /**
     * Writes the album values to its id's row, changes the artist mapping through
     * AlbumArtistDao.update, and then reloads the album. Because the id is set, the reload takes
     * the id branch and reads every column.
     */
    @NonNull
    public static Album update(@NonNull Context context,
                               @NonNull Album album,
                               @Nullable List<Artist> artists) {
        context.getContentResolver().update(
                AlbumsStore.getItemContentUri(album.getId()), album.toContentValues(), null, null);
        AlbumArtistDao.update(context, album, artists);
        return load(context, album, null);
    }

    /**
     * Same steps as the overload above, but both artist lists are handed to the four-argument
     * AlbumArtistDao.update.
     */
    @NonNull
    public static Album update(@NonNull Context context,
                               @NonNull Album album,
                               @Nullable List<Artist> artistsToSet,
                               @Nullable List<Artist> artistsToAdd) {
        context.getContentResolver().update(
                AlbumsStore.getItemContentUri(album.getId()), album.toContentValues(), null, null);
        AlbumArtistDao.update(context, album, artistsToSet, artistsToAdd);
        return load(context, album, null);
    }

    /**
     * Updates only the columns present in values, on the row with this id.
     */
    public static void update(@NonNull Context context,
                              @NonNull ContentValues values,
                              long id) {
        context.getContentResolver().update(
                AlbumsStore.getItemContentUri(id), values, null, null);
    }

    /**
     * Writes the album values without touching the artist mapping and without reloading.
     */
    public static void update(@NonNull Context context, @NonNull Album album) {
        context.getContentResolver().update(
                AlbumsStore.getItemContentUri(album.getId()), album.toContentValues(), null, null);
    }

    /**
     * Does nothing unless both arguments are non-null, the row exists and its current album_art is
     * null, so art that is already set is never replaced.
     */
    public static void updateAlbumArt(@NonNull Context context,
                                      @Nullable Long albumId,
                                      @Nullable String albumArt) {
        if (albumArt == null || albumId == null)
            return;

        Cursor cursor = null;
        try {
            Uri uri = AlbumsStore.getItemContentUri(albumId);
            cursor = context.getContentResolver().query(uri,
                    new String[]{"album_art"}, null, null, null);
            cursor = moveToFirst(cursor);
            if (cursor == null) {
                return;
            }
            String currentAlbumArt = cursor.getString(0);
            if (currentAlbumArt == null) { // save only if current album art is empty
                ContentValues values = new ContentValues();
                values.put("album_art", albumArt);
                // The "album_art IS NULL" clause repeats the check inside the statement itself, so
                // a value written after the query above is still not overwritten.
                context.getContentResolver().update(uri, values, "album_art IS NULL", null);
            }
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * An album that isIdentifiable rejects is returned unchanged and the database is left alone.
     * Otherwise the lookup reads only _id; on a miss the album is inserted, and on a hit the found
     * id is copied into the album before update. For example, an album with guid "g" found at id
     * 12 gets setId(12), row 12 is rewritten, and the reloaded album is returned.
     */
    @Nullable
    public static Album updateOrInsert(@NonNull Context context,
                                       @Nullable Album album,
                                       @Nullable List<Artist> artists) {
        if (album == null) {
            return null;
        }

        if (album.isIdentifiable(artists)) {
            Album a = load(context, album, artists, AlbumProjection.ID_PROJECTION);
            if (a == null) {
                a = insert(context, album, artists);
            } else {
                album.setId(a.getId());
                a = update(context, album, artists);
            }
            return a;
        } else {
            return album;
        }
    }

    /**
     * Needs an id or a guid, because the lookup passes null artists and so never uses the name
     * branch. On insert, the artists first pass through SyncMediaHelper.checkOrAddUnknownArtist
     * with the album type. On update, artists goes in the artistsToSet position and savedArtists
     * in the artistsToAdd position.
     */
    @Nullable
    public static Album updateOrInsert(@NonNull Context context,
                                       @Nullable Album album,
                                       @Nullable List<Artist> artists,
                                       @Nullable List<Artist> savedArtists) {
        if (album == null) {
            return null;
        }

        if (album.getId() == null && album.getGuid() == null) {
            return album;
        }

        Album a = load(context, album, null, AlbumProjection.ID_PROJECTION);
        if (a == null) {
            a = insert(context, album, SyncMediaHelper.checkOrAddUnknownArtist(context, artists, album.getType()));
        } else {
            album.setId(a.getId());
            a = update(context, album, artists, savedArtists);
        }
        return a;
    }

    /**
     * Each constant maps to a fixed list of columns. Only SYNC_PROJECTION leaves out _id, and it
     * is also the only one that includes guid. Only LIST_ARTIST_READING_PROJECTION includes
     * mdj_artist_reading.
     */
    public enum AlbumProjection implements IDatabaseProjection {
        EVERYTHING_PROJECTION,
        LIST_PROJECTION,
        LIST_ARTIST_READING_PROJECTION,
        ALBUM_PROJECTION,
        ID_PROJECTION,
        SYNC_PROJECTION,
        USB_SYNC_PROJECTION;

        @NonNull
        public static AlbumProjection check(@Nullable AlbumProjection projection) {
            // Callers pass null to mean every column, and this method turns that into
            // EVERYTHING_PROJECTION.
            return projection == null ? EVERYTHING_PROJECTION : projection;
        }

        @Nullable
        @Override
        public String[] getProjectionStringArray() {
            switch (this) {
                case EVERYTHING_PROJECTION:
                    return new String[]{
                            BaseColumns._ID,
                            "album",
                            "type",
                            "album_art",
                            "mdj_reading",
                            "mdj_sorting",
                            "yomigana",
                            "number_of_tracks",
                            "first_year",
                            "artists"};
                case LIST_PROJECTION:
                    return new String[]{
                            BaseColumns._ID,
                            "album",
                            "album_art",
                            "artists",
                            "mdj_reading",
                            "mdj_sorting",
                            "yomigana",
                            "number_of_tracks",
                            "type"};
                case LIST_ARTIST_READING_PROJECTION:
                    return new String[]{
                            BaseColumns._ID,
                            "album",
                            "album_art",
                            "artists",
                            "mdj_artist_reading",
                            "mdj_reading",
                            "mdj_sorting",
                            "yomigana",
                            "number_of_tracks",
                            "type"};
                case SYNC_PROJECTION:
                    return new String[]{
                            "album",
                            "type",
                            "album_art",
                            "guid"};
                case ID_PROJECTION:
                    return new String[]{BaseColumns._ID};
                case ALBUM_PROJECTION:
                    return new String[]{BaseColumns._ID,
                            "album",
                            "type",
                            "artists"};
                case USB_SYNC_PROJECTION:
                    return new String[]{BaseColumns._ID,
                            "album",
                            "type",
                            "album_art"};
            }
            // None of the seven constants reaches this line, since each has a case; the return is
            // still needed because Java does not treat a switch on an enum as exhaustive.
            return null;
        }
    }
}
