/*
 * Reads audio-style rows from the platform MediaStore. MediaMsIndexes maps each recognised
 * AudioColumns name in a projection to its cursor position, and each static getter reads one field
 * of the current row through those positions. A MediaMs instance keeps only the id and the alarm,
 * music, notification, podcast and ringtone flags, which initialize fills. Every other field is
 * read on demand through the static getters. Building the indexes once and reusing them lets many
 * rows be read without repeating name lookups.
 */
package jp.co.cytenex.traxcore.db.domain.ms;

import android.database.Cursor;

import jp.co.cytenex.traxcore.db.dao.Dao;
import jp.co.cytenex.traxcore.db.domain.BaseObject;
import jp.co.cytenex.traxcore.storage.StorageUtils;

public class MediaMs extends BaseObjectMs {
	
	/**
	 * Holds the "<unknown>" literal, the same string AlbumMs defines.
	 */
	public final static String MEDIASTORE_UNKNOWN = "<unknown>";
	
	/**
	 * Kind flags taken from MediaStore integer columns; each is false until a row sets it, and
	 * false again when the column held 0.
	 */
	private boolean mIsAlarm;
	private boolean mIsMusic;
	private boolean mIsNotification;
	private boolean mIsPodcast;
	private boolean mIsRingtone;
	
	/**
	 * An empty record with the id unset and every flag false; initialize can fill it later.
	 */
	public MediaMs() {
	}
	
	/**
	 * Builds fresh indexes for the given projection and reads the cursor's current row. The
	 * indexes constructor throws IllegalArgumentException if the projection names a column that
	 * MediaMsIndexes does not recognise.
	 */
	public MediaMs(Cursor cursor, Dao.IDatabaseProjection projection) {
		initialize(cursor, new MediaMsIndexes(cursor, projection));
	}

	/**
	 * Handles one projection name. Only _ID and the five flag columns are stored on the object;
	 * every other name is skipped here and stays reachable through the static getters.
	 */
	private void fillFromIndexes(Cursor cursor, String column, MediaMsIndexes indexes) {
		if (column.equals(android.provider.MediaStore.Audio.AudioColumns._ID)) {
			mId = BaseObjectMs.getId(cursor, indexes);
		}
		else if (column.equals(android.provider.MediaStore.Audio.AudioColumns.IS_RINGTONE)) {
			// Any non-zero value counts as true: a stored 1 gives true and a stored 0 gives false.
			mIsRingtone = ((getIsRingtone(cursor, indexes) == 0) ? false : true);
		}
		else if (column.equals(android.provider.MediaStore.Audio.AudioColumns.IS_MUSIC)) {
			mIsMusic = ((getIsMusic(cursor, indexes) == 0) ? false : true);
		}
		else if (column.equals(android.provider.MediaStore.Audio.AudioColumns.IS_ALARM)) {
			mIsAlarm = ((getIsAlarm(cursor, indexes) == 0) ? false : true);
		}
		else if (column.equals(android.provider.MediaStore.Audio.AudioColumns.IS_NOTIFICATION)) {
			mIsNotification = ((getIsNotification(cursor, indexes) == 0) ? false : true);
		}
		else if (column.equals(android.provider.MediaStore.Audio.AudioColumns.IS_PODCAST)) {
			mIsPodcast = ((getIsPodcast(cursor, indexes) == 0) ? false : true);
		}
	}
	
	/**
	 * Each static getter reads one column of the cursor's current row at the position cached in
	 * the indexes. The cursor must already be moved to a row, and the indexes should come from the
	 * same query shape as the cursor.
	 */
	public static String getAlbum(Cursor cursor, MediaMsIndexes indexes) {
		return getString(cursor, indexes.album);
	}
	
	public static Long getAlbumId(Cursor cursor, MediaMsIndexes indexes) {
		return getLong(cursor, indexes.getAlbumId());
	}
	
	public static String getArtist(Cursor cursor, MediaMsIndexes indexes) {
		return getString(cursor, indexes.artist);
	}
	
	public static Integer getBookmark(Cursor cursor, MediaMsIndexes indexes) {
		return getInt(cursor, indexes.bookmark);
	}
	public static String getComposer(Cursor cursor, MediaMsIndexes indexes) {
		return getString(cursor, indexes.composer);
	}
	
	public static String getData(Cursor cursor, MediaMsIndexes indexes) {
		return getString(cursor, indexes.getData());
	}
	
	public static Long getDateAdded(Cursor cursor, MediaMsIndexes indexes) {
		return getLong(cursor, indexes.dateAdded);
	}

