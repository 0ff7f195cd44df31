/*
 * Implements an Android content provider that serves a music and video library from one SQLite
 * database and routes each incoming URI to per-entity helpers by its MediaUriMatcher code. Every
 * entry point first calls initCheck, which opens the database helper and TransactionManager lazily
 * and gives up when main storage is unavailable. Delete, insert, update and query each wrap their
 * work in a small abstract callback (TransactionDelete, TransactionInsert, TransactionUpdate,
 * TransactionQuery) and hand it to TransactionManager.doInBackground, with the async flag taken
 * from the URI. Inside the callback the matching unsafe method does the SQL, and change
 * notifications go out through the ContentResolver and the TransactionManager.
 */
package jp.co.cytenex.traxcore.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.common.UuidFactory;
import jp.co.cytenex.traxcore.db.dao.Dao;
import jp.co.cytenex.traxcore.db.dao.MediaDao;
import jp.co.cytenex.traxcore.db.domain.Artist;
import jp.co.cytenex.traxcore.db.domain.BaseObject;
import jp.co.cytenex.traxcore.db.domain.Media;
import jp.co.cytenex.traxcore.db.exceptions.SQLiteDatabaseNotExistException;
import jp.co.cytenex.traxcore.db.provider.AlbumProvider;
import jp.co.cytenex.traxcore.db.provider.ArtistProvider;
import jp.co.cytenex.traxcore.db.provider.ComposerProvider;
import jp.co.cytenex.traxcore.db.provider.GenreProvider;
import jp.co.cytenex.traxcore.db.provider.InfoProvider;
import jp.co.cytenex.traxcore.db.provider.MediaProvider;
import jp.co.cytenex.traxcore.db.provider.ModificationProvider;
import jp.co.cytenex.traxcore.db.provider.PlaylistProvider;
import jp.co.cytenex.traxcore.db.provider.Provider;
import jp.co.cytenex.traxcore.db.provider.SearchProvider;
import jp.co.cytenex.traxcore.db.provider.VideoProvider;
import jp.co.cytenex.traxcore.db.provider.WifiSyncListProvider;
import jp.co.cytenex.traxcore.db.store.AlbumsStore;
import jp.co.cytenex.traxcore.db.store.ArtistsStore;
import jp.co.cytenex.traxcore.db.store.ComposersStore;
import jp.co.cytenex.traxcore.db.store.GenresStore;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.db.store.PlaylistsStore;
import jp.co.cytenex.traxcore.db.store.SuggestionStore;
import jp.co.cytenex.traxcore.mdj.MdjJapaneseUtils;
import jp.co.cytenex.traxcore.storage.Storage;
import jp.co.cytenex.traxcore.storage.StorageUtils;
import jp.co.cytenex.traxcore.sync.SyncMediaHelper;

/**
 * Insert, update and delete switch on UriCode ordinals, while getType, openFile and unsafeQuery
 * switch on the enum constants, so reordering UriCode would silently change which branch the
 * ordinal-based switches pick.
 */
public class MediaMonkeyStoreProvider extends ContentProvider {

    /**
     * Compiled statements keyed by UriCode, filled lazily by getPrecompiledInsertStatement; a
     * compiled statement stays tied to the database it was compiled on.
     */
    Map<MediaUriMatcher.UriCode, SQLiteStatement> mPrecompiledStatements;

    private final Logger log = new Logger(
            MediaMonkeyStoreProvider.class.getSimpleName(), false);

    /**
     * Log levels passed to log.d; onCreate passes only LOG_QUERIES to setAllowed, and the literal
     * 1 used in delete and update equals LOG_QUERIES.
     */
    private static final int LOG_QUERIES = 1;
    private static final int LOG_DO_IN_BACKGROUND = 2;
    private static final int LOG_QUERY_DEATILS = 3;

    /**
     * Log messages drop this many leading characters of the URI string; substring throws when the
     * string is shorter than 57 characters.
     */
    private static final int SKIPPED_URI_CHARS = 57;

    /**
     * Null until initCheck succeeds, reset to null whenever main storage is reported unavailable
     * or opening fails, and replaceable through setHelper.
     */
    private DatabaseHelper mMainDatabaseHelper;
    /**
     * Created in onCreate and used for the guid of inserted media and, through VideoProvider, of
     * inserted video.
     */
    private UuidFactory mUuidFactory;

    private final boolean mInInsertBatch;

    private ArtistProvider artistProvider;
    /**
     * Maps artist id to artist name; filled by fillArtistCache, where a repeated id keeps the last
     * name read.
     */
    private final Map<Long, String> artistCache;
    /**
     * Within this class these two maps are only created in the constructor and returned by their
     * getters.
     */
    private final Map<Long, List<Long>> mediaArtistCache;
    private final Map<Long, List<Long>> albumArtistCache;

    private SearchProvider searchProvider;

    /**
     * Set only inside initCheck when the helper is first created, so it stays null if storage was
     * never available, and insert's finally block checks it for null.
     */
    private TransactionManager transactionManager;

    /**
     * Builds only the in-memory maps; database access waits for onCreate and initCheck.
     */
    public MediaMonkeyStoreProvider() {
        super();

        mInInsertBatch = false;

        artistCache = new HashMap<Long, String>();
        mediaArtistCache = new HashMap<Long, List<Long>>();
        albumArtistCache = new HashMap<Long, List<Long>>();
        mPrecompiledStatements = new HashMap<MediaUriMatcher.UriCode, SQLiteStatement>();

    }

    /**
     * Takes the text after the last slash, so "/music/a/song.mp3" gives "song.mp3", a string with
     * no slash is used whole, and null becomes the empty string.
     */
    private static void computeDisplayName(String string, ContentValues values) {
        // display name is the file name part of the path
        String s = (string == null ? "" : string.toString());
        // lastIndexOf returns -1 without a slash, which skips the substring step.
        int idx = s.lastIndexOf('/');
        if (idx >= 0) {
            s = s.substring(idx + 1);
        }
        values.put("_display_name", s);
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        log.d(1, "Delete: " + uri.toString().substring(SKIPPED_URI_CHARS) + ",Selection:" + selection);

        long before = System.currentTimeMillis();
        // An async URI is first converted back to its plain form, and the flag decides how
        // TransactionManager runs the callback.
        final boolean async = DbUtils.isAsyncUri(uri);

        final Uri clearUri = getClearUri(async, uri);

        try {

            // Runs before the transaction so that mMainDatabaseHelper and transactionManager are
            // set when the callback executes.
            if (!initCheck()) {
                log.w("Storage not mounted. Delete wasn't done.");
                return 0;
            }
            // The anonymous callback closes over clearUri, selection and selectionArgs and runs
            // unsafeDelete inside the TransactionManager.
            Integer count = doDeleteInTransactionManager(async,
                    new TransactionDelete() {
                        @Override
                        public Integer doDeleteInTransaction() {
                            return unsafeDelete(clearUri, selection,
                                    selectionArgs);
                        }
                    });

            log.d(LOG_QUERY_DEATILS, "Delete");

            // Most unsafeDelete branches return 1 whatever they removed, so these broad
            // notifications fire whenever a branch completed; only the playlist-items branch
            // returns the real row count, which can be 0.
            if (count > 0) {
                getContext().getContentResolver().notifyChange(clearUri, null);
                getContext().getContentResolver().notifyChange(
                        MediaStore.CONTENT_URI, null);
                getContext().getContentResolver().notifyChange(
                        AlbumsStore.CONTENT_URI, null);
                getContext().getContentResolver().notifyChange(
                        ArtistsStore.CONTENT_URI, null);
                getContext().getContentResolver().notifyChange(
                        PlaylistsStore.CONTENT_URI, null);
                getContext().getContentResolver().notifyChange(
                        ComposersStore.CONTENT_URI, null);
                getContext().getContentResolver().notifyChange(
                        GenresStore.CONTENT_URI, null);
                getContext().getContentResolver().notifyChange(
                        SuggestionStore.SEARCH_URI, null);
            }
            return count;

        } finally {
            // Runs on every exit, including an early return or an exception, and logs elapsed
            // milliseconds for the original URI, not the converted one.
            log.d(
                    LOG_QUERIES,
                    "Delete - end ("
                            + (System.currentTimeMillis() - before) + " ms): "
                            + uri.toString().substring(SKIPPED_URI_CHARS));
        }
    }

