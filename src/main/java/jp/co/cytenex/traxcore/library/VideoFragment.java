/*
 * Shows the video items of a read-only media store URI in a list, through a CursorLoader, and
 * starts playback when a row is clicked. onLoadFinished builds the column indexes that both row
 * binding and the click handler use to turn cursor rows into Video objects. A static nested
 * creator loads existing thumbnails or generates and stores new ones for rows without album art.
 * The fragment turns that generation off in onStop and when playback starts from a click, and
 * turns it back on in onResume. Sync progress and sync-stopped broadcasts are received from
 * onActivityCreated to onDestroy, and current-track updates from onResume to onPause.
 */
package jp.co.cytenex.traxcore.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import java.io.File;

import jp.co.cytenex.traxcore.DateUtils;
import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.app.menu.ContextMenuHelper;
import jp.co.cytenex.traxcore.db.AsyncThumbnailCreator;
import jp.co.cytenex.traxcore.db.DbUtils;
import jp.co.cytenex.traxcore.db.SqlHelper;
import jp.co.cytenex.traxcore.db.dao.Dao;
import jp.co.cytenex.traxcore.db.dao.PlaylistDao;
import jp.co.cytenex.traxcore.db.dao.ThumbnailDao;
import jp.co.cytenex.traxcore.db.dao.VideoDao;
import jp.co.cytenex.traxcore.db.domain.Thumbnail;
import jp.co.cytenex.traxcore.db.domain.Video;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.mdj.MdjDecoratedMultiImageView;
import jp.co.cytenex.traxcore.player.PlayerStateInformator;
import jp.co.cytenex.traxcore.player.utils.NowPlayingHelper;
import jp.co.cytenex.traxcore.player.utils.SimplePlayingBroadcastReceiver;
import jp.co.cytenex.traxcore.player.video.utils.PlaybackStartup;
import jp.co.cytenex.traxcore.player.video.utils.VideoUtils;
import jp.co.cytenex.traxcore.res.DrawablesHelper;
import jp.co.cytenex.traxcore.sync.ms.MediaStoreSyncService;
import jp.co.cytenex.traxcore.sync.ms.MediaSync;
import jp.co.cytenex.traxcore.ui.ActionBarActivity;
import jp.co.cytenex.traxcore.ui.BaseActivity;
import jp.co.cytenex.traxcore.ui.ExtendedListFragment;
import jp.co.cytenex.traxcore.ui.cursoradapters.SimpleCursorAdapter;
import jp.co.cytenex.traxcore.ui.listitems.ContextImageRowHolder;
import jp.co.cytenex.traxcore.ui.phone.NowVideoPlayingActivity;
import jp.co.cytenex.traxcore.widget.MultiImageView;

public class VideoFragment extends LibraryViewFragment {

	private static final Logger log = new Logger(VideoFragment.class.getSimpleName(), true);
	/**
	 * Holds the id of the current track; each bound row compares its own id with it to choose the
	 * play icon, and null means no row is marked.
	 */
	protected Long mCurrentMediaId;
	protected ContextMenuHelper mContextMenuHelper;
	protected SimplePlayingBroadcastReceiver mIntentReceiver;
	/**
	 * Null until onLoadFinished gets a non-null cursor; after that it is rebuilt on every load.
	 */
	protected Video.VideoIndexes videoIndexes;
	protected BroadcastReceiver mMediaSyncProgressReceiver;
	protected BroadcastReceiver mTotalSyncReceiver;
	private final int LOG_BROADCAST = 1;

	public class VideoCursorAdapter extends SimpleCursorAdapter {

		public VideoCursorAdapter(ExtendedListFragment fragment, Context context, Cursor c, int flags) {
			super(fragment, context, c, flags);
			log.d("VideoCursorAdapter");
		}

