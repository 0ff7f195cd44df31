/*
 * Reads and writes thumbnail rows through a ContentResolver. Each getThumbnail variant wraps its
 * own query in a ThumbnailCallback. getThumbnailUnsafe runs that query, builds a Thumbnail from
 * the current row and closes the cursor, and the private getThumbnail runs that step through
 * loadInDbThread with no Context. insert, update and delete go straight to the resolver, using the
 * store URI or an item URI built from an _ms_id.
 */
package jp.co.cytenex.traxcore.db.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.db.DbUtils;
import jp.co.cytenex.traxcore.db.TransactionManager;
import jp.co.cytenex.traxcore.db.domain.Thumbnail;
import jp.co.cytenex.traxcore.db.store.ThumbnailsStore;

public class ThumbnailDao extends Dao {
	private static final Logger log = new Logger(VideoDao.class.getSimpleName(), true);

	/**
	 * Defers the query so the shared getThumbnailUnsafe can open and close the cursor whatever the
	 * lookup key is.
	 */
	public static abstract class ThumbnailCallback {
		public abstract Cursor loadMethod();
	}
	
	public static int delete(ContentResolver resolver, long videoMsId) {
		return resolver.delete(ThumbnailsStore.getItemContentUri(videoMsId), null, null);
	}
	
	public static Thumbnail getThumbnail(final ContentResolver contentResolver, final long id) {
		return getThumbnail(new ThumbnailCallback() {
			@Override
			public Cursor loadMethod() {
				return loadThumbnail(contentResolver, id);
			}}
		);
	}
	
	public static Thumbnail getThumbnail(final ContentResolver contentResolver, final String _data) {
		return getThumbnail(new ThumbnailCallback() {
			@Override
			public Cursor loadMethod() {
				return loadThumbnail(contentResolver, _data);
			}}
		);
	}

	private static Thumbnail getThumbnail(final ThumbnailCallback thumbnailCallback) {
		return loadInDbThread(null, new TransactionManager.TransactionCallback<Thumbnail>() {
			@Override
			public Thumbnail run() {
				return getThumbnailUnsafe(thumbnailCallback);
			}}
		);
	}
	
	public static Thumbnail getThumbnailByVideo(final ContentResolver contentResolver, final Long videoId) {
		return getThumbnail(new ThumbnailCallback() {
			@Override
			public Cursor loadMethod() {
				return loadByVideo(contentResolver, videoId);
			}}
		);
	}
	
	/**
	 * Unlike the other lookups, this calls getThumbnailUnsafe directly, without loadInDbThread,
	 * and reads through the read-only URI.
	 */
	public static Thumbnail getThumbnailByVideoReadOnly(final ContentResolver contentResolver, final Long videoId) {
		return getThumbnailUnsafe(new ThumbnailCallback() {
			@Override
			public Cursor loadMethod() {
				return loadByVideoReadOnly(contentResolver, videoId);
			}}
		);
	}

	private static Thumbnail getThumbnailUnsafe(ThumbnailCallback thumbnailCallback) {
		Cursor cursor = null;
		try {
			cursor = thumbnailCallback.loadMethod();
			// A null cursor means no matching row, so null is returned; otherwise only the row the
			// cursor is on is used.
			if (cursor == null) {
				return null;
			}
			return new Thumbnail(cursor);
		} finally {
			closeCursor(cursor);
		}
	}
	
	public static Uri insert(ContentResolver contentResolver, ContentValues thumbnailValues) {
		return contentResolver.insert(ThumbnailsStore.CONTENT_URI, thumbnailValues);
	}
	
	public static Cursor loadAll(ContentResolver contentResolver) {
		Cursor cursor = contentResolver.query(ThumbnailsStore.CONTENT_URI, null, null, null, null);
		return moveToFirst(cursor);
	}
	
	/**
	 * Results are sorted by _MS_ID ascending, so when a video has several thumbnails,
	 * getThumbnailByVideo builds its Thumbnail from the one with the lowest _MS_ID.
	 */
	public static Cursor loadByVideo(ContentResolver contentResolver, long videoId) {
		return moveToFirst(loadCursorByVideo(contentResolver, videoId));
	}

	@Deprecated
	public static Cursor loadByVideoOrThrow(ContentResolver contentResolver, long videoId) {
		// Unlike loadByVideo, the cursor is not positioned by moveToFirst but handed to
		// synchroInit with the logger and the table name.
		Cursor cursor = loadCursorByVideo(contentResolver, videoId);
		synchroInit(cursor, log, "thumbnails");
		return cursor;
	}
	
	public static Cursor loadByVideoReadOnly(ContentResolver contentResolver, long videoId) {
		return moveToFirst(loadCursorByVideoReadOnly(contentResolver, videoId));
	}
	
	/**
	 * This and loadCursorByVideoReadOnly return unpositioned cursors, and their public wrappers
	 * call moveToFirst on them.
	 */
	private static Cursor loadCursorByVideo(ContentResolver contentResolver, long videoId) {
		return contentResolver.query(
			ThumbnailsStore.CONTENT_URI,
			null,
			"video_id=?",
			new String[] { String.valueOf(videoId) },
			"_MS_ID ASC");
	}

	private static Cursor loadCursorByVideoReadOnly(ContentResolver contentResolver, long videoId) {
		return contentResolver.query(
			DbUtils.convertToReadOnlyUri(ThumbnailsStore.CONTENT_URI),
			null,
			"video_id=?",
			new String[] { String.valueOf(videoId) },
			"_MS_ID ASC");
	}
	
	public static Cursor loadThumbnail(ContentResolver contentResolver, long id) {
		return moveToFirst(contentResolver.query(
			ThumbnailsStore.CONTENT_URI,
			null,
			"_id=?",
			new String[] { String.valueOf(id) },
			null));
	}
	
	public static Cursor loadThumbnail(ContentResolver contentResolver, String data) {
		return moveToFirst(contentResolver.query(
			ThumbnailsStore.CONTENT_URI,
			null,
			"_data=?",
			new String[] { data },
			null));
	}
	
	public static int update(ContentResolver contentResolver, long msId, ContentValues thumbnailValues) {
		return contentResolver.update(ThumbnailsStore.getItemContentUri(msId), thumbnailValues, null, null);
	}
}
