/*
 * Copies the contents of another database file with the same schema into the app's main database.
 * mergeDatabaseUnsafe first upgrades the other file by opening it through DatabaseHelper, then
 * attaches it as sub. In one transaction it copies media, albums and artists, then rewrites album
 * ids and the two artist maps from sub row ids to main row ids by matching guid, names and type.
 * mergeDatabase and mergeStorage queue that work on TransactionManager's background path and only
 * log exceptions. mergeExternalStores runs mergeStorage for every storage except the main one.
 */
package jp.co.cytenex.traxcore.sync.ms;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;

import jp.co.cytenex.traxcore.db.DatabaseHelper;
import jp.co.cytenex.traxcore.db.TransactionManager;
import jp.co.cytenex.traxcore.storage.Storage;

public class DatabaseMerge {

    private static final String TAG = DatabaseMerge.class.getSimpleName();


    /**
     * Merges external database to main database. First database attaches other database and then copies data from one database to another.
     */
    public static void mergeDatabase(final Context context, final File dbfile) {
        // Exceptions are caught and logged inside the callback, so a failed merge never reaches
        // the caller. A failure inside the copy transaction rolls those statements back.
        TransactionManager.getInstance(context).doInBackground(false, new TransactionManager.TransactionCallback<Void>() {
            @Override
            public Void run() {
                try {
                    mergeDatabaseUnsafe(context, dbfile);
                } catch (Exception e) {
                    Log.e(TAG, "error merging database", e);
                }
                return null;
            }
        });
    }

