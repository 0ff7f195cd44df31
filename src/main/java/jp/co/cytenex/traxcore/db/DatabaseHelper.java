/*
 * Creates, opens and migrates the SQLite library database of media, albums, artists, composers,
 * genres, playlists, thumbnails and their link tables, and hands out one shared helper for it.
 * onCreate builds the schema in a fixed order: tables, then triggers, then indexes, then seed
 * artist rows. After that, most aggregate columns are kept current by SQL triggers rather than by
 * Java code; these include number_of_tracks, number_of_albums, number_of_not_own_albums,
 * first_year, play_order and the playlist timestamps. onUpgrade applies cumulative per-version
 * blocks to an existing file. For files below 10179 it instead copies key tables aside, recreates
 * the schema, copies the rows back and recounts. Both upgrade paths refresh Japanese reading and
 * sort values through MdjJapaneseUtils, and getInsatnce lazily builds the single instance only
 * once main storage is available.
 */
package jp.co.cytenex.traxcore.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.mdj.MdjJapaneseUtils;
import jp.co.cytenex.traxcore.mdj.MdjMp4MetaReader;
import jp.co.cytenex.traxcore.storage.Storage;

/**
 * Callers insert, update and delete plain rows, and the triggers created here adjust counters,
 * play order, album art and timestamps as a side effect. Code that also changes such a counter by
 * hand would therefore count the same change twice.
 */
public class DatabaseHelper extends SQLiteOpenHelper
{
	/**
	 * Shared by static and instance methods alike, tagged with the class's simple name.
	 */
	public static final Logger log = new Logger(DatabaseHelper.class.getSimpleName(), true);

	/**
	 * SQLiteOpenHelper compares this with the version stored in the file and calls onCreate or
	 * onUpgrade accordingly. A fresh install never passes through onUpgrade, so createTables must
	 * already describe the newest schema whenever this number is raised.
	 */
	private static final int DATABASE_VERSION = 10193;

	/**
	 * Has no BEFORE or AFTER keyword, so SQLite runs it before the row is removed. It decrements
	 * the playlist's track count and closes the gap in play_order. Example: orders 0,1,2,3 and
	 * deleting the item at 1 turns 2 and 3 into 1 and 2. The deleted row is untouched because its
	 * own play_order is not greater than itself.
	 */
	private static final String DELETE_PLAYLIST_ITEM_TRIGGER =
			"CREATE TRIGGER delete_playlist_items DELETE ON playlist_items_map BEGIN " +
			" UPDATE playlists SET number_of_tracks=number_of_tracks-1 WHERE playlists._id=old.playlist_id; " +
			"  UPDATE playlist_items_map SET play_order=play_order-1 WHERE playlist_id=old.playlist_id AND play_order>old.play_order; END;";

	/**
	 * Fires only for rows inserted without a play_order. The count includes the new row, so the
	 * first item of a playlist gets 0. Otherwise the item gets one more than the current maximum,
	 * and MAX skips the new row's NULL. Example: existing orders 0,1,2 give the new item 3.
	 */
	private static final String INSERT_PLAYLIST_ITEM_PLAYORDER_NULL_TRIGGER =
			"CREATE TRIGGER insert_playlist_items_playorder_null AFTER INSERT ON playlist_items_map WHEN new.play_order IS NULL BEGIN UPDATE playlist_items_map " +
			"    SET play_order = ( " +
			" \t\tCASE " +
			" \t\tWHEN " +
			"\t\t\t(SELECT Count( * ) FROM playlist_items_map WHERE playlist_id = new.playlist_id ) <= 1 " +
			"\t\tTHEN " +
			"\t\t\t0 " +
			" \t\tELSE " +
			"           (SELECT MAX( play_order ) FROM playlist_items_map WHERE playlist_id = new.playlist_id ) + 1 " +
			"\t\tEND" +
			"\t) " +
			"  WHERE _id = new._id; END;";

	/**
	 * getInsatnce waits on this object for up to three seconds while storage is missing; a notify
	 * on it ends that wait early.
	 */
	public static final Object mMonitor = new Object();
	/**
	 * Set once by getInsatnce and returned on every later call; it stays null until storage has
	 * been found available.
	 */
	public static DatabaseHelper mDatabaseHelper;


	/**
	 * Giving an absolute path makes SQLiteOpenHelper use that exact file rather than the app's
	 * default database directory. A null cursor factory means default cursors, and the file is not
	 * opened until a database is first requested.
	 */
	public DatabaseHelper(Context context, File databaseFile)
	{
		super(context, databaseFile.getAbsolutePath(), null, DATABASE_VERSION);
	}

	/**
	 * Runs before onCreate, onUpgrade and onOpen. Enabling foreign keys here means the ON DELETE
	 * CASCADE clauses already apply while the schema is built or migrated.
	 */
	@Override
	public void onConfigure(SQLiteDatabase db)
	{
		if (db != null) {
			db.setForeignKeyConstraintsEnabled(true);
		}
		super.onConfigure(db);
	}

	@Override
	public void onOpen(SQLiteDatabase db)
	{
		if (db != null && !db.isReadOnly()) {
			// Enable foreign key constraints
			db.execSQL("PRAGMA foreign_keys=ON;");
		}

		super.onOpen(db);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		log.d("Database helper - create database");

		// Tables must exist before the triggers and indexes that name them; the seed rows come
		// last.
		createTables(db);
		createTriggers(db);
		createIndexes(db);
		fillTables(db);
	}

