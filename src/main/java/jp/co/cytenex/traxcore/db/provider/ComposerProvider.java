/*
 * Maintains composers in SQLite and links them many-to-many to media and albums through the
 * media_composers_map and album_composers_map tables, all through static methods that take an open
 * SQLiteDatabase. Map and unmap calls add or remove link rows, either from explicit ids or from a
 * content Uri whose path segment 2 holds the media or album id and segment 4 the composer id.
 * Changes to media links can be recorded: the medium's composer list is read as a string before
 * and after the change, and both strings go to ModificationProvider. Queries switch on the Uri
 * match code, using either a builder over composers or hand-written join SQL.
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

import java.util.ArrayList;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.db.MediaUriMatcher;
import jp.co.cytenex.traxcore.db.dao.ComposerDao;
import jp.co.cytenex.traxcore.db.domain.BaseObject;
import jp.co.cytenex.traxcore.db.store.ComposersStore;

public class ComposerProvider extends Provider {
    private static final String COMPOSER_SEPARATOR = "\\/";
    private static final int COMPOSER_MAPPING = 1;
    private static final String TABLE_NAME = "composers";
    private static boolean sLog = false;
    private static final Logger log = new Logger(ComposerProvider.class.getSimpleName(), true);
    private static final Logger logger = new Logger(ComposerProvider.class.getSimpleName(), true, new int[]{COMPOSER_MAPPING});

    public static int delete(SQLiteDatabase db, Uri uri) {
        return Provider.delete(db, TABLE_NAME, uri);
    }

    /**
     * Recovers an id after a failed link insert by reading every link row of the medium and
     * returning the _id of the row whose composer_id matches. If rows exist but none matches, the
     * result stays -1. For example, links (id 7, composer 3) and (id 9, composer 5) searched with
     * composer 5 give 9.
     */
    private static long loadIdComposerMediaWhenInsertFail(SQLiteDatabase db, long mediaId, long composerId) {
        log.w(COMPOSER_MAPPING, "loadIdComposerMediaWhenInsertFail(" + mediaId + "," + composerId + ") ");
        long composerMediaMappingId = -1;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select * from media_composers_map where media_id=?", new String[]{mediaId + ""});
            cursor = Provider.moveToFirst(cursor);
            // With no link row to recover from, the database is checked and an SQLException ends
            // the call; the finally block still closes whatever cursor moveToFirst returned.
            if (cursor == null) {
                Provider.checkDatabaseExist(db);
                throw new SQLException("Failed to insert or"
                        + " load from table media_composers_map with values("
                        + mediaId + "," + composerId + ")"
                        + " ");
            }
            // look for the mapping of the searched composer among all mappings of the medium
            int columnIndexComposerId = cursor.getColumnIndex("composer_id");
            // The loop does not stop at a match, so if several rows share the composer id, the
            // last one read wins.
            do {
                long idExisted = BaseObject.getId(cursor);
                log.d(COMPOSER_MAPPING, "composer media mapping exist with id: " + idExisted);
                long composerIdExisted = cursor.getLong(columnIndexComposerId);
                if (composerIdExisted == composerId) {
                    log.d(COMPOSER_MAPPING, "composer media mapping - searched id exists: " + composerMediaMappingId);
                    composerMediaMappingId = idExisted;
                }
            } while (cursor.moveToNext());
            // The failure is reported through logger on every path that reaches here, even when a
            // matching id was found.
            logger.e(new Exception("Composer insert failed: media " + mediaId + ", composer " + composerId));
        } finally {
            Provider.closeCursor(cursor);
        }
        return composerMediaMappingId;
    }

    /**
     * Returns the new row as a Uri with its id appended to ComposersStore.CONTENT_URI, so id 42
     * becomes the last path segment; a failed insert throws before any Uri is built.
     */
    public static Uri insertComposerInTransaction(SQLiteDatabase db, ContentValues values) {
        final long composerId = insertComposer(db, values);
        return ContentUris.withAppendedId(ComposersStore.CONTENT_URI, composerId);
    }

    public static Long insertComposer(SQLiteDatabase db, String composerName, int type) {
        ContentValues values = new ContentValues();
        values.put("composer", composerName);
        values.put("type", type);
        return insertComposer(db, values);
    }

    /**
     * Passing composer as the null-column hack lets an empty ContentValues still produce an
     * insert. SQLiteDatabase.insert returns -1 on error, and any non-positive id counts as
     * failure, so callers get either a positive id or an SQLException after checkDatabaseExist
     * runs.
     */
    public static long insertComposer(SQLiteDatabase db, ContentValues values) {
        long composerId = db.insert(TABLE_NAME, "composer", values);
        if (composerId <= 0) {
            Provider.checkDatabaseExist(db);
            throw new SQLException("Failed to insert row into " + TABLE_NAME);
        }
        return composerId;
    }

    /**
     * Returns the medium's composer string before a change, or null when recording is off; the
     * value only serves as the old-value argument to postStoreModification.
     */
    private static String preStoreModification(boolean storeModification, SQLiteDatabase db, long mediaId) {
        String oldComposersString = null;
        if (storeModification) {
            oldComposersString = actualMediaComposersToString(db, mediaId);
        }
        return oldComposersString;
    }

    /**
     * Must run after the map table change and receive the string from preStoreModification, so
     * that the stored record holds the before and after lists for the same media id. Always
     * returns null.
     */
    private static String postStoreModification(boolean storeModification, SQLiteDatabase db, long mediaId, String oldComposersString) {
        if (storeModification) {
            String actualComposersString = actualMediaComposersToString(db, mediaId);
            ModificationProvider.storeModification(db, mediaId, TABLE_NAME, oldComposersString, actualComposersString);
        }
        return null;
    }

    /**
     * Joins the composer column of the medium's composers into one string, ordered by type and
     * then by name with localized collation, so the before and after strings are built in the same
     * order.
     */
    private static String actualMediaComposersToString(SQLiteDatabase db, long mediaId) {
        Cursor cursor = null;
        String actualComposersString = null;
        try {
            cursor = MediaProvider.queryMediaComposers(db, mediaId, ComposerDao.ComposerProjection.COMPOSER_PROJECTION.getProjectionStringArray(), null, null, "type, composer COLLATE LOCALIZED ASC");
            actualComposersString = Provider.getAllAsString(cursor, "composer");
        } finally {
            closeCursor(cursor);
        }
        return actualComposersString;
    }

    /**
     * Unlike the album variant, a failed insert does not throw here: the existing link id is
     * looked up instead. That lookup returns -1 when the medium has links but none to this
     * composer. The modification record is written whether or not the insert itself succeeded.
     */
    public static long mapComposerToMedia(SQLiteDatabase db, long mediaId, long composerId, boolean storeModification) {
        String oldComposersString = preStoreModification(storeModification, db, mediaId);

        ContentValues values = new ContentValues();
        values.put("composer_id", composerId);
        values.put("media_id", mediaId);
        long composerMediaMappingId = db.insert("media_composers_map", "composer_id", values);
        if (composerMediaMappingId <= 0) {
            Provider.checkDatabaseExist(db);
            composerMediaMappingId = loadIdComposerMediaWhenInsertFail(db, mediaId, composerId);
        }

        postStoreModification(storeModification, db, mediaId, oldComposersString);

        return composerMediaMappingId;
    }

    /**
     * Reads the media id from path segment 2 and the composer id from segment 4; Long.valueOf
     * throws NumberFormatException on a non-numeric segment. Returns the same Uri when a positive
     * link id was obtained, otherwise null.
     */
    public static Uri mapComposerToMedia(SQLiteDatabase db, Uri uri, boolean storeModification) {
        long composerMediaMappingId = mapComposerToMedia(db, Long.valueOf(uri.getPathSegments().get(2)),
                Long.valueOf(uri.getPathSegments().get(4)), storeModification);
        if (composerMediaMappingId > 0) {
            return uri;
        }
        return null;
    }

    /**
     * A failed insert throws after checkDatabaseExist, with no lookup of an existing link, so this
     * method returns only positive ids.
     */
    public static long mapComposerToAlbum(SQLiteDatabase db, long albumId, long composerId) {
        ContentValues values = new ContentValues();
        values.put("composer_id", composerId);
        values.put("album_id", albumId);
        long composerAlbumMappingId = db.insert("album_composers_map", "composer_id", values);
        if (composerAlbumMappingId <= 0) {
            Provider.checkDatabaseExist(db);
            throw new SQLException("Failed to insert row into album_composers_map");
        }

        return composerAlbumMappingId;
    }

    /**
     * Takes the album id from path segment 2 and the composer id from segment 4, the same layout
     * as the media Uri.
     */
    public static Uri mapComposerToAlbum(SQLiteDatabase db, Uri uri) {
        long composerAlbumMappingId = mapComposerToAlbum(db, Long.valueOf(uri.getPathSegments().get(2)),
                Long.valueOf(uri.getPathSegments().get(4)));
        if (composerAlbumMappingId > 0) {
            return uri;
        }
        return null;
    }

    /**
     * Each composer is linked by its own call, so with recording on, every id produces its own
     * before/after record. An empty list does nothing, and a null element fails when it is
     * unboxed.
     */
    public static void mapComposersToMedia(SQLiteDatabase db, long mediaId, ArrayList<Long> composerData, boolean storeModification) {
        for (Long composerId : composerData) {
            ComposerProvider.mapComposerToMedia(db, mediaId, composerId, storeModification);
        }
    }

    /**
     * Stops at the first failing insert with an SQLException; links added earlier in the loop are
     * not removed here.
     */
    public static void mapComposersToAlbum(SQLiteDatabase db, long albumId, ArrayList<Long> composerData) {
        for (Long composerId : composerData) {
            ComposerProvider.mapComposerToAlbum(db, albumId, composerId);
        }
    }

    /**
     * Returns the number of deleted link rows. Zero, when the pair was not linked, is returned
     * without error, unlike unmapComposerFromAlbum, and the record is still stored when recording
     * is on.
     */
    public static int unmapComposerFromMedia(SQLiteDatabase db, long mediaId, long composerId, boolean storeModification) {
        String oldComposersString = preStoreModification(storeModification, db, mediaId);

        int deleted = db.delete("media_composers_map",
                "composer_id" + "=? AND "
                        + "media_id" + "=?",
                new String[]{composerId + "", mediaId + ""});

        postStoreModification(storeModification, db, mediaId, oldComposersString);

        return deleted;
    }

    /**
     * The media id comes from path segment 2 and the composer id from segment 4, matching the
     * layout used by mapComposerToMedia.
     */
    public static int unmapComposerFromMedia(SQLiteDatabase db, Uri uri, boolean storeModification) {
        return unmapComposerFromMedia(db, Long.parseLong(uri.getPathSegments().get(2)),
                Long.parseLong(uri.getPathSegments().get(4)), storeModification);
    }

    /**
     * Zero deleted rows counts as failure: the database is checked and an SQLException names both
     * ids.
     */
    public static int unmapComposerFromAlbum(SQLiteDatabase db, long albumId, long composerId) {
        int deleted = db.delete("album_composers_map",
                "composer_id" + "=? AND "
                        + "album_id" + "=?",
                new String[]{composerId + "", albumId + ""});

        if (deleted <= 0) {
            Provider.checkDatabaseExist(db);
            throw new SQLException("Failed to delete row from album_composers_map"
                    + ", album ID: " + albumId + ", composer ID: " + composerId);
        }
        return deleted;
    }

    public static int unmapComposerFromAlbum(SQLiteDatabase db, Uri uri) {
        return unmapComposerFromAlbum(db, Long.parseLong(uri.getPathSegments().get(2)),
                Long.parseLong(uri.getPathSegments().get(4)));
    }

    /**
     * Builds the query from the Uri match code. The two unmapped cases run through
     * SQLiteQueryBuilder on the composers table. The two mapped cases return early through
     * rawQuery with join SQL, where addArgsBefore adds the composer id from path segment 2 to the
     * caller's arguments for the composer_id=? placeholder.
     */
    public static Cursor unsafeQuery(SQLiteDatabase db, Uri uri, String[] projectionIn, String selection, String[] selectionArgs, String sortOrder) {
        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (MediaUriMatcher.getCode(uri)) {
            // unmapped
            case AUDIO_COMPOSERS:
                qb.setTables(TABLE_NAME);
                // A caller-supplied order is kept; only a null or empty one is replaced by type
                // and then localized name.
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "type, composer COLLATE LOCALIZED ASC";
                }
                break;
            case AUDIO_COMPOSERS_ID:
                qb.setTables(TABLE_NAME);
                // appendWhere places _id=? in the builder's WHERE clause ahead of the caller's
                // selection, so the id from segment 2 is added in front of the caller's arguments
                // to bind to that first placeholder.
                qb.appendWhere("_id" + "=?");
                selectionArgs = addArgsBefore(selectionArgs, uri.getPathSegments().get(2));
                break;
            // mapped
            case AUDIO_COMPOSERS_ID_MEDIA:
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "mdj_sorting, mdj_reading COLLATE LOCALIZED ASC, title COLLATE LOCALIZED ASC";
                }
                // Inner joins through media_artists_map and artists mean a medium linked to the
                // composer but with no artist row is not returned. Grouping by media._id folds
                // that medium's artists into one comma-separated artists column.
                String sql = "SELECT media.*, media_composers_map.composer_id, "
                        + " media_composers_map.media_id, " + "group_concat(artists.artist, \", \") AS artists FROM media, "
                        + "media_artists_map, " + "artists, "
                        + "media_composers_map " + "WHERE "
                        + "media._id=media_composers_map.media_id AND "
                        + "media._id=media_artists_map.media_id AND "
                        + "artists._id=media_artists_map.artist_id AND "
                        + "media_composers_map.composer_id=? GROUP BY media._id ";
                return rawQuery(db, sql, projectionIn, selection, addArgsBefore(selectionArgs, uri.getPathSegments().get(2)),
                        sortOrder);
            case AUDIO_COMPOSERS_ID_ALBUMS:
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "mdj_sorting, mdj_reading COLLATE LOCALIZED ASC, type, album COLLATE LOCALIZED ASC";
                }
                // Same shape for albums: albums without artist links drop out, and grouping by
                // album id and composer id gives one row per album with its artists joined by a
                // comma and space.
                sql = "SELECT albums.*, album_composers_map.composer_id, "
                        + " album_composers_map.album_id, " + "group_concat(artists.artist, \", \") AS artists FROM albums, "
                        + "album_artists_map, " + "artists, "
                        + "album_composers_map " + "WHERE "
                        + "albums._id=album_composers_map.album_id AND "
                        + "albums._id=album_artists_map.album_id AND "
                        + "artists._id=album_artists_map.artist_id "
                        + " AND album_composers_map.composer_id=? GROUP BY albums._id, " + "album_composers_map.composer_id ";
                return rawQuery(db, sql, projectionIn, selection, addArgsBefore(selectionArgs, uri.getPathSegments().get(2)),
                        sortOrder);
            default:
                break;
        }
        // Reached for every code that is not one of the two mapped cases, with the possibly
        // defaulted sort order and the possibly extended argument array.
        return qb.query(db, projectionIn, selection, selectionArgs, null, null, sortOrder);
    }
}
