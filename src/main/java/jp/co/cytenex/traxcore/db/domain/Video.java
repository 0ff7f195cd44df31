/*
 * Represents a video item as a Media subclass that adds a resolution, a language and a release
 * date. Rows arrive as a Cursor plus a VideoIndexes of column positions. initialize walks the
 * projection names, lets the inherited fillFromIndexes handle the shared columns, and fills the
 * three video fields itself. fill copies in a MediaStore record, and toContentValues turns the
 * object back into a row. Every constructor ends with init, which marks the item as a video.
 */
package jp.co.cytenex.traxcore.db.domain;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import jp.co.cytenex.traxcore.db.dao.MediaDao;
import jp.co.cytenex.traxcore.db.dao.VideoDao;
import jp.co.cytenex.traxcore.db.domain.ms.VideoMs;
import jp.co.cytenex.traxcore.db.store.MediaStore;

public class Video extends Media {
	/**
	 * Video-only values, null until a cursor column or setter supplies them; toContentValues
	 * writes them under LANGUAGE, RESOLUTION and DATE_RELEASE.
	 */
	private String resolution;
	private Long dateRelease;
	private String language;
	
	/**
	 * An empty video with only its type set; the other fields stay unset until setters or fill
	 * run.
	 */
	public Video() {
		init();
	}
	
	/**
	 * Reads the row at the cursor's current position using EVERYTHING_PROJECTION. That
	 * VideoIndexes constructor looks the three video columns up by name, so a cursor lacking one
	 * gives -1 for it.
	 */
	public Video(Cursor cursor) {
		initialize(cursor, new VideoIndexes(cursor, VideoDao.VideoProjection.EVERYTHING_PROJECTION));
		init();
	}
	
	/**
	 * Reads the current row through a plain media projection, so what gets filled depends on the
	 * names that projection lists.
	 */
	public Video(Cursor cursor, MediaDao.MediaProjection projection) {
		initialize(cursor, new VideoIndexes(cursor, projection));
		init();
	}
	
	/**
	 * Takes prebuilt indexes, so a caller reading many rows of one cursor can look the column
	 * positions up once and build one Video per row.
	 */
	public Video(Cursor cursor, VideoIndexes indexes) {
		initialize(cursor, indexes);
		init();
	}
	
	/**
	 * Handles one projection name. The inherited fillFromIndexes gets first pass at every name,
	 * and then the three video columns are matched here; any other name is left to the base alone.
	 */
	private void fillFromVideoIndexes(Cursor cursor, String name, VideoIndexes indexes) {
		fillFromIndexes(cursor, name, indexes);
		if (name.equals(VideoColumnNames.RESOLUTION)) {
			resolution = getResolution(cursor, indexes);
		}			
		else if (name.equals(VideoColumnNames.LANGUAGE)) {
			language = getLanguage(cursor, indexes);
		}
		else if (name.equals(VideoColumnNames.DATE_RELEASE)) {
			dateRelease = getDateRelease(cursor, indexes);
		}
	}
	
	public static long getDateRelease(Cursor cursor) {
		return getLong(cursor, VideoColumnNames.DATE_RELEASE);
	}
	
	/**
	 * Reads through a cached column position, while the one-argument forms above look the column
	 * up by name on each call.
	 */
	public static long getDateRelease(Cursor cursor, VideoIndexes indexes) {
		return getLong(cursor, indexes.dateRelease);
	}
	
	public static String getLanguage(Cursor cursor) {
		return getString(cursor, VideoColumnNames.LANGUAGE);
	}
	
	public static String getLanguage(Cursor cursor, VideoIndexes indexes) {
		return getString(cursor, indexes.language);
	}
	
	public static String getResolution(Cursor cursor) {
		return getString(cursor, VideoColumnNames.RESOLUTION);
	}
	
	public static String getResolution(Cursor cursor, VideoIndexes indexes) {
		return getString(cursor, indexes.resolution);
	}
	
	/**
	 * Runs after initialize in every cursor constructor, so the item type ends as VIDEO whatever
	 * the row filling set before.
	 */
	private void init() {
		mType = MediaStore.ItemType.VIDEO;
	}
	
	/**
	 * Null indexes make this a no-op that leaves only the type. Otherwise each name in the
	 * reported projection is filled in projection order.
	 */
	private void initialize(Cursor cursor, VideoIndexes indexes) {
		if (indexes == null)
			return;
		String [] projection = indexes.getProjection().getProjectionStringArray();			
		for (String name : projection) {
			fillFromVideoIndexes(cursor, name, indexes);
		}
	}
	
	/**
	 * Copies a MediaStore video record in. The canonical path becomes the data, the MediaStore id
	 * becomes the MS id, the date taken becomes the release date, and the date modified becomes
	 * the MediaStore sync time.
	 */
	public void fill(VideoMs media) {
		setAlbum(media.getAlbum());
		setArtists(media.getArtist());
		setBookmark(media.getBookmark());
		setData(media.getCanonicalData());
		setMediaStoreSyncTime(media.getDateModified());
		setDateRelease(media.getDateTaken());
		setDuration(media.getDuration());
		setLanguage(media.getLanguage());
		setMimeType(media.getMimeType());
		setMsId(media.getId());
		setResolution(media.getResolution());
		setSize(media.getSize());
		setTitle(media.getTitle());
		setMediaStoreSyncTime(media.getDateModified());
	}
	
