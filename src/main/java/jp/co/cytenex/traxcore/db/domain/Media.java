/*
 * Represents one media library row as a mutable object whose nullable fields mirror database
 * columns such as title, _data, album_id and json. A row is loaded in one of two ways.
 * fillFromProjection looks each column up by name for every row. fillFromIndexes reads through a
 * MediaIndexes whose column positions were resolved once for a cursor, which avoids repeated name
 * lookups over many rows. The static getters read one column from the cursor's current row, and
 * toContentValues writes the fields back under the same column names. The json column holds
 * deflate-compressed UTF-8 text that is built by setJSONRaw and read back by getJSONRaw.
 */
package jp.co.cytenex.traxcore.db.domain;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.security.InvalidParameterException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import jp.co.cytenex.traxcore.DateUtils;
import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.db.DbUtils;
import jp.co.cytenex.traxcore.db.dao.Dao;
import jp.co.cytenex.traxcore.db.dao.MediaDao;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.mdj.MdjJapaneseUtils;
import jp.co.cytenex.traxcore.storage.Storage;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.fourthline.cling.support.model.Res;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.seamless.util.MimeType;

/**
 * A field stays null until its column is loaded or a setter runs. The exception is mType, which
 * starts as MUSIC.
 */
public class Media extends BaseObject {

	/**
	 * Caches the cursor column positions for each media column, so that reading a row uses int
	 * indexes instead of name lookups.
	 */
	public static class MediaIndexes extends BaseObject.BaseIndexes {
		public int title;
		public int album;
		public int albumArt;
		public int track;

		public int albumId;
		public int mediaStoreSyncTime;
		public int mediaStoreId;
		public int data;

		public int year;
		public int autoConversionHash;
		public int syncTime;
		public int playCount;

		public int bookmark;
		public int volumeLeveling;
		public int rating;
		public int lastTimePlayed;

		public int syncId;
		public int type;
		public int source;
		public int addedTime;

		public int purchaseDate;
		public int purchaseTimes;
		public int composer;
		public int artists;

		public int duration;
		public int mimeType;
		public int size;
		public int guid;

		public int lyrics;
		public int reading;
		public int sorting;
		public int yomigana;

		public int lyricsId;
		public int artistReading;
		public int json;

		public MediaIndexes(final Cursor c, MediaDao.MediaProjection projection) {
			super(c, projection);
		}

		@Override
		protected boolean fillFromCursor(Cursor c, String name) {
			// Columns known to BaseIndexes are handled there first, and a true result stops the
			// search so that no media field is assigned.
			if (super.fillFromCursor(c, name)) {
				return true;
			}
			if (name.equals("title")) {
				title = c.getColumnIndex(name);
			} else if (name.equals("media_id")) {
				id = c.getColumnIndex(name);
			} else if (name.equals("album")) {
				album = c.getColumnIndex(name);
			} else if (name.equals("album_id")) {
				albumId = c.getColumnIndex(name);
			} else if (name.equals("album_art")) {
				albumArt = c.getColumnIndex(name);
			} else if (name.equals("track")) {
				track = c.getColumnIndex(name);
			} else if (name.equals("date_sync_mediastore")) {
				mediaStoreSyncTime = c.getColumnIndex(name);
			} else if (name.equals("_ms_id")) {
				mediaStoreId = c.getColumnIndex(name);
			} else if (name.equals("_data")) {
				data = c.getColumnIndex(name);
			} else if (name.equals("year")) {
				year = c.getColumnIndex(name);
			} else if (name.equals("ac_media_hash")) {
				autoConversionHash = c.getColumnIndex(name);
			} else if (name.equals("date_sync")) {
				syncTime = c.getColumnIndex(name);
			} else if (name.equals("playcount")) {
				playCount = c.getColumnIndex(name);
			} else if (name.equals("bookmark")) {
				bookmark = c.getColumnIndex(name);
			} else if (name.equals("volume_leveling")) {
				volumeLeveling = c.getColumnIndex(name);
			} else if (name.equals("rating")) {
				rating = c.getColumnIndex(name);
			} else if (name.equals("last_time_played")) {
				lastTimePlayed = c.getColumnIndex(name);
			} else if (name.equals("wifi_item_id")) {
				syncId = c.getColumnIndex(name);
			} else if (name.equals("type")) {
				type = c.getColumnIndex(name);
			} else if (name.equals("source")) {
				source = c.getColumnIndex(name);
			} else if (name.equals("date_added")) {
				addedTime = c.getColumnIndex(name);
			} else if (name.equals("purchase_date")) {
				purchaseDate = c.getColumnIndex(name);
			} else if (name.equals("purchase_times")) {
				purchaseTimes = c.getColumnIndex(name);
			} else if (name.equals("composers")) {
				composer = c.getColumnIndex(name);
			} else if (name.equals("duration")) {
				duration = c.getColumnIndex(name);
			} else if (name.equals("mime_type")) {
				mimeType = c.getColumnIndex(name);
			} else if (name.equals("_size")) {
				size = c.getColumnIndex(name);
			} else if (name.equals("guid")) {
				guid = c.getColumnIndex(name);
			} else if (name.equals("artists")) {
				artists = c.getColumnIndex(name);
			} else if (name.equals("lyrics")) {
				lyrics = c.getColumnIndex(name);
			} else if (name.equals("mdj_reading")) {
				reading = c.getColumnIndex(name);
			} else if (name.equals("mdj_sorting")) {
				sorting = c.getColumnIndex(name);
			} else if (name.equals("yomigana")) {
				yomigana = c.getColumnIndex(name);
			} else if (name.equals("mdj_lyrics_id")) {
				lyricsId = c.getColumnIndex(name);
			} else if (name.equals("mdj_artist_reading")) {
				artistReading = c.getColumnIndex(name);
			} else if (name.equals("json")) {
				json = c.getColumnIndex(name);
			} else {
				// A name neither class knows is reported with false, and no index field changes.
				return false;
			}
			return true;
		}

