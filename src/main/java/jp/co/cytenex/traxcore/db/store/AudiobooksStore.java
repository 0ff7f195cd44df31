/*
 * Audiobooks contract: MIME types, a base URI whose path, audiobooks, sits outside the audio/
 * prefix of the album, artist, composer and genre stores, and one helper that passes PATH_ID and a
 * single id to DbUtils.completeUriString.
 */
package jp.co.cytenex.traxcore.db.store;

import android.net.Uri;

import jp.co.cytenex.traxcore.db.DbUtils;

public class AudiobooksStore {
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/audiobooks";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/audiobook";
	public static final String CONTENT_URI_STRING = "content://pub.jp.co.cytenex.traxcore.provider.MediaMonkeyStoreProvider/audiobooks";
	public static final Uri CONTENT_URI = Uri.parse(CONTENT_URI_STRING);
	
	
	public static final String PATH = "audiobooks";
	public static final String PATH_ID = PATH + "/#";
	
	public static Uri getItemContentUri(long itemId) {
		return Uri.parse(DbUtils.completeUriString(PATH_ID, itemId));
	}
}
