/*
 * Reads album data from the platform MediaStore. Static helpers pull the album art and album
 * artist strings from a cursor by column name. AlbumMsIndexes caches the positions of the id,
 * album and album art columns so rows can be read without repeated name lookups.
 * MEDIASTORE_UNKNOWN holds the "<unknown>" literal.
 */
package jp.co.cytenex.traxcore.db.domain.ms;

import android.database.Cursor;

import jp.co.cytenex.traxcore.db.dao.ms.MediaMsDao;
import jp.co.cytenex.traxcore.db.domain.BaseObject;

public class AlbumMs extends BaseObject {
	public final static String MEDIASTORE_UNKNOWN = "<unknown>";

	public static String getAlbumArt(Cursor cursor) {
		return getString(cursor, android.provider.MediaStore.Audio.AlbumColumns.ALBUM_ART);
	}
	
	public static String getAlbumArtist(Cursor cursor) {
		return getString(cursor, android.provider.MediaStore.Audio.AlbumColumns.ARTIST);
	}
		
	public static class AlbumMsIndexes extends BaseObjectMs.BaseMsIndexes {
		
		private int album;
		private int albumArtwork;
		/**
		 * Shadows the base class id. The constructor copies the base value into it, and getId
		 * returns this copy.
		 */
		private int id;
		
		/**
		 * The album and album art indexes are read from the cursor after the base constructor,
		 * and are -1 when the cursor lacks the column. The id is the one the base class found;
		 * setId below can look it up again.
		 */
		public AlbumMsIndexes(Cursor cursor, MediaMsDao.MediaMsProjection projection) {
			super(cursor, projection);
			this.id = super.id;
			setAlbum(cursor);
			setAlbumArtwork(cursor);
		}

		/**
		 * Claims ALBUM and ALBUM_ART in addition to the base _ID. Any other name returns false,
		 * and the base constructor then throws IllegalArgumentException.
		 */
		@Override
		protected boolean fillFromCursor(Cursor cursor, String column) {
			boolean result = false;
			if (super.fillFromCursor(cursor, column)) {
				result = true;
			}
			else {
				if (column.equals(android.provider.MediaStore.Audio.AlbumColumns.ALBUM)) {
					album = cursor.getColumnIndex(android.provider.MediaStore.Audio.AlbumColumns.ALBUM);
				}
				else if (column.equals(android.provider.MediaStore.Audio.AlbumColumns.ALBUM_ART)) {
					albumArtwork = cursor.getColumnIndex(android.provider.MediaStore.Audio.AlbumColumns.ALBUM_ART);
				}
				else
					return result;
				result = true;	
			}			
			return result;
		}
		
		/**
		 * The album and album art positions are set twice: by fillFromCursor during the base
		 * constructor, and again by the direct lookups in this class's constructor.
		 */
		public int getAlbum() {
			return album;
		}

		public int getAlbumArtwork() {
			return albumArtwork;
		}

		public int getId() {
			return id;
		}		

		public void setAlbum(Cursor cursor) {
			this.album = cursor.getColumnIndex(android.provider.MediaStore.Audio.AlbumColumns.ALBUM);
		}

		public void setAlbumArtwork(Cursor cursor) {
			this.albumArtwork = cursor.getColumnIndex(android.provider.MediaStore.Audio.AlbumColumns.ALBUM_ART);
		}
		
		/**
		 * Looks the id up again by the Albums _ID name and replaces the copied value; base-class
		 * code such as BaseObjectMs.getId still reads its own id field.
		 */
		public void setId(Cursor cursor) {
			this.id = cursor.getColumnIndex(android.provider.MediaStore.Audio.Albums._ID);
		}
	}

}
