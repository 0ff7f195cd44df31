/*
 * Reconciles the app's local playlist store with the Android MediaStore playlists table. sync()
 * loads both tables into cursors ordered by the MediaStore id (local _ms_id, remote _id), then
 * walks them with FixedCursorJoiner and hands each row to remoteOnly, localOnly or inBoth. These
 * handlers read the current row straight from the shared cursor fields, through index objects
 * built once in sync(), so they only work while that loop is running. Matched playlists go through
 * syncPlaylist, which compares modification times and item counts to decide whether to push local
 * changes to MediaStore or pull MediaStore into the local store.
 */
package jp.co.cytenex.traxcore.sync.ms;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.os.SystemClock;
import android.provider.MediaStore;

import java.util.List;

import jp.co.cytenex.traxcore.DateUtils;
import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.db.FixedCursorJoiner;
import jp.co.cytenex.traxcore.db.dao.Dao;
import jp.co.cytenex.traxcore.db.dao.MediaDao;
import jp.co.cytenex.traxcore.db.dao.PlaylistDao;
import jp.co.cytenex.traxcore.db.dao.PlaylistItemsDao;
import jp.co.cytenex.traxcore.db.dao.ms.PlaylistMemberMsDao;
import jp.co.cytenex.traxcore.db.dao.ms.PlaylistMsDao;
import jp.co.cytenex.traxcore.db.domain.BaseObject;
import jp.co.cytenex.traxcore.db.domain.Media;
import jp.co.cytenex.traxcore.db.domain.Playlist;
import jp.co.cytenex.traxcore.db.domain.ms.BaseObjectMs;
import jp.co.cytenex.traxcore.db.domain.ms.PlaylistMs;
import jp.co.cytenex.traxcore.db.ms.MediaStoreImmediateUpdater;
import jp.co.cytenex.traxcore.db.store.PlaylistsStore;
import jp.co.cytenex.traxcore.storage.StorageUtils;
import jp.co.cytenex.traxcore.storage.SupportedFormatHelper;
import jp.co.cytenex.traxcore.sync.SyncMediaHelper;

/**
 * Synchronization of playlists according to MediaStore content
 */
public class PlaylistsSync {

	private final Logger log = new Logger(PlaylistsSync.class.getSimpleName(), true);

	private final MediaDao mMediaDao;
	private final Context mContext;
	private final ContentResolver mContentResolver;

	private Cursor mLocalPlaylistsCursor;
	private Cursor mRemotePlaylistsCursor;
	private Playlist.PlaylistIndexes mPlaylistIndexes;
	private PlaylistMs.PlaylistMsIndexes mRemotePlaylistIndexes;


	public PlaylistsSync(Context context, ContentResolver contentResolver) {
		this.mContext = context;
		this.mContentResolver = contentResolver;
		this.mMediaDao = new MediaDao();
	}

	/**
	 * Called on a BOTH result: the joiner has the remote cursor on the matching row, and
	 * syncPlaylist reads that row directly.
	 */
	private void inBoth() {
		Playlist playlist = new Playlist(mLocalPlaylistsCursor, mPlaylistIndexes);
		log.d("In both: " + playlist.getTitle());

		syncPlaylist(playlist);
	}

	/**
	 * A null path is accepted. A supported playlist format is accepted only if its file exists.
	 * Any other path is accepted only when its last segment has no dot, so it is treated as a
	 * folder: "/music/mix" passes, "/music/a.xyz" fails, and "mix" fails because it has no slash
	 * (index -1).
	 */
	private static boolean isSupportedPlaylist(String path) {
		if (path == null) {
			return true;
		}
		if (SupportedFormatHelper.isSupportedPlaylist(path)) {
			return StorageUtils.mediaFileExists(path);
		}

		// else - folder/unknown format
		int index = path.lastIndexOf('/');
		return (index > -1) && !path.substring(index).contains(".");
	}

