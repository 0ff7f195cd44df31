package jp.co.cytenex.traxcore.sync.ms;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.db.DbUtils;
import jp.co.cytenex.traxcore.db.FixedCursorJoiner;
import jp.co.cytenex.traxcore.db.dao.ArtistDao;
import jp.co.cytenex.traxcore.db.dao.Dao;
import jp.co.cytenex.traxcore.db.dao.MediaArtistsDao;
import jp.co.cytenex.traxcore.db.dao.ThumbnailDao;
import jp.co.cytenex.traxcore.db.dao.VideoDao;
import jp.co.cytenex.traxcore.db.dao.ms.VideoMsDao;
import jp.co.cytenex.traxcore.db.domain.Artist;
import jp.co.cytenex.traxcore.db.domain.Thumbnail;
import jp.co.cytenex.traxcore.db.domain.Video;
import jp.co.cytenex.traxcore.db.domain.ms.VideoMs;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.player.video.utils.VideoUtils;
import jp.co.cytenex.traxcore.storage.StorageUtils;
import jp.co.cytenex.traxcore.sync.SyncMediaHelper;

/**
 * Reconciles the app's video table with the media store by joining both tables on the media store
 * id and handling each row that is only on one side or on both.
 */
public class VideoSync {

	private final Logger log = new Logger(VideoSync.class.getSimpleName(), true);

	private final Context context;

	private final ContentResolver contentResolver;

	private final ThumbnailSync thumbnailSync;

	private final MediaArtistsDao mMediaArtistsDao;

	/**
	 * Both cursors and their index holders are set by sync() and read by the per-row handlers, so
	 * those handlers are valid only while the join loop runs.
	 */
	private Cursor videoMsCursor;

	private Cursor videoCursor;

	private Video.VideoIndexes videoIndexes;

	private VideoMs.VideoIndexes videoMsIndexes;

	public VideoSync(Context c, ContentResolver cr) {
		context = c;
		contentResolver = cr;
		thumbnailSync = new ThumbnailSync(c, cr);
		mMediaArtistsDao = new MediaArtistsDao();
	}

	/**
	 * This method is called when video exists both in the MediaMonkey database
	 * and in the media store.
	 */
	private void inBothDatabases() {
		log.i("Video in both database.");

		VideoMs videoMs = new VideoMs(videoMsCursor, videoMsIndexes);
		Video video = new Video(videoCursor, videoIndexes);

		// Take the duration from the media store when our own value is missing.
		if (video.getDuration() <= 0 && videoMs.getDuration() > 0) {
			ContentValues values = new ContentValues();
			values.put("duration", videoMs.getDuration());
			// Store the media store modification date as the last sync date.
			values.put("date_sync_mediastore", videoMs.getDateModified());
			VideoDao.update(contentResolver, video.getId(), values);
		}
	}

	/**
	 * This method is called when video exists in the MediaMonkey database but not Media Store.
	 */
	private void inMediaMonkeyOnly() {
		log.i("Video in MediaMonkey database only.");

		Video video = new Video(videoCursor, videoIndexes);

		// Delete the video and its thumbnail only if the file no longer exists
		if (!StorageUtils.mediaFileExists(DbUtils.appendStorageToPath(video.getData()))) {
			Dao.begin(context);
			try {
				VideoDao.delete(contentResolver, video.getId());
				thumbnailSync.deleteCreatedThumbnailIfExist(video.getId());
			} finally {
				// Commit runs in the finally block, so a failure after the delete still commits
				// whatever was already done before the transaction ends.
				Dao.commit(context);
				Dao.endTransaction(context);
			}
		}
	}

	/**
	 * This method is called when video exists in the MediaStore but not in the MediaMonkeyDatabase.
	 */
	private void inMediaStoreOnly() {
		log.i("Video in MediaStore database only.");

		VideoMs videoMs = new VideoMs(videoMsCursor, videoMsIndexes);

		// This path serves both for the existence check and for the lookup below, so both use the
		// same path form.
		String cleanPath = videoMs.getCanonicalData();
		if (StorageUtils.mediaFileExists(cleanPath)) {

			Dao.begin(context);
			try {
				// Look up an existing video by path; update it if found, insert it otherwise
				Video video = VideoDao.loadMedia(context, cleanPath);
				// A row with this path but without a matching media store id lands here, and it is
				// relinked through _ms_id rather than inserted a second time.
				if (video == null) {
					// Create the video and add it to the database
					video = new Video();
					video.fill(videoMs);

					Uri uri = VideoDao.insert(contentResolver, video.toContentValues());
					Long id = DbUtils.getUsualIdFromUri(uri);

					// A row without an id could not be linked to artists, so the transaction stops
					// here.
					if (id == null) {
						throw new SQLException("Cannot get id from inserted Video.");
					}

					video.setId(id);

					if (videoMs.getDuration() > 0) {
						video.setDuration(videoMs.getDuration());
					}

					/* insert or get artist */
					List<Artist> artists = new ArrayList<Artist>();

					// An empty or null artist string is filed under the unknown artist rather than
					// under an artist with an empty name.
					if (video.getArtists() == null || video.getArtists().equals("")) {
						SyncMediaHelper.addUnknownArtist(context, artists, MediaStore.ItemType.VIDEO);
					} else {
						artists.add(new Artist(video.getArtists(), MediaStore.ItemType.VIDEO));
						artists = ArtistDao.loadOrInsert(context, artists);
					}

					/* link the artists to the video */
					mMediaArtistsDao.addAll(context, video, artists);
				} else {

					// Only update the media store id, the sync date and a missing duration
					ContentValues values = new ContentValues();
					values.put("_ms_id", videoMs.getId());
					values.put("date_sync_mediastore", videoMs.getDateModified());
					if (video.getDuration() <= 0 && videoMs.getDuration() > 0) {
						values.put("duration", videoMs.getDuration());
					}
					VideoDao.update(contentResolver, video.getId(), values);
				}

				log.d("video commit");

			} finally {
				// Commit runs even when an exception is thrown, so a partial insert stays
				// committed; the exception still reaches sync().
				Dao.commit(context);
				Dao.endTransaction(context);
			}
		}
	}

