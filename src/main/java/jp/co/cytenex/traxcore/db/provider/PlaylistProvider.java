/*
 * Static helpers that serve playlist requests on a SQLite database: they delete a playlist with
 * its nested playlists, add or remove media in a playlist, reorder items and build cursors for
 * playlist URIs classified by MediaUriMatcher. Path segment 2 of a URI carries the playlist id and
 * segment 4 the item id. Media queries go through the inherited rawQuery, which wraps the SQL as a
 * subquery, so a LIMIT in the sort string is split off and moved into the inner query. Reordering
 * first shifts neighbouring play_order values and then writes the moved item's new position.
 */
package jp.co.cytenex.traxcore.db.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.db.MediaUriMatcher;
import jp.co.cytenex.traxcore.db.dao.PlaylistDao;
import jp.co.cytenex.traxcore.db.dao.PlaylistItemsDao;
import jp.co.cytenex.traxcore.db.domain.Playlist;
import jp.co.cytenex.traxcore.db.domain.PlaylistItem;
import jp.co.cytenex.traxcore.db.ms.MediaStoreServiceUpdater;

public class PlaylistProvider extends Provider {

	/**
	 * Log channel for the reorder path; the logger is built with it, and movePlaylistMedia checks
	 * it before dumping the final order.
	 */
	private static final int MOVE = 1;
	private static final Logger log = new Logger(PlaylistProvider.class.getSimpleName(), true, new int[]{MOVE});

	/**
	 * Returns the ORDER BY part of sortOrder without its LIMIT tail; RANDOM() anywhere in
	 * sortOrder wins outright. For example, "title LIMIT 10" gives "title ", while a sortOrder
	 * that begins with LIMIT (index 0 or 1) keeps the default.
	 */
	private static String orderByWithoutLimit(String defaultSortOrder, String sortOrder) {
		if (sortOrder != null) {

			if (sortOrder.contains("RANDOM()")) {
				return "RANDOM()";
			}

			if (sortOrder.indexOf("LIMIT") > 1) {
				defaultSortOrder = sortOrder.substring(0, sortOrder.indexOf("LIMIT"));
			} else if (sortOrder.indexOf("LIMIT") < 0) {
				defaultSortOrder = sortOrder;
			}
		}

		return defaultSortOrder;
	}

	/**
	 * A sortOrder starting with LIMIT is appended to the default; for example, "LIMIT 5" gives
	 * "name COLLATE LOCALIZED ASC LIMIT 5". Any other non-null sortOrder replaces the default
	 * whole, and null keeps the default.
	 */
	public static String orderByAndLimit(String defaultSortOrder, String sortOrder) {
		String limit = "";
		if (sortOrder != null) {
			if (sortOrder.startsWith("LIMIT") || sortOrder.startsWith(" LIMIT")) {
				limit = " " + sortOrder;
			} else {
				defaultSortOrder = sortOrder;
			}
		}

		return defaultSortOrder + limit;
	}

	/**
	 * Returns everything from the first LIMIT onwards, e.g. "title LIMIT 10" gives "LIMIT 10", or
	 * null when there is none.
	 */
	private static String getLimitIfSpecified(String sortOrder) {
		if (sortOrder != null && sortOrder.indexOf("LIMIT") > -1) {
			return sortOrder.substring(sortOrder.indexOf("LIMIT"));
		}
		return null;
	}

	/**
	 * Deletes the playlist and all playlists nested in it
	 */
	public static int deleteIncludeNestedPlaylist(Context context, SQLiteDatabase db, String playlistId) {
		List<Playlist> playlists = new ArrayList<Playlist>(); //the playlist and all nested playlists
		List<Playlist> playlistsMsId = new ArrayList<Playlist>(); //nested playlists that have a MediaStore id

		Cursor cursor = null;
		// Long.valueOf throws NumberFormatException for a non-numeric id before any query runs.
		long plId = Long.valueOf(playlistId);
		try {
			cursor = rawQuery(db, "playlists", PlaylistDao.PlaylistProjection.STORES_SYNC_IDS_PROJECTION.getProjectionStringArray(), "_id=?", new String[]{plId + ""}, null);
			cursor = moveToFirst(cursor);
			if (cursor != null) {
				Playlist pl = new Playlist(cursor, PlaylistDao.PlaylistProjection.STORES_SYNC_IDS_PROJECTION);
				playlists.add(pl);
			} else {
				// A missing root playlist yields 0, unless the database file itself is gone, in
				// which case checkDatabaseExist throws.
				checkDatabaseExist(db);
				return 0;
			}
		} finally {
			closeCursor(cursor);
		}

		// Breadth-first walk in which the playlists list is also the queue: pos moves through it
		// while children are appended. The walk ends once every collected playlist has had its
		// children queried.
		int pos = 0;
		do {
			long idPl = playlists.get(pos).getId(); //children of this playlist are collected next
			cursor = rawQuery(db, "playlists", PlaylistDao.PlaylistProjection.STORES_SYNC_IDS_PROJECTION.getProjectionStringArray(), "parent_id=?", new String[]{idPl + ""}, null);
			try {
				cursor = moveToFirst(cursor);
				if (cursor != null) {
					do {
						Playlist pl = new Playlist(cursor, PlaylistDao.PlaylistProjection.STORES_SYNC_IDS_PROJECTION);
						// Playlists already collected, as judged by Playlist.equals, are not
						// queued again.
						if (!playlists.contains(pl)) {
							playlists.add(pl);
							if (pl.getMsId() != null)
								playlistsMsId.add(pl);
						}
					} while (cursor.moveToNext());
				}

			} finally {
				closeCursor(cursor);
			}

			pos++;
		} while (pos < playlists.size());

		for (Playlist pl : playlists) {
			deletePlaylist(db, pl.getId() + "");
		}

		if (!playlistsMsId.isEmpty())
			new MediaStoreServiceUpdater(context).deletePlaylists(playlistsMsId);

		// The count includes the root playlist.
		return playlists.size();
	}