	/**
	 * Used both by onCreate and by upgradeFromOld, so a column added here reaches fresh installs
	 * and rebuilt files. An existing file at or above 10179 still needs a matching ALTER block in
	 * onUpgrade.
	 */
	private void createTables(SQLiteDatabase db)
	{
		String sqlCreate = "CREATE TABLE info" +
				" (_id INTEGER PRIMARY KEY," +
				"app_version INTEGER NOT NULL," +
				"db_version INTEGER NOT NULL," +
				"last_time_change INTEGER NOT NULL," +
				"guid TEXT," +
				"app_provision INTEGER DEFAULT 0 NOT NULL" +
				");";
		db.execSQL(sqlCreate);

		// Keyed by _ms_id rather than _id, so there is at most one row per _ms_id value.
		sqlCreate = "CREATE TABLE new_media" +
				" (_ms_id INTEGER PRIMARY KEY," +
				"_id INTEGER," +
				"type INTEGER" +
				");";
		db.execSQL(sqlCreate);

		// COLLATE UNICODE is Android's locale-aware text collation and decides sort order for
		// these columns. rating defaults to -1 and volume_leveling to 1.0. Inserting, moving or
		// deleting a row here updates its album through the media triggers.
		sqlCreate = "CREATE TABLE media" +
				" (_id INTEGER PRIMARY KEY," +
				"_size INTEGER," +
				"_display_name TEXT COLLATE UNICODE," +
				"title TEXT COLLATE UNICODE," +
				"album TEXT COLLATE UNICODE," +
				"album_art TEXT COLLATE UNICODE," +
				"album_id INTEGER," +
				"_data TEXT," +
				"mime_type TEXT COLLATE UNICODE," +
				"date_added INTEGER," +
				"date_sync INTEGER," +
				"date_sync_mediastore INTEGER," +
				"purchase_date INTEGER," +
				"purchase_times INTEGER," +
				"duration INTEGER," +
				"track INTEGER," +
				"year INTEGER," +
				"type INTEGER," +
				"source INTEGER," +
				"_ms_id INTEGER," +
				"ac_media_hash TEXT," +
				"wifi_item_id INTEGER," +
				"mdj_reading TEXT COLLATE UNICODE," +
				"mdj_sorting INTEGER DEFAULT 0," +
				"yomigana TEXT COLLATE UNICODE," +
				"mdj_lyrics_id TEXT," +
				"rating INTEGER DEFAULT -1 NOT NULL," +
				"last_time_played INTEGER," +
				"bookmark INTEGER DEFAULT 0 NOT NULL," +
				"playcount INTEGER DEFAULT 0 NOT NULL," +
				"volume_leveling DOUBLE DEFAULT 1.0 NOT NULL," +
				"guid TEXT NOT NULL," +
				"lyrics TEXT COLLATE UNICODE," +
				"json BLOB DEFAULT NULL," +
				"resolution INTEGER DEFAULT 0," +
				"date_release INTEGER," +
				"language TEXT COLLATE UNICODE" +
				");";
		db.execSQL(sqlCreate);

		// number_of_tracks, type and first_year on this table are written by the media triggers.
		// An update that brings number_of_tracks to 0 deletes the album row.
		sqlCreate = "CREATE TABLE albums" +
				" (_id INTEGER PRIMARY KEY," +
				"album TEXT NOT NULL COLLATE UNICODE," +
				"type INTEGER," +
				"number_of_tracks INTEGER," +
				"first_year INTEGER," +
				"album_art TEXT COLLATE UNICODE," +
				"guid TEXT NOT NULL," +
				"mdj_reading TEXT COLLATE UNICODE," +
				"mdj_sorting INTEGER DEFAULT 0," +
				"yomigana TEXT COLLATE UNICODE" +
				");";
		db.execSQL(sqlCreate);

		// UNIQUE (type, artist) allows the same artist name once per item type. fillTables relies
		// on this to store one "Unknown artist" for each of four types.
		sqlCreate = "CREATE TABLE artists" +
				" (_id INTEGER PRIMARY KEY," +
				"artist TEXT NOT NULL," +
				"sort_artist TEXT NOT NULL COLLATE UNICODE," +
				"type INTEGER," +
				"number_of_tracks INTEGER," +
				"number_of_albums INTEGER," +
				"number_of_not_own_albums INTEGER," +
				"mdj_reading TEXT COLLATE UNICODE," +
				"mdj_sorting INTEGER DEFAULT 0," +
				"yomigana TEXT COLLATE UNICODE," +
				"UNIQUE (type, artist)" +
				");";
		db.execSQL(sqlCreate);

		// Has no foreign keys. Its rows are removed by the delete_media_artists and delete_albums
		// triggers instead of by cascades.
		sqlCreate = "CREATE TABLE album_artists_map" +
				" (_id INTEGER PRIMARY KEY," +
				"album_id INTEGER NOT NULL," +
				"artist_id INTEGER NOT NULL" +
				");";
		db.execSQL(sqlCreate);

		sqlCreate = "CREATE TABLE media_artists_map" +
				" (_id INTEGER PRIMARY KEY," +
				"media_id INTEGER NOT NULL," +
				"artist_id INTEGER NOT NULL" +
				");";
		db.execSQL(sqlCreate);

		sqlCreate = "CREATE TABLE composers" +
				" (_id INTEGER PRIMARY KEY," +
				"composer TEXT NOT NULL," +
				"type INTEGER," +
				"number_of_tracks INTEGER," +
				"number_of_albums INTEGER," +
				"UNIQUE (type, composer)" +
				");";
		db.execSQL(sqlCreate);

		// Both keys cascade, so deleting an album or a composer removes the link rows without a
		// trigger.
		sqlCreate = "CREATE TABLE album_composers_map" +
				" (_id INTEGER PRIMARY KEY," +
				"album_id INTEGER NOT NULL," +
				"composer_id INTEGER NOT NULL," +
				"FOREIGN KEY(album_id) REFERENCES albums(_id) ON DELETE CASCADE," +
				"FOREIGN KEY(composer_id) REFERENCES composers(_id) ON DELETE CASCADE" +
				");";
		db.execSQL(sqlCreate);

		sqlCreate = "CREATE TABLE media_composers_map" +
				" (_id INTEGER PRIMARY KEY," +
				"media_id INTEGER NOT NULL," +
				"composer_id INTEGER NOT NULL," +
				"FOREIGN KEY(media_id) REFERENCES media(_id) ON DELETE CASCADE," +
				"FOREIGN KEY(composer_id) REFERENCES composers(_id) ON DELETE CASCADE" +
				");";
		db.execSQL(sqlCreate);

		sqlCreate = "CREATE TABLE genres" +
				" (_id INTEGER PRIMARY KEY," +
				"genre TEXT NOT NULL," +
				"type INTEGER," +
				"number_of_tracks INTEGER," +
				"number_of_albums INTEGER," +
				"UNIQUE (type, genre)" +
				");";
		db.execSQL(sqlCreate);

		sqlCreate = "CREATE TABLE album_genres_map" +
				" (_id INTEGER PRIMARY KEY," +
				"album_id INTEGER NOT NULL," +
				"genre_id INTEGER NOT NULL," +
				"FOREIGN KEY(album_id) REFERENCES albums(_id) ON DELETE CASCADE," +
				"FOREIGN KEY(genre_id) REFERENCES genres(_id) ON DELETE CASCADE" +
				");";
		db.execSQL(sqlCreate);

		sqlCreate = "CREATE TABLE media_genres_map" +
				" (_id INTEGER PRIMARY KEY," +
				"media_id INTEGER NOT NULL," +
				"genre_id INTEGER NOT NULL," +
				"FOREIGN KEY(media_id) REFERENCES media(_id) ON DELETE CASCADE," +
				"FOREIGN KEY(genre_id) REFERENCES genres(_id) ON DELETE CASCADE" +
				");";
		db.execSQL(sqlCreate);

		// parent_id links a playlist to its parent playlist. number_of_subplaylists,
		// number_of_tracks and both dates are filled in by triggers when left NULL or when
		// children change.
		sqlCreate = "CREATE TABLE playlists" +
				" (_id INTEGER PRIMARY KEY," +
				"name TEXT COLLATE UNICODE," +
				"parent_id INTEGER," +
				"_data TEXT COLLATE UNICODE," +
				"date_added INTEGER," +
				"date_modified INTEGER," +
				"number_of_tracks INTEGER," +
				"number_of_subplaylists INTEGER," +
				"_ms_id INTEGER," +
				"guid TEXT NOT NULL," +
				"date_play INTEGER" +
				");";
		db.execSQL(sqlCreate);

		// play_order may be inserted as NULL; the trigger in
		// INSERT_PLAYLIST_ITEM_PLAYORDER_NULL_TRIGGER then assigns the next position.
		sqlCreate = "CREATE TABLE playlist_items_map" +
				" (_id INTEGER PRIMARY KEY," +
				"item_id INTEGER NOT NULL," +
				"playlist_id INTEGER NOT NULL," +
				"play_order INTEGER," +
				"FOREIGN KEY(item_id) REFERENCES media(_id) ON DELETE CASCADE," +
				"FOREIGN KEY(playlist_id) REFERENCES playlists(_id) ON DELETE CASCADE" +
				");";
		db.execSQL(sqlCreate);

		sqlCreate = "CREATE TABLE modifications" +
				" (_id INTEGER PRIMARY KEY," +
				"media_id INTEGER NOT NULL," +
				"field_id TEXT NOT NULL," +
				"new_value TEXT COLLATE UNICODE," +
				"old_value TEXT COLLATE UNICODE," +
				"time_stamp INTEGER NOT NULL," +
				"pc_synced INTEGER DEFAULT 0," +
				"cloud_synced INTEGER DEFAULT 0" +
				");";
		db.execSQL(sqlCreate);

		// Inserting or updating a row copies _data into album_art of the media row named by
		// video_id.
		sqlCreate = "CREATE TABLE thumbnails" +
				" (_id INTEGER PRIMARY KEY," +
				"_data TEXT," +
				"kind INTEGER," +
				"video_id INTEGER NOT NULL," +
				"width INTEGER," +
				"height INTEGER," +
				"_MS_ID INTEGER," +
				"FOREIGN KEY(video_id) REFERENCES media(_id) ON DELETE CASCADE" +
				");";
		db.execSQL(sqlCreate);

		sqlCreate = "CREATE TABLE wifisynclist" +
				" (_id INTEGER PRIMARY KEY," +
				"_index INTEGER," +
				"type INTEGER," +
				"data BLOB" +
				");";
		db.execSQL(sqlCreate);

		// item_id is UNIQUE, so each media item has at most one download row. This is the same
		// shape onUpgrade rebuilds at 10187.
		sqlCreate = "CREATE TABLE mdj_downloads" +
				" (_id INTEGER PRIMARY KEY," +
				"item_id INTEGER NOT NULL UNIQUE," +
				"automatic INTEGER NOT NULL" +
				");";
		db.execSQL(sqlCreate);
	}

