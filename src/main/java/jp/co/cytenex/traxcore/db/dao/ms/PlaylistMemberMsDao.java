/*
 * Reads and writes the members of one Android MediaStore playlist through the Playlists.Members
 * content URI on the external volume. insert adds one audio id with a play order, and insertAll
 * adds a list with orders 0, 1, 2 and so on. deleteAll removes every member. getIds reads the
 * audio ids back through PlaylistMemberMs with SYNC_PROJECTION, in whatever order the provider
 * returns them, since no sort order is given. The getIds overloads that take a Playlist or a
 * PlaylistMs return null for a null playlist, while the id form returns an empty list when no rows
 * come back.
 */
package jp.co.cytenex.traxcore.db.dao.ms;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.db.dao.Dao;
import jp.co.cytenex.traxcore.db.dao.MediaDao;
import jp.co.cytenex.traxcore.db.domain.Media;
import jp.co.cytenex.traxcore.db.domain.Playlist;
import jp.co.cytenex.traxcore.db.domain.ms.PlaylistMemberMs;
import jp.co.cytenex.traxcore.db.domain.ms.PlaylistMs;

public class PlaylistMemberMsDao extends Dao {

  private static final Logger log = new Logger(PlaylistMemberMsDao.class.getSimpleName(), true);


  /**
   * SYNC_PROJECTION carries only the audio id and play order that getIds reads. check maps null to
   * EVERYTHING_PROJECTION, which loadCursor relies on.
   */
  public enum PlaylistMemberMsProjection implements IDatabaseProjection {
    EVERYTHING_PROJECTION,
    SYNC_PROJECTION;

    public static PlaylistMemberMsProjection check(PlaylistMemberMsProjection p) {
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
              MediaStore.Audio.Playlists.Members.AUDIO_ID,
              MediaStore.Audio.Playlists.Members.PLAY_ORDER
          };
          return s;
        case EVERYTHING_PROJECTION:
          // Holds PLAY_ORDER twice and the member row _ID column; the cursor column order follows
          // this array exactly.
          String e[] = new String[] {
              MediaStore.Audio.Playlists.Members.AUDIO_ID,
              MediaStore.Audio.Playlists.Members._ID,
              MediaStore.Audio.Playlists.Members.PLAY_ORDER,
              MediaStore.Audio.Playlists.Members.PLAYLIST_ID,
              MediaStore.Audio.Playlists.Members.PLAY_ORDER
          };
          return e;
      }
      return null;
    }

    /**
     * Both constants give MediaMsDao's full column set; null is returned only for a constant
     * without a case.
     */
    public MediaMsDao.MediaMsProjection getMemberProjection() {
      switch(this) {
        case SYNC_PROJECTION:
        case EVERYTHING_PROJECTION:
          return MediaMsDao.MediaMsProjection.EVERYTHING_PROJECTION;
      }
      return null;
    }
  }



  /**
   * The null selection deletes every member row under the playlist's members URI; returns the
   * number of rows deleted.
   */
  public static int deleteAll(final Context context,
                              final long playlistId) {
    return context.getContentResolver()
        .delete(MediaStore.Audio.Playlists.Members
                .getContentUri("external", playlistId),
            null, null);
  }

  public static int deleteAll(final Context context,
                              final PlaylistMs playlist) {
    return deleteAll(context, playlist.getId().longValue());
  }

  public static List<Long> getIds(final Context context,
                                  final Long playlistId) {
    PlaylistMemberMsProjection projection
        = PlaylistMemberMsProjection.SYNC_PROJECTION;
    List<Long> ids = new ArrayList<>();

    // The cursor is already on its first row or is null, so the do-while reads the first row
    // before advancing.
    Cursor cursor = loadCursor(context, playlistId, projection);

    try {

      if (cursor != null) {

        PlaylistMemberMs.PlaylistMemberMsIndexes indexes
            = new PlaylistMemberMs.PlaylistMemberMsIndexes(cursor, projection);

        do {
          Long id = PlaylistMemberMs.getAudioId(cursor, indexes);
          ids.add(id);
        } while (cursor.moveToNext());

      }

    } finally {
      closeCursor(cursor);
    }
    return ids;
  }

  public static List<Long> getIds(final Context context,
                                  final Playlist playlist) {
    if (playlist == null) {
      log.e("Playlist is null. Cannot load member ids");
      // Null here tells a missing playlist apart from a playlist with no members, which yields an
      // empty list.
      return null;
    }
    return getIds(context, playlist.getMsId());
  }

  public static List<Long> getIds(final Context context,
                                  final PlaylistMs playlist) {
    if (playlist == null) {
      log.e("MS playlist is null. Cannot load member ids");
      return null;
    }
    return getIds(context, playlist.getId());
  }

  public static Uri insert(final Context context,
                           final long playlistId,
                           final long id,
                           final int playOrder) {
    ContentValues values = new ContentValues();
    // Only the audio id and play order are stored; the playlist is chosen by the URI, not by a
    // column.
    values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, id);
    values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, playOrder);
    // Returns the new member row's URI; ContentResolver.insert can return null if the provider
    // creates no row.
    return context.getContentResolver()
        .insert(MediaStore.Audio.Playlists.Members
            .getContentUri("external", playlistId), values);
  }

  public static void insertAll(final Context context,
                               final PlaylistMs playlist,
                               final List<Long> ids) {
    // Orders follow list position: ids [12, 5, 9] get play orders 0, 1 and 2. Each id is a
    // separate insert call.
    int order = 0;
    for (Long id : ids) {
      insert(context, playlist.getId(), id, order);
      order++;
    }
  }

  public static Cursor loadCursor(final Context context,
                                  final long playlistId,
                                  final PlaylistMemberMsProjection projection) {
    // No selection or sort order is given, so every member of the playlist is returned.
    Cursor cursor
        = context.getContentResolver()
        .query(MediaStore.Audio.Playlists.Members
                .getContentUri("external", playlistId),
            PlaylistMemberMsProjection.check(projection)
                .getProjectionStringArray(),
            null, null, null);
    return moveToFirst(cursor);
  }

  public static List<Media> loadMedia(final Context context,
                                      final List<Long> ids,
                                      final MediaDao.MediaProjection projection) {
    return null;
  }

}