		/**
		 * Every field is set to -1, the value Cursor.getColumnIndex returns for a missing column,
		 * so an unresolved column and an absent column look the same.
		 */
		@Override
        public void reset() {
			super.reset();
			title = -1;
			album = -1;
			albumArt = -1;
			track = -1;

			albumId = -1;
			mediaStoreSyncTime = -1;
			mediaStoreId = -1;
			data = -1;

			year = -1;
			autoConversionHash = -1;
			syncTime = -1;
			playCount = -1;

			bookmark = -1;
			volumeLeveling = -1;
			rating = -1;
			lastTimePlayed = -1;

			syncId = -1;
			type = -1;
			source = -1;
			addedTime = -1;

			purchaseDate = -1;
			purchaseTimes = -1;
			composer = -1;
			artists = -1;

			duration = -1;
			mimeType = -1;
			size = -1;
			guid = -1;
			lyrics = -1;
			reading = -1;
			sorting = -1;
			yomigana = -1;
			lyricsId = -1;
			artistReading = -1;
			json = -1;
        }

		/**
		 * Each single-column setter resolves one index against the given cursor, which may differ
		 * from the cursor the indexes were first built from.
		 */
		public void setAlbumArt(Cursor c) {
			albumArt = c.getColumnIndex("album_art");
		}

		/**
		 * setId and setMediaId write the same id field, so whichever is called last decides which
		 * column getMediaId(c, indexes) reads.
		 */
		@Override
		public void setId(Cursor c) {
			id = c.getColumnIndex("_id");
		}

		public void setMediaId(Cursor c) {
			id = c.getColumnIndex("media_id");
		}

		public void setTitle(Cursor c) {
			title = c.getColumnIndex("title");
		}

		public void setTrack(Cursor c) {
			track = c.getColumnIndex("track");
		}

	}
	private final Logger log = new Logger(Media.class.getSimpleName(), true);
	protected String mTitle;
	protected Long mSize;
	protected String mData;
	protected String mMimeType;

	protected Integer mDuration;
	protected String mAlbum;
	protected Long mAlbumId;
	protected String mAlbumArt;

	protected Integer mTrack;
	protected Long mMediaStoreSyncTime;
	protected Long mMsId;
	protected Integer mYear;
	protected String mAutoConversionHash;
	protected Long mSyncTime;
	protected Integer mPlayCount;
	protected Integer mBookmark;
	protected Double mVolumeLeveling;
	protected Integer mRating;
	protected Long mLastTimePlayed;
	protected Long mSyncId;
	protected Long mAddedTime;

	protected Long mPurchaseDate;
	protected Integer mPurchaseTimes;
	protected String mComposers;
	protected String mArtists;

	/**
	 * Because of this default, a Media built without a type column still counts as audio in
	 * isAudio and still writes a type code in toContentValues.
	 */
	protected MediaStore.ItemType mType = MediaStore.ItemType.MUSIC;
	protected MediaStore.ItemSource mSource;
	protected String mGuid;
	protected String mLyrics;
	protected String mReading;
	protected Integer mSorting;
	protected String mYomigana;
	protected String mLyricsId;
	protected String mArtistReading;
	protected byte[] mJson;

	/**
	 * Leaves every field null except mType.
	 */
	public Media() {
		// Default constructor
	}

	/**
	 * Fills from every column of the full projection by name, so the cursor must contain each of
	 * those columns.
	 */
	public Media(final Cursor cursor) {
		this(cursor, MediaDao.MediaProjection.EVERYTHING_PROJECTION);
	}

	/**
	 * A null projection leaves the object empty, because initialize returns early.
	 */
	public Media(final Cursor cursor, MediaDao.MediaProjection projection) {
		this();
		initialize(cursor, projection);
	}

	/**
	 * Reads through precomputed indexes, so the cursor must have the same column layout as the
	 * cursor the indexes were built from.
	 */
	public Media(final Cursor cursor, MediaIndexes indexes) {
		this();
		initialize(cursor, indexes);
	}

	/**
	 * Fills the columns in array order. An unknown name throws InvalidParameterException after the
	 * earlier columns have already been assigned.
	 */
	public Media(final Cursor cursor, final String[] projection) {
		this();
		for (String p : projection) {
			fillFromProjection(cursor, p);
		}
	}

	/**
	 * Only the id is set, which is enough for toUri but not for getters that unbox primitive
	 * values.
	 */
	public Media(final Long objectId) {
		this();
		this.setId(objectId);
	}

	/**
	 * Copies only id, title, album art and duration from the playlist item. The other fields stay
	 * null.
	 */
	public Media(PlaylistItem item) {
		this();
		setId(item.getItemId());
		setTitle(item.getTitle());
		setAlbumArt(item.getAlbumArt());
		mDuration = item.getDuration();
	}

