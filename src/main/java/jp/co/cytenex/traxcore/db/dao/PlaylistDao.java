/*
 * Reads and writes playlist rows through the content resolver's playlists store, plus raw
 * SQLiteDatabase queries by guid and direct SQL over the playlist item map. Most public load, name
 * and path methods wrap a matching Unsafe method in a TransactionCallback handed to
 * loadInDbThread, and return what it yields. The Unsafe methods query at once and close their
 * cursor before returning. Cursor helpers return the result of moveToFirst, and every caller here
 * treats a null cursor as no matching row. Insert, update and delete can first pass the change to
 * a MediaStore updater before touching the local store. PlaylistProjection names the column set
 * each query asks for, and a null projection is turned into the full column set.
 */
package jp.co.cytenex.traxcore.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import jp.co.cytenex.traxcore.DialogUtils;
import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.db.DbUtils;
import jp.co.cytenex.traxcore.db.TransactionManager;
import jp.co.cytenex.traxcore.db.domain.Playlist;
import jp.co.cytenex.traxcore.db.domain.ms.BaseObjectMs;
import jp.co.cytenex.traxcore.db.domain.ms.PlaylistMs;
import jp.co.cytenex.traxcore.db.ms.MediaStoreImmediateUpdater;
import jp.co.cytenex.traxcore.db.ms.MediaStoreServiceUpdater;
import jp.co.cytenex.traxcore.db.provider.Provider;
import jp.co.cytenex.traxcore.db.store.PlaylistsStore;

/**
 * Holds only static helpers; moveToFirst, closeCursor, directQuery and loadInDbThread are called
 * unqualified and come from Dao.
 */
public class PlaylistDao extends Dao {

    private static final Logger log = new Logger(PlaylistDao.class.getSimpleName(), true);

    public static int delete(Context context, Long playlistsid) {
        int numberOfRowsDeleted = 0;
        // The id of the recently played playlist is kept in default shared preferences under
        // "recently_playlist"; when the key is absent the -1 default is compared instead.
        final long recentlyPlaylistId = PreferenceManager.getDefaultSharedPreferences(context).getLong("recently_playlist", -1L);

        // the recently played playlist is never deleted
        if (playlistsid == recentlyPlaylistId) {
            return 0;
        }
        // Deletes through the single-item URI, so at most the row with that id is affected; the
        // provider's deleted-row count is passed back unchanged.
        numberOfRowsDeleted = context.getContentResolver().delete(PlaylistsStore.getItemContentUri(playlistsid), null, null);
        return numberOfRowsDeleted;

    }

    public static int delete(Context context, String guid) {
        // Matches on guid rather than id, so every row sharing that guid is removed and the total
        // count is returned.
        return context.getContentResolver().delete(PlaylistsStore.CONTENT_URI, "guid=?", new String[] { guid });
    }

    public static int delete(Context context, Playlist playlist) {
        // Local delete only; no MediaStore call is made on this path.
        return delete(context, playlist.getId());
    }

    public static int delete(Context context, Playlist playlist, boolean inMediaStore) {
        // MediaStore is asked to delete only when the caller requests it and the playlist carries
        // a MediaStore id; the local delete below runs in every case and its count is what gets
        // returned.
        if (inMediaStore && playlist.getMsId() != null) {
            MediaStoreServiceUpdater tMediaStoreUpdater = new MediaStoreServiceUpdater(context);
            tMediaStoreUpdater.deletePlaylist(playlist);
        }
        return delete(context, playlist.getId());
    }

    public static void delete(final Context context, Playlist[] playlists, Dao.OnPostDeleteCallback callback) {
        // The dialog message is chosen by count: the plural string when more than one playlist is
        // passed, the singular one for exactly one.
        DialogUtils.deleteDialog(context, (playlists.length > 1 ? R.string.playlists_will_be_deleted : R.string.playlist_will_be_deleted), playlists, callback,
                new DialogUtils.DeleteItemCallback<Playlist>() {

                    @Override
                    public int delete(Context context, Playlist playlist) {
                        // Each playlist confirmed in the dialog is deleted both locally and, when
                        // it has a MediaStore id, in MediaStore.
                        return PlaylistDao.delete(context, playlist, true);
                    }

                });
    }

