/*
 * Provides static SQLite helpers for album rows, their artist, composer and genre link tables, and
 * album inserts and updates. Album lists come from a query that joins each album to its artists
 * and folds their names into one comma-separated value per album. unsafeQuery picks a query from
 * the URI's match code and reads the album id from the third path segment. Inserts fill in a GUID,
 * a reading and a sort key before writing. loadOrInsertAlbum looks an album up by name and type
 * and inserts it only when no match exists.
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
import java.util.List;
import java.util.UUID;

import jp.co.cytenex.traxcore.db.DbUtils;
import jp.co.cytenex.traxcore.db.MediaUriMatcher;
import jp.co.cytenex.traxcore.db.dao.AlbumDao;
import jp.co.cytenex.traxcore.db.domain.Album;
import jp.co.cytenex.traxcore.db.store.AlbumsStore;
import jp.co.cytenex.traxcore.mdj.MdjJapaneseUtils;

/**
 * アルバムプロバイダ
 */
public class AlbumProvider extends Provider {

    // アルバム一覧（アーティスト名を連結）
    private static final String SELECT_LIST_ALBUM_SQL =
            "SELECT albums.*, artists.mdj_sorting AS mdj_artist_sorting, artists.mdj_reading AS mdj_artist_reading, group_concat(artists.artist, \", \") AS artists FROM albums, album_artists_map, artists WHERE albums._id=album_artists_map.album_id AND artists._id=album_artists_map.artist_id GROUP BY albums._id";