	/**
	 * Every statement runs inside one try block. A failure logs the stack trace, skips all later
	 * triggers in the list and is not rethrown, so onCreate carries on to the indexes.
	 */
	private void createTriggers(SQLiteDatabase db)
	{
		try {
			// Adds one track to the artist, then recomputes number_of_not_own_albums. That value
			// counts the distinct non-NULL albums of the artist's tracks that album_artists_map
			// does not assign to the artist. Example: tracks on albums 1, 2 and 3 with only album
			// 1 mapped give 2.
			db.execSQL("CREATE TRIGGER insert_media_artists AFTER INSERT ON media_artists_map BEGIN " +
					" UPDATE artists SET number_of_tracks=ifnull(number_of_tracks,0)+1 WHERE artists._id=new.artist_id; " +
					"UPDATE artists SET number_of_not_own_albums=" +
					"\t\t(select count(album_id) " +
					"\t\tfrom(select album_id from media where _id in " +
					"\t\t\t\t(select media_id from media_artists_map " +
					"\t\t\t\t where artist_id=new.artist_id)" +
					"\t\t\t GROUP BY album_id) " +
					"\t\twhere album_id not in (select album_id from album_artists_map where artist_id=new.artist_id))" +
					"WHERE artists._id=new.artist_id; END;");

			// The composer's track count is incremented rather than recounted, so it depends on
			// the matching decrement in delete_media_composers.
			db.execSQL("CREATE TRIGGER insert_media_composers AFTER INSERT ON media_composers_map BEGIN " +
					" UPDATE composers SET number_of_tracks=ifnull(number_of_tracks,0)+1 WHERE composers._id=new.composer_id; END;");

			// Links the composer to the track's album when the track has one. With the unique
			// index albumcomposers_unique_idx, REPLACE keeps a single link row per composer and
			// album however many tracks share them.
			db.execSQL("CREATE TRIGGER insert_media_composers_album_not_null AFTER INSERT ON media_composers_map " +
					"WHEN ( SELECT album_id FROM media WHERE _id = new.media_id ) IS NOT NULL BEGIN " +
					"INSERT OR REPLACE INTO album_composers_map ( album_id , composer_id ) " +
					" VALUES (( SELECT album_id FROM media WHERE _id = new.media_id ), new.composer_id); END;");

			db.execSQL("CREATE TRIGGER insert_album_artists AFTER INSERT ON album_artists_map BEGIN " +
					" UPDATE artists SET number_of_albums=ifnull(number_of_albums,0)+1 WHERE artists._id=new.artist_id; END;");

			// number_of_albums is recounted from the map rather than incremented, so a row
			// rewritten by INSERT OR REPLACE still leaves the right total.
			db.execSQL("CREATE TRIGGER insert_album_composers AFTER INSERT ON album_composers_map BEGIN " +
					" UPDATE composers SET number_of_albums=(select count(*) from album_composers_map where composer_id=new.composer_id) " +
					" WHERE composers._id=new.composer_id; END;");

			db.execSQL("CREATE TRIGGER insert_album_genres AFTER INSERT ON album_genres_map BEGIN " +
					" UPDATE genres SET number_of_albums=(select count(*) from album_genres_map where genre_id=new.genre_id)" +
					" WHERE genres._id=new.genre_id; END;");

			db.execSQL("CREATE TRIGGER insert_media_genres AFTER INSERT ON media_genres_map BEGIN " +
					" UPDATE genres SET number_of_tracks=ifnull(number_of_tracks,0)+1 WHERE genres._id=new.genre_id; END;");

			// Same pattern as the composer link above, but for genres, with albumgenres_unique_idx
			// keeping one row per genre and album.
			db.execSQL("CREATE TRIGGER insert_media_genres_album_not_null AFTER INSERT ON media_genres_map " +
					"WHEN ( SELECT album_id FROM media WHERE _id = new.media_id ) IS NOT NULL BEGIN " +
					"INSERT OR REPLACE INTO album_genres_map ( album_id , genre_id ) " +
					" VALUES (( SELECT album_id FROM media WHERE _id = new.media_id ), new.genre_id); END;");

			// Each new track adds one to its album's count and copies its type onto the album. A
			// NULL album_id matches no album row.
			db.execSQL("CREATE TRIGGER insert_media AFTER INSERT ON media BEGIN " +
					" UPDATE albums SET number_of_tracks=ifnull(number_of_tracks,0)+1 WHERE albums._id=new.album_id; " +
					"  UPDATE albums SET type=new.type WHERE albums._id=new.album_id; END;");

			// min with the 100000000 fallback makes the first dated track set first_year, and
			// later tracks only lower it. Example: NULL then 1999 gives 1999, and a later 1995
			// gives 1995.
			db.execSQL("CREATE TRIGGER insert_media_year_not_null AFTER INSERT ON media WHEN new.year IS NOT NULL BEGIN " +
					" UPDATE albums SET first_year=min(ifnull(first_year,100000000),new.year) WHERE albums._id=new.album_id; END;");

			// strftime('%s','now') yields the current Unix time in seconds, stored into the
			// INTEGER column.
			db.execSQL("CREATE TRIGGER insert_playlists_modified_null AFTER INSERT ON playlists WHEN new.date_modified IS NULL BEGIN " +
					" UPDATE playlists SET date_modified=strftime('%s','now') WHERE playlists._id=new._id; END;");

			db.execSQL("CREATE TRIGGER insert_playlists_added_null AFTER INSERT ON playlists WHEN new.date_added IS NULL BEGIN " +
					" UPDATE playlists SET date_added=strftime('%s','now') WHERE playlists._id=new._id; END;");

			// Creating a child playlist touches the parent's date_modified and adds one to its
			// sub-playlist count.
			db.execSQL("CREATE TRIGGER insert_playlist_parent_not_null AFTER INSERT ON playlists WHEN new.parent_id IS NOT NULL BEGIN " +
					" UPDATE playlists SET date_modified=strftime('%s','now') WHERE playlists._id=new.parent_id; " +
					"  UPDATE playlists SET number_of_subplaylists=ifnull(number_of_subplaylists,0)+1 WHERE playlists._id=new.parent_id; END;");

			// Every added item touches the playlist's date_modified and adds one to its track
			// count. The play-order trigger created next then fills play_order if it was NULL.
			db.execSQL("CREATE TRIGGER insert_playlist_items AFTER INSERT ON playlist_items_map BEGIN " +
					" UPDATE playlists SET date_modified=strftime('%s','now') WHERE playlists._id=new.playlist_id; " +
					"  UPDATE playlists SET number_of_tracks=ifnull(number_of_tracks,0)+1 WHERE playlists._id=new.playlist_id; END;");

			db.execSQL(INSERT_PLAYLIST_ITEM_PLAYORDER_NULL_TRIGGER);

			db.execSQL("CREATE TRIGGER insert_thumbnails AFTER INSERT ON thumbnails BEGIN " +
					" UPDATE media SET album_art=new._data WHERE media._id=new.video_id; END;");

			// ifnull(...,0) lets moves from or to a NULL album still fire. Example: album 3 to 7
			// decrements 3 and increments 7. A move from NULL to 7 decrements nothing, since no
			// album has a NULL _id.
			db.execSQL("CREATE TRIGGER update_media_different_album AFTER UPDATE ON media WHEN ifnull(old.album_id,0)!=ifnull(new.album_id,0) BEGIN " +
					" UPDATE albums SET number_of_tracks=number_of_tracks-1 WHERE albums._id=old.album_id; " +
					"  UPDATE albums SET number_of_tracks=ifnull(number_of_tracks,0)+1 WHERE albums._id=new.album_id; END;");

			// Only ever lowers first_year, using the same fallback as the insert trigger; a later
			// year never raises it.
			db.execSQL("CREATE TRIGGER update_media_different_year AFTER UPDATE ON media WHEN ifnull(new.year,0)!=ifnull(old.year,0) BEGIN " +
					" UPDATE albums SET first_year=min(ifnull(first_year,100000000),new.year) WHERE albums._id=new.album_id; END;");

			// An artist whose track count reaches 0 is deleted at once.
			db.execSQL("CREATE TRIGGER update_artists AFTER UPDATE ON artists WHEN new.number_of_tracks==0 BEGIN " +
					" DELETE FROM artists WHERE artists._id=new._id; END;");

			// Losing the last album deletes the artist only when it also has no tracks.
			db.execSQL("CREATE TRIGGER update_artists_no_albums AFTER UPDATE ON artists WHEN new.number_of_albums==0 BEGIN " +
					" DELETE FROM artists WHERE artists._id=new._id and (artists.number_of_tracks=0 or artists.number_of_tracks is null); END;");

			db.execSQL("CREATE TRIGGER update_composers AFTER UPDATE ON composers WHEN new.number_of_tracks==0 BEGIN " +
					" DELETE FROM composers WHERE composers._id=new._id; END;");

			db.execSQL("CREATE TRIGGER update_genres AFTER UPDATE ON genres WHEN new.number_of_tracks==0 BEGIN " +
					" DELETE FROM genres WHERE genres._id=new._id; END;");

			// Deleting the emptied album fires delete_albums in turn.
			db.execSQL("CREATE TRIGGER update_albums AFTER UPDATE ON albums WHEN new.number_of_tracks==0 BEGIN " +
					" DELETE FROM albums WHERE albums._id=new._id; END;");

			// When an album first gains art, the art is pushed to its tracks that have none.
			db.execSQL("CREATE TRIGGER update_album_arts AFTER UPDATE ON albums WHEN old.album_art IS NULL " +
					"AND new.album_art NOT NULL BEGIN " +
					" UPDATE media SET album_art=new.album_art WHERE media.album_id=new._id AND media.album_art IS NULL; END;");

			// Renumbering by DELETE_PLAYLIST_ITEM_TRIGGER also lands here, so each shifted row
			// touches the playlist's date_modified.
			db.execSQL("CREATE TRIGGER update_playlist_items AFTER UPDATE ON playlist_items_map BEGIN " +
					" UPDATE playlists SET date_modified=strftime('%s','now') WHERE playlists._id=new.playlist_id; END;");

			db.execSQL("CREATE TRIGGER update_thumbnails AFTER UPDATE ON thumbnails BEGIN " +
					" UPDATE media SET album_art=new._data WHERE media._id=new.video_id; END;");

			// Runs before the media row disappears, so the delete_media_artists trigger fired from
			// here can still look up the track's album. Composer and genre link rows are removed
			// by the ON DELETE CASCADE keys instead. Deleting the playlist rows renumbers each
			// affected playlist through DELETE_PLAYLIST_ITEM_TRIGGER.
			db.execSQL("CREATE TRIGGER delete_media DELETE ON media BEGIN " +
					" DELETE FROM media_artists_map WHERE media_artists_map.media_id=old._id; " +
					" UPDATE albums SET number_of_tracks=number_of_tracks-1 WHERE albums._id=old.album_id; " +
					"  DELETE FROM playlist_items_map WHERE playlist_items_map.item_id=old._id; " +
					" DELETE FROM modifications WHERE modifications.media_id=old._id;END;");

			// A BEFORE trigger, so the map row being deleted still exists; the NOT EXISTS check
			// therefore skips old.media_id explicitly. The album link is dropped only when no
			// other track of that album is by the artist. number_of_not_own_albums is then
			// recomputed as in insert_media_artists.
			db.execSQL("CREATE TRIGGER delete_media_artists DELETE ON media_artists_map BEGIN " +
					" UPDATE artists SET number_of_tracks=number_of_tracks-1 WHERE artists._id=old.artist_id; " +
					"  DELETE FROM album_artists_map " +
					"    WHERE artist_id=old.artist_id AND album_id IN (SELECT album_id FROM media WHERE media._id=old.media_id) AND " +
					"  \t\tNOT EXISTS (" +
					"\t\t\tSELECT media_id " +
					"\t\t\tFROM media_artists_map " +
					"\t\t\tWHERE artist_id=old.artist_id AND media_id IN (" +
					"\t\t\t\tSELECT _id " +
					"\t\t\t\tFROM media " +
					"\t\t\t\tWHERE album_id IN (SELECT album_id FROM media WHERE media._id=old.media_id)" +
					"\tAND _id!=old.media_id)" +
					"\t\t);" +
					"UPDATE artists " +
					"\tSET number_of_not_own_albums=" +
					"\t\t(select count(album_id) " +
					"\t\tfrom(select album_id from media where _id in " +
					"\t\t\t\t(select media_id from media_artists_map " +
					"\t\t\t\t where artist_id=old.artist_id)" +
					"\t\t\t GROUP BY album_id) " +
					"\t\twhere album_id not in (select album_id from album_artists_map where artist_id=old.artist_id))" +
					"WHERE artists._id=old.artist_id; END;");

			// An AFTER trigger, so the deleted row is already gone. Albums with no remaining
			// tracks by this composer lose their link, and that fires delete_album_composers.
			db.execSQL("CREATE TRIGGER delete_media_composers AFTER DELETE ON media_composers_map BEGIN " +
					"DELETE FROM album_composers_map WHERE composer_id=old.composer_id AND album_id NOT IN " +
					" (SELECT album_id FROM media WHERE _id IN (SELECT media_id FROM media_composers_map WHERE composer_id=old.composer_id)); " +
					" UPDATE composers SET number_of_tracks=number_of_tracks-1 WHERE composers._id=old.composer_id; END;");

			db.execSQL(DELETE_PLAYLIST_ITEM_TRIGGER);

			// Removing a child playlist lowers its parent's sub-playlist count.
			db.execSQL("CREATE TRIGGER delete_playlist_parent_not_null DELETE ON playlists WHEN old.parent_id IS NOT NULL BEGIN " +
					" UPDATE playlists SET number_of_subplaylists=number_of_subplaylists-1 WHERE playlists._id=old.parent_id; END;");

			// Mirrors delete_media_composers for genres.
			db.execSQL("CREATE TRIGGER delete_media_genres AFTER DELETE ON media_genres_map BEGIN " +
					"DELETE FROM album_genres_map WHERE genre_id=old.genre_id AND album_id NOT IN " +
					" (SELECT album_id FROM media WHERE _id IN (SELECT media_id FROM media_genres_map WHERE genre_id=old.genre_id)); " +
					"  UPDATE genres SET number_of_tracks=number_of_tracks-1 WHERE genres._id=old.genre_id; END;");

			// The decrement can reach 0 and then fire update_artists_no_albums.
			db.execSQL("CREATE TRIGGER delete_album_artists DELETE ON album_artists_map BEGIN " +
					" UPDATE artists SET number_of_albums=number_of_albums-1 WHERE artists._id=old.artist_id; END;");

			db.execSQL("CREATE TRIGGER delete_album_composers DELETE ON album_composers_map BEGIN " +
					" UPDATE composers SET number_of_albums=number_of_albums-1 WHERE composers._id=old.composer_id; END;");

			db.execSQL("CREATE TRIGGER delete_album_genres DELETE ON album_genres_map BEGIN " +
					" UPDATE genres SET number_of_albums=number_of_albums-1 WHERE genres._id=old.genre_id; END;");

			// Runs before the album row is removed. Dropping the artist links decrements artists'
			// album counts, and deleting the album's media runs the whole delete_media chain for
			// each track.
			db.execSQL("CREATE TRIGGER delete_albums DELETE ON albums BEGIN " +
					" DELETE FROM album_artists_map WHERE album_artists_map.album_id=old._id; " +
					"  DELETE FROM media WHERE media.album_id=old._id; END;");
		} catch (Exception e) {
			log.e(Log.getStackTraceString(e));
		}
	}

