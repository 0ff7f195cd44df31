/*
 * Builds a CursorLoader over the read-only albums URI, restricted by SqlHelper.inAudiobooks(null),
 * with the caller's AlbumProjection choosing the columns and no selection arguments or sort order.
 */
package jp.co.cytenex.traxcore.db.dao;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import jp.co.cytenex.traxcore.db.DbUtils;
import jp.co.cytenex.traxcore.db.SqlHelper;
import jp.co.cytenex.traxcore.db.store.AlbumsStore;

public class AudiobookDao extends Dao {

    public static Loader<Cursor> getCursorLoader(Context context, AlbumDao.AlbumProjection projection) {
        return new CursorLoader(context,
                DbUtils.convertToReadOnlyUri(AlbumsStore.CONTENT_URI),
                projection.getProjectionStringArray(),
                SqlHelper.inAudiobooks(null),
                null,
                null
        );
    }
}
