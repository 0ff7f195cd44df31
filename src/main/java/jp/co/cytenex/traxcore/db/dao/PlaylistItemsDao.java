/*
 * Reads and changes the membership of playlists: the rows of playlist_items_map that link a
 * playlist to media rows, plus album art, GUIDs and media store ids drawn from them. Reads go
 * through the content provider URIs from PlaylistsStore.Items, through raw SQL via
 * Dao.directQuery, or straight against a SQLiteDatabase; most public readers wrap an "Unsafe" twin
 * in Dao.loadInDbThread, and each Unsafe method expects to be on that database thread already.
 * Inserts, deletes and moves go through the ContentResolver, and some of them then push the
 * playlist to MediaStoreServiceUpdater when it has a media store id. Instances carry only a paging
 * offset, used by the entity loaders and advanced by nextPage. The nested enum pairs playlist
 * columns with a MediaDao projection, and the nested loader caches playlist artwork through a
 * static instance that init must create first.
 */
package jp.co.cytenex.traxcore.db.dao;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;
import androidx.loader.content.CursorLoader;

import java.util.ArrayList;
import java.util.List;

import jp.co.cytenex.traxcore.DialogUtils;
import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.Utils;
import jp.co.cytenex.traxcore.db.AsyncAlbumArtLoader;
import jp.co.cytenex.traxcore.db.DatabaseHelper;
import jp.co.cytenex.traxcore.db.DbUtils;
import jp.co.cytenex.traxcore.db.SqlHelper;
import jp.co.cytenex.traxcore.db.TransactionManager;
import jp.co.cytenex.traxcore.db.domain.Media;
import jp.co.cytenex.traxcore.db.domain.Playlist;
import jp.co.cytenex.traxcore.db.domain.PlaylistItem;
import jp.co.cytenex.traxcore.db.ms.MediaStoreServiceUpdater;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.db.store.PlaylistsStore;
import jp.co.cytenex.traxcore.widget.MultiImageView;

public class PlaylistItemsDao extends Dao {

    private final static Logger log = new Logger(PlaylistItemsDao.class.getSimpleName(), true);

    /**
     * Sets the inherited isAsync flag to false; the one-argument constructor leaves that flag at
     * whatever Dao initialises it to.
     */
    public PlaylistItemsDao() {
        isAsync = false;
    }

    /**
     * Row offset of the next page for limit() and loadEntityCursor. Zero marks the first page,
     * which is START_LIMIT rows long; later pages are LIMIT rows long, so after one nextPage the
     * offset is 20 and after two it is 1020.
     */
    private int mLimitOffset = 0;
    private static final int LIMIT = 1000;//SET Default LIMITATION
    private static final int START_LIMIT = 20;//SET Default LIMITATION

    /**
     * The argument is not read, and isAsync is not changed here.
     */
    public PlaylistItemsDao(boolean isSearchFlag) {
    }

    /**
     * Returns true when the playlist has no media of an unsupported type. An empty playlist gives
     * true. The query looks for any media row of the playlist whose type is in the complement of
     * supportedTypes or whose mime type ends in "/mdcf", and the answer is whether that search
     * found nothing.
     */
    public static boolean containsOnlySupportedItems(final Context context, final Playlist playlist, final MediaStore.ItemType[] supportedTypes) {
        final String sql = "SELECT media._id FROM media" +
                " JOIN playlist_items_map ON media._id=playlist_items_map.item_id" +
                " WHERE playlist_id=?" +
                " AND ((" + SqlHelper.appendTypes(MediaStore.ItemType.getComplement(supportedTypes)) + ") OR (" +
                "mime_type LIKE \"%/mdcf\"))";

        final String[] args = new String[]{playlist.getId().toString()};

        return Dao.loadInDbThread(context, new TransactionManager.TransactionCallback<Boolean>() {
            @Override
            public Boolean run() {
                Cursor cursor = Dao.directQuery(context, sql, args);
                try {
                    // moveToFirst is false only when the query returned no offending row, which is
                    // the supported case.
                    return !cursor.moveToFirst();
                } finally {
                    cursor.close();
                }
            }
        });
    }

    /**
     * Deletes each id through its own per-item URI and adds up the row counts the provider
     * reports. The media store sync runs once, after the loop, and only when isGlobal is set and
     * the playlist has a media store id. An empty ids array deletes nothing and returns 0, but the
     * sync can still run.
     */
    public static int delete(@NonNull Context context,
                             @NonNull Playlist playlist,
                             @NonNull long[] ids,
                             boolean isGlobal) {
        int successfullyDeleted = 0;
        for (long id : ids) {
            int deleted = context.getContentResolver().delete(
                    PlaylistsStore.Items.getMediaItemContentUri(playlist.getId(), id),
                    null,
                    null);
            // The counts are summed, so the result is the total over all ids, not the number of
            // ids that matched.
            successfullyDeleted += deleted;
        }
        if (isGlobal && playlist.getMsId() != null) {
            new MediaStoreServiceUpdater(context).updatePlaylistWithItems(playlist);
        }
        return successfullyDeleted;
    }