	/**
	 * Each branch calls a name-based static getter, so the column index is looked up again for
	 * every field of every row. Unlike fillFromIndexes, this method has no media_id branch, so
	 * that name reaches the throw below.
	 */
	private void fillFromProjection(Cursor cursor, String p) {
		if (p.equals("title")) {
			mTitle = getTitle(cursor);
		} else if (p.equals("_id")) {
			mId = getId(cursor);
		} else if (p.equals("_size")) {
			mSize = getSize(cursor);
		} else if (p.equals("_data")) {
			mData = getData(cursor);
		} else if (p.equals("mime_type")) {
			mMimeType = getMimeType(cursor);
		} else if (p.equals("duration")) {
			mDuration = getDuration(cursor);
		} else if (p.equals("album")) {
			mAlbum = getAlbum(cursor);
		} else if (p.equals("album_id")) {
			mAlbumId = getAlbumId(cursor);
		} else if (p.equals("album_art")) {
			mAlbumArt = getAlbumArt(cursor);
		} else if (p.equals("year")) {
			mYear = getYear(cursor);
		} else if (p.equals("ac_media_hash")) {
			mAutoConversionHash = getAutoConversionHash(cursor);
		} else if (p.equals("date_sync")) {
			mSyncTime = getSyncTime(cursor);
		} else if (p.equals("playcount")) {
			mPlayCount = getPlayCount(cursor);
		} else if (p.equals("bookmark")) {
			mBookmark = getBookmark(cursor);
		} else if (p.equals("volume_leveling")) {
			mVolumeLeveling = getVolumeLeveling(cursor);
		} else if (p.equals("rating")) {
			mRating = getRating(cursor);
		} else if (p.equals("last_time_played")) {
			mLastTimePlayed = getLastTimePlayed(cursor);
		} else if (p.equals("wifi_item_id")) {
			mSyncId = getSyncId(cursor);
		} else if (p.equals("type")) {
			mType = getType(cursor);
		} else if (p.equals("source")) {
			mSource = getSource(cursor);
		} else if (p.equals("_ms_id")) {
			mMsId = getMediaStoreId(cursor);
		} else if (p.equals("date_added")) {
			mAddedTime = getAddedTime(cursor);
		} else if (p.equals("date_sync_mediastore")) {
			mMediaStoreSyncTime = getMediaStoreSyncTime(cursor);
		} else if (p.equals("purchase_date")) {
			mPurchaseDate = getPurchaseDate(cursor);
		} else if (p.equals("purchase_times")) {
			mPurchaseTimes = getPurchaseTimes(cursor);
		} else if (p.equals("guid")) {
			mGuid = getGuid(cursor);
		} else if (p.equals("composers")) {
			mComposers = getComposer(cursor);
		} else if (p.equals("artists")) {
			mArtists = getArtists(cursor);
		} else if (p.equals("track")) {
			mTrack = getTrack(cursor);
		} else if (p.equals("lyrics")) {
			mLyrics = getLyrics(cursor);
		} else if (p.equals("mdj_reading")) {
			mReading = getReading(cursor);
		} else if (p.equals("mdj_sorting")) {
			mSorting = getSorting(cursor);
		} else if (p.equals("yomigana")) {
			mYomigana = getYomigana(cursor);
		} else if (p.equals("json")) {
			mJson = getJSON(cursor);
		} else if (p.equals("mdj_lyrics_id")) {
			mLyricsId = getLyricsId(cursor);
		} else if (p.equals("mdj_artist_reading")) {
			mArtistReading = getArtistReading(cursor);
		} else {
			// Throwing, rather than skipping, makes any projection name without a branch here fail
			// at once.
			throw new InvalidParameterException("Undefined column " + p + " in projection. Value won't be assigned.");
		}
	}
	/**
	 * Getters such as this one return a primitive long or int, so the matching field is always
	 * non-null after loading. getAlbumId, getDuration and getVolumeLeveling return boxed types
	 * instead.
	 */
	public static long getAddedTime(final Cursor c) {
		return getLong(c, "date_added");
	}
	public static long getAddedTime(final Cursor c, final MediaIndexes indexes) {
		return getLong(c, indexes.addedTime);
	}
	public static String getAlbum(final Cursor c) {
		return getString(c, "album");
	}
	public static String getAlbum(final Cursor c, final MediaIndexes indexes) {
		return getString(c, indexes.album);
	}

	public static String getAlbumArt(final Cursor c) {
		return getString(c, "album_art");
	}
	public static String getAlbumArt(final Cursor c, final MediaIndexes indexes) {
		return getString(c, indexes.albumArt);
	}
	/**
	 * getAlbumId is the only getter here that goes through getLongNull rather than getLong.
	 */
	public static Long getAlbumId(final Cursor c) {
		return getLongNull(c, "album_id");
	}
	public static Long getAlbumId(final Cursor c, final MediaIndexes indexes) {
		return getLongNull(c, indexes.albumId);
	}


	public static String getArtistReading(Cursor cursor) {
		return getString(cursor, "mdj_artist_reading");
	}


	public static String getArtistReading(Cursor cursor, MediaIndexes indexes) {
		return getString(cursor, indexes.artistReading);
	}


	public static String getArtists(Cursor cursor) {
		return getString(cursor, "artists");
	}


	public static String getArtists(Cursor cursor, MediaIndexes indexes) {
		return getString(cursor, indexes.artists);
	}


	public static String getAutoConversionHash(final Cursor cursor) {
		return  getString(cursor, "ac_media_hash");
	}
	public static String getAutoConversionHash(final Cursor cursor, final MediaIndexes indexes) {
		return  getString(cursor, indexes.autoConversionHash);
	}

