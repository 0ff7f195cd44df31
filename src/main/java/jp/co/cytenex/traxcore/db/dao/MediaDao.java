/*
 * Reads and writes rows of the media table, mostly through the content resolver at MediaStore
 * URIs, sometimes through an SQLiteDatabase or raw SQL run by directQuery. Most public lookups
 * wrap a matching Unsafe method in a TransactionCallback and return what loadInDbThread gets from
 * it. The Unsafe method queries, positions the cursor with moveToFirst, builds Media objects and
 * closes the cursor in finally. MediaProjection selects the columns, and a null projection falls
 * back to EVERYTHING_PROJECTION. Type changes pass through processMediaType, which remaps album,
 * artists and composers in memory before update writes the row and forwards album art to AlbumDao.
 */
package jp.co.cytenex.traxcore.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import jp.co.cytenex.traxcore.DialogUtils;
import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.db.DbUtils;
import jp.co.cytenex.traxcore.db.SqlHelper;
import jp.co.cytenex.traxcore.db.TransactionManager;
import jp.co.cytenex.traxcore.db.domain.Album;
import jp.co.cytenex.traxcore.db.domain.Artist;
import jp.co.cytenex.traxcore.db.domain.BaseObject;
import jp.co.cytenex.traxcore.db.domain.Composer;
import jp.co.cytenex.traxcore.db.domain.Media;
import jp.co.cytenex.traxcore.db.domain.ms.BaseObjectMs;
import jp.co.cytenex.traxcore.db.domain.ms.MediaMs;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.storage.DirectoriesWhereClauseGenerator;
import jp.co.cytenex.traxcore.storage.PathWhereClauseGenerator;
import jp.co.cytenex.traxcore.storage.Storage;

/**
 * Mostly static helpers plus a few instance methods; only the instance methods touch
 * mSqlLoadByMsId, so one MediaDao object shares that cached statement across its calls.
 */
public class MediaDao extends Dao {

    private static final Logger log = new Logger( MediaDao.class.getSimpleName(), true );

    // SQL Statements
    private static String mSqlLoadMediaType = "select type from media where _id=?";
    private static String sqlLoadByMsId = "select _id from media WHERE _ms_id=? ";
    /**
     * Cached select used by loadByMsIdUnsafeDirectMPA; null until that method first runs on this
     * instance, then reused for each later call on the same instance.
     */
    private String mSqlLoadByMsId;


    /**
     * Returns curType unchanged when the genre implies no different type; otherwise persists the
     * new type and returns it. The genre is lower-cased first, so "Audio Books" contains "book"
     * and, with curType MUSIC, gives AUDIOBOOK. genre must not be null, since toLowerCase is
     * called on it.
     */
    public static MediaStore.ItemType changeTypeByGenre( Context context, long msId, MediaStore.ItemType curType, String genre ) {
        MediaStore.ItemType newType = null;
        if( genre.toLowerCase().contains( "book" ) ) {
            newType = MediaStore.ItemType.AUDIOBOOK;
            // Matching the current type clears newType, so the podcast test below still runs; for
            // genre "book podcast" with curType AUDIOBOOK the result is PODCAST.
            if( curType == newType ) newType = null;
        }
        // An audiobook match takes precedence over the podcast check
        if( newType == null && genre.toLowerCase().contains( "podcast" ) ) {
            newType = MediaStore.ItemType.PODCAST;
            if( curType == newType ) newType = null;
        }
        // No change needed, so the method returns before touching the database.
        if( newType == null ) return curType;

        // Loads the stored media, lets processMediaType set the type and move its album, artist
        // and composer links, then writes the altered music object back with update.
        Media music = MediaDao.load( context, msId );
        processMediaType( context, music, newType );
        Media newMusic = new Media( msId );
        newMusic.setType( music.getType() );
        newMusic.setAlbumId( music.getAlbumId() );
        MediaDao.update( context, music );

        return newType;
    }

    /**
     * Detaches rows from remote sync by nulling wifi_item_id and date_sync wherever wifi_item_id
     * is set; rows that already have no remote id are not touched.
     */
    public static void clearRemoteSync( Context context ) {
        ContentValues values = new ContentValues();
        values.putNull( "wifi_item_id" );
        values.putNull( "date_sync" );
        context.getContentResolver().update( MediaStore.CONTENT_URI, values,
                "wifi_item_id IS NOT NULL", null );
    }

    /**
     * Deletes one row through its item URI and returns the number of rows the provider reports as
     * deleted.
     */
    public static int delete( Context context, long id ) {
        Uri uri = MediaStore.getItemContentUri( id );
        return context.getContentResolver().delete( uri, null, null );
    }

    /**
     * Deletes by guid through the shared content URI; the guid is bound as a query argument, not
     * placed in the SQL text.
     */
    public static int delete( Context context, String guid ) {
        return context.getContentResolver().delete(MediaStore.CONTENT_URI,
                "guid=?", new String[]{guid} );
    }

    /**
     * Removes rows whose wifi_item_id equals syncId; the id is bound as its decimal text, e.g. 17
     * is sent as "17".
     */
    public static void deleteBySyncId( Context context, long syncId ) {
        context.getContentResolver().delete( MediaStore.CONTENT_URI,
                "wifi_item_id=?", new String[] { syncId+"" } );
    }

    /**
     * A row counts as unsynced when its wifi_item_id is null or negative: ifnull maps null to -1,
     * so both pass the <0 test. DirectoriesWhereClauseGenerator adds its folder conditions to that
     * test through appendWhere and supplies their arguments through appendWhereArgs, and both are
     * taken from the same generator object.
     */
    public static int deleteUnsynced( Context context, Storage storage, Set<String> syncFolders ) {
        PathWhereClauseGenerator where = new DirectoriesWhereClauseGenerator( storage, syncFolders );
        return context.getContentResolver()
                .delete( MediaStore.CONTENT_URI, where.appendWhere( "ifnull(wifi_item_id,-1)<0" ),
                        where.appendWhereArgs( null ) );
    }

    /** Deletes tracks after user confirmation. */
    public static void deleteWithConfirmation( Context context, long[] ids, Dao.OnPostDeleteCallback callback ) {
        // Chooses the plural message when more than one id is given; deleteDialog receives the ids
        // and the caller's callback, and the inner DeleteItemCallback removes a single id through
        // delete(Context, long).
        DialogUtils.deleteDialog( context, ids.length > 1 ? R.string.tracks_will_be_deleted : R.string.track_will_be_deleted,
                ids, callback, new DialogUtils.DeleteItemCallback<Long>() {
                    @Override public int delete( Context context, Long id ) {
                        return MediaDao.delete( context, id.longValue() );
                    }
                } );
    }

    /**
     * True when loadCursorByRemoteSyncId finds a row; only _id is requested because the row's
     * content is not needed.
     */
    public static boolean existsByRemoteSyncId( Context context, long syncId ) {
        return loadCursorByRemoteSyncId( context, syncId, MediaProjection.ID_PROJECTION ) != null;
    }

    /**
     * Rejects a null media or a null id before any callback is created, then reads album_id
     * through getAlbumIdUnsafe inside loadInDbThread.
     */
    public static Long getAlbumId( Context context, final Media media ) {
        if( media == null ) {
            throw new IllegalArgumentException( "Media can't be null" );
        }
        if( media.getId() == null ) {
            throw new IllegalArgumentException( "Media id can't be null" );
        }

        TransactionManager.TransactionCallback<Long> callback = new TransactionManager.TransactionCallback<Long>() {
            @Override public Long run() {
                return getAlbumIdUnsafe( context, media );
            }
        };

        return loadInDbThread( context, callback );
    }

