/*
 * Creates, reads, updates and deletes rows in the Android MediaStore Playlists table on the
 * external volume. Rows are keyed by _ID, or by the DATA column for loadByFilename. insert writes
 * PlaylistMs.toContentValues() and copies the new row id from the returned URI back into the same
 * object, and update and setModifiedTime then use that id in their _ID selection. exists and
 * loadByFilename are the only readers, and both close their cursors before returning.
 */
package jp.co.cytenex.traxcore.db.dao.ms;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import jp.co.cytenex.traxcore.db.dao.Dao;
import jp.co.cytenex.traxcore.db.domain.ms.PlaylistMs;

public class PlaylistMsDao extends Dao {

  /**
   * SYNC_PROJECTION and EVERYTHING_PROJECTION list the same five columns, while ID_PROJECTION
   * holds only _ID for exists. check maps null to EVERYTHING_PROJECTION.
   */
  public enum PlaylistMsProjection implements IDatabaseProjection {
    EVERYTHING_PROJECTION,
    SYNC_PROJECTION,
    ID_PROJECTION;

    public static PlaylistMsProjection check(PlaylistMsProjection p) {
      if (p == null) {
        p = EVERYTHING_PROJECTION;
      }
      return p;
    }

    @Override
    public String[] getProjectionStringArray() {
      switch(this) {
        case SYNC_PROJECTION:
          final String[] s = {
              MediaStore.Audio.Playlists._ID,
              MediaStore.Audio.Playlists.NAME,
              MediaStore.Audio.Playlists.DATA,
              MediaStore.Audio.Playlists.DATE_ADDED,
              MediaStore.Audio.Playlists.DATE_MODIFIED
          };
          return s;
        case ID_PROJECTION:
            return new String[] {
              MediaStore.Audio.Playlists._ID
            };
        case EVERYTHING_PROJECTION:
          String e[] = new String[] {
              MediaStore.Audio.Playlists._ID,
              MediaStore.Audio.Playlists.NAME,
              MediaStore.Audio.Playlists.DATA,
              MediaStore.Audio.Playlists.DATE_ADDED,
              MediaStore.Audio.Playlists.DATE_MODIFIED
          };
          return e;
      }
      return null;
    }
  }

  /**
   * Returns the number of deleted rows, which is 0 when no playlist has that id.
   */
  public static int delete(Context context,
                           long id) {
    return context.getContentResolver()
        .delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
            MediaStore.Audio.Playlists._ID + "=?",
            new String[] { id + "" });
  }

  public static boolean exists(final Context context,
                               final Long id) {
    Cursor cursor =
        context.getContentResolver()
            .query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                PlaylistMsProjection.ID_PROJECTION.getProjectionStringArray(),
                MediaStore.Audio.Playlists._ID + "=?",
                new String[]{ id + "" }, null);
    boolean toReturn = true;
    if (cursor != null) {
      try {
        // moveToFirst returning false means no row matched the id.
        boolean empty = cursor.moveToFirst() == false;
        if (empty) {
          toReturn = false;
        }
      } finally {
        closeCursor(cursor);
      }
    } else {
      // A null cursor from the provider also counts as not existing.
      toReturn = false;
    }
    return toReturn;
  }

  public static PlaylistMs insert(Context context,
                                  PlaylistMs playlistMs) {
    Uri uri = context.getContentResolver()
        .insert(
            MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                playlistMs.toContentValues());
    if (uri != null) {
      // The new row id is the last URI segment; for example, .../playlists/15 gives 15. The same
      // object is mutated and returned. Long.valueOf throws NumberFormatException if the segment
      // is not numeric.
      playlistMs.setId(Long.valueOf(uri.getLastPathSegment()));
      return playlistMs;
    }
    // When the provider returns no URI, the result is null and playlistMs keeps its previous id.
    return null;
  }

  public static PlaylistMs loadByFilename(ContentResolver resolver,
                                          String filename) {
    // The indexes below must be built from this same projection.
    PlaylistMsProjection projection = PlaylistMsProjection.SYNC_PROJECTION;
    Cursor cursor = null;
    try {
      cursor = loadCursorByFilename(resolver, filename, projection);

      // No playlist row has this DATA path.
      if (cursor == null) {
        return null;
      }

      PlaylistMs.PlaylistMsIndexes indexes
              = new PlaylistMs.PlaylistMsIndexes(cursor, projection);

      // Built from the first row, which has the lowest _ID because of the ascending sort, before
      // the finally block closes the cursor.
      return new PlaylistMs(cursor, indexes);

    } finally {
      closeCursor(cursor);
    }
  }

  private static Cursor loadCursorByFilename(ContentResolver resolver,
                                             String filename,
                                             PlaylistMsProjection projection) {
    Cursor cursor = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
            projection.getProjectionStringArray(),
            MediaStore.Audio.Playlists.DATA + "=?",
            new String[]{ filename }, MediaStore.Audio.Playlists._ID + " ASC");
    // Matches DATA exactly, sorted by ascending _ID, so when paths are duplicated the lowest id
    // comes first; returns null when there are no rows.
    return moveToFirst(cursor);
  }

  /**
   * Writes only DATE_MODIFIED, taken from the object, to the row with the object's id; that id
   * must already be set, for example by insert. Returns the number of rows updated.
   */
  public static int setModifiedTime(Context context,
                                    PlaylistMs playlistMs) {
    ContentValues values = new ContentValues();
    values.put(MediaStore.Audio.Playlists.DATE_MODIFIED,
        playlistMs.getDateModified());
    return context.getContentResolver()
        .update(
            MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
            values,
            MediaStore.Audio.Playlists._ID + "=?",
            new String[]{ playlistMs.getId() + "" });
  }

  /**
   * Overwrites every column that toContentValues supplies on the row with the object's id; returns
   * the number of rows updated.
   */
  public static int update(final Context context,
                           final PlaylistMs playlistMs) {
    ContentValues values = playlistMs.toContentValues();
    return context.getContentResolver()
        .update(
            MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
            values,
            MediaStore.Audio.Playlists._ID + "=?",
            new String[]{ playlistMs.getId() + "" });
  }

}
