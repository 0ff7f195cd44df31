/*
 * Reconciles the store's remote track library with local media rows whose source is MDJ. sync()
 * loads the server library into a one-column MatrixCursor of sorted keys, queries the local
 * MDJ-source rows ordered by guid, and walks both with a CursorJoiner. Rows found only locally go
 * to inMediaMonkeyOnly, rows only on the server go to inMdjLibraryOnly, and matches go to
 * inBothDatabases. The handlers read the current position of both cursors and the shared
 * key-to-JSON map, so they only work inside the join loop. Both cursors are closed in sync's
 * finally block.
 */
package jp.co.cytenex.traxcore.sync.mdj;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorJoiner;
import android.database.MatrixCursor;
import android.database.SQLException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import jp.co.cytenex.exception.AuthenticationException;
import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.MediaMonkey;
import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.StoreClient;
import jp.co.cytenex.traxcore.StoreClient.StoreSpecificException;
import jp.co.cytenex.traxcore.db.MediaCrate;
import jp.co.cytenex.traxcore.db.MediaMonkeyStore;
import jp.co.cytenex.traxcore.db.SqlHelper;
import jp.co.cytenex.traxcore.db.dao.Dao;
import jp.co.cytenex.traxcore.db.dao.MediaDao;
import jp.co.cytenex.traxcore.db.dao.MediaDao.MediaProjection;
import jp.co.cytenex.traxcore.db.dao.NewMediaDao;
import jp.co.cytenex.traxcore.db.domain.BaseObject;
import jp.co.cytenex.traxcore.db.domain.Media;
import jp.co.cytenex.traxcore.db.domain.Media.MediaIndexes;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.db.store.MediaStore.ItemSource;
import jp.co.cytenex.traxcore.db.store.MediaStore.ItemType;
import jp.co.cytenex.traxcore.mdj.MdjDialog;
import jp.co.cytenex.traxcore.mdj.MdjLibrary;
import jp.co.cytenex.traxcore.sync.SyncMediaHelper;

import org.apache.http.HttpException;
import org.json.JSONObject;

public class MdjLibrarySync {
	
	static private final boolean sLog = true;
	static private final String TAG = MdjLibrarySync.class.getSimpleName();
	
	private final Logger logger = new Logger(TAG, sLog);
	private final Context mContext;
	private final ContentResolver mContentResolver;
	private final NewMediaDao newMediaDao;
	/**
	 * Filled by loadMdjCursor and keyed by the same strings stored in the MDJ cursor's _id column,
	 * so a handler can fetch the JSON for the joined row with getString(0).
	 */
	private Map<String, JSONObject> mMdjLibraryObjects;
	private final StoreClient client;
	
	/**
	 * The CursorJoiner moves these cursors, and each handler reads whichever row they currently
	 * point at.
	 */
	private Cursor mMdjLibraryCursor, mMediaMonkeyCursor;
	/**
	 * Built in sync after the local query and before the join, because every handler that reads
	 * mMediaMonkeyCursor resolves columns through it.
	 */
	private MediaIndexes mMediaMonkeyIndexes;
	
	public static class MdjDownloadSizeoverException extends Exception {
		private static final long serialVersionUID = -4479241474869211180L;
		public MdjDownloadSizeoverException(){
			super("Download size over");
		}
		public MdjDownloadSizeoverException(Throwable t){
			super("Download size over", t);
		}
	}
	
	public MdjLibrarySync(Context context, ContentResolver contentResolver) {
		mContext = context;
		mContentResolver = contentResolver;
		newMediaDao = new NewMediaDao(context);
		client = MediaMonkey.getStoreClient(context);
	}
	
	/**
	 * isNull is true both when the key is absent and when it maps to JSON null, so either case
	 * gives null rather than the string "null".
	 */
	private static String getDownloadUrl(JSONObject json) {
		return json.isNull("download_url") ? null : json.optString("download_url");
	}
	
