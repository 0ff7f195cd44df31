/*
 * Builds a CursorLoader over the read-only media URI for the tracks of one album within
 * SqlHelper.inAudiobooks.
 */
package jp.co.cytenex.traxcore.db.dao;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import jp.co.cytenex.traxcore.db.DbUtils;
import jp.co.cytenex.traxcore.db.SqlHelper;
import jp.co.cytenex.traxcore.db.domain.Album;
import jp.co.cytenex.traxcore.db.store.MediaStore;

public class AudiobookMediaDao extends Dao {

    public static Loader<Cursor> getCursorLoader(Context context, Album album, MediaDao.MediaProjection projection) {
        // Tracks come back ordered by their track column ascending, and the album id is passed as
        // a string argument for the album_id=? placeholder.
        final String SORT_ORDER = "track ASC";

        return new CursorLoader(context,
                DbUtils.convertToReadOnlyUri(MediaStore.CONTENT_URI),
                projection.getProjectionStringArray(),
                SqlHelper.inAudiobooks("album_id=?"),
                new String[]{String.valueOf(album.getId())},
                SORT_ORDER
        );
    }
}