    @Override
    public String getType(Uri uri) {
        MediaUriMatcher.UriCode code = MediaUriMatcher.getCode(uri);

        switch (code) {
            case AUDIO_GENRES_ID_MEDIA:
            case AUDIO_GENRES_ID_ALBUMS_ID_MEDIA:
            case AUDIO_GENRES_ID_ARTISTS_ID_ALBUMS_ID_MEDIA:
            case AUDIO_ALBUMS_ID_MEDIA:
            case AUDIO_ARTISTS_ID_ALBUMS_ID_MEDIA:
            case AUDIO_COMPOSERS_ID_ALBUMS_ID_MEDIA:
            case AUDIO_GENRES_ID_ARTISTS_ID_MEDIA:
            case AUDIO_PLAYLISTS_ID_MEDIA:
            case AUDIO_ARTISTS_ID_MEDIA:
            case AUDIO_COMPOSERS_ID_MEDIA:
            case AUDIO_MEDIA:
                return "vnd.android.cursor.dir/audio";

            // A media item's artists list shares the artist collection MIME type returned by the
            // later artist group.
            case AUDIO_MEDIA_ID_ARTISTS:
                return "vnd.android.cursor.dir/artists";

            case AUDIO_PLAYLISTS:
                return "vnd.android.cursor.dir/playlist";

            case AUDIO_GENRES_ID_ARTISTS_ID_ALBUMS:
            case AUDIO_GENRES_ID_ALBUMS:
            case AUDIO_ARTISTS_ID_ALBUMS:
            case AUDIO_ALBUMS:
                return "vnd.android.cursor.dir/albums";

            case AUDIO_GENRES_ID_ARTISTS:
            case AUDIO_ALBUMS_ID_ARTISTS:
            case AUDIO_ARTISTS:
                return "vnd.android.cursor.dir/artists";

            case AUDIO_ALBUMS_ID:
            case AUDIO_ARTISTS_ID_ALBUMS_ID:
                return "vnd.android.cursor.item/album";

            case AUDIO_ARTISTS_ID:
            case AUDIO_ALBUMS_ID_ARTISTS_ID:
            case AUDIO_MEDIA_ID_ARTISTS_ID:
                return "vnd.android.cursor.item/artist";

            case AUDIO_PLAYLISTS_ID:
                return "vnd.android.cursor.item/playlist";

            case AUDIO_PLAYLISTS_ID_MEDIA_ID:
            case AUDIO_ALBUMS_ID_MEDIA_ID:
            case AUDIO_MEDIA_ID:
                return "vnd.android.cursor.item/audio";

            case AUDIO_COMPOSERS:
                return "vnd.android.cursor.dir/composers";

            case AUDIO_COMPOSERS_ID:
                return "vnd.android.cursor.item/composer";

            case AUDIO_COMPOSERS_ID_ALBUMS:
                return "vnd.android.cursor.dir/albums";

            case AUDIO_COMPOSERS_ID_ALBUMS_ID:
                return "vnd.android.cursor.item/album";

            case AUDIO_GENRES:
                return "vnd.android.cursor.dir/genres";

            case AUDIO_GENRES_ID:
                return "vnd.android.cursor.item/genre";

            case BEGIN:
                return "vnd.android.cursor.item/begin";

            case COMMIT:
                return "vnd.android.cursor.item/commit";

            case UPNP_SERVERS:
                return "vnd.android.cursor.dir/vnd.ventismedia.upnpservers";
            case UPNP_SERVERS_UDN_CONTAINERS:
                return "vnd.android.cursor.item/vnd.ventismedia.upnpserver";

            // Codes handled elsewhere but not listed here, such as QUERY, INFO, SEARCH,
            // VIDEO_MEDIA or WIFISYNCLIST, also end up here and throw.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        log.d(LOG_QUERIES, "Insert: " + uri.toString().substring(SKIPPED_URI_CHARS));
        long before = System.currentTimeMillis();
        try {
            // On unavailable storage the method returns null, but the finally block still runs and
            // calls notifyChange if a TransactionManager was set earlier.
            if (!initCheck()) {
                log.w("Storage not mounted. Insert wasn't done.");
                return null;
            }

            // Copies the caller's values because helpers such as insertMedia add and rewrite keys,
            // and the caller's object must not see those changes.
            final ContentValues insertValues = values != null ? new ContentValues(values)
                    : new ContentValues();

            // BEGIN, COMMIT and END_TRANSACTION act directly on the TransactionManager before any
            // async URI conversion, so they never run inside a transaction callback.
            switch (MediaUriMatcher.getCode(uri)) {
                case BEGIN:
                    transactionManager.begin();
                    return null;
                case COMMIT:
                    transactionManager.commit();
                    return null;

                case END_TRANSACTION:
                    transactionManager.endTransaction();
                    return null;
            }

            final boolean async = DbUtils.isAsyncUri(uri);

            final Uri clearUri = getClearUri(async, uri);
            Uri insertedUri = doInsertInTransactionManager(async,
                    new TransactionInsert() {
                        @Override
                        public Uri doInsertInTransaction() {
                            // The database is fetched inside the callback, after initCheck has
                            // run; the switch below then compares clearUri's ordinal against the
                            // listed constants.
                            final SQLiteDatabase db = getWritableDatabase();
                            // cases are UriCode ordinals
                            switch (MediaUriMatcher.getCode(clearUri).ordinal()) {
                                case 1:
                                    return InfoProvider.insert(db,
                                            insertValues);
                                case 4:
                                    return insertMedia(clearUri,
                                            insertValues);
                                case 7:
                                    return insertMediaArtist(
                                            clearUri,
                                            insertValues,
                                            false);
                                case 8:
                                    return artistProvider.mapArtistToMedia(
                                            db, clearUri, false);
                                case 9:
                                    return artistProvider.mapArtistToMedia(
                                            db, clearUri, true);
                                case 11:
                                    return ComposerProvider
                                            .mapComposerToMedia(db,
                                                    clearUri, false);
                                case 12:
                                    return ComposerProvider
                                            .mapComposerToMedia(db,
                                                    clearUri, true);
                                case 13:
                                    // The media id is path segment 2 and the genre id comes from
                                    // the values under "genre_id".
                                    return MediaProvider.insertMediaGenre(db,
                                            Long.parseLong(clearUri.getPathSegments().get(2)),
                                            insertValues.getAsLong("genre_id"));
                                case 14:
                                    return GenreProvider.mapGenreToMedia(
                                            db, clearUri, false);
                                case 15:
                                    return GenreProvider.mapGenreToMedia(
                                            db, clearUri, true);
                                case 19:
                                    return insertAlbum(clearUri,
                                            insertValues);
                                case 21:
                                    return insertAlbumArtist(clearUri,
                                            insertValues);
                                case 22:
                                    return artistProvider.mapArtistToAlbum(
                                            db, clearUri);
                                case 29:
                                    return artistProvider.insertArtist(db,
                                            insertValues);
                                case 36:
                                    return insertPlaylist(clearUri,
                                            insertValues);
                                case 38:
                                    return insertPlaylistMedia(clearUri,
                                            insertValues);
                                case 39:
                                    return PlaylistProvider.mapMediaToPlaylist(
                                            db, clearUri);
                                case 41:
                                    return insertComposer(insertValues);
                                case 48:
                                    return GenreProvider.insertGenre(db,
                                            insertValues);
                                case 53:
                                    return GenreProvider.mapMediaToGenre(db,
                                            insertValues);
                                // Two different ordinals share the same video insert path, which
                                // receives clearUri so it can tell them apart.
                                case 62:
                                case 64:
                                    return insertVideo(clearUri,
                                            insertValues);
                                case 70:
                                    return WifiSyncListProvider.insert(db,
                                            insertValues);
                            }

                            // Any ordinal without a case reaches this throw, which escapes through
                            // the TransactionManager call to the caller.
                            throw new IllegalArgumentException(
                                    "Unknown URI " + clearUri);
                        }
                    }
            );

            return insertedUri;
        } finally {

            // Elapsed time is measured before notifyChange, so the logged duration excludes the
            // notification work.
            long bulkCount = System.currentTimeMillis() - before;
            if (transactionManager != null) {
                transactionManager.notifyChange();
            }

            log.d(LOG_QUERIES,
                    "Insert - end (" + bulkCount + " ms): "
                            + uri.toString().substring(SKIPPED_URI_CHARS));
        }
    }

    /**
     * AlbumProvider performs the insert and returns the stored object; its id builds the album
     * URI, which is then notified on its own.
     */
    private Uri insertAlbum(Uri uri, ContentValues values) {
        BaseObject object = AlbumProvider.insertAlbum(getWritableDatabase(),
                values);
        Uri insertedUri = ContentUris.withAppendedId(AlbumsStore.CONTENT_URI,
                object.getId());
        log.d(LOG_QUERY_DEATILS, "Album notified");
        getContext().getContentResolver().notifyChange(insertedUri, null);
        return insertedUri;
    }

    /**
     * Delegates to ArtistProvider with the writable database and the full URI, so the artist
     * provider reads any ids it needs from the path.
     */
    private Uri insertAlbumArtist(Uri uri, ContentValues values) {
        SQLiteDatabase db = getWritableDatabase();
        return artistProvider.insertAlbumArtist(db, uri,
                values);
    }

    /**
     * Validates and fills derived columns before inserting one media row; "title" and "_data" are
     * required, and the result is MediaStore.CONTENT_URI with the new row id appended.
     */
    private Uri insertMedia(Uri uri, ContentValues values) {
        log.d(LOG_QUERY_DEATILS, "Insert - media");
        if (!values.containsKey("title")) {
            throw new SQLException("Failed to insert row because Title of " +
                    "media is needed " + uri);
        }

        if (!values.containsKey("_data")) {
            throw new SQLException("Failed to insert row because path to " +
                    "media file is needed " + uri);
        }

        // A missing size is read from the file at the given path before the storage prefix is
        // stripped, so the full path is still available.
        if (!values.containsKey("_size")) {
            values.put(
                    "_size",
                    StorageUtils.getFileSize(values
                            .getAsString("_data")));
        }

        // Always overwrites "_display_name", even when the caller supplied one.
        computeDisplayName(
                values.getAsString("_data"), values
        );
        // A caller-supplied guid is kept; otherwise one is derived from the full "_data" path
        // through the UuidFactory, still before the storage prefix is removed.
        if (!values.containsKey("guid")) {
            values.put("guid",
                    mUuidFactory.getNameBasedUuid(
                            values.getAsString("_data")).toString()
            );
        }

        // The reading is built from the title, the optional "yomigana" value and 0 only when the
        // caller gave none.
        if (!values.containsKey("mdj_reading")) {
            values.put("mdj_reading", MdjJapaneseUtils.processReading(
                    values.getAsString("title"),
                    values.getAsString("yomigana"),
                    0));
        }
        // The sorting column is recomputed on every insert from whatever reading is now in the
        // values.
        values.put("mdj_sorting", MdjJapaneseUtils
                .getSorting(values.getAsString("mdj_reading")));

        // Stripping comes last so that size, display name and guid above all saw the full path,
        // and only the stored values lose the storage prefix.
        DbUtils.removeStorageFromPath(values, "_data");
        DbUtils.removeStorageFromPath(values, "album_art");

        SQLiteDatabase db = getWritableDatabase();

        // "duration" is the null-column hack that SQLite needs if the values were ever empty.
        long id = db.insert("media",
                "duration", values);

        // SQLiteDatabase.insert returns -1 on failure; checkDatabaseExist runs first so a missing
        // database is reported before the generic SQLException is thrown.
        if (id <= 0) {
            Provider.checkDatabaseExist(db);
            throw new SQLException("Failed to insert row into media");
        }

        // Unlike insertAlbum and insertPlaylist, this helper does not call notifyChange on the new
        // URI itself.
        Uri insertedUri = ContentUris.withAppendedId(MediaStore.CONTENT_URI,
                id);

        log.d(LOG_QUERY_DEATILS, "Media inserted: " + insertedUri);

        return insertedUri;
    }

    /**
     * Finds or creates an artist by name and links it to a media row; the boolean is passed
     * through to mapArtistToMedia.
     */
    private Uri insertMediaArtist(
            Uri uri, ContentValues values, boolean playMediaToArtist) {
        log.d(LOG_QUERY_DEATILS, "Insert - media artist");
        long mediaId;
        // The media id comes from "media_id" when present, otherwise from path segment 2, so
        // "…/audio/media/42/…" yields 42 and a non-numeric segment throws NumberFormatException.
        if (!values.containsKey("media_id")) {
            mediaId = Long.parseLong(uri.getPathSegments().get(2));
        } else {
            mediaId = values.getAsLong("media_id");
        }

        if (!values.containsKey("artist")) {
            throw new SQLException("Failed to insert row because name of "
                    + "artist is needed " + uri);
        }

        SQLiteDatabase db = getWritableDatabase();

        // Reusing an existing artist with the same name avoids duplicate artist rows; the returned
        // id is used both for the mapping and for the result URI.
        long artistId = artistProvider.getOrInsertArtist(
                db,
                values.getAsString("artist"));

        artistProvider.mapArtistToMedia(
                db, mediaId, artistId, playMediaToArtist);

        // The result is the new artist id under the media item's artists URI.
        return ContentUris.withAppendedId(MediaStore.Artists.getContentUri(mediaId),
                artistId);
    }

    /**
     * May return null when initCheck has not succeeded or storage became unavailable.
     */
    public DatabaseHelper getOpenHelperForTest() {
        return mMainDatabaseHelper;
    }

    /**
     * Inserts one playlist row; "name" is required and is also used as the null-column hack for
     * the insert.
     */
    private Uri insertPlaylist(Uri uri, ContentValues values) {
        if (!values.containsKey("name")) {
            throw new SQLException("Failed to insert row because Name of "
                    + "playlist is needed " + uri);
        }
        // A caller-supplied guid is kept; otherwise a random UUID is used.
        if (!values.containsKey("guid")) {
            values.put("guid", UUID.randomUUID().toString());
        }

        SQLiteDatabase db = getWritableDatabase();
        // A result of -1 or 0 leads to the existence check and an SQLException, matching the media
        // insert.
        long id = db.insert("playlists", "name", values);
        if (id <= 0) {
            Provider.checkDatabaseExist(db);
            throw new SQLException("Failed to insert row into playlists");
        }

        Uri insertedUri = ContentUris.withAppendedId(PlaylistsStore.CONTENT_URI, id);
        log.d(LOG_QUERY_DEATILS, "Playlist notified");
        getContext().getContentResolver().notifyChange(insertedUri, null);
        return insertedUri;
    }

    /**
     * Adds one media item to a playlist, taking the playlist id from path segment 2 when not given
     * and appending at the end when no "play_order" is supplied.
     */
    private Uri insertPlaylistMedia(Uri uri, ContentValues values) {
        // The path segment is stored as a String; getAsInteger and getAsLong later convert it back
        // to a number.
        if (!values.containsKey("playlist_id")) {
            values.put("playlist_id", uri.getPathSegments()
                    .get(2));
        }
        if (!values.containsKey("item_id")) {
            throw new SQLException("Failed to insert row because media ID is "
                    + "needed " + uri);
        }

        SQLiteDatabase db = getWritableDatabase();

        // If order is not specified, put the new media at the end of the
        // playlist
        if (!values.containsKey("play_order")) {
            // Sorting descending puts the largest existing play_order first, so only the first row
            // is read.
            Cursor cursor = db.query(
                    "playlist_items_map",
                    new String[]{"play_order"},
                    "playlist_id="
                            + values.getAsInteger("playlist_id"),
                    null, null, null,
                    "play_order DESC"
            );
            // With existing orders 0, 1 and 4 the first row is 4 and the new item gets 5; an empty
            // playlist gives 0.
            int count = 0;
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(cursor
                        .getColumnIndex("play_order")) + 1;
            }
            values.put("play_order", count);

            if (cursor != null) {
                cursor.close();
            }
        }

        // The row id from playlist_items_map, not the media id, is appended to the playlist's
        // items URI below.
        long id = db.insert("playlist_items_map",
                "playlist_id", values);
        if (id <= 0) {
            Provider.checkDatabaseExist(db);
            throw new SQLException("Failed to insert row into playlist_items_map");
        }

        // The playlist id is read back from the values, which now always hold it, either from the
        // caller or from the URI path.
        Uri insertedUri = ContentUris.withAppendedId(PlaylistsStore.Items
                .getContentUri(values.getAsLong("playlist_id")),
                id);
        log.d(LOG_QUERY_DEATILS, "Playlist media notified");
        getContext().getContentResolver().notifyChange(insertedUri, null);
        return insertedUri;
    }