	private void loadPlaylistCursor() {
		// Sorted on _ms_id so the local rows follow the same key order as the remote _id column
		// that the joiner matches against.
		mLocalPlaylistsCursor = mContentResolver.query(PlaylistsStore.CONTENT_URI,
				PlaylistDao.PlaylistProjection.STORES_SYNC_PROJECTION.getProjectionStringArray(),
				null, null,
				"_ms_id ASC");
		if (mLocalPlaylistsCursor != null) {
			if (mLocalPlaylistsCursor.moveToFirst()) {
				log.d("MediaMonkeyStore contains " + mLocalPlaylistsCursor.getCount() + " rows");
			} else {
				log.d("MediaMonkeyStore is empty");
			}
		} else {
			// A null cursor aborts the whole sync. An empty local store is only logged, so every
			// remote row then comes out as RIGHT.
			throw new SQLException("Cannot get data from MediaMonkeyStore - synchronisation wasn't successfull");
		}
	}

	/**
	 * Loads the Media Store playlists table into cursor
	 * @return true = loading is successful
	 */
	private boolean loadRemotePlaylisCursor() {
		boolean loaded = false;

		mRemotePlaylistsCursor = mContentResolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
				PlaylistMsDao.PlaylistMsProjection.SYNC_PROJECTION.getProjectionStringArray(),
				null,
				null,
				"_id ASC");