		@Override
		public void setHolderForBindView(ContextImageRowHolder holder, View view, Context context, Cursor cursor) {
			log.d("setHolderForBindView");
			// Relies on videoIndexes from the latest onLoadFinished, which matches the cursor this
			// adapter is bound to.
			Video video = new Video(cursor, videoIndexes);
			setTitle(video.getTitle());
			// When the boolean resource is true, the duration replaces the MIME type in the
			// details field; otherwise the MIME type goes in the details and the duration goes on
			// the right.
			if (getResources().getBoolean(R.bool.replace_mimetype_display_with_duration)) {
				setDetails(DateUtils.durationMsToDisplayableString(video.getDuration().intValue()));
			} else {
				setDetails(video.getMimeType());
				setRightDetails(DateUtils.durationMsToDisplayableString(video.getDuration().intValue()));
			}
			// The play icon is shown only when three conditions hold: this row's id equals
			// mCurrentMediaId, the id is not null, and the player reports playing or paused.
			boolean playing = mCurrentMediaId != null
					&& mCurrentMediaId.equals(video.getId())
					&& PlayerStateInformator.isPlayingOrPaused(context);
			holder.setPlayIcon(context, playing);
			if (getResources().getBoolean(R.bool.show_video_inset_with_thumb)) {
				holder.getIcon().decorate(context, R.drawable.mdj_video_thumb, 12);
			}
			// A non-null album art value is used directly; the value ***FAILED*** shows the
			// default image instead of a URL, and neither branch starts generation.
			if (video.getAlbumArt() != null){
				log.d("Album art exists, set directly " + video.getTitle());
				VideoThumbnailsAsyncCreator.getInstance().putToAllowedMap(holder.getIcon(), video.getId());
				boolean failed = video.getAlbumArt().equals("***FAILED***");
				MdjDecoratedMultiImageView icon = holder.getIcon();
				if (failed) {
					icon.setDefaultImageDrawable();
				} else {
					icon.setImageDrawable(DbUtils.pathToUrlString(video.getAlbumArt()));
				}
			} else {
				log.d("Album art does not exist " + video.getTitle());
				// The default artwork is set at once, so the row shows it until the background
				// load delivers an image.
				holder.getIcon().setImageResource(DrawablesHelper.getDefaultAlbumArtworkId(context));
				// starts a background process to get image or create new
				VideoThumbnailsAsyncCreator.setIcon(holder.getIcon(), video.getId());
			}
		}
	}

	public static class VideoThumbnailsAsyncCreator extends AsyncThumbnailCreator {

		/**
		 * The single shared instance that init creates. setIcon and clearCache throw a
		 * RuntimeException while it is null, and getInstance returns it as it is, so init must run
		 * before any of them.
		 */
		protected static VideoThumbnailsAsyncCreator sLoader;
		private final Context mContext;
		/**
		 * When true, load returns null at its first step, so no lookups or new thumbnails happen.
		 */
		private boolean mStopGenerating = false;
		protected String tag;

		protected VideoThumbnailsAsyncCreator(Context context, int defaultAlbumResourceId) {
			super(defaultAlbumResourceId);
			mContext = context;
			tag = VideoThumbnailsAsyncCreator.class.getSimpleName();
		}

		public static void clearCache() {
			if (sLoader == null) {
				throw new RuntimeException("ComposerAlbumsArtworksAsyncLoader wasn't initialized. " +
						"Call init() method first.");
			}
			sLoader.clear();
		}

		public static VideoThumbnailsAsyncCreator getInstance() {
			return sLoader;
		}

		public static void init(Context context, int defaultAlbumResourceId) {
			// Each call replaces the previous instance, so the stop flag and any cache of the old
			// instance are not carried over.
			sLoader = new VideoThumbnailsAsyncCreator(context, defaultAlbumResourceId);
		}

		public static void setIcon(MultiImageView view, long trackId) {
			if (sLoader == null) {
				throw new RuntimeException("VideoThumbnailsAsyncLoader wasn't initialized. " +
						"Call init() method first.");
			}
			sLoader.get(view, trackId);
		}

		public boolean isStopGenerating() {
			return mStopGenerating;
		}

