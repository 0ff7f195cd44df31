package jp.co.cytenex.traxcore.db.dao.ms;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.FileNotFoundException;
import java.io.IOException;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.db.dao.Dao;
import jp.co.cytenex.traxcore.db.domain.ms.AlbumMs;

public class AlbumMsDao extends Dao {

  public static final Logger log = new Logger(AlbumMsDao.class.getSimpleName(), true);


  /**
   * Column sets for Albums queries. Each call builds a fresh array, and null is returned only for
   * a constant that has no case.
   */
  public enum AlbumMsProjection implements IDatabaseProjection {
    ALBUM_ARTWORK_PROJECTION,
    ALBUM_ARTIST_PROJECTION;

    @Override
    public String[] getProjectionStringArray() {
      switch(this) {
        case ALBUM_ARTWORK_PROJECTION:
          final String[] s = {
              MediaStore.Audio.Albums._ID,
              MediaStore.Audio.Albums.ALBUM_ART
          };
          return s;
        case ALBUM_ARTIST_PROJECTION:
          String[] a = {
              MediaStore.Audio.Albums._ID,
              MediaStore.Audio.Albums.ARTIST
          };
          return a;
      }
      return null;
    }
  }

  /**
   * Returns true only when an album art stream opens and decodes to a bitmap; any null or caught
   * exception yields false. The descriptor is closed after decoding, and the decoded bitmap is only
   * tested, not kept.
   */
  public static boolean createAlbumArtwork(final ContentResolver resolver,
                                           final long mediaId) {
    // Starts as true; each failure path below sets it to false.
    boolean exists = true;

    try {
      Uri uri = Uri.parse("content://media/external/audio/albumart");
      Uri imageUri = ContentUris.withAppendedId(uri, mediaId);
      // ContentResolver.openFileDescriptor declares FileNotFoundException, which the catch below
      // turns into false.
      ParcelFileDescriptor descriptor = resolver.openFileDescriptor(imageUri, "r");

      if (descriptor != null) {
        Bitmap bitmap;
        try {
          bitmap = BitmapFactory.decodeFileDescriptor(descriptor.getFileDescriptor());
        } finally {
          try {
            descriptor.close();
          } catch (IOException e) {
            log.d("Descriptor close failed " + e.getMessage());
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
   * Returns null for a null id or context; otherwise returns a URI string or whatever
   * AlbumMs.getAlbumArt reads from the first matching album row.
   */
  public static String getAlbumArt(final Context context, final Long id) {
    if (id == null || context == null) { return null; }

    // P is API 28, so only API 29 and later try the direct artwork URI first.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
      boolean createResult = createAlbumArtwork(context.getContentResolver(), id);
      if (createResult) {
        Uri uri = Uri.parse("content://media/external/audio/albumart");
        Uri imageUri = ContentUris.withAppendedId(uri, id);
        return imageUri.toString();
      }
    }

    Cursor cursor = null;
    try {

      // Reached when the artwork did not decode or the platform is P or older; the id is bound as
      // a string selection argument.
      cursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
              AlbumMsProjection.ALBUM_ARTWORK_PROJECTION.getProjectionStringArray(),
              MediaStore.Audio.Albums._ID + "=?",
              new String[]{id + ""}, null);

      // A null cursor means no album row matched, so null is returned.
      cursor = moveToFirst(cursor);

      if(cursor != null) {
        return AlbumMs.getAlbumArt(cursor);
      } else {
        return null;
      }

    } finally {
      closeCursor(cursor);
    }
  }

  /**
   * Does the same single-row lookup as the fallback in getAlbumArt but with the artist projection;
   * returns null when no album row matches.
   */
  public static String getAlbumArtist(final Context context, long id) {
    Cursor cursor = null;
    try {
      cursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
              AlbumMsProjection.ALBUM_ARTIST_PROJECTION.getProjectionStringArray(),
              MediaStore.Audio.Albums._ID + "=?",
              new String[]{id + ""}, null);
      cursor = moveToFirst(cursor);

      if(cursor != null) {
        return AlbumMs.getAlbumArtist(cursor);
      } else {
        return null;
      }
    } finally {
      closeCursor(cursor);
    }
  }

}
