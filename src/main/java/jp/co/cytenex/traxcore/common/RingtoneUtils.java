/*
 * Registers a library media item with the Android MediaStore and uses the resulting content URI as
 * a contact's ringtone or as the device's default ringtone or alarm. Both public entry points load
 * the item through MediaDao and pass it to loadOrInsertToRingtoneList. That method reuses the
 * existing MediaStore row when the item's stored MediaStore id still resolves, turning on the
 * ringtone or alarm flag if needed, and otherwise inserts a new audio row. Each entry point ends
 * by showing a short Toast.
 */
package jp.co.cytenex.traxcore.common;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.provider.MediaStore;
import android.widget.Toast;

import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.db.DbUtils;
import jp.co.cytenex.traxcore.db.dao.MediaDao;
import jp.co.cytenex.traxcore.db.dao.ms.MediaMsDao;
import jp.co.cytenex.traxcore.db.domain.Media;
import jp.co.cytenex.traxcore.db.domain.ms.MediaMs;

public class RingtoneUtils {
	public static final int CONTACT_PICKER_RESULT = 0;

	public static void assignToContact(Context context, Uri contactUri, long mediaId) {
		// Ids of zero or below are ignored, so nothing is loaded or updated.
		if (mediaId <= 0)
			return;
		Media item = MediaDao.load(context, mediaId, MediaDao.MediaProjection.RINGTONE_PROJECTION);
		// The row is marked as a ringtone but not as an alarm.
		Uri mediaStoreUri = loadOrInsertToRingtoneList(context, item, true, false);
		String mediaPath = DbUtils.appendStorageToPath(item.getData());
		ContentValues values = new ContentValues();
		// The contact's CUSTOM_RINGTONE column stores the MediaStore URI as a string.
		values.put(Contacts.CUSTOM_RINGTONE, mediaStoreUri.toString());
		context.getContentResolver().update(contactUri, values, null, null);
		Toast.makeText(context, R.string.the_ringtone_was_assigned_, Toast.LENGTH_SHORT).show();
	}

	/**
	 * メディアをメディアストアに登録する 
	 * @param context
	 * @param item
	 * @param asRingtone
	 * @param asAlarm
	 * @return 挿入されたメディアのURI
	 */
	private static Uri insertToRingtoneList(Context context, Media item, boolean asRingtone, boolean asAlarm) {
		String targetPath = DbUtils.appendStorageToPath(item.getData());
		ContentValues cv = new ContentValues();
		// A path starting with /mnt loses those four characters, e.g. /mnt/sdcard/a.mp3 is stored
		// as /sdcard/a.mp3; other paths and null are stored unchanged.
		cv.put(MediaStore.MediaColumns.DATA, 
				((item.getData() != null && item.getData().startsWith("/mnt")) 
						? item.getData().substring(4) : item.getData()));
		cv.put(MediaStore.MediaColumns.TITLE, item.getTitle());
		cv.put(MediaStore.MediaColumns.SIZE, item.getSize());
		cv.put(MediaStore.MediaColumns.MIME_TYPE, item.getMimeType());
		cv.put(MediaStore.Audio.AudioColumns.ARTIST, item.getArtists());
		cv.put(MediaStore.Audio.AudioColumns.DURATION, item.getDuration());
		// Rows are always marked as music and never as notifications; only the ringtone and alarm
		// flags follow the arguments.
		cv.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, asRingtone);
		cv.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, false);
		cv.put(MediaStore.Audio.AudioColumns.IS_ALARM, asAlarm);
		cv.put(MediaStore.Audio.AudioColumns.IS_MUSIC, true);
		// The target table is chosen from the storage-prefixed path, while the existence check in
		// loadOrInsertToRingtoneList uses the raw path.
		Uri audiosUri = MediaStore.Audio.Media.getContentUriForPath(targetPath);
		Uri mediaStoreUri  = context.getContentResolver().insert(audiosUri, cv);
		return mediaStoreUri;		
	}
	
	/**
	 * メディアストアからメディアをロードし、ない場合は登録 
	 * @param context
	 * @param item
	 * @param asRingtone
	 * @param asAlarm
	 * @return メディアストアのURI
	 */
	private static Uri loadOrInsertToRingtoneList(Context context, Media item, boolean asRingtone, boolean asAlarm) {
		Uri audiosUri = MediaStore.Audio.Media.getContentUriForPath(item.getData());		
		Uri mediaStoreUri = null;
		// An id of 0 skips the lookup and leads straight to insertion.
		if(item.getMediaStoreId() != 0){
			MediaMs mediaMs = MediaMsDao.load(context.getContentResolver(), audiosUri, item.getMediaStoreId());			
			if(mediaMs != null){
				// The URI is rebuilt from the table URI plus the stored id, e.g. id 42 gives the
				// audio table URI ending in /42.
				mediaStoreUri = Uri.withAppendedPath(audiosUri, "" + item.getMediaStoreId());
				String msg = "Media("+ item.getTitle()+") exists MediaStore" + mediaStoreUri.toString();
				
				if(asRingtone && !mediaMs.isRingtone()){
					//着信音になっていなければ着信音に変更する
					updateRingtone(context.getContentResolver(), audiosUri, mediaMs.getId());
				}
				
				if(asAlarm && !mediaMs.isAlarm()){
					//アラームになっていなければアラームに変更する
					updateAlarm(context.getContentResolver(), audiosUri, mediaMs.getId());
				}
			}
		}
		
		// Also reached when the stored id no longer matches a MediaStore row.
		if(mediaStoreUri == null){
			String msg = "Media(" + item.getMediaStoreId()+  ") does not exists in MediaStore!";
			mediaStoreUri = insertToRingtoneList(context, item, asRingtone, asAlarm);
		}
		
		return mediaStoreUri;		
	}

	
	/**
	 * メディアを着信音とアラームに設定する。
	 * メディアストアにエントリがない場合は追加する。
	 * @param context
	 * @param assetId
	 * @param asRingtone
	 * @param asAlarm
	 */
	public static void setup(Context context, long assetId, boolean asRingtone, boolean asAlarm) {

		Media item = MediaDao.load(context, assetId, MediaDao.MediaProjection.RINGTONE_PROJECTION);
		
		Uri mediaStoreUri = loadOrInsertToRingtoneList(context, item, asRingtone, asAlarm);
		
		String message = context.getString(R.string.you_set_song_as_type);

		if (asRingtone) {			
			// Both defaults can be set in one call, each pointing at the same URI.
			RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, mediaStoreUri);			
			message = String.format(message, item.getTitle(),context.getString(R.string.ringtone));
		}
		
		if (asAlarm) {
			RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM, mediaStoreUri);
			message = String.format(message, item.getTitle(), context.getString(R.string.alarm));
		}

		if (message != null) {
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * メディアストアを更新してアラーム設定
	 * @param dao
	 * @param audiosUri
	 * @param idx
	 */
	private static void updateAlarm(ContentResolver dao, Uri audiosUri, Long idx) {
		ContentValues cv = new ContentValues();
		// Only the IS_ALARM column is changed; the row's other flags keep their values.
		cv.put(MediaStore.Audio.AudioColumns.IS_ALARM, 1);

		MediaMsDao.update(dao, audiosUri, cv, idx);
	}

	/**
	 * メディアストアを更新して着信音設定
	 * @param dao
	 * @param audiosUri
	 * @param idx
	 */
	private static void updateRingtone(ContentResolver dao, Uri audiosUri, Long idx) {
		ContentValues cv = new ContentValues();
		cv.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, 1);

		MediaMsDao.update(dao, audiosUri, cv, idx);
	}

}