		@Override
		public String[] load(Long trackId) {
			log.d("load " + trackId);
			log.d("mStopGenerating: " + mStopGenerating);
			if (mStopGenerating) {
				return null;
			}
			Video video = VideoDao.getMedia(
					mContext.getContentResolver(), trackId);
			if (video == null) {
				return null;
			}
			if (video.getAlbumArt() != null) {
				return new String[]{DbUtils.pathToUrlString(video.getAlbumArt())};
			}
			Thumbnail thumbnail = VideoUtils.createThumbnail(mContext, video);
			if (thumbnail == null) {
				return null;
			}
			log.d("insert thumbnail to database");
			// The insert comes before the failure check, so failed thumbnails are stored as well.
			ThumbnailDao.insert(mContext.getContentResolver(), thumbnail.toContentValues());
			if (thumbnail.isFailed()) {
				return null;
			} else {
				String[] images = new String[]{DbUtils.pathToUrlString(thumbnail.getData())};
				log.d("exit load");
				return images;
			}
		}

		public void setStopGenerating(boolean stop) {
			mStopGenerating = stop;
		}
	}

	@Override
	protected CursorAdapter getCursorAdapterInstance() {
		// The adapter starts with no cursor; the loader supplies one later through onLoadFinished.
		return new VideoCursorAdapter(this, getActivity(), null, 0);
	}

