/*
 * Adds media ids to a playlist: it loads the playlist with STORES_SYNC_PROJECTION, then inserts
 * the ids through a PlaylistItemsAsyncDao inside a Dao transaction.
 */
package jp.co.cytenex.traxcore.db.utils;

import android.content.Context;

import jp.co.cytenex.traxcore.db.dao.Dao;
import jp.co.cytenex.traxcore.db.dao.PlaylistDao;
import jp.co.cytenex.traxcore.db.dao.PlaylistItemsDao;
import jp.co.cytenex.traxcore.db.dao.async.PlaylistItemsAsyncDao;
import jp.co.cytenex.traxcore.db.domain.Playlist;

public class PlaylistHelper {

    public static void addToPlaylist(long playlistId, long[] mediaIds, Context context) {
        Playlist playlist = PlaylistDao.load(context, playlistId, PlaylistDao.PlaylistProjection.STORES_SYNC_PROJECTION);
        final PlaylistItemsDao dao = new PlaylistItemsAsyncDao();
        Dao.begin(context);
        try {
            dao.insert(context, playlist, mediaIds, true);
        } finally {
            // Commit and endTransaction run in finally, so the transaction begun above is ended
            // even when insert throws.
            Dao.commit(context);
            Dao.endTransaction(context);
        }
    }
}
