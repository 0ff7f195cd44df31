// Stand-in for Android's MediaStore content provider (authority "media"), which Robolectric does
// not have. A test registers it, e.g.
//     Robolectric.setupContentProvider(FakeMediaStoreProvider.class, "media");
// and inserts the files it made through the ContentResolver (MediaStore.Audio.Media,
// MediaStore.Video.Media, MediaStore.Audio.Playlists, ...). It keeps the audio, album, genre,
// playlist, video and video thumbnail tables in an in-memory SQLite database under MediaStore's
// column names, fills the file columns (_display_name, title, _size, dates, mime_type) from the
// file in _data, files an audio row under its album and under the genre given in its "genre"
// value, and notifies the URIs it changes.
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Locale;

public class FakeMediaStoreProvider extends ContentProvider {

    public static final String AUTHORITY = "media";

    private static final int AUDIO_MEDIA = 1;
    private static final int AUDIO_MEDIA_ID = 2;
    private static final int AUDIO_MEDIA_ID_GENRES = 3;
    private static final int AUDIO_ALBUMS = 4;
    private static final int AUDIO_ALBUMS_ID = 5;
    private static final int AUDIO_GENRES = 6;
    private static final int AUDIO_GENRES_ID = 7;
    private static final int AUDIO_GENRES_ID_MEMBERS = 8;
    private static final int AUDIO_PLAYLISTS = 9;
    private static final int AUDIO_PLAYLISTS_ID = 10;
    private static final int AUDIO_PLAYLISTS_ID_MEMBERS = 11;
    private static final int AUDIO_PLAYLISTS_ID_MEMBERS_ID = 12;
    private static final int VIDEO_MEDIA = 13;
    private static final int VIDEO_MEDIA_ID = 14;
    private static final int VIDEO_THUMBNAILS = 15;
    private static final int VIDEO_THUMBNAILS_ID = 16;

