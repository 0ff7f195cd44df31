/*
 * Static helpers that read, write and delete rows of the media table and its link tables, and
 * route content URIs to the matching query. Reads go either straight to the media table or through
 * DbViewHelper.MEDIA_VIEW. The single-cursor loaders return a cursor already on its first row, and
 * the code treats null as no match; callers close it through closeCursor. Deleting reads each
 * row's stored path and removes the file before the row goes. Updates strip the storage prefix
 * from path values and, when history is requested, let ModificationProvider log old against new
 * values before the row is overwritten.
 */
package jp.co.cytenex.traxcore.db.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.db.DbUtils;
import jp.co.cytenex.traxcore.db.DbViewHelper;
import jp.co.cytenex.traxcore.db.MediaUriMatcher;
import jp.co.cytenex.traxcore.db.dao.ArtistDao;
import jp.co.cytenex.traxcore.db.dao.MediaDao;
import jp.co.cytenex.traxcore.db.domain.Media;
import jp.co.cytenex.traxcore.db.domain.MediaArtist;
import jp.co.cytenex.traxcore.db.store.GenresStore;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.storage.StorageUtils;

public class MediaProvider extends Provider {

    private static final Logger logger = new Logger(MediaProvider.class.getSimpleName(), true);

    /**
     * Column list and placeholders for a prepared insert: 24 columns and 24 question marks, so
     * values must be bound in exactly this column order, e.g. index 1 for _size and index 24 for
     * guid; adding a column means adding one placeholder too.
     */
    public static final String INSERT_MEDIA_SQL = "INSERT INTO media (_size, _display_name, title, album, "
        + "album_art, album_id, _data, mime_type, date_added, date_sync, date_sync_mediastore, duration, "
        + "track, year, type, _ms_id, ac_media_hash, wifi_item_id, rating, last_time_played, bookmark, "
        + "playcount, volume_leveling, guid) VALUES "
        // 24 columns
        + "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * Deletes one media row by id, together with its file, by reusing the where-clause overload
     * with the id as a bound argument.
     */
    public static int deleteMedia(final SQLiteDatabase db, final long mediaId) {
        return deleteMedia(
            db, "_id=?", new String[] {String.valueOf(mediaId)});
    }

    public static int deleteMedia(
        final SQLiteDatabase db, final String where, final String[] whereArgs) {
        // Delete media files
        deleteMediaFiles(db, where, whereArgs);

        // Runs only after deleteMediaFiles, since that step reads the paths from the same rows
        // this delete removes; in the other order the paths would already be gone. Returns the
        // number of rows deleted.
        return db.delete("media", where, whereArgs);
    }

    /**
     * @param filepath Relative filepath
     */
    public static void deleteMediaFile(final String filepath) {
        // The stored path is relative, so the storage root is prepended before the file is
        // deleted.
        StorageUtils.deleteMusicFile(DbUtils.appendStorageToPath(filepath));
    }

