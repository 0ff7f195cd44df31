/*
 * Builds a CursorLoader over the albums table, limited by SqlHelper.inPodcasts to podcast entries
 * and read through the read-only form of the store URI.
 */
package jp.co.cytenex.traxcore.db.dao;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import jp.co.cytenex.traxcore.db.DbUtils;
import jp.co.cytenex.traxcore.db.SqlHelper;
import jp.co.cytenex.traxcore.db.store.AlbumsStore;

public class PodcastDao extends Dao {

	/**
	 * projection is dereferenced, so it must not be null; no sort order is requested.
	 */
	public static Loader<Cursor> getCursorLoader(Context context, AlbumDao.AlbumProjection projection){
		CursorLoader loader = new CursorLoader(
				context,
				DbUtils.convertToReadOnlyUri(AlbumsStore.CONTENT_URI),
				projection.getProjectionStringArray(),
				SqlHelper.inPodcasts(null),
				null,
				null);
		return loader;
	}

}