	public static int getBookmark(final Cursor c) {
		return getInt(c, "bookmark");
	}
	public static int getBookmark(final Cursor c, final MediaIndexes indexes) {
		return getInt(c, indexes.bookmark);
	}
	public static String getComposer(final Cursor c) {
		return getString(c, "composers");
	}
	public static String getComposer(final Cursor c, final MediaIndexes indexes) {
		return getString(c, indexes.composer);
	}



	/**
	 * The _data value is the file path. getUpnpResource strips the storage root from it.
	 */
	public static String getData(final Cursor c) {
		return getString(c, "_data");
	}
	public static String getData(final Cursor c, final MediaIndexes indexes) {
		return getString(c, indexes.data);
	}

	public static Integer getDuration(final Cursor c) {
		return getInt(c, "duration");
	}
	public static Integer getDuration(final Cursor c, final MediaIndexes indexes) {
		return getInt(c, indexes.duration);
	}
	public static String getGuid(final Cursor c) {
		return getString(c, "guid");
	}
	public static String getGuid(final Cursor c, final MediaIndexes indexes) {
		return getString(c, indexes.guid);
	}

	/**
	 * Only a name-based form is declared here. fillFromIndexes uses a getId(cursor, indexes) that
	 * is not declared in this class.
	 */
	public static long getId(final Cursor c) {
		return getLong(c, "_id");
	}

	public static byte[] getJSON(final Cursor c) {
		return getBlob(c, "json");
	}

	public static byte[] getJSON(final Cursor c, final MediaIndexes indexes) {
		return getBlob(c, indexes.json);
	}

	public static long getLastTimePlayed(final Cursor c) {
		return getLong(c, "last_time_played");
	}
	public static long getLastTimePlayed(final Cursor c, final MediaIndexes indexes) {
		return getLong(c, indexes.lastTimePlayed);
	}


	public static String getLyrics(Cursor cursor) {
		return getString(cursor, "lyrics");
	}


	public static String getLyrics(Cursor cursor, MediaIndexes indexes) {
		return getString(cursor, indexes.lyrics);
	}


	public static String getLyricsId(Cursor cursor) {
		return getString(cursor, "mdj_lyrics_id");
	}


	public static String getLyricsId(Cursor cursor, MediaIndexes indexes) {
		return getString(cursor, indexes.lyricsId);
	}

	/**
	 * Reads media_id by name. The indexed form below reads indexes.id, which holds _id or media_id
	 * depending on how that slot was last filled.
	 */
	public static long getMediaId(final Cursor c) {
		return getLong(c, "media_id");
	}

	public static long getMediaId(final Cursor c, final MediaIndexes indexes) {
		return getLong(c, indexes.id);
	}

	public static long getMediaStoreId(final Cursor c) {
		return getLong(c, "_ms_id");
	}

	public static long getMediaStoreId(final Cursor c, final MediaIndexes indexes) {
		return getLong(c, indexes.mediaStoreId);
	}


	public static long getMediaStoreSyncTime(final Cursor c) {
		return getLong(c, "date_sync_mediastore");
	}
	public static long getMediaStoreSyncTime(final Cursor c, final MediaIndexes indexes) {
		return getLong(c, indexes.mediaStoreSyncTime);
	}
	public static String getMimeType(final Cursor c) {
		return getString(c, "mime_type");
	}
	public static String getMimeType(final Cursor c, final MediaIndexes indexes) {
		return getString(c, indexes.mimeType);
	}

	/**
	 * Does the same as getMediaStoreId(c, indexes), because both read indexes.mediaStoreId.
	 */
	public static long getMsId(final Cursor c, final MediaIndexes indexes) {
		return getLong(c, indexes.mediaStoreId);
	}

	public static int getPlayCount(final Cursor c) {
		return getInt(c, "playcount");
	}
	public static int getPlayCount(final Cursor c, final MediaIndexes indexes) {
		return getInt(c, indexes.playCount);
	}


	public static long getPurchaseDate(Cursor cursor) {
		return getLong(cursor, "purchase_date");
	}


	public static long getPurchaseDate(Cursor cursor, MediaIndexes indexes) {
		return getLong(cursor, indexes.purchaseDate);
	}


	public static int getPurchaseTimes(final Cursor c) {
		return getInt(c, "purchase_times");
	}
	public static int getPurchaseTimes(final Cursor c, final MediaIndexes indexes) {
		return getInt(c, indexes.purchaseTimes);
	}


	public static int getRating(Cursor cursor) {
		return getInt(cursor, "rating");
	}


	public static int getRating(Cursor cursor, MediaIndexes indexes) {
		return getInt(cursor, indexes.rating);
	}


	public static String getReading(Cursor cursor) {
		return getString(cursor, "mdj_reading");
	}


	public static String getReading(Cursor cursor, MediaIndexes indexes) {
		return getString(cursor, indexes.reading);
	}

	public static long getSize(final Cursor c) {
		return getLong(c, "_size");
	}

	public static long getSize(final Cursor c, final MediaIndexes indexes) {
		return getLong(c, indexes.size);
	}

	public static int getSorting(Cursor cursor) {
		return getInt(cursor, "mdj_sorting");
	}