	public static Long getDateModified(Cursor cursor, MediaMsIndexes indexes) {
		return getLong(cursor, indexes.dateModified);
	}

	public static Integer getDuration(Cursor cursor, MediaMsIndexes indexes) {
		return getInt(cursor, indexes.duration);
	}
	
	/**
	 * Returns the data path after StorageUtils.getCanonicalPath instead of the raw string that
	 * getData returns.
	 */
	public static String getCanonicalData(Cursor cursor, MediaMsIndexes indexes) {
		return StorageUtils.getCanonicalPath(getString(cursor, indexes.getData()));
	}
	
	public static Integer getIsAlarm(Cursor cursor, MediaMsIndexes indexes) {
		return getInt(cursor, indexes.isAlarm);
	}
	
	public static Integer getIsMusic(Cursor cursor, MediaMsIndexes indexes) {
		return getInt(cursor, indexes.isMusic);
	}
	
	public static Integer getIsNotification(Cursor cursor, MediaMsIndexes indexes) {
		return getInt(cursor, indexes.isNotification);
	}
	
	public static Integer getIsPodcast(Cursor cursor, MediaMsIndexes indexes) {
		return getInt(cursor, indexes.isPodcast);
	}
	
	public static Integer getIsRingtone(Cursor cursor, MediaMsIndexes indexes) {
		return getInt(cursor, indexes.isRingtone);
	}
	
	public static String getMimeType(Cursor cursor, MediaMsIndexes indexes) {
		return getString(cursor, indexes.getMimeType());
	}
	
	public static String getTitle(Cursor cursor, MediaMsIndexes indexes) {
		return getString(cursor, indexes.title);
	}
	
	public static Integer getTrack(Cursor cursor, MediaMsIndexes indexes) {
		return getInt(cursor, indexes.track);
	}
	
	public static Integer getYear(Cursor cursor, MediaMsIndexes indexes) {
		return getInt(cursor, indexes.year);
	}
	
	/**
	 * Public so one MediaMsIndexes can be reused across rows together with the no-argument
	 * constructor. Null indexes leave the object untouched, and names are processed in projection
	 * order.
	 */
	public void initialize(Cursor cursor, MediaMsIndexes indexes) {
		if (indexes == null)
			return;
		String [] projection = indexes.getProjection().getProjectionStringArray();			
		for (String name : projection) {
			fillFromIndexes(cursor, name, indexes);
		}
	}	
	
	/**
	 * The flag getters reflect only columns present in the projection; a flag whose column was not
	 * projected stays false.
	 */
	public boolean isAlarm() {
		return mIsAlarm;
	}
	
	public boolean isMusic() {
		return mIsMusic;
	}
	
	public boolean isNotification() {
		return mIsNotification;
	}
	
	public boolean isPodcast() {
		return mIsPodcast;
	}
	
	public boolean isRingtone() {
		return mIsRingtone;
	}
	
	/**
	 * Column positions for every AudioColumns name this reader accepts; -1 after reset means the
	 * column was not projected or is missing from the cursor.
	 */
	public static class MediaMsIndexes extends BaseMsIndexes {
		/**
		 * All positions are set by reset and fillFromCursor while the base constructor runs. None
		 * of these fields has an initializer, so Java keeps the values assigned there after super
		 * returns.
		 */
		private int album;
		private int albumId;
		private int artist;
		private int artistId;		
		private int composer;
		private int bookmark;
		private int dateModified;
		private int duration;
		private int track;
		private int year;
		private int dateAdded;			
		private int data;			
		private int title;
		private int mimeType;
		private int isPodcast;
		private int isAlarm;
		private int isMusic;
		private int isNotification;
		private int isRingtone;
		private int titleKey;
		
		/**
		 * All the work happens in the base constructor, which calls the overridden reset and
		 * fillFromCursor below.
		 */
		public MediaMsIndexes(Cursor cursor, Dao.IDatabaseProjection projection) {
			super(cursor, projection);
		}
		