	public static int updatePlaylist(SQLiteDatabase db, long playlistId, ContentValues values) {
		return db.update("playlists", values, "_id=?", new String[]{playlistId + ""});
	}

	public static int deletePlaylist(SQLiteDatabase db, String playlistId) {
		return db.delete("playlists", "_id=?", new String[]{playlistId});
	}

	/**
	 * Removes only the playlist_items_map row whose _id is path segment 4, ANDed with the caller's
	 * where. It returns 1 whatever the delete affected.
	 */
	public static int
	deleteMedia(SQLiteDatabase db, Uri uri, String where, String[] whereArgs) {
		String plId = uri.getPathSegments().get(2);
		String idStr = uri.getPathSegments().get(4);
		//Delete only mapping (items from playlist)
		db.delete("playlist_items_map", appendWhere(where, "_id=?"), addArgs(whereArgs, idStr));
		return 1;
	}

	/**
	 * Dispatches on the URI code. Playlist list and single-playlist requests go through
	 * SQLiteQueryBuilder; the two media cases return rawQuery cursors directly; unmatched codes
	 * give null.
	 */
	public static Cursor unsafeQuery(SQLiteDatabase db, Uri uri, final String[] standardProjection,
									 final String selection, final String[] selectionArgs,
									 final String sortOrder) {

		SQLiteQueryBuilder qb;

		qb = new SQLiteQueryBuilder();
		String orderBy = null;
		String groupBy = null;

		String[] whereArgs = selectionArgs;
		switch (MediaUriMatcher.getCode(uri)) {
			case AUDIO_PLAYLISTS:
				qb.setTables("playlists");
				orderBy = PlaylistProvider.orderByAndLimit("name COLLATE LOCALIZED ASC", sortOrder);
				break;

			case AUDIO_PLAYLISTS_ID:
				qb.setTables("playlists");
				String plId = uri.getPathSegments().get(2);
				// The playlist id goes first because the builder places the appended "_id=?" ahead
				// of the caller's selection.
				whereArgs = addArgsBefore(selectionArgs, plId);
				qb.appendWhere("_id=?");
				break;

			case AUDIO_PLAYLISTS_ID_MEDIA_ID: {
				// Joins each mapped item with its media row and artists; group_concat joins the
				// artist names with ", ", and GROUP BY play_order folds the per-artist rows into
				// one row per item.
				String localQuery = "SELECT DISTINCT " +
						" playlist_items_map.play_order," +
						"  playlist_items_map._id AS item_id" +
						", playlist_items_map.playlist_id" +
						", \"2\" AS item_type" +
						", media.*" +
						", group_concat(artists.artist, \", \") AS artists" +
						" FROM media, playlist_items_map, media_artists_map, artists" +
						" WHERE media._id = playlist_items_map.item_id AND media._id=media_artists_map.media_id AND artists._id=media_artists_map.artist_id " +
						" AND playlist_items_map.playlist_id=?" +
						" AND playlist_items_map._id=?" +
						" GROUP BY play_order" +
						" ";
				String plIdM = uri.getPathSegments().get(2);
				String idM = uri.getPathSegments().get(4);
				// The inner placeholders precede the outer selection's, in the order playlist id
				// then item id, so the item id is prepended first. For example, selectionArgs
				// ["x"] becomes [plId, itemId, "x"].
				whereArgs = addArgsBefore(selectionArgs, idM);
				whereArgs = addArgsBefore(whereArgs, plIdM);
				return rawQuery(db, localQuery, standardProjection, selection, whereArgs, null);
			}

			case AUDIO_PLAYLISTS_ID_MEDIA: {
				// For example, sortOrder "play_order DESC LIMIT 20" gives limit "LIMIT 20" and
				// orderBy "play_order DESC ". groupBy then becomes "play_order  ORDER BY
				// play_order DESC  LIMIT 20", and the outer ORDER BY is dropped.
				String limit = getLimitIfSpecified(sortOrder);
				groupBy = "play_order ";
				orderBy = orderByWithoutLimit("play_order", sortOrder);

				if (limit != null) {
					// a LIMIT has to follow the ORDER BY inside the inner query
					groupBy += " ORDER BY " + orderBy + " " + limit;
					orderBy = null;
				}

				String localQuery = "SELECT DISTINCT " +
						" playlist_items_map.play_order," +
						"  playlist_items_map._id AS item_id" +
						", playlist_items_map.playlist_id" +
						", \"2\" AS item_type" +
						", media.*" +
						", group_concat(artists.artist, \", \") AS artists" +
						" FROM media, playlist_items_map, media_artists_map, artists" +
						" WHERE media._id = playlist_items_map.item_id AND media._id=media_artists_map.media_id AND artists._id=media_artists_map.artist_id " +
						" AND playlist_items_map.playlist_id=?" +
						" GROUP BY " + groupBy;
				String plId1 = uri.getPathSegments().get(2);
				whereArgs = addArgsBefore(selectionArgs, plId1);
				// When there is no limit, orderBy still holds the sort, and rawQuery applies it to
				// the outer select.
				return rawQuery(db, localQuery, standardProjection, selection, whereArgs, orderBy);
			}
			default:
				return null;
		}

		Cursor ret = qb.query(db, standardProjection, selection, whereArgs, null, null, orderBy);
		return ret;
	}