    /**
     * @param db Database.
     * @param where Where clause to get media for deletion.
     * @param whereArgs Arguments for the where clause.
     */
    public static void deleteMediaFiles(
        final SQLiteDatabase db, final String where, final String[] whereArgs) {

        Cursor cursor = null;
        try {
            // Only the path columns are needed, and the same where clause as the row delete picks
            // the rows.
            cursor = db.query(
                "media",
                MediaDao.MediaProjection.PATH_PROJECTION.getProjectionStringArray(),
                where, whereArgs, null, null, null);

            // A null result here is treated as no matching rows, so no file is touched.
            cursor = Provider.moveToFirst(cursor);
            if (cursor != null) {

                final Media.MediaIndexes indexes = new Media.MediaIndexes(
                    cursor, MediaDao.MediaProjection.PATH_PROJECTION);

                // The cursor is already on its first row, so a do-while visits each row once and
                // deletes one file per row.
                do {
                    deleteMediaFile(Media.getData(cursor, indexes));
                } while (cursor.moveToNext());
            }
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Reports whether a row with this id exists by loading only _id; a null cursor means none.
     */
    public static boolean existMedia(final SQLiteDatabase db, final Long mediaId) {
        Cursor cursor = null;
        try {
            cursor = loadMedia(db, mediaId, new String[]{"_id"});
            return cursor != null;
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Reads album_id of one media row through loadMedia, which leaves the cursor on the matching
     * row for Provider.getLong.
     */
    public static long getAlbumId(final SQLiteDatabase db, final long mediaId) {
        Cursor cursor = null;
        try {
            cursor = loadMedia(db, mediaId, new String[]{
                "_id", "album_id"});
            return Provider.getLong(cursor, "album_id");
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Fetches and returns list of items matching where clause.
     *
     * @param db        SQLite database object
     * @param projection Set of columns to use.
     * @param selection Where clause to restrict media matching.
     * @param selectionArgs Argument restriction for the selection
     * @param sortOrder Oder by clause to use.
     * @return Media objects
     */
    public static List<Media> getMedia(
        final SQLiteDatabase db, final MediaDao.MediaProjection projection,
        final String selection, final String[] selectionArgs, final String sortOrder) {

        return getMedia(
            db, projection.getProjectionStringArray(), selection, selectionArgs, sortOrder);
    }

    /**
     * Fetches and returns list of items matching where clause.
     *
     * @param db                SQLite database object
     * @param projectionColumns Set of columns to use.
     * @param selection         Where clause to restrict media matching.
     * @param selectionArgs     Argument restriction for the selection
     * @param sortOrder         Oder by clause to use.
     * @return Media objects
     */
    public static List<Media> getMedia(
        final SQLiteDatabase db, final String[] projectionColumns,
        final String selection, final String[] selectionArgs, final String sortOrder) {

        // Returned even when nothing matches, so callers get an empty list rather than null.
        final List<Media> list = new ArrayList<>();

        Cursor cursor = null;
        try {
            cursor = loadMedia(db, projectionColumns, selection, selectionArgs, sortOrder);
            if (cursor == null) {
                return list;
            }
            // loadMedia leaves the cursor on its first row, so each row becomes one Media built
            // from the same projection columns.
            do {
                list.add(new Media(cursor, projectionColumns));
            } while (cursor.moveToNext());
        } finally {
            closeCursor(cursor);
        }

        return list;
    }

    /**
     * Builds the string storeAlbumModification compares for an album: its artist rows are sorted
     * in a fixed order by mdj_sorting, mdj_reading and sort_artist before Provider.getAllAsString
     * reads the artist column.
     */
    private static String actualAlbumArtistsToString(
        final SQLiteDatabase db, final long albumId) {

        Cursor cursor = null;
        try {
            cursor = AlbumProvider.queryAlbumArtists(
                db, albumId,
                ArtistDao.ArtistProjection.ARTIST_PROJECTION.getProjectionStringArray(),
                null, null,
                "mdj_sorting, mdj_reading COLLATE LOCALIZED ASC, sort_artist COLLATE LOCALIZED ASC");

            return Provider.getAllAsString(cursor, "artist");
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Links a media item to a genre in media_genres_map and returns a URI under the media item's
     * genres URI that ends in the genre id, not the new row id.
     */
    public static Uri insertMediaGenre(
        final SQLiteDatabase db, final long mediaId, final long genreId) {
        // Insert into media_genres_map
        ContentValues values = new ContentValues();
        values.put("genre_id", genreId);
        values.put("media_id", mediaId);
        long rowId = db.insert(
            "media_genres_map", "genre_id", values);
        // SQLiteDatabase.insert returns -1 on failure; checkDatabaseExist runs before the
        // exception is raised.
        if (rowId <= 0) {
            Provider.checkDatabaseExist(db);
            throw new SQLException("Failed to insert row into media_genres_map");
        }
        // Create the entry URI and return
        Uri uri = MediaStore.Genres.getContentUri(mediaId);
        return ContentUris.withAppendedId(uri, genreId);
    }

    /**
     * Variant taking ready-made values, which must hold genre_id because it is read back for the
     * URI; the URI sits under that genre's media URI and ends in the new row id, the reverse of
     * the other overload.
     */
    public static Uri insertMediaGenre(final SQLiteDatabase db, final ContentValues values) {
        // Insert into media_genres_map
        long rowId = db.insert(
            "media_genres_map", "genre_id", values);
        if (rowId <= 0) {
            Provider.checkDatabaseExist(db);
            throw new SQLException("Failed to insert row into media_genres_map");
        }
        // Create the entry URI and return
        Uri uri = GenresStore.Media.getContentUri(values.getAsLong("genre_id"));
        return ContentUris.withAppendedId(uri, rowId);
    }

    /**
     * Loads every media_artists_map row for one artist and wraps each in a MediaArtist; returns an
     * empty list when none match.
     */
    @Deprecated
    public static List<MediaArtist> loadArtistMedia(
        final SQLiteDatabase db, final String artistId) {
        // Generate and execute query by artist ID.
        final String selection = "artist_id=?";
        final String[] whereValue = {String.valueOf(artistId)};

        List<MediaArtist> list = null;

        Cursor cursor = null;
        try {
            cursor = loadMediaArtistsMap(
                db, MediaStore.Artists.MEDIA_ARTIST_FULL_PROJECTION, selection, whereValue, null);
            if (cursor == null) {
                return new ArrayList<>();
            }
            // Sized to the row count; the cursor is already on its first row and the loop adds one
            // entry per row.
            list = new ArrayList<>(cursor.getCount());
            do {
                list.add(new MediaArtist(cursor));
            } while (cursor.moveToNext());
        } finally {
            closeCursor(cursor);
        }

        return list;
    }

    /**
     * Raw join of media_artists_map with media that keeps only type 0 rows for the artist whose
     * album does not match albumName under SQL LIKE, so % and _ in albumName act as wildcards and
     * ASCII letters match regardless of case.
     */
    @Deprecated
    public static List<MediaArtist> loadArtistMediaWithoutChaku(
        final SQLiteDatabase db, final String artistId, final String albumName) {

        List<MediaArtist> list = null;

        Cursor cursor = null;
        try {
            // Artist ID and album name are passed as query arguments
            final String rawSelection =
                "SELECT "
                    + "artist_id, "
                    + "media_id, "
                    + "media._id  "
                    + "FROM media_artists_map , media "
                    + "WHERE type = 0 AND "
                    + "artist_id = ? AND "
                    + "media_id = media._id"
                    + " AND album NOT LIKE ? ";
            final String[] rawSelectionArgs = {
                String.valueOf(artistId), String.valueOf(albumName)};

            // The whole SQL is passed with no projection, selection or order; the two arguments
            // bind artist_id and then the album pattern, in that order.
            cursor = Provider.rawQuery(db, rawSelection, null, null, rawSelectionArgs, null);
            // Unlike the loaders that call Provider.moveToFirst, this path positions the cursor
            // itself; a null or empty result gives an empty list.
            if (cursor == null || !cursor.moveToFirst()) {
                return new ArrayList<>();
            }
            list = new ArrayList<>(cursor.getCount());
            do {
                list.add(new MediaArtist(cursor));
            } while (cursor.moveToNext());
        } finally {
            closeCursor(cursor);
        }

        return list;
    }

    /**
     * Looks up one media row by id in the media table itself, not the view, and returns the cursor
     * on its first row or null.
     */
    public static Cursor loadMedia(
        final SQLiteDatabase db, final long mediaId, final String[] projection) {

        Cursor cursor = db.query(
            "media", projection,
            "_id=?", new String[]{String.valueOf(mediaId)},
            null, null, null);
        return Provider.moveToFirst(cursor);
    }

    /**
     * Queries the media view rather than the table; the result is on its first row or null, which
     * getMedia's null check and do-while rely on.
     */
    public static Cursor loadMedia(
            final SQLiteDatabase db, final String[] projection,
            final String selection, final String[] selectionArgs,
            final String sortOrder) {

        Cursor cursor = Provider.rawQuery(
                db, DbViewHelper.MEDIA_VIEW,
                projection, selection, selectionArgs, sortOrder);
        return Provider.moveToFirst(cursor);
    }

    @Deprecated
    public static Cursor loadMediaArtistsMap(
        final SQLiteDatabase db, final String[] selectColumns, final String sortOrder) {

        // Unfiltered variant: passes no selection or arguments.
        return loadMediaArtistsMap(db, selectColumns, null, null, sortOrder);
    }

    @Deprecated
    public static Cursor loadMediaArtistsMap(
        final SQLiteDatabase db, final String[] projection,
        final String selection, final String[] selectionArgs, final String sortOrder) {

        // Reads media_artists_map directly; the cursor comes back through Provider.moveToFirst
        // like the other loaders.
        final Cursor cursor = db.query(
            "media_artists_map",
            projection, selection, selectionArgs, null, null, sortOrder);
        return Provider.moveToFirst(cursor);
    }

    /**
     * Get the artists matching the selected media.
     * @param db SQLite database.
     * @param mediaID Id of the media.
     * @param projection Set of columns to available for the result.
     * @param selection Optional qualifiers for the selection.
     * @param selectionArgs Values to replace in the selection.
     * @param sortOrder Sort order to use.
     * @return Cursor with artists.
     */
    public static Cursor queryMediaArtists(
        final SQLiteDatabase db, final Long mediaID, final String[] projection,
        final String selection, final String[] selectionArgs, final String sortOrder) {

        final String defaultOrder =
            "mdj_sorting, mdj_reading COLLATE LOCALIZED ASC, sort_artist COLLATE LOCALIZED ASC";
        // An empty or null sortOrder falls back to the default ordering; any given order replaces
        // it entirely.
        final String orderBy = TextUtils.isEmpty(sortOrder) ? defaultOrder : sortOrder;

        // The subquery's single ? takes the media id, added to the caller's selection arguments
        // through Provider.addArgs; e.g. id 42 is bound as the string "42".
        return Provider.rawQuery(
            db, "select * from artists where "
            + "_id in (select artist_id"
            + " from media_artists_map where "
            + "media_artists_map.media_id=?)",
            projection, selection, Provider.addArgs(selectionArgs, "" + mediaID), orderBy);
    }

    /**
     * Get the composers matching the selected media.
     * @param db SQLite database.
     * @param mediaID Id of the media.
     * @param projection Set of columns to available for the result.
     * @param selection Optional qualifiers for the selection.
     * @param selectionArgs Values to replace in the selection.
     * @param sortOrder Sort order to use.
     * @return Cursor with composers.
     */
    public static Cursor queryMediaComposers(
        final SQLiteDatabase db, final Long mediaID, final String[] projection,
        final String selection, final String[] selectionArgs, final String sortOrder) {

        final String defaultOrder = "type, composer COLLATE LOCALIZED ASC";
        // Same fallback rule: an empty sortOrder sorts by type, then composer name.
        final String orderBy = TextUtils.isEmpty(sortOrder) ? defaultOrder : sortOrder;

        // Same shape as queryMediaArtists, over composers linked through media_composers_map.
        return Provider.rawQuery(
            db, "select * from composers where "
            + "_id in (select composer_id"
            + " from media_composers_map where "
            + "media_composers_map.media_id=?)",
            projection, selection, Provider.addArgs(selectionArgs, "" + mediaID), orderBy);
    }

    /**
     * Get the genres matching the selected media.
     * @param db SQLite database.
     * @param mediaID Id of the media.
     * @param projection Set of columns to available for the result.
     * @param selection Optional qualifiers for the selection.
     * @param selectionArgs Values to replace in the selection.
     * @param sortOrder Sort order to use.
     * @return Cursor with genres.
     */
    public static Cursor queryMediaGenres(
        final SQLiteDatabase db, final Long mediaID, final String[] projection,
        final String selection, final String[] selectionArgs, final String sortOrder) {

        final String defaultOrder = "type, genre COLLATE LOCALIZED ASC";
        // Same fallback rule: an empty sortOrder sorts by type, then genre name.
        final String orderBy = TextUtils.isEmpty(sortOrder) ? defaultOrder : sortOrder;

        // Same shape, over genres linked through media_genres_map.
        return Provider.rawQuery(
            db, "select * from genres where "
            + "_id in (select genre_id"
            + " from media_genres_map where "
            + "media_genres_map.media_id=?)",
            projection, selection, Provider.addArgs(selectionArgs, "" + mediaID), orderBy);
    }

    /**
     * Stores album modification when album has changed.
     *
     * @param shallSaveHistory Flag.
     * @param db SQLite database object.
     * @param mediaId Media ID.
     * @param values Object with modification.
     */
    private static void storeAlbumModification(
        final boolean shallSaveHistory, final SQLiteDatabase db,
        final long mediaId, final ContentValues values) {

        // Stores changes in album.
        if (!shallSaveHistory || values == null) {
            return;
        }
        // At first, check if this chamge has been requested.
        if (!values.containsKey("album_id")) {
            return;
        }
        // Check if modification occured.
        final Long oldValue = MediaDao.getLong(db, mediaId, "album_id");
        final Long newValue = values.getAsLong("album_id");
        // Only a real change goes on: old null and new set, or old set and different from new. For
        // example, album_id 5 to 5 returns here, 5 to 7 goes on, and both null also returns.
        if (!((oldValue == null && newValue != null)
            || (oldValue != null && !oldValue.equals(newValue)))) {
            return;
        }
        // Album artist has changed
        String oldAlbumArtist = "";
        String newAlbumArtist = "";
        if (oldValue != null) {
            oldAlbumArtist = actualAlbumArtistsToString(db, oldValue);
        }
        if (newValue != null) {
            newAlbumArtist = actualAlbumArtistsToString(db, newValue);
        }
        // Compare
        if ((oldAlbumArtist == null && newAlbumArtist != null)
            || (oldAlbumArtist != null && !oldAlbumArtist.equals(newAlbumArtist))) {

            // Logged under the field name album_artist, although the value written to the row is
            // album_id.
            ModificationProvider.storeModification(
                db, mediaId, "album_artist",
                oldAlbumArtist, newAlbumArtist);
        }
    }

    /**
     * Dispatches a content URI by its MediaUriMatcher code; for id-based codes the id is path
     * segment 2, the third segment. For the plain media list an empty sortOrder falls back to
     * mdj_sorting, mdj_reading and title.
     */
    public static Cursor unsafeQuery(final SQLiteDatabase db, final Uri uri,
                                String[] projections, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        Cursor cursor;

        switch (MediaUriMatcher.getCode(uri)) {

            case AUDIO_MEDIA:
                final String sort = TextUtils.isEmpty(sortOrder)
                        ? "mdj_sorting, mdj_reading COLLATE LOCALIZED ASC, title COLLATE LOCALIZED ASC"
                        : sortOrder;
                cursor = Provider.rawQuery(
                        db, DbViewHelper.MEDIA_VIEW,
                        projections, selection, selectionArgs, sort);
                break;

            case AUDIO_MEDIA_ID:
                // The id lookup is appended to the caller's selection and its value added as an
                // extra bound argument, so a caller filter still applies alongside it.
                selection = Provider.appendWhere(selection, "_id=?");
                selectionArgs = Provider.addArgs(selectionArgs, uri.getPathSegments().get(2));
                cursor = Provider.rawQuery(db, DbViewHelper.MEDIA_VIEW,
                        projections, selection, selectionArgs, sortOrder);
                break;

            case AUDIO_MEDIA_ID_ARTISTS:
                // Long.valueOf throws NumberFormatException if segment 2 is not a number; the same
                // holds for the composer and genre cases.
                cursor = queryMediaArtists(
                        db, Long.valueOf(uri.getPathSegments().get(2)),
                        projections, selection, selectionArgs, sortOrder);
                break;

            case AUDIO_MEDIA_ID_COMPOSERS:
                cursor = queryMediaComposers(
                        db, Long.valueOf(uri.getPathSegments().get(2)),
                        projections, selection, selectionArgs, sortOrder);
                break;

            case AUDIO_MEDIA_ID_GENRES:
                cursor = queryMediaGenres(
                        db, Long.valueOf(uri.getPathSegments().get(2)),
                        projections, selection, selectionArgs, sortOrder);
                break;

            default:
                cursor = qb.query(db, projections, selection, selectionArgs, null, null, sortOrder);
        }

        return cursor;
    }

    /**
     * Updates one media row by id and throws SQLException if no row changes. The values object is
     * changed in place: _size may be added and storage prefixes removed, so the caller's object
     * differs afterwards.
     */
    public static int updateMedia(
        final Context context, final SQLiteDatabase db, final ContentValues values,
        final long mediaId, final boolean shallSaveHistory) {

        logger.d("Update media: " + mediaId + " to " + values);

        // Media table
        if (values.containsKey("ac_media_hash") || values.containsKey("_data")) {

            // A new _data path is used as given; otherwise the stored relative path is read and
            // the storage root prepended, so the size is read from a full path to the file.
            final String dataPath = values.containsKey("_data")
                ? values.getAsString("_data")
                : DbUtils.appendStorageToPath(
                MediaDao.getMediaPath(context, mediaId));

            // Recomputed whenever the content hash or the file path changes, so _size follows the
            // file on disk.
            values.put("_size", StorageUtils.getFileSize(dataPath));
        }
        // Paths are stored relative to storage, the reverse of the prepending done above and in
        // deleteMediaFile.
        DbUtils.removeStorageFromPath(values, "_data");
        DbUtils.removeStorageFromPath(values, "album_art");

        // Fill modification
        if (shallSaveHistory) {
            // Both history steps read current values from the row, so they must come before
            // db.update; the flag passed down is always true inside this branch.
            storeAlbumModification(shallSaveHistory, db, mediaId, values);
            ModificationProvider.insert(db, mediaId, values);
        }
        final int where = db.update(
            "media", values, "_id=?",
            new String[]{"" + mediaId});
        // Zero affected rows means no row has this id, and it is raised as an error.
        if (where <= 0) {
            Provider.checkDatabaseExist(db);
            throw new SQLException("Failed to update row in media");
        }

        return where;
    }

    /**
     * Bulk update by where clause. Unlike the id overload it neither recomputes _size nor records
     * history, and zero matched rows throw only when the where text contains " _id", so a filter
     * that matches nothing simply returns 0.
     */
    public static int updateMedia(
        final Context context, final SQLiteDatabase db, final ContentValues values,
        final String where, final String[] whereArgs,
        final boolean shallSaveHistory) {

        // Media table
        DbUtils.removeStorageFromPath(values, "_data");
        DbUtils.removeStorageFromPath(values, "album_art");

        final int affectedRows = db.update("media", values, where, whereArgs);
        if (affectedRows <= 0) {
            Provider.checkDatabaseExist(db);

            if (where != null && where.contains(" _id")) {
                throw new SQLException("Failed to update row in media");
            }
        }
        return affectedRows;
    }
}