		/**
		 * Claims _ID through the base class and the AudioColumns names matched here, storing each
		 * position. An unmatched name returns false, and the base constructor then throws.
		 * Matching uses String.equals, so it is exact and case-sensitive.
		 */
		@Override
		protected boolean fillFromCursor(Cursor cursor, String column) {
			boolean result = false;
			if (super.fillFromCursor(cursor, column)) {
				result = true;
			}
			else {
				if (column.equals(android.provider.MediaStore.Audio.AudioColumns.TITLE)) {
					title = cursor.getColumnIndex(column);
				}
				else if (column.equals(android.provider.MediaStore.Audio.AudioColumns.TITLE_KEY)) {
					titleKey = cursor.getColumnIndex(column);
				}
				else if (column.equals(android.provider.MediaStore.Audio.AudioColumns.ALBUM)) {
					album = cursor.getColumnIndex(column);
				}
				else if (column.equals(android.provider.MediaStore.Audio.AudioColumns.ALBUM_ID)) {
					albumId = cursor.getColumnIndex(column);
				}
				else if (column.equals(android.provider.MediaStore.Audio.AudioColumns.ARTIST)) {
					artist = cursor.getColumnIndex(column);
				}
				else if (column.equals(android.provider.MediaStore.Audio.AudioColumns.COMPOSER)) {
					composer = cursor.getColumnIndex(column);
				}
				else if (column.equals(android.provider.MediaStore.Audio.AudioColumns.DATA)) {
					data = cursor.getColumnIndex(column);
				}
				else if (column.equals(android.provider.MediaStore.Audio.AudioColumns.MIME_TYPE)) {
					mimeType = cursor.getColumnIndex(column);
				}
				else if (column.equals(android.provider.MediaStore.Audio.AudioColumns.DATE_ADDED)) {
					dateAdded = cursor.getColumnIndex(column);
				}
				else if (column.equals(android.provider.MediaStore.Audio.AudioColumns.DATE_MODIFIED)) {
					dateModified = cursor.getColumnIndex(column);
				}
				else if (column.equals(android.provider.MediaStore.Audio.AudioColumns.DURATION)) {
					duration = cursor.getColumnIndex(column);
				}
				else if (column.equals(android.provider.MediaStore.Audio.AudioColumns.TRACK)) {
					track = cursor.getColumnIndex(column);
				}
				else if (column.equals(android.provider.MediaStore.Audio.AudioColumns.YEAR)) {
					year = cursor.getColumnIndex(column);
				}
				else if (column.equals(android.provider.MediaStore.Audio.AudioColumns.ALBUM_ID)) {
					albumId = cursor.getColumnIndex(column);				
				}
				else if (column.equals(android.provider.MediaStore.Audio.AudioColumns.ARTIST_ID)) {
					artistId = cursor.getColumnIndex(column);				
				}
				else if (column.equals(android.provider.MediaStore.Audio.AudioColumns.IS_PODCAST)) {
					isPodcast = cursor.getColumnIndex(column);
				}
				else if (column.equals(android.provider.MediaStore.Audio.AudioColumns.IS_ALARM)) {
					isAlarm = cursor.getColumnIndex(column);
				}	
				else if (column.equals(android.provider.MediaStore.Audio.AudioColumns.IS_MUSIC)) {
					isMusic = cursor.getColumnIndex(column);
				}
				else if (column.equals(android.provider.MediaStore.Audio.AudioColumns.IS_NOTIFICATION)) {
					isNotification = cursor.getColumnIndex(column);
				}
				else if (column.equals(android.provider.MediaStore.Audio.AudioColumns.IS_RINGTONE)) {
					isRingtone = cursor.getColumnIndex(column);
				}
				else if (column.equals(android.provider.MediaStore.Audio.AudioColumns.BOOKMARK)) {
					bookmark = cursor.getColumnIndex(column);
				}
				else if (column.equals(android.provider.MediaStore.Audio.AudioColumns.ARTIST_ID)) {
					artistId = cursor.getColumnIndex(column);
				}
				else if (column.equals(android.provider.MediaStore.Audio.AudioColumns.TITLE_KEY)) {
					titleKey = cursor.getColumnIndex(column);
				}
				else
					return result;
				result = true;	
			}			
			return result;
		}

		/**
		 * The getters expose the cached positions, with -1 for any column that is not available.
		 */
		public int getAlbum() {
			return album;
		}

		public int getAlbumId() {
			return albumId;
		}

		public int getArtist() {
			return artist;
		}
		
		public int getArtistId() {
			return artistId;
		}

		public int getBookmark() {
			return bookmark;
		}

		public int getComposer() {
			return composer;
		}

		public int getData() {
			return data;
		}

		public int getDateAdded() {
			return dateAdded;
		}

		public int getDateModified() {
			return dateModified;
		}

		public int getDuration() {
			return duration;
		}

		public int getIsAlarm() {
			return isAlarm;
		}

