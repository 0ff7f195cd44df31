/*
 * Reads, inserts, updates and deletes video rows kept in the shared media store, limiting queries
 * to videos with SqlHelper.inVideo. Single-item reads go through getMediaUnsafe, which builds a
 * Video from a positioned cursor and closes it. getMedia and loadMedia(Context, String) run that
 * step through loadInDbThread. insert targets the media store URI, while update and the
 * resolver-based delete use VideoMediaStore item URIs keyed by _ms_id.
 */
package jp.co.cytenex.traxcore.db.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import jp.co.cytenex.traxcore.DialogUtils;
import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.db.SqlHelper;
import jp.co.cytenex.traxcore.db.TransactionManager;
import jp.co.cytenex.traxcore.db.domain.Video;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.db.store.VideoMediaStore;

public class VideoDao extends Dao {
	private static final Logger log = new Logger(VideoDao.class.getSimpleName(), true);
	
	public static int delete(ContentResolver resolver, long videoMsId) {
		return resolver.delete(VideoMediaStore.getItemContentUri(videoMsId), null, null);
	}
	
	public static void delete(final Context context, final long[] videoIds, final OnPostDeleteCallback callback) {
		// The plural text is chosen only for two or more ids: three ids give
		// videos_will_be_deleted, while one id, or an empty array, gives the singular text.
		int confirmTextId = (videoIds.length > 1) ? R.string.videos_will_be_deleted : R.string.video_will_be_deleted;
		DialogUtils.deleteDialog(context, confirmTextId, videoIds, callback, new DialogUtils.DeleteItemCallback<Long>() {
			@Override
			public int delete(Context context, Long item) {
				// Each confirmed id is deleted through the media store item URI, not
				// VideoMediaStore, and the row count is returned to DialogUtils.
				return context.getContentResolver().delete(MediaStore.getItemContentUri(item), null, null);
			}
		});
	}

	public static Video getMedia(final ContentResolver contentResolver, final long id) {
		// Passes a null Context to loadInDbThread, unlike loadMedia(Context, String).
		return loadInDbThread(null, new TransactionManager.TransactionCallback<Video>() {
			@Override
			public Video run() {
				return getMediaUnsafe(contentResolver, id);
			}}
		);
	}

	private static Video getMediaUnsafe(ContentResolver contentResolver, long id) {
		Cursor cursor = null;
		try {
			cursor = loadMedia(contentResolver, id);
			if (cursor == null) {
				return null;
			}
			return new Video(cursor);
		} finally {
			closeCursor(cursor);
		}
	}

	/**
	 * Looks a video up by its _data path rather than by id, and handles the cursor the same way as
	 * the id overload.
	 */
	private static Video getMediaUnsafe(Context context, String path) {
		Cursor cursor = null;
		try {
			cursor = loadCursor(context, path);
			if (cursor == null) {
				return null;
			}
			return new Video(cursor);
		} finally {
			closeCursor(cursor);
		}
	}

	public static Uri insert(ContentResolver contentResolver, ContentValues videoValues) {
		return contentResolver.insert(MediaStore.CONTENT_URI, videoValues);
	}

	public static Cursor loadAll(ContentResolver contentResolver) {
		Cursor cursor = loadCursorAll(contentResolver);
		return moveToFirst(cursor);
	}
	
	@Deprecated
	public static Cursor loadAllOrThrow(ContentResolver contentResolver) {
		// Runs the same query as loadAll, but the cursor is handed to synchroInit with the logger
		// and the media table name instead of being positioned.
		Cursor cursor = loadCursorAll(contentResolver);
		synchroInit(cursor, log, "media");
		return cursor;
	}
	
	public static Cursor loadCursor(Context context, String path) {
		
		ContentResolver resolver = context.getContentResolver();
		// check on a non-null constant returns it unchanged, so this query and the others fetch
		// every column of EVERYTHING_PROJECTION.
		Cursor cursor = resolver.query(
			MediaStore.CONTENT_URI,
			VideoProjection.check(VideoProjection.EVERYTHING_PROJECTION).getProjectionStringArray(),
			SqlHelper.inVideo("_data=?"),
			new String[] { path },
			null);
		return moveToFirst(cursor);
	}

	public static Cursor loadCursorAll(ContentResolver contentResolver) {
		// Returned unpositioned and ordered by _ms_id ascending; loadAll adds the moveToFirst
		// step.
		Cursor cursor = contentResolver.query(
			MediaStore.CONTENT_URI,
			VideoProjection.check(VideoProjection.EVERYTHING_PROJECTION).getProjectionStringArray(),
			SqlHelper.inVideo(null),
			null,
			"_ms_id ASC");
		return cursor;
	}

	public static Cursor loadMedia(ContentResolver contentResolver, long id) {
		// The item URI picks one row, and inVideo also requires it to be a video, so a non-video
		// id leaves no row.
		return moveToFirst(contentResolver.query(
			MediaStore.getItemContentUri(id),
			VideoProjection.check(VideoProjection.EVERYTHING_PROJECTION).getProjectionStringArray(),
			SqlHelper.inVideo(null),
			null,
			null));
	}

	public static Video loadMedia(final Context context, final String path) {
		return loadInDbThread(context, new TransactionManager.TransactionCallback<Video>() {
			@Override
			public Video run() {
				return getMediaUnsafe(context, path);
			}}
		);
	}
	
	public static int update(ContentResolver contentResolver, long videoMsId, ContentValues videoValues) {
		return contentResolver.update(VideoMediaStore.getItemContentUri(videoMsId), videoValues, null, null);
	}
	
	public enum VideoProjection implements IDatabaseProjection {
		EVERYTHING_PROJECTION,
		LIST_PROJECTION,
		;

		public static VideoProjection check(VideoProjection projection) {
			if (projection == null) {
				return EVERYTHING_PROJECTION;
			}
			return projection;
		}

		/**
		 * Maps each constant to the MediaDao projection with the same role; null is reached only
		 * by a constant without a case.
		 */
		public MediaDao.MediaProjection getMediaProjection() {
			switch (this) {
				case LIST_PROJECTION:
					return MediaDao.MediaProjection.VIDEO_LIST_PROJECTION;
				case EVERYTHING_PROJECTION:
					return MediaDao.MediaProjection.EVERYTHING_PROJECTION;
			default:
				return null;
			}
		}

		@Override
		public String[] getProjectionStringArray() {
			switch (this) {
				case LIST_PROJECTION:
					// Delegating means the list columns always match MediaDao's
					// VIDEO_LIST_PROJECTION.
					return getMediaProjection().getProjectionStringArray();
				case EVERYTHING_PROJECTION:
					return new String[] {
						"_id",
						"title",
						"_data",
						"album",
						"album_id",
						"artists",
						"track",
						"year",
						"_ms_id",

						"duration",
						"bookmark",
						"playcount",
						"type",
						"volume_leveling",
						"album_art",

						"rating",
						"lyrics",

						"resolution",
						"date_release",
						"language",
						"mime_type",
					};
				default:
					return null;
			}
		}
	}
}
