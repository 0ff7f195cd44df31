/*
 * Composer side of the provider contract, built like the artist and genre stores: MIME types, base
 * URI, table name, sort clause and path patterns where each # is one id slot. Helpers hand a
 * pattern and one id per # to DbUtils.completeUriString and parse the result into a Uri. Albums
 * serves one composer's albums and the media of one such album; Media serves one composer's media
 * list and single media rows.
 */
package jp.co.cytenex.traxcore.db.store;

import android.net.Uri;

import jp.co.cytenex.traxcore.db.DbUtils;

public class ComposersStore implements ComposersColumns {
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/composers";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/composer";
	public static final String CONTENT_URI_STRING = "content://pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider/audio/composers";
	public static final Uri CONTENT_URI = Uri.parse(CONTENT_URI_STRING);
	/**
	 * Orders by type, then by composer name under the LOCALIZED collation; same text as
	 * AlbumsStore.Composers.DEFAULT_SORT_ORDER.
	 */
	public static final String DEFAULT_SORT_ORDER = "type, composer COLLATE LOCALIZED ASC";
	public static final String TABLE_NAME = "composers";
	
	public static final String PATH = "audio/composers";
	public static final String PATH_ID = PATH + "/#";
	public static final String PATH_ID_MEDIA = PATH_ID + "/media";
	public static final String PATH_ID_MEDIA_ID = PATH_ID_MEDIA + "/#";
	public static final String PATH_ID_ALBUMS = PATH_ID + "/albums";
	public static final String PATH_ID_ALBUMS_ID = PATH_ID_ALBUMS + "/#";
	public static final String PATH_ID_ALBUMS_ID_MEDIA = PATH_ID_ALBUMS + "/#/media";
	
	/*
	 * Methods to get Uris
	 */
	public static Uri getItemContentUri(long itemId) {
		return Uri.parse(DbUtils.completeUriString(PATH_ID, itemId));
	}
	
	/**
	 * One item URI per id in input order; empty in gives empty out, and a null array throws
	 * NullPointerException.
	 */
	public static Uri[] getItemsContentUris(long[] itemIds) {
		Uri[] uris = new Uri[itemIds.length];
		int i = 0;
		for(long itemId : itemIds) {
			uris[i++] = getItemContentUri(itemId);
		}
		return uris;
	}
	
	public static final class Albums {
		
		/** This utility class cannot be instantiated */
	    private Albums() {}
		
		public static final String COMPOSER_ID = "composer_id";
		public static final String ALBUM_ID = "album_id";
		public static final String ALBUM = "album";
		public static final String ALBUM_ART = "album_art";
		
		/**
		 * Same text as AlbumsStore.DEFAULT_SORT_ORDER, so a composer's albums list in the main
		 * album order.
		 */
		public static final String DEFAULT_SORT_ORDER = "mdj_sorting, mdj_reading COLLATE LOCALIZED ASC, type, album COLLATE LOCALIZED ASC";

		/*
	     * Methods to get Uris
	     */
		public static Uri getContentUri(long itemId) {
			return Uri.parse(DbUtils.completeUriString(ComposersStore.PATH_ID_ALBUMS, itemId));
		}
		
		public static final class Media implements MediaColumns {

			/*
	    	 * Methods to get Uris
	    	 */
	    	public static final Uri getContentUri(long composerId, long albumId) {
				// composerId goes with the first # and albumId with the second in
				// audio/composers/#/albums/#/media.
				return Uri.parse(DbUtils.completeUriString(ComposersStore.PATH_ID_ALBUMS_ID_MEDIA, composerId, albumId));
			}

	    }		
	}

	public static final class Media implements MediaColumns {
		
		/**
		 * COMPOSER_ID and MEDIA_ID name the link columns; the remaining columns come from
		 * MediaColumns.
		 */
		public static final String COMPOSER_ID = "composer_id";
		public static final String MEDIA_ID = "media_id";
		
		public static final String DEFAULT_SORT_ORDER = "mdj_sorting, mdj_reading COLLATE LOCALIZED ASC, title COLLATE LOCALIZED ASC";
	    
	    /*
	     * Methods to get Uris
	     */
	    public static final Uri getContentUri(long itemId) {
	    	return Uri.parse(DbUtils.completeUriString(ComposersStore.PATH_ID_MEDIA, itemId));
	    }
	
	    public static Uri getItemContentUri(long itemId, long subItemId) {
	    	return Uri.parse(DbUtils.completeUriString(ComposersStore.PATH_ID_MEDIA_ID, itemId, subItemId));
	    }
	}
}