	public static int getSorting(Cursor cursor, MediaIndexes indexes) {
		return getInt(cursor, indexes.sorting);
	}
	/**
	 * The stored integer code is converted to an ItemSource enum by ItemSource.getSource.
	 */
	public static MediaStore.ItemSource getSource(final Cursor c) {
		return MediaStore.ItemSource.getSource(getInt(c, "source"));
	}
	public static MediaStore.ItemSource getSource(final Cursor c, final MediaIndexes indexes) {
		return MediaStore.ItemSource.getSource(getInt(c, indexes.source));
	}
	public static long getSyncId(final Cursor c) {
		return getLong(c, "wifi_item_id");
	}
	public static long getSyncId(final Cursor c, final MediaIndexes indexes) {
		return getLong(c, indexes.syncId);
	}

	public static long getSyncTime(final Cursor c) {
		return getLong(c, "date_sync");
	}

	public static long getSyncTime(final Cursor c, final MediaIndexes indexes) {
		return getLong(c, indexes.syncTime);
	}

	public static String getTitle(final Cursor c) {
		return getString(c, "title");
	}
	public static String getTitle(final Cursor c, final MediaIndexes indexes) {
		return getString(c, indexes.title);
	}

	public static int getTrack(final Cursor c) {
		return getInt(c, "track");
	}

	public static int getTrack(final Cursor c, final MediaIndexes indexes) {
		return getInt(c, indexes.track);
	}
	/**
	 * The stored integer code is converted to an ItemType enum by ItemType.getType.
	 */
	public static MediaStore.ItemType getType(final Cursor c) {
		return MediaStore.ItemType.getType(getInt(c, "type"));
	}
	public static MediaStore.ItemType getType(final Cursor c, final MediaIndexes indexes) {
		return MediaStore.ItemType.getType(getInt(c, indexes.type));
	}

	/**
	 * upnpリソースを作る。
	 */
	private Res getUpnpResource(Storage storage) {
		// A null mime type gives an empty MimeType. mDuration and mData must be set, because
		// intValue() and replace() run on them directly.
		MimeType mimeType = mMimeType == null ? new MimeType() : MimeType.valueOf(mMimeType);
		String duration = DateUtils.durationMsToString(mDuration.intValue());
		// The fourth constructor argument is null. The resource value is the path with every
		// occurrence of the storage root removed. For example, root "/sdcard" and data
		// "/sdcard/Music/a.mp3" give "/Music/a.mp3".
		Res res = new Res(mimeType, mSize, duration,
					null,
					mData.replace(storage.getRootDir(), ""));
		return res;
	}
	/**
	 * 音量調節
	 */
	public static Double getVolumeLeveling(Cursor cursor) {
		return getDouble(cursor, "volume_leveling");
	}


	public static Double getVolumeLeveling(Cursor cursor, MediaIndexes indexes) {
		return getDouble(cursor, indexes.volumeLeveling);
	}

	public static int getYear(final Cursor c, final MediaIndexes indexes) {
		return getInt(c, indexes.year);
	}

	public static int getYear(final Cursor c) {
		return getInt(c, "year");
	}

	public static String getYomigana(Cursor cursor) {
		return getString(cursor, "yomigana");
	}


	public static String getYomigana(Cursor cursor, MediaIndexes indexes) {
		return getString(cursor, indexes.yomigana);
	}

	/**
	 * An album with neither id nor name clears all three album fields. Otherwise each non-null
	 * album value overwrites its field and null values keep the current ones. For example, id 5,
	 * name null and art "x" set mAlbumId to 5 and mAlbumArt to "x" while mAlbum is kept.
	 */
	public void fillAlbumFields(final Album album) {
		if (album == null) {
			return;
		}
		if (album.getId() == null && album.getAlbum() == null) {
			setAlbum(null);
			setAlbumArt(null);
			setAlbumId(null);
		} else {
			if (album.getId() != null) {
				setAlbumId(album.getId());
			}
			if (album.getAlbum() != null) {
				setAlbum(album.getAlbum());
			}
			if (album.getAlbumArt() != null) {
				setAlbumArt(album.getAlbumArt());
			}
		}
	}

	/**
	 * Follows the same rules as fillAlbumFields, but mAlbumArt is never changed, even when the
	 * album is empty.
	 */
	public void fillAlbumFieldsWithoutAlbumArt(final Album album) {
		if (album == null) {
			return;
		}
		if (album.getId() == null && album.getAlbum() == null) {
			setAlbum(null);
			setAlbumId(null);
		} else {
			if (album.getId() != null) {
				setAlbumId(album.getId());
			}
			if (album.getAlbum() != null) {
				setAlbum(album.getAlbum());
			}
		}
	}

