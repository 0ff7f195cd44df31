/*
 * Builds a CursorLoader for the podcast media of one album, read through the read-only media URI
 * and ordered by track number.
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

public class PodcastMediaDao extends Dao {

	public static Loader<Cursor> getCursorLoader(Context context, Album album, MediaDao.MediaProjection projection){
		// album_id=? is wrapped by SqlHelper.inPodcasts and bound to the album's id, so album and
		// projection must both be non-null.
		CursorLoader loader = new CursorLoader(
				context,
				DbUtils.convertToReadOnlyUri(MediaStore.CONTENT_URI),
				projection.getProjectionStringArray(),
				SqlHelper.inPodcasts("album_id=?"),
				new String[]{String.valueOf(album.getId())} ,
				"track ASC");
		return loader;
	}

}