	/**
	 * Any failing statement here throws out of onCreate, unlike createTriggers, which catches its
	 * errors.
	 */
	private void createIndexes(SQLiteDatabase db)
	{
		log.d("Creating indexes");

		db.execSQL("CREATE INDEX album_name_type_idx ON albums(album, type)");

		db.execSQL("CREATE INDEX album_sorting_idx ON albums(mdj_sorting, mdj_reading)");

		db.execSQL("CREATE INDEX media_title_type_idx ON media(title, type)");

		db.execSQL("CREATE INDEX media_album_id_idx ON media(album_id)");

		db.execSQL("CREATE INDEX media_ms_id_idx ON media(_ms_id)");

		db.execSQL("CREATE INDEX media_wifi_id_idx ON media(wifi_item_id)");

		db.execSQL("CREATE INDEX media_data_idx ON media(_data)");

		db.execSQL("CREATE INDEX media_sorting_idx ON media(mdj_sorting, mdj_reading)");

		db.execSQL("CREATE INDEX artists_artist_idx ON artists(type, artist)");

		db.execSQL("CREATE INDEX artists_sorting_idx ON artists(mdj_sorting, mdj_reading)");

		db.execSQL("CREATE INDEX genres_genre_idx ON genres(type, genre)");

		db.execSQL("CREATE INDEX composers_composer_idx ON composers(type, composer)");

		db.execSQL("CREATE INDEX albumartists_album_id_idx ON album_artists_map(album_id)");

		db.execSQL("CREATE INDEX albumartists_artist_id_idx ON album_artists_map(artist_id)");

		db.execSQL("CREATE INDEX mediaartists_artist_id_idx ON media_artists_map(artist_id)");

		db.execSQL("CREATE INDEX mediaartists_media_id_idx ON media_artists_map(media_id)");

		db.execSQL("CREATE INDEX albumcomposers_album_id_idx ON album_composers_map(album_id)");

		db.execSQL("CREATE INDEX albumcomposers_composer_id_idx ON album_composers_map(composer_id)");

		// Needed by the INSERT OR REPLACE in insert_media_composers_album_not_null; without it,
		// repeated tracks would add duplicate link rows.
		db.execSQL("CREATE UNIQUE INDEX albumcomposers_unique_idx ON album_composers_map(composer_id, album_id)");

		db.execSQL("CREATE INDEX mediacomposers_composer_id_idx ON media_composers_map(composer_id)");

		db.execSQL("CREATE INDEX mediacomposers_media_id_idx ON media_composers_map(media_id)");

		db.execSQL("CREATE INDEX albumgenres_album_id_idx ON album_genres_map(album_id)");

		db.execSQL("CREATE INDEX albumgenres_genre_id_idx ON album_genres_map(genre_id)");

		// Serves the INSERT OR REPLACE in insert_media_genres_album_not_null, as the composer
		// index does.
		db.execSQL("CREATE UNIQUE INDEX albumgenres_unique_idx ON album_genres_map(genre_id, album_id)");

		db.execSQL("CREATE INDEX mediagenres_genre_id_idx ON media_genres_map(genre_id)");

		db.execSQL("CREATE INDEX mediagenres_media_id_idx ON media_genres_map(media_id)");

		// Covers queries by playlist in play order, such as the renumbering in
		// updatePlaylistItemTable and the MAX in the play-order trigger.
		db.execSQL("CREATE INDEX playlistitems_playlist_id_idx ON playlist_items_map(playlist_id, play_order)");

		db.execSQL("CREATE INDEX playlistitems_item_id_idx ON playlist_items_map(item_id)");

		db.execSQL("CREATE INDEX playlist_parent_id_idx ON playlists(parent_id)");

		db.execSQL("CREATE INDEX video_ms_id_idx ON media(_ms_id)");

		db.execSQL("CREATE INDEX video_data_idx ON media(_data)");

		db.execSQL("CREATE INDEX videothumbnails_ms_id_idx ON thumbnails(_MS_ID)");

		db.execSQL("CREATE INDEX videothumbnails_video_id_idx ON thumbnails(video_id)");
	}