		// A null cursor or an empty table both return false, and sync() then skips everything,
		// including the deletions localOnly would make.
		if (mRemotePlaylistsCursor == null) {
			log.e("Cannot get data from MediaStore - synchronisation of playlists will be skipped");
		} else {
			if (mRemotePlaylistsCursor.moveToFirst()) {
				loaded = true;
				log.d("MediaStore contains " + mRemotePlaylistsCursor.getCount() + " rows");
			} else {
				log.w("MediaStore is empty");
			}
		}
		return loaded;
	}


	private void localOnly() {
		Playlist playlist = new Playlist(mLocalPlaylistsCursor, mPlaylistIndexes);
		log.d("Local only: " + playlist.getTitle());

		// No msId means the playlist was never linked: either a remote row with the same file is
		// linked, or the playlist is pushed to MediaStore. With an msId and no remote match, the
		// remote row is gone, so the local copy is deleted.
		if (playlist.getMsId() == null) {
			BaseObject object = null;
			if (playlist.getData() != null) {
				object = PlaylistMsDao.loadByFilename(mContentResolver, playlist.getData());
			}

			if (object != null) {
				log.d("Remote exists: updating msId: " + object.getId());

				// The playlist carries only the local id and the found MediaStore id, not the
				// other fields read from the cursor.
				Playlist playlistWithId = new Playlist();
				playlistWithId.setId(playlist.getId());
				playlistWithId.setMsId(object.getId());
				PlaylistDao.update(mContext, playlistWithId);

			} else {
				new MediaStoreImmediateUpdater(mContext).insertPlaylistWithItems(playlist);

				log.d("Remote inserted: " + playlist);
			}
		} else {//has msId

			PlaylistDao.delete(mContext, playlist);

			log.d("Local deleted: " + playlist);
		}

	}


	private void remoteOnly() {
		log.d("Remote only: " + PlaylistMs.getName(mRemotePlaylistsCursor, mRemotePlaylistIndexes) + " " + BaseObjectMs.getId(mRemotePlaylistsCursor, mRemotePlaylistIndexes));

		// The canonical path is used both for the support check and for the local filename lookup.
		String fixedPath = PlaylistMs.getCanonicalData(mRemotePlaylistsCursor, mRemotePlaylistIndexes);
		if (isSupportedPlaylist(fixedPath)) {

			// The commit sits in finally, so whatever was written before an exception is still
			// committed.
			Dao.begin(mContext);
			try {

				Playlist playlist = PlaylistDao.loadByFilename(mContext, fixedPath, PlaylistDao.PlaylistProjection.STORES_SYNC_PROJECTION);
				// If there is no local playlist with this file, one is created from the remote
				// row. Otherwise the existing one is linked to this MediaStore id and then
				// reconciled.
				if (playlist == null) {
					storeLocalPlaylist(PlaylistDao.getFromMediaStoreCursor(mRemotePlaylistsCursor, mRemotePlaylistIndexes));
				} else {
					PlaylistDao.setMsId(mContext,
							playlist.getId(),
							BaseObjectMs.getId(mRemotePlaylistsCursor, mRemotePlaylistIndexes));
					syncPlaylist(playlist);
				}
			} finally {
				Dao.commit(mContext);
				Dao.endTransaction(mContext);
			}
		} else {
			log.w("Remote not found, skipped: " + PlaylistMs.getName(mRemotePlaylistsCursor, mRemotePlaylistIndexes)
					+ " (" + PlaylistMs.getData(mRemotePlaylistsCursor, mRemotePlaylistIndexes) + ")");
		}
	}

	protected void storeLocalPlaylist(Playlist playlist) {

		// MediaStore member ids are mapped to local media. The playlist is inserted only if at
		// least one member resolves to a local item.
		List<Long> maps = PlaylistMemberMsDao.getIds(mContext, playlist.getMsId());

		List<Media> folderInfos = mMediaDao.loadByMsIdsDirectMPA(mContext, maps, MediaDao.MediaProjection.ID_PROJECTION);

		if (folderInfos.size() > 0) {

			SyncMediaHelper.insertPlaylist(mContext, playlist, folderInfos);
			log.d("Local inserted: " + PlaylistMs.getName(mRemotePlaylistsCursor, mRemotePlaylistIndexes)
					+ " (" + PlaylistMs.getData(mRemotePlaylistsCursor, mRemotePlaylistIndexes) + ")");
		} else {

			log.w("Remote is empty, insert skipped: " + PlaylistMs.getName(mRemotePlaylistsCursor, mRemotePlaylistIndexes)
					+ " (" + PlaylistMs.getData(mRemotePlaylistsCursor, mRemotePlaylistIndexes) + ")");
		}
	}


	public void sync() {
		// Truncating to int still gives the correct elapsed milliseconds, because the later int
		// subtraction wraps the same way, as long as a run lasts under about 24 days.
		int startTime = (int) SystemClock.elapsedRealtime();

		log.d("PLAYLISTS MEDIASTORE SYNCHRONIZATION - START");
		try {
			boolean loaded = loadRemotePlaylisCursor();
			if (loaded) {
				// The local store is loaded only after the remote load succeeds. If it throws,
				// finally still closes the remote cursor.
				loadPlaylistCursor();

				// Column indexes need both cursors open, so they are built here, before any
				// handler runs.
				mRemotePlaylistIndexes = new PlaylistMs.PlaylistMsIndexes(mRemotePlaylistsCursor, PlaylistMsDao.PlaylistMsProjection.SYNC_PROJECTION);
				mPlaylistIndexes = new Playlist.PlaylistIndexes(mLocalPlaylistsCursor, PlaylistDao.PlaylistProjection.STORES_SYNC_PROJECTION);

				FixedCursorJoiner.Result joinerResult;
				// LEFT means a local row whose _ms_id has no remote _id. RIGHT means the reverse.
				for (FixedCursorJoiner.Result result : new FixedCursorJoiner(mLocalPlaylistsCursor,
						new String[]{"_ms_id"},
						mRemotePlaylistsCursor,
						new String[]{"_id"})) {
					joinerResult = result;
					switch (joinerResult) {
						case RIGHT:
							remoteOnly();
							break;
						case LEFT:
							localOnly();
							break;
						case BOTH:
							inBoth();
							break;
					}
				}
			} else {
				log.d("Synchronization skipped");
			}
		} finally {
			Dao.closeCursor(mRemotePlaylistsCursor);
			Dao.closeCursor(mLocalPlaylistsCursor);
		}

		int totalTime = (int) SystemClock.elapsedRealtime() - startTime;
		log.d("PLAYLISTS MEDIASTORE SYNCHRONIZATION - END in time " + totalTime);
	}

	protected void syncPlaylist(Playlist playlist) {
		Long localModifiedTime = playlist.getModifiedTime();
		Long mediaStoreModifiedTime = PlaylistMs.getDateModified(mRemotePlaylistsCursor, mRemotePlaylistIndexes);
		// The local count adds tracks and subplaylists. It is compared with the MediaStore member
		// count for the remote id.
		long localCount = playlist.getNumberOfTracks().intValue() + playlist.getNumberOfSubplaylists().intValue();
		long remoteCount = PlaylistMs.getCount(mContentResolver, BaseObjectMs.getId(mRemotePlaylistsCursor, mRemotePlaylistIndexes));
		log.d(playlist.getTitle());
		log.d("local count: " + localCount + " remote count: " + remoteCount);
		boolean isCountTheSame = localCount == remoteCount;

		log.d("Local: " + DateUtils.secondsToUtcDateString(localModifiedTime) + " vs. remote: " + DateUtils.secondsToUtcDateString(mediaStoreModifiedTime));

		// Times are in seconds. If local is newer, MediaStore is overwritten. Example: local 120,
		// remote 100 gives a remote update.
		if (localModifiedTime > mediaStoreModifiedTime) {
			new MediaStoreImmediateUpdater(mContext).updatePlaylistWithItems(playlist);
			log.d("Remote updated: " + playlist);

		} else {
			// In this branch local <= remote, so this test holds only when the times are equal.
			// Local 100 and remote 100 with counts 5 and 5 gives no change; counts 5 and 4, or
			// local 90 and remote 100, pull from MediaStore.
			if (mediaStoreModifiedTime <= localModifiedTime && isCountTheSame) {
				log.d("No changes, update is not needed: " + PlaylistMs.getName(mRemotePlaylistsCursor, mRemotePlaylistIndexes)
						+ " (" + PlaylistMs.getData(mRemotePlaylistsCursor, mRemotePlaylistIndexes) + ")");

			} else {
				updateLocalPlaylist(playlist);
			}
		}
	}

	protected void updateLocalPlaylist(Playlist playlist) {
		// Returns with nothing changed when the local playlist holds items whose types are outside
		// SUPPORTED_TYPES.
		if (!PlaylistItemsDao.containsOnlySupportedItems(mContext, playlist, MediaStoreImmediateUpdater.SUPPORTED_TYPES)) {
			log.d("Playlist " + playlist.getTitle() +
					" contains unsupported types, so it won't be synchronized.");
			return;
		}

		// The playlist keeps the local id, but its MediaStore id, path, title and time all come
		// from the current remote row.
		Playlist mediaStorePlaylist = new Playlist();
		mediaStorePlaylist.setId(playlist.getId());
		mediaStorePlaylist.setMsId(BaseObjectMs.getId(mRemotePlaylistsCursor, mRemotePlaylistIndexes));
		mediaStorePlaylist.setData(PlaylistMs.getCanonicalData(mRemotePlaylistsCursor, mRemotePlaylistIndexes));
		mediaStorePlaylist.setTitle(PlaylistMs.getName(mRemotePlaylistsCursor, mRemotePlaylistIndexes));
		mediaStorePlaylist.setModifiedTime(PlaylistMs.getDateModified(mRemotePlaylistsCursor, mRemotePlaylistIndexes));

		List<Long> maps = PlaylistMemberMsDao.getIds(mContext, mediaStorePlaylist.getMsId());
		//update local db
		List<Media> folderInfos = mMediaDao.loadByMsIdsDirectMPA(mContext, maps, MediaDao.MediaProjection.ID_PROJECTION);

		// If no member resolves to local media, the local playlist is left as it was instead of
		// being emptied.
		if (folderInfos.size() > 0) {

			SyncMediaHelper.updatePlaylist(mContext, mediaStorePlaylist, folderInfos);
			log.d("Local updated: " + PlaylistMs.getName(mRemotePlaylistsCursor, mRemotePlaylistIndexes)
					+ " (" + PlaylistMs.getData(mRemotePlaylistsCursor, mRemotePlaylistIndexes) + ")");
		} else {

			log.w("Remote is empty - update skipped: " + PlaylistMs.getName(mRemotePlaylistsCursor, mRemotePlaylistIndexes)
					+ " (" + PlaylistMs.getData(mRemotePlaylistsCursor, mRemotePlaylistIndexes) + ")");
		}
	}

}