	private void inBothDatabases() {
		if (sLog) logger.d("In both databases: " + Media.getArtists(mMediaMonkeyCursor, mMediaMonkeyIndexes) + " - " + Media.getTitle(mMediaMonkeyCursor, mMediaMonkeyIndexes));
		
		// Update the Media values from the MDJ library entry
		
		Media existingMedia = new Media(mMediaMonkeyCursor, mMediaMonkeyIndexes);
		// The row is reloaded by id and the branch depends on its stored type. For MDJ rows, a new
		// Media holding only the id, the type and the server values is written. Other types load
		// the full row and replace only the purchase times.
		Media resultantMedia = MediaDao.load(mContext, existingMedia.getId());
		if (ItemType.MDJ == resultantMedia.getType()) {
			String libraryEntryGuid = mMdjLibraryCursor.getString(0);
			JSONObject downloadedMediaObject = mMdjLibraryObjects.get(libraryEntryGuid);
			Media downloadedMedia = client.getMediaFromStoreTrack(downloadedMediaObject);
			Media mediaToUpdate = new Media(resultantMedia.getId());
			mediaToUpdate.setType(resultantMedia.getType());
			// also update MIME type from downloadedMedia
			mediaToUpdate.setMimeType(downloadedMedia.getMimeType());
			// also update purchase times from downloadedMedia
			mediaToUpdate.setPurchaseTimes(downloadedMedia.getPurchaseTimes());

			// When this resource flag is on, the data path is overwritten even if download_url is
			// missing, which stores null.
			if(mContext.getResources().getBoolean(R.bool.extract_download_url_from_json_for_remote_tracks))
			{
				// store the download URL from the JSON object (or null) as the data path
				mediaToUpdate.setData(getDownloadUrl(downloadedMediaObject));				
			}

			resultantMedia = MediaDao.update(mContext, mediaToUpdate);
		}
		else {
			String libraryEntryGuid = mMdjLibraryCursor.getString(0);
			JSONObject downloadedMediaObject = mMdjLibraryObjects.get(libraryEntryGuid);
			Media downloadedMedia = client.getMediaFromStoreTrack(downloadedMediaObject);
			Media mediaToUpdate = MediaDao.load(mContext, resultantMedia.getId());
			mediaToUpdate.setPurchaseTimes(downloadedMedia.getPurchaseTimes());
			resultantMedia = MediaDao.update(mContext, mediaToUpdate);
		}
		
		// The purchase date is backfilled only when it is still null after the update above, so an
		// existing date is kept.
		if (resultantMedia.getPurchaseDate() == null) {
			String libraryEntryGuid = mMdjLibraryCursor.getString(0);
			JSONObject downloadedMediaObject = mMdjLibraryObjects.get(libraryEntryGuid);
			Media downloadedMedia = client.getMediaFromStoreTrack(downloadedMediaObject);
			Media mediaToUpdate = new Media(resultantMedia.getId());
			mediaToUpdate.setType(resultantMedia.getType());
			mediaToUpdate.setPurchaseDate(downloadedMedia.getPurchaseDate());
			MediaDao.update(mContext, mediaToUpdate);
		}
	}

	/**
	 * The insert or update runs in one transaction. Commit is only reached when nothing throws,
	 * and endTransaction always runs.
	 */
	private void inMdjLibraryOnly() {
		if (sLog) logger.d("In MDJ library only " + mMdjLibraryCursor.getString(0));
		
		String libraryEntryGuid = mMdjLibraryCursor.getString(0);
		JSONObject downloadedMediaObject = mMdjLibraryObjects.get(libraryEntryGuid);
		
		try {
			Dao.begin(mContext);
			// The local cursor held only MDJ-source rows, so a row with this guid can still exist
			// under another source. Such a row is re-tagged MDJ and its type cleared instead of
			// being inserted a second time.
			Media matchingMedia = MediaDao.loadByGuid(mContext, libraryEntryGuid, MediaProjection.MDJ_LIBRARY_SYNC_PROJECTION);
			if (matchingMedia == null) {
				MediaCrate crate = MediaCrate.getMediaCrateFromMdjJsonObject(mContext, downloadedMediaObject);
				matchingMedia = SyncMediaHelper.insertMedia(mContext, crate);
				// Observers of the media content URI are notified only when the insert returned a
				// non-null Media.
				pushNewMedia(matchingMedia);
				if (sLog) logger.d("Stored in MediaMonkeyStore: " + matchingMedia.getArtists() + " - " + matchingMedia.getTitle());
			}
			else {
				matchingMedia.setSource(ItemSource.MDJ);
				matchingMedia.setType(null);
				SyncMediaHelper.updateMedia(mContext, matchingMedia, null, null, null, null, null);				
			}
			Dao.commit(mContext);
		}
		finally {
			Dao.endTransaction(mContext);
		}
	}

	/**
	 * These are MDJ-source rows no longer offered by the server. Music and video rows are kept and
	 * relabelled LOCAL, and any other type is deleted through its item content URI.
	 */
	private void inMediaMonkeyOnly() {
		long mediaMonkeyId = BaseObject.getId(mMediaMonkeyCursor, mMediaMonkeyIndexes);
		ItemType mediaMonkeyType = Media.getType(mMediaMonkeyCursor, mMediaMonkeyIndexes);
		
		if (sLog) logger.d(String.format("In MediaMonkey only: %d [type %s]", mediaMonkeyId, mediaMonkeyType.name()));
		
		try {
			Dao.begin(mContext);
			if (ItemType.MUSIC == mediaMonkeyType || ItemType.VIDEO == mediaMonkeyType) {
				Media media = new Media(mMediaMonkeyCursor, mMediaMonkeyIndexes);
				media.setSource(ItemSource.LOCAL);
				MediaDao.update(mContext, media);
			}
			else {
				mContentResolver.delete(MediaStore.getItemContentUri(mediaMonkeyId), null, null);
			}
			Dao.commit(mContext);
		}
		finally {
			Dao.endTransaction(mContext);
		}
	}
	