	private void startMMVideoPlayer(Video video) {
		Intent intent = new Intent(getActivity(), NowVideoPlayingActivity.class);
		savePlayingFragmentList(getActivity(), getFragmentUriCode(), getFragmentMediaType());
		// With a null type, setDataAndType leaves the intent with only the file URI and no
		// explicit MIME type.
		String mimeType = null;
		// The stored data path goes through DbUtils.appendStorageToPath before it becomes a file
		// URI.
		File videoFile = new File(DbUtils.appendStorageToPath(video.getData()));
		intent.setDataAndType(Uri.fromFile(videoFile), mimeType);
		startActivity(intent);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		log.setAllowed(new int[]{LOG_BROADCAST});
		// Returns early so a second call on the same instance does not register the receivers
		// twice; both receivers are unregistered in onDestroy.
		if (mMediaSyncProgressReceiver != null) {
			return;
		}
		mMediaSyncProgressReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				showMediaSyncProgress(intent.<MediaSync.Progress>getParcelableExtra("progress"));
			}
		};
		final IntentFilter progressIntentFilter = new IntentFilter();
		progressIntentFilter.addAction("jp.co.cytenex.traxcore.sync.ms.MediaSync.ACTION_PROGRESS");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mMediaSyncProgressReceiver, progressIntentFilter);
		mTotalSyncReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// The filter has only this action, but the check keeps other actions from removing
				// the progress display.
				if ("jp.co.cytenex.traxcore.sync.ContentService.SYNC_STOPPED_ACTION".equals(action)) {
					removeMediaSyncProgress(intent.<MediaSync.Progress>getParcelableExtra("progress"));
				}
			}
		};
		final IntentFilter totalIntentFilter = new IntentFilter();
		totalIntentFilter.addAction("jp.co.cytenex.traxcore.sync.ContentService.SYNC_STOPPED_ACTION");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mTotalSyncReceiver, totalIntentFilter);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		log.d("Selected:" + item.getTitle());
		ListFragmentServant servant = new ListFragmentServant(this);
		// Collects the ids of the checked rows from the adapter's current cursor.
		long[] checkedIds = servant.getCheckedIds(getCursorAdapter().getCursor());
		return onContextItemSelected(item, checkedIds);
	}

	public boolean onContextItemSelected(MenuItem item, long[] checkedIds) {
		// The base class handles the shared actions first; only delete is handled here, and
		// anything else goes to super.onContextItemSelected.
		if (super.handleContextItemSelected(item, checkedIds)) {
			return true;
		}
		if (item.getItemId() == R.id.delete_item) {
			// The playlist ids are gathered before the delete call, so the callback already has
			// them.
			final long[] playlistIds = PlaylistDao.getPlaylistIdFromMediaIds(
					getActivity(), checkedIds);
			VideoDao.delete
					(getActivity(), checkedIds, new Dao.OnPostDeleteCallback() {
						@Override
						public void onDelete(boolean deleted) {
							// Only on a successful delete does the activity leave contextual mode
							// and the affected playlists' icons get removed.
							if (deleted) {
								((ActionBarActivity) getActivity()).switchToNormalMode();
								PlaylistDao.removePlaylistIcon(playlistIds);
							}
						}
					}
					);
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContextMenuHelper = new ContextMenuHelper();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {
		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.media_context_menu, menu);
		inflater.inflate(R.menu.delete_context_menu, menu);
		menu.removeItem(R.id.set_as);
		// The track metadata entry is removed when metadata_enabled is false.
		if (!getResources().getBoolean(R.bool.metadata_enabled)) {
			menu.removeItem(R.id.metadata_edit_track);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		// The query uses the read-only media URI, the list projection, and a selection from
		// SqlHelper.inVideo(null), with no selection arguments and no sort order.
		return new CursorLoader(
				getActivity(),
				DbUtils.convertToReadOnlyUri(MediaStore.CONTENT_URI),
				VideoDao.VideoProjection.LIST_PROJECTION.getProjectionStringArray(),
				SqlHelper.inVideo(null), null, null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mMediaSyncProgressReceiver != null) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMediaSyncProgressReceiver);
		}
		if (mTotalSyncReceiver != null) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mTotalSyncReceiver);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// In contextual selection mode a tap is left to the base class and starts no playback.
		if(inContextualMode()) return;
		Cursor cursor = getCursorAdapter().getCursor();
		if (cursor == null) {
			return;
		}
		// The list position is used directly as the cursor position.
		cursor.moveToPosition(position);
		Video video = new Video(cursor, videoIndexes);
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor ed = sharedPrefs.edit();
		// Stores the preference with a default of true when it is not set yet
		ed.putBoolean("use_to_play_video", sharedPrefs.getBoolean("use_to_play_video", true));
		ed.commit();
		if (sharedPrefs.getBoolean("use_to_play_video", false)) {
			startMMVideoPlayer(video);
			// Thumbnail generation is stopped while the internal player starts; onResume turns it
			// back on.
			VideoThumbnailsAsyncCreator.getInstance().setStopGenerating(true);
			PlaybackStartup.directPlaybackStart(getActivity(), video.toUri(),
					MediaStore.ItemType.VIDEO, true);
		} else {
			NowPlayingHelper.choosePlayer(getActivity(), video);
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		super.onLoadFinished(loader, cursor);
		if (cursor == null) {
			return;
		}
		// The indexes are built against the same LIST_PROJECTION that onCreateLoader requests, so
		// the columns line up with the cursor.
		videoIndexes = new Video.VideoIndexes(cursor,
				VideoDao.VideoProjection.LIST_PROJECTION);
	}

	@Override
	public void onPause() {
		log.d("onPause");
		super.onPause();
		// If onResume returned early because the fragment was not valid, this field may be null.
		if (mIntentReceiver != null) {
			mIntentReceiver.unregisterReceiver();
			mIntentReceiver = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// An invalid fragment skips all of the steps below, so thumbnail generation stays stopped
		// and mIntentReceiver stays null.
		if (!isValid()) {
			return;
		}
		// Turns generation back on after onStop or a click-started playback turned it off.
		VideoThumbnailsAsyncCreator.getInstance().setStopGenerating(false);
		// Sets the current id once now; the receiver registered below refreshes it on later
		// broadcasts.
		updateCurrentTrackId();
		mIntentReceiver = CurrentTrackServant.initBroadcastReceiver(log,
				(BaseActivity) getActivity(), new CurrentTrackServant.Updater() {
					@Override
					public void updateCurrentTrackId() {
						log.d("onIntentReceiver");
						VideoFragment.this.updateCurrentTrackId();
					}
				}
		);
		// The progress display is shown again only while a post-tracks sync is still running.
		if (MediaStoreSyncService.postTracksSyncRunning()) {
			redisplayMediaSyncProgress();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		getActivity().setTitle(R.string.video);

	}

	@Override
	public void onStop() {
		log.d("onStop");
		// Generation is stopped before super.onStop, so pending loads return null while the
		// fragment is not visible.
		VideoThumbnailsAsyncCreator.getInstance().setStopGenerating(true);
		super.onStop();
	}

	public void updateCurrentTrackId() {
		// The result is what row binding compares against to decide which row shows the play icon.
		mCurrentMediaId = CurrentTrackServant.updateCurrentTrackId(log, getActivity(), getCursorAdapterInstance());
	}

	@Override
	protected int[] getAllContextMenuItemActionsIds() {
		return new int[]{
				R.id.add_to_playlist,
				R.id.delete_item
		};
	}
}