	/**
	 * Names without a branch are skipped silently, unlike fillFromProjection, which throws for
	 * them.
	 */
	protected void fillFromIndexes(Cursor cursor, String p, MediaIndexes indexes) {
		if (p.equals("title")) {
			mTitle = getTitle(cursor, indexes);
		} else if (p.equals("media_id")) {
			// Resolves media_id by name on every call instead of reading the cached indexes.id,
			// and stores the Long that DbUtils.getLong returns.
			Long id = DbUtils.getLong(cursor, cursor.getColumnIndex("media_id"));
			mId = id;
		} else if (p.equals("_id")) {
			mId = (getId(cursor, indexes));
		} else if (p.equals("_size")) {
			mSize = getSize(cursor, indexes);

		} else if (p.equals("_data")) {
			mData = getData(cursor, indexes);

		} else if (p.equals("mime_type")) {
			mMimeType = getMimeType(cursor, indexes);
		} else if (p.equals("duration")) {
			mDuration = getDuration(cursor, indexes);
		} else if (p.equals("album")) {
			mAlbum = getAlbum(cursor, indexes);
		} else if (p.equals("album_id")) {
			mAlbumId = getAlbumId(cursor, indexes);
		} else if (p.equals("track")) {
			mTrack = getTrack(cursor, indexes);
		} else if (p.equals("album_art")) {
			mAlbumArt = getAlbumArt(cursor, indexes);


		} else if (p.equals("year")) {
			mYear = getYear(cursor, indexes);
		} else if (p.equals("ac_media_hash")) {
			mAutoConversionHash = getAutoConversionHash(cursor, indexes);
		} else if (p.equals("date_sync")) {
			mSyncTime = getSyncTime(cursor, indexes);
		} else if (p.equals("playcount")) {
			mPlayCount = getPlayCount(cursor, indexes);
		} else if (p.equals("bookmark")) {
			mBookmark = getBookmark(cursor, indexes);
		} else if (p.equals("volume_leveling")) {
			mVolumeLeveling = getVolumeLeveling(cursor, indexes);
		} else if (p.equals("rating")) {
			mRating = getRating(cursor, indexes);
		} else if (p.equals("last_time_played")) {
			mLastTimePlayed = getLastTimePlayed(cursor, indexes);
		} else if (p.equals("wifi_item_id")) {
			mSyncId = getSyncId(cursor, indexes);
		} else if (p.equals("type")) {
			mType = getType(cursor, indexes);
		} else if (p.equals("source")) {
			mSource = getSource(cursor, indexes);
		} else if (p.equals("_ms_id")) {
			mMsId = getMediaStoreId(cursor, indexes);
		} else if (p.equals("date_added")) {
			mAddedTime = getAddedTime(cursor, indexes);
		} else if (p.equals("date_sync_mediastore")) {
			mMediaStoreSyncTime = getMediaStoreSyncTime(cursor, indexes);
		} else if (p.equals("purchase_date")) {
			mPurchaseDate = getPurchaseDate(cursor, indexes);
		} else if (p.equals("purchase_times")) {
			mPurchaseTimes = getPurchaseTimes(cursor, indexes);
		} else if (p.equals("guid")) {
			mGuid = getGuid(cursor, indexes);
		} else if (p.equals("composers")) {
			mComposers = getComposer(cursor, indexes);
		} else if (p.equals("artists")) {
			mArtists = getArtists(cursor, indexes);
		} else if (p.equals("lyrics")) {
			mLyrics = getLyrics(cursor, indexes);
		} else if (p.equals("mdj_reading")) {
			mReading = getReading(cursor, indexes);
		} else if (p.equals("mdj_sorting")) {
			mSorting = getSorting(cursor, indexes);
		} else if (p.equals("yomigana")) {
			mYomigana = getYomigana(cursor, indexes);
		} else if (p.equals("json")) {
			mJson = getJSON(cursor, indexes);
		} else if (p.equals("mdj_lyrics_id")) {
			mLyricsId = getLyricsId(cursor, indexes);
		} else if (p.equals("mdj_artist_reading")) {
			mArtistReading = getArtistReading(cursor, indexes);
		}
	}
	public String getAlbum() {
		return mAlbum;
	}
	public String getAlbumArt() {
		return mAlbumArt;
	}
	public Long getAlbumId() {
		return mAlbumId;
	}

	public String getArtistReading() {
		return mArtistReading;
	}

	public String getArtists() {
		return mArtists;
	}

	public String getAutoConversionHash() {
		return mAutoConversionHash;
	}
	public Integer getBookmark() {
		return mBookmark;
	}
	public String getData() {
		return mData;
	}
	public Integer getDuration() {
		return mDuration;
	}

	public String getGuid() {
		return mGuid;
	}

	/**
	 * Returns the same id that toUri uses.
	 */
	public Long getItemUriIdentifier() {
		return mId;
	}