    /**
     * Queries the single item URI with ALBUM_MEDIA_IDS_PROJECTION, which asks for _id and
     * album_id. Returns null when no row exists, otherwise whatever Media.getAlbumId reads from
     * the first row.
     */
    public static Long getAlbumIdUnsafe( Context context, Media media ) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    MediaStore.getItemContentUri( media.getId().longValue() ),
                    MediaProjection.ALBUM_MEDIA_IDS_PROJECTION.getProjectionStringArray(),
                    null, null, null );

            // A null from moveToFirst is taken to mean there is no row to read.
            cursor = moveToFirst( cursor );
            if( cursor == null ) {
                return null;
            }

            return Media.getAlbumId( cursor );
        } finally {
            closeCursor( cursor );
        }
    }

    /**
     *   Get Media from cursor where projection is MS projection.
     *
     *   @return Media
     */
    public static Media getFromMediaStoreCursor( Cursor cursor, MediaMs.MediaMsIndexes argsMs ) {
        // Reads the row the cursor currently sits on, with column positions supplied by argsMs, so
        // the caller must have positioned the cursor first. Only title is read with a plain
        // getString; the other fields go through MediaMs and BaseObjectMs helpers.
        Media media = new Media( );
        media.setTitle( cursor.getString( argsMs.getTitle() ) );
        media.setData( MediaMs.getCanonicalData( cursor, argsMs ) );
        media.setMimeType( MediaMs.getMimeType( cursor, argsMs ) );
        media.setAddedTime( MediaMs.getDateAdded( cursor, argsMs ) );
        media.setMediaStoreSyncTime( MediaMs.getDateModified( cursor, argsMs ) );
        media.setDuration( MediaMs.getDuration( cursor, argsMs ) );
        media.setBookmark( MediaMs.getBookmark( cursor, argsMs ) );
        media.setMsId( BaseObjectMs.getId( cursor, argsMs ) );

        // Track and year are copied only when their columns are not SQL NULL; otherwise the Media
        // keeps whatever value it already had.
        if( !cursor.isNull( argsMs.getTrack() ) )
            media.setTrack( MediaMs.getTrack( cursor, argsMs ) );
        if( !cursor.isNull( argsMs.getYear() ) )
            media.setYear( MediaMs.getYear( cursor, argsMs ).intValue() * 10000 );
        // Music wins over podcast: a row with both flags non-zero becomes MUSIC. With neither flag
        // set, or both NULL, the type is left as it was.
        if( !cursor.isNull( argsMs.getIsMusic() ) && MediaMs.getIsMusic( cursor, argsMs ).intValue() != 0 )
            media.setType( MediaStore.ItemType.MUSIC );
        else if( !cursor.isNull( argsMs.getIsPodcast() ) && MediaMs.getIsPodcast( cursor, argsMs ).intValue() != 0 )
            media.setType( MediaStore.ItemType.PODCAST );
        return media;
    }

    /**
     * Reads the guid for one _id straight from the given database rather than through the content
     * resolver. loadCursor has already moved to the first row, and null comes back when the id has
     * no row.
     */
    public static String getGuid( SQLiteDatabase db, long id ) {
        Cursor cursor = null;
        try {
            cursor = loadCursor( db, id, MediaProjection.GUID_PROJECTION );
            if( cursor == null ) return null;
            return Media.getGuid( cursor );
        } finally {
            closeCursor( cursor );
        }
    }

    /**
     * getIdFromMsIdUnsafe returns a primitive or throws, so the boxed result is never null and
     * longValue always has a value to unbox.
     */
    public static long getIdFromMsId( Context context, final long msId ) {
        TransactionManager.TransactionCallback<Long> callback = new TransactionManager.TransactionCallback<Long>() {
            @Override public Long run() {
                return getIdFromMsIdUnsafe( context, msId );
            }
        };

        return loadInDbThread( context, callback ).longValue();
    }

    /**
     * The _ms_id test is wrapped by SqlHelper.inMusic before the query. Zero matches and more than
     * one match both throw IllegalArgumentException, so a repeated msId fails instead of picking
     * one row.
     */
    private static long getIdFromMsIdUnsafe( Context context, long msId ) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query( MediaStore.CONTENT_URI,
                    MediaProjection.ID_PROJECTION.getProjectionStringArray(),
                    SqlHelper.inMusic( "_ms_id=?" ), new String[]{ msId + "" }, null );
            cursor = moveToFirst( cursor );

            if( cursor == null || cursor.getCount() != 1 ) {
                throw new IllegalArgumentException( "No media with _MS_ID ==" + msId );
            }

            return Media.getId( cursor );
        } finally {
            closeCursor( cursor );
        }
    }

    /**
     *  Returns media ID for the given remote sync ID.
     *
     *  @return ID of media or null when not found
     */
    public static Long getIdFromRemoteId( Context context, final long remoteId ) {
        // Same wrapping pattern as the other lookups, but the result stays boxed because an
        // unknown remote id yields null.
        TransactionManager.TransactionCallback<Long> callback = new TransactionManager.TransactionCallback<Long>() {
            @Override public Long run() {
                return getIdFromRemoteIdUnsafe( context, remoteId );
            }
        };

        return loadInDbThread( context, callback );
    }

    // Same as getIdFromRemoteId()
    public static Long getIdFromRemoteIdUnsafe( Context context, long remoteId ) {
        // Returns the id only when exactly one row has this wifi_item_id; no row and several rows
        // both log and give null.
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query( MediaStore.CONTENT_URI,
                    MediaProjection.ID_PROJECTION.getProjectionStringArray(),
                    "wifi_item_id=?", new String[]{ remoteId + "" }, null );
            cursor = moveToFirst( cursor );

            if( cursor != null && cursor.getCount() == 1 ) {
                return Media.getId( cursor );
            }
            log.d( "No media with remote id == " + remoteId );
            return null;
        } finally {
            closeCursor( cursor );
        }
    }

    /**
     * Reads one named column for an _id directly from the media table of db. column serves both as
     * the selected name and as the key for getColumnIndex. Returns null only when no row matches.
     */
    public static Long getLong( SQLiteDatabase db, long id, String column ) {
        Cursor cursor = null;
        try {
            cursor = db.query( "media",
                    new String[]{ column }, "_id=?", new String[]{ id + "" }, null, null, null );
            cursor = moveToFirst( cursor );
            if( cursor == null ) return null;

            return cursor.getLong( cursor.getColumnIndex( column ) );
        } finally {
            closeCursor( cursor );
        }
    }

    /**
     * Looks up a media id by exact match on _data; unlike getRemoteSyncIdUnsafe, no storage prefix
     * or lower() is applied. When several rows match, the first row the provider returns is used.
     */
    public static Long getMediaIdUnsafe( Context context, String _data ) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query( MediaStore.CONTENT_URI,
                    MediaProjection.PATH_PROJECTION.getProjectionStringArray(),
                    "_data=?", new String[]{ _data }, null );
            cursor = moveToFirst( cursor );
            if( cursor == null ) {
                return null;
            }

            return Media.getId( cursor );
        } finally {
            closeCursor( cursor );
        }
    }

    /**
     * Collects _id values from any table URI using the caller's where clause, arguments and
     * sortOrder, keeping cursor order.
     */
    public static List<Long> getMediaIds( Context context, Uri tableUri, String where, String[] whereArgs,
                                          String sortOrder ) {
        TransactionManager.TransactionCallback<List<Long>> callback = new TransactionManager.TransactionCallback<List<Long>>() {
            @Override public List<Long> run() {
                return getMediaIdsUnsafe( context, tableUri, where, whereArgs, sortOrder );
            }
        };

        return loadInDbThread( context, callback );
    }

    private static List<Long> getMediaIdsUnsafe( Context context, Uri tableUri, String where, String[] whereArgs,
                                                 String sortOrder ) {
        // An empty list, never null, is returned when nothing matches.
        List<Long> ids = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query( tableUri,
                    MediaProjection.ID_PROJECTION.getProjectionStringArray(),
                    where, whereArgs, sortOrder );
            cursor = moveToFirst( cursor );
            if( cursor == null ) return ids;

            // The column index is looked up once before the loop rather than for each row.
            final int idIndex = cursor.getColumnIndex( "_id" );
            do {
                ids.add( cursor.getLong( idIndex ) );
            } while( cursor.moveToNext() );
        } finally {
            closeCursor( cursor );
        }

        return ids;
    }

    /**
     * Runs getMediaPathUnsafe inside loadInDbThread; returns null when the id has no row.
     */
    public static String getMediaPath( Context context, final long id ) {
        TransactionManager.TransactionCallback<String> callback = new TransactionManager.TransactionCallback<String>() {
            @Override public String run() {
                return getMediaPathUnsafe( context, id );
            }
        };

        return loadInDbThread( context, callback );
    }

    /**
     * loadCursor already calls moveToFirst, so the second moveToFirst here lands on the same first
     * row. Media.getData reads the _data column that PATH_PROJECTION includes.
     */
    public static String getMediaPathUnsafe( Context context, long id ) {
        Cursor cursor = null;
        try {
            cursor = loadCursor( context, id, MediaProjection.PATH_PROJECTION );
            if( cursor == null || !cursor.moveToFirst() ) return null;
            return Media.getData( cursor );
        } finally {
            closeCursor( cursor );
        }
    }

    public static String getMimeType( Context context, final long id ) {
        TransactionManager.TransactionCallback<String> callback = new TransactionManager.TransactionCallback<String>() {
            @Override public String run() {
                return getMimeTypeUnsafe( context, id );
            }
        };

        return loadInDbThread( context, callback );
    }

    /**
     * Requests only mime_type for the item and returns null when the cursor is null or empty; this
     * path uses the cursor's own moveToFirst rather than the Dao helper.
     */
    public static String getMimeTypeUnsafe( Context context, long id ) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query( MediaStore.getItemContentUri( id ),
                    new String[]{"mime_type"}, null, null, null );
            if( cursor == null || !cursor.moveToFirst() ) return null;
            return Media.getMimeType( cursor );
        } finally {
            closeCursor( cursor );
        }
    }

    /**
     * Boxed result: null means the id has no row under this storage's root.
     */
    public static Long getRemoteSyncId( Context context, final Storage storage, final long id ) {
        TransactionManager.TransactionCallback<Long> callback = new TransactionManager.TransactionCallback<Long>() {
            @Override public Long run() {
                return getRemoteSyncIdUnsafe( context, storage, id );
            }
        };

        return loadInDbThread( context, callback );
    }

    /**
     * Combines the item URI with a root-directory filter. lower() on both sides makes the prefix
     * test ignore ASCII case, e.g. root /storage/SD builds pattern "/storage/SD%", which matches
     * path /storage/sd/a.mp3. A row outside that storage, or no row at all, logs and returns null.
     * REMOTE_SYNC_ID_PROJECTION means only wifi_item_id is read.
     */
    public static Long getRemoteSyncIdUnsafe( Context context, Storage storage, long id ) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    MediaStore.getItemContentUri( id ),
                    MediaProjection.REMOTE_SYNC_ID_PROJECTION.getProjectionStringArray(),
                    "lower(_data) LIKE lower(?)", new String[]{
                            storage.getRootDir() + "%"
                    }, null );
            cursor = moveToFirst( cursor );
            if( cursor == null || cursor.getCount() != 1 ) {
                log.d( "No media with id == " + id );
                return null;
            }

            return Media.getSyncId( cursor );
        } finally {
            closeCursor( cursor );
        }
    }

    /**
     * Lists the remote sync ids of rows under the storage root, in cursor order.
     */
    public static List<Long> getRemoteSyncIds( Context context, final Storage storage ) {
        TransactionManager.TransactionCallback<List<Long>> callback = new TransactionManager.TransactionCallback<List<Long>>() {
            @Override public List<Long> run() {
                return getRemoteSyncIdsUnsafe( context, storage );
            }
        };

        return loadInDbThread( context, callback );
    }

    /**
     * Keeps rows whose wifi_item_id is set and non-negative, the opposite of the unsynced test
     * ifnull(wifi_item_id,-1)<0, limited to paths starting with the storage root. Returns an empty
     * list when nothing matches.
     */
    static List<Long> getRemoteSyncIdsUnsafe( Context context, Storage storage ) {
        List<Long> remoteIds = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query( MediaStore.CONTENT_URI,
                MediaProjection.REMOTE_SYNC_ID_PROJECTION.getProjectionStringArray(),
                "ifnull(wifi_item_id,-1)>=0 AND lower(_data) LIKE lower(?)",
                new String[]{ storage.getRootDir() + "%" }, null );
        try {
            cursor = moveToFirst( cursor );
            if( cursor == null ) return remoteIds;

            final int remoteIdIndex = cursor.getColumnIndex( "wifi_item_id" );
            do {
                remoteIds.add( cursor.getLong( remoteIdIndex ) );
            } while( cursor.moveToNext() );
        } finally {
            closeCursor( cursor );
        }

        return remoteIds;
    }

    /**
     * Same lookup as getLong but reads the column as text; null when no row has this id.
     */
    public static String getString( SQLiteDatabase db, long id, String column ) {
        Cursor cursor = null;
        try {
            cursor = db.query( "media",
                    new String[]{ column }, "_id=?", new String[]{ id + "" }, null, null, null );
            cursor = moveToFirst( cursor );
            if( cursor == null ) return null;

            return cursor.getString( cursor.getColumnIndex( column ) );
        } finally {
            closeCursor( cursor );
        }
    }

    /**
     * The count is a primitive inside getUnsyncedCountUnsafe, so the boxed result is never null
     * and longValue always has a value to unbox.
     */
    public static long getUnsyncedCount( Context context, final Storage storage, final Set<String> syncFolders ) {
        TransactionManager.TransactionCallback<Long> callback = new TransactionManager.TransactionCallback<Long>() {
            @Override public Long run() {
                return getUnsyncedCountUnsafe( context, storage, syncFolders );
            }
        };

        return loadInDbThread( context, callback ).longValue();
    }

    /**
     * Uses the same unsynced condition and generator as deleteUnsynced, so for the same storage
     * and folders it counts the rows that call targets. count(_id) comes back as a single row read
     * from column 0; 0 is returned when no cursor is available.
     */
    public static long getUnsyncedCountUnsafe( Context context, Storage storage, Set<String> syncFolders ) {
        PathWhereClauseGenerator where = new DirectoriesWhereClauseGenerator( storage, syncFolders );
        Cursor cursor = context.getContentResolver().query( MediaStore.CONTENT_URI,
                new String[] {"count(_id)"}, where.appendWhere( "ifnull(wifi_item_id,-1)<0" ),
                where.appendWhereArgs( null ), null );
        try {
            cursor = moveToFirst( cursor );
            if( cursor == null ) return 0;

            return cursor.getLong( 0 );
        } finally {
            closeCursor( cursor );
        }
    }

    /**
     * Inserts media.toContentValues() and takes the new row id from the third path segment of the
     * returned URI, e.g. a path /a/b/42 gives 42. The row is then reloaded only to log whether it
     * can be read back. The id is set on the caller's object, which is returned.
     */
    public static Media insert( Context context, Media media ) {
        Uri uri = context.getContentResolver().insert( MediaStore.CONTENT_URI, media.toContentValues() );
        Long id = Long.valueOf( uri.getPathSegments().get( 2 ) );

        Media testMedia = load( context, id );
        if( testMedia == null ) {
            log.d("Media is null");
        } else {
            log.d("Media is not null - " + testMedia.getTitle());
        }

        media.setId( id );
        return media;
    }

    /**
     * Loads one row by id with the given projection; a null projection loads every column through
     * check.
     */
    public static Media load( Context context, final long id, final MediaProjection projection ) {
        TransactionManager.TransactionCallback<Media> callback = new TransactionManager.TransactionCallback<Media>() {
            @Override public Media run() {
                return loadUnsafe( context, id, projection );
            }
        };

        return loadInDbThread( context, callback );
    }

    /**
     * Loads by a content URI with EVERYTHING_PROJECTION through loadUnsafe(Context, Uri).
     */
    public static Media load( Context context, final Uri uri ) {
        TransactionManager.TransactionCallback<Media> callback = new TransactionManager.TransactionCallback<Media>() {
            @Override public Media run() {
                return loadUnsafe( context, uri );
            }
        };
        return loadInDbThread( context, callback );
    }

    /** Loads media by URI. Should be called only inside transaction. */
    private static Media loadUnsafe( Context context, Uri uri ) {
        // Delegates to the three-argument form, which logs an error and returns null when the URI
        // has no row.
        return loadUnsafe( context, uri, MediaProjection.EVERYTHING_PROJECTION );
    }

    /**
     * id is unboxed only inside run, so a null id fails there rather than when load is called.
     */
    public static Media load( Context context, final Long id ) {
        TransactionManager.TransactionCallback<Media> callback = new TransactionManager.TransactionCallback<Media>() {
            @Override public Media run() {
                return loadUnsafe( context, id.longValue() );
            }
        };

        return loadInDbThread( context, callback );
    }


    /**
     * Both arguments are checked before any database work is scheduled.
     */
    public static List<Media> loadAll( Context context, final MediaStore.ItemType type ) {
        if( context == null ) {
            throw new IllegalArgumentException( "Context can't be null" );
        }
        if( type == null ) {
            throw new IllegalArgumentException( "ItemType can't be null" );
        }

        TransactionManager.TransactionCallback<List<Media>> callback = new TransactionManager.TransactionCallback<List<Media>>() {
            @Override public List<Media> run() {
                return loadAllUnsafe( context, type );
            }
        };

        return loadInDbThread( context, callback );
    }

    /**
     * Falls back to loadLocalMediaHasPurchaseDateDiffZero when the first query finds no rows; both
     * queries run inside the same callback.
     */
    public static List<Media> loadAllDownloadFiles( Context context, final MediaStore.ItemType type ) {
        TransactionManager.TransactionCallback<List<Media>> callback = new TransactionManager.TransactionCallback<List<Media>>() {
            @Override public List<Media> run() {
                List<Media> media = loadAllDownloadFilesUnsafe( context, type );
                if(media == null || (media != null && media.size() == 0)) {
                    media = loadLocalMediaHasPurchaseDateDiffZero( context, type );
                }
                return media;
            }
        };
        return loadInDbThread( context, callback );
    }

    /**
     * Queries the media table with MDJ_EVERYTHING_PROJECTION and no selection. Rows come newest
     * purchase_date first, then by mdj_sorting, then by mdj_reading and title under Android's
     * LOCALIZED collation. Returns an empty list when there are no rows.
     */
    public static List<Media> loadAllDownloadFilesUnsafe( Context context, MediaStore.ItemType type ) {
        List<Media> media = new ArrayList<>();

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query( MediaStore.CONTENT_URI,
                    MediaProjection.MDJ_EVERYTHING_PROJECTION.getProjectionStringArray(),
                    null, null, "purchase_date DESC, mdj_sorting, mdj_reading COLLATE LOCALIZED ASC, title COLLATE LOCALIZED ASC" );

            cursor = moveToFirst( cursor );
            if( cursor == null ) return media;

            // MediaIndexes is built once from the same projection as the query, so each column is
            // read at its position for every row.
            Media.MediaIndexes indexes = new Media.MediaIndexes( cursor,
                    MediaProjection.MDJ_EVERYTHING_PROJECTION );
            do {
                Media item = new Media( cursor, indexes );
                media.add( item );
            } while( cursor.moveToNext() );
        } finally {
            closeCursor( cursor );
        }

        return media;
    }

    /**
     * Runs loadAllMDJUnsafe inside loadInDbThread.
     */
    public static List<Media> loadAllMDJ( Context context, final MediaStore.ItemType type ) {
        TransactionManager.TransactionCallback<List<Media>> callback = new TransactionManager.TransactionCallback<List<Media>>() {
            @Override
            public List<Media> run() {
                return loadAllMDJUnsafe(context, type);
            }
        };
        return loadInDbThread( context, callback );
    }


    /**
     * Same columns and ordering as loadAllDownloadFilesUnsafe, limited to rows that match the
     * source clause SqlHelper.appendSource builds for MDJ.
     */
    public static List<Media> loadAllMDJUnsafe( Context context, MediaStore.ItemType type ) {
        List<Media> media = new ArrayList<>();

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query( MediaStore.CONTENT_URI,
                    MediaProjection.MDJ_EVERYTHING_PROJECTION.getProjectionStringArray(),
                    SqlHelper.appendSource( MediaStore.ItemSource.MDJ ), null,
                    "purchase_date DESC, mdj_sorting, mdj_reading COLLATE LOCALIZED ASC, " +
                            "title COLLATE LOCALIZED ASC" );

            cursor = moveToFirst( cursor );
            Media.MediaIndexes indexes = new Media.MediaIndexes( cursor,
                    MediaProjection.MDJ_EVERYTHING_PROJECTION );
            if( cursor == null ) return media;

            do {
                Media item = new Media( cursor, indexes );
                media.add( item );
            } while( cursor.moveToNext() );
        } finally {
            closeCursor( cursor );
        }

        return media;
    }

    /**
     * Calls the content resolver directly, with no loadInDbThread wrapper. It selects rows of the
     * given type whose album matches the localized chaku_album string under LIKE. This is the
     * counterpart of loadCursor(Context, ItemType), which excludes that album.
     */
    public static List<Media> loadAllMediaChaku( Context context, MediaStore.ItemType type ) {
        List<Media> media = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query( MediaStore.CONTENT_URI,
                    MediaProjection.EVERYTHING_PROJECTION.getProjectionStringArray(),
                    "type=" + type.get() + " AND " +
                            "album LIKE '" + context.getString( R.string.chaku_album ) + "'",
                    null, null );

            cursor = moveToFirst( cursor );
            Media.MediaIndexes indexes = new Media.MediaIndexes( cursor,
                    MediaProjection.EVERYTHING_PROJECTION );
            if( cursor == null ) return media;

            do {
                Media item = new Media( cursor, indexes );
                media.add( item );
            } while( cursor.moveToNext() );
        } finally {
            closeCursor( cursor );
        }

        return media;
    }

    /**
     * Uses loadCursor(Context, ItemType), so rows of the type whose album matches chaku_album are
     * left out. Returns an empty list when nothing matches.
     */
    public static List<Media> loadAllUnsafe( Context context, MediaStore.ItemType type ) {
        List<Media> media = new ArrayList<>();

        Cursor cursor = null;
        try {
            cursor = loadCursor( context, type );
            if( cursor == null ) return media;

            Media.MediaIndexes indexes = new Media.MediaIndexes( cursor,
                    MediaProjection.EVERYTHING_PROJECTION );
            do {
                Media item = new Media( cursor, indexes );
                media.add( item );
            } while( cursor.moveToNext() );
        } finally {
            closeCursor( cursor );
        }

        return media;
    }

    /**
     * Only context is checked here; storage and syncFolders go straight to the where clause
     * generator.
     */
    public static List<Media> loadAllUnsynced( Context context, Storage storage, Set<String> syncFolders,
                                               MediaProjection projection ) {
        if( context == null ) {
            throw new IllegalArgumentException( "Context can't be null" );
        }

        TransactionManager.TransactionCallback<List<Media>> callback = new TransactionManager.TransactionCallback<List<Media>>() {
            @Override public List<Media> run() {
                return loadAllUnsyncedUnsafe( context, storage, syncFolders, projection );
            }
        };

        return loadInDbThread( context, callback );
    }

    /**
     * Returns null, not an empty list, when no row matches, so callers need a null check. check is
     * applied both to the query and to MediaIndexes, so a null projection reads
     * EVERYTHING_PROJECTION columns on both sides.
     */
    public static List<Media> loadAllUnsyncedUnsafe( Context context, Storage storage, Set<String> syncFolders,
                                                     MediaProjection projection ) {
        List<Media> media = new ArrayList<>();

        PathWhereClauseGenerator where = new DirectoriesWhereClauseGenerator( storage, syncFolders );

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query( MediaStore.CONTENT_URI,
                    MediaProjection.check( projection ).getProjectionStringArray(),
                    where.appendWhere( "ifnull(wifi_item_id,-1)<0" ), where.appendWhereArgs( null ), null );

            cursor = moveToFirst( cursor );
            if( cursor == null ) return null;

            Media.MediaIndexes indexes = new Media.MediaIndexes( cursor, MediaProjection.check( projection ) );
            do {
                Media item = new Media( cursor, indexes );
                media.add( item );
            } while( cursor.moveToNext() );
        } finally {
            closeCursor( cursor );
        }

        return media;
    }

    /**
     * True when at least one row of the type has a NULL album_id; the rows themselves are never
     * built into Media objects.
     */
    public static boolean loadAllWithNullAlbum( Context context, MediaStore.ItemType type ) {
        TransactionManager.TransactionCallback<Boolean> callback = new TransactionManager.TransactionCallback<Boolean>() {
            @Override public Boolean run() {
                return loadAllWithNullAlbumUnsafe( context, type );
            }
        };

        return loadInDbThread( context, callback ).booleanValue();
    }

    /**
     * Only _id is fetched, because the method checks only whether a first row exists.
     */
    private static Boolean loadAllWithNullAlbumUnsafe( Context context, MediaStore.ItemType type ) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query( MediaStore.CONTENT_URI,
                    MediaProjection.ID_PROJECTION.getProjectionStringArray(),
                    "album_id IS NULL AND type=?",
                    new String[] { type.get()+"" }, null );

            cursor = moveToFirst( cursor );
            if( cursor == null ) return false;

            return true;
        } finally {
            closeCursor( cursor );
        }
    }

    /**
     * Returns null for a null filename or context, or when no row matches. The path goes through
     * DbUtils.removeStorageFromPath before the exact _data comparison, and the query runs directly
     * without loadInDbThread.
     */
    public static Media loadByFilename( Context context, String filename, MediaProjection projection ) {
        if( filename == null || context == null ) return null;

        log.d("loadByFilename: " + filename);

        MediaProjection cProjection = MediaProjection.check( projection );
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query( MediaStore.CONTENT_URI,
                    cProjection.getProjectionStringArray(),
                    "_data=?", new String[]{ DbUtils.removeStorageFromPath( filename ) }, null );
            cursor = moveToFirst( cursor );
            if( cursor == null ) return null;

            Media media = new Media(cursor, cProjection);
            return media;

        } finally {
            closeCursor( cursor );
        }
    }

    /**
     * Defaults to GUID_PROJECTION, so the result holds only _id and guid.
     */
    public static Media loadByGuid( Context context, final String guid ) {
        return loadByGuid( context, guid, MediaProjection.GUID_PROJECTION );
    }

    /**
     * Delegates to the raw SQL path, not to loadByGuidUnsafe.
     */
    public static Media loadByGuid( Context context, final String guid, final MediaProjection projection ) {
        return loadByGuidDirect( context, guid, projection );
    }

    // Run in DB thread
    public static Media loadByGuidDirect( Context context, final String guid, final MediaProjection projection ) {
        // The guid is bound as an argument of the select built in loadByGuidDirectUnsafe.
        TransactionManager.TransactionCallback<Media> callback = new TransactionManager.TransactionCallback<Media>() {
            @Override public Media run() {
                return loadByGuidDirectUnsafe( context, guid, projection );
            }
        };

        return loadInDbThread( context, callback );
    }

    /**
     * Builds a select on the media table with the projection's columns and guid=? as its condition
     * through SqlHelper.select, then runs it with directQuery, bypassing the content resolver.
     * projection is not passed through check, so a null projection fails when its columns are
     * requested. The first matching row becomes the Media.
     */
    private static Media loadByGuidDirectUnsafe( Context context, String guid, MediaProjection projection ) {
        log.d("loadByGuidDirectUnsafe " + guid);
        String sql = SqlHelper.select( "media", projection.getProjectionStringArray(), "guid=?" );

        Cursor cursor = null;
        try {
            cursor = directQuery( context, sql, new String[] { guid } );
            cursor = moveToFirst( cursor );
            if( cursor == null ) return null;

            Media media = new Media( cursor, projection );
            return media;
        } finally {
            closeCursor( cursor );
        }
    }

    /**
     * Content resolver version of the guid lookup. A null projection becomes
     * EVERYTHING_PROJECTION, and the Media is built from the column-name array rather than from
     * the enum.
     */
    private static Media loadByGuidUnsafe( Context context, String guid, MediaProjection projection ) {
        Cursor cursor = null;
        try {
            if( projection == null ) projection = MediaProjection.EVERYTHING_PROJECTION;

            cursor = context.getContentResolver().query( MediaStore.CONTENT_URI,
                    projection.getProjectionStringArray(),
                    "guid=?", new String[]{ guid }, null );
            cursor = moveToFirst( cursor );
            if( cursor == null ) return null;

            Media media = new Media( cursor, projection.getProjectionStringArray() );
            return media;
        } finally {
            closeCursor( cursor );
        }
    }

    /** @return List of {@link Media} with next 2 fields: Id, Guid. */
    public static List<Media> loadByGuids( Context context, List<String> guids ) {
        // Issues one lookup per guid, each with GUID_PROJECTION. Guids with no row are skipped, so
        // the result can be shorter than the input; otherwise input order is kept. An empty input
        // gives an empty list.
        List<Media> media = new ArrayList<>();
        for( String guid : guids ) {
            Media m = loadByGuid( context, guid, MediaProjection.GUID_PROJECTION );
            if( m != null ) media.add( m );
        }

        return media;
    }

    /**
     * One full load per id. An id with no row adds null to the list, so the list size equals
     * ids.length and positions line up with the input.
     */
    public static List<Media> loadByIds( Context context, long[] ids ) {
        List<Media> playlistMedia = new ArrayList<>();
        for( long mediaId : ids ) {
            playlistMedia.add( MediaDao.load( context, Long.valueOf( mediaId ) ) );
        }

        return playlistMedia;
    }

    /**
     * Matches on _ms_id alone, without a type restriction; when several rows match, the first is
     * used.
     */
    public static Media loadByMsId( Context context, final long msId, final MediaProjection projection ) {
        TransactionManager.TransactionCallback<Media> callback = new TransactionManager.TransactionCallback<Media>() {
            @Override public Media run() {
                return loadByMsIdUnsafe( context, msId, projection );
            }
        };

        return loadInDbThread( context, callback );
    }

    /**
     * Adds a type=? condition, bound through type.get(), to the _ms_id match.
     */
    public static Media loadByMsId( Context context, final long msId, final MediaStore.ItemType type, final MediaProjection projection ) {
        TransactionManager.TransactionCallback<Media> callback = new TransactionManager.TransactionCallback<Media >() {
            @Override public Media run() {
                return loadByMsIdUnsafe( context, msId, type, projection );
            }
        };

        return loadInDbThread( context, callback );
    }

    /**
     * Limits the _ms_id match to MUSIC, PODCAST and AUDIOBOOK rows through whereAudioTypes.
     */
    public static Media loadByMsIdAndAudioTypes( Context context, final long msId, final MediaProjection projection ) {
        TransactionManager.TransactionCallback<Media> callback = new TransactionManager.TransactionCallback<Media>() {
            @Override public Media run() {
                return loadByMsIdAndAudioTypesUnsafe( context, msId, projection );
            }
        };

        return loadInDbThread( context, callback );
    }

    /**
     * The cursor arrives already on its first row, or as null, so the Media is built directly from
     * it.
     */
    private static Media loadByMsIdAndAudioTypesUnsafe( Context context, long msId, MediaProjection projection ) {
        Cursor cursor = loadCursorByMsIdAndAudioTypes( context, msId, projection );
        try {
            return cursor != null ? new Media( cursor, projection ) : null;
        } finally {
            closeCursor( cursor );
        }
    }

    /**
     * Same pattern as above on the cursor from loadCursorByMsId.
     */
    private static Media loadByMsIdUnsafe( Context context, long msId, MediaProjection projection ) {
        Cursor cursor = loadCursorByMsId( context, msId, projection );
        try {
            return cursor != null ? new Media( cursor, projection ) : null;
        } finally {
            closeCursor( cursor );
        }
    }

    public static Media loadByMsIdUnsafe( Context context, long msId, MediaStore.ItemType type, MediaProjection projection ) {
        Cursor cursor = loadCursorByMsId( context, msId, type, projection );
        try {
            return cursor != null ? new Media( cursor, projection ) : null;
        } finally {
            closeCursor( cursor );
        }
    }

    /**
     * Builds its select on first use from this call's projection and a _ms_id test wrapped by
     * SqlHelper.inMusicPodcastsAudiobooks. It stores the select in mSqlLoadByMsId and reuses it
     * for later calls on the same instance, whatever projection they pass. Returns the first
     * matching row or null.
     */
    private Media loadByMsIdUnsafeDirectMPA( Context context, long msId, MediaProjection projection ) {
        log.d("loadByMsIdUnsafeDirect");
        if(mSqlLoadByMsId == null) {
            mSqlLoadByMsId = SqlHelper.select( "media", projection.getProjectionStringArray(),
                    SqlHelper.inMusicPodcastsAudiobooks( "_ms_id=?" ) );
        }

        Cursor cursor = null;
        try {
            cursor = directQuery( context, mSqlLoadByMsId, new String[] { msId + "" } );
            cursor = moveToFirst( cursor );
            if( cursor == null ) return null;

            return new Media( cursor, projection );
        } finally {
            closeCursor( cursor );
        }
    }

    /**
     * One loadByMsId per id; unmatched ids are skipped and input order is kept. msIds must not
     * contain null, because each element is unboxed.
     */
    public static List<Media> loadByMsIds( Context context, List<Long> msIds, MediaProjection projection ) {
        List<Media> mediaList = new ArrayList<>();
        for( Long msId : msIds ) {
            Media m = loadByMsId( context, msId.longValue(), projection );
            if( m != null ) mediaList.add( m );
        }
        return mediaList;
    }

    /**
     * Instance wrapper, so this object's cached SQL is used.
     */
    public Media loadByMsIdDirectMPA( Context context, final long msId, final MediaProjection projection ) {
        TransactionManager.TransactionCallback<Media> callback = new TransactionManager.TransactionCallback<Media>() {
            @Override public Media run() {
                return loadByMsIdUnsafeDirectMPA( context, msId, projection );
            }
        };

        return loadInDbThread( context, callback );
    }

    /**
     * One loadByMsIdDirectMPA per id; each element is unboxed when passed, so a null element
     * throws.
     */
    public List<Media> loadByMsIdsDirectMPA( Context context, List<Long> msIds, MediaProjection projection ) {
        List<Media> mediaList = new ArrayList<>();
        for( Long msId : msIds ) {
            Media m = loadByMsIdDirectMPA( context, msId, projection );
            if( m != null ) mediaList.add( m );
        }
        return mediaList;
    }

    /**
     * Looks up by wifi_item_id; when several rows match, the first is used.
     */
    public static Media loadByRemoteSyncId( Context context, final long syncId, final MediaProjection projection ) {
        TransactionManager.TransactionCallback<Media> callback = new TransactionManager.TransactionCallback<Media>() {
            @Override public Media run() {
                return loadByRemoteSyncIdUnsafe( context, syncId, projection );
            }
        };

        return loadInDbThread( context, callback );
    }

    private static Media loadByRemoteSyncIdUnsafe( Context context, long syncId, MediaProjection projection ) {
        Cursor cursor = loadCursorByRemoteSyncId( context, syncId, projection );
        try {
            return cursor != null ? new Media( cursor, projection ) : null;
        } finally {
            closeCursor( cursor );
        }
    }

    /**
     * A null projection here becomes EVERYTHING_PROJECTION through check in the overload below.
     */
    public static Cursor loadCursor( Context context, long id ) {
        return loadCursor( context, id, null );
    }

    /**
     * Returns a cursor already on its first row, or the null moveToFirst gives when there is none;
     * the caller owns the cursor and closes it.
     */
    public static Cursor loadCursor( Context context, long id, MediaProjection projection ) {
        return moveToFirst( context.getContentResolver().query( MediaStore.getItemContentUri( id ),
                MediaProjection.check( projection ).getProjectionStringArray(), null, null, null ) );
    }

    /**
     * Selects rows of the type whose album does not match the localized chaku_album string. Under
     * SQL rules a NULL album makes NOT LIKE yield NULL, so rows without an album are excluded as
     * well.
     */
    public static Cursor loadCursor( Context context, MediaStore.ItemType type ) {
        return moveToFirst( context.getContentResolver().query( MediaStore.CONTENT_URI,
                MediaProjection.EVERYTHING_PROJECTION.getProjectionStringArray(),
                "type=? AND album NOT LIKE ?",
                new String[] { type.get()+"", context.getString( R.string.chaku_album ) }, null ) );
    }

    /**
     * Database variant of the id lookup: queries the media table by _id without the content
     * resolver.
     */
    public static Cursor loadCursor( SQLiteDatabase db, long id, MediaProjection projection ) {
        return moveToFirst( db.query( "media",
                MediaProjection.check( projection ).getProjectionStringArray(),
                "_id=?", new String[]{ id + "" }, null, null, null ) );
    }

    /**
     * No type restriction; any row with this _ms_id can be returned.
     */
    public static Cursor loadCursorByMsId( Context context, long msId, MediaProjection projection ) {
        return moveToFirst( context.getContentResolver().query( MediaStore.CONTENT_URI,
                MediaProjection.check( projection ).getProjectionStringArray(),
                "_ms_id=?", new String[]{ msId + "" }, null ) );
    }

    public static Cursor loadCursorByMsId( Context context, long msId, MediaStore.ItemType type, MediaProjection projection ) {
        return moveToFirst( context.getContentResolver().query( MediaStore.CONTENT_URI,
                MediaProjection.check( projection ).getProjectionStringArray(),
                "_ms_id=? AND type=?",
                new String[]{ msId + "", type.get()+"" }, null ) );
    }

    public static Cursor loadCursorByMsIdAndAudioTypes( Context context, long msId, MediaProjection projection ) {
        // The OR clauses are grouped so that the _ms_id condition applies to all of them
        return moveToFirst( context.getContentResolver().query( MediaStore.CONTENT_URI,
                MediaProjection.check( projection ).getProjectionStringArray(),
                "(" + whereAudioTypes() + ") AND _ms_id=?", new String[] { msId + "" }, null ) );
    }

    /**
     * Matches wifi_item_id exactly and returns null when no row has that sync id;
     * existsByRemoteSyncId relies on this null.
     */
    public static Cursor loadCursorByRemoteSyncId( Context context, long syncId, MediaProjection projection ) {
        return moveToFirst( context.getContentResolver().query( MediaStore.CONTENT_URI,
                MediaProjection.check( projection ).getProjectionStringArray(),
                "wifi_item_id=?", new String[] { syncId + "" }, null ) );
    }

    /**
     * Instance version of loadUnsafe that reads through loadEntityCursor, so the URI passes
     * through convertUriIfReadOnly. It logs at debug level, not error, when the id has no row.
     */
    private Media loadEntityUnsafe( Context context, long mediaId, MediaProjection projection ) {
        Cursor cursor = null;
        try {
            cursor = loadEntityCursor( context, mediaId, projection );
            if( cursor == null ) {
                log.d( "Cannot find media with ID: " + mediaId );
                return null;
            }

            return new Media( cursor, MediaProjection.check( projection ) );
        } finally {
            closeCursor( cursor );
        }
    }

    /** @return List of guids related to given IDs. */
    public static List<String> loadGuidsByIds( SQLiteDatabase db, List<Long> ids ) {
        // Reads each guid from db one id at a time; ids for which getGuid returns null are
        // dropped.
        List<String> guids = new ArrayList<>();
        for( Long id : ids ) {
            String guid = getGuid( db, id );
            if( guid != null ) guids.add( guid );
        }
        return guids;
    }

    /**
     * Fallback for loadAllDownloadFiles: rows matching the clause SqlHelper.appendSource builds
     * for LOCAL and the given type, with a positive purchase_date. Uses the same purchase-first
     * ordering. Returns an empty list when none match.
     */
    public static List<Media> loadLocalMediaHasPurchaseDateDiffZero(Context context, MediaStore.ItemType type) {
        List<Media> media = new ArrayList<>();
        Cursor cursor = null;

        try {

            String selection = SqlHelper.appendSource( MediaStore.ItemSource.LOCAL, type ) +
                    " AND purchase_date > 0";
            cursor = context.getContentResolver().query( MediaStore.CONTENT_URI,
                    MediaProjection.MDJ_EVERYTHING_PROJECTION.getProjectionStringArray(),
                    selection, null, "purchase_date DESC, mdj_sorting, mdj_reading COLLATE LOCALIZED ASC, title COLLATE LOCALIZED ASC" );

            cursor = moveToFirst( cursor );
            if( cursor == null ) return media;

            Media.MediaIndexes indexes = new Media.MediaIndexes( cursor, MediaProjection.MDJ_EVERYTHING_PROJECTION );
            do {
                Media item = new Media( cursor, indexes );
                media.add( item );
            } while( cursor.moveToNext() );
        } finally {
            closeCursor(cursor);
        }

        return media;
    }

    // Runs on DB thread
    public static MediaStore.ItemType loadMediaType( Context context, final long id ) {
        // Boxed ItemType; null when no row has this id.
        TransactionManager.TransactionCallback<MediaStore.ItemType> callback = new TransactionManager.TransactionCallback<MediaStore.ItemType>() {
            @Override public MediaStore.ItemType run() {
                return loadMediaTypeUnsafe( context, id );
            }
        };

        return loadInDbThread( context, callback );
    }

    // Is executed on DB thread
    private static MediaStore.ItemType loadMediaTypeUnsafe( Context context, long id ) {
        // Runs the static select in mSqlLoadMediaType through directQuery with the id bound as
        // text, so only the type column is read.
        log.d( "loadMediaType" );

        Cursor cursor = null;
        try {
            cursor = directQuery( context, mSqlLoadMediaType, new String[] { id + "" } );
            cursor = moveToFirst( cursor );
            if( cursor == null ) return null;

            return Media.getType( cursor );
        } finally {
            closeCursor( cursor );
        }
    }

    /**
     * Runs loadUnknownUnsafe inside loadInDbThread.
     */
    public static List<Media> loadUnknown( Context context, final MediaProjection projection,
                                           final Storage storage ) {
        TransactionManager.TransactionCallback<List<Media>> callback = new TransactionManager.TransactionCallback<List<Media>>() {
            @Override public List<Media> run() {
                return loadUnknownUnsafe( context, projection, storage );
            }
        };

        return loadInDbThread( context, callback );
    }

    // Should be executed inside transaction only
    public static List<Media> loadUnknownUnsafe( Context context, MediaProjection projection,
                                                 Storage storage ) {
        // Unknown here means wifi_item_id IS NULL, narrower than the unsynced test, which also
        // accepts negative ids. Paths are limited to the storage root prefix, ignoring ASCII case.
        // Returns null, not an empty list, when none match.
        Cursor cursor = context.getContentResolver().query( MediaStore.CONTENT_URI,
                MediaProjection.check( projection ).getProjectionStringArray(),  "wifi_item_id IS NULL AND " +
                        "lower(_data) LIKE lower(?)", new String[] { storage.getRootDir() + "%" }, null );

        try {
            cursor = moveToFirst( cursor );
            if( cursor == null ) return null;

            List<Media> mediaList = new ArrayList<>();
            Media.MediaIndexes indexes = new Media.MediaIndexes( cursor, projection );
            do {
                mediaList.add( new Media( cursor, indexes ) );
            } while( cursor.moveToNext() );

            return mediaList;
        } finally {
            closeCursor( cursor );
        }
    }

    /**
     * Default full-column load by id.
     */
    private static Media loadUnsafe( Context context, long id ) {
        return loadUnsafe( context, id, MediaProjection.EVERYTHING_PROJECTION );
    }

    /**
     * Logs an error and returns null when the id has no row; otherwise builds Media from the first
     * row with the checked projection.
     */
    private static Media loadUnsafe( Context context, long id, MediaProjection projection ) {
        Cursor cursor = null;
        try {
            cursor = loadCursor( context, id, projection );
            if( cursor == null ) {
                log.e( "Cannot find media with ID: " + id );
                return null;
            }

            return new Media( cursor, MediaProjection.check( projection ) );
        } finally {
            closeCursor( cursor );
        }
    }

    /**
     * URI variant that relies on Dao.loadCursor for the query; the same checked projection drives
     * both the query and the Media construction.
     */
    private static Media loadUnsafe( Context context, Uri uri, MediaProjection projection ) {
        Cursor cursor = null;
        try {
            cursor = Dao.loadCursor( context, uri, MediaProjection.check( projection ) );
            if( cursor == null ) {
                log.e( "Cannot find media with uri: " + uri );
                return null;
            }

            return new Media( cursor, MediaProjection.check( projection ) );
        } finally {
            closeCursor( cursor );
        }
    }

    /**
     * Same selection as loadAllUnsynced, but the projection argument comes before storage.
     */
    public static List<Media> loadUnsynced( Context context, MediaProjection projection, Storage storage,
                                            Set<String> syncFolders ) {
        TransactionManager.TransactionCallback<List<Media>> callback = new TransactionManager.TransactionCallback<List<Media>>() {
            @Override public List<Media> run() {
                return loadUnsyncedUnsafe( context, projection, storage, syncFolders );
            }
        };

        return loadInDbThread( context, callback );
    }

    /**
     * Returns null when nothing matches, like loadAllUnsyncedUnsafe.
     */
    public static List<Media> loadUnsyncedUnsafe( Context context, MediaProjection projection,
                                                  Storage storage, Set<String> syncFolders ) {
        PathWhereClauseGenerator where = new DirectoriesWhereClauseGenerator( storage, syncFolders );
        Cursor cursor = context.getContentResolver().query( MediaStore.CONTENT_URI,
                MediaProjection.check( projection ).getProjectionStringArray(),
                where.appendWhere( "ifnull(wifi_item_id,-1)<0" ),
                where.appendWhereArgs( null ), null );
        try {
            cursor = moveToFirst( cursor );
            if( cursor == null ) return null;

            List<Media> unsynced = new ArrayList<>();
            Media.MediaIndexes indexes = new Media.MediaIndexes( cursor, projection );

            do {
                unsynced.add( new Media( cursor, indexes ) );
            } while( cursor.moveToNext() );

            return unsynced;
        } finally {
            closeCursor( cursor );
        }
    }

    /**
     * Changes only the in-memory media and its composer and artist links; the media row itself is
     * not written here, so the caller persists music afterwards, as changeTypeByGenre does with
     * update. processMediaTypeOnly runs first so that music.getType() already holds the new type
     * when the links are rebuilt.
     */
    public static void processMediaType( Context context, Media music, MediaStore.ItemType type ) {
        processMediaTypeOnly( context, music, type );

        List<Composer> composers = MediaComposersDao.load(context, music.getId().longValue(),
                ComposerDao.ComposerProjection.EVERYTHING_PROJECTION);
        if( composers != null ) {
            MediaComposersDao mediaComposerDao = new MediaComposersDao();
            // Each composer is unmapped, stripped of its id and retyped, so loadOrInsert finds or
            // creates a composer of the new type, which is then mapped to the media.
            for( Composer curComposer : composers ) {
                mediaComposerDao.unmap( context, music, curComposer );
                curComposer.setId( null );
                curComposer.setType( music.getType() );
                mediaComposerDao.map( context, music, ComposerDao.loadOrInsert( context, curComposer ) );
            }
        }

        List<Artist> artists = MediaArtistsDao.load(context, music.getId().longValue(),
                ArtistDao.ArtistProjection.EVERYTHING_PROJECTION);
        if( artists != null ) {
            new MediaArtistsDao();
            // Artists get the same treatment as composers, through MediaArtistsDao's static unmap
            // and map.
            for( Artist curArtist : artists ) {
                MediaArtistsDao.unmap( context, music, curArtist );
                curArtist.setId( null );
                curArtist.setType( music.getType() );
                Artist dbArtist = ArtistDao.loadOrInsert( context, curArtist );
                MediaArtistsDao.map( context, music, dbArtist );
            }
        }
    }

    /** Sets the media type and moves the media to an album of that type when needed. */
    public static void processMediaTypeOnly( Context context, Media music, MediaStore.ItemType type ) {
        // Sets the type, then checks the media's album: when that album loads and has a different
        // type, the media is moved to an album with the same name and the new type. Only music's
        // type and albumId change in memory.
        music.setType( type );

        if( music.getAlbumId() != null) {
            Album album = AlbumDao.load( context, music.getAlbumId().longValue() );
            // An album that cannot be loaded, or one already of the new type, leaves albumId
            // unchanged.
            if( album != null && album.getType() != type ) {
                List<Artist> albumArtists = AlbumArtistDao.load(context, album,
                        ArtistDao.ArtistProjection.EVERYTHING_PROJECTION);
                List<Artist> newArtists = new ArrayList<>();
                if( albumArtists != null ) {
                    // Album artists become retyped copies: clearing the id makes loadOrInsert look
                    // up or create an artist of the new type. Null results are left out of
                    // newArtists.
                    for( Artist artist : albumArtists ) {
                        artist.setId(null);
                        artist.setType( type );
                        Artist newArtist = ArtistDao.loadOrInsert( context, artist );
                        if( newArtist != null ) newArtists.add( newArtist );
                    }
                }
                // Looks for an existing album of the new type with those artists; when none is
                // found, cloneAlbum creates one from the old album using its original artist list.
                BaseObject newAlbum = AlbumDao.load( context, new Album( album.getAlbum(), type ), newArtists );
                if( newAlbum == null ) newAlbum = AlbumDao.cloneAlbum( context, album, type, albumArtists );
                music.setAlbumId( newAlbum.getId() );
            }
        }
    }

    /**
     * Clears album_art through a content update. The values hold only album_art, so update passes
     * a null album_id and a null art value to AlbumDao.updateAlbumArt.
     */
    public static void removeAlbumArtwork( Context context, Long id ) {
        ContentValues cv = new ContentValues();
        cv.putNull( "album_art" );
        update( context, id.longValue(), cv, false );
    }

    /**
     * Writes the remote sync id through a fresh Media that carries only id, type and sync id,
     * rather than through music itself; music is left unchanged.
     */
    public static void setRemoteId( Context context, Media music, long remoteId ) {
        Media musicClone = new Media();
        musicClone.setSyncId( remoteId );
        musicClone.setId( music.getId() );
        musicClone.setType( music.getType() );
        MediaDao.update( context, musicClone );
    }

    /**
     * Writes values to the row, then reloads it with EVERYTHING_PROJECTION and returns that copy,
     * or null if it cannot be read back.
     */
    public static Media update( Context context, long id, ContentValues values, boolean isSyncUpdate ) {
        update( context, values, id, isSyncUpdate );
        Media media = load( context, id, MediaProjection.EVERYTHING_PROJECTION );
        return media;
    }

    /**
     * Non-sync update of the whole object.
     */
    public static Media update( Context context, Media music ) {
        return update( context, music, false );
    }

    /**
     * music must have an id; it is unboxed before the write.
     */
    public static Media update( Context context, Media music, boolean isSyncUpdate ) {
        return update( context, music.getId().longValue(), music.toContentValues(), isSyncUpdate );
    }

    /** Updates media and the album art of the corresponding album. */
    public static void update( Context context, ContentValues values, long mediaId, boolean isSync ) {
        // Synchronous form: async is passed as false.
        update( context, values, mediaId, isSync, false );
    }


    /**
     * isSync selects the item URI variant from MediaStore.getItemContentUri, and async converts
     * that URI through DbUtils.convertToAsyncUri. After the update, album_id and album_art are
     * taken from values and handed to AlbumDao.updateAlbumArt; either one is null when values
     * lacks it.
     */
    public static void update( Context context, ContentValues values, long mediaId, boolean isSync, boolean async ) {
        Uri uri = MediaStore.getItemContentUri( mediaId, isSync );
        if( async ) uri = DbUtils.convertToAsyncUri( uri );
        context.getContentResolver().update( uri, values, null, null );

        AlbumDao.updateAlbumArt( context, values.getAsLong( "album_id" ), values.getAsString( "album_art" ) );
    }

    /**
     * Like update(Context, Media, boolean), but sends the content values from
     * toContentValuesWithNullFields instead of toContentValues.
     */
    public static Media updateWithNullFields( Context context, Media media, boolean isSyncUpdate ) {
        return update( context, media.getId().longValue(), media.toContentValuesWithNullFields(), isSyncUpdate );
    }

    /**
     * Builds an unparenthesised OR of three type tests by concatenating the ItemType values. AND
     * binds tighter than OR in SQL, so a caller adding another condition has to wrap this in
     * parentheses.
     */
    public static String whereAudioTypes() {
        return "type=" + MediaStore.ItemType.MUSIC +
                " OR type=" + MediaStore.ItemType.PODCAST +
                " OR type=" + MediaStore.ItemType.AUDIOBOOK;
    }

    // CRUD
    public Media loadEntity( Context context, final long id, final MediaProjection projection ) {
        // Instance counterpart of load with a projection, reading through loadEntityCursor.
        TransactionManager.TransactionCallback<Media> callback = new TransactionManager.TransactionCallback<Media>() {
            @Override public Media run() {
                return loadEntityUnsafe( context, id, projection );
            }
        };

        return loadInDbThread( context, callback );
    }

    /**
     * Default full-column entity load; id is unboxed inside run.
     */
    public Media loadEntity( Context context, final Long id ) {
        TransactionManager.TransactionCallback<Media> callback = new TransactionManager.TransactionCallback<Media>() {
            @Override public Media run() {
                return loadEntityUnsafe( context, id, MediaProjection.EVERYTHING_PROJECTION );
            }
        };

        return loadInDbThread(context, callback);
    }

    /**
     * Builds the item URI, passes it through convertUriIfReadOnly, and returns the positioned
     * cursor or null; the caller closes it.
     */
    public Cursor loadEntityCursor( Context context, long mediaId, MediaProjection projection ) {
        Uri uri = MediaStore.getItemContentUri( mediaId );
        uri = convertUriIfReadOnly( uri );
        return moveToFirst( context.getContentResolver()
                .query( uri, MediaProjection.check( projection ).getProjectionStringArray(), null, null, null ) );
    }

    /**
     * Each constant names the columns a query asks for; the loaders here pass the same constant,
     * or its checked form, to Media or MediaIndexes as to the query.
     */
    public enum MediaProjection implements Dao.IDatabaseProjection {
        EVERYTHING_PROJECTION,

        ALBUM_MEDIA_LIST_PROJECTION,
        ALBUM_MEDIA_IDS_PROJECTION,
        /**
         * Has no case in getProjectionStringArray, so it yields null columns.
         */
        ARTIST_MEDIA_PROJECTION,
        FILE_MOVE_PROJECTION,
        LIST_PROJECTION,
        LIST_ARTIST_READING_PROJECTION,

        RINGTONE_PROJECTION,
        PATH_PROJECTION,
        STORES_SYNC_PROJECTION,
        ALBUM_ART_SYNC_PROJECTION,
        MDJ_LIBRARY_SYNC_PROJECTION,
        PLAYBACK_PROJECTION,

        GUID_PROJECTION,
        GUID_TYPE_PROJECTION,
        ID_PROJECTION,
        REMOTE_SYNC_ID_PROJECTION,
        WIFI_SYNC_UPLOAD_PROJECTION,
        WIFI_SYNC_PROJECTION,
        MDJ_SYNC_PROJECTION,
        MS_ID_PROJECTION,
        /**
         * Yields an empty column array.
         */
        NOTHING_PROJECTION,

        VIDEO_LIST_PROJECTION,

        /**
         * The DISTINCT keyword travels inside the column name, so a select built from it returns
         * each album_art value once.
         */
        DISTINCT_ARTWORKS_PROJECTION,
        MDJ_EVERYTHING_PROJECTION,

        FORCE_MEDIA_UPDATE_PROJECTION,
        FORCE_ALBUM_UPDATE_PROJECTION
        ;

        /**
         * Maps null to EVERYTHING_PROJECTION and returns any other constant unchanged; loaders
         * call it so callers may pass null.
         */
        public static MediaProjection check(MediaProjection projection ) {
            return projection == null ? MediaProjection.EVERYTHING_PROJECTION : projection;
        }

        /** @return Column names of this projection for queries, or null if it has none defined */
        @Override
        public String[] getProjectionStringArray() {
            // Builds a new array on each call. MDJ_EVERYTHING_PROJECTION holds the columns of
            // EVERYTHING_PROJECTION except json, in a different order, with guid placed after
            // mime_type, so column positions differ between the two.
            switch( this ) {
                case EVERYTHING_PROJECTION:
                    return new String[] { "_id", "guid", "title", "_data",
                            "album", "album_id", "artists", "track", "year",
                            "_ms_id", "duration", "bookmark", "playcount",
                            "type", "source", "volume_leveling", "album_art", "rating",
                            "lyrics", "json", "mime_type", "mdj_reading", "mdj_sorting",
                            "yomigana", "mdj_lyrics_id", "purchase_times", "purchase_date" };

                case MDJ_EVERYTHING_PROJECTION:
                    return new String[] { "_id", "title", "_data", "album",
                            "album_id", "artists", "track", "year",
                            "_ms_id", "duration", "bookmark", "playcount",
                            "type", "source", "volume_leveling", "album_art", "rating",
                            "lyrics", "mime_type", "guid", "mdj_reading", "mdj_sorting",
                            "yomigana", "mdj_lyrics_id", "purchase_times", "purchase_date"
                    };

                case FILE_MOVE_PROJECTION:
                    return new String[]{ "_id", "title", "album", "album_id", "artists", "_data", "_size", "type" };

                case PLAYBACK_PROJECTION:
                    return new String[] { "_id", "title", "_data", "album",
                            "duration", "bookmark", "playcount", "type",
                            "volume_leveling", "album_art", "rating", "mdj_lyrics_id", "artists", "lyrics" };

                case STORES_SYNC_PROJECTION:
                    return new String[] { "_id", "_ms_id", "_data", "date_sync", "date_sync_mediastore", "album_art" };

                case ALBUM_ART_SYNC_PROJECTION:
                    return new String[] { "_id", "_ms_id", "album_id", "album_art" };

                case MDJ_LIBRARY_SYNC_PROJECTION:
                    return new String[] { "_id", "guid", "_data", "type", "source"};

                case ALBUM_MEDIA_LIST_PROJECTION:
                    return new String[] { "_id", "title", "track", "artists",
                            "duration", "mdj_reading", "mdj_sorting", "yomigana",
                            "mdj_lyrics_id", "type" };

                // Smallest column set, used where only the _id or the existence of a row matters.
                case ID_PROJECTION:
                    return new String[] { "_id" };

                // Single column, read by getRemoteSyncIdUnsafe and getRemoteSyncIdsUnsafe.
                case REMOTE_SYNC_ID_PROJECTION:
                    return new String[] { "wifi_item_id" };

                // Shape returned by loadByGuid and loadByGuids: only _id and guid.
                case GUID_PROJECTION:
                    return new String[] { "_id", "guid" };

                case GUID_TYPE_PROJECTION:
                    return new String[] { "_id", "guid", "type" };

                case LIST_PROJECTION:
                    return new String[] { "_id", "title", "album", "album_id", "album_art",
                            "mime_type", "artists", "duration", "mdj_reading",
                            "mdj_sorting", "yomigana", "mdj_lyrics_id", "purchase_times", "purchase_date", "type" };

                // _id and album_id, enough for Media.getAlbumId in getAlbumIdUnsafe.
                case ALBUM_MEDIA_IDS_PROJECTION:
                    return new String[]{"_id", "album_id"};

                case LIST_ARTIST_READING_PROJECTION:
                    return new String[]{"_id", "title", "album_art", "artists",
                            "mdj_artist_reading", "duration", "mdj_reading", "mdj_sorting",
                            "yomigana", "mdj_lyrics_id", "purchase_times", "purchase_date", "type"};

                case MDJ_SYNC_PROJECTION:
                    return new String[]{"_id", "title", "album", "album_id", "_data", "type", "mime_type", "mdj_reading", "mdj_sorting", "yomigana", "artists", "guid" };

                case WIFI_SYNC_PROJECTION:
                    return new String[] { "_id", "title", "album", "mime_type",
                            "duration", "track", "year",
                            "playcount", "bookmark", "volume_leveling",
                            "rating", "type", "last_time_played",
                            "_ms_id", "wifi_item_id", "ac_media_hash", "date_sync", "_data"
                    };

                case WIFI_SYNC_UPLOAD_PROJECTION:
                    return new String[] { "_id", "mime_type", "title", "album", "album_id", "duration",
                            "wifi_item_id", "_data", "artists", "type"
                    };

                case RINGTONE_PROJECTION:
                    return new String[] { "_id", "title", "_size", "_data",
                            "mime_type", "duration", "artists", "_ms_id" };

                // Also carries _id, which getMediaIdUnsafe reads.
                case PATH_PROJECTION:
                    return new String[] { "_id", "_data", "type", "source", "album_art", "album_id" };

                case MS_ID_PROJECTION:
                    return new String[] { "type", "_ms_id" };

                case VIDEO_LIST_PROJECTION:
                    return new String[] { "_id", "title", "_data", "duration", "mime_type", "type", "album_art", "_ms_id" };

                case NOTHING_PROJECTION:
                    return new String[] { };

                case DISTINCT_ARTWORKS_PROJECTION:
                    return new String[] { "DISTINCT album_art" };

                case FORCE_MEDIA_UPDATE_PROJECTION:
                    return new String[] { "type", "title", "year" };

                case FORCE_ALBUM_UPDATE_PROJECTION:
                    return new String[] { "album", "album_id" };
            }

            // Reached only by ARTIST_MEDIA_PROJECTION, the one constant without a case.
            return null;
        }
    }
}