	/**
	 * On a network, HTTP or store error this shows a dialog and returns false, leaving the MDJ
	 * cursor unassigned so sync skips the join. Without an access token an empty cursor is
	 * installed and true is returned, so every local MDJ row takes the LEFT path.
	 */
	private boolean loadMdjCursor() throws AuthenticationException {
		MatrixCursor mdjCursor =  new MatrixCursor(new String[] { "_id" });

		if (client.hasAccessToken()) {
			try {
				mMdjLibraryObjects = MdjLibrary.getFromStream(client.getLibraryStream(), mContext.getResources().getBoolean(R.bool.dump_catalog));
			} catch (IOException e) {
				e.printStackTrace();
				MdjDialog.showError(mContext, R.string.mdj_con_error);
				return false;
			} catch (HttpException e) {
				e.printStackTrace();
				MdjDialog.showError(mContext, R.string.mdj_server_error);
				return false;
			} catch (StoreSpecificException e) {
				e.printStackTrace();
				MdjDialog.showError(mContext, e.getMessage(), e.getErrCode());
				return false;
			}

			ArrayList<String> storeKeys = new ArrayList<String>(mMdjLibraryObjects.keySet());
			// CursorJoiner needs both inputs sorted ascending on their join columns. The local
			// query uses ORDER BY guid ASC, so the keys are sorted to match.
			Collections.sort(storeKeys);
			for(String key: storeKeys) {
				final JSONObject downloadedMediaObject = mMdjLibraryObjects.get(key);
				// Tracks that are not downloadable stay in the map but get no cursor row, so a
				// local copy of one is handled as local-only.
				if(client.isMediaDownloadable(downloadedMediaObject))
				{
					mdjCursor.addRow(new String[] { key });
				}else
				{
					logger.d(String.format("Skipping disabled track %s", key));
				}
			}
			
			mMdjLibraryCursor = mdjCursor;
			if (mMdjLibraryCursor.moveToFirst()) {
				if (sLog) logger.d("MDJ library contains " + mMdjLibraryCursor.getCount() + " rows");
			}
		}
		else {
			mMdjLibraryCursor = mdjCursor;
		}
		return true;
	}
	
	private void loadMediaMonkeyCursor() {
		mMediaMonkeyCursor = mContentResolver.query(MediaMonkeyStore.QUERY_URI, null,
				SqlHelper.select("media",
						MediaProjection.MDJ_LIBRARY_SYNC_PROJECTION.getProjectionStringArray(), 
						SqlHelper.appendSource(ItemSource.MDJ)) +
						" ORDER BY guid ASC",
				null, null);
		// A null cursor throws SQLException, which leaves sync after its finally block closes the
		// cursors.
		if (mMediaMonkeyCursor == null)
			throw new SQLException("Cannot get data from MediaMonkeyStore - synchronisation wasn't successfull");
		if (mMediaMonkeyCursor.moveToFirst()) {
			if (sLog) logger.d("MediaMonkeyStore contains " + mMediaMonkeyCursor.getCount() + " rows");
		}
	}
	
	private void pushNewMedia(Media media) {
		if (null != media) {
			if (sLog) logger.d("media ID " + media.getId().longValue());
			mContext.getContentResolver().notifyChange(MediaStore.CONTENT_URI, null);
		}
	}
	
	/**
	 * Returns the number of downloadable MDJ tracks on the server
	 * @return -1 if the MDJ library has not been loaded
	 */
	public int getMdjLibraryCount() {
		// This counts only downloadable tracks. It returns -1 when loadMdjCursor failed or never
		// ran.
		return mMdjLibraryCursor == null ? -1 : mMdjLibraryCursor.getCount();
	}

	public void sync() throws AuthenticationException {
		
		try {
			if (loadMdjCursor()) {
				loadMediaMonkeyCursor();
				
				mMediaMonkeyIndexes = new MediaIndexes(mMediaMonkeyCursor, MediaProjection.MDJ_LIBRARY_SYNC_PROJECTION);
	
				CursorJoiner joiner = new CursorJoiner(
						mMediaMonkeyCursor, new String[] { "guid" },
						mMdjLibraryCursor, new String[] { "_id" });
				
				// For example, with local guids [a, c] and server keys [b, c], the joiner yields a
				// LEFT, b RIGHT, then c BOTH, always in key order.
				for (CursorJoiner.Result result: joiner) {
					switch (result) {
						case LEFT:
							inMediaMonkeyOnly();
							break;
						case RIGHT:
							inMdjLibraryOnly();
							break;
						case BOTH:
							inBothDatabases();
							break;
					}
				}
			}
		}
		finally {
			// Both cursors are closed whether the join finished or a handler threw.
			Dao.closeCursor(mMediaMonkeyCursor);
			Dao.closeCursor(mMdjLibraryCursor);
		}
		if (sLog) logger.d("Media synchronization end");
	}
	
}