    /**
     * Shows a confirmation dialog whose message is the plural form when more than one item id is
     * given. The DeleteAllCallback deletes every playlist in playlists and then the chosen items
     * of deletedPlaylist inside one transaction, and it returns true if any of those deletions
     * removed at least one row. The callback and the post-delete callback are run by DialogUtils.
     */
    public static void delete(@NonNull final Context context, @NonNull final Playlist deletedPlaylist, @NonNull final long[] itemsIds, @NonNull final Playlist[] playlists, @NonNull final OnPostDeleteCallback callback) {
        DialogUtils.deleteDialog(context, itemsIds.length > 1 ? R.string.playlist_items_will_be_deleted : R.string.playlist_item_will_be_deleted, callback,
                new DialogUtils.DeleteAllCallback() {
                    @Override
                    public boolean deleteAll(Context context) {
                        // Starts false and is OR-ed with each step's result, so a single
                        // successful deletion makes the whole call report true.
                        boolean deleted = false;
                        Dao.begin(context);
                        try {
                            for (Playlist playlist : playlists) {
                                deleted |= PlaylistDao.delete(context, playlist, true) > 0;
                            }
                            deleted |= PlaylistItemsDao.delete(context, deletedPlaylist, itemsIds, true) > 0;
                        } finally {
                            Dao.commit(context);
                            Dao.endTransaction(context);
                        }
                        return deleted;
                    }
                });
    }

    /**
     * Removes every item of the playlist with one provider delete on the playlist's items URI.
     * Unlike the other deletes it does no media store sync and returns no count.
     */
    public static void deleteAll(Context context, Playlist playlist) {
        context.getContentResolver().delete(PlaylistsStore.Items.getContentUri(playlist.getId()), null, null);
    }

    /**
     * Builds URL strings for up to maxThumbsCount distinct album art paths of a playlist; a null
     * cursor gives an empty array. loadArtworks hands back a cursor already on its first row, so
     * the loop reads the current row and then advances, and the array length equals getCount.
     */
    private static String[] getArtworksUrls(Context context, long playlistId, int maxThumbsCount) {
        Cursor thumbnailsCursor = null;
        try {
            thumbnailsCursor = loadArtworks(context, playlistId, maxThumbsCount);
            if (thumbnailsCursor == null) return new String[0];
            int index = thumbnailsCursor.getColumnIndex("album_art");
            String[] artWorkUrls = new String[thumbnailsCursor.getCount()];

            for (int i = 0; i < artWorkUrls.length; i++) {
                // Stored values are file paths; DbUtils.pathToUrlString turns each one into the
                // URL form the artwork loader consumes.
                artWorkUrls[i] = DbUtils.pathToUrlString(thumbnailsCursor.getString(index));
                thumbnailsCursor.moveToNext();
            }
            return artWorkUrls;
        } finally {
            closeCursor(thumbnailsCursor);
        }
    }

    /**
     * Runs getItemsGuidsUnsafe on the database thread through Dao.loadInDbThread.
     */
    public static List<String> getItemsGuids(@NonNull Context context, @NonNull final Playlist playlist) {
        return loadInDbThread(context, new TransactionManager.TransactionCallback<List<String>>() {
            @Override
            public List<String> run() {
                return getItemsGuidsUnsafe(context, playlist);
            }
        });
    }

    /**
     * Returns the GUIDs of the playlist's media in play_order order, read through a raw query on
     * the readable database rather than the provider. A null playlist gives an empty list. The
     * caller must already be on the database thread.
     */
    public static List<String> getItemsGuidsUnsafe(Context context, Playlist playlist) {
        SQLiteDatabase db = DatabaseHelper.getInsatnce(context).getReadableDatabase();
        List<String> guids = new ArrayList<>();

        if (playlist == null) return guids;
        String query = "SELECT media.guid" +
                " FROM media" +
                " JOIN playlist_items_map ON playlist_items_map.item_id = media._id" +
                "  WHERE playlist_items_map.playlist_id = ?" +
                " ORDER BY playlist_items_map.play_order";

        Cursor cursor = db.rawQuery(query, new String[]{playlist.getId().toString()});
        try {

            while (cursor.moveToNext()) {
                guids.add(cursor.getString(0));
            }

        } finally {
            cursor.close();
        }

        return guids;
    }

    /**
     * Lists the item_id values of a playlist straight from playlist_items_map through db.
     * loadCursor returns a cursor positioned on its first row, or null when there is nothing,
     * which is why the do-while reads a row before the first moveToNext.
     */
    public static List<Long> getItemsIds(SQLiteDatabase db, Playlist playlist) {
        List<Long> itemIds = new ArrayList<>();
        Cursor playlistItemsCursor = null;
        try {
            playlistItemsCursor = loadCursor(db, playlist.getId(), PlaylistItemsProjection.ITEMID_PROJECTION);
            if (playlistItemsCursor == null) return itemIds;
            PlaylistItem.PlaylistItemsIndexes indexes = new PlaylistItem.PlaylistItemsIndexes(playlistItemsCursor, PlaylistItemsProjection.ITEMID_PROJECTION);
            do {
                itemIds.add(PlaylistItem.getItemId(playlistItemsCursor, indexes));
            } while (playlistItemsCursor.moveToNext());

        } finally {
            closeCursor(playlistItemsCursor);
        }
        return itemIds;
    }