    /**
     * Only the URIs below match; any other, such as audio/artists or images, throws
     * IllegalArgumentException here, while Android's provider serves them. The artists table is
     * therefore reachable only through artist_id values.
     */
    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // The first segment is the volume ("external", "external_primary", ...).
        sMatcher.addURI(AUTHORITY, "*/audio/media", AUDIO_MEDIA);
        sMatcher.addURI(AUTHORITY, "*/audio/media/#", AUDIO_MEDIA_ID);
        sMatcher.addURI(AUTHORITY, "*/audio/media/#/genres", AUDIO_MEDIA_ID_GENRES);
        sMatcher.addURI(AUTHORITY, "*/audio/albums", AUDIO_ALBUMS);
        sMatcher.addURI(AUTHORITY, "*/audio/albums/#", AUDIO_ALBUMS_ID);
        sMatcher.addURI(AUTHORITY, "*/audio/genres", AUDIO_GENRES);
        sMatcher.addURI(AUTHORITY, "*/audio/genres/#", AUDIO_GENRES_ID);
        sMatcher.addURI(AUTHORITY, "*/audio/genres/#/members", AUDIO_GENRES_ID_MEMBERS);
        sMatcher.addURI(AUTHORITY, "*/audio/playlists", AUDIO_PLAYLISTS);
        sMatcher.addURI(AUTHORITY, "*/audio/playlists/#", AUDIO_PLAYLISTS_ID);
        sMatcher.addURI(AUTHORITY, "*/audio/playlists/#/members", AUDIO_PLAYLISTS_ID_MEMBERS);
        sMatcher.addURI(AUTHORITY, "*/audio/playlists/#/members/#", AUDIO_PLAYLISTS_ID_MEMBERS_ID);
        sMatcher.addURI(AUTHORITY, "*/video/media", VIDEO_MEDIA);
        sMatcher.addURI(AUTHORITY, "*/video/media/#", VIDEO_MEDIA_ID);
        sMatcher.addURI(AUTHORITY, "*/video/thumbnails", VIDEO_THUMBNAILS);
        sMatcher.addURI(AUTHORITY, "*/video/thumbnails/#", VIDEO_THUMBNAILS_ID);
    }

    private static final String FILE_COLUMNS =
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT, _size INTEGER,"
                    + " title TEXT, mime_type TEXT, date_added INTEGER, date_modified INTEGER,"
                    + " duration INTEGER, artist TEXT, album TEXT";

    /**
     * Genre members: the audio columns with the genre's ids; _id is the audio id.
     */
    private static final String GENRE_MEMBERS_TABLE =
            "(SELECT audio.*, audio_genres_map.audio_id AS audio_id, audio_genres_map.genre_id AS genre_id"
                    + " FROM audio JOIN audio_genres_map ON audio._id=audio_genres_map.audio_id)";

    /**
     * Genres of one audio row.
     */
    private static final String AUDIO_GENRES_TABLE =
            "(SELECT genres._id AS _id, genres.name AS name, audio_genres_map.audio_id AS audio_id"
                    + " FROM genres JOIN audio_genres_map ON genres._id=audio_genres_map.genre_id)";

    /**
     * Playlist members: _id is the member row, audio_id the track, with the track's columns.
     */
    private static final String PLAYLIST_MEMBERS_TABLE =
            "(SELECT playlist_members._id AS _id, playlist_members.audio_id AS audio_id,"
                    + " playlist_members.playlist_id AS playlist_id, playlist_members.play_order AS play_order,"
                    + " audio._data AS _data, audio.title AS title, audio.artist AS artist,"
                    + " audio.album AS album, audio.album_id AS album_id, audio.duration AS duration,"
                    + " audio.mime_type AS mime_type"
                    + " FROM playlist_members LEFT JOIN audio ON audio._id=playlist_members.audio_id)";

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE audio (" + FILE_COLUMNS + ", title_key TEXT, album_key TEXT,"
                + " album_id INTEGER, artist_key TEXT, artist_id INTEGER, composer TEXT, track INTEGER,"
                + " year INTEGER, is_music INTEGER DEFAULT 1, is_podcast INTEGER DEFAULT 0,"
                + " is_alarm INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0,"
                + " is_ringtone INTEGER DEFAULT 0, bookmark INTEGER, genre TEXT)");
        mDb.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY AUTOINCREMENT, album TEXT,"
                + " album_key TEXT, artist TEXT, album_art TEXT, numsongs INTEGER DEFAULT 0)");
        mDb.execSQL("CREATE TABLE artists (_id INTEGER PRIMARY KEY AUTOINCREMENT, artist TEXT)");
        mDb.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
        mDb.execSQL("CREATE TABLE audio_genres_map (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " audio_id INTEGER, genre_id INTEGER)");
        mDb.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                + " _data TEXT, date_added INTEGER, date_modified INTEGER)");
        mDb.execSQL("CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " audio_id INTEGER, playlist_id INTEGER, play_order INTEGER)");
        mDb.execSQL("CREATE TABLE video (" + FILE_COLUMNS + ", resolution TEXT, width INTEGER,"
                + " height INTEGER, description TEXT, datetaken INTEGER, bucket_id TEXT,"
                + " bucket_display_name TEXT, bookmark INTEGER, category TEXT, language TEXT,"
                + " tags TEXT, isprivate INTEGER, latitude DOUBLE, longitude DOUBLE, mini_thumb_magic INTEGER)");
        mDb.execSQL("CREATE TABLE videothumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                + " video_id INTEGER, kind INTEGER, width INTEGER, height INTEGER)");
        return true;
    }

    @Override
    public String getType(Uri uri) {
        switch (sMatcher.match(uri)) {
            case AUDIO_MEDIA:
            case AUDIO_GENRES_ID_MEMBERS:
            case AUDIO_PLAYLISTS_ID_MEMBERS:
                return "vnd.android.cursor.dir/audio";
            case AUDIO_MEDIA_ID:
            case AUDIO_PLAYLISTS_ID_MEMBERS_ID:
                return "vnd.android.cursor.item/audio";
            case AUDIO_ALBUMS:
                return "vnd.android.cursor.dir/albums";
            case AUDIO_ALBUMS_ID:
                return "vnd.android.cursor.item/album";
            case AUDIO_GENRES:
            case AUDIO_MEDIA_ID_GENRES:
                return "vnd.android.cursor.dir/genre";
            case AUDIO_GENRES_ID:
                return "vnd.android.cursor.item/genre";
            case AUDIO_PLAYLISTS:
                return "vnd.android.cursor.dir/playlist";
            case AUDIO_PLAYLISTS_ID:
                return "vnd.android.cursor.item/playlist";
            case VIDEO_MEDIA:
                return "vnd.android.cursor.dir/video";
            case VIDEO_MEDIA_ID:
                return "vnd.android.cursor.item/video";
            case VIDEO_THUMBNAILS:
            case VIDEO_THUMBNAILS_ID:
                return "image/jpeg";
            default:
                return null;
        }
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
                                     String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        int match = sMatcher.match(uri);
        switch (match) {
            case AUDIO_MEDIA:
            case AUDIO_MEDIA_ID:
                qb.setTables("audio");
                break;
            case AUDIO_MEDIA_ID_GENRES:
                qb.setTables(AUDIO_GENRES_TABLE);
                break;
            case AUDIO_ALBUMS:
            case AUDIO_ALBUMS_ID:
                qb.setTables("albums");
                break;
            case AUDIO_GENRES:
            case AUDIO_GENRES_ID:
                qb.setTables("genres");
                break;
            case AUDIO_GENRES_ID_MEMBERS:
                qb.setTables(GENRE_MEMBERS_TABLE);
                break;
            case AUDIO_PLAYLISTS:
            case AUDIO_PLAYLISTS_ID:
                qb.setTables("playlists");
                break;
            case AUDIO_PLAYLISTS_ID_MEMBERS:
                qb.setTables(PLAYLIST_MEMBERS_TABLE);
                if (sortOrder == null) {
                    sortOrder = "play_order ASC";
                }
                break;
            case AUDIO_PLAYLISTS_ID_MEMBERS_ID:
                qb.setTables(PLAYLIST_MEMBERS_TABLE);
                break;
            case VIDEO_MEDIA:
            case VIDEO_MEDIA_ID:
                qb.setTables("video");
                break;
            case VIDEO_THUMBNAILS:
            case VIDEO_THUMBNAILS_ID:
                qb.setTables("videothumbnails");
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Cursor cursor = qb.query(mDb, projection, appendWhere(selection, idWhere(match)),
                appendArgs(selectionArgs, idArgs(match, uri)), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues initialValues) {
        ContentValues values = initialValues == null ? new ContentValues() : new ContentValues(initialValues);
        long now = System.currentTimeMillis() / 1000L;
        long id;
        switch (sMatcher.match(uri)) {
            case AUDIO_MEDIA: {
                fillFileValues(values, now, "audio/mpeg");
                String genre = values.getAsString("genre");
                fillAlbumAndArtist(values);
                id = mDb.insert("audio", null, values);
                if (genre != null) {
                    mapGenre(id, genre);
                }
                break;
            }
            case AUDIO_GENRES:
                id = mDb.insert("genres", null, values);
                break;
            case AUDIO_GENRES_ID_MEMBERS:
                values.put("genre_id", Long.parseLong(uri.getPathSegments().get(3)));
                id = mDb.insert("audio_genres_map", null, values);
                break;
            case AUDIO_PLAYLISTS:
                if (!values.containsKey("date_added")) {
                    values.put("date_added", now);
                }
                if (!values.containsKey("date_modified")) {
                    values.put("date_modified", now);
                }
                id = mDb.insert("playlists", null, values);
                break;
            case AUDIO_PLAYLISTS_ID_MEMBERS:
                values.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
                id = mDb.insert("playlist_members", null, values);
                break;
            case VIDEO_MEDIA:
                fillFileValues(values, now, "video/mp4");
                if (!values.containsKey("album") && values.containsKey("_data")) {
                    // as Android's media scanner: a video with no album is filed under its folder's name
                    values.put("album", new File(values.getAsString("_data")).getParentFile().getName());
                }
                id = mDb.insert("video", null, values);
                break;
            case VIDEO_THUMBNAILS:
                id = mDb.insert("videothumbnails", null, values);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (id < 0) {
            return null;
        }
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table;
        int match = sMatcher.match(uri);
        switch (match) {
            case AUDIO_MEDIA:
            case AUDIO_MEDIA_ID:
                table = "audio";
                break;
            case AUDIO_PLAYLISTS:
            case AUDIO_PLAYLISTS_ID:
                table = "playlists";
                break;
            case AUDIO_PLAYLISTS_ID_MEMBERS:
                table = "playlist_members";
                break;
            case VIDEO_MEDIA:
            case VIDEO_MEDIA_ID:
                table = "video";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        int count = mDb.update(table, values, appendWhere(selection, idWhere(match)),
                appendArgs(selectionArgs, idArgs(match, uri)));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        String table;
        int match = sMatcher.match(uri);
        switch (match) {
            case AUDIO_MEDIA:
            case AUDIO_MEDIA_ID:
                table = "audio";
                break;
            case AUDIO_GENRES_ID:
                table = "genres";
                break;
            case AUDIO_GENRES_ID_MEMBERS:
                table = "audio_genres_map";
                break;
            case AUDIO_PLAYLISTS:
            case AUDIO_PLAYLISTS_ID:
                table = "playlists";
                break;
            case AUDIO_PLAYLISTS_ID_MEMBERS:
            case AUDIO_PLAYLISTS_ID_MEMBERS_ID:
                table = "playlist_members";
                break;
            case VIDEO_MEDIA:
            case VIDEO_MEDIA_ID:
                table = "video";
                break;
            case VIDEO_THUMBNAILS:
            case VIDEO_THUMBNAILS_ID:
                table = "videothumbnails";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Only the row goes; the file named in _data stays on disk, whereas Android's provider
        // deletes the media file with its row.
        int count = mDb.delete(table, appendWhere(selection, idWhere(match)),
                appendArgs(selectionArgs, idArgs(match, uri)));
        // Rows that pointed at deleted rows go with them.
        mDb.execSQL("DELETE FROM audio_genres_map WHERE audio_id NOT IN (SELECT _id FROM audio)"
                + " OR genre_id NOT IN (SELECT _id FROM genres)");
        mDb.execSQL("DELETE FROM playlist_members WHERE playlist_id NOT IN (SELECT _id FROM playlists)"
                + " OR audio_id NOT IN (SELECT _id FROM audio)");
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    /**
     * There is no album art: every file request fails as for a missing file.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        throw new FileNotFoundException("No file for " + uri);
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    /**
     * Name, title, size and dates come from the file in _data where the values leave them out.
     */
    private static void fillFileValues(ContentValues values, long now, String defaultMimeType) {
        String data = values.getAsString("_data");
        if (data == null) {
            return;
        }
        File file = new File(data);
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        if (!values.containsKey("_display_name")) {
            values.put("_display_name", name);
        }
        if (!values.containsKey("title")) {
            values.put("title", dot > 0 ? name.substring(0, dot) : name);
        }
        if (!values.containsKey("_size")) {
            values.put("_size", file.length());
        }
        if (!values.containsKey("date_added")) {
            values.put("date_added", now);
        }
        if (!values.containsKey("date_modified")) {
            long modified = file.lastModified() / 1000L;
            values.put("date_modified", modified > 0 ? modified : now);
        }
        if (!values.containsKey("mime_type")) {
            values.put("mime_type", mimeTypeOf(dot > 0 ? name.substring(dot + 1) : "", defaultMimeType));
        }
    }

    /**
     * Only these eight extensions are known here, and any other gets the table's default, while
     * Android guesses types from a much larger table.
     */
    private static String mimeTypeOf(String extension, String defaultMimeType) {
        String ext = extension.toLowerCase(Locale.US);
        if (ext.equals("mp3")) {
            return "audio/mpeg";
        } else if (ext.equals("m4a")) {
            return "audio/mp4";
        } else if (ext.equals("ogg")) {
            return "audio/ogg";
        } else if (ext.equals("wav")) {
            return "audio/x-wav";
        } else if (ext.equals("flac")) {
            return "audio/flac";
        } else if (ext.equals("mp4")) {
            return "video/mp4";
        } else if (ext.equals("avi")) {
            return "video/avi";
        } else if (ext.equals("3gp")) {
            return "video/3gpp";
        }
        return defaultMimeType;
    }

    /**
     * Files the audio row under its album and artist rows, made on first use; the "genre" value
     * stays in the row.
     */
    private void fillAlbumAndArtist(ContentValues values) {
        String artist = values.getAsString("artist");
        if (artist == null) {
            artist = "<unknown>";
            values.put("artist", artist);
        }
        String album = values.getAsString("album");
        if (album == null) {
            album = "<unknown>";
            values.put("album", album);
        }
        if (!values.containsKey("artist_id")) {
            values.put("artist_id", getOrInsert("artists", "artist", artist, null));
        }
        if (!values.containsKey("album_id")) {
            values.put("album_id", getOrInsert("albums", "album", album, artist));
        }
        // numsongs only grows here: deleting or updating audio rows never lowers it, whereas
        // Android's provider counts an album's songs from its audio rows.
        mDb.execSQL("UPDATE albums SET numsongs=numsongs+1 WHERE _id=?",
                new Object[]{values.getAsLong("album_id")});
    }

    private long getOrInsert(String table, String column, String value, String artist) {
        Cursor cursor = mDb.query(table, new String[]{"_id"}, column + "=?", new String[]{value},
                null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } finally {
            cursor.close();
        }
        ContentValues values = new ContentValues();
        values.put(column, value);
        if (artist != null) {
            values.put("artist", artist);
        }
        return mDb.insert(table, null, values);
    }

    private void mapGenre(long audioId, String genre) {
        ContentValues values = new ContentValues();
        values.put("audio_id", audioId);
        values.put("genre_id", getOrInsert("genres", "name", genre, null));
        mDb.insert("audio_genres_map", null, values);
    }

    /**
     * The rows a URI names within its table: by the id in its path, none for a whole table.
     */
    private static String idWhere(int match) {
        switch (match) {
            case AUDIO_MEDIA_ID:
            case AUDIO_ALBUMS_ID:
            case AUDIO_GENRES_ID:
            case AUDIO_PLAYLISTS_ID:
            case VIDEO_MEDIA_ID:
            case VIDEO_THUMBNAILS_ID:
                return "_id=?";
            case AUDIO_MEDIA_ID_GENRES:
                return "audio_id=?";
            case AUDIO_GENRES_ID_MEMBERS:
                return "genre_id=?";
            case AUDIO_PLAYLISTS_ID_MEMBERS:
                return "playlist_id=?";
            case AUDIO_PLAYLISTS_ID_MEMBERS_ID:
                return "playlist_id=? AND _id=?";
            default:
                return null;
        }
    }

    /**
     * The ids idWhere binds: the path's id, and a playlist member's own id after it.
     */
    private static String[] idArgs(int match, Uri uri) {
        if (idWhere(match) == null) {
            return null;
        }
        List<String> segments = uri.getPathSegments();
        return match == AUDIO_PLAYLISTS_ID_MEMBERS_ID
                ? new String[]{segments.get(3), segments.get(5)} : new String[]{segments.get(3)};
    }

    private static String appendWhere(String selection, String where) {
        if (where == null) {
            return selection;
        }
        if (selection == null || selection.length() == 0) {
            return where;
        }
        return "(" + selection + ") AND (" + where + ")";
    }

    private static String[] appendArgs(String[] selectionArgs, String[] args) {
        if (args == null) {
            return selectionArgs;
        }
        if (selectionArgs == null) {
            return args;
        }
        String[] all = new String[selectionArgs.length + args.length];
        System.arraycopy(selectionArgs, 0, all, 0, selectionArgs.length);
        System.arraycopy(args, 0, all, selectionArgs.length, args.length);
        return all;
    }
}