    /**
     * Throws on any failure; both callers catch and log.
     */
    private static void mergeDatabaseUnsafe(Context context, File dbfile ) {
        SQLiteOpenHelper helper = new DatabaseHelper(context, dbfile);
        helper.getWritableDatabase(); // opening the sub database brings its tables and columns up to date
        helper.close();

        // This is the main database connection from the shared DatabaseHelper instance, and sub is
        // attached to this connection only.
        SQLiteDatabase db = DatabaseHelper.getInsatnce(context).getWritableDatabase();

        // ATTACH runs before the try, so a failed attach never reaches the DETACH in finally.
        db.execSQL("ATTACH \"" + dbfile.getAbsolutePath() + "\" AS sub");
        try {
            // Unless setTransactionSuccessful is reached, endTransaction rolls back every copy
            // statement, so the merge applies completely or not at all.
            db.beginTransaction();
            // INSERT OR IGNORE skips each sub row that breaks a uniqueness or other constraint in
            // main, so rows already there stay as they are. _id and album_id are not copied: main
            // assigns new ids, and album_id is set below.
            db.execSQL(
                    "INSERT OR IGNORE INTO main.media ("
                            + "_size,_display_name,title,album,album_art,_data,mime_type,date_added,date_sync,"
                            + "date_sync_mediastore,duration,track,year,type,source,_ms_id,ac_media_hash,"
                            + "wifi_item_id,rating,last_time_played,bookmark,playcount,volume_leveling,guid,"
                            + "lyrics,resolution,date_release,language"
                            + ") " + "SELECT "
                            + "_size,_display_name,title,album,album_art,_data,mime_type,date_added,date_sync,"
                            + "date_sync_mediastore,duration,track,year,type,source,_ms_id,ac_media_hash,"
                            + "wifi_item_id,rating,last_time_played,bookmark,playcount,volume_leveling,guid,"
                            + "lyrics,resolution,date_release,language"
                            + " "
                            + " FROM sub.media");

            // Albums are copied without _id, and the later steps find them again by album name and
            // type.
            db.execSQL(
                    "INSERT OR IGNORE INTO main.albums ("
                            + "album,type,first_year,album_art,guid"
                            + ") " + "SELECT "
                            + "album,type,first_year,album_art,guid"
                            + " "
                            + " FROM sub.albums"
            );

            // Artists keep only name, sort name and type, and the maps below match them by artist
            // and type.
            db.execSQL(
                    "INSERT OR IGNORE INTO main.artists ("
                            + "artist,sort_artist,type"
                            + ") " + "SELECT "
                            + "artist,sort_artist,type"
                            + " "
                            + " FROM sub.artists"
            );

            // For each main media row whose guid also occurs in sub, finds that guid's sub album
            // and takes the main album with the same name and type. Example: sub media G has
            // album_id 5; sub album 5 is X of type 1; main album X of type 1 has _id 12; so main
            // media G gets album_id 12. When no album matches, the subquery yields NULL and
            // album_id becomes NULL.
            db.execSQL("UPDATE main.media " +
                    "SET album_id=(" +
                    "\tSELECT main.albums._id " +
                    "\tFROM main.albums " +
                    "\tJOIN sub.albums " +
                    "\tON main.albums.album=sub.albums.album " +
                    "\tAND main.albums.type=sub.albums.type " +
                    "\tWHERE sub.albums._id=(" +
                    "\t\tSELECT album_id FROM sub.media WHERE sub.media.guid=main.media.guid" +
                    ")" +
                    ")" +
                    "WHERE main.media.guid IN (SELECT guid FROM sub.media)"
            );

            // Translates each sub album-artist pair to main ids through album name and type and
            // artist name and type. It must follow the album and artist copies so the joins find
            // main rows, and OR IGNORE drops pairs main already has.
            db.execSQL(
                    "INSERT OR IGNORE INTO main.album_artists_map ("
                            + "album_id, artist_id"
                            + ") "
                            + "SELECT main.albums._id, main.artists._id FROM sub.album_artists_map " +
                            "JOIN sub.albums ON sub.album_artists_map.album_id=sub.albums._id " +
                            "JOIN sub.artists ON sub.album_artists_map.artist_id=sub.artists._id " +
                            "JOIN main.albums ON main.albums.album=sub.albums.album AND main.albums.type=sub.albums.type " +
                            "JOIN main.artists ON main.artists.artist=sub.artists.artist AND main.artists.type=sub.artists.type"

            );

            // Applies the same translation to media-artist pairs, joining media by guid instead of
            // name.
            db.execSQL(
                    "INSERT OR IGNORE INTO main.media_artists_map ("
                            + "media_id, artist_id"
                            + ") "
                            + "SELECT main.media._id, main.artists._id FROM sub.media_artists_map " +
                            "JOIN sub.media ON sub.media_artists_map.media_id=sub.media._id " +
                            "JOIN sub.artists ON sub.media_artists_map.artist_id=sub.artists._id " +
                            "JOIN main.media ON main.media.guid=sub.media.guid " +
                            "JOIN main.artists ON main.artists.artist=sub.artists.artist AND main.artists.type=sub.artists.type"
            );

            db.setTransactionSuccessful();
        } finally {
            // Ends the transaction before detaching, so DETACH runs outside it, whether the copy
            // succeeded or threw.
            db.endTransaction();
            db.execSQL("DETACH sub");
        }
    }

    /**
     * Merges all external databases to main database and deletes them.
     */
    public static void mergeExternalStores(Context context) {
        // Storages are compared by guid, so every storage except the main one is merged.
        Storage mainStorage = Storage.getMainStorage(context);
        for (Storage storage : Storage.getAllStorages(context)) {
            if (mainStorage.getGuid().equals(storage.getGuid())) {
                continue;
            }
            mergeStorage(context, storage);
        }
    }

    public static void mergeStorage(final Context context, Storage storage) {
        // Each storage keeps its database as mmstore.db in its database directory; a missing file
        // means there is nothing to merge.
        final File dbFile = new File(storage.getDatabaseDir() + "/mmstore.db");

        if (!dbFile.exists()) {
            return;
        }

        String logMessage = "Merging external database: " + dbFile.getAbsolutePath();

        // The merge runs in the background and the file is deleted there, only after the merge
        // completed without an error.
        TransactionManager.getInstance(context).doInBackground(false, new TransactionManager.TransactionCallback<Void>() {
            @Override
            public Void run() {
                try {
                    mergeDatabaseUnsafe(context, dbFile);
                    dbFile.delete();
                } catch (Exception e) {
                    Log.e(TAG, "error merging database", e);
                }
                return null;
            }
        });
    }
}