	/**
	 * Seeds four "Unknown artist" rows, one each for MUSIC, AUDIOBOOK, PODCAST and VIDEO, which
	 * the UNIQUE (type, artist) key permits. The upgradeFromOld cleanup never deletes rows with
	 * this name.
	 */
	private void fillTables(SQLiteDatabase db)
	{
		db.execSQL("INSERT INTO artists (artist, sort_artist, type) " +
				"VALUES(\"Unknown artist\", \"Unknown artist\", " + MediaStore.ItemType.MUSIC.get() + ");");

		db.execSQL("INSERT INTO artists (artist, sort_artist, type) " +
				"VALUES(\"Unknown artist\", \"Unknown artist\", " + MediaStore.ItemType.AUDIOBOOK.get() + ");");
		db.execSQL("INSERT INTO artists (artist, sort_artist, type) " +
				"VALUES(\"Unknown artist\", \"Unknown artist\", " + MediaStore.ItemType.PODCAST.get() + ");");
		db.execSQL("INSERT INTO artists (artist, sort_artist, type) " +
				"VALUES(\"Unknown artist\", \"Unknown artist\", " + MediaStore.ItemType.VIDEO.get() + ");");
	}

	/**
	 * Blocks are cumulative: a file at 10186 runs every block from "<= 10186" through "<= 10192",
	 * while a file at 10192 runs only the last. The rebuild path returns early because
	 * createTables already produces every column and table those later blocks would add.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		log.d("Upgrading database from " + oldVersion + " to " + newVersion);

		if (oldVersion < 10179) { // DBs older than 10179 are rebuilt; only 10145 and 10172 can be migrated
			upgradeFromOld(db, oldVersion, newVersion);
			return;
		}

		if (oldVersion <= 10186) {
			// IF NOT EXISTS keeps an existing mdj_downloads table untouched; the 10187 block below
			// then rebuilds it with a UNIQUE item_id.
			db.execSQL("CREATE TABLE IF NOT EXISTS mdj_downloads" +
					" (_id INTEGER PRIMARY KEY," +
					"item_id INTEGER NOT NULL," +
					"automatic INTEGER NOT NULL," +
					"FOREIGN KEY(item_id) REFERENCES media(_id) ON DELETE CASCADE" +
					");");

			try {
				db.execSQL("ALTER TABLE media" +
						" ADD COLUMN yomigana TEXT COLLATE UNICODE");
				db.execSQL("ALTER TABLE albums" +
						" ADD COLUMN yomigana TEXT COLLATE UNICODE");
				db.execSQL("ALTER TABLE artists" +
						" ADD COLUMN yomigana TEXT COLLATE UNICODE");
				db.execSQL("ALTER TABLE media" +
						" ADD COLUMN json BLOB DEFAULT NULL");
			} catch (SQLiteException e) {
				// Ignore errors above, new tables, columns etc. will not overwrite older ones
			}

			// Placed after the ALTERs because updateReadings selects the yomigana column they add.
			if (oldVersion <= 10184) {
				updateReadings(db, "media", "title", 0, true);
				updateReadings(db, "albums", "album", 1, false);
				updateReadings(db, "artists", "artist", 2, false);
			}

			// Fills mdj_sorting for rows still at the default 0, using the mdj_reading values just
			// refreshed.
			fillMissingSortIndices(db, "media", "mdj_reading");
			fillMissingSortIndices(db, "albums", "mdj_reading");
			fillMissingSortIndices(db, "artists", "mdj_reading");
		}

		if (oldVersion <= 10187) {
			// SQLite cannot add a UNIQUE constraint to an existing column, so the table is
			// renamed, recreated and refilled.
			db.execSQL("ALTER TABLE mdj_downloads RENAME TO mdj_download_tmp");
			db.execSQL("CREATE TABLE mdj_downloads" +
					" (_id INTEGER PRIMARY KEY," +
					"item_id INTEGER NOT NULL UNIQUE," +
					"automatic INTEGER NOT NULL" +
					");");
			// SELECT * relies on the old table having the same three columns in the same order. OR
			// IGNORE drops rows whose item_id is already present, so only one row per item
			// survives.
			db.execSQL("INSERT OR IGNORE INTO mdj_downloads SELECT * FROM mdj_download_tmp");
			db.execSQL("DROP TABLE mdj_download_tmp");
		}

		if (oldVersion <= 10188) {
			// Renumbers existing play orders and reinstalls the current playlist-item triggers.
			updatePlaylistItemTable(db);
		}

		if (oldVersion <= 10189) {
			try {
				db.execSQL("ALTER TABLE media" +
						" ADD COLUMN purchase_times INTEGER");
			} catch (SQLiteException e) {
				// Ignore errors above, new tables, columns etc. will not overwrite older ones
			}
		}

		if (oldVersion <= 10191) {
			try {
				// Existing playlists receive 0 for date_play through the DEFAULT, while fresh
				// installs leave the column NULL.
				db.execSQL("ALTER TABLE playlists" +
						" ADD COLUMN date_play INTEGER DEFAULT 0");
			} catch (SQLiteException e) {
				// Ignore errors above, new tables, columns etc. will not overwrite older ones
			}
		}

		if (oldVersion <= 10192) {
			try {
				db.execSQL("ALTER TABLE info" +
						" ADD COLUMN app_provision INTEGER DEFAULT 0 NOT NULL");
			} catch (SQLiteException e) {
				// Ignore errors above, new tables, columns etc. will not overwrite older ones
			}
		}
	}

	/**
	 * For each playlist, rewrites play_order as 0..n-1 in the current order, then drops and
	 * recreates the two playlist-item triggers so older files use the definitions held in the
	 * constants. Example: orders NULL, 5, 9 become 0, 1, 2, because SQLite sorts NULL first in
	 * ascending order.
	 */
	private void updatePlaylistItemTable(SQLiteDatabase db)
	{
		Cursor sourcePlaylistsCursor = null;
		Cursor cursor = null;
		try {
			// Passing true as the first argument makes the query DISTINCT, giving one row per
			// playlist.
			sourcePlaylistsCursor = db.query(true, "playlist_items_map", new String[]{"playlist_id"}, null, null, null, null, null, null);

			if (sourcePlaylistsCursor != null && sourcePlaylistsCursor.moveToFirst()) {
				do {
					int playlistId = sourcePlaylistsCursor.getInt(0);
					// The previous playlist's cursor is closed before the next query; the finally
					// block closes the last one.
					if (cursor != null) {
						cursor.close();
					}
					cursor = db.query("playlist_items_map", new String[]{"_id"}, "playlist_id = " + playlistId, null, null, null, "play_order", null);
					if (cursor != null && cursor.moveToFirst()) {
						// Starts at -1 so that the increment at the top of the loop gives the
						// first item 0.
						int i = -1;
						do {
							i++;
							ContentValues cv = new ContentValues();
							cv.put("play_order", i);
							int itemId = cursor.getInt(0);

							db.update("playlist_items_map", cv, "_id = " + itemId, null);
						} while (cursor.moveToNext());
					}
				} while (sourcePlaylistsCursor.moveToNext());
			}
		} finally {
			if (sourcePlaylistsCursor != null) {
				sourcePlaylistsCursor.close();
			}
			if (cursor != null) {
				cursor.close();
			}
		}

		db.execSQL("DROP TRIGGER IF EXISTS delete_playlist_items");
		db.execSQL(DELETE_PLAYLIST_ITEM_TRIGGER);

		db.execSQL("DROP TRIGGER IF EXISTS insert_playlist_items_playorder_null");
		db.execSQL(INSERT_PLAYLIST_ITEM_PLAYORDER_NULL_TRIGGER);
	}

