/*
 * Maintains the artists table and its two link tables, album_artists_map and media_artists_map, on
 * an Android SQLite database, and answers artist queries for a content provider. Artist names are
 * resolved to row ids by getOrInsertArtist, which fills the derived sort and reading columns when
 * it has to create a row. Album links trigger a change notification unless a batch is open between
 * setBeginBatch and setEndBatch. Media link changes can take a before-and-after snapshot of the
 * track's artist string and pass it to ModificationProvider. The static query helpers take the
 * artist id from path segment 2 of the content URI.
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
import java.util.Iterator;
import java.util.List;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.db.MediaUriMatcher;
import jp.co.cytenex.traxcore.db.dao.ArtistDao;
import jp.co.cytenex.traxcore.db.domain.Artist;
import jp.co.cytenex.traxcore.db.domain.MediaArtist;
import jp.co.cytenex.traxcore.db.store.AlbumsStore;
import jp.co.cytenex.traxcore.db.store.ArtistsStore;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.mdj.MdjJapaneseUtils;

public class ArtistProvider extends Provider {
    private static final String TABLE_NAME = "artists";
    /**
     * Passed to MediaProvider.loadArtistMediaWithoutChaku when delete collects an artist's media.
     */
    public static String mChakuName = "着うた";
    private final Logger log = new Logger(ArtistProvider.class.getSimpleName(), true);
    /**
     * While true, mapArtistsToAlbum sends no change notification; setBeginBatch and setEndBatch
     * toggle it.
     */
    private boolean mInInsertBatch;
    /**
     * Used only to reach the ContentResolver for change notifications.
     */
    private final Context context;

    public ArtistProvider(Context context) {
        this.mInInsertBatch = false;
        this.context = context;
    }

    /**
     * Builds the display string of one track's artists, in the same order the artist list uses, so
     * that two snapshots taken before and after a link change can be compared as a modification.
     */
    private static String actualMediaArtistsToString(SQLiteDatabase db, long mediaId) {
        Cursor cursor = null;
        try {
            cursor = MediaProvider.queryMediaArtists(db, mediaId, ArtistDao.ArtistProjection.ARTIST_PROJECTION.getProjectionStringArray(), null, null, "mdj_sorting, mdj_reading COLLATE LOCALIZED ASC, sort_artist COLLATE LOCALIZED ASC");
            return Provider.getAllAsString(cursor, "artist");
        } finally {
            Provider.closeCursor(cursor);
        }
    }

    /**
     * The prefix test ignores case, but the cut is taken from the original name, so "The Beatles"
     * gives "Beatles". "Theater" is kept, because the trailing space is part of the match.
     */
    private String convertArtistNameToSortName(String artistName) {
        String lowerCaseArtistName = artistName.toLowerCase();
        if (lowerCaseArtistName.startsWith("the ")) {
            return artistName.substring(4);
        }
        return artistName;
    }

    /**
     * Deletes every media row linked to the artist in path segment 2, except the rows the
     * mChakuName filter leaves out. The artist row itself is not deleted here, and the result is 1
     * whatever the number of deleted rows.
     */
    public static int delete(SQLiteDatabase db, Uri uri) {
        Iterator iterator = MediaProvider.loadArtistMediaWithoutChaku(db, uri.getPathSegments().get(2), mChakuName).iterator();
        while (iterator.hasNext()) {
            MediaProvider.deleteMedia(db, ((MediaArtist) iterator.next()).getMediaId());
        }
        return 1;
    }

    /**
     * Maps every row to an Artist with the same projection that was queried. The code treats a
     * null cursor from Provider.moveToFirst as no rows and then returns an empty list.
     */
    public static List<Artist> getArtists(SQLiteDatabase db, ArtistDao.ArtistProjection projection, String selection, String[] whereArgs, String sortOrder) {
        List<Artist> artists = new ArrayList();
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_NAME, projection.getProjectionStringArray(), selection, whereArgs, null, null, sortOrder);
            cursor = Provider.moveToFirst(cursor);
            if (cursor == null) {
                return artists;
            }
            do {
                artists.add(new Artist(cursor, projection));
            } while (cursor.moveToNext());
            return artists;
        } finally {
            Provider.closeCursor(cursor);
        }
    }

    /**
     * Lists music artists with their album and track counts. Both counts leave out rows whose
     * album matches the R.string.chaku_album text.
     */
    public static List<Artist> getArtistsWithoutChaku(Context ctx, SQLiteDatabase db) {
        List<Artist> artists = new ArrayList();
        String strWhere = "type=" + MediaStore.ItemType.MUSIC.get();
        // Each count comes from a LEFT JOIN on a grouped subquery, so an artist with no match gets
        // NULL rather than 0. The "> 0 OR > 0" test is then false for both counts, and such an
        // artist is dropped. For example, an artist with 0 albums and 3 tracks is kept.
        String strQuery = "SELECT artists._id, artist, sort_artist, type, numberOfAlbumArtist as number_of_albums, numberOfTrackArtist as number_of_tracks, mdj_reading, mdj_sorting, yomigana, number_of_not_own_albums" + " FROM (artists " + "LEFT JOIN ( ( SELECT artist_id as tmp_album_artistid, count (*) as numberOfAlbumArtist FROM album_artists_map, albums WHERE album_id = albums._id" + " AND album NOT LIKE '" + ctx.getString(R.string.chaku_album) + "' GROUP BY artist_id ) AS tempAlbumArtist) ON   tmp_album_artistid = artists._id) " + "LEFT JOIN " + "(" + "( SELECT artist_id as tmp_mediaartist_id, count (*) as numberOfTrackArtist FROM media_artists_map , media WHERE media_id = media._id" + " AND album NOT LIKE '" + ctx.getString(R.string.chaku_album) + "' GROUP BY artist_id ) AS tempMediaArtist) ON artists._id = tmp_mediaartist_id" + " WHERE " + strWhere + " AND artist!='Unknown artist'" + "  AND " + " (numberOfAlbumArtist > 0 OR numberOfTrackArtist > 0) " + "AND artists._id IS NOT NULL " + " ORDER BY mdj_sorting, mdj_reading COLLATE LOCALIZED ASC, sort_artist COLLATE LOCALIZED ASC";
        Cursor c = null;
        try {
            c = db.rawQuery(strQuery, null);
            // an empty result has no row to read
            if (c == null || !c.moveToFirst()) {
                return artists;
            }
            do {
                artists.add(new Artist(c));
            } while (c.moveToNext());
        } finally {
            Provider.closeCursor(c);
        }
        return artists;
    }

    /**
     * Returns the artist ids linked to one media row, or an empty list. The list is mutable
     * because updateArtistsToMedia removes entries from it.
     */
    private List<Long> getMediaArtists(SQLiteDatabase db, long mediaId) {
        List<Long> artistIdList = new ArrayList();
        Cursor cursor = null;
        try {
            cursor = db.query("media_artists_map", new String[]{"media_id", "artist_id"}, "media_id=?", new String[]{String.valueOf(mediaId)}, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return artistIdList;
            }
            int artistIdColumn = cursor.getColumnIndex("artist_id");
            do {
                artistIdList.add(Long.valueOf(cursor.getLong(artistIdColumn)));
            } while (cursor.moveToNext());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return artistIdList;
    }

    /**
     * Writes a modification only when requested. It records initialValue against the string read
     * now, after the link change.
     */
    private static String postStoreMediaArtistsModification(boolean storeModification, SQLiteDatabase db, long mediaId, String initialValue) {
        if (storeModification) {
            ModificationProvider.storeModification(db, mediaId, "artists", initialValue, actualMediaArtistsToString(db, mediaId));
        }
        return null;
    }

    /**
     * Must run before the link change, so that the snapshot holds the old artist string.
     */
    private static String preStoreMediaArtistsModification(boolean storeModification, SQLiteDatabase db, long mediaId) {
        if (storeModification) {
            return actualMediaArtistsToString(db, mediaId);
        }
        return null;
    }

    /**
     * Dispatches on the URI match code. The selection arguments are kept only when a selection is
     * given.
     */
    public static Cursor unsafeQuery(SQLiteDatabase db, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] whereArgs = null;
        String groupBy = null;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        if (selection != null) {
            whereArgs = selectionArgs;
        }
        switch (MediaUriMatcher.getCode(uri)) {
            case AUDIO_ARTISTS_ID_MEDIA:
                boolean logEnabled = Provider.sLog;
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "mdj_sorting, mdj_reading COLLATE LOCALIZED ASC, title COLLATE LOCALIZED ASC";
                }
                // The fixed SQL holds one placeholder for the artist id, so addArgsBefore puts the
                // id from path segment 2 ahead of the caller's arguments. Every track of the
                // artist is returned with all of its artists joined by ", ".
                return Provider.rawQuery(db, "SELECT media.*, group_concat(artists.artist, \", \") AS artists FROM media, media_artists_map, artists WHERE media._id=media_artists_map.media_id AND media._id=media_artists_map.media_id AND artists._id=media_artists_map.artist_id AND media._id in (select media_id from media_artists_map where artist_id=?) GROUP BY media._id ", projection, selection, Provider.addArgsBefore(selectionArgs, uri.getPathSegments().get(2)), sortOrder);
            case AUDIO_ARTISTS_ID_ALBUMS:
                logEnabled = Provider.sLog;
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "mdj_sorting, mdj_reading COLLATE LOCALIZED ASC, type, album COLLATE LOCALIZED ASC";
                }
                // Returns albums that either contain a track linked to the artist or are linked to
                // it directly. There are two placeholders, so the artist id is passed twice.
                return Provider.rawQuery(db, "SELECT * FROM( SELECT albums.*, group_concat(artists.artist, \", \") AS artists FROM albums, album_artists_map, artists WHERE  (albums._id=album_artists_map.album_id AND artists._id=album_artists_map.artist_id) GROUP BY albums._id) WHERE _id in (select album_id from media where _id in (select media_id from media_artists_map where artist_id=?)GROUP BY album_id) OR  _id in (select album_id from album_artists_map where artist_id=?) ", projection, selection, Provider.addArgsBefore(selectionArgs, uri.getPathSegments().get(2), uri.getPathSegments().get(2)), sortOrder);
            case AUDIO_ARTISTS:
                logEnabled = Provider.sLog;
                qb.setTables(TABLE_NAME);
                // groupBy is handed to qb.query in the sort-order position, so this value orders
                // the artist list.
                groupBy = sortOrder;
                if (TextUtils.isEmpty(sortOrder)) {
                    groupBy = "mdj_sorting, mdj_reading COLLATE LOCALIZED ASC, sort_artist COLLATE LOCALIZED ASC";
                    break;
                }
                break;
            case AUDIO_ARTISTS_ID:
                logEnabled = Provider.sLog;
                qb.setTables(TABLE_NAME);
                // Replaces any caller selection with a match on the id in path segment 2. No sort
                // order is applied in this case.
                whereArgs = new String[]{uri.getPathSegments().get(2)};
                selection = "_id=?";
                break;
        }
        return qb.query(db, projection, selection, whereArgs, null, null, groupBy);
    }

    public ArrayList<String> getArtists(String artistName) {
        return new ArrayList();
    }

    /**
     * When the one-argument lookup gives an empty list and trackTitle is not null, the result is a
     * single-element list holding trackTitle.
     */
    public ArrayList<String> getArtists(String artistName, String trackTitle) {
        ArrayList<String> artists = getArtists(artistName);
        if (artists.isEmpty() && trackTitle != null) {
            artists.add(trackTitle);
        }
        return artists;
    }

    public Context getContext() {
        return this.context;
    }

    /**
     * Looks the name up by exact match on the artist column and returns the first row's id. The
     * cursor is closed in finally before any insert. When no row matches, insertArtist creates one
     * and its id is parsed from the returned URI.
     */
    public Long getOrInsertArtist(SQLiteDatabase db, String artistName) {
        Cursor cursor = null;
        try {
            boolean logEnabled = Provider.sLog;
            cursor = db.query(TABLE_NAME, new String[]{"_id", "artist"}, "artist=?", new String[]{artistName}, null, null, null);
            logEnabled = Provider.sLog;
            if (cursor != null && cursor.moveToFirst()) {
                Long artistId = Long.valueOf(cursor.getLong(cursor.getColumnIndex("_id")));
                return artistId;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        ContentValues content = new ContentValues();
        boolean logEnabled = Provider.sLog;
        content.put("artist", artistName);
        return Long.valueOf(ContentUris.parseId(insertArtist(db, content)));
    }

    /**
     * Keeps the order of the input names. A name repeated in the input gives the same id twice.
     */
    public ArrayList<Long> getOrInsertArtists(SQLiteDatabase db, ArrayList<String> artists) {
        ArrayList<Long> ids = new ArrayList();
        Iterator iterator = artists.iterator();
        while (iterator.hasNext()) {
            Long id = getOrInsertArtist(db, (String) iterator.next());
            if (id != null) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * The album id comes from content when present, otherwise from path segment 2. The artist is
     * created if needed and linked only once. A missing "artist" key ends in SQLException.
     */
    public Uri insertAlbumArtist(SQLiteDatabase db, Uri uri, ContentValues content) {
        long artistId;
        long albumId;
        boolean logEnabled = Provider.sLog;
        if (content.containsKey("album_id")) {
            albumId = content.getAsLong("album_id").longValue();
        } else {
            albumId = Long.parseLong(uri.getPathSegments().get(2));
        }
        if (content.containsKey("artist")) {
            artistId = getOrInsertArtist(db, content.getAsString("artist")).longValue();
            if (!isArtistMappedToAlbum(db, albumId, artistId)) {
                mapArtistToAlbum(db, albumId, artistId);
            }
            // The returned URI puts the artist id under the album's artists URI.
            return ContentUris.withAppendedId(MediaStore.Artists.getContentUri(albumId), artistId);
        }
        throw new SQLException("Failed to insert row because name of artist is needed " + uri);
    }

    /**
     * Fills sort_artist and mdj_reading only when the caller did not supply them. mdj_sorting is
     * always recomputed from mdj_reading, so it cannot disagree with the stored reading.
     */
    public Uri insertArtist(SQLiteDatabase db, ContentValues content) {
        if (!content.containsKey("sort_artist")) {
            content.put("sort_artist", convertArtistNameToSortName(content.getAsString("artist")));
        }
        if (!content.containsKey("mdj_reading")) {
            content.put("mdj_reading", MdjJapaneseUtils.processReading(content.getAsString("artist"), content.getAsString("yomigana"), 2));
        }
        content.put("mdj_sorting", Integer.valueOf(MdjJapaneseUtils.getSorting(content.getAsString("mdj_reading"))));
        this.log.d(content.get("artist") + " / " + content.get("sort_artist"));
        // db.insert returns -1 on failure, so any id that is not positive is treated as an error:
        // Provider.checkDatabaseExist runs and then SQLException is thrown.
        long rowId = db.insert(TABLE_NAME, "artist", content);
        if (rowId > 0) {
            return ContentUris.withAppendedId(ArtistsStore.CONTENT_URI, rowId);
        }
        Provider.checkDatabaseExist(db);
        throw new SQLException("Failed to insert row into artists");
    }

    /**
     * True when at least one link row exists for the pair.
     */
    public boolean isArtistMappedToAlbum(SQLiteDatabase db, long albumId, long artistId) {
        Cursor cursor = null;
        boolean isMapped;
        try {
            String[] columns = new String[2];
            isMapped = false;
            columns[0] = "artist_id";
            columns[1] = "album_id";
            cursor = db.query("album_artists_map", columns, "album_id=? AND artist_id=?", new String[]{"" + albumId, "" + artistId}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                isMapped = true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isMapped;
    }

    /**
     * Reads only _id and artist from the first exact-name match. It returns null when there is
     * none.
     */
    public Artist loadArtist(SQLiteDatabase db, String artistName) {
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_NAME, new String[]{"_id", "artist"}, "artist=?", new String[]{artistName}, null, null, null);
            cursor = Provider.moveToFirst(cursor);
            if (cursor == null) {
                return null;
            }
            return new Artist(cursor);
        } finally {
            Provider.closeCursor(cursor);
        }
    }

    /**
     * Returns the cursor already on its first row and still open, so the caller must close it. It
     * returns null when the table is empty.
     */
    public Cursor loadArtists(SQLiteDatabase db) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(TABLE_NAME);
        Cursor cursor = Provider.moveToFirst(qb.query(db, ArtistsStore.ARTIST_PROJECTION, null, null, null, null, null));
        if (cursor == null) {
            return null;
        }
        return cursor;
    }

    /**
     * An existing link is not an error here: it returns -1, while a new link returns the new row
     * id. A failed insert throws.
     */
    public long mapArtistToAlbum(SQLiteDatabase db, long albumId, long artistId) {
        if (isArtistMappedToAlbum(db, albumId, artistId)) {
            this.log.w("artist " + albumId + " is already maped to album" + artistId);
            return -1;
        }
        ContentValues content = new ContentValues();
        content.put("artist_id", Long.valueOf(artistId));
        content.put("album_id", Long.valueOf(albumId));
        long rowId = db.insert("album_artists_map", "artist_id", content);
        if (rowId > 0) {
            return rowId;
        }
        Provider.checkDatabaseExist(db);
        throw new SQLException("Failed to insert row into album_artists_map");
    }

    public Uri mapArtistToAlbum(SQLiteDatabase db, Uri uri) {
        // Path segment 2 is the album id and segment 4 the artist id. The result is null when the
        // link already existed, because the inner call then returns -1.
        return mapArtistToAlbum(db, Long.valueOf(uri.getPathSegments().get(2)).longValue(), Long.valueOf(uri.getPathSegments().get(4)).longValue()) > 0 ? uri : null;
    }

    /**
     * Unlike the album mapping, this does not check for an existing link. The snapshot is taken
     * before the insert, and the modification is written only after the insert succeeds.
     */
    public long mapArtistToMedia(SQLiteDatabase db, long mediaId, long artistId, boolean storeModification) {
        String initialValue = preStoreMediaArtistsModification(storeModification, db, mediaId);
        ContentValues content = new ContentValues();
        content.put("artist_id", Long.valueOf(artistId));
        content.put("media_id", Long.valueOf(mediaId));
        long rowId = db.insert("media_artists_map", "artist_id", content);
        if (rowId > 0) {
            postStoreMediaArtistsModification(storeModification, db, mediaId, initialValue);
            return rowId;
        }
        Provider.checkDatabaseExist(db);
        throw new SQLException("Failed to insert row into media_artists_map");
    }

    public Uri mapArtistToMedia(SQLiteDatabase db, Uri uri, boolean storeModification) {
        return mapArtistToMedia(db, Long.valueOf(uri.getPathSegments().get(2)).longValue(), Long.valueOf(uri.getPathSegments().get(4)).longValue(), storeModification) > 0 ? uri : null;
    }

    /**
     * Notifies the album URI once, after all links are made, whenever the list is non-empty and no
     * batch is open, even if every pair was already linked.
     */
    public void mapArtistsToAlbum(SQLiteDatabase db, long albumId, ArrayList<Long> artistIds) {
        Iterator iterator = artistIds.iterator();
        while (iterator.hasNext()) {
            mapArtistToAlbum(db, albumId, ((Long) iterator.next()).longValue());
        }
        if (artistIds.size() > 0 && !this.mInInsertBatch) {
            Uri notifyUri = ContentUris.withAppendedId(AlbumsStore.CONTENT_URI, albumId);
            boolean logEnabled = Provider.sLog;
            getContext().getContentResolver().notifyChange(notifyUri, null);
        }
    }

    /**
     * Each link takes its own snapshot pair, so a modification is recorded per artist added when
     * storeModification is true.
     */
    public void mapArtistsToMedia(SQLiteDatabase db, long mediaId, ArrayList<Long> artistIds, boolean storeModification) {
        Iterator iterator = artistIds.iterator();
        while (iterator.hasNext()) {
            mapArtistToMedia(db, mediaId, ((Long) iterator.next()).longValue(), storeModification);
        }
    }

    public void setBeginBatch() {
        this.mInInsertBatch = true;
    }

    public void setEndBatch() {
        this.mInInsertBatch = false;
    }

    /**
     * Deleting nothing counts as failure and throws, so the caller must pass a pair that is
     * linked.
     */
    public int unmapArtistFromAlbum(SQLiteDatabase db, long albumId, long artistId) {
        int rowsDeleted = db.delete("album_artists_map", "artist_id=? AND album_id=?", new String[]{"" + artistId, "" + albumId});
        if (rowsDeleted > 0) {
            return rowsDeleted;
        }
        Provider.checkDatabaseExist(db);
        throw new SQLException("Failed to delete row from album_artists_map, album ID: " + albumId + ", artist ID: " + artistId);
    }

    public int unmapArtistFromAlbum(SQLiteDatabase db, Uri uri) {
        return unmapArtistFromAlbum(db, Long.parseLong(uri.getPathSegments().get(2)), Long.parseLong(uri.getPathSegments().get(4)));
    }

    /**
     * The snapshot is taken before the delete, and the modification is written only when at least
     * one row was removed.
     */
    public int unmapArtistFromMedia(SQLiteDatabase db, long mediaId, long artistId, boolean storeModification) {
        String initialValue = preStoreMediaArtistsModification(storeModification, db, mediaId);
        int rowsDeleted = db.delete("media_artists_map", "artist_id=? AND media_id=?", new String[]{"" + artistId, "" + mediaId});
        if (rowsDeleted > 0) {
            postStoreMediaArtistsModification(storeModification, db, mediaId, initialValue);
            return rowsDeleted;
        }
        Provider.checkDatabaseExist(db);
        throw new SQLException("Failed to delete row from media_artists_map, media ID: " + mediaId + ", artist ID: " + artistId);
    }

    public int unmapArtistFromMedia(SQLiteDatabase db, Uri uri, boolean storeModification) {
        return unmapArtistFromMedia(db, Long.parseLong(uri.getPathSegments().get(2)), Long.parseLong(uri.getPathSegments().get(4)), storeModification);
    }

    /**
     * Returns the total rows removed. If one pair is not linked, the call throws part way through,
     * and the pairs before it have already been removed.
     */
    public int unmapArtistsFromMedia(SQLiteDatabase db, long mediaId, List<Long> artistIds, boolean storeModification) {
        int rowsDeleted = 0;
        Iterator iterator = artistIds.iterator();
        while (iterator.hasNext()) {
            Long artistId = (Long) iterator.next();
            rowsDeleted += unmapArtistFromMedia(db, mediaId, artistId.longValue(), storeModification);
        }
        return rowsDeleted;
    }

    /**
     * Makes the media's links match artistIds by adding only the missing ones and removing only
     * the dropped ones. For example, with previous links [3, 5] and artistIds [5, 7], 5 is kept, 7
     * is mapped and 3 is unmapped.
     */
    public void updateArtistsToMedia(SQLiteDatabase db, long mediaId, List<Long> artistIds, boolean storeModification) {
        List<Long> previousIds = getMediaArtists(db, mediaId);
        Iterator iterator = artistIds.iterator();
        while (iterator.hasNext()) {
            Long artistId = (Long) iterator.next();
            if (previousIds.contains(artistId)) {
                // artistId is a Long, so remove(Object) runs and takes out the value. A primitive
                // long would select remove(int) and remove by index.
                previousIds.remove(artistId);
            } else {
                mapArtistToMedia(db, mediaId, artistId.longValue(), storeModification);
            }
        }
        // What is left in previousIds are the links not in artistIds, so they are removed.
        unmapArtistsFromMedia(db, mediaId, previousIds, storeModification);
    }
}