    /**
     * Returns media store ids of the playlist items whose type is one of the allowed types.
     *
     * @param context      context
     * @param playlist     playlist
     * @param allowedTypes types that can be included to result
     * @return ids
     */
    public static List<Long> getItemsMsIds(final Context context, final Playlist playlist, final MediaStore.ItemType... allowedTypes) {
        return loadInDbThread(context, new TransactionManager.TransactionCallback<List<Long>>() {
            @Override
            public List<Long> run() {
                return getItemsMsIdsUnsafe(context, playlist, allowedTypes);
            }
        });
    }

    /**
     * Returns the media store ids of the playlist's items whose type equals one of allowedTypes,
     * in the provider's default order, since no sort is passed. A null playlist, an empty playlist
     * or an empty allowedTypes gives an empty list. The type filter runs in Java, checking each
     * row against allowedTypes in turn.
     */
    public static List<Long> getItemsMsIdsUnsafe(Context context, Playlist playlist, MediaStore.ItemType... allowedTypes) {
        List<Long> itemIds = new ArrayList<>();
        if (playlist == null) return itemIds;
        Cursor playlistItemsCursor = null;
        try {
            playlistItemsCursor = loadCursor(context, playlist.getId(), PlaylistItemsProjection.MS_ID_PROJECTION, null);
            if (playlistItemsCursor == null) return itemIds;
            PlaylistItem.PlaylistItemsIndexes indexes = new PlaylistItem.PlaylistItemsIndexes(playlistItemsCursor, PlaylistItemsProjection.MS_ID_PROJECTION);

            do {
                MediaStore.ItemType type = Media.getType(playlistItemsCursor, indexes);
                // The break stops after the first matching type, so a type listed twice in
                // allowedTypes still adds an id only once per row.
                for (MediaStore.ItemType allowedType : allowedTypes) {
                    if (allowedType.equals(type)) {
                        itemIds.add(Media.getMsId(playlistItemsCursor, indexes));
                        break;
                    }
                }

            } while (playlistItemsCursor.moveToNext());

        } finally {
            closeCursor(playlistItemsCursor);
        }

        return itemIds;
    }

    /**
     * Counts every item of the playlist, with no selection.
     */
    public static int getMediaCount(Context context, Playlist playlist) {
        return getMediaCount(context, playlist, null, null);
    }

    /**
     * Counts on the database thread; where and selectionArgs are handed to the provider query
     * unchanged.
     */
    public static int getMediaCount(final Context context, final Playlist playlist, final String where, final String[] selectionArgs) {
        return loadInDbThread(context, new TransactionManager.TransactionCallback<Integer>() {
            @Override
            public Integer run() {
                return getMediaCountUnsafe(context, playlist, where, selectionArgs);
            }
        });
    }