	/**
	 * Inserts one video built from the media store row and syncs its thumbnail using the new row
	 * id; it throws SQLException when the insert yields no id.
	 */
	private static Video insertVideo(ContentResolver cr, ThumbnailSync thumbnailSync, VideoMs videoMs) {
		// Create the video and add it to the database
		Video video = new Video();
		video.fill(videoMs);

		Uri uri = VideoDao.insert(cr, video.toContentValues());
		Long id = DbUtils.getUsualIdFromUri(uri);

		if (id == null) {
			throw new SQLException("Cannot get id from inserted Video.");
		}

		// Now the thumbnail.
		thumbnailSync.sync(videoMs.getId(), id);
		video.setId(id);

		return video;
	}

	/**
	 * Inserts one media store video with its artists, outside the full reconciliation; returns
	 * null when videoMs is null.
	 */
	public static Video sync(Context context, ContentResolver contentResolver, VideoMs videoMs) {
		if (videoMs == null) {
			return null;
		}

		Video video = insertVideo(contentResolver, new ThumbnailSync(null, contentResolver), videoMs);
		if (video == null) {
			return null;
		}

		/* insert or get artist */
		List<Artist> artists = new ArrayList<Artist>();
		if (video.getArtists() != null && !video.getArtists().equals("")) {
			artists.add(new Artist(video.getArtists(), MediaStore.ItemType.VIDEO));
		}
		artists = SyncMediaHelper.checkOrAddUnknownArtist(context, artists, video.getType());
		artists = ArtistDao.loadOrInsert(context, artists);

		/* link the artists to the video */
		MediaArtistsDao mediaArtistsDao = new MediaArtistsDao();
		mediaArtistsDao.update(context, video, artists);

		return video;
	}

	public void createAndPersistThumbnail(Video video) {
		log.w("Cant get thumbanail from media store, try create one.");
		Thumbnail thumbnail = VideoUtils.createThumbnail(context, video);
		if (null != thumbnail) {
			log.i("Own thumbnail created");
			log.d("insert thumbnail to database");
			ThumbnailDao.insert(contentResolver, thumbnail.toContentValues());
		} else {
			log.w("Unsupported format");
		}

	}

	public void sync() {
		// Elapsed time is cast to int, so the measured duration is only meant for the log line.
		int start = (int) SystemClock.elapsedRealtime();
		log.d("video synchronization start");

		try {
			// If either load throws, the catch logs it and nothing is synced; the finally block
			// still closes whichever cursor was opened.
			videoMsCursor = VideoMsDao.loadAllOrThrow(contentResolver);
			videoCursor = VideoDao.loadAllOrThrow(contentResolver);

			if (videoMsCursor != null || videoCursor != null) {

				/* create indexes */
				if (null != videoMsCursor) {
					videoMsIndexes = new VideoMs.VideoIndexes(videoMsCursor);
				}

				if (null != videoCursor) {
					videoIndexes = new Video.VideoIndexes(videoCursor, VideoDao.VideoProjection.EVERYTHING_PROJECTION);
				}

				// Video rows key on _ms_id and media store rows on _id; LEFT means a row exists
				// only in the app table, RIGHT only in the media store.
				final FixedCursorJoiner joiner = new FixedCursorJoiner(videoCursor, new String[]{"_ms_id"}, videoMsCursor, new String[]{"_id"});
				for (FixedCursorJoiner.Result result : joiner) {
					switch (result) {
						case LEFT:
							// handle case where a row in cursorA is unique
							inMediaMonkeyOnly();
							break;
						case RIGHT:
							// handle case where a row in cursorB is unique
							inMediaStoreOnly();
							break;
						case BOTH:
							// handle case where a row with the same key is in both cursors
							inBothDatabases();
							break;
					}
				}

			} else {
				log.d("Video synchronization skipped");
				return;
			}
		} catch (Exception e) {
			log.e(Log.getStackTraceString(e));
		} finally {
			Dao.closeCursor(videoMsCursor);
			Dao.closeCursor(videoCursor);
		}

		int videoSyncTime = (int) SystemClock.elapsedRealtime() - start;
		log.d("video synchronization end in time " + videoSyncTime);
	}
}
