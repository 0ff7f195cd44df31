/*
 * Shows the list of MDJ library items, lets the user download, cancel or delete them, and shows
 * download progress in each row. A CursorLoader queries MDJ items; each finished load may offer or
 * start automatic downloads and toggles between the list and an empty label. Two local broadcast
 * receivers, registered in onActivityCreated and removed in onDestroy, feed the fragment. Progress
 * broadcasts write the static current-download fields and trigger a rebind. Sync start and stop
 * broadcasts drive a small status machine that refreshes list visibility. The inner adapter reads
 * those static fields and the download queue to draw progress bars, cancel or download icons, and
 * details text for each row.
 */
package jp.co.cytenex.traxcore.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import jp.co.cytenex.backport.app.ThemableAlertDialog;
import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.MediaMonkey;
import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.StoreClient;
import jp.co.cytenex.traxcore.Utils;
import jp.co.cytenex.traxcore.db.DbUtils;
import jp.co.cytenex.traxcore.db.SqlHelper;
import jp.co.cytenex.traxcore.db.dao.Dao;
import jp.co.cytenex.traxcore.db.dao.MediaDao;
import jp.co.cytenex.traxcore.db.domain.Album;
import jp.co.cytenex.traxcore.db.domain.Artist;
import jp.co.cytenex.traxcore.db.domain.Media;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.mdj.LabelListAdapter;
import jp.co.cytenex.traxcore.mdj.MdjJapaneseUtils;
import jp.co.cytenex.traxcore.player.PlaybackService;
import jp.co.cytenex.traxcore.res.DrawablesHelper;
import jp.co.cytenex.traxcore.sync.ContentService;
import jp.co.cytenex.traxcore.sync.mdj.MdjSyncService;
import jp.co.cytenex.traxcore.ui.ActionBarActivity;
import jp.co.cytenex.traxcore.ui.listitems.ContextImageRowHolder;

import org.json.JSONObject;

public class MdjLibraryFragment extends MediaFragment {
	private final Logger log = new Logger(TAG, true);
	private static final String TAG = MdjLibraryFragment.class.getSimpleName();
	private TextView mEmptyLabel;

	protected BroadcastReceiver mProgressReceiver;
	private static final String PREF_AUTO_DOWNLOAD_SHOWN = "auto_download_shown";

	/**
	 * Id of the item the sync service last reported progress for, or -1 before any report. It is
	 * static, so it is shared by every instance of this fragment. Row binding compares it with
	 * each row's id, and delete leaves this row out.
	 */
	public static long mCurrentDownloadId = -1;
	/**
	 * Byte count and total of the current download, taken from the latest progress broadcast and
	 * read by the adapter to compute the percentage and the megabyte text.
	 */
	private static long mCurrentDownloadBytes, mCurrentDownloadTotal;

	private BroadcastReceiver mLibrarySyncReceiver;

	/**
	 * Tracks the MDJ library sync. It moves from SYNC_NONE to SYNC_STARTED on a start broadcast of
	 * type 3, and to SYNC_FINISHED on a later stop broadcast.
	 */
	private final int SYNC_NONE = 0, SYNC_STARTED = 1, SYNC_FINISHED = 2;
	private int mSyncStatus = SYNC_NONE;

	@Override
	protected MediaDao.MediaProjection getProjection() {
		return MediaDao.MediaProjection.EVERYTHING_PROJECTION;
	}

	@Override
	protected CursorAdapter getCursorAdapterInstance() {
		return new MdjLibraryAdapter();
	}

	@Override
	protected View getFragmentLayout(LayoutInflater inflater) {
		View layout = super.getFragmentLayout(inflater);

		// For showing messages during pre-startup time
		// and when no items are present.
		mEmptyLabel = new TextView(getActivity());
		mEmptyLabel.setText(R.string.mdj_library_loading);
		mEmptyLabel.setTextAppearance(getActivity(), R.style.MdjListText);
		mEmptyLabel.setPadding(5, 5, 5, 5);

		FrameLayout contentFrame = (FrameLayout) layout.findViewById(R.id.library_list_container);
		contentFrame.addView(mEmptyLabel, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// If this method runs again on the same instance, the receivers from the earlier call are
		// removed first so broadcasts are not delivered twice.
		if (mProgressReceiver != null) {
			LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(mProgressReceiver);
			LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(mLibrarySyncReceiver);
		}

		mProgressReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if ("jp.co.cytenex.traxcore.sync.mdj.MdjSyncService.ACTION_PROGRESS".equals(action)) {
					updateItemProgress(intent);
				}
			}
		};
		// Register receiver for download progress.
		IntentFilter progressFilter = new IntentFilter();
		progressFilter.addAction("jp.co.cytenex.traxcore.sync.mdj.MdjSyncService.ACTION_PROGRESS");
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(mProgressReceiver, progressFilter);

		mLibrarySyncReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();

				if ("jp.co.cytenex.traxcore.sync.ContentService.SYNC_TASK_STARTED_ACTION".equals(action)) {
					int syncType = intent.getIntExtra("StartedSyncType", 0);
					// 3: MDJ library sync task
					if (syncType == 3) {
						mSyncStatus = SYNC_STARTED;
						updateListView();
					}
				} else if ("jp.co.cytenex.traxcore.sync.ContentService.SYNC_TASK_STOPPED_ACTION".equals(action) || "jp.co.cytenex.traxcore.sync.ContentService.SYNC_STOPPED_ACTION".equals(action)) {
					// Stop broadcasts are only acted on after a start for the MDJ sync has been
					// seen, so a stop with no matching start leaves the view alone.
					if (MdjLibraryFragment.this.mSyncStatus == SYNC_STARTED) {
						int SyncResultCount = intent.getIntExtra("SyncResultCount", -1);
						MdjLibraryFragment.this.mSyncStatus = SYNC_FINISHED;
						// The extra defaults to -1 when absent, and then the view is not touched.
						// A count of 0 shows the empty label; any positive count shows the list.
						if (SyncResultCount >= 0)
							updateListView(SyncResultCount > 0 ? true : false);
					}
				}
			}
		};

		// Register receiver for library sync events.
		IntentFilter syncFilter = new IntentFilter();
		syncFilter.addAction("jp.co.cytenex.traxcore.sync.ContentService.SYNC_TASK_STOPPED_ACTION");
		syncFilter.addAction("jp.co.cytenex.traxcore.sync.ContentService.SYNC_STOPPED_ACTION");
		syncFilter.addAction("jp.co.cytenex.traxcore.sync.ContentService.SYNC_TASK_STARTED_ACTION");
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(mLibrarySyncReceiver, syncFilter);

		// Only a fresh creation starts the sync; a restore from saved state does not start it
		// again.
		if (savedInstanceState == null) {
			// Kick off a sync of the MDJ library.
			ContentService.startSync(getActivity().getApplicationContext(), "jp.co.cytenex.traxcore.sync.ContentService.SYNC_MDJ_LIBRARY_ACTION");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(mProgressReceiver);
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(mLibrarySyncReceiver);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		getActivity().getMenuInflater().inflate(R.menu.mdj_bought_items_context_menu, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.delete_item) {
			Cursor cursor = getCursorAdapter().getCursor();
			List<Integer> check = new ArrayList<Integer>();
			List<Long> ids = new ArrayList<Long>();
			SparseBooleanArray checkedItemPositions = getListView().getCheckedItemPositions();
			// Gathers the ids of the checked rows by moving the cursor to each checked position.
			// The row currently downloading is always left out, so it is never deleted while its
			// transfer is running.
			for (int i = 0; i < checkedItemPositions.size(); i++) {
				if (checkedItemPositions.valueAt(i)) {
					int key = checkedItemPositions.keyAt(i);
					if (cursor.moveToPosition(key)) {
						long id = cursor.getLong(mMediaIndexes.getId());
						if (id != mCurrentDownloadId) {
							check.add(key);
							ids.add(id);
						}
					}
				}
			}
			long[] checkedIds = Utils.longListToLongArray(ids);

			// If extract_download_url_from_json_for_remote_tracks is true, then use callback. Otherwise fallback.
			if (getResources().getBoolean(R.bool.extract_download_url_from_json_for_remote_tracks)) {
				// With the JSON-download flag set, deletion goes through the callback path. The
				// callback recomputes the current track, leaves contextual mode, and starts a new
				// library sync, but only when rows were actually removed from the database.
				return onContextItemSelectedWithCallback(item, checkedIds, new Dao.OnPostDeleteCallback() {

					@Override
					public void onDelete(boolean deletedFromDb) {
						if (deletedFromDb) {
							CursorAdapter adapter = getCursorAdapter();
							mCurrentMediaId = CurrentTrackServant.updateCurrentTrackId(log, getActivity(), adapter);
							((ActionBarActivity) getActivity()).switchToNormalMode();
							// Request a sync task, after deleting remote tracks.
							ContentService.startSync(getActivity().getApplicationContext(), "jp.co.cytenex.traxcore.sync.ContentService.SYNC_MDJ_LIBRARY_ACTION");
						}
					}

				});
			} else {
				return onContextItemSelected(item, checkedIds);
			}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Uri uri = DbUtils.convertToReadOnlyUri(MediaStore.CONTENT_URI);
		// Newest purchases come first. Within the same purchase date, rows sort by mdj_sorting,
		// then by reading, then by title, using localized collation.
		String order = "purchase_date DESC, mdj_sorting, mdj_reading COLLATE LOCALIZED ASC, title COLLATE LOCALIZED ASC";
		return new CursorLoader(getActivity(), uri, getProjection().getProjectionStringArray(),
				SqlHelper.appendSource(MediaStore.ItemSource.MDJ), // Select MDJ items only.
				null,
				order);
	}

	@Override
	public synchronized void onListItemClick(ListView l, View v, int position, long id) {
		// Check whether or not we are in selection mode.
		Cursor cursor = getCursorAdapter().getCursor();
		if (!cursor.moveToPosition(position)) return;
		// In selection mode, and for rows that are not MDJ type, the click falls through to the
		// base behavior. Otherwise the click toggles the download: a queued item is cancelled and
		// any other item is enqueued.
		if (inContextualMode() || getMediaType(cursor) != MediaStore.ItemType.MDJ) {
			super.onListItemClick(l, v, position, id);
		} else {
			long sourceId = getMediaId(cursor);
			boolean queued = getMediaDownloadQueued(cursor);

			if (!queued) {
				checkEnqueueDownload(sourceId);
			} else {
				MdjSyncService.cancelDownload(getActivity(), sourceId);
			}
		}
	}

	private void checkEnqueueDownload(long sourceId) {
		// Warn before downloading via mobile data.
		checkWifiDownload(sourceId);
	}

	private void checkWifiDownload(final long sourceId) {
		Context context = getActivity();
		// The service decides whether this item needs the mobile-data warning. When it does and
		// Wi-Fi is not connected, the download waits for the user's OK and the method returns
		// early. In every other case it enqueues at once.
		if (MdjSyncService.shouldCheckWifiDownload(context, sourceId)) {
			ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (!wifiNetworkInfo.isConnected()) {
				new ThemableAlertDialog.Builder(context).setTitle(R.string.download).setMessage(R.string.download_video_without_wifi)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								enqueueDownload(sourceId);
							}
						}).setNegativeButton(android.R.string.cancel, null).show();
				return;
			}
		}
		enqueueDownload(sourceId);
	}

	private void enqueueDownload(long sourceId) {
		// Enqueuing only adds the id to the queue; resume is called right after so the service
		// starts processing it.
		MdjSyncService.enqueueDownload(getActivity(), sourceId);
		MdjSyncService.resume(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor newCursor) {
		// isAdded guards against a load finishing after the fragment was detached, when
		// getActivity would be unusable.
		super.onLoadFinished(cursorLoader, newCursor);
		if (isAdded()) {
			checkStartAutoDownload();
			updateListView(newCursor.getCount() > 0);
		}
	}

	/**
	 * Does nothing when there are no rows. On the first non-empty load it shows the one-time
	 * dialog. On later loads it starts downloading only if the user has turned on the
	 * auto-download setting.
	 */
	public void checkStartAutoDownload() {
		Cursor cursor = getCursorAdapter().getCursor();
		if (cursor != null && cursor.getCount() > 0) {
			if (!PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(PREF_AUTO_DOWNLOAD_SHOWN, false))
				showAutoDownloadDialog();
			else if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("mdj_setting_auto_download", false))
				startAutoDownload();
		}
	}

	private void showAutoDownloadDialog() {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The shown flag is committed before the dialog appears, so the dialog is offered once
		// even if the process dies while it is open. Auto-download stays off until the user
		// presses OK.
		pref.edit()
				.putBoolean(PREF_AUTO_DOWNLOAD_SHOWN, true)
				.putBoolean("mdj_setting_auto_download", false)
				.commit();

		// The dialog is not cancelable, so the user must choose OK or Cancel and no dismissal
		// skips both handlers.
		new ThemableAlertDialog.Builder(getActivity())
				.setTitle(R.string.mdj_auto_download_title)
				.setMessage(R.string.mdj_auto_download_explain)
				.setCancelable(false)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MdjSyncService.cancelAutomaticDownloads(getActivity());
					}
				})
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						pref.edit().putBoolean("mdj_setting_auto_download", true).commit();
						startAutoDownload();
					}
				})
				.show();
	}

	private void startAutoDownload() {
		final Context context = getActivity();
		Cursor cursor = getCursorAdapter().getCursor();
		// Returns without doing anything if the cursor is missing, closed or empty; moveToFirst
		// also sets up the do-while loop below.
		if (cursor == null || cursor.isClosed() || !cursor.moveToFirst()) return; 
		final List<Long> toDownload = new ArrayList<Long>();
		do {
			// Only MDJ-type rows whose MIME type starts with "audio/" are collected, so videos and
			// rows without a MIME type are never auto-downloaded.
			if (Media.getType(cursor) == MediaStore.ItemType.MDJ) {
				String mimeType = Media.getMimeType(cursor);
				if (mimeType != null && mimeType.startsWith("audio/"))
					toDownload.add(Long.valueOf(Media.getId(cursor)));
			}
		} while (cursor.moveToNext());
		// The ids are copied into an array on the calling thread so the background task never
		// touches the cursor.
		final long[] ids = new long[toDownload.size()];
		for (int i=0; i < ids.length; i++)
			ids[i] = toDownload.get(i).longValue();

		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Runs off the UI thread. The whole batch is enqueued, then resume starts the
				// service.
				MdjSyncService.enqueueDownloads(context, ids, true);
				MdjSyncService.resume(context);
				return null;
			}
		}.execute();
	}

	private void updateItemProgress(Intent i) {
		MdjSyncService.Progress progress = (MdjSyncService.Progress) i.getParcelableExtra("progress");
		// The values go into static fields before the isAdded check, so they are kept even while
		// no fragment is attached.
		mCurrentDownloadId = progress.itemId;
		mCurrentDownloadBytes = progress.itemByteCount;
		mCurrentDownloadTotal = progress.itemByteTotal;

		if (isAdded()) {
			// Update UI with new progress.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Rebinding every visible row lets setHolderForBindView redraw the progress
					// bar and details from the new values.
					getCursorAdapter().notifyDataSetChanged();
				}
			});
		}
	}

	private void updateListView(final boolean hasContent) {
		if (isAdded()) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Runs on the UI thread because it may be called from broadcast receivers. The
					// list view can be null before the content view exists, so it is checked each
					// time.
					if (hasContent) {
						if (MdjLibraryFragment.this.getListView() != null)
							MdjLibraryFragment.this.getListView().setVisibility(View.VISIBLE);
						MdjLibraryFragment.this.mEmptyLabel.setVisibility(View.GONE);
					} else {
						if (MdjLibraryFragment.this.getListView() != null)
							MdjLibraryFragment.this.getListView().setVisibility(View.GONE);
						MdjLibraryFragment.this.mEmptyLabel.setVisibility(View.VISIBLE);
						// The empty state always shows the loading text, whether a sync is still
						// running or finished with no items.
						mEmptyLabel.setText(getString(R.string.mdj_library_loading));
					}
				}
			});
		}
	}

	protected void updateListView() {
		// Decides visibility from the number of rows the adapter currently holds.
		updateListView(getCursorAdapter().getCount() > 0);
	}

	@Override
	public void onStart() {
		super.onStart();
		getActivity().setTitle(R.string.mdj_track_list);
	}

	@Override
	public void startPlayingInActivity(Context context, Uri uri, MediaStore.ItemType type) {
		Intent intent = new Intent(context, PlaybackService.class);
		intent.setAction("jp.co.cytenex.traxcore.player.PlaybackService.PLAY_ACTION");
		intent.setData(uri);
		// The playback service gets the tapped item's URI plus flags asking it to add all items,
		// limited to MDJ ones, and the item type as an int.
		intent.putExtra("add_all", true);
		intent.putExtra("mdj_only", true);
		intent.putExtra("type", type.get());

		startPlayingInActivity(intent);

		context.startService(intent);
	}

	/**
	 * The delete and add-to-playlist buttons are shown only when none of the checked rows is an
	 * MDJ item. The loop stops at the first MDJ row it finds.
	 */
	@Override
	protected void updateContextualMenu() {
		Cursor cursor = getCursorAdapter().getCursor();
		SparseBooleanArray checkedItemPositions = getListView().getCheckedItemPositions();
		boolean noMdjSelected = true;
		for (int i = 0; i < checkedItemPositions.size(); i++) {
			if (checkedItemPositions.valueAt(i)) {
				if (cursor.moveToPosition(checkedItemPositions.keyAt(i))) {
					if (Media.getType(cursor, mMediaIndexes) == MediaStore.ItemType.MDJ) {
						noMdjSelected = false;
						break;
					}
				}
			}
		}
		ImageButton deleteButton = (ImageButton) getActivity().findViewById(R.id.delete_item);
		ImageButton addToPlaylistButton = (ImageButton) getActivity().findViewById(R.id.add_to_playlist);
		deleteButton.setVisibility(noMdjSelected ? View.VISIBLE : View.GONE);
		addToPlaylistButton.setVisibility(noMdjSelected ? View.VISIBLE : View.GONE);
	}

	public class MdjLibraryAdapter extends MediaCursorAdapter {
		private final DateFormat listDateFormat = DateFormat.getDateInstance(DateFormat.SHORT);

		public MdjLibraryAdapter() {
			super(getActivity(), null, 0);
		}

		@Override
		public void setHolderForBindView(ContextImageRowHolder holder, View view, Context context, Cursor cursor) {
			// Builds a Media from the current cursor row and runs the shared setup first. The rest
			// of this method then overrides title, details, icons and progress for this list.
			Media item = new Media(cursor, mMediaIndexes);
			setupHolderForBindView(item, mCurrentMediaId, this, holder, view, context);

			String albumName = null;
			boolean setDetails = false;
			// When the row has store JSON, title, artist and album come from the store client. The
			// title is converted to full-width katakana. setDetails records whether artist details
			// were already written, so the fallback below does not overwrite them.
			if (item.hasJSON()) {
				JSONObject storeTrack = item.getJSON();
				StoreClient storeClient = MediaMonkey.getStoreClient(context);
				Media media = storeClient.getMediaFromStoreTrack(storeTrack);
				String title = media.getTitle();
				if (title != null) setTitle(MdjJapaneseUtils.toFullWidthKatakana(title));

				Artist mediaArtist = storeClient.getMediaArtistFromStoreTrack(storeTrack);
				Album album = storeClient.getAlbumFromStoreTrack(storeTrack);
				if (album != null)
					albumName = album.getAlbum();

				if (mediaArtist != null) {
					String artist = mediaArtist.getArtist();
					if (artist != null) {
						setDetails(albumName, artist);
						setDetails = true;
					}
				}
			}

			// Integer.MIN_VALUE marks a missing purchase count; the count text is then hidden
			// instead of shown.
			if (item.getPurchaseTimes().intValue() != Integer.MIN_VALUE) {
				String purchased_times_string = String.format(context.getString(R.string.purchased_times), String.valueOf(item.getPurchaseTimes()));
				setPurchasedTimes(purchased_times_string);
			} else {
				mHolder.getPurchasedTimes().setVisibility(View.GONE);
			}

			// The MDJ icon is first hidden on every bind, because rows are recycled. It is shown
			// again below only for queued items or when the downloadable icon is enabled.
			setMdjIconVisible(true);
			mHolder.getMdjIcon().setVisibility(View.GONE);
			if (getResources().getBoolean(R.bool.show_boughtitems_mediatype_icon)) {
				// The MIME check is lowercased, so "Video/mp4" also counts as video. Every other
				// type, including null, gets the audio drawable and any thumbnail decoration is
				// removed.
				if (item.getMimeType() != null && item.getMimeType().toLowerCase().startsWith("video/")) {
					if (getResources().getBoolean(R.bool.show_video_inset_with_thumb)) {
						mHolder.getIcon().decorate(context, R.drawable.mdj_video_thumb, 12);
					}
					mHolder.getTitle().setCompoundDrawablesWithIntrinsicBounds(R.drawable.mdj_bought_item_video, 0, 0, 0);
				} else {
					mHolder.getIcon().undecorate();
					mHolder.getTitle().setCompoundDrawablesWithIntrinsicBounds(R.drawable.mdj_bought_item_audio, 0, 0, 0);
				}
			}

			if (item.getType() == MediaStore.ItemType.MDJ) {
				setRemoteColor();

				// A queued item shows a progress bar and a cancel icon. Progress is a real
				// percentage only for the item currently downloading with a known total. For
				// example, 2,500,000 of 10,000,000 bytes gives 2,500,000*100/10,000,000 = 25. The
				// multiply is done before the divide in long arithmetic so the result is not
				// truncated to 0.
				if (MdjSyncService.isQueued(item.getId())) {
					setProgress(item.getId().longValue() == mCurrentDownloadId && mCurrentDownloadTotal > 0 ?
							(int) (mCurrentDownloadBytes * 100 / mCurrentDownloadTotal) : 0);
					setProgressVisible(true);

					mHolder.getMdjIcon().setImageResource(DrawablesHelper.getStyledDrawableId(context, R.attr.WidgetCancelIconDrawable));
					mHolder.getMdjIcon().setVisibility(View.VISIBLE);
				} else {
					if (getResources().getBoolean(R.bool.show_boughtitems_downloadable_icon)) {
						mHolder.getMdjIcon().setImageResource(DrawablesHelper.getStyledDrawableId(context, R.attr.WidgetDownloadIconDrawable));
						mHolder.getMdjIcon().setVisibility(View.VISIBLE);
					}
					setProgressVisible(false);
				}

				// Megabytes are the byte counts divided by 1,000,000. For example, 2,500,000 of
				// 10,000,000 bytes formats as 2.5, 10.0 and 7.5 remaining.
				if (item.getId().longValue() == mCurrentDownloadId && MdjSyncService.isQueued(item.getId()) && mCurrentDownloadTotal > 0) {
					setDetails(String.format(context.getString(R.string.download_progress_fmt),
							mCurrentDownloadBytes / 1000000.f, mCurrentDownloadTotal / 1000000.f, (mCurrentDownloadTotal - mCurrentDownloadBytes) / 1000000.f));
				} else if (!setDetails) {
					// Set to artist/album.
					setDetails(albumName, item.getArtists());
				}
			} else {
				setNormalColor();
				setProgressVisible(false);
			}

			// The stored purchase date is treated as seconds and multiplied by 1000 to get
			// milliseconds. For example, 1,000,000,000 becomes 1,000,000,000,000 ms before
			// short-date formatting. A null or non-positive date gives an empty right-hand text.
			Long purchaseDate = item.getPurchaseDate();
			String purchaseDateText = "";
			if (purchaseDate != null && purchaseDate.longValue() > 0) {
				purchaseDateText = listDateFormat.format(Long.valueOf(new Date(purchaseDate.longValue()).getTime() * 1000));
			}
			setRightDetails(purchaseDateText);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(context);
			// Each new row stores its holder as the view tag so bind calls can reuse it without
			// looking the views up again.
			View view = inflater.inflate(R.layout.listitem_store_bought_item, null);
			ContextImageRowHolder holder = new ContextImageRowHolder(view);
			view.setTag(holder);
			return view;
		}

		@Override
		public Iterator<String> getLabelIterator() {
			// We have no labels:
			return new LabelListAdapter.LabelCursorIterator(getCursor()) {
				@Override
				public String getLabel(Cursor cursor) {
					return null;
				}
			};
		}
	}
}
