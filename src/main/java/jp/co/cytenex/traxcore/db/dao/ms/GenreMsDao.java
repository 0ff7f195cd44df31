/*
 * Reads Android MediaStore genres and the media that belong to each one. loadAllGenres and
 * loadGenreMedia build the queries. getAllGenres turns the results into GenreMs objects, and
 * getGenreMedia turns them into member ids sorted by ascending _ID. existsGenreMedia checks one
 * media id within one genre. Member queries use the Genres.Members content URI for the genre on
 * the external volume. The public load* methods hand back open cursors that the caller must close,
 * while the other readers close theirs in finally blocks.
 */
package jp.co.cytenex.traxcore.db.dao.ms;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.db.dao.Dao;
import jp.co.cytenex.traxcore.db.domain.ms.GenreMs;

public class GenreMsDao extends Dao {

  private static final Logger log = new Logger(GenreMsDao.class.getSimpleName(), true);

  /**
   * Columns for member queries; getGenreMedia reads the _ID column from cursors built with this
   * array.
   */
  public static String[] mMSGenresMembersProjection
          = {
          MediaStore.Audio.Genres.Members._ID,
          MediaStore.Audio.Genres.Members.TITLE };

  public static String[] mMSGenreProjection
          = {
          MediaStore.Audio.Genres._ID,
          MediaStore.Audio.Genres.NAME };

  /**
   * The cursor is never moved; getCount alone decides, so a null cursor or zero rows gives false.
   */
  public static boolean existsGenreMedia(final ContentResolver resolver,
                                         final long genreId,
                                         final long mediaId) {
    Cursor cursor = null;
    try {
      cursor = loadMSGenresMembersCursor(resolver, genreId, mediaId);

      if (cursor != null) {
        return cursor.getCount() > 0;
      } else {
        return false;
      }
    } finally {
      closeCursor(cursor);
    }
  }

  public static GenreMs[] getAllGenres(final ContentResolver resolver) {
    Cursor cursor = null;
    // Stays an empty array when loadAllGenres returns null, meaning no genres.
    GenreMs[] result = new GenreMs[0];

    try {
      cursor = loadAllGenres(resolver);

      if (cursor != null) {

        // Column indexes are resolved once and reused for every row.
        GenreMs.GenreMsIndexes indexes
                = new GenreMs.GenreMsIndexes(cursor);
        // Sized from getCount before the loop. The do-while reads the current row first because
        // loadAllGenres has already moved the cursor to the first row, so each row fills exactly
        // one slot.
        result = new GenreMs[cursor.getCount()];
        int i = 0;

        do {
          long id = GenreMs.getId(cursor, indexes);
          String name = GenreMs.getGenre(cursor, indexes);
          log.d(id + " " + name);
          result[i] = new GenreMs(id, name);
          i++;
        } while (cursor.moveToNext());

      }

    } finally {
      closeCursor(cursor);
    }

    return result;
  }

  public static long[] getGenreMedia(final ContentResolver resolver,
                                     final long genreId) {
    Cursor cursor = null;
    long[] result;

    try {
      cursor = loadGenreMedia(resolver, genreId);
      // loadGenreMedia returns an unpositioned cursor, so it is moved here before the do-while
      // reads the first row.
      cursor = moveToFirst(cursor);

      if (cursor == null) {
        // A genre with no members, or a failed query, yields an empty array rather than null.
        return new long[] {};
      }

      result = new long[cursor.getCount()];
      int i = 0;

      do {
        result[i] = cursor.getLong(
                cursor.getColumnIndex(MediaStore.Audio.Genres.Members._ID));
        i++;
      } while (cursor.moveToNext());

    } finally {
      closeCursor(cursor);
    }

    return result;
  }

  public static Cursor loadAllGenres(
          final ContentResolver resolver) {

    Cursor cursor
            = resolver.query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
            mMSGenreProjection, null,
            null,
            MediaStore.Audio.Genres._ID + " ASC");

    // Returns the cursor on its first row, or null when there are no rows; this is the form that
    // getAllGenres' loop expects.
    return moveToFirst(cursor);

  }

  public static Cursor loadGenreMedia(
          final ContentResolver resolver,
          final long genreId) {

    Uri mediaUri
            = MediaStore.Audio.Genres.Members
            .getContentUri("external", genreId);

    // Returned unpositioned and open; the caller must move and close it.
    return resolver.query(mediaUri,
            mMSGenresMembersProjection, null, null,
            MediaStore.Audio.Genres.Members._ID + " ASC");

  }


  public static Cursor loadMSGenresMembersCursor(
          final ContentResolver resolver,
          final long genreId,
          final long mediaId) {

    Uri mediaUri
            = MediaStore.Audio.Genres.Members
            .getContentUri("external", genreId);

    // The selection narrows the genre's members to the one whose _ID equals mediaId.
    return resolver.query(mediaUri,
            mMSGenresMembersProjection,
            MediaStore.Audio.Genres.Members._ID + "=?",
            new String[] { String.valueOf(mediaId) },
            MediaStore.Audio.Genres.Members._ID + " ASC");

  }
}