		public int getIsMusic() {
			return isMusic;
		}
		public int getIsNotification() {
			return isNotification;
		}

		public int getIsPodcast() {
			return isPodcast;
		}

		public int getIsRingtone() {
			return isRingtone;
		}

		public int getMimeType() {
			return mimeType;
		}

		public int getTitle() {
			return title;
		}
		
		public int getTitleKey() {
			return titleKey;
		}
		
		public int getTrack() {
			return track;
		}

		public int getYear() {
			return year;
		}

		/**
		 * Runs from the base constructor before any name is matched. A column the projection omits
		 * therefore keeps -1 rather than Java's default 0, which would point at the first cursor
		 * column.
		 */
		@Override
		public void reset() {
			super.reset();
			title = -1;
			album = -1;
			albumId = -1;
			artist = -1;
			composer = -1;
			data = -1;
			mimeType = -1;
			dateAdded = -1;
			dateModified = -1;
			duration = -1;
			track = -1;
			year = -1;
			bookmark = -1;
			isAlarm = -1;
			isMusic = -1;
			isNotification = -1;
			isPodcast = -1;
			isRingtone = -1;
			artistId = -1;
			titleKey = -1;
		}
		
		/**
		 * Each setter re-reads one position by column name from the given cursor, independent of
		 * the projection; a missing column gives -1.
		 */
		public void setAlbum(Cursor cursor) {
			this.album = cursor.getColumnIndex(android.provider.MediaStore.Audio.AudioColumns.ALBUM);
		}
		
		public void setAlbumId(Cursor cursor) {
			this.albumId = cursor.getColumnIndex(android.provider.MediaStore.Audio.AudioColumns.ALBUM_ID);
		}
		
		public void setArtist(Cursor cursor) {
			this.artist = cursor.getColumnIndex(android.provider.MediaStore.Audio.AudioColumns.ARTIST);
		}

		public void setBookmark(Cursor cursor) {
			this.bookmark = cursor.getColumnIndex(android.provider.MediaStore.Audio.AudioColumns.BOOKMARK);
		}

		public void setComposer(Cursor cursor) {
			this.composer = cursor.getColumnIndex(android.provider.MediaStore.Audio.AudioColumns.COMPOSER);
		}

		public void setData(Cursor cursor) {
			this.data = cursor.getColumnIndex(android.provider.MediaStore.Audio.AudioColumns.DATA);	
		}

		public void setDateAdded(Cursor cursor) {
			this.dateAdded = cursor.getColumnIndex(android.provider.MediaStore.Audio.AudioColumns.DATE_ADDED);	
		}

		public void setDateModified(Cursor cursor) {
			this.dateModified = cursor.getColumnIndex(android.provider.MediaStore.Audio.AudioColumns.DATE_MODIFIED);	
		}

		public void setDuration(Cursor cursor) {
			this.duration = cursor.getColumnIndex(android.provider.MediaStore.Audio.AudioColumns.DURATION);		
		}

		public void setIsAlarm(Cursor cursor) {
			this.isAlarm = cursor.getColumnIndex(android.provider.MediaStore.Audio.AudioColumns.IS_ALARM);
		}

		public void setIsMusic(Cursor cursor) {
			this.isMusic = cursor.getColumnIndex(android.provider.MediaStore.Audio.AudioColumns.IS_MUSIC);
		}

		public void setIsNotification(Cursor cursor) {
			this.isNotification = cursor.getColumnIndex(android.provider.MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
		}

		public void setIsPodcast(Cursor cursor) {
			this.isPodcast = cursor.getColumnIndex(android.provider.MediaStore.Audio.AudioColumns.IS_PODCAST);
		}

		public void setIsRingtone(Cursor cursor) {
			this.isRingtone = cursor.getColumnIndex(android.provider.MediaStore.Audio.AudioColumns.IS_RINGTONE);
		}

		public void setMimeType(Cursor cursor) {
			this.mimeType = cursor.getColumnIndex(android.provider.MediaStore.Audio.AudioColumns.MIME_TYPE);
		}

		public void setTitle(Cursor cursor) {
			this.title = cursor.getColumnIndex(android.provider.MediaStore.Audio.AudioColumns.TITLE);
		}
	
		public void setTrack(Cursor cursor) {
			this.track = cursor.getColumnIndex(android.provider.MediaStore.Audio.AudioColumns.TRACK);
		}

		public void setYear(Cursor cursor) {
			this.year = cursor.getColumnIndex(android.provider.MediaStore.Audio.AudioColumns.YEAR);
		}
	}
}