    /**
     * The return value of initCheck is ignored, so the provider is created even when storage is
     * not available and later calls retry the setup.
     */
    @Override
    public boolean onCreate() {
        Logger.init(getContext());
        log.i("onCreate");
        // Passes only LOG_QUERIES to setAllowed; the messages logged at LOG_DO_IN_BACKGROUND and
        // LOG_QUERY_DEATILS levels are not in this list.
        log.setAllowed(new int[]{
                LOG_QUERIES
        });

        // Must run before the field setup below only for the database; the ArtistProvider,
        // SearchProvider and UuidFactory are created regardless of storage state.
        initCheck();

        artistProvider = new ArtistProvider(getContext());

        searchProvider = new SearchProvider(getContext(), this);

        mUuidFactory = new UuidFactory(getContext());

        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        // Uses mMainDatabaseHelper directly without calling initCheck first.
        SQLiteDatabase db = mMainDatabaseHelper.getReadableDatabase();

        Cursor c = null;
        switch (MediaUriMatcher.getCode(uri)) {
            case AUDIO_MEDIA_ID:
                log.d(LOG_QUERY_DEATILS, "Query - media - id");
                qb.setTables("media");
                // Path segment 2 is the media id, appended unquoted into the WHERE clause.
                qb.appendWhere("_id=" + uri.getPathSegments().get(2));
                try {
                    c = qb.query(db, new String[]{"_id", "_data"}, null,
                            null, null, null,
                            "mdj_sorting, mdj_reading COLLATE LOCALIZED ASC, title COLLATE LOCALIZED ASC");
                    if (c != null && c.moveToFirst()) {
                        String mediaPath = c.getString(c
                                .getColumnIndex("_data"));

                        // The database keeps paths without the storage prefix, so it is restored
                        // before touching the file system.
                        mediaPath = DbUtils
                                .appendStorageToPath(mediaPath);

                        File storedFile = new File(
                                mediaPath
                        );
                        // A row whose file was removed from storage throws instead of returning a
                        // descriptor.
                        if (!storedFile.exists()) {
                            throw new FileNotFoundException(
                                    "File found in database but not in storage.");
                        }

                        // The cursor is closed in the finally block after the descriptor has been
                        // opened, since the descriptor does not depend on it.
                        return ParcelFileDescriptor.open(storedFile,
                                ParcelFileDescriptor.MODE_READ_ONLY);
                    } else {
                        throw new FileNotFoundException(
                                "Item not found in database. Cannot get filepath");
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }

            // Every code other than AUDIO_MEDIA_ID, including other media URIs, throws
            // FileNotFoundException.
            default:
                throw new FileNotFoundException("Unknown Uri type: " + uri);
        }
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
                        final String[] selectionArgs, final String sortOrder) {

        log.d(LOG_QUERIES, "Query: " + uri.toString().substring(SKIPPED_URI_CHARS)
                + ";Projection:" + Arrays.toString(projection) + " ;Selection:" + selection
        );

        final long before = System.currentTimeMillis();

        try {

            if (!initCheck()) {
                log.w("Storage not mounted. Query wasn't done.");
                return null;
            }

            // The returned cursor passes straight through the TransactionManager callback to the
            // caller.
            return doQueryInTransactionManager(
                    new TransactionQuery() {
                        @Override
                        public Cursor doQueryInTransaction() {
                            Uri clearUri = uri;
                            // Read-only URIs are converted to their normal form so that the URI
                            // matcher and the cursor's notification URI use the plain path.
                            if (DbUtils.isReadOnlyUri(uri)) {
                                clearUri = DbUtils.convertFromReadOnlyUri(uri);
                            }

                            return unsafeQuery(mMainDatabaseHelper, clearUri,
                                    projection, selection, selectionArgs,
                                    sortOrder);
                        }
                    });
        } finally {
            log.d(LOG_QUERIES,
                    "Query - end ("
                            + (System.currentTimeMillis() - before) + " ms): "
                            + uri.toString().substring(SKIPPED_URI_CHARS));
        }
    }

    @Override
    public int update(final Uri uri, ContentValues values, final String selection,
                      final String[] selectionArgs) {
        log.d(1, "Update: " + uri.toString().substring(SKIPPED_URI_CHARS) + ",Selection:" + selection);
        long before = System.currentTimeMillis();

        final boolean async = DbUtils.isAsyncUri(uri);

        final Uri clearUri = getClearUri(async, uri);

        int count = 0;
        try {

            if (!initCheck()) {
                log.w("Storage not mounted. Update wasn't done.");
                return count;
            }

            // A final alias is needed so the anonymous callback can see the values; branches below
            // may remove "_id" from this same object.
            final ContentValues originValues = values;

            Integer updated = doUpdateInTransactionManager(async,
                    new TransactionUpdate() {
                        @Override
                        public Integer doUpdateInTransaction() {
                            // where starts as the caller's selection and is rewritten only by the
                            // ordinal-39 branch.
                            ContentValues values = originValues;
                            String where = selection;
                            SQLiteDatabase db = getWritableDatabase();
                            // cases are UriCode ordinals
                            int code = MediaUriMatcher.getCode(clearUri).ordinal();
                            int rows;
                            switch (code) {
                                // Returns directly, so this branch skips the
                                // transactionManager.notifyChange call at the end of the callback.
                                case 1:
                                    return InfoProvider.update(getWritableDatabase(),
                                            values);
                                case 4:
                                    rows = MediaProvider.updateMedia(getContext(), db,
                                            values, selection, selectionArgs, false);
                                    break;
                                // The id comes from "_id" in the values, which is then removed so
                                // it is not written as a column, or from path segment 2; the flag
                                // passed on is true only for ordinal 6.
                                case 5:
                                case 6: {
                                    Long id;
                                    if (values.containsKey("_id")) {
                                        id = values.getAsLong("_id");
                                        values.remove("_id");
                                    } else {
                                        // Long.decode also accepts hex and octal forms, so "42"
                                        // gives 42 but "010" gives 8.
                                        id = Long.decode(clearUri.getPathSegments().get(2));
                                    }

                                    rows = MediaProvider.updateMedia(getContext(), db,
                                            values, id, code == 6);
                                    break;
                                }
                                // This ordinal requires "_id" in the values, which also stays in
                                // the values written to the row.
                                case 19:
                                    if (!values.containsKey("_id")) {
                                        throw new SQLException("Failed to update row because index is needed "
                                                + clearUri);
                                    }
                                    rows = updateAlbum(clearUri, values.getAsLong("_id"), values);
                                    break;
                                // The id in the values, when present, wins over path segment 2.
                                case 20: {
                                    long id = values.containsKey("_id") ? values.getAsLong("_id")
                                            : Long.parseLong(clearUri.getPathSegments().get(2));
                                    rows = updateAlbum(clearUri, id, values);
                                    break;
                                }
                                case 30: {
                                    long id = values.containsKey("_id") ? values.getAsLong("_id")
                                            : Long.parseLong(clearUri.getPathSegments().get(2));
                                    rows = updateArtist(clearUri, id, values);
                                    break;
                                }
                                // The playlist id always comes from path segment 2 here, and the
                                // whole playlists URI is notified whatever row count returns.
                                case 37:
                                    long playlistId = Long.parseLong(clearUri.getPathSegments()
                                            .get(2));

                                    rows = PlaylistProvider.updatePlaylist(db, playlistId, values);

                                    getContext().getContentResolver().notifyChange(PlaylistsStore.CONTENT_URI, null);
                                    break;
                                case 38:
                                    rows = updatePlaylistMedia(clearUri, values, selection,
                                            selectionArgs);
                                    break;
                                // Restricts the update to one item_id, taken from the values or
                                // from path segment 4; selection "play_order>3" with item_id 7
                                // becomes "(play_order>3) AND (item_id=7)".
                                case 39:
                                    if (values.containsKey("item_id")) {

                                        if (selection != null) {
                                            where = "(" + selection + ") AND (item_id="
                                                    + values.getAsLong("item_id") + ")";
                                        } else {
                                            where = "(item_id="
                                                    + values.getAsLong("item_id") + ")";
                                        }
                                    } else {
                                        if (selection != null) {
                                            where = "(" + selection + ") AND (item_id="
                                                    + clearUri.getPathSegments().get(4) + ")";
                                        } else {
                                            where = "(item_id=" + clearUri.getPathSegments()
                                                    .get(4) + ")";
                                        }
                                    }
                                    rows = updatePlaylistMedia(clearUri, values, where, selectionArgs);
                                    break;
                                // Allow a client to update a playlist to reflect new positions
                                // of the items
                                case 40:
                                    // PlaylistProvider reads positions from the values and the
                                    // URI; the rows it reports flow into the shared notify and
                                    // return at the end.
                                    rows = PlaylistProvider.movePlaylistMedia(getContext(),
                                            getWritableDatabase(), clearUri, values);
                                    break;
                                case 63:
                                case 65:
                                    rows = VideoProvider.update(getWritableDatabase(),
                                            clearUri, values);
                                    break;
                                case 66:
                                    rows = ModificationProvider.update(getContext(),
                                            db, selection, selectionArgs, values);
                                    break;
                                // For this ordinal the id is in path segment 1, not 2, when the
                                // values do not carry "_id".
                                case 67: {
                                    long id = values.containsKey("_id") ? values.getAsLong("_id") :
                                            Long.parseLong(clearUri.getPathSegments().get(1));
                                    rows = ModificationProvider.update(getContext(),
                                            db, id, values);
                                    break;
                                }
                                // Runs the selection string as raw SQL and always returns 1;
                                // selectionArgs are not used.
                                case 75:
                                    Provider.logSQL(true, "EXEC_SQL",
                                            selection, null);
                                    int tryCount = 0;
                                    boolean succeed = false;

                                    // The loop ends only when execSQL succeeds or an exception
                                    // escapes; processLockedExceptions returns the updated try
                                    // count between attempts.
                                    do {
                                        try {
                                            Provider.checkDatabaseExist(db);
                                            db.execSQL(selection);
                                            succeed = true;
                                        } catch (SQLiteException e) {
                                            tryCount = processLockedExceptions(
                                                    e, tryCount
                                            );
                                        }
                                    } while (!succeed);
                                    return 1;
                                default:
                                    throw new IllegalArgumentException(
                                            "Unknown URI " + clearUri);
                            }

                            // Reached only by branches that break; the returning branches above
                            // skip this call.
                            transactionManager.notifyChange();

                            return rows;
                        }
                    }, null);

            // A null result from the TransactionManager leaves count at 0.
            if (updated != null) {
                count = updated;
            }

            return count;
        } finally {
            // The log uses clearUri here, while the start log used the original URI.
            log.d(1, "Update - end (" + (System.currentTimeMillis() - before) + " ms): "
                            + clearUri.toString().substring(SKIPPED_URI_CHARS)
            );
        }
    }

    /**
     * Removes the files of all matching media first, then deletes rows whose type is MDJ or whose
     * source is not MDJ, turns matching MDJ-source rows of other types into the MDJ type, and
     * drops playlist entries of MDJ-type media; returns the number of rows deleted.
     */
    public int deleteMedia(SQLiteDatabase db, String selection,
                           String[] selectionArgs) {

        // delete the files of all matched items
        Cursor cursor = null;
        try {
            // Only the path projection is loaded because this first pass just needs each row's
            // stored path.
            cursor = db.query("media",
                    MediaDao.MediaProjection.PATH_PROJECTION.getProjectionStringArray(),
                    selection, selectionArgs, null, null, null);
            cursor = Dao.moveToFirst(cursor);

            // A null from Dao.moveToFirst means nothing matched, and the method returns 0 before
            // any row is deleted.
            if (cursor == null) {
                return 0;
            }
            do {
                String path = Media.getData(cursor);
                if (path != null) {
                    // Stored paths lack the storage prefix, so it is added back before the file is
                    // deleted.
                    StorageUtils.deleteMusicFile(DbUtils.appendStorageToPath(path));
                }
            } while (cursor.moveToNext());
        } finally {
            Dao.closeCursor(cursor);
        }


        // The caller's selection is wrapped in parentheses so an OR inside it cannot escape the
        // type and source condition.
        int deleted = db.delete("media",
                "(" + SqlHelper.appendType(MediaStore.ItemType.MDJ) + " OR source IS NOT "
                        + MediaStore.ItemSource.MDJ.get() + ") AND (" + selection + ")", selectionArgs);


        try {
            // items from the MDJ source that were kept get the MDJ type
            cursor = db.query("media",
                    MediaDao.MediaProjection.PATH_PROJECTION.getProjectionStringArray(),
                    "type IS NOT " + MediaStore.ItemType.MDJ.get() + " AND source IS "
                            + MediaStore.ItemSource.MDJ.get() + " AND (" + selection + ")",
                    selectionArgs, null, null, null);


            // Each kept MDJ-source row is switched to the MDJ type through SyncMediaHelper rather
            // than being deleted.
            cursor = Dao.moveToFirst(cursor);

            if (cursor != null) {
                do {
                    SyncMediaHelper.changeMediaType(getContext(), Media.getId(cursor), MediaStore.ItemType.MDJ);

                } while (cursor.moveToNext());
            }
        } finally {
            Dao.closeCursor(cursor);
        }


        // This cleanup is not limited by the caller's selection; it removes every playlist entry
        // that points at media of the MDJ type.
        db.delete("playlist_items_map",
                "item_id IN (SELECT media._id FROM media JOIN playlist_items_map ON playlist_items_map.item_id=media._id WHERE media.type IS " +
                        MediaStore.ItemType.MDJ.get() + ")",
                null);

        // Rows changed to the MDJ type rather than deleted are not counted.
        return deleted;
    }

    /**
     * Callback run by doDeleteInTransactionManager; delete builds one around unsafeDelete.
     */
    public abstract class TransactionDelete {
        public abstract Integer doDeleteInTransaction();
    }

    /**
     * Wraps the delete callback in a TransactionCallback so TransactionManager decides how it
     * runs, and returns whatever doInBackground returns.
     */
    public Integer doDeleteInTransactionManager(boolean async,
                                                final TransactionDelete delete) {

        log.d(LOG_DO_IN_BACKGROUND, "doDeleteInTransactionManager");

        return transactionManager.doInBackground(async,
                new TransactionManager.TransactionCallback<Integer>() {
                    @Override
                    public Integer run() {
                        Integer count = delete.doDeleteInTransaction();
                        return count;
                    }
                });
    }

    /**
     * Callback run by doInsertInTransactionManager; its result is the URI of the inserted row.
     */
    public abstract class TransactionInsert {
        public abstract Uri doInsertInTransaction();
    }

    /**
     * Runs the insert callback through TransactionManager and, inside the callback, passes the new
     * URI to setUriToNotify before returning it.
     */
    public Uri doInsertInTransactionManager(boolean async,
                                            final TransactionInsert update) {
        log.d(LOG_DO_IN_BACKGROUND, "doInsertInTransactionManager");

        return transactionManager.doInBackground(async,
                new TransactionManager.TransactionCallback<Uri>() {
                    @Override
                    public Uri run() {
                        Uri insertedUri = update.doInsertInTransaction();
                        setUriToNotify(insertedUri);
                        return insertedUri;
                    }
                });
    }

    /**
     * Callback run by doQueryInTransactionManager; query supplies one that calls unsafeQuery.
     */
    public abstract class TransactionQuery {
        public abstract Cursor doQueryInTransaction();
    }

    /**
     * Always passes async false, unlike the other three wrappers, so queries never take the async
     * path.
     */
    public Cursor doQueryInTransactionManager(final TransactionQuery query) {
        log.d(LOG_DO_IN_BACKGROUND, "doQueryInTransactionManager");

        return transactionManager.doInBackground(false,
                new TransactionManager.TransactionCallback<Cursor>() {
                    @Override
                    public Cursor run() {
                        Cursor cursor = query.doQueryInTransaction();
                        return cursor;
                    }
                });
    }

    /**
     * Callback run by doUpdateInTransactionManager; update returns the affected row count through
     * it.
     */
    public abstract class TransactionUpdate {
        public abstract Integer doUpdateInTransaction();
    }

    /**
     * Runs the update callback through TransactionManager; update passes null for toNotify.
     */
    public Integer doUpdateInTransactionManager(boolean async,
                                                final TransactionUpdate update, final Uri toNotify) {
        log.d(LOG_DO_IN_BACKGROUND, "doUpdateInTransactionManager");

        return transactionManager.doInBackground(async,
                new TransactionManager.TransactionCallback<Integer>() {
                    @Override
                    public Integer run() {
                        Integer count = update.doUpdateInTransaction();
                        // setUriToNotify is called after the update finishes, with uriToNotify
                        // rather than the toNotify parameter.
                        setUriToNotify(uriToNotify);
                        return count;
                    }
                });
    }

    /**
     * The caller must already have begun a transaction on db; it is marked successful and ended
     * before the five store URIs are notified, which leaves out playlists and search.
     */
    protected void endTransactionAndNotify(SQLiteDatabase db) {
        db.setTransactionSuccessful();
        db.endTransaction();
        log.d(LOG_QUERY_DEATILS, "End transaction - notify all");
        getContext().getContentResolver().notifyChange(MediaStore.CONTENT_URI,
                null);
        getContext().getContentResolver().notifyChange(
                AlbumsStore.CONTENT_URI, null);
        getContext().getContentResolver().notifyChange(
                ArtistsStore.CONTENT_URI, null);
        getContext().getContentResolver().notifyChange(
                GenresStore.CONTENT_URI, null);
        getContext().getContentResolver().notifyChange(
                ComposersStore.CONTENT_URI, null);
    }

    /**
     * Updates playlist_items_map with the given selection and throws SQLException when no row
     * matches, so a zero-row update never returns normally.
     */
    private int updatePlaylistMedia(Uri uri, ContentValues values, String selection,
                                    String[] selectionArgs) {
        int numLines = getWritableDatabase().update(
                "playlist_items_map",
                values,
                selection,
                selectionArgs
        );
        if (numLines > 0) {
            log.d(LOG_QUERY_DEATILS, "Playlist media notified");
            getContext().getContentResolver().notifyChange(
                    PlaylistsStore.CONTENT_URI, null
            );
        } else {
            // The thrown message includes the values and the selection to show what failed to
            // match.
            throw new SQLException(
                    "Failed to update row in playlist_items_map, values: "
                            + values.toString() + ", where: " + selection);
        }
        return numLines;
    }

    /**
     * Strips the storage prefix from "album_art" before writing, matching how insertMedia stores
     * paths; the album URI is notified only when a row changed.
     */
    private int updateAlbum(Uri uri, long id, ContentValues values) {
        DbUtils.removeStorageFromPath(values, "album_art");
        int numLines = getWritableDatabase().update("albums", values, "_id=" + id, null);
        Uri albumUri = ContentUris.withAppendedId(AlbumsStore.CONTENT_URI, id);
        if (numLines > 0) {
            log.d(LOG_QUERY_DEATILS, "Album notified");
            getContext().getContentResolver().notifyChange(albumUri, null);
        }
        return numLines;
    }

    /**
     * Same pattern as updateAlbum for the artists table, without any path stripping.
     */
    private int updateArtist(Uri uri, long id, ContentValues values) {
        int numLines = getWritableDatabase().update("artists", values, "_id=" + id, null);
        Uri artistUri = ContentUris.withAppendedId(ArtistsStore.CONTENT_URI, id);
        if (numLines > 0) {
            log.d(LOG_QUERY_DEATILS, "Artist notified");
            getContext().getContentResolver().notifyChange(artistUri, null);
        }
        return numLines;
    }

    /**
     * Delegates to VideoProvider, which also receives the UuidFactory.
     */
    public Uri insertVideo(Uri uri, ContentValues values) {
        return VideoProvider.insertInTransaction(getWritableDatabase(), uri, values, mUuidFactory);
    }

    /**
     * Throws a NullPointerException if called while mMainDatabaseHelper is null, so callers run it
     * only after initCheck succeeded.
     */
    public SQLiteDatabase getWritableDatabase() {
        return mMainDatabaseHelper.getWritableDatabase();
    }

    /**
     * Delegates the composer insert to ComposerProvider using the writable database.
     */
    public Uri insertComposer(ContentValues values) {
        return ComposerProvider.insertComposerInTransaction(getWritableDatabase(), values);
    }

    /**
     * Delegates to Provider.processLockedExceptions with a readable database and returns the next
     * try count used by the retry loops.
     */
    private int processLockedExceptions(
            SQLiteException e, int tryCount) {
        SQLiteDatabase db = mMainDatabaseHelper.getReadableDatabase();
        return Provider.processLockedExceptions(log, db, e, tryCount);
    }

    /**
     * Routes a query to the per-entity provider by URI code; branches that break also register the
     * URI for change notification, while branches that return directly do not.
     */
    private Cursor unsafeQuery(SQLiteDatabase db, Uri uri, String[] projection, String selection,
                               String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        Cursor cursor;
        switch (MediaUriMatcher.getCode(uri)) {

            //DIRECT QUERY

            case QUERY:
                log.d(LOG_QUERY_DEATILS, "DIRECT QUERY");
                // Runs the selection as a whole SQL query with selectionArgs and returns without a
                // notification URI.
                return Provider.directQuery(db, selection, selectionArgs);

            case INFO:
                return InfoProvider.load(db, projection);

            //MEDIA

            case AUDIO_MEDIA:
            case AUDIO_MEDIA_ID:
            case AUDIO_MEDIA_ID_ARTISTS:
            case AUDIO_MEDIA_ID_COMPOSERS:
            case AUDIO_MEDIA_ID_GENRES:
                cursor = MediaProvider.unsafeQuery(db, uri,
                        projection, selection, selectionArgs, sortOrder);
                break;

            // ALBUM

            case AUDIO_ALBUMS:
            case AUDIO_ALBUMS_ID:
            case AUDIO_ALBUMS_ID_ARTISTS:
            case AUDIO_ALBUMS_ID_GENRES:
            case AUDIO_ALBUMS_ID_COMPOSERS:
                cursor = AlbumProvider.unsafeQuery(db, uri,
                        projection, selection, selectionArgs, sortOrder);
                break;

            // ARTIST

            case AUDIO_ARTISTS:
            case AUDIO_ARTISTS_ID:
            case AUDIO_ARTISTS_ID_MEDIA:
            case AUDIO_ARTISTS_ID_ALBUMS:
                cursor = ArtistProvider.unsafeQuery(db, uri,
                        projection, selection, selectionArgs, sortOrder);
                break;

            // GENRE

            case AUDIO_GENRES:
            case AUDIO_GENRES_ID:
            case AUDIO_GENRES_ID_MEDIA:
            case AUDIO_GENRES_ID_MEDIA_ID:
            case AUDIO_GENRES_ID_ARTISTS:
            case AUDIO_GENRES_ID_ALBUMS:
            case AUDIO_GENRES_ID_ARTISTS_ID_MEDIA:
            case AUDIO_GENRES_ID_ARTISTS_ID_ALBUMS:
            case AUDIO_GENRES_ID_ARTISTS_ID_ALBUMS_ID_MEDIA:

                cursor = GenreProvider.unsafeQuery(db, uri,
                        projection, selection, selectionArgs, sortOrder);
                break;

            // PLAYLIST

            case AUDIO_PLAYLISTS:
            case AUDIO_PLAYLISTS_ID:
            case AUDIO_PLAYLISTS_ID_MEDIA:
            case AUDIO_PLAYLISTS_ID_MEDIA_ID:
                cursor = PlaylistProvider.unsafeQuery(db, uri,
                        projection, selection, selectionArgs, sortOrder);
                break;

            // MODIFICATIONS

            case MODIFICATIONS:
                log.d(LOG_QUERY_DEATILS, "Query - modifications");
                qb.setTables("modifications");
                // An empty or null sortOrder falls back to ordering by media, field and timestamp.
                cursor = qb.query(db, projection, selection, selectionArgs, null, null,
                        TextUtils.isEmpty(sortOrder) ? "media_id ASC, field_id ASC, time_stamp ASC" : sortOrder);
                break;

            // COMPOSER

            case AUDIO_COMPOSERS:
            case AUDIO_COMPOSERS_ID:
            case AUDIO_COMPOSERS_ID_ALBUMS:
            case AUDIO_COMPOSERS_ID_MEDIA:
                cursor = ComposerProvider.unsafeQuery(db, uri,
                        projection, selection, selectionArgs, sortOrder);
                break;

            // SUGGESTIONS

            case SEARCH:
                // The only difference between SEARCH and FINAL_SEARCH is the last argument passed
                // to the search provider.
                return searchProvider.unsafeQuery(getContext().getContentResolver(),
                        db, qb, uri, projection, selection, selectionArgs, sortOrder, false);
            case FINAL_SEARCH:
                return searchProvider.unsafeQuery(getContext().getContentResolver(),
                        db, qb, uri, projection, selection, selectionArgs, sortOrder, true);

            case VIDEO_MEDIA:
            case VIDEO_THUMBNAILS:
                cursor = VideoProvider.unsafeQuery(db, uri,
                        projection, selection, selectionArgs, sortOrder);
                break;

            // Returns directly, so this cursor gets no notification URI from this method.
            case WIFISYNCLIST:
                return WifiSyncListProvider.query(db, uri,
                        projection, selection, selectionArgs, sortOrder);

            case NO_MATCH:
                throw new IllegalArgumentException("Unknown URI " + uri);
            default:
                throw new IllegalArgumentException(
                        "No case for this URI: " + uri);
        }
        // Registering the URI lets notifyChange on it or a parent URI, such as the store URIs
        // notified in delete, reach observers of this cursor.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * Opens a readable database from the helper and retries the query while
     * processLockedExceptions lets the loop continue; returns null when no helper is set.
     */
    private Cursor unsafeQuery(SQLiteOpenHelper helper, Uri uri,
                               String[] projection, String selection, String[] selectionArgs,
                               String sortOrder) {

        Cursor cursor = null;

        // initCheck can leave the helper null, in which case the caller gets a null cursor.
        if (helper == null) {
            return null;
        }

        int tryCount = 0;
        boolean succeed = false;

        // The loop repeats only after an SQLiteException handled by processLockedExceptions.
        do {

            try {
                SQLiteDatabase db = helper.getReadableDatabase();
                try {
                    Provider.checkDatabaseExist(db);
                    cursor = unsafeQuery(db, uri, projection, selection,
                            selectionArgs, sortOrder);
                    succeed = true;
                } catch (SQLiteDatabaseNotExistException e) {
                    // The inner catch handles the missing-database case before the outer
                    // SQLiteException handler runs, and then the whole process exits.
                    log.e("Database does not exist, system exit!");
                    System.exit(0);
                    return null;
                }
            } catch (SQLiteException e) {
                // The try count is carried across attempts so Provider can react to repeated lock
                // failures.
                tryCount = processLockedExceptions(e, tryCount);
            }
        } while (!succeed);

        return cursor;
    }

    /**
     * Deletes by URI ordinal with foreign keys enabled; most branches return 1 whatever they
     * removed, and only the playlist-items branch returns the real count.
     */
    protected int unsafeDelete(Uri uri, String selection, String[] selectionArgs) {

        SQLiteDatabase db = getWritableDatabase();
        Provider.checkDatabaseExist(db);
        db.execSQL("PRAGMA foreign_keys = ON");
        // cases are UriCode ordinals
        switch (MediaUriMatcher.getCode(uri).ordinal()) {
            // The count from deleteMedia is discarded and 1 is returned.
            case 4:
                deleteMedia(db, selection, selectionArgs);
                return 1;
            // The media id from path segment 2 is added as an extra "_id=?" condition and
            // argument, on top of the caller's selection.
            case 5:
                deleteMedia(db,
                        Provider.appendWhere(selection, "_id=?"),
                        Provider.addArgs(selectionArgs,
                                uri.getPathSegments().get(2)));
                return 1;
            case 8:
                artistProvider.unmapArtistFromMedia(db, uri, false);
                return 1;
            case 9:
                artistProvider.unmapArtistFromMedia(db, uri, true);
                return 1;
            case 11:
                ComposerProvider.unmapComposerFromMedia(db, uri, false);
                return 1;
            case 12:
                ComposerProvider.unmapComposerFromMedia(db, uri, true);
                return 1;
            case 14:
                GenreProvider.unmapGenreFromMedia(db, uri, false);
                return 1;
            case 15:
                GenreProvider.unmapGenreFromMedia(db, uri, true);
                return 1;
            case 19:
                db.delete("albums", selection, selectionArgs);
                return 1;
            case 20:
                deleteAlbum(uri, selection, selectionArgs, db);
                return 1;
            case 22:
                artistProvider.unmapArtistFromAlbum(db, uri);
                return 1;
            case 26:
                ComposerProvider.unmapComposerFromAlbum(db, uri);
                return 1;
            case 28:
                GenreProvider.unmapGenreFromAlbum(db, uri);
                return 1;
            case 30:
                ArtistProvider.delete(db, uri);
                return 1;
            case 36:
                db.delete("playlists", selection, selectionArgs);
                return 1;
            case 37:
                PlaylistProvider.deleteIncludeNestedPlaylist(getContext(),
                        db,
                        uri.getPathSegments().get(2));
                return 1;
            // Restricts the delete to the playlist in path segment 2 and returns the number of
            // entries removed.
            case 38:
                return db.delete(
                        "playlist_items_map",
                        Provider.appendWhere(selection,
                                "playlist_id=?"),
                        Provider.addArgs(selectionArgs,
                                uri.getPathSegments().get(2)));
            case 39:
                PlaylistProvider.deleteMedia(db, uri, selection,
                        selectionArgs);
                return 1;
            case 42:
                ComposerProvider.delete(db, uri);
                return 1;
            case 48:
            case 49:
            case 53:
                GenreProvider.delete(db, uri, selection, selectionArgs);
                return 1;
            case 63:
            case 65:
                VideoProvider.delete(db, uri);
                return 1;
            case 66:
                db.delete("modifications", selection,
                        selectionArgs);
                return 1;
            // Path segment 1 holds the modification id, and any caller selection is ANDed in
            // parentheses.
            case 67:
                db.delete("modifications",
                        "_id="
                                + uri.getPathSegments().get(1)
                                + (!TextUtils.isEmpty(selection) ?
                                " AND (" + selection + ')' : ""),
                        selectionArgs);
                return 1;
            case 70:
                WifiSyncListProvider.delete(db, selection, selectionArgs);
                return 1;
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    /**
     * Deletes the files of every media row in one album, then the album row itself; returns 0 when
     * no album matches the id and selection.
     */
    private int deleteAlbum(Uri uri, String selection, String[] selectionArgs,
                            SQLiteDatabase db) {

        // With path segment 2 "12" and selection "year=?" this gives "_id=12 AND (year=?)".
        String fullWhere = "_id="
                + uri.getPathSegments().get(2)
                + (!TextUtils.isEmpty(selection) ?
                " AND (" + selection + ')' : ""
        );

        long id = 0;
        Cursor cursor = null;
        try {
            cursor = db.query(
                    "albums",
                    new String[]{
                            "_id",
                    },
                    fullWhere,
                    selectionArgs,
                    null, null, null
            );

            // No matching album means no files are touched and nothing is deleted.
            if (cursor == null || !cursor.moveToFirst()) {
                return 0;
            }

            id = cursor.getLong(cursor
                    .getColumnIndex("_id"));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        try {
            // Files are found by album_id so that all tracks of the album lose their stored files
            // before the album row is removed.
            cursor = db.query(
                    "media",
                    new String[]{
                            "album_id",
                            "_data"
                    },
                    "album_id=" + id,
                    null,
                    null, null, null
            );

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String path = cursor.getString(cursor
                            .getColumnIndex("_data"));
                    StorageUtils.deleteMusicFile(DbUtils
                            .appendStorageToPath(path));

                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // The same fullWhere and arguments are reused, so the deleted row is the one looked up
        // above.
        db.delete("albums", fullWhere, selectionArgs);

        return 1;
    }

    /**
     * Returns the URI converted from its async form when async is true, otherwise the URI
     * unchanged.
     */
    private Uri getClearUri(final boolean async, final Uri uri) {
        final Uri clearUri;
        if (async) {
            clearUri = DbUtils.convertFromAsyncUri(uri);
        } else {
            clearUri = uri;
        }
        return clearUri;
    }

    /**
     * Reports whether the database can be used, creating the helper and TransactionManager on
     * first success.
     */
    private boolean initCheck() {
        // Dropping the helper when storage goes away makes the next call with storage present open
        // it again.
        if (!Storage.isMainStorageAvailable(getContext())) {
            mMainDatabaseHelper = null;

            return false;
        }

        // The helper is created only once while it stays non-null; a helper set through setHelper
        // is kept.
        if (mMainDatabaseHelper == null) {
            try {
                DbUtils.getDatabaseFile(getContext());
                mMainDatabaseHelper = DatabaseHelper.getInsatnce(getContext());
                // The TransactionManager uses the application context and is assigned only here,
                // together with a new helper.
                this.transactionManager = TransactionManager.getInstance(getContext().getApplicationContext());
            } catch (SQLiteException e) {

                log.e(e);
                mMainDatabaseHelper = null;
                return false;
            }
        }
        return true;
    }

    /**
     * Loads every artist and stores id to name in artistCache, with a later duplicate id
     * overwriting an earlier one.
     */
    public void fillArtistCache() {
        SQLiteDatabase database = mMainDatabaseHelper.getReadableDatabase();

        Cursor cursor = null;

        try {
            cursor = getArtistProvider().loadArtists(database);
            if (cursor != null) {
                do {

                    // Each Artist is built from the cursor's current row.
                    Artist artist = new Artist(cursor);

                    artistCache.put(artist.getId(), artist.getArtist());
                } while (cursor.moveToNext());
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public ArtistProvider getArtistProvider() {
        return artistProvider;
    }

    /**
     * Returns the live map, not a copy, so callers see and make changes directly.
     */
    public Map<Long, String> getArtistCache() {
        return artistCache;
    }

    public Map<Long, List<Long>> getMediaArtistCache() {
        return mediaArtistCache;
    }

    public Map<Long, List<Long>> getAlbumArtistCache() {
        return albumArtistCache;
    }

    /**
     * Returns the cached statement for the code, compiling it on first use; only AUDIO_MEDIA has
     * SQL, and other codes yield null.
     */
    public SQLiteStatement getPrecompiledInsertStatement(SQLiteDatabase db, MediaUriMatcher.UriCode displayStatement) {
        SQLiteStatement statement = mPrecompiledStatements.get(displayStatement);
        // Since null is stored for codes without SQL, such codes come back here on each call, log
        // again and return null.
        if (statement == null) {
            log.d(LOG_QUERIES,
                    "Compiling query"
            );

            switch (displayStatement) {
                case AUDIO_MEDIA:
                    // Bind indices follow the column order starting at 1, so index 1 is _size,
                    // index 7 is _data and index 24 is guid.
                    statement = db.compileStatement(
                            "INSERT INTO media (_size, _display_name, title, album, album_art, album_id, _data, mime_type, date_added, date_sync, date_sync_mediastore, duration, track, year, type, _ms_id, ac_media_hash, wifi_item_id, rating, last_time_played, bookmark, playcount, volume_leveling, guid) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                    break;
                default:
                    break;
            }
            // The statement was compiled on the db passed in this call and is reused for later
            // calls even if they pass another database.
            mPrecompiledStatements.put(displayStatement, statement);
        }
        return statement;
    }

    /**
     * Replaces the helper without setting transactionManager, and initCheck keeps this helper
     * until storage is reported unavailable.
     */
    public void setHelper(DatabaseHelper helper) {
        this.mMainDatabaseHelper = helper;
    }

}