	public static Uri mapMediaToPlaylist(SQLiteDatabase db, Uri uri) {
		if (mapMediaToPlaylist(db, Long.valueOf(uri.getPathSegments().get(2)), Long.valueOf(uri.getPathSegments().get(4))) > 0)
			return uri;
		else
			return null;
	}

	public static long mapMediaToPlaylist(SQLiteDatabase db, Long plId, Long itemId) {
		final ContentValues values = new ContentValues();
		values.put("playlist_id", plId);
		values.put("item_id", itemId);
		// SQLiteDatabase.insert returns -1 on failure. The existence check runs first so that a
		// missing database file raises its own exception instead of the generic SQLException.
		long rowId = db.insert("playlist_items_map", "playlist_id", values);
		if (rowId <= 0) {
			checkDatabaseExist(db);
			throw new SQLException("Failed to insert row into playlist_items_map");
		}
		return rowId;
	}

	public static int movePlaylistMedia(Context context, SQLiteDatabase db, Uri uri, ContentValues values) {
		if (db == null) {
			return 0;
		}
		int ret = 0;

		String playlistId = uri.getPathSegments().get(2);

		// Reads the item's current play_order, scoped to this playlist so that an item id from
		// another playlist is not found.
		Cursor cursor = db.query("playlist_items_map", PlaylistItemsDao.PlaylistItemsProjection.PLAYORDER_PROJECTION.getProjectionStringArray(), "playlist_id=? AND _id=?",
				new String[]{playlistId, uri.getPathSegments().get(4)}, null, null, null, "1");
		int toPlayOrder, fromPlayOrder;
		try {
			cursor = moveToFirst(cursor);
			if (cursor != null) {
				toPlayOrder = values.getAsInteger("play_order");
				fromPlayOrder = PlaylistItem.getPlayOrder(cursor);
			} else {
				// An item not in the playlist gives 0 and changes nothing.
				return ret;
			}
		} finally {
			closeCursor(cursor);
		}

		log.e(MOVE, "From " + fromPlayOrder + " to " + toPlayOrder);
		String query;
		// Moving from 2 to 5 decrements orders 3..5 to 2..4, freeing 5; moving from 5 to 2
		// increments orders 2..4 to 3..5, freeing 2. Equal positions skip the shift. The orders
		// are integers concatenated into the SQL.
		if (toPlayOrder > fromPlayOrder) {
			query = "UPDATE playlist_items_map SET play_order=play_order-1 WHERE " +
					"playlist_id=?" +
					" AND play_order<=" + toPlayOrder +
					" AND play_order>" + fromPlayOrder;
			log.e(MOVE, "Dec " + query);
			db.execSQL(query, new Object[]{playlistId});

		} else if (toPlayOrder < fromPlayOrder) {
			query = "UPDATE playlist_items_map SET play_order=play_order+1 WHERE " +
					"playlist_id=?" +
					" AND play_order<" + fromPlayOrder +
					" AND play_order>=" + toPlayOrder;
			log.e(MOVE, "Inc " + query);
			db.execSQL(query, new Object[]{playlistId});
		}

		//Update
		db.update("playlist_items_map", values, "playlist_id=? AND _id=?",
				new String[]{playlistId, uri.getPathSegments().get(4)});

		// The dump runs only when the logger allows the MOVE channel; it adds one extra query.
		boolean debugMode = log.isAllowed(MOVE);
		if (debugMode) {
			// dump the resulting play order of the playlist
			cursor = db.query("playlist_items_map", PlaylistItemsDao.PlaylistItemsProjection.EVERYTHING_PROJECTION.getProjectionStringArray(), "playlist_id=?",
					new String[]{playlistId}, null, null, "play_order");
			try {
				cursor = moveToFirst(cursor);
				do {
					log.e(MOVE, PlaylistItem.getPlayOrder(cursor) + ". " + PlaylistItem.getItemId(cursor));
				} while (cursor.moveToNext());
			} finally {
				closeCursor(cursor);
			}
		}

		// Returns 1 once the item was found, regardless of how many rows the update changed.
		return 1;
	}
}
