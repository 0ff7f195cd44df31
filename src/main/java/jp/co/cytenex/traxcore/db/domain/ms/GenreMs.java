/*
 * Holds a MediaStore genre id and name. GenreMsIndexes records where those two columns sit in a
 * genre cursor, so that the static getters can read them for each row.
 */
package jp.co.cytenex.traxcore.db.domain.ms;

import android.database.Cursor;

import jp.co.cytenex.traxcore.db.domain.BaseObject;

public class GenreMs extends BaseObject {
	
	private String genre;
	
	public GenreMs(long id, String genre) {
		this.mId = id;
		setGenre(genre);
	}
	
	public static String getGenre(Cursor cursor, GenreMsIndexes indexes) {
		return getString(cursor, indexes.getName());
	}
	
	public static long getId(Cursor cursor, GenreMsIndexes indexes) {
		return getLong(cursor, indexes.getId());
	}
	
	public String getGenre() {
		return genre;
	}
	
	public void setGenre(String genre) {
		this.genre = genre;
	}
	
	public static class GenreMsIndexes {
		private int id;
		private int name;
		
		/**
		 * Both positions are looked up by name once; a column missing from the cursor gives -1.
		 */
		public GenreMsIndexes(Cursor cursor) {
			this.id = cursor.getColumnIndex(android.provider.MediaStore.Audio.Genres._ID);
			this.name = cursor.getColumnIndex(android.provider.MediaStore.Audio.Genres.NAME);
		}
		
		public int getId() {
			return this.id;
		}
		
		public int getName() {
			return this.name;
		}
	}
	
}
