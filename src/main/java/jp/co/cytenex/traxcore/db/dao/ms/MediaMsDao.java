/*
 * Reads and updates audio rows in the Android MediaStore. MediaMsProjection supplies the column
 * sets. The loadCursor overloads select one row by _ID or by DATA path and return it through the
 * inherited moveToFirst, with null meaning no row. load and existMedia wrap these cursors, build
 * MediaMs or Media objects (the latter through MediaDao.getFromMediaStoreCursor), and close the
 * cursor in a finally block. Cursors returned from loadCursor belong to the caller.
 * createAlbumArtwork checks whether per-track artwork opens and decodes. getMediaCount counts the
 * whole external audio table, and update writes to the rows with one _ID.
 */
package jp.co.cytenex.traxcore.db.dao.ms;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.FileNotFoundException;
import java.io.IOException;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.db.dao.Dao;
import jp.co.cytenex.traxcore.db.dao.MediaDao;
import jp.co.cytenex.traxcore.db.domain.Media;
import jp.co.cytenex.traxcore.db.domain.ms.MediaMs;

public class MediaMsDao extends Dao {

  public static final Logger log = new Logger(MediaMsDao.class.getSimpleName(), true);


  /**
   * Column sets for audio queries. Every fixed lookup in this class uses MEDIA_SYNC_PROJECTION.
   * EVERYTHING_PROJECTION adds SIZE, DISPLAY_NAME, the three *_KEY columns and ARTIST_ID, and
   * ALBUM_ART_SYNC_PROJECTION holds only _ID and ALBUM_ID.
   */
  public enum MediaMsProjection implements IDatabaseProjection {
    MEDIA_SYNC_PROJECTION,
    ALBUM_ART_SYNC_PROJECTION,
    EVERYTHING_PROJECTION;

    /**
     * Maps null to the full column set, so callers can pass null to get every column.
     */
    public static MediaMsProjection check(MediaMsProjection p) {
      if (p == null) {
        p = EVERYTHING_PROJECTION;
      }
      return p;
    }

    @Override
    public String[] getProjectionStringArray() {
      switch(this) {
        case MEDIA_SYNC_PROJECTION:
          final String[] s = {
              MediaStore.MediaColumns._ID,
              MediaStore.Audio.AudioColumns.TITLE,
              MediaStore.Audio.AudioColumns.ALBUM,
              MediaStore.Audio.AudioColumns.ALBUM_ID,
              MediaStore.Audio.AudioColumns.ARTIST,
              MediaStore.Audio.AudioColumns.COMPOSER,
              MediaStore.MediaColumns.DATA,
              MediaStore.MediaColumns.MIME_TYPE,
              MediaStore.MediaColumns.DATE_ADDED,
              MediaStore.MediaColumns.DATE_MODIFIED,
              MediaStore.Audio.AudioColumns.DURATION,
              MediaStore.Audio.AudioColumns.TRACK,
              MediaStore.Audio.AudioColumns.YEAR,
              MediaStore.Audio.AudioColumns.IS_PODCAST,
              MediaStore.Audio.AudioColumns.IS_ALARM,
              MediaStore.Audio.AudioColumns.IS_MUSIC,
              MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
              MediaStore.Audio.AudioColumns.IS_RINGTONE,
              MediaStore.Audio.AudioColumns.BOOKMARK
          };
          return s;
        case ALBUM_ART_SYNC_PROJECTION:
          String[] a = {
              MediaStore.MediaColumns._ID,
              MediaStore.Audio.AudioColumns.ALBUM_ID
          };
          return a;
        case EVERYTHING_PROJECTION:
          String e[] = new String[] {
              MediaStore.MediaColumns._ID,
              MediaStore.MediaColumns.SIZE,
              MediaStore.MediaColumns.DISPLAY_NAME,
              MediaStore.Audio.AudioColumns.TITLE,
              MediaStore.Audio.AudioColumns.TITLE_KEY,
              MediaStore.Audio.AudioColumns.ALBUM,
              MediaStore.Audio.AudioColumns.ALBUM_KEY,
              MediaStore.Audio.AudioColumns.ALBUM_ID,
              MediaStore.Audio.AudioColumns.ARTIST,
              MediaStore.Audio.AudioColumns.ARTIST_KEY,
              MediaStore.Audio.AudioColumns.ARTIST_ID,
              MediaStore.Audio.AudioColumns.COMPOSER,
              MediaStore.MediaColumns.DATA,
              MediaStore.MediaColumns.MIME_TYPE,
              MediaStore.MediaColumns.DATE_ADDED,
              MediaStore.MediaColumns.DATE_MODIFIED,
              MediaStore.Audio.AudioColumns.DURATION,
              MediaStore.Audio.AudioColumns.TRACK,
              MediaStore.Audio.AudioColumns.YEAR,
              MediaStore.Audio.AudioColumns.IS_PODCAST,
              MediaStore.Audio.AudioColumns.IS_ALARM,
              MediaStore.Audio.AudioColumns.IS_MUSIC,
              MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
              MediaStore.Audio.AudioColumns.IS_RINGTONE,
              MediaStore.Audio.AudioColumns.BOOKMARK
          };
          return e;
      }
      return null;
    }
  }



