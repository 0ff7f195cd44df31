/*
 * Queries the Android MediaStore video thumbnails table with every column, using a null
 * projection. It returns either all rows or the rows for one VIDEO_ID, sorted by thumbnail _ID.
 * loadAll and loadByVideo hand back cursors positioned by moveToFirst for the caller to close.
 * loadByVideoOrThrow passes the raw cursor to synchroInitMs. loadThumbnailByVideo builds a
 * Thumbnail from the first row and closes the cursor itself.
 */
package jp.co.cytenex.traxcore.db.dao.ms;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.db.dao.Dao;
import jp.co.cytenex.traxcore.db.domain.Thumbnail;

public class ThumbnailMsDao extends Dao {

  private static final Logger log = new Logger(VideoMsDao.class.getSimpleName(), true);

  public static Cursor loadAll(final ContentResolver resolver) {
    Cursor cursor = resolver.query(
        MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
        null,
        null,
        null,
        null);
    return moveToFirst(cursor);
  }

  public static Cursor loadByVideo(final ContentResolver resolver,
                                   long id) {
    Cursor cursor = loadCursorByVideo(resolver, id);
    return moveToFirst(cursor);
  }

  @Deprecated
  public static Cursor loadByVideoOrThrow(final ContentResolver resolver,
                               long id) {
    Cursor cursor = loadCursorByVideo(resolver, id);
    synchroInitMs(cursor, log, "thumbnails");
    return cursor;
  }



  /**
   * Returns the cursor unpositioned and open; each caller decides how to move and close it.
   */
  private static Cursor loadCursorByVideo(final ContentResolver resolver,
                                          final long id) {
    Cursor cursor = resolver.query(
        MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
        null,
        MediaStore.Video.Thumbnails.VIDEO_ID + "=? ",
        new String[] { String.valueOf(id) },
        MediaStore.Video.Thumbnails._ID + " ASC");
    return cursor;
  }

  public static Thumbnail loadThumbnailByVideo(final ContentResolver resolver,
                                           final long videoId) {
    Cursor cursor = null;
    try {
      cursor = loadCursorByVideo(resolver, videoId);
      cursor = moveToFirst(cursor);
      // No thumbnail row exists for this video.
      if (cursor == null) { return null; }
      // Only the first row, the lowest _ID, is used, and it is read before the finally block
      // closes the cursor.
      Thumbnail thumbnail = new Thumbnail(cursor);
      return thumbnail;
    } finally {
      closeCursor(cursor);
    }
  }


}