    /**
     * Builds an unsaved Playlist from the current row of a MediaStore playlist cursor, reading
     * columns through the given index holder; the cursor must already sit on the wanted row.
     */
    public static Playlist getFromMediaStoreCursor(Cursor cursor, PlaylistMs.PlaylistMsIndexes playlistMsIndexes) {
        Playlist playlist = new Playlist();

        playlist.setTitle(PlaylistMs.getName(cursor, playlistMsIndexes));

        // The MediaStore row id goes into msId; the local id is left unset, so the result still
        // has to be inserted to get one.
        playlist.setMsId(BaseObjectMs.getId(cursor, playlistMsIndexes));

        playlist.setData(PlaylistMs.getCanonicalData(cursor, playlistMsIndexes));

        playlist.setDateAdded(PlaylistMs.getDateAdded(cursor, playlistMsIndexes));

        playlist.setModifiedTime(PlaylistMs.getDateModified(cursor, playlistMsIndexes));

        return playlist;
    }

    /**
     * Returns the distinct ids of playlists holding any track of the given albums, or null when
     * the id array is null or empty or no row matches; the cursor is closed in every case.
     */
    public static long[] getPlaylistIdFromAlbumIds(Context context, long[] albumIds) {
        Cursor cursor = null;
        try {
            cursor = loadPlaylistIdsByAlbumIds(context, albumIds);
            if (cursor == null) {
                log.w("Cannot find playlist");
                return null;
            }
            // loadPlaylistIdsByAlbumIds has already moved the cursor to its first row, which
            // getPlaylistIdFromCursor relies on.
            return getPlaylistIdFromCursor(cursor);
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Same flow as the album variant, but tracks are found through the artist-to-media map.
     */
    public static long[] getPlaylistIdFromArtistIds(Context context, long[] artistIds) {
        Cursor cursor = null;
        try {
            cursor = loadPlaylistIdsByArtistIds(context, artistIds);
            if (cursor == null) {
                log.w("Cannot find playlist");
                return null;
            }
            return getPlaylistIdFromCursor(cursor);
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Expects a cursor already on its first row and reads the id from column 0 of each row.
     */
    private static long[] getPlaylistIdFromCursor(Cursor cursor) {
        log.d("getPlaylistIdFromCursor");
        long[] toPlayIds = null;
        if (cursor == null) {
            return null;
        }
        // The array is sized from the row count up front, so the do-while below fills one slot per
        // row.
        final int NUMBER_OF_RESULTS = cursor.getCount();
        toPlayIds = new long[NUMBER_OF_RESULTS];
        int i = -1;
        // A do-while is used because the first row is already current; starting with moveToNext
        // would skip it.
        do {
            log.d("playlistIds: " + cursor.getInt(0));
            ++i;
            toPlayIds[i] = cursor.getInt(0);
        } while (cursor.moveToNext());
        return toPlayIds;
    }

    /**
     * Matches playlist items against the given media ids directly, with no sub-query; null result
     * when the array is empty or nothing matches.
     */
    public static long[] getPlaylistIdFromMediaIds(Context context, long[] mediaIds) {
        Cursor cursor = null;
        try {
            cursor = loadPlaylistIdsByMediaIds(context, mediaIds);

            if (cursor == null) {
                log.w("Cannot find playlist");
                return null;
            }
            return getPlaylistIdFromCursor(cursor);
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Runs getPlaylistNameUnsafe through loadInDbThread and returns its result.
     */
    public static String getPlaylistName(final Context context, final long playlistid) {
        return loadInDbThread(context, new TransactionManager.TransactionCallback<String>() {

            @Override
            public String run() {
                return getPlaylistNameUnsafe(context, playlistid);
            }

        });
    }

    /**
     * Looks the playlist up by id with PLAYLISTS_PROJECTION and reads its title; when no row is
     * found the localized unknown_title string is returned instead of null.
     */
    public static String getPlaylistNameUnsafe(Context context, Long playlistId) {
        Cursor cursor = loadCursor(context, playlistId, PlaylistProjection.PLAYLISTS_PROJECTION);
        if (cursor == null) {
            return context.getResources().getString(R.string.unknown_title);
        }
        String title = Playlist.getTitle(cursor);
        closeCursor(cursor);
        return title;
    }

    public static String getPlaylistPath(Context context, Long playlistId) {
        return getPlaylistPath(context, playlistId, false);
    }

    public static String getPlaylistPath(Context context, final Long playlistId, final boolean isEscaped) {
        return loadInDbThread(context, new TransactionManager.TransactionCallback<String>() {

            @Override
            public String run() {
                return getPlaylistPathUnsafe(context, playlistId, isEscaped);
            }

        });
    }

    /**
     * Builds the slash-separated path of titles from the root playlist down to the given one by
     * following parent_id links upward.
     */
    public static String getPlaylistPathUnsafe(Context context, Long playlistId, boolean isEscaped) {

        Stack<String> playlistTitleStack = new Stack<String>();
        Playlist.PlaylistIndexes playlistIndexes = null;

        if (playlistId != null) {
            // walk up the parent chain, collecting titles
            while (playlistId != null) {
                // One query per ancestor: each pass loads the current playlist's parent_id and
                // name, then moves to its parent.
                Cursor mainMusicListCursor = loadCursor(context, playlistId,
                        PlaylistProjection.PLAYLIST_PATH_PROJECTION);
                // A missing row stops the walk early, so the path holds only the titles collected
                // so far.
                if (mainMusicListCursor == null) {
                    break;
                }

                // Column indexes are resolved once from the first cursor and reused, which works
                // because every pass uses the same projection.
                if (playlistIndexes == null) {
                    playlistIndexes = new Playlist.PlaylistIndexes(mainMusicListCursor,
                            PlaylistProjection.PLAYLIST_PATH_PROJECTION);
                }

                String title = Playlist.getTitle(mainMusicListCursor, playlistIndexes);

                playlistTitleStack.push(title);
                // A NULL parent_id marks a top-level playlist and ends the loop.
                if (!mainMusicListCursor.isNull(playlistIndexes.parentId)) {
                    playlistId = Playlist.getParentId(mainMusicListCursor, playlistIndexes);
                } else {
                    playlistId = null;
                }
                closeCursor(mainMusicListCursor);
            }
        }

        // Titles were pushed child first, so popping yields root first. Example: C under B under
        // top-level A pushes C, B, A and produces "/A/B/C/"; a null id or no row at all gives just
        // "/".
        StringBuilder path = new StringBuilder("/");
        while (!playlistTitleStack.empty()) {
            String title = playlistTitleStack.pop();
            if (isEscaped) {
                // With escaping on, a slash inside a title is doubled, so "AC/DC" becomes "AC//DC"
                // and cannot be confused with a separator.
                title = title.replace("/", "//");
            }
            path.append(title + "/");
        }

        return path.toString();
    }

    public static Playlist insert(Context context, Playlist playlist) {
        // The new row id is parsed from the last segment of the URI the provider returns and
        // stored back on the same Playlist object, which is then returned.
        Uri itemUri = context.getContentResolver().insert(PlaylistsStore.CONTENT_URI, playlist.toContentValues());
        long newPlaylistId = Long.valueOf(itemUri.getLastPathSegment());
        playlist.setId(newPlaylistId);

        return playlist;
    }

    public static Playlist insert(Context context, Playlist playlist, boolean isInMediaStore) {

        if (isInMediaStore) {
            // MediaStore is updated first, and the local insert below runs afterwards whether or
            // not the flag is set.
            MediaStoreImmediateUpdater tMediaStoreUpdater = new MediaStoreImmediateUpdater(context);
            tMediaStoreUpdater.insertPlaylist(playlist);
        }

        return insert(context, playlist);
    }

    public static List<Playlist> load(final Context context, final PlaylistProjection playlistProjection) {
        return loadInDbThread(context, new TransactionManager.TransactionCallback<List<Playlist>>() {

            @Override
            public List<Playlist> run() {
                return loadUnsafe(context, playlistProjection);
            }

        });
    }

    public static Playlist load(final Context context, final long playlistId,
            final PlaylistProjection playlistProjection) {
        return loadInDbThread(context, new TransactionManager.TransactionCallback<Playlist>() {

            @Override
            public Playlist run() {
                return loadUnsafe(context, playlistId, playlistProjection);
            }

        });
    }

    public static Playlist load(final Context context, final long playlistId, final Playlist.PlaylistIndexes playlistIndexes) {
        return loadInDbThread(context, new TransactionManager.TransactionCallback<Playlist>() {

            @Override
            public Playlist run() {
                return loadUnsafe(context, playlistId, playlistIndexes);
            }

        });
    }

    public static Playlist load(Context context, Playlist playlist) {
        // A null projection is later replaced by EVERYTHING_PROJECTION through
        // PlaylistProjection.check.
        return load(context, playlist, null);
    }

    public static Playlist load(final Context context, final Playlist playlist,
            final PlaylistProjection playlistProjection) {
        return loadInDbThread(context, new TransactionManager.TransactionCallback<Playlist>() {

            @Override
            public Playlist run() {
                return loadUnsafe(context, playlist, playlistProjection);
            }

        });
    }

    /**
     * Builds one Playlist per selected cursor position, in the order the positions are given; the
     * cursor is left at the last selected position.
     */
    public static Playlist[] loadArray(Context context, Cursor cursor, int[] selectedItems, Playlist.PlaylistIndexes indexes) {
        Playlist[] array = new Playlist[selectedItems.length];
        int i = 0;
        for (int index : selectedItems) {
            cursor.moveToPosition(index);
            array[i] = new Playlist(cursor, indexes);
            ++i;
        }

        return array;
    }

    public static Playlist loadByFilename(final Context context, final String filename,
            final PlaylistProjection playlistProjection) {
        // A null filename returns null at once without calling loadInDbThread.
        if (filename == null) {
            return null;
        }

        return loadInDbThread(context, new TransactionManager.TransactionCallback<Playlist>() {

            @Override
            public Playlist run() {
                return loadByFilenameUnsafe(context, filename, playlistProjection);
            }

        });
    }

    public static Playlist loadByFilenameUnsafe(Context context, String filename,
            PlaylistProjection playlistProjection) {

        log.d("loadByFilename");

        // A null projection becomes EVERYTHING_PROJECTION, so the Playlist below is built with the
        // same columns that were queried.
        playlistProjection = PlaylistProjection.check(playlistProjection);

        Cursor cursor = null;
        try {
            // The storage part of the path is removed with DbUtils.removeStorageFromPath before
            // matching, so the lookup compares against the _data values as kept in the store.
            cursor = context.getContentResolver().query(PlaylistsStore.CONTENT_URI,
                    playlistProjection.getProjectionStringArray(), "_data=?",
                    new String[] { DbUtils.removeStorageFromPath(filename) }, null);
            cursor = moveToFirst(cursor);

            if (cursor == null) {
                return null;
            }
            Playlist playlist = new Playlist(cursor, playlistProjection);
            return playlist;
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Queries the given database directly rather than going through the content resolver, reading
     * every column; null and an error log when no row has that guid.
     */
    public static Playlist loadByGuid(SQLiteDatabase db, String guid) {
        Cursor cursor = null;
        try {
            cursor = loadCursorByGuid(db, guid);
            if (cursor == null) {
                log.e("Cannot find playlist with GUID: " + guid);
                return null;
            }
            return new Playlist(cursor, PlaylistProjection.EVERYTHING_PROJECTION);
        } finally {
            closeCursor(cursor);
        }
    }

    public static Cursor loadCursor(Context context, final long playlistId) {
        return loadCursor(context, playlistId, null);
    }

    public static Cursor loadCursor(Context context, final long playlistId,
            final PlaylistProjection playlistProjection) {
        // Queries the single-item URI; the returned cursor is open and positioned, so the caller
        // must close it.
        Cursor cursor = context.getContentResolver().query(PlaylistsStore.getItemContentUri(playlistId),
                PlaylistProjection.check(playlistProjection).getProjectionStringArray(), null, null, null);
        return moveToFirst(cursor);
    }

    public static Cursor loadCursor(Context context, PlaylistProjection playlistProjection) {
        Cursor cursor = context.getContentResolver().query(PlaylistsStore.CONTENT_URI,
                PlaylistProjection.check(playlistProjection).getProjectionStringArray(), null, null, null);
        return moveToFirst(cursor);
    }

    /**
     * Picks the lookup key by priority: the id when set, otherwise the guid, otherwise the parent
     * and title pair.
     */
    public static Cursor loadCursor(Context context, Playlist playlist, final PlaylistProjection playlistProjection) {
        Cursor cursor = null;
        StringBuilder where = new StringBuilder();
        String[] args = null;

        if (playlist.getId() != null) {
            cursor = context.getContentResolver().query(PlaylistsStore.getItemContentUri(playlist.getId()),
                    PlaylistProjection.check(playlistProjection).getProjectionStringArray(), null, null, null);
        } else if (playlist.getGuid() != null) {
            cursor = context.getContentResolver().query(PlaylistsStore.CONTENT_URI,
                    PlaylistProjection.check(playlistProjection).getProjectionStringArray(),
                    "guid=?", new String[] { playlist.getGuid() }, null);
        } else {
            // look up by parent and title
            if (playlist.getParentId() == null) {
                where.append("parent_id IS NULL");
            } else {
                where.append("parent_id=?");
                // The parent id is bound as text. Example: parent 5 with title "Rock" gives
                // "parent_id=? AND name=?" with args {"5", "Rock"}; no parent and no title gives
                // "parent_id IS NULL" with no args.
                args = Provider.addArgs(args, playlist.getParentId() + "");
            }

            // The title filter is optional; without it the first playlist under that parent is
            // returned.
            if (playlist.getTitle() != null) {
                where.append(" AND name=?");
                args = Provider.addArgs(args, playlist.getTitle());
            }

            cursor = context.getContentResolver().query(PlaylistsStore.CONTENT_URI,
                    PlaylistProjection.check(playlistProjection).getProjectionStringArray(), where.toString(), args,
                    null);
        }
        cursor = moveToFirst(cursor);
        return cursor;
    }

    public static Cursor loadCursorByGuid(SQLiteDatabase db, String guid) {
        return loadCursorByGuid(db, guid, null);
    }

    public static Cursor loadCursorByGuid(SQLiteDatabase db, String guid, IDatabaseProjection projection) {
        // Reads the "playlists" table directly; a null projection falls back to every column.
        Cursor cursor = db.query("playlists", projection == null
                ? PlaylistProjection.EVERYTHING_PROJECTION.getProjectionStringArray()
                : projection.getProjectionStringArray(), "guid=?", new String[] { guid }, null, null,
                null);
        return moveToFirst(cursor);
    }

    /**
     * Loader for top-level playlists that leaves out three ids, each bound as text by string
     * concatenation.
     */
    public static CursorLoader loadCursorLoader(Context context, Long excludedId1, Long excludedId2, Long excludedId3,
            PlaylistProjection playlistProjection) {
        return new CursorLoader(context, DbUtils.convertToReadOnlyUri(PlaylistsStore.CONTENT_URI),
                PlaylistProjection.check(playlistProjection).getProjectionStringArray(),
                "parent_id IS NULL AND _id!=? AND _id!=? AND _id!=?",
                new String[] { excludedId1 + "", excludedId2 + "", excludedId3 + "" }, null);
    }

    public static CursorLoader loadCursorLoader(Context context, PlaylistProjection playlistProjection) {
        return new CursorLoader(context, DbUtils.convertToReadOnlyUri(PlaylistsStore.CONTENT_URI),
                PlaylistProjection.check(playlistProjection).getProjectionStringArray(),
                "parent_id IS NULL", null, null);
    }

    public static Loader<Cursor> loadCursorLoader(Context context, Long parentId, Long excludedId1, Long excludedId2,
            Long excludedId3, PlaylistProjection playlistProjection) {
        // For the subplaylist case the item_type column is replaced by the constant expression "1
        // AS item_type", so every returned row reports 1 under that name.
        String[] projections = PlaylistProjection.check(playlistProjection).getProjectionStringArray();
        for (int i = 0; i < projections.length; i++) {
            if ("item_type".equals(projections[i])) {
                projections[i] = "1" + " AS " + projections[i];
            }
        }

        // With no parent the top-level variant is used and is given the caller's projection, not
        // the rewritten array.
        if (parentId == null) {
            return loadCursorLoader(context, excludedId1, excludedId2, excludedId3, playlistProjection);
        }
        return new CursorLoader(context, DbUtils.convertToReadOnlyUri(PlaylistsStore.CONTENT_URI), projections,
                "parent_id=? AND _id!=? AND _id!=? AND _id!=?",
                new String[] { parentId + "", excludedId1 + "", excludedId2 + "", excludedId3 + "" }, null);
    }

    public static Loader<Cursor> loadCursorLoader(Context context, Long parentId,
            PlaylistProjection playlistProjection) {

        String[] projections = PlaylistProjection.check(playlistProjection).getProjectionStringArray();
        for (int i = 0; i < projections.length; i++) {
            if ("item_type".equals(projections[i])) {
                projections[i] = "1" + " AS " + projections[i];
            }
        }

        if (parentId == null) {
            return loadCursorLoader(context, playlistProjection);
        }

        // Lists only the direct children of parentId.
        return new CursorLoader(context, DbUtils.convertToReadOnlyUri(PlaylistsStore.CONTENT_URI), projections,
                "parent_id=?", new String[] { "" + parentId }, null);
    }

    public static Loader<Cursor> loadCursorLoader(Context context, Playlist playlist,
            PlaylistProjection playlistProjection) {
        // A null playlist gives a null loader; otherwise the playlist's id is used as the parent,
        // so its direct children are listed.
        if (playlist == null) {
            return null;
        }

        return loadCursorLoader(context, playlist.getId(), playlistProjection);
    }

    public static Cursor loadCursorWithSortOrderAndLimit(Context context, PlaylistProjection playlistProjection,
            String desc, int limit) {
        // The sort text and limit are joined into the sort-order argument; for example desc
        // "date_play DESC" with limit 10 becomes "date_play DESC LIMIT 10".
        Cursor cursor = context.getContentResolver().query(PlaylistsStore.CONTENT_URI,
                PlaylistProjection.check(playlistProjection).getProjectionStringArray(), null, null,
                desc + " LIMIT " + limit);

        return moveToFirst(cursor);
    }

    private static Cursor loadPlaylistIdsByAlbumIds(Context context, long[] albumIds) {
        log.d("loadPlaylistIdsByAlbumIds");

        // An empty or null id array returns null, which the caller reports as no playlist found.
        if (albumIds == null || albumIds.length == 0) {
            return null;
        }

        String sql = "";
        String subSql = "SELECT distinct _id  FROM media WHERE album_id";
        String idList = "( ";

        // The ids are joined into a parenthesised list; for {3, 7} the list is "( 3,7 )" and the
        // full query reads playlist ids from playlist_items_map whose item_id is among the media
        // rows with album_id IN ( 3,7 ).
        for (int multi = 0; multi < albumIds.length; multi++) {
            if (multi == albumIds.length - 1) {
                idList += albumIds[multi] + " )";
            } else {
                idList += albumIds[multi] + ",";
            }
        }

        subSql += " IN " + idList;

        sql += "SELECT distinct playlist_id  FROM playlist_items_map WHERE item_id IN  (  " + subSql + " )";

        return moveToFirst(directQuery(context, sql, null));
    }

    private static Cursor loadPlaylistIdsByArtistIds(Context context, long[] artistIds) {
        log.d("loadPlaylistIdsByArtistIds");

        if (artistIds == null || artistIds.length == 0) {
            return null;
        }

        String sql = "";
        // Artist ids lead to tracks through media_artists_map, and those track ids are then
        // matched against playlist items.
        String subSql = "SELECT distinct media_id FROM media_artists_map WHERE artist_id";
        String idList = "( ";

        for (int multi = 0; multi < artistIds.length; multi++) {
            if (multi == artistIds.length - 1) {
                idList += artistIds[multi] + " )";
            } else {
                idList += artistIds[multi] + ",";
            }
        }

        subSql += " IN " + idList;

        sql += "SELECT distinct playlist_id  FROM playlist_items_map WHERE item_id IN  (  " + subSql
                + " )";

        return moveToFirst(directQuery(context, sql, null));
    }

    private static Cursor loadPlaylistIdsByMediaIds(Context context, long[] mediaIds) {
        log.d("loadPlaylistIdsByMediaIds");

        if (mediaIds == null || mediaIds.length == 0) {
            return null;
        }
        String sql = "";
        String idList = "( ";
        for (int multi = 0; multi < mediaIds.length; multi++) {
            if (multi == mediaIds.length - 1) {
                idList += mediaIds[multi] + " )";
            } else {
                idList += mediaIds[multi] + ",";
            }
        }

        // For {4} the query ends with "item_id IN ( 4 )"; DISTINCT keeps a playlist that holds
        // several of the tracks from appearing twice.
        sql += "SELECT distinct playlist_id  FROM playlist_items_map WHERE item_id IN " + idList;

        return moveToFirst(directQuery(context, sql, null));
    }

    /**
     * Returns every playlist row; an empty list, never null, when nothing is found.
     */
    public static List<Playlist> loadUnsafe(Context context, PlaylistProjection projection) {
        Cursor cursor = null;
        try {
            cursor = loadCursor(context, projection);
            List<Playlist> list = new ArrayList<Playlist>();
            if (cursor == null) {
                return list;
            }

            // loadCursor has already moved to the first row, hence the do-while.
            do {
                list.add(new Playlist(cursor, PlaylistProjection.check(projection)));
            } while (cursor.moveToNext());

            return list;

        } finally {
            closeCursor(cursor);
        }
    }

    public static Playlist loadUnsafe(Context context, final long playlistId,
            final PlaylistProjection playlistProjection) {
        Cursor cursor = null;
        try {
            cursor = loadCursor(context, playlistId, playlistProjection);
            if (cursor == null) {
                log.e("Cannot find playlist with ID: " + playlistId);
                return null;
            }
            // The projection is normalized again so that the Playlist reads the same columns
            // loadCursor queried.
            return new Playlist(cursor, PlaylistProjection.check(playlistProjection));
        } finally {
            closeCursor(cursor);
        }
    }

    public static Playlist loadUnsafe(Context context, final long playlistId, final Playlist.PlaylistIndexes playlistIndexes) {
        // The projection is taken from the index holder and cast, so the holder must have been
        // built from a PlaylistProjection.
        Cursor cursor = loadCursor(context, playlistId, (PlaylistProjection) playlistIndexes.getProjection());
        if (cursor == null) {
            return null;
        }

        try {
            return new Playlist(cursor, playlistIndexes);
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Resolves the playlist by id, guid or parent and title, as loadCursor does, and returns a
     * freshly read Playlist or null when nothing matches.
     */
    public static Playlist loadUnsafe(Context context, Playlist playlist, final PlaylistProjection playlistProjection) {
        Cursor cursor = loadCursor(context, playlist, playlistProjection);
        if (cursor == null) {
            return null;
        }

        try {
            return new Playlist(cursor, PlaylistProjection.check(playlistProjection));
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Same as the full list load but with the sort text and row limit added; empty list when
     * nothing matches.
     */
    public static List<Playlist> loadUnsafeWithSortOderAndLimit(Context context, PlaylistProjection projection,
            String desc, int limit) {
        Cursor cursor = null;
        try {
            cursor = loadCursorWithSortOrderAndLimit(context, projection, desc, limit);
            List<Playlist> list = new ArrayList<Playlist>();
            if (cursor == null) {
                return list;
            }

            do {
                list.add(new Playlist(cursor, PlaylistProjection.check(projection)));
            } while (cursor.moveToNext());
            return list;

        } finally {
            closeCursor(cursor);
        }

    }

    public static List<Playlist> loadWithSortOderAndLimit(final Context context,
            final PlaylistProjection playlistProjection, final String desc, final int limit) {

        return loadInDbThread(context, new TransactionManager.TransactionCallback<List<Playlist>>() {

            @Override
            public List<Playlist> run() {
                return loadUnsafeWithSortOderAndLimit(context, playlistProjection, desc, limit);
            }

        });

    }

    /**
     * Builds delete URIs: one per item id, then one per media id under the given playlist.
     * Example: two item ids and three media ids give five URIs, items first; two null arrays give
     * an empty array.
     */
    public static Uri[] parseToUris(long playlistId, long[] itemIds, long[] mediaIds) {

        int count = 0;
        if (itemIds != null) {
            if (mediaIds != null) {
                count = itemIds.length + mediaIds.length;
            } else {
                count = itemIds.length;
            }
        } else {
            if (mediaIds != null) {
                count = mediaIds.length;
            }
        }

        Uri[] deleteUris = new Uri[count];
        int j = 0;

        if (itemIds != null) {
            for (Long mediaId : itemIds) {
                // Each item id is turned into a single-playlist URI through
                // PlaylistsStore.getItemContentUri.
                Uri deletePlaylistUri = PlaylistsStore.getItemContentUri(mediaId);
                deleteUris[j++] = deletePlaylistUri;

            }
        }
        if (mediaIds != null) {
            for (Long mediaId : mediaIds) {
                // Media ids are scoped to playlistId, so the URI names the track within that
                // playlist.
                Uri deleteMediaUri = PlaylistsStore.Items.getMediaItemContentUri(playlistId, mediaId);
                deleteUris[j++] = deleteMediaUri;

            }
        }

        return deleteUris;
    }

    /**
     * Calls releaseIcon on the playlist artwork loader for each id; a null array does nothing.
     */
    public static void removePlaylistIcon(long[] playlistIds) {
        if (playlistIds == null) {
            return;
        }

        for (int i = 0; i < playlistIds.length; i++) {
            long playlistId = playlistIds[i];
            PlaylistItemsDao.PlaylistItemsArtworksAsyncLoader.releaseIcon(playlistId);
        }
    }

    /**
     * Both values are required; when either is null a warning is logged and nothing is written.
     * Otherwise a Playlist holding just the id and the new time is passed to update.
     */
    public static void setModifiedTime(Context context, Long itemId, Long modifiedTime) {
        if (itemId == null || modifiedTime == null) {
            log.w("Set playlist's (" + itemId + ") modified time (" + modifiedTime + ") failed");
            return;
        }

        Playlist itemPlaylist = new Playlist(itemId);
        itemPlaylist.setModifiedTime(modifiedTime);
        log.d("Set playlist's (" + itemId + ") modified time (" + modifiedTime + ")");
        update(context, itemPlaylist);
    }

    /**
     * Same pattern as setModifiedTime, storing the MediaStore id instead.
     */
    public static void setMsId(Context context, Long itemId, Long msId) {
        if (itemId == null || msId == null) {
            log.w("Set playlist's (" + itemId + ") MediaStore id (" + msId + ") failed");
            return;
        }

        Playlist itemPlaylist = new Playlist(itemId);
        itemPlaylist.setMsId(msId);
        log.d("Set playlist's (" + itemId + ") MediaStore id (" + msId + ")");
        update(context, itemPlaylist);
    }

    /**
     * Same pattern again, storing the played time.
     */
    public static void setPlayedTime(Context context, Long itemId, Long playedTime) {
        if (itemId == null || playedTime == null) {
            log.w("Set playlist's (" + itemId + ") played time (" + playedTime + ") failed");
            return;
        }

        Playlist itemPlaylist = new Playlist(itemId);
        itemPlaylist.setPlayedTime(playedTime);
        log.d("Set playlist's (" + itemId + ") played time (" + playedTime + ")");
        update(context, itemPlaylist);
    }

    /**
     * Updates the row named by the playlist's id with its content values; the provider's row count
     * is dropped and the same object is returned.
     */
    public static Playlist update(Context context, Playlist playlist) {
        context.getContentResolver().update(PlaylistsStore.getItemContentUri(playlist.getId()),
                playlist.toContentValues(), null, null);
        return playlist;
    }

    /**
     * MediaStore is updated first when asked; the local update runs in every case.
     */
    public static Playlist update(Context context, Playlist playlist, boolean updateMediaStore) {
        if (updateMediaStore) {
            MediaStoreImmediateUpdater tMediaStoreUpdater = new MediaStoreImmediateUpdater(context);
            tMediaStoreUpdater.updatePlaylist(playlist);
        }

        return update(context, playlist);
    }

    /**
     * Column sets for playlist queries; each constant maps to the list of store columns it
     * selects.
     */
    public static enum PlaylistProjection implements IDatabaseProjection {

        EVERYTHING_PROJECTION,
        PLAYLISTS_PROJECTION,
        SUBPLAYLISTS_PROJECTION,
        ADD_TO_PLAYLISTS_PROJECTION,
        ID_PROJECTION,
        PARENT_ID_PROJECTION,
        WIFI_SYNC_UPLOAD,
        STORES_SYNC_PROJECTION,
        PATH_PROJECTION,
        PLAYLIST_PATH_PROJECTION,
        PLAYLIST_ITEMS_LIST_PROJECTION,
        STORES_SYNC_IDS_PROJECTION;

        /**
         * Null stands for EVERYTHING_PROJECTION, so callers can pass null to read every column.
         */
        public static PlaylistProjection check(PlaylistProjection playlistProjection) {
            if (playlistProjection == null) {
                playlistProjection = EVERYTHING_PROJECTION;
            }

            return playlistProjection;
        }

        @Override
        public String[] getProjectionStringArray() {
            // Each call builds a new array, so callers may rewrite entries, as the loader methods
            // do for item_type, without changing later results.
            switch (this) {
            case EVERYTHING_PROJECTION:
                return new String[] { "_id", "name", "parent_id",
                        "_data", "date_added", "date_modified",
                        "number_of_tracks", "number_of_subplaylists", "guid",
                        "date_play", };

            case PLAYLISTS_PROJECTION:
                return new String[] { "_id", "name", "_ms_id",
                        "number_of_tracks", "number_of_subplaylists", "date_play" };

            case SUBPLAYLISTS_PROJECTION:
                // item_type is the column the subplaylist loaders rewrite to a constant.
                return new String[] {
                        "item_type",
                        "_id",
                        "name",
                        "_ms_id",
                        "number_of_tracks",
                        "number_of_subplaylists"
                };

            case ADD_TO_PLAYLISTS_PROJECTION:
                return new String[] { "_id", "name", "parent_id" };

            case ID_PROJECTION:
                return new String[] { "_id" };

            case PARENT_ID_PROJECTION:
                return new String[] { "parent_id" };

            case WIFI_SYNC_UPLOAD:
                return new String[] { "_id", "name", "date_modified" };

            case STORES_SYNC_PROJECTION:
                return new String[] { "_id", "name", "date_modified",
                        "_data", "_ms_id", "number_of_tracks",
                        "number_of_subplaylists" };

            case STORES_SYNC_IDS_PROJECTION:
                return new String[] { "_id", "_ms_id" };

            case PATH_PROJECTION:
                return new String[] { "_id", "_data" };

            case PLAYLIST_PATH_PROJECTION:
                return new String[] { "parent_id", "name" };

            case PLAYLIST_ITEMS_LIST_PROJECTION:
                return new String[] { "_id", "name", "number_of_subplaylists",
                        "_ms_id", "date_play" };

            // Every current constant has its own case, so null is returned only for a constant
            // without one.
            default:
                break;
            }

            return null;
        }
    }

}