	/**
	 * Returns null when there are no stored bytes, when inflation fails, or when parsing fails. A
	 * top-level JSON array fails the JSONObject cast, the catch handles it, and null is returned.
	 */
	public JSONObject getJSON() {
		if (hasJSON() == false) {
			return null;
		}
		try {
			final String json = getJSONRaw();
			if (json != null) {
				return (JSONObject) new JSONTokener(json).nextValue();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Inflates mJson in 1024-byte chunks until the inflater reports it has finished, then decodes
	 * the result as UTF-8. A null mJson makes setInput throw, and null is returned.
	 */
	public String getJSONRaw() {
		try {
			Inflater unzip = new Inflater();
			unzip.setInput(mJson);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			while (unzip.finished() == false) {
				int size = unzip.inflate(buf);
				stream.write(buf, 0, size);
			}
			return new String(stream.toByteArray(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public Long getLastTimePlayed() {
		return mLastTimePlayed;
	}


	public String getLyrics() {
		return mLyrics;
	}


	public String getLyricsId() {
		return mLyricsId;
	}

	/**
	 * mMsId is unboxed here, so this throws unless _ms_id was loaded or setMsId was called first.
	 */
	public long getMediaStoreId() {
		return mMsId;
	}
	public String getMimeType() {
		return mMimeType;
	}
	public Integer getPlayCount() {
		return mPlayCount;
	}


	public Long getPurchaseDate() {
		return mPurchaseDate;
	}


	public Integer getPurchaseTimes() {
		return mPurchaseTimes;
	}


	public Integer getRating() {
		return mRating;
	}


	public String getReading() {
		return mReading;
	}

	/**
	 * mSize is unboxed, so it must have been loaded or set before this is called.
	 */
	public long getSize() {
		return mSize;
	}


	public Integer getSorting() {
		return mSorting;
	}
	public MediaStore.ItemSource getSource() {
		return mSource;
	}

	/**
	 * mSyncId is unboxed, so it must have been loaded or set before this is called.
	 */
	public long getSyncId() {
		return mSyncId;
	}


	public Long getSyncTime() {
		return mSyncTime;
	}

	public String getTitle() {
		return mTitle;
	}

	public Integer getTrack() {
		return mTrack;
	}

	public MediaStore.ItemType getType() {
		return mType;
	}
	public Double getVolumeLeveling() {
		return mVolumeLeveling;
	}

	public Integer getYear() {
		return mYear;
	}


	public String getYomigana() {
		return mYomigana;
	}

	/**
	 * An empty byte array counts as having no JSON, so getJSON returns null without trying to
	 * inflate.
	 */
	public boolean hasJSON() {
		return mJson != null && mJson.length > 0;
	}

	/**
	 * Fills each projection column by name, so any name without a branch in fillFromProjection
	 * throws partway through.
	 */
	public void initialize(Cursor cursor, Dao.IDatabaseProjection projection) {
		if (projection == null) {
			return;
		}
		final String[] projections = projection.getProjectionStringArray();
		for (String p : projections) {
			fillFromProjection(cursor, p);
		}
	}

	public void initialize(Cursor cursor, MediaIndexes indexes) {
		if (indexes == null) {
			return;
		}
		// The column list comes from the projection stored in the indexes, so the fields filled
		// match the columns the indexes were resolved for.
		final String[] projection = indexes.getProjection().getProjectionStringArray();
		for (String p : projection) {
			fillFromIndexes(cursor, p, indexes);
		}
	}

	/**
	 * An "audio/" mime prefix decides first. For example, "audio/mpeg" returns true whatever the
	 * type, while a null mime with PODCAST falls through to the switch and returns true.
	 */
	public boolean isAudio() {
		if (mMimeType != null && mMimeType.startsWith("audio/")) {
			return true;
		}
		// Reaching the switch requires a non-null mType, because switching on a null enum throws.
		switch (mType) {
		case MUSIC:
		case PODCAST:
		case AUDIOBOOK:
		case CLASSICAL_MUSIC:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Album art equal to this marker string counts as failed. A null album art never does.
	 */
	public boolean isFailed() {
		if (mAlbumArt == null) {
			return false;
		}
		return mAlbumArt.equals("***FAILED***");
	}

	public void setAddedTime(long addedMsec) {
		mAddedTime = addedMsec;
	}
	public void setAlbum(String album) {
		mAlbum = album;
	}
	public void setAlbumArt(String albumArt) {
		mAlbumArt = albumArt;
	}
	public void setAlbumId(Long albumId) {
		mAlbumId = albumId;
	}
	public void setArtistReading(String artistReading) {
		mArtistReading = artistReading;
	}

	public void setArtists(String artists) {
		this.mArtists = artists;
	}

	public void setAutoConversionHash(String hash) {
		mAutoConversionHash = hash;
	}
	public void setBookmark(Integer bookmark) {
		mBookmark = bookmark;
	}

	public void setComposer(String composer) {
		mComposers = composer;
	}

	public void setData(String data) {
		mData = data;
	}
	public void setDuration(Integer duration) {
		mDuration = duration;
	}

	public void setGuid(String guid) {
		mGuid = guid;
	}


	/**
	 * Serializes the object to text and stores it compressed. A null argument throws before
	 * anything is stored.
	 */
	public void setJSON(JSONObject json) {
		setJSONRaw(json.toString());
	}

	/**
	 * mJson is assigned only after compression finishes, so any exception, including a null
	 * argument, leaves the previous bytes in place.
	 */
	public void setJSONRaw(String object) {
		try {
			byte[] src = object.getBytes("utf-8");
			final Deflater zip = new Deflater(Deflater.BEST_COMPRESSION);
			zip.setInput(src);
			// finish() must come before the loop, or deflate would keep waiting for more input and
			// finished() would not become true.
			zip.finish();
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			while (zip.finished() == false) {
				int size = zip.deflate(buf);
				stream.write(buf, 0, size);
			}
			// Releases the deflater's native resources once all output has been copied.
			zip.end();
			mJson = stream.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setLastTimePlayed(long lastTimePlayedMsec) {
		mLastTimePlayed = lastTimePlayedMsec;
	}

	public void setLyrics(String lyrics) {
		mLyrics = lyrics;
	}

	public void setLyricsId(String lyricsId) {
		mLyricsId = lyricsId;
	}

	public void setMediaStoreSyncTime(long timeMsec) {
		mMediaStoreSyncTime = timeMsec;
	}

	public void setMimeType(String mimeType) {
		mMimeType = mimeType;
	}

	public void setMsId(long msId) {
		mMsId = msId;
	}

	public void setPlayCount(Integer playCount) {
		mPlayCount = playCount;
	}
	public void setPurchaseDate(Long purchaseDate) {
		mPurchaseDate = purchaseDate;
	}
	public void setPurchaseTimes(Integer purchaseTimes) {
		mPurchaseTimes = purchaseTimes;
	}

	public void setRating(Integer rating) {
		mRating = rating;
	}
	public void setReading(String reading) {
		mReading = reading;
	}
	public void setSize(long size) {
		mSize = size;
	}
	public void setSorting(Integer sort) {
		mSorting = sort;
	}
	/**
	 * Converts the integer code through ItemSource.getSource, which is the same mapping
	 * getSource(Cursor) uses.
	 */
	public void setSource(int source) {
		mSource = MediaStore.ItemSource.getSource(source);
	}
	public void setSource(MediaStore.ItemSource source) {
		mSource = source;
	}
	public void setSyncId(long syncId) {
		mSyncId = syncId;
	}
	public void setSyncTime(long timeMsec) {
		mSyncTime = timeMsec;
	}
	public void setTitle(String title) {
		mTitle = title;
	}

	public void setTrack(Integer track) {
		mTrack = track;
	}
	/**
	 * Converts the integer code through ItemType.getType, which is the same mapping
	 * getType(Cursor) uses.
	 */
	public void setType(int type) {
		mType = MediaStore.ItemType.getType(type);
	}
	public void setType(MediaStore.ItemType type) {
		mType = type;
	}
	public void setVolumeLeveling(double volumeLeveling) {
		mVolumeLeveling = volumeLeveling;
	}
	public void setYear(Integer year) {
		mYear = year;
	}

	public void setYomigana(String yomigana) {
		mYomigana = yomigana;
	}

	/**
	 * Keys match the column names read in fillFromProjection. artists, composers and
	 * mdj_artist_reading are not written here, so setting those fields does not reach these
	 * values.
	 */
	private ContentValues toContentValues(boolean allowNull) {
		ContentValues values = new ContentValues();
		putNotNull(values, "title", mTitle, allowNull);
		putNotNull(values, "_size", mSize, allowNull);
		putNotNull(values, "_data", mData, allowNull);
		putNotNull(values, "mime_type", mMimeType, allowNull);

		putNotNull(values, "duration", mDuration, allowNull);
		putNotNull(values, "track", mTrack, allowNull);
		putNotNull(values, "album", mAlbum, allowNull);
		putNotNull(values, "album_id", mAlbumId, allowNull);
		putNotNull(values, "album_art", mAlbumArt, allowNull);

		putNotNull(values, "year", mYear, allowNull);
		putNotNull(values, "ac_media_hash", mAutoConversionHash, allowNull);
		putNotNull(values, "date_sync", mSyncTime, allowNull);
		putNotNull(values, "playcount", mPlayCount, allowNull);

		putNotNull(values, "bookmark", mBookmark, allowNull);
		putNotNull(values, "volume_leveling", mVolumeLeveling, allowNull);
		putNotNull(values, "rating", mRating, allowNull);
		putNotNull(values, "last_time_played", mLastTimePlayed, allowNull);
		putNotNull(values, "wifi_item_id", mSyncId, allowNull);
		putNotNull(values, "json", mJson, allowNull);

		// Type and source are stored as their integer codes from get(). When either is null its
		// column is left out, whatever allowNull is.
		if(mType != null) {
			putNotNull(values, "type", Integer.valueOf(mType.get()), allowNull);
		}
		if(mSource != null) {
			putNotNull(values, "source", Integer.valueOf(mSource.get()), allowNull);
		}

		putNotNull(values, "_ms_id", mMsId, allowNull);
		putNotNull(values, "date_sync_mediastore", mMediaStoreSyncTime, allowNull);
		putNotNull(values, "date_added", mAddedTime, allowNull);

		putNotNull(values, "purchase_date", mPurchaseDate, allowNull);
		putNotNull(values, "purchase_times", mPurchaseTimes, allowNull);

		putNotNull(values, "lyrics", mLyrics, allowNull);
		putNotNull(values, "mdj_reading", mReading, allowNull);
		putNotNull(values, "mdj_sorting", mSorting, allowNull);
		putNotNull(values, "yomigana", mYomigana, allowNull);
		putNotNull(values, "mdj_lyrics_id", mLyricsId, allowNull);
		putNotNull(values, "guid", mGuid, allowNull);
		return values;
	}
	/**
	 * Passes allowNull as false to the shared builder.
	 */
	public ContentValues toContentValues() {
		return toContentValues(false);
	}
	/**
	 * Passes allowNull as true to the shared builder.
	 */
	public ContentValues toContentValuesWithNullFields() {
		return toContentValues(true);
	}
	@Override
	public String toString() {
		// Unset fields appear as "null" through string concatenation.
		return "Media " + mId + ": Type:"+ mType + ", "+ mArtists + "-" + mTitle + "(" + mAlbum + ")," +
				"path:" + mData + ", hash:" + mAutoConversionHash;
	}

	/**
	 * Get the Uri of the current Item using the MediaStore.getItemContentUri() method.
	 *
	 * @return the Uri of the current Item
	 */
	public Uri toUri() {
		// getId() is unboxed with longValue(), so the id must be set, for example through the Long
		// constructor.
		return MediaStore.getItemContentUri(getId().longValue());
	}

	public void updateReading() {
		// The reading is rebuilt from title and yomigana first, because the sorting on the next
		// line is derived from the new mReading, so this order must stay.
		mReading = MdjJapaneseUtils.processReading(mTitle, mYomigana, 0);
		mSorting = MdjJapaneseUtils.getSorting(mReading);
	}
}