	/**
	 * Recomputes mdj_reading and mdj_sorting for every row of the table, passing identity through
	 * to MdjJapaneseUtils. A row is written only when a non-NULL reading was produced and either
	 * the reading or the sort index differs, so an existing reading is never replaced by NULL. For
	 * media, each file is also passed to MdjMp4MetaReader.read.
	 */
	private void updateReadings(SQLiteDatabase db, String tableName, String titleColumn, int identity, boolean updateMetaInfo)
	{
		Cursor cursor = db.query(tableName, updateMetaInfo ? new String[]{"_id", titleColumn, "yomigana", "mdj_reading", "mdj_sorting", "album_id", "_data"} :
				new String[]{"_id", titleColumn, "yomigana", "mdj_reading", "mdj_sorting"}, null, null, null, null, null);

		if (cursor.moveToFirst()) {
			int idColumn = cursor.getColumnIndexOrThrow("_id");
			int titleColumnIndex = cursor.getColumnIndexOrThrow(titleColumn);
			int yominaColumn = cursor.getColumnIndex("yomigana");
			int readingColumn = cursor.getColumnIndexOrThrow("mdj_reading");
			int sortingColumn = cursor.getColumnIndexOrThrow("mdj_sorting");
			int albumIdColumn = cursor.getColumnIndex("album_id");
			int dataColumn = cursor.getColumnIndex("_data");

			do {
				long id = cursor.getLong(idColumn);
				String title = cursor.getString(titleColumnIndex);
				String yomigana = cursor.getString(yominaColumn);
				String reading = cursor.getString(readingColumn);
				int sorting = cursor.getInt(sortingColumn);
				// The yomigana-based reading is tried first. The title-only overload is used only
				// when that gives NULL and the row has no stored reading either.
				String newReading = MdjJapaneseUtils.processReading(title, yomigana, identity);
				if (newReading == null && reading == null) {
					newReading = MdjJapaneseUtils.processReading(title, identity);
				}

				int newSortIndex = MdjJapaneseUtils.getSorting(newReading);
				// A NULL stored reading always counts as changed, but the inner check still skips
				// the write when no new reading could be built.
				if (reading == null || !reading.equals(newReading) || sorting != newSortIndex) {
					if (newReading != null) {
						ContentValues cv = new ContentValues();
						cv.put("mdj_reading", newReading);
						cv.put("mdj_sorting", newSortIndex);
						db.update(tableName, cv, "_id = ?", new String[]{"" + id});
					}
				}

				// dataColumn is -1 when _data was not in the projection, which is the case for the
				// albums and artists calls.
				if (updateMetaInfo && dataColumn != -1) {
					Long albumId = albumIdColumn == -1 ? null : cursor.getLong(albumIdColumn);
					String path = cursor.getString(dataColumn);
					MdjMp4MetaReader.read(path, id, albumId);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
	}

	/**
	 * Collects all ids and sort values into a map first, and updates only after the cursor is
	 * closed. The query is therefore never iterated while its own rows are being rewritten. A row
	 * whose computed sort value is still 0 stays selected on the next call.
	 */
	private void fillMissingSortIndices(SQLiteDatabase db, String tableName, String readingColumn)
	{
		Map<Long, Integer> entries = new HashMap<>();

		// Only rows still at the default sort value 0 are touched; the reading comes from
		// whichever column the caller names.
		Cursor cursor = db.query(tableName, new String[]{"_id", readingColumn}, "mdj_sorting = 0", null, null, null, null);
		while (cursor.moveToNext()) {
			long id = cursor.getLong(0);
			String reading = cursor.getString(1);

			entries.put(id, MdjJapaneseUtils.getSorting(reading));
		}
		cursor.close();

		log.d(String.format("Generating %d sort indices", entries.size()));

		// One ContentValues object is reused; each put replaces the single mdj_sorting value
		// before the next update.
		ContentValues cv = new ContentValues();
		for (Map.Entry<Long, Integer> entry : entries.entrySet()) {
			cv.put("mdj_sorting", entry.getValue());
			db.update(tableName, cv, "_id=?", new String[]{entry.getKey().toString()});
		}
	}

	/**
	 * Rebuild path for files below 10179, which holds only for 10145 and 10172; any other version
	 * throws once the schema has already been dropped. SQLiteOpenHelper runs onUpgrade inside a
	 * transaction, so that exception rolls the file back. Triggers are recreated only after the
	 * rows are copied, so the copy itself adjusts no counters; they are recounted at the end.
	 */
	private void upgradeFromOld(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Keep copies of the old data in temporary tables while the schema is recreated
		db.execSQL("CREATE TEMPORARY TABLE upgrade_media AS SELECT * FROM media");
		db.execSQL("CREATE TEMPORARY TABLE upgrade_albums AS SELECT * FROM albums");
		db.execSQL("CREATE TEMPORARY TABLE upgrade_artists AS SELECT * FROM artists");
		db.execSQL("CREATE TEMPORARY TABLE upgrade_album_artists_map AS SELECT * FROM album_artists_map");
		db.execSQL("CREATE TEMPORARY TABLE upgrade_media_artists_map AS SELECT * FROM media_artists_map");

		// Every table, trigger and index that might exist is dropped, so the createTables,
		// createTriggers and createIndexes calls below cannot collide with older definitions.
		db.execSQL("DROP TABLE IF EXISTS info");
		db.execSQL("DROP TABLE IF EXISTS media");
		db.execSQL("DROP TABLE IF EXISTS new_media");
		db.execSQL("DROP TABLE IF EXISTS albums");
		db.execSQL("DROP TABLE IF EXISTS artists");
		db.execSQL("DROP TABLE IF EXISTS album_artists_map");
		db.execSQL("DROP TABLE IF EXISTS media_artists_map");
		db.execSQL("DROP TABLE IF EXISTS composers");
		db.execSQL("DROP TABLE IF EXISTS album_composers_map");
		db.execSQL("DROP TABLE IF EXISTS media_composers_map");
		db.execSQL("DROP TABLE IF EXISTS playlists");
		db.execSQL("DROP TABLE IF EXISTS playlist_items_map");
		db.execSQL("DROP TABLE IF EXISTS modifications");
		db.execSQL("DROP TABLE IF EXISTS genres");
		db.execSQL("DROP TABLE IF EXISTS media_genres_map");
		db.execSQL("DROP TABLE IF EXISTS album_genres_map");
		db.execSQL("DROP TABLE IF EXISTS media");
		db.execSQL("DROP TABLE IF EXISTS thumbnails");
		db.execSQL("DROP TABLE IF EXISTS wifisynclist");

		db.execSQL("DROP TRIGGER IF EXISTS insert_playlist_items");
		db.execSQL("DROP TRIGGER IF EXISTS insert_playlist_items_playorder_null");
		db.execSQL("DROP TRIGGER IF EXISTS insert_media_artists");
		db.execSQL("DROP TRIGGER IF EXISTS insert_album_artists");
		db.execSQL("DROP TRIGGER IF EXISTS insert_media");
		db.execSQL("DROP TRIGGER IF EXISTS insert_media_year_not_null");
		db.execSQL("DROP TRIGGER IF EXISTS insert_playlist");
		db.execSQL("DROP TRIGGER IF EXISTS insert_album_composers");
		db.execSQL("DROP TRIGGER IF EXISTS insert_media_composers");
		db.execSQL("DROP TRIGGER IF EXISTS insert_album_genres");
		db.execSQL("DROP TRIGGER IF EXISTS insert_media_genres");
		db.execSQL("DROP TRIGGER IF EXISTS insert_thumbnails");
		db.execSQL("DROP TRIGGER IF EXISTS update_media_different_album");
		db.execSQL("DROP TRIGGER IF EXISTS update_media_different_album_new_is_null");
		db.execSQL("DROP TRIGGER IF EXISTS update_media_different_album_old_is_null");
		db.execSQL("DROP TRIGGER IF EXISTS update_media_different_year");
		db.execSQL("DROP TRIGGER IF EXISTS update_artists");
		db.execSQL("DROP TRIGGER IF EXISTS update_artists_no_albums");
		db.execSQL("DROP TRIGGER IF EXISTS update_albums");
		db.execSQL("DROP TRIGGER IF EXISTS update_album_arts");
		db.execSQL("DROP TRIGGER IF EXISTS update_composers");
		db.execSQL("DROP TRIGGER IF EXISTS update_thumbnails");
		db.execSQL("DROP TRIGGER IF EXISTS delete_media");
		db.execSQL("DROP TRIGGER IF EXISTS delete_media_artists");
		db.execSQL("DROP TRIGGER IF EXISTS delete_album_artists");
		db.execSQL("DROP TRIGGER IF EXISTS delete_albums");
		db.execSQL("DROP TRIGGER IF EXISTS delete_playlist");
		db.execSQL("DROP TRIGGER IF EXISTS delete_media_composers");
		db.execSQL("DROP TRIGGER IF EXISTS delete_album_composers");
		db.execSQL("DROP TRIGGER IF EXISTS delete_album_genres");
		db.execSQL("DROP TRIGGER IF EXISTS delete_playlist_items");

		db.execSQL("DROP INDEX IF EXISTS album_name_type_idx");
		db.execSQL("DROP INDEX IF EXISTS album_sorting_idx");
		db.execSQL("DROP INDEX IF EXISTS media_title_type_idx");
		db.execSQL("DROP INDEX IF EXISTS media_album_id_idx");
		db.execSQL("DROP INDEX IF EXISTS media_ms_id_idx");
		db.execSQL("DROP INDEX IF EXISTS media_wifi_id_idx");
		db.execSQL("DROP INDEX IF EXISTS media_mdj_dld_idx");
		db.execSQL("DROP INDEX IF EXISTS media_data_idx");
		db.execSQL("DROP INDEX IF EXISTS media_sorting_idx");
		db.execSQL("DROP INDEX IF EXISTS albumartists_album_id_idx");
		db.execSQL("DROP INDEX IF EXISTS albumartists_artist_id_idx");
		db.execSQL("DROP INDEX IF EXISTS mediaartists_artist_id_idx");
		db.execSQL("DROP INDEX IF EXISTS mediaartists_media_id_idx");
		db.execSQL("DROP INDEX IF EXISTS playlistmedia_playlist_id_idx");
		db.execSQL("DROP INDEX IF EXISTS playlistmedia_media_id_idx");
		db.execSQL("DROP INDEX IF EXISTS playlist_parent_id_idx");
		db.execSQL("DROP INDEX IF EXISTS albumcomposers_album_id_idx");
		db.execSQL("DROP INDEX IF EXISTS albumcomposers_composer_id_idx");
		db.execSQL("DROP INDEX IF EXISTS mediacomposers_composer_id_idx");
		db.execSQL("DROP INDEX IF EXISTS mediacomposers_media_id_idx");
		db.execSQL("DROP INDEX IF EXISTS albumcomposers_unique_idx");
		db.execSQL("DROP INDEX IF EXISTS albumgenres_album_id_idx");
		db.execSQL("DROP INDEX IF EXISTS albumgenres_media_id_idx");
		db.execSQL("DROP INDEX IF EXISTS albumgenres_unique_idx");
		db.execSQL("DROP INDEX IF EXISTS mediagenres_genre_id_idx");
		db.execSQL("DROP INDEX IF EXISTS mediagenres_media_id_idx");
		db.execSQL("DROP INDEX IF EXISTS video_ms_id_idx");
		db.execSQL("DROP INDEX IF EXISTS video_data_idx");
		db.execSQL("DROP INDEX IF EXISTS videothumbnails_ms_id_idx");
		db.execSQL("DROP INDEX IF EXISTS videothumbnails_video_id_idx");
		db.execSQL("DROP INDEX IF EXISTS artists_artist_idx");
		db.execSQL("DROP INDEX IF EXISTS artists_sorting_idx");

		db.execSQL("DROP TRIGGER IF EXISTS update_media_different_album_new_is_null");
		db.execSQL("DROP TRIGGER IF EXISTS update_media_different_album_old_is_null");

		// Only tables are created here, so the bulk inserts below fire no triggers. fillTables is
		// not called, so "Unknown artist" rows come only from the copied data.
		createTables(db);

		// Copies columns by name; columns missing from the old media table, such as source, take
		// their defaults and are then set by the type updates below.
		if (oldVersion == 10145) {
			// Insert all rows from the temporary table into the new media table
			db.execSQL("INSERT INTO media " +
					"(_id," +
					"_size," +
					"_display_name," +
					"title," +
					"album," +
					"album_art," +
					"album_id," +
					"_data," +
					"mime_type," +
					"date_added," +
					"date_sync," +
					"date_sync_mediastore," +
					"duration," +
					"track," +
					"year," +
					"type," +
					"_ms_id," +
					"ac_media_hash," +
					"wifi_item_id," +
					"rating," +
					"last_time_played," +
					"bookmark," +
					"playcount," +
					"volume_leveling," +
					"guid," +
					"lyrics," +
					"resolution," +
					"date_release," +
					"language)" +
					" SELECT _id," +
					"_size," +
					"_display_name," +
					"title," +
					"album," +
					"album_art," +
					"album_id," +
					"_data," +
					"mime_type," +
					"date_added," +
					"date_sync," +
					"date_sync_mediastore," +
					"duration," +
					"track," +
					"year," +
					"type," +
					"_ms_id," +
					"ac_media_hash," +
					"wifi_item_id," +
					"rating," +
					"last_time_played," +
					"bookmark," +
					"playcount," +
					"volume_leveling," +
					"guid," +
					"lyrics," +
					"resolution," +
					"date_release," +
					"language" +
					" FROM upgrade_media");

			// SELECT * relies on the old albums table having exactly these seven columns in this
			// order.
			db.execSQL("INSERT INTO albums" +
					" (_id," +
					"album," +
					"type," +
					"number_of_tracks," +
					"first_year," +
					"album_art," +
					"guid)" +
					" SELECT * FROM upgrade_albums");

			// The old artists table has no type column, so its six columns are matched
			// positionally and the appended constant sets every copied artist to MUSIC.
			db.execSQL("INSERT INTO artists" +
					" (_id," +
					"artist," +
					"sort_artist," +
					"number_of_tracks," +
					"number_of_albums," +
					"number_of_not_own_albums," +
					"type)" +
					" SELECT *, " + MediaStore.ItemType.MUSIC.get() +
					" FROM upgrade_artists");

			// Update MDJ media type
			db.execSQL("UPDATE media SET type=" + MediaStore.ItemType.MDJ.get() + ",source=" + MediaStore.ItemSource.MDJ.get() + " WHERE type=10000");
			// Update LOCAL media type
			db.execSQL("UPDATE media SET type=" + MediaStore.ItemType.MUSIC.get() + ",source=" + MediaStore.ItemSource.MDJ.get() + " WHERE type=10001");

			// Create duplicate entries for existing MDJ albums to be able to add same local media to albums
			db.execSQL("INSERT OR IGNORE INTO albums" +
					" (album, type, first_year, album_art, guid)" +
					" SELECT album, " + MediaStore.ItemType.MUSIC.get() + ", first_year, album_art, guid" +
					" FROM albums WHERE type=" + MediaStore.ItemType.MDJ.get());
			// Links each MUSIC copy of an MDJ album to the artists of the original album, joining
			// the two album rows by name.
			db.execSQL("INSERT INTO album_artists_map" +
					" (album_id, artist_id)" +
					" SELECT local_albums._id, artists._id" +
					" FROM upgrade_album_artists_map" +
					" JOIN albums AS mdj_albums" +
					" ON mdj_albums._id=upgrade_album_artists_map.album_id" +
					" JOIN albums AS local_albums" +
					" ON local_albums.album=mdj_albums.album AND local_albums.type=" + MediaStore.ItemType.MUSIC.get() +
					" JOIN artists" +
					" ON artists._id=upgrade_album_artists_map.artist_id" +
					" WHERE mdj_albums.type=" + MediaStore.ItemType.MDJ.get());
			// Re-points every track to the album with the same name and the track's own type. When
			// no such album exists the subquery yields NULL, and album_id becomes NULL.
			db.execSQL("UPDATE media SET album_id=(SELECT _id FROM albums WHERE type=media.type AND album=media.album)");

			// Duplicate all artists with the MDJ type
			db.execSQL("INSERT INTO artists (" +
					"artist," +
					"sort_artist," +
					"type," +
					"number_of_tracks," +
					"number_of_albums," +
					"number_of_not_own_albums)" +
					" SELECT artist," +
					"sort_artist," +
					MediaStore.ItemType.MDJ.get() + "," +
					"0,0,0" +
					" FROM artists");

			// Update existing album to artist mapping
			db.execSQL("INSERT INTO album_artists_map (album_id, artist_id)" +
					" SELECT upgrade_album_artists_map.album_id, correct_artists._id" +
					" FROM upgrade_album_artists_map" +
					" JOIN albums" +
					" ON albums._id=upgrade_album_artists_map.album_id" +
					" JOIN artists AS orig_artists" +
					" ON orig_artists._id=upgrade_album_artists_map.artist_id" +
					" JOIN artists AS correct_artists" +
					" ON correct_artists.artist=orig_artists.artist" +
					" AND correct_artists.type=albums.type");

			// Update existing media to artists map
			db.execSQL("INSERT INTO media_artists_map (media_id, artist_id)" +
					" SELECT upgrade_media_artists_map.media_id, correct_artists._id" +
					" FROM upgrade_media_artists_map" +
					" JOIN media" +
					" ON media._id=upgrade_media_artists_map.media_id" +
					" JOIN artists AS orig_artists" +
					" ON orig_artists._id=upgrade_media_artists_map.artist_id" +
					" JOIN artists AS correct_artists" +
					" ON correct_artists.artist=orig_artists.artist" +
					" AND correct_artists.type=media.type");
		} else if (oldVersion == 10172) {
			// Already on the new structure, just copy the rows back
			db.execSQL("INSERT INTO media " +
					"(_id," +
					"_size," +
					"_display_name," +
					"title," +
					"album," +
					"album_art," +
					"album_id," +
					"_data," +
					"mime_type," +
					"date_added," +
					"date_sync," +
					"date_sync_mediastore," +
					"duration," +
					"track," +
					"year," +
					"type," +
					"source," +
					"_ms_id," +
					"ac_media_hash," +
					"wifi_item_id," +
					"rating," +
					"last_time_played," +
					"bookmark," +
					"playcount," +
					"volume_leveling," +
					"guid," +
					"lyrics," +
					"resolution," +
					"date_release," +
					"language)" +
					" SELECT " +
					"_id," +
					"_size," +
					"_display_name," +
					"title," +
					"album," +
					"album_art," +
					"album_id," +
					"_data," +
					"mime_type," +
					"date_added," +
					"date_sync," +
					"date_sync_mediastore," +
					"duration," +
					"track," +
					"year," +
					"type," +
					"source," +
					"_ms_id," +
					"ac_media_hash," +
					"wifi_item_id," +
					"rating," +
					"last_time_played," +
					"bookmark," +
					"playcount," +
					"volume_leveling," +
					"guid," +
					"lyrics," +
					"resolution," +
					"date_release," +
					"language" +
					" FROM upgrade_media");

			// Here SELECT * relies on the 10172 tables already matching the new column order.
			db.execSQL("INSERT INTO albums" +
					" (_id," +
					"album," +
					"type," +
					"number_of_tracks," +
					"first_year," +
					"album_art," +
					"guid)" +
					" SELECT * FROM upgrade_albums");

			db.execSQL("INSERT INTO artists" +
					" (_id," +
					"artist," +
					"sort_artist," +
					"type," +
					"number_of_tracks," +
					"number_of_albums," +
					"number_of_not_own_albums)" +
					" SELECT * FROM upgrade_artists");

			db.execSQL("INSERT INTO album_artists_map" +
					" SELECT *" +
					" FROM upgrade_album_artists_map");

			db.execSQL("INSERT INTO media_artists_map" +
					" SELECT *" +
					" FROM upgrade_media_artists_map");
		} else {
			// Reached for any version below 10179 other than 10145 and 10172.
			throw new RuntimeException("Upgrade not supported from this version");
		}

		// Runs before the triggers exist, so these updates and the MP4 metadata reads fire
		// nothing.
		updateReadings(db, "media", "title", 0, true);
		updateReadings(db, "albums", "album", 1, false);
		updateReadings(db, "artists", "artist", 2, false);

		// Only from here on do inserts, updates and deletes maintain the counters, which is why
		// the counters are recomputed next.
		createTriggers(db);
		createIndexes(db);

		// Temporary tables live only for this connection; dropping them here frees them at once.
		db.execSQL("DROP TABLE upgrade_media");
		db.execSQL("DROP TABLE upgrade_albums");
		db.execSQL("DROP TABLE upgrade_artists");
		db.execSQL("DROP TABLE upgrade_album_artists_map");
		db.execSQL("DROP TABLE upgrade_media_artists_map");

		// Recalculate the counters that the triggers otherwise maintain
		db.execSQL("UPDATE albums SET number_of_tracks=(" +
				"SELECT COUNT(*) " +
				"FROM media " +
				"WHERE media.album_id=albums._id)");

		// The artist delete-when-empty triggers are set aside during the recount, so the cleanup
		// below decides which artists are kept.
		db.execSQL("DROP TRIGGER IF EXISTS update_artists");
		db.execSQL("DROP TRIGGER IF EXISTS update_artists_no_albums");
		// number_of_not_own_albums uses the same subquery as insert_media_artists, evaluated here
		// for every artist at once.
		db.execSQL("UPDATE artists SET " +
				"number_of_tracks=(" +
				"\tSELECT COUNT(*) " +
				"FROM media_artists_map " +
				"\tWHERE media_artists_map.artist_id=artists._id)," +
				"number_of_albums=(" +
				"\tSELECT COUNT(*) " +
				"FROM album_artists_map " +
				"\tWHERE album_artists_map.artist_id=artists._id)," +
				"number_of_not_own_albums=(" +
				"\tSELECT COUNT(album_id) " +
				"FROM (" +
				"\t\tSELECT album_id " +
				"FROM media " +
				"WHERE _id IN (" +
				"\t\t\tSELECT media_id " +
				"FROM media_artists_map " +
				"\t\t\tWHERE artist_id=artists._id)" +
				"\t\tGROUP BY album_id)" +
				"\tWHERE album_id NOT IN (" +
				"\t\tSELECT album_id " +
				"FROM album_artists_map " +
				"\t\tWHERE artist_id=artists._id))");
		// Recreated with the same SQL as in createTriggers, so later updates delete emptied
		// artists again.
		db.execSQL("CREATE TRIGGER update_artists AFTER UPDATE ON artists WHEN new.number_of_tracks==0 BEGIN " +
				" DELETE FROM artists WHERE artists._id=new._id; END;");
		db.execSQL("CREATE TRIGGER update_artists_no_albums AFTER UPDATE ON artists WHEN new.number_of_albums==0 BEGIN " +
				" DELETE FROM artists WHERE artists._id=new._id and (artists.number_of_tracks=0 or artists.number_of_tracks is null); END;");

		// Remove albums which have no tracks
		db.execSQL("DELETE FROM albums " +
				"WHERE " +
				"number_of_tracks=0");
		// Remove leftover artists
		db.execSQL("DELETE FROM artists " +
				"WHERE " +
				"number_of_albums=0 " +
				"AND number_of_not_own_albums=0 " +
				"AND number_of_tracks=0 " +
				"AND artist!=\"Unknown artist\"");

		// Sort artist starting with "The " should be otherwise default sorted, without THE at the beginning.
		db.execSQL("UPDATE artists SET " +
				"sort_artist = " +
				"(CASE WHEN " +
				"lower(substr(artist, 1, 4)) = \"the \" THEN substr(artist, 5) " +
				"ELSE artist " +
				"END) " +
				"WHERE sort_artist IS NULL");

		// Sort values come from the title, album and sort_artist columns here, since freshly
		// copied rows may have no mdj_reading yet.
		fillMissingSortIndices(db, "media", "title");
		fillMissingSortIndices(db, "albums", "album");
		fillMissingSortIndices(db, "artists", "sort_artist");
	}

	/**
	 * Deletes rows but keeps the schema. Deleting media first fires delete_media for each track,
	 * which clears artist links and playlist items and triggers the album and artist auto-deletes.
	 * info, new_media, wifisynclist and mdj_downloads are left as they are.
	 */
	public static void truncateDatabase(SQLiteDatabase db)
	{
		db.execSQL("DELETE FROM media");
		db.execSQL("DELETE FROM albums");
		db.execSQL("DELETE FROM artists");
		db.execSQL("DELETE FROM album_artists_map");
		db.execSQL("DELETE FROM media_artists_map");
		db.execSQL("DELETE FROM composers");
		db.execSQL("DELETE FROM album_composers_map");
		db.execSQL("DELETE FROM media_composers_map");
		db.execSQL("DELETE FROM playlists");
		db.execSQL("DELETE FROM playlist_items_map");
		db.execSQL("DELETE FROM modifications");
		db.execSQL("DELETE FROM genres");
		db.execSQL("DELETE FROM media_genres_map");
		db.execSQL("DELETE FROM album_genres_map");
		db.execSQL("DELETE FROM media");
		db.execSQL("DELETE FROM thumbnails");
	}

	/**
	 * synchronized on the class, so concurrent first calls build only one helper. Only the first
	 * successful call does any work; later calls return the cached instance.
	 */
	public static synchronized DatabaseHelper getInsatnce(Context context)
	{
		if (mDatabaseHelper == null) {
			// The application context is kept so the long-lived singleton does not hold on to an
			// Activity or other short-lived context.
			if (context.getApplicationContext() != null) {
				context = context.getApplicationContext();
			}

			// A single timed wait of up to 3000 ms gives storage a chance to mount. An
			// InterruptedException is logged and the code falls through to the recheck.
			if (!Storage.isMainStorageAvailable(context)) {
				synchronized (mMonitor) {
					log.d("Waiting for mount a storage");
					try {
						mMonitor.wait(3000);
					} catch (InterruptedException e) {
						log.e(Log.getStackTraceString(e));
					}
				}
			}

			// The database file lives on main storage, so the helper is built only once that
			// storage is available; DbUtils supplies the file's location.
			if (Storage.isMainStorageAvailable(context)) {
				File mDbPath = DbUtils.getDatabaseFile(context);
				mDatabaseHelper = new DatabaseHelper(context, mDbPath);
			} else {
				log.d("Cannot load DB. Storage not mounted, system exit.");
				// System.exit(0) ends the whole process, so no caller ever receives a null helper
				// from this method.
				System.exit(0);
			}
		}

		return mDatabaseHelper;
	}
}