    /**
     * アルバムのアーティストID一覧を取得
     */
    public static ArrayList<Long> getAlbumArtists(final SQLiteDatabase db, final long albumId) {
        // Albums with no rows in album_artists_map give an empty list, not null.
        final ArrayList<Long> idList = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.query("album_artists_map",
                              new String[] { "album_id", "artist_id" },
                              "album_id=?",
                              new String[] { String.valueOf(albumId) }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // The column index is looked up once and reused for every row.
                int artistIndex = cursor.getColumnIndex("artist_id");
                do {
                    final long artist_id = cursor.getLong(artistIndex);
                    idList.add(Long.valueOf(artist_id));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return idList;
    }

    /**
     * アルバム一覧を取得
     */
    public static List<Album> getAlbums(final SQLiteDatabase db,
            final AlbumDao.AlbumProjection projection, final String selection,
            final String[] selectionArgs, final String sortOrder) {
        final List<Album> albums = new ArrayList<>();
        Cursor c = null;
        try {
            // The do-while below reads the current row before moving on, so it needs a cursor
            // already on its first row; a null cursor gives an empty list.
            c = loadAlbums(db, projection, selection, selectionArgs, sortOrder);
            if (c == null) {
                return albums;
            }
            do {
                albums.add(new Album(c, projection));
            } while (c.moveToNext());
        } finally {
            // The cursor is closed even if building an Album throws.
            closeCursor(c);
        }
        return albums;
    }

    /**
     * アルバム一覧のカーソルを先頭に移動して返す
     */
    public static Cursor loadAlbums(final SQLiteDatabase db,
            final AlbumDao.AlbumProjection projection, final String selection,
            final String[] selectionArgs, final String sortOrder) {
        // The projection object supplies the column names, which are applied over the grouped
        // album and artist join.
        return moveToFirst(rawQuery(db, SELECT_LIST_ALBUM_SQL,
                projection.getProjectionStringArray(), selection, selectionArgs, sortOrder));
    }

    /**
     * アルバムのアーティスト一覧を取得
     */
    public static Cursor queryAlbumArtists(final SQLiteDatabase db,
            final long audioId, final String[] projection,
            final String selection, final String[] selectionArgs,
            final String sortOrder) {
        // The parameter named audioId is bound as album_id, so callers pass an album id here, as
        // unsafeQuery does.
        final String sql = "select * from artists where _id in "
                + "(select artist_id from album_artists_map where album_artists_map.album_id=?)";

        // Without a caller sort, artists are ordered by mdj_sorting, then mdj_reading, then
        // sort_artist.
        String sort = sortOrder;
        if (TextUtils.isEmpty(sort)) {
            sort = "mdj_sorting, mdj_reading COLLATE LOCALIZED ASC, sort_artist COLLATE LOCALIZED ASC";
        }

        // The album id is added to the caller's arguments through addArgs to fill the ? in the
        // subquery.
        return rawQuery(db, sql, projection, selection,
                addArgs(selectionArgs, "" + audioId), sort);
    }

    /**
     * アルバムクエリ
     *
     * @param db        データベース
     */
    public static Cursor unsafeQuery(final SQLiteDatabase db, final Uri uri,
            final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder) {
        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // Each handled case returns its own cursor; only codes the switch does not handle fall
        // through to the query builder below.
        switch (MediaUriMatcher.getCode(uri)) {
            case AUDIO_ALBUMS:
                // When no sort is given, the default orders by mdj_sorting and mdj_reading, then
                // type and album name.
                return rawQuery(db, SELECT_LIST_ALBUM_SQL, projection, selection,
                        selectionArgs, TextUtils.isEmpty(sortOrder)
                                ? "mdj_sorting, mdj_reading COLLATE LOCALIZED ASC, type, album COLLATE LOCALIZED ASC"
                                : sortOrder);
            case AUDIO_ALBUMS_ID:
                // Path segment 2 holds the album id, which is bound through an added _id=?
                // condition on the grouped album list.
                return rawQuery(db, SELECT_LIST_ALBUM_SQL, projection,
                                appendWhere(selection, "_id=?"), addArgs(selectionArgs, uri.getPathSegments().get(2)),
                                sortOrder);
            case AUDIO_ALBUMS_ID_ARTISTS:
                // Long.valueOf throws NumberFormatException if the third path segment is not
                // numeric.
                return queryAlbumArtists(db, Long.valueOf(uri.getPathSegments().get(2)),
                                         projection, selection, selectionArgs, sortOrder);
            case AUDIO_ALBUMS_ID_COMPOSERS: {
                // アルバムのコンポーザ一覧
                final String sql = "select * from composers where _id in "
                        + "(select composer_id from album_composers_map where album_composers_map.album_id=?)";
                // Composers default to ordering by type, then composer name.
                final String sort = TextUtils.isEmpty(sortOrder)
                        ? "type, composer COLLATE LOCALIZED ASC" : sortOrder;
                return rawQuery(db, sql, projection, selection,
                        addArgs(selectionArgs, uri.getPathSegments().get(2)), sort);
            }
            case AUDIO_ALBUMS_ID_GENRES: {
                // アルバムのジャンル一覧
                final String sql = "select * from genres where _id in "
                        + "(select genre_id from album_genres_map where album_genres_map.album_id=?)";
                // Genres default to ordering by type, then genre name.
                final String sort = TextUtils.isEmpty(sortOrder)
                        ? "type, genre COLLATE LOCALIZED ASC" : sortOrder;
                return rawQuery(db, sql, projection, selection,
                        addArgs(selectionArgs, uri.getPathSegments().get(2)), sort);
            }
            default:
                break;
        }
        return qb.query(db, projection, selection, selectionArgs, null, null,
                sortOrder);
    }

    public static Cursor loadAlbumArtistsMap(final SQLiteDatabase db,
            final String[] columns, final String sortOrder) {
        // Reads the whole album_artists_map table with no filter, with the cursor on its first
        // row.
        return moveToFirst(db.query(
                "album_artists_map", columns,
                null, null, null, null, sortOrder));
    }

    public static void updateAlbum(final SQLiteDatabase db, final long albumId,
            final ContentValues values) {
        // Only the row whose _id equals albumId is changed; the number of updated rows is not
        // returned.
        db.update("albums", values, "_id=?", new String[] { String.valueOf(albumId) });
    }

    public static Album insertAlbum(final SQLiteDatabase db,
                                    final ContentValues values) {
        // The album name is required because it is copied into the reading and used for lookups by
        // name.
        if (!values.containsKey("album")) {
            throw new SQLException(
                    "Failed to insert row because name of album is needed");
        }

        //GUIDが未指定の場合は新規に生成
        if (!values.containsKey("guid")) {
            //GUIDを追加
            values.put("guid", UUID.randomUUID().toString());
        }

        // ふりがなが無い
        if (!values.containsKey("mdj_reading")) {
            // The reading is built from the album name and the optional yomigana value, and is
            // written back into the caller's ContentValues.
            values.put("mdj_reading",
                       MdjJapaneseUtils.processReading(
                               values.getAsString("album"),
                               values.getAsString("yomigana"),
                               1));
        }
        // MDJ用ソート順
        values.put("mdj_sorting",
                   Integer.valueOf(MdjJapaneseUtils.getSorting(
                           values.getAsString("mdj_reading"))));
        // The album_art path is adjusted in place before the row is written.
        DbUtils.removeStorageFromPath(values, "album_art");

        // Passing album as the null-column hack lets SQLite insert a row even if values holds
        // nothing else, and insert returns -1 on failure.
        final long rowId = db.insert("albums", "album", values);
        if (rowId > 0) {
            // The returned Album is built from the new row id and the same values that were
            // written, including the generated guid, mdj_reading and mdj_sorting.
            return new Album(Long.valueOf(rowId), values);
        }
        // On failure, checkDatabaseExist runs before the SQLException is thrown.
        checkDatabaseExist(db);
        throw new SQLException("Failed to insert row into albums");
    }

    public static boolean existAlbumGenre(SQLiteDatabase db, long genreId, long albumId) {
        // Both ids must match, so this tests for one exact album-to-genre link.
        final String whereClause = "genre_id=? and album_id=?";

        Cursor c = null;
        try {
            c = db.query("album_genres_map", null, whereClause,
                         new String[] {String.valueOf(genreId), String.valueOf(albumId)}, null, null, null);
            if (c != null) {
                // Any matching row counts as existing, so duplicate links still return true.
                if (c.getCount() > 0) {
                    return true;
                }
            }
            return false;
        } finally {
            closeCursor(c);
        }
    }

    /**
     * This method does not check for an existing link, so callers that want to avoid duplicates
     * call existAlbumGenre first.
     */
    public static Uri insertAlbumGenre(SQLiteDatabase db, long genreId, long albumId) {
        final ContentValues values = new ContentValues();
        values.put("genre_id", genreId);
        values.put("album_id", albumId);

        long rowId = db.insert("album_genres_map", "genre_id", values);
        if (rowId > 0) {
            // The returned URI is the album's genre collection URI with the genre id appended, not
            // the id of the map row.
            return ContentUris.withAppendedId(
                    AlbumsStore.Genres.getContentUri(albumId), genreId);
        }
        checkDatabaseExist(db);
        throw new SQLException("Failed to insert row into album_genres_map");
    }

    public static Album loadOrInsertAlbum(final SQLiteDatabase db, final ContentValues values) {
        // The type value must be present, because getAsInteger returns an Integer that is unboxed
        // into loadAlbum's int parameter.
        final Album album = loadAlbum(db,
                                      values.getAsString("album"),
                                      values.getAsInteger("type"));
        if (album != null) {
            return album;
        }
        // Reaching this line means no album with that name and type exists, so a new row is
        // inserted from the same values.
        return insertAlbum(db, values);
    }

    /**
     * 名前とタイプでアルバムを取得
     */
    public static Album loadAlbum(final SQLiteDatabase db, final String name, final int type) {
        final String[] selectedColumn = {"_id", "album", "type"};
        final String whereClause = "album=? AND type=? ";
        Cursor c = null;
        try {
            // The type is bound as a string, for example type 2 becomes "2", and moveToFirst is
            // expected to yield null when nothing matches.
            c = moveToFirst(db.query("albums", selectedColumn, whereClause,
                                     new String[] { name, "" + type }, null, null, null));
            if (c == null) {
                return null;
            }

            // Only the first matching row is used, and the Album holds just _id, album and type.
            return new Album(c, selectedColumn);

        } finally {
            closeCursor(c);
        }
    }

}