    /**
     * A null playlist gives 0. The query asks only for the ITEMID_PROJECTION columns because only
     * the number of rows is used.
     */
    private static int getMediaCountUnsafe(Context context, Playlist playlist, String where, String[] selectionArgs) {
        if (playlist == null) return 0;

        Cursor cursor = context.getContentResolver().query(
                PlaylistsStore.Items.getContentUri(playlist.getId()),
                PlaylistItemsProjection.ITEMID_PROJECTION.getProjectionStringArray(),
                where,
                selectionArgs,
                null
        );

        try {
            // A null result from moveToFirst is treated as no rows, so both a missing cursor and
            // an empty result count as 0.
            cursor = moveToFirst(cursor);

            return cursor == null ? 0 : cursor.getCount();

        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Delegates to MediaDao.getMediaIds on the playlist's items URI with no projection, selection
     * or sort.
     */
    public static List<Long> getMediaIds(Context context, long playlist) {
        return MediaDao.getMediaIds(context, PlaylistsStore.Items.getContentUri(playlist), null, null, null);
    }

    /**
     * Concatenates the ids of each playlist in the order given; media found in several playlists,
     * or twice in one, appears once per occurrence.
     */
    public static List<Long> getMediaIds(Context context, long[] playlists) {
        List<Long> mediaIds = new ArrayList<>();
        for (long playlist : playlists) {
            mediaIds.addAll(getMediaIds(context, playlist));
        }
        return mediaIds;
    }

    /**
     * Maps the playlists to their ids with toArrayIds and reuses the id-based overload.
     */
    public static List<Long> getMediaIds(Context context, Playlist[] playlists) {
        return getMediaIds(context, toArrayIds(playlists));
    }

    /**
     * The same ids as the List overload, returned as a primitive long array by
     * Utils.longListToLongArray.
     */
    public static long[] getMediaIdsArray(Context context, long[] playlistIds) {
        return Utils.longListToLongArray(getMediaIds(context, playlistIds));
    }

    /**
     * Returns without doing anything when any argument is null; otherwise it makes one provider
     * insert per media entry, with no media store sync.
     */
    public static void insert(Context context, Playlist playlist, List<Media> media) {
        if (context == null || playlist == null || media == null) {
            return;
        }
        for (Media m : media) {
            insert(context, playlist, m);
        }
    }

    /**
     * Both ids travel in the per-item URI, so no ContentValues are sent.
     */
    public static void insert(Context context, Playlist playlist, Media media) {
        context.getContentResolver().insert(PlaylistsStore.Items.getMediaItemContentUri(playlist.getId(), media.getId()), null);
    }

    /**
     * Builds the SQLite "LIMIT offset, count" clause for the current page. With offset 0 it gives
     * " LIMIT 0, 20"; after one nextPage it gives " LIMIT 20, 1000", matching getLimitSize.
     */
    private String limit() {
        return mLimitOffset == 0 ? " LIMIT " + mLimitOffset + ", " + START_LIMIT : " LIMIT " + mLimitOffset + ", " + LIMIT;
    }

    /**
     * Selects the distinct non-null album_art values of the playlist's media, ordered by album. A
     * maxThumbsCount of 0 or less adds no LIMIT and returns every value; otherwise it caps the
     * rows, for example "LIMIT 1" when called from the artwork loader.
     */
    private static Cursor loadArtworks(Context context, long playlistId, int maxThumbsCount) {
        log.d("loadByMsIdUnsafeDirect");
        String limit = maxThumbsCount > 0 ? "LIMIT " + maxThumbsCount : "";
        return moveToFirst(directQuery(context,
                "SELECT DISTINCT media.album_art FROM media, playlist_items_map WHERE " +
                        "media._id = playlist_items_map.item_id AND playlist_items_map.playlist_id=? AND " +
                        "album_art IS NOT NULL GROUP BY media.album_art ORDER BY album ASC " + limit, new String[]{"" + playlistId}));
    }

    /**
     * Page size that pairs with limit(): 20 while mLimitOffset is 0, and 1000 after that.
     */
    public int getLimitSize() {
        log.d("mLimitOffset =" + mLimitOffset);
        return mLimitOffset == 0 ? START_LIMIT : LIMIT;
    }

    /**
     * Hands the per-item URI, which carries both ids, to the inherited insert with no values.
     */
    public void insert(Context context, long playlistId, long mediaId) {
        insert(context, PlaylistsStore.Items.getMediaItemContentUri(playlistId, mediaId), null);
    }

    /**
     * Hands the playlist's items URI and the caller's values to the inherited insert.
     */
    public void insert(Context context, long playlistId, ContentValues value) {
        insert(context, PlaylistsStore.Items.getContentUri(playlistId), value);
    }

    /**
     * Returns without doing anything when any reference argument is null. It inserts each media id
     * into the playlist one at a time, then syncs the playlist to the media store once, only when
     * isGlobal is set and the playlist has a media store id.
     */
    public void insert(Context context, Playlist toPlaylist, long[] mediaIds, boolean isGlobal) {
        if (context == null || mediaIds == null || toPlaylist == null) {
            return;
        }
        for (long mediaId : mediaIds) {
            insert(context, toPlaylist.getId(), mediaId);
        }

        if (isGlobal && toPlaylist.getMsId() != null) {
            new MediaStoreServiceUpdater(context).updatePlaylistWithItems(toPlaylist);
        }
    }

    /**
     * Like loadCursor, but the paging clause from limit() is passed in the sort-order argument of
     * the provider query, so the page window follows mLimitOffset.
     */
    public Cursor loadCursorEntity(Context context, long playlistId, PlaylistItemsProjection projection) {
        ContentResolver resolver = context.getContentResolver();
        return moveToFirst(resolver.query(
                PlaylistsStore.Items.getContentUri(playlistId),
                PlaylistItemsProjection.check(projection).getMergedProjectionStringArray(),
                null,
                null,
                limit()));
    }

    /**
     * Queries the playlist's items through the provider; a null projection falls back to
     * EVERYTHING_PROJECTION, and sort is passed through as the sort-order argument.
     */
    public static Cursor loadCursor(Context context, long playlistId, PlaylistItemsProjection projection, String sort) {
        ContentResolver resolver = context.getContentResolver();
        return moveToFirst(resolver.query(
                PlaylistsStore.Items.getContentUri(playlistId),
                PlaylistItemsProjection.check(projection).getMergedProjectionStringArray(),
                null,
                null,
                sort));
    }

    /**
     * Reads items of every playlist at once with raw SQL, bypassing the provider. The inner query
     * joins media, playlist_items_map and artists through media_artists_map, groups by playlist_id
     * and play_order so that each playlist entry becomes one row, and joins its artist names with
     * ", ". The map row's _id is exposed as item_id, and item_type is the constant "2". Because
     * the artist tables are joined in the WHERE clause, only media with at least one artist
     * mapping appear.
     */
    public static Cursor loadCursor(Context context, PlaylistItemsProjection projection) {
        return moveToFirst(Dao.directQuery(
                context, "select " + projection.toSql() + " from (SELECT DISTINCT " +
                        " playlist_items_map.play_order, " +
                        " playlist_items_map._id AS item_id, " +
                        "playlist_items_map.playlist_id, " +
                        "\"2\" AS item_type" +
                        ", media.*, group_concat(artists.artist, \", \") AS artists FROM media, playlist_items_map, " +
                        "media_artists_map, artists WHERE media._id = playlist_items_map.item_id AND media._id=media_artists_map.media_id AND artists._id=media_artists_map.artist_id GROUP BY playlist_id, play_order )", null));
    }

    public static Cursor loadCursor(SQLiteDatabase db, Long playlistId) {
        return loadCursor(db, playlistId, null);
    }

    /**
     * Reads playlist_items_map directly, filtered by playlist_id with no ordering; a null
     * projection means EVERYTHING_PROJECTION.
     */
    public static Cursor loadCursor(SQLiteDatabase db, Long playlistId, PlaylistItemsProjection projection) {
        return moveToFirst(db.query("playlist_items_map",
                PlaylistItemsProjection.check(projection).getMergedProjectionStringArray(),
                "playlist_id=?",
                new String[]{"" + playlistId}, null, null, null));
    }

    /**
     * Convenience for loadCursor(db, Long) using the playlist's id.
     */
    public static Cursor loadCursor(SQLiteDatabase db, Playlist playlist) {
        return loadCursor(db, playlist.getId());
    }

    /**
     * Returns null for a null playlist. Otherwise it builds a CursorLoader on the read-only form
     * of the playlist's items URI, sorted by play_order, so the rows come back in playback order.
     */
    public static CursorLoader loadCursorLoader(Activity activity, Playlist playlist, PlaylistItemsProjection projection) {
        if (playlist == null)
            return null;
        return new CursorLoader(activity, DbUtils.convertToReadOnlyUri(PlaylistsStore.Items.getContentUri(playlist.getId())),
                PlaylistItemsProjection.check(projection).getMergedProjectionStringArray(),
                null,
                null,
                "play_order");
    }

    /**
     * Loads the playlist's first item with all columns on the database thread.
     */
    public static PlaylistItem loadFirstMedia(Context context, final long playlist) {
        return Dao.loadInDbThread(context, new TransactionManager.TransactionCallback<PlaylistItem>() {
            @Override
            public PlaylistItem run() {
                return loadFirstMediaUnsafe(context, playlist, PlaylistItemsProjection.EVERYTHING_PROJECTION);
            }
        });
    }

    private static PlaylistItem loadFirstMediaUnsafe(Context context, final long playlistId, PlaylistItemsProjection projection) {
        Cursor cursor = null;
        log.d("loadFirstMediaUnsafe " + playlistId);
        try {
            // "LIMIT 1" goes in the sort-order slot of the provider query to cap the result at one
            // row; no column order is given.
            cursor = loadCursor(context, playlistId, projection, "LIMIT 1");
            if (cursor == null) return null;
            PlaylistItem.PlaylistItemsIndexes indexes = new PlaylistItem.PlaylistItemsIndexes(cursor, PlaylistItemsProjection.check(projection));
            return new PlaylistItem(cursor, indexes);
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * currentItemPosition is used as the item id inside the per-item URI, not as a position in the
     * list.
     */
    public static PlaylistItem loadItem(Context context, final Long playlist, final Long currentItemPosition) {
        return Dao.loadInDbThread(context, new TransactionManager.TransactionCallback<PlaylistItem>() {
            @Override
            public PlaylistItem run() {
                return loadItemUnsafe(context, playlist, currentItemPosition, PlaylistItemsProjection.EVERYTHING_PROJECTION);
            }
        });
    }

    /**
     * Queries the single item addressed by playlistId and itemId; the projection must not be null
     * here, which is why loadItemUnsafe runs check first.
     */
    private static Cursor loadItemCursor(Context context, Long playlistId, Long itemId, PlaylistItemsProjection projection) {
        return moveToFirst(context.getContentResolver().query(PlaylistsStore.Items.getMediaItemContentUri(playlistId, itemId),
                projection.getMergedProjectionStringArray(),
                null, null, null));
    }

    /**
     * Times the lookup for the debug log. A missing item is logged as an error and null is
     * returned, so callers must handle null.
     */
    private static PlaylistItem loadItemUnsafe(Context context, final Long playlist,
                                               final Long currentItemPosition, PlaylistItemsProjection projection) {
        PlaylistItem loadedItem = null;
        Cursor itemCursor = null;
        try {
            projection = PlaylistItemsProjection.check(projection);
            long start = System.currentTimeMillis();
            itemCursor = loadItemCursor(context, playlist, currentItemPosition, projection);
            log.d("loadItemUnsafe (" + (System.currentTimeMillis() - start) + " ms)");
            if (itemCursor == null) {
                log.e("Cannot find playlist item with with ID: " + currentItemPosition);
            } else {
                PlaylistItem.PlaylistItemsIndexes indexes = new PlaylistItem.PlaylistItemsIndexes(itemCursor, projection);
                loadedItem = new PlaylistItem(itemCursor, indexes);
            }
        } finally {
            closeCursor(itemCursor);
        }
        return loadedItem;
    }

    /**
     * Loads all items of one playlist on the database thread; the list holds PlaylistItem objects
     * typed as Media.
     */
    public static List<Media> loadMedia(Context context, final long playlist, final PlaylistItemsProjection projection) {
        return Dao.loadInDbThread(context, new TransactionManager.TransactionCallback<List<Media>>() {
            @Override
            public List<Media> run() {
                return loadMediaUnsafe(context, playlist, projection);
            }
        });
    }

    /**
     * Loads the items of all playlists on the database thread, through the raw query of
     * loadCursor(Context, PlaylistItemsProjection).
     */
    public static List<Media> loadMedia(Context context, final PlaylistItemsProjection projection) {
        return Dao.loadInDbThread(context, new TransactionManager.TransactionCallback<List<Media>>() {
            @Override
            public List<Media> run() {
                return loadMediaUnsafe(context, projection);
            }
        });
    }

    /**
     * Returns null, not an empty list, when the playlist has no items. Rows come in the provider's
     * default order because no sort is passed.
     */
    private static List<Media> loadMediaUnsafe(Context context, final long playlist, PlaylistItemsProjection projection) {
        Cursor cursor = null;
        log.d("loadMediaUnsafe " + playlist);
        try {
            cursor = loadCursor(context, playlist, projection, null);
            if (cursor == null) return null;
            List<Media> result = new ArrayList<>();
            PlaylistItem.PlaylistItemsIndexes indexes = new PlaylistItem.PlaylistItemsIndexes(cursor, PlaylistItemsProjection.check(projection));
            do {
                result.add(new PlaylistItem(cursor, indexes));
            } while (cursor.moveToNext());
            return result;
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Same shape as the single-playlist version, over every playlist's items from the raw query;
     * an empty result gives null.
     */
    public static List<Media> loadMediaUnsafe(Context context, PlaylistItemsProjection projection) {
        Cursor cursor = null;
        log.d("loadMediaUnsafe");
        try {
            cursor = loadCursor(context, projection);
            if (cursor == null) return null;
            List<Media> result = new ArrayList<>();
            PlaylistItem.PlaylistItemsIndexes indexes = new PlaylistItem.PlaylistItemsIndexes(cursor, PlaylistItemsProjection.check(projection));
            do {
                result.add(new PlaylistItem(cursor, indexes));
            } while (cursor.moveToNext());
            return result;
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Picks one random item of the playlist on the database thread.
     */
    public static PlaylistItem loadRandomMedia(Context context, final long playlist) {
        return Dao.loadInDbThread(context, new TransactionManager.TransactionCallback<PlaylistItem>() {
            @Override
            public PlaylistItem run() {
                return loadRandomMediaUnsafe(context, playlist, PlaylistItemsProjection.EVERYTHING_PROJECTION);
            }
        });
    }

    /**
     * Returns null, after logging an error, when the playlist yields no row.
     */
    private static PlaylistItem loadRandomMediaUnsafe(Context context, final long playlist, PlaylistItemsProjection projection) {
        Cursor itemCursor = null;
        try {
            itemCursor = loadRandomMediaCursor(context, playlist, projection);
            if (itemCursor == null) {
                log.e("Cannot find media from playlist with ID: " + playlist);
                return null;
            }
            PlaylistItem.PlaylistItemsIndexes indexes = new PlaylistItem.PlaylistItemsIndexes(itemCursor, PlaylistItemsProjection.check(projection));
            return new PlaylistItem(itemCursor, indexes);
        } finally {
            closeCursor(itemCursor);
        }
    }

    /**
     * Passes "RANDOM() LIMIT 1" as the sort order, so the provider orders the playlist's rows
     * randomly and returns only the first.
     */
    private static Cursor loadRandomMediaCursor(Context context, long playlistId, PlaylistItemsProjection projection) {
        return moveToFirst(context.getContentResolver().query(PlaylistsStore.Items.getContentUri(playlistId),
                PlaylistItemsProjection.check(projection).getMergedProjectionStringArray(),
                null, null, "RANDOM() LIMIT 1"));
    }

    /**
     * Runs moveUnsafe on the database thread and returns nothing.
     */
    public static void move(@NonNull Context context, @NonNull final PlaylistItem movedItem,
                            final int newPlayOrder) {
        Dao.loadInDbThread(context, new TransactionManager.TransactionCallback<Void>() {
            @Override
            public Void run() {
                moveUnsafe(context, movedItem, newPlayOrder);
                return null;
            }
        });
    }

    /**
     * Sends the new play_order to the move URI of the item. It then reloads the playlist with the
     * store-sync projection to learn its media store id, and pushes the playlist to the media
     * store only when that id is non-null. No flag gates this sync, unlike delete and insert.
     */
    public static void moveUnsafe(@NonNull final Context context, PlaylistItem movedItem,
                                  final int newPlayOrder) {
        log.d("Item " + movedItem.getItemId() + " in " + movedItem.getPlaylistId() + ":from " + movedItem.getPlayOrder() + " to " + newPlayOrder);

        ContentValues values = new ContentValues();
        values.put("play_order", newPlayOrder);

        context.getContentResolver().update(
                PlaylistsStore.Items.getMoveMediaItemContentUri(movedItem.getPlaylistId(), movedItem.getItemId()),
                values,
                null, null);
        // The moved item carries only the playlist id, so the playlist must be reloaded to read
        // its media store id.
        Playlist playlist = new Playlist(movedItem.getPlaylistId());
        playlist = PlaylistDao.load(context, playlist, PlaylistDao.PlaylistProjection.STORES_SYNC_PROJECTION);
        if (playlist.getMsId() != null) {
            new MediaStoreServiceUpdater(context).updatePlaylistWithItems(playlist);
        }
    }

    /**
     * Advances to the next page: the first call adds START_LIMIT (0 to 20) and each later call
     * adds LIMIT (20 to 1020, then 2020).
     */
    public void nextPage() {
        mLimitOffset += mLimitOffset == 0 ? START_LIMIT : LIMIT;
    }

    /**
     * Copies the ids into an array of the same length and in the same order; an empty input gives
     * an empty array.
     */
    public static long[] toArrayIds(Playlist[] playlists) {
        long[] ids = new long[playlists.length];
        for (int i = 0; i < playlists.length; i++) {
            ids[i] = playlists[i].getId();
        }
        return ids;
    }

    /**
     * Loads one page of a playlist's items on the database thread, using this instance's paging
     * offset.
     */
    public List<Media> loadMediaEntity(final Context context, final long playlist, final PlaylistItemsProjection projection) {
        return Dao.loadInDbThread(context, new TransactionManager.TransactionCallback<List<Media>>() {
            @Override
            public List<Media> run() {
                return loadMediaEntityUnsafe(context, playlist, projection);
            }
        });
    }

    /**
     * Returns null when the current page is empty, so a page past the last item yields null rather
     * than an empty list.
     */
    private List<Media> loadMediaEntityUnsafe(Context context, final long playlist, PlaylistItemsProjection projection) {
        Cursor cursor = null;
        log.d("loadMediaUnsafe " + playlist);
        try {
            cursor = loadCursorEntity(context, playlist, projection);
            if (cursor == null) return null;
            List<Media> result = new ArrayList<>();
            PlaylistItem.PlaylistItemsIndexes indexes = new PlaylistItem.PlaylistItemsIndexes(cursor, PlaylistItemsProjection.check(projection));
            do {
                result.add(new PlaylistItem(cursor, indexes));
            } while (cursor.moveToNext());
            return result;
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Loads one page of the items of every playlist on the database thread, using this instance's
     * paging offset.
     */
    public List<Media> loadMediaEntity(final Context context, final PlaylistItemsProjection projection) {
        return Dao.loadInDbThread(context, new TransactionManager.TransactionCallback<List<Media>>() {
            @Override
            public List<Media> run() {
                return loadMediaEntityUnsafe(context, projection);
            }
        });
    }

    /**
     * Same raw query as the static all-playlists loadCursor, with the current limit() appended
     * after the subquery so only one page of grouped rows comes back.
     */
    private Cursor loadEntityCursor(Context context, PlaylistItemsProjection projection) {
        return moveToFirst(Dao.directQuery(
                context, "select " + projection.toSql() + " from (SELECT DISTINCT " +
                        " playlist_items_map.play_order, " +
                        " playlist_items_map._id AS item_id, " +
                        "playlist_items_map.playlist_id, " +
                        "\"2\" AS item_type" +
                        ", media.*, group_concat(artists.artist, \", \") AS artists FROM media, playlist_items_map, " +
                        "media_artists_map, artists WHERE media._id = playlist_items_map.item_id AND media._id=media_artists_map.media_id AND artists._id=media_artists_map.artist_id GROUP BY playlist_id, play_order )" + limit(), null));
    }

    /**
     * Unlike the other loaders, an empty page returns an empty list rather than null.
     */
    private List<Media> loadMediaEntityUnsafe(Context context, PlaylistItemsProjection projection) {
        Cursor cursor = null;
        try {
            log.d("load all playlists items ");
            cursor = loadEntityCursor(context, projection);
            List<Media> result = new ArrayList<>();
            if (cursor == null) return result;
            PlaylistItem.PlaylistItemsIndexes indexes = new PlaylistItem.PlaylistItemsIndexes(cursor, PlaylistItemsProjection.check(projection));
            do {
                result.add(new PlaylistItem(cursor, indexes));
            } while (cursor.moveToNext());
            return result;
        } finally {
            closeCursor(cursor);
        }
    }


    /**
     * Each constant names the playlist_items_map columns it needs and the MediaDao projection
     * whose media columns are appended; the merged array puts the playlist columns first. The
     * no-argument constructor, used only by EVERYTHING_PROJECTION, pairs it with MediaDao's
     * EVERYTHING_PROJECTION.
     */
    public enum PlaylistItemsProjection implements IMergedDatabaseProjection {
        EVERYTHING_PROJECTION,
        ITEMID_PROJECTION(MediaDao.MediaProjection.NOTHING_PROJECTION),
        DISTINCT_ARTWORKS_PROJECTION(MediaDao.MediaProjection.DISTINCT_ARTWORKS_PROJECTION),
        LIST_PROJECTION(MediaDao.MediaProjection.LIST_PROJECTION),
        PLAYORDER_PROJECTION(MediaDao.MediaProjection.NOTHING_PROJECTION),
        PLAYBACK_PROJECTION(MediaDao.MediaProjection.PLAYBACK_PROJECTION),
        REMOTE_SYNC_ID_PROJECTION(MediaDao.MediaProjection.REMOTE_SYNC_ID_PROJECTION),
        GUID_PROJECTION(MediaDao.MediaProjection.GUID_PROJECTION),
        MS_ID_PROJECTION(MediaDao.MediaProjection.MS_ID_PROJECTION),
        ;

        PlaylistItemsProjection() {
            this.mMediaProjection = MediaDao.MediaProjection.EVERYTHING_PROJECTION;
        }

        PlaylistItemsProjection(MediaDao.MediaProjection mediaProjection) {
            this.mMediaProjection = mediaProjection;
        }

        private MediaDao.MediaProjection mMediaProjection;

        public MediaDao.MediaProjection getMediaProjection() {
            return mMediaProjection;
        }

        /**
         * Joins this constant's playlist columns with the media columns of its paired projection,
         * in that order, through Utils.concat.
         */
        @Override
        public String[] getMergedProjectionStringArray() {
            return Utils.concat(getProjectionStringArray(), getMediaProjection().getProjectionStringArray());
        }

        /**
         * Constants that return an empty array contribute no playlist columns, so their merged
         * projection holds only the paired media columns.
         */
        @Override
        public String[] getProjectionStringArray() {
            switch (this) {
                case ITEMID_PROJECTION:
                    return new String[]{
                            "item_id"
                    };
                case EVERYTHING_PROJECTION:
                    return new String[]{
                            "item_id",
                            "playlist_id",
                            "item_id",
                            "play_order"
                    };
                case LIST_PROJECTION:
                    return new String[]{
                            "item_id",
                            "item_type",
                            "playlist_id",
                            "play_order"
                    };
                case PLAYORDER_PROJECTION:
                    return new String[]{
                            "item_id",
                            "play_order"
                    };
                case PLAYBACK_PROJECTION:
                    return new String[]{
                            "item_id",
                    };
                default:
                    return null;
                case DISTINCT_ARTWORKS_PROJECTION:
                    return new String[]{
                    };
                case REMOTE_SYNC_ID_PROJECTION:
                    return new String[]{
                    };
                case GUID_PROJECTION:
                    return new String[]{
                    };
                case MS_ID_PROJECTION:
                    return new String[]{
                    };
            }
        }

        /**
         * Renders the merged column list as SQL text through DbUtils.projectionToStr, for the raw
         * queries that select from the subquery.
         */
        public String toSql() {
            return DbUtils.projectionToStr(getMergedProjectionStringArray());
        }

        /**
         * Turns null into EVERYTHING_PROJECTION, so every loader that calls it treats a missing
         * projection as "all columns".
         */
        public static PlaylistItemsProjection check(PlaylistItemsProjection playlistProjection) {
            if (playlistProjection == null) {
                return EVERYTHING_PROJECTION;
            } else {
                return playlistProjection;
            }
        }
    }

    /**
     * Loads and caches one artwork URL per playlist for MultiImageView icons through a single
     * static loader. init must run before setIcon or clearCache, which throw a RuntimeException
     * otherwise.
     */
    public static class PlaylistItemsArtworksAsyncLoader extends AsyncAlbumArtLoader {

        /**
         * Shared by all static methods; each init call replaces it, dropping the earlier loader
         * and whatever it had cached.
         */
        protected static AsyncAlbumArtLoader sLoader;
        private final Context mContext;

        /**
         * The count is passed to AsyncAlbumArtLoader; init supplies its cacheSize here.
         */
        protected PlaylistItemsArtworksAsyncLoader(Context context, int iconCount) {
            super(iconCount);
            mContext = context;
        }

        /**
         * Asks getArtworksUrls for at most one URL, so each playlist icon gets a single artwork.
         */
        @Override
        public String[] load(Long playlist) {
            return getArtworksUrls(mContext, playlist, 1);
        }

        public static void init(Context context, int cacheSize) {
            sLoader = new PlaylistItemsArtworksAsyncLoader(context, cacheSize);
        }

        /**
         * Removes the cached entry for one playlist id; unlike clearCache and setIcon it does not
         * test sLoader for null first.
         */
        public static void releaseIcon(long id) {
            sLoader.remove(id);
        }

        public static void clearCache() {
            if (sLoader == null) {
                throw new RuntimeException("PlaylistItemsArtworksAsyncLoader wasn't initialized. Call init() method first.");
            }
            sLoader.clear();
        }

        /**
         * Hands the icon and playlist id to the shared loader, which fills the icon from its cache
         * or by running load.
         */
        public static void setIcon(MultiImageView icon, long playlist) {
            if (sLoader == null) {
                throw new RuntimeException("PlaylistItemsArtworksAsyncLoader wasn't initialized. Call init() method first.");
            }
            sLoader.get(icon, playlist);
        }
    }
}