  public static boolean createAlbumArtwork(final ContentResolver resolver,
                                           final long mediaId) {
    // Starts as true; each failure path sets it to false.
    boolean exists = true;

    try {
      Uri uri = Uri.parse("content://media/external/audio/media/" + mediaId + "/albumart");
      ParcelFileDescriptor descriptor = resolver.openFileDescriptor(uri, "r");

      if (descriptor != null) {
        Bitmap bitmap;
        try {
          bitmap = BitmapFactory.decodeFileDescriptor(descriptor.getFileDescriptor());
        } finally {
          try {
            descriptor.close();
          } catch (IOException e) {
            log.d("IO exception " + e.getMessage());
          }
        }
        if (bitmap != null) {
          log.d("Bitmap found");
        } else {
          log.d("Bitmap is null");
          exists = false;
        }
      } else {
        log.d("Descriptor null");
        exists = false;
      }

    } catch (IllegalStateException e) {
      log.d("Illegal state exception " + e.getMessage());
      exists = false;
    } catch (FileNotFoundException e) {
      log.d("Illegal state exception " + e.getMessage());
      exists = false;
    }

    return exists;
  }

  /**
   * True when loadCursor finds a row with this _ID under the given URI; the row is not read, and
   * the cursor is closed here.
   */
  public static boolean existMedia(final ContentResolver resolver,
                                   final Uri uri,
                                   final long id) {
    boolean exists = true;
    Cursor cursor = null;
    try {
      cursor = loadCursor(resolver, uri,
          MediaMsProjection.MEDIA_SYNC_PROJECTION, id);

      if (cursor == null) {
        exists = false;
      }

    } finally {
      closeCursor(cursor);
    }

    return exists;
  }

  /**
   * Positions the caller's cursor on its first row and reports whether it has one; the cursor is
   * neither closed nor owned here.
   */
  public static boolean existMedia(Cursor cursor) {
    Cursor localCursor = moveToFirst(cursor);
    return localCursor != null;
  }

  public static long getMediaCount(ContentResolver resolver) {
    long value;
    // Uses count(_ID) as the projection so the provider returns one row holding the total, which
    // is read from column 0. With no row, the count is 0.
    Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
        new String[]{"count(" + MediaStore.MediaColumns._ID + ")"}, null, null, null);
    try {
      cursor = moveToFirst(cursor);
      if (cursor != null) {
        value = cursor.getLong(0);
      } else {
        value = 0L;
      }
    } finally {
        closeCursor(cursor);
    }
    return value;
  }

  public static Media load(final ContentResolver resolver,
                           final String name) {
    Media media = null;
    Cursor cursor = null;
    try {
      // Matches the DATA column exactly against the given path and reads only the first matching
      // row.
      cursor = loadCursor(resolver, name);
      if (cursor != null) {
        // The indexes must be built with the same projection that loadCursor(resolver, name)
        // queried with.
        MediaMs.MediaMsIndexes indexes
                = new MediaMs.MediaMsIndexes(
                cursor, MediaMsProjection.MEDIA_SYNC_PROJECTION);
        media = MediaDao.getFromMediaStoreCursor(cursor, indexes);
      }
    } finally {
      closeCursor(cursor);
    }
    return media;
  }

  /**
   * Returns null when no row has this _ID under the given URI; otherwise returns a MediaMs built
   * from the first row before the cursor is closed.
   */
  public static MediaMs load(final ContentResolver resolver,
                             final Uri uri,
                             final long id) {
    MediaMs media = null;
    Cursor cursor = null;
    try {
      cursor = loadCursor(resolver, uri,
              MediaMsProjection.MEDIA_SYNC_PROJECTION, id);
      if (cursor != null) {
        media = new MediaMs(
                cursor, MediaMsProjection.MEDIA_SYNC_PROJECTION);
      }
    } finally {
      closeCursor(cursor);
    }
    return media;
  }

  /**
   * Uses the external audio table and MEDIA_SYNC_PROJECTION as defaults.
   */
  public static Cursor loadCursor(ContentResolver resolver, long id) {
    return loadCursor(resolver, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
        MediaMsProjection.MEDIA_SYNC_PROJECTION, id);
  }

  public static Cursor loadCursor(final ContentResolver resolver,
                                  final Uri uri,
                                  final MediaMsProjection projection,
                                  final long id) {
    // The id is bound as a string selection argument, and the cursor returned is the result of
    // moveToFirst.
    Cursor cursor = resolver.query(uri, projection.getProjectionStringArray(),
        MediaStore.MediaColumns._ID + "=?",
        new String[]{String.valueOf(id)}, null);
    return moveToFirst(cursor);
  }

  public static Cursor loadCursor(final ContentResolver resolver,
                                  final String name) {
    Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
        MediaMsProjection.MEDIA_SYNC_PROJECTION.getProjectionStringArray(),
        MediaStore.MediaColumns.DATA + "=?",
        new String[] { name }, null);
    return moveToFirst(cursor);
  }

  /**
   * Applies the values to rows whose _ID matches under the given URI; the row count from
   * ContentResolver.update is discarded.
   */
  public static void update(final ContentResolver resolver,
                            final Uri uri,
                            final ContentValues values,
                            final Long id) {
    resolver.update(uri, values, MediaStore.MediaColumns._ID + "=?",
        new String[]{String.valueOf(id)});
  }

}