	public String getLanguage() {
		return language;
	}
	
	public String getResolution() {
		return resolution;
	}
	
	public void setDateRelease(Long dateRelease) {
		this.dateRelease = dateRelease;
	}
	
	public void setLanguage(String language) {
		this.language = language;
	}
	
	/**
	 * Stores the MediaStore modified time in the inherited mMediaStoreSyncTime field.
	 */
	public void setMediaStoreSyncTime(Long mDateModified) {
		this.mMediaStoreSyncTime = mDateModified;
	}
	
	public void setResolution(String resolution) {
		this.resolution = resolution;
	}
	
	/**
	 * Starts from the base row values and adds the three video columns. A null field is put as a
	 * null value rather than being left out of the ContentValues.
	 */
	@Override
	public ContentValues toContentValues() {
		ContentValues values = super.toContentValues();
		values.put(VideoColumnNames.LANGUAGE, language);
		values.put(VideoColumnNames.RESOLUTION, resolution);
		values.put(VideoColumnNames.DATE_RELEASE, dateRelease);
		return values;
	}
	
	/**
	 * Gives the title with the MIME type in parentheses, e.g. "Trip(video/mp4)"; either part
	 * prints as "null" when unset.
	 */
	@Override
	public String toString() {
		return mTitle + "(" + mMimeType + ")";
	}
	
	@Override
	public Uri toUri() {
		return super.toUri();
	}
	
	/**
	 * Column names used for video rows; of these, only LANGUAGE, RESOLUTION and DATE_RELEASE are
	 * read or written by this class itself.
	 */
	public static class VideoColumnNames {

		public static final String _ID = "_id";

		public static final String _MS_ID = "_ms_id";

		public static final String AC_MEDIA_HASH = "ac_media_hash";
		
		public static final String TYPE = "type";
		
		public static final String DATE_ADDED = "date_added";
		
		public static final String DATE_SYNC = "date_sync";
		public static final String DATE_SYNC_MEDIASTORE = "date_sync_mediastore";
		
		public static final String WIFI_SYNC_ITEM_ID = "wifi_item_id";
		
		public static final String TITLE = "title";
		public static final String DISPLAY_NAME = "_display_name";
		public static final String ALBUM = "album";
		public static final String MIME_TYPE = "mime_type";
		public static final String LANGUAGE = "language";
		public static final String ARTISTS = "artists";
		public static final String DATA = "_data";
		public static final String DURATION = "duration";
		public static final String RESOLUTION = "resolution";
		public static final String SIZE = "_size";
		public static final String DATE_RELEASE = "date_release";

		public static final String RATING = "rating";
		public static final String VOLUME_LEVELING = "volume_leveling";
		public static final String PLAYCOUNT = "playcount";
		public static final String BOOKMARK = "bookmark";
	}
	
	/**
	 * Adds cursor column positions for the three video-only columns to those MediaIndexes keeps;
	 * -1 means the column is not available.
	 */
	public static class VideoIndexes extends MediaIndexes {
		
		public int dateRelease;
		
		public int resolution;
		public int language;
		
		/**
		 * Leaves the three video positions at -1 once the base constructor has run.
		 */
		public VideoIndexes(Cursor cursor, MediaDao.MediaProjection projection) {
			super(cursor, projection);
			this.dateRelease = -1;
			this.resolution = -1;
			this.language = -1;
		}
		
		/**
		 * Builds the base from the media part of the video projection, then looks the three video
		 * positions up by name, giving -1 for any column the cursor lacks.
		 */
		public VideoIndexes(Cursor cursor, VideoDao.VideoProjection projection) {
			super(cursor, projection.getMediaProjection());
			setDateRelease(cursor);
			setLanguage(cursor);
			setResolution(cursor);
		}
		
		/**
		 * Returns true when the base class or one of the three video columns claims the name,
		 * recording that column's position; false leaves the name unclaimed.
		 */
		@Override
		protected boolean fillFromCursor(Cursor cursor, String column) {
			boolean result = false;
			if (super.fillFromCursor(cursor, column)) {
				result = true;
			}
			else {
				if (column.equals(VideoColumnNames.DATE_RELEASE)) {
					dateRelease = cursor.getColumnIndex(column);
				}
				else if (column.equals(VideoColumnNames.RESOLUTION)) {
					resolution = cursor.getColumnIndex(column);
				}
				else if (column.equals(VideoColumnNames.LANGUAGE)) {
					language = cursor.getColumnIndex(column);
				}
				else
					return result;
				result = true;	
			}
			return result;
		}
		
		private void setDateRelease(Cursor cursor) {
			this.dateRelease = cursor.getColumnIndex(VideoColumnNames.DATE_RELEASE);
		}
		
		private void setLanguage(Cursor cursor) {
			this.language = cursor.getColumnIndex(VideoColumnNames.LANGUAGE);
		}
		
		private void setResolution(Cursor cursor) {
			this.resolution = cursor.getColumnIndex(VideoColumnNames.RESOLUTION);
		}
	}
}
