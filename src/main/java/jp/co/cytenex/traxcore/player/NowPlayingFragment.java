/*
 * Runs a now-playing music screen. In onStart it binds to PlaybackService, and in updateView it
 * fills the title, artwork, play/pause, repeat, shuffle and position views from that service.
 * Button presses go back to the service either as direct calls or as local broadcasts. A receiver
 * registered in onStart handles track and state changes reported by the service until onStop. A
 * lyrics layer fetches lyrics for the current track through an SpRestClient whose callbacks land
 * in this fragment; its on/off mode is kept in shared preferences and paired with a screen wake
 * lock. Library tracks are also written to a recently-played playlist and checked against a
 * favourites playlist, whose ids are read in onCreate.
 */
package jp.co.cytenex.traxcore.player;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.transition.Slide;
import android.transition.TransitionManager;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.NavUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import jp.co.cytenex.backport.app.ThemableAlertDialog;
import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.app.menu.ContextMenuHelper;
import jp.co.cytenex.traxcore.db.dao.PlaylistItemsDao;
import jp.co.cytenex.traxcore.db.domain.PlaylistItem;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.db.store.PlaylistsStore;
import jp.co.cytenex.traxcore.db.utils.PlaylistHelper;
import jp.co.cytenex.traxcore.library.PlaylistItemsFragment;
import jp.co.cytenex.traxcore.mdj.MdjImageLoader;
import jp.co.cytenex.traxcore.mdj.MdjJapaneseUtils;
import jp.co.cytenex.traxcore.mdj.Snooper;
import jp.co.cytenex.traxcore.player.utils.NowPlayingHelper;
import jp.co.cytenex.traxcore.player.utils.NowPlayingSeekHelper;
import jp.co.cytenex.traxcore.player.utils.PlayerViewHelper;
import jp.co.cytenex.traxcore.ui.ActionBarActivity;
import jp.co.cytenex.traxcore.ui.BaseFragment;
import jp.co.cytenex.traxcore.ui.ViewInitHelper;
import jp.co.cytenex.traxcore.widget.CheckableImageButton;
import jp.welmerex.sdk.SpDataError;
import jp.welmerex.sdk.SpLyricsType;
import jp.welmerex.sdk.SpLyricsView;
import jp.welmerex.sdk.SpNetworkError;
import jp.welmerex.sdk.SpRestClient;
import jp.welmerex.sdk.SpRestClientBuilder;
import jp.welmerex.sdk.SpRestListener;
import jp.welmerex.sdk.SpRestRequest;
import jp.welmerex.sdk.SpServerError;
import jp.welmerex.sdk.SpSongList;

/**
 * The fragment is its own click, shuffle-change and lyrics-request listener, so onClick tells the
 * buttons apart by comparing references with the view fields rather than by id.
 */
public class NowPlayingFragment extends BaseFragment
		implements View.OnClickListener, CheckableImageButton.OnCheckedChangeListener, SpRestListener{

	//=================================================================================================================
	private static final Logger log = new Logger(NowPlayingFragment.class.getSimpleName(), true);
	/**
	 * True only between onStart and onStop. The receiver finishes the activity on no-next,
	 * no-previous or last-song broadcasts only while this is set, so a screen in the background is
	 * not closed by those events.
	 */
	private boolean mOnTopFlag = false;

	/** サービスへのIntent */
	private Intent mServiceIntent;

	/** 再生サービス */
	private PlaybackService mPlaybackService;

	/** playlistId Recently */
	private long mPlaylistIdRecently;
	/** playlistId Favorite */
	private long mPlaylistIdFavorite;

	/**
	 * Rebuilt at the end of every initLastLoadedViews call with whatever service reference exists
	 * at that moment, possibly null. onServiceConnected pushes the live service into it later, and
	 * the prev/next click handling reads its seeking flag.
	 */
	private NowPlayingSeekHelper mNowPlayingSeekHelper;

	/**
	 * Created in onCreate and shared by the share button and the add-to-playlist and set-as menu
	 * items.
	 */
	private ContextMenuHelper mContextMenuHelper;

	/** 画面の大きい フラグ */
	private static boolean mIsLargeScreen = false;

	boolean mAlbumArtGesture = false;

	//================================================================================================================

	/**
	 * ContextMenuのメニューアイテム
	 * */
	MenuItem mMenuItemAddToPlaylist;

	MenuItem mMenuItemSetAs;

	//=================================================================================================================
	/** 曲情報 */
	private TextView mArtist, mAlbum, mTitle;

	/**
	 * Found in initViews. updateView loads artwork into it and animates its scale to 1.1 while
	 * playing or 0.9 otherwise.
	 */
	private ImageView mAlbumArt;

	/** 再生時間と残り時間 */
	private TextView mElapsedTime, mRemainingTime;

	/** 再生ボタン、前に戻る、次へ */
	private View mPlayButton, mPrevButton, mNextButton, mPauseButton;

	/** リピート */
	private View mDontRepeatButton, mRepeatAllButton, mRepeatCurrentButton, mRepeatButtons;

	/** お気に入り済みボタン（押すと解除） */
	private ImageView mFavoriteButton;

	/** 未お気に入りボタン（押すと追加） */
	private ImageView mUnFavoriteButton;

	/** 歌詞を開くボタン */
	private ImageView mBtLyrics;

	/** アイコン戻るボタン*/
	private ImageView mBtBack;

	/** Shareボタン*/
	private ImageView mBtShare;

	/** 歌詞を閉じるボタン */
	private ImageView mBtLyricsClose;

	/** ロードされた最後のオバーレイビュー*/
	private View mHidableSeekbarLayout, mSeekbarBackgroundLayout, mVolumeLayout;

	/**
	 * During the first global layout, its height is compared with the height of
	 * mSeekbarBackgroundLayout to decide whether the static seekbar block fits on a large screen.
	 */
	private View mAdditionalSeekbarContainer;

	/** static seekbar layout container 大きいデバイスに対してのみ表示*/
	private View mStaticSeekbarLayout;

	/**
	 * Hidden as soon as it is found and hidden again when the static seekbar layout is chosen, so
	 * it is not shown by the code here.
	 */
	private ProgressBar mProgressbar;

	/** 音量、再生位置*/
	private SeekBar mVolume, mSeekbar;

	/** アイコン音 */
	private ImageView mVolumeIcon;

	/**
	 * Its checked changes go to PlaybackService.setShuffle, and updateView sets its checked state
	 * from the track list's shuffle flag.
	 */
	private CheckableImageButton mShuffleButton;

	/** 歌詞のチュートリアル表示*/
	private FrameLayout mFrTutorial;

	/**
	 * When the lyrics_switch_in_actionbar resource is true, a click launches the external lyrics
	 * app; otherwise the click toggles the lyrics layer in place.
	 */
	private ImageButton mLyricsButton;

	/** 歌詞ビュー*/
	private SpLyricsView mLyricsView;

	/** 再生位置の更新用*/
	private final Handler mHandler = new Handler();

	/** 歌詞の取得*/
	private SpRestClient mLyricsLoader;

	/** 歌詞表示中に画面をオンに保つ*/
	private PowerManager.WakeLock mLyricsWakeLock;

	/** ON & OFF LyricsView */
	private boolean mLyricsOn;

	/** 読み込み済み歌詞のトラックID、なしは-1 */
	private long mLoadedLyricsTrackId = -1;

	/** 歌詞のオン/オフ切り替え*/
	public static final String PREF_LYRICS_MODE = "mdj_lyrics_mode";

	/** Preference name*/
	public static final String PREF_NAME = "NowPlayingFragment";

	/** Lyricsをonにする */
	public static final int LYRICS_ON=0;

	/** Lyricsをoffにする */
	public static final int LYRICS_OFF=1;

	/** カラオケ表示 */
	private boolean mLyricsKaraokeEnabled;

	/** カラー */
	private int mLyricsColorIndex = 0;

	/** シーク中の位置、なしは-1 */
	private int mOverrideCurPos = -1;

	/** 歌詞を表示中のトラック */
	private Track mLyricsTrack;

	/** 初めて開くLyrics説明  */
	public static final String PREF_TOTURIAL_NAME = "NowPlayingFragment_Tutorial";

	/** 初めて開くLyrics説明  */
	public static final String PREF_TUTORIAL_LYRICS = "tutorial_lyrics";

	//================================================================================================================

	boolean mOnCreateDone = false;

	/**
	 * Milliseconds used by the overlay handler's hideDelayed, so the overlay hides 2000 ms, two
	 * seconds, after being shown on a small screen.
	 */
	protected static final long OVERLAY_HIDING_DELAY = 2000;


	/**
	 * Adds the song to the recently played playlist.
	 */
	private void addHistoryRecentlySong(Track item) {
		// Reads every item of the recently-played playlist and adds the track only if no item has
		// the same title and artist text. The match goes by strings, not media id, so two library
		// entries with identical title and artist count as one.
		List<PlaylistItemsFragment.MediaListItem> mediaList = new ArrayList<>();
		// The cast needs a DatabaseTrack; updateView calls this only after an instanceof check.
		long mediadId = ((DatabaseTrack) item).getMediaId();
		String queryFilterString = mediadId+"";
		// Loads the whole playlist with no selection. The id comes from the recently_playlist
		// preference read in onCreate and is -1 when that preference was never set.
		Cursor c = PlaylistItemsDao.loadCursor(getActivity(), mPlaylistIdRecently, PlaylistItemsDao.PlaylistItemsProjection.LIST_PROJECTION, null);
		// With no cursor, the track is added straight away and the size-limit trimming below is
		// skipped.
		if (c == null){
			long[] AudioIDList = new long[]{((DatabaseTrack) item).getMediaId()};
			addToPlaylist(mPlaylistIdRecently, AudioIDList);
			return;
		}
		PlaylistItem.PlaylistItemsIndexes indexes = new PlaylistItem.PlaylistItemsIndexes(c, PlaylistItemsDao.PlaylistItemsProjection.LIST_PROJECTION);
		// An empty playlist gives an empty list, so the first track is still added to it.
		if (c.moveToFirst())
			do {
				mediaList.add(new PlaylistItemsFragment.MediaListItem(c, indexes));
			} while (c.moveToNext());
		c.close();

		// The list holds only the current track's media id, since PlaylistHelper.addToPlaylist
		// takes an array of ids.
		long[] AudioIDList = new long[]{((DatabaseTrack) item).getMediaId()};
		int flag = 0;
		// Stops at the first item whose title equals the track title and whose artist text equals
		// the track artist; flag 1 means the track is already recorded.
		for (int i = 0; i < mediaList.size(); i++){
			if (item.getTitle().equals(mediaList.get(i).getTitle()) && item.getArtist().equals(mediaList.get(i).getItem().getArtists())){
				flag = 1;
				break;
			}
		}
		if (flag == 0){
			addToPlaylist(mPlaylistIdRecently, AudioIDList);
		}
		// 上限を超えたら最も古い項目を削除する
		if (mediaList.size() > 15){
			// The size was counted before the insert, and index 0 is treated as the oldest item,
			// so cursor order decides which item goes. Example: 16 items read and a new track
			// added gives 17, and one deletion brings it back to 16. With 15 read the new track
			// makes 16 and nothing is deleted. The deletion also happens when nothing was added.
			long deleteItem = mediaList.get(0).getAdditionalId();

			// Items are removed through the content resolver by playlist id and the item's
			// additional id, not by the track's media id.
			this.getActivity().getContentResolver().delete(
					PlaylistsStore.Items.getMediaItemContentUri(mPlaylistIdRecently, deleteItem)
					, null, null);
		}
	}

	/**
	 * お気に入りボタンの表示を更新する。
	 */
	private void checkFavoriteSong(Track item) {
		// Shows exactly one of the two favourite buttons: mFavoriteButton when the track is
		// already in the favourites playlist, mUnFavoriteButton when it is not.
		List<PlaylistItemsFragment.MediaListItem> mediaList = new ArrayList<>();
		long mediadId = ((DatabaseTrack) item).getMediaId();
		String queryFilterString = mediadId+"";
		Cursor c = PlaylistItemsDao.loadCursor(getActivity(), mPlaylistIdFavorite, PlaylistItemsDao.PlaylistItemsProjection.LIST_PROJECTION, null);
		// With no cursor, the track is shown as not yet a favourite.
		if (c == null){
			mFavoriteButton.setVisibility(View.GONE);
			mUnFavoriteButton.setVisibility(View.VISIBLE);
			return;
		}
		PlaylistItem.PlaylistItemsIndexes indexes = new PlaylistItem.PlaylistItemsIndexes(c, PlaylistItemsDao.PlaylistItemsProjection.LIST_PROJECTION);
		// An empty favourites playlist returns here and leaves both buttons with the visibility
		// they already had.
		if (!c.moveToFirst()) {
			c.close();
			return;
		}
		do {
			mediaList.add(new PlaylistItemsFragment.MediaListItem(c, indexes));
		} while (c.moveToNext());
		c.close();

		long[] AudioIDList = new long[]{((DatabaseTrack) item).getMediaId()};
		int flag = 0;
		for (int i = 0; i < mediaList.size(); i++){
			if (item.getTitle().equals(mediaList.get(i).getTitle()) && item.getArtist().equals(mediaList.get(i).getItem().getArtists())){
				flag = 1;
				break;
			}
		}
		// flag stays 0 when no item matched on title and artist, so the add-to-favourites button
		// is the one shown.
		if (flag == 0)
		{
			mFavoriteButton.setVisibility(View.GONE);
			mUnFavoriteButton.setVisibility(View.VISIBLE);
		}
		else
		{
			mFavoriteButton.setVisibility(View.VISIBLE);
			mUnFavoriteButton.setVisibility(View.GONE);
		}
	}

	/**
	 * お気に入りに追加する。
	 */
	private void addFavoriteSong(Track item) {
		// Adds the track to the favourites playlist unless an item with the same title and artist
		// text is already there, then trims the playlist if it was over its size limit.
		List<PlaylistItemsFragment.MediaListItem> mediaList = new ArrayList<>();
		long mediadId = ((DatabaseTrack) item).getMediaId();
		String queryFilterString = mediadId+"";
		Cursor c = PlaylistItemsDao.loadCursor(getActivity(), mPlaylistIdFavorite, PlaylistItemsDao.PlaylistItemsProjection.LIST_PROJECTION, null);
		// With no cursor, the track is added without the duplicate check or the trimming.
		if (c == null)
		{
			long[] AudioIDList = new long[]{((DatabaseTrack) item).getMediaId()};
			addToPlaylist(mPlaylistIdFavorite, AudioIDList);
			return;
		}
		PlaylistItem.PlaylistItemsIndexes indexes = new PlaylistItem.PlaylistItemsIndexes(c, PlaylistItemsDao.PlaylistItemsProjection.LIST_PROJECTION);
		if (c.moveToFirst())
			do {
				mediaList.add(new PlaylistItemsFragment.MediaListItem(c, indexes));
			} while (c.moveToNext());

		long[] AudioIDList = new long[]{((DatabaseTrack) item).getMediaId()};
		int flag = 0;
		for (int i = 0; i < mediaList.size(); i++){
			if (item.getTitle().equals(mediaList.get(i).getTitle()) && item.getArtist().equals(mediaList.get(i).getItem().getArtists())){
				flag = 1;
				break;
			}
		}

		if (flag == 0)
		{
			// Adds by media id even though the duplicate test above matched on title and artist.
			addToPlaylist(mPlaylistIdFavorite, AudioIDList);
		}
		// 上限を超えたら最も古い項目を削除する
		if (mediaList.size() > 100){
			// The limit is tested on the count read before the insert. Example: 101 items read and
			// a new track added gives 102, and one deletion at index 0 leaves 101. With exactly
			// 100 read nothing is removed.
			long deleteItem = mediaList.get(0).getAdditionalId();
			this.getActivity().getContentResolver().delete(
					PlaylistsStore.Items.getMediaItemContentUri(mPlaylistIdFavorite, deleteItem)
					, null, null);
		}
	}

	/**
	 * お気に入りから削除する。
	 */
	private void deleteFavoriteSong(Track item) {
		// Removes from the favourites playlist the first item whose title and artist text match
		// the track. With no cursor or an empty playlist it does nothing.
		List<PlaylistItemsFragment.MediaListItem> mediaList = new ArrayList<>();
		long mediadId = ((DatabaseTrack) item).getMediaId();
		String queryFilterString = mediadId+"";
		Cursor c = PlaylistItemsDao.loadCursor(getActivity(), mPlaylistIdFavorite, PlaylistItemsDao.PlaylistItemsProjection.LIST_PROJECTION, null);
		if (c == null)
			return;
		PlaylistItem.PlaylistItemsIndexes indexes = new PlaylistItem.PlaylistItemsIndexes(c, PlaylistItemsDao.PlaylistItemsProjection.LIST_PROJECTION);
		if (!c.moveToFirst())
			return;
		do {
			mediaList.add(new PlaylistItemsFragment.MediaListItem(c, indexes));
		} while (c.moveToNext());

		long[] AudioIDList = new long[]{((DatabaseTrack) item).getMediaId()};
		// Only the first match is deleted. If duplicates exist, checkFavoriteSong would still find
		// the remaining one.
		for (int i = 0; i < mediaList.size(); i++){
			if (item.getTitle().equals(mediaList.get(i).getTitle()) && item.getArtist().equals(mediaList.get(i).getItem().getArtists())){
				// The delete URI uses the matched item's additional id, which identifies the
				// playlist entry rather than the media file.
				this.getActivity().getContentResolver().delete(
						PlaylistsStore.Items.getMediaItemContentUri(mPlaylistIdFavorite, mediaList.get(i).getAdditionalId())
						, null, null);
				break;
			}
		}
	}


	//region メソッド　プレイリストに追加
	/**
	 * Add audio to the playlist.
	 * */
	protected void addToPlaylist(long playlistId, long[] value){
		// Protected so that subclasses can change how tracks reach a playlist. The recently-played
		// and favourites paths above both come through here.
		PlaylistHelper.addToPlaylist(playlistId, value, getActivity());
	}
	//endregion

	//region サービス
	/**
	 * 再生サービスを開始して接続する。
	 */
	public void bindService(){
		// Starts the service before binding so that it keeps running after this fragment unbinds
		// in onStop. The returned intent is kept in mServiceIntent because startPlay reuses it to
		// rebind.
		log.d("start playback service");
		mServiceIntent = PlaybackService.start(getActivity());
		log.d("bind playback service");
		getActivity().bindService(mServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * 再生サービスのインスタンスへの参照。
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		/**
		 * サービスのインスタンスへの参照を保持します。
		 */
		@Override
		public void onServiceConnected(ComponentName name, IBinder iservice){
			// Runs on the main thread once the bind from bindService or startPlay completes.
			log.d("onServiceConnected");

			// The activity may have finished, or the fragment been detached, while the bind was
			// pending. The service reference is then left null and nothing is wired.
			if (getActivity() == null || (getActivity() != null && getActivity().isFinishing())){
				log.w("Activity is null or finishing, return");
				return;
			}
			// The binder can be cast only because the service is in the same process and returns a
			// PlaybackServiceBinder.
			mPlaybackService = ((PlaybackService.PlaybackServiceBinder) iservice).getService();
			// The mute icon is synced first, and the listener below then keeps it in step with
			// mute and device volume changes made elsewhere.
			updateVolumeIcon(mPlaybackService.isMuteVolume());


			mPlaybackService.setMuteChangeListener(new PlaybackService.MuteChangeListener() {
				@Override public void onMuteStatusChanged(boolean value) {
					// Change the icon.
					updateVolumeIcon(value);
				}
				@Override public void onVolumeChanged() {
					onChangeDeviceVolume();
				}
			});

			// The seek helper may have been built before the connection with a null service, so
			// the live service is handed to it here.
			if (mNowPlayingSeekHelper != null){
				mNowPlayingSeekHelper.setPlaybackService(mPlaybackService);
			}

			// if we are trying to open player with empty tracklist return to the previous activity
			if (mPlaybackService.getTrackList().isEmpty()){

				log.e("Tracklist is empty. Finishing");

				// Leaves the screen for its parent activity instead of showing empty views;
				// updateView is skipped.
				NavUtils.navigateUpFromSameTask(getActivity());

				return;
			}
			// update the view first time after service connection
			updateView();
		}

		@Override
		public void onServiceDisconnected(ComponentName name){
			// Called only when the service dies unexpectedly. Clearing the reference makes the
			// null checks throughout skip service calls until a new bind connects.
			mPlaybackService = null;
		}

	};
	//endregion

	//region　メソッド　再生
	/**
	 * サービスが接続されていない場合は、再生サービスを開始して接続し、
	 * 接続されている場合は再生を開始してビューを更新する。
	 */
	public void startPlay(){
		// The seekbar is reset before anything else so the old position is not shown during the
		// restart. The unbound branch depends on mServiceIntent having been set by bindService,
		// which onStart calls.
		mSeekbar.setProgress(0);
		if (mPlaybackService == null){
			getActivity().startService(mServiceIntent);
			getActivity().bindService(mServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
		if (mPlaybackService.play()){
			updateView();
		}
	}
	//endregion

	//region　メソッド　音量を変更
	/**
	 * 音量バーを変更する.
	 * */
	public void changeVolumeBarValue(){
		// Reads the service volume 100 ms later on a new main-thread Handler. The value -1 marks a
		// volume the service could not give, and the bar is then left alone.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run(){
				if (mVolume != null && mPlaybackService != null){
					int value = mPlaybackService.getVolume();
					if (value != -1)
						mVolume.setProgress(value);
				}
			}
		}, 100);
	}

	/**
	 * レイアウト後に読み込まれるビューを初期化します。
	 */
	protected void initLastLoadedViews(){
		// Each view is looked up only while its field is still null, so the repeated call from the
		// global layout listener keeps views already found. The album art touch listener, the
		// pass-through listener and the seek helper are set up again on every call.
		if (mVolume == null){
			// Large screens use the static volume bar ids and small screens the hidable overlay
			// ids; mIsLargeScreen is set in onCreate.
			mVolume = ViewInitHelper.init(getActivity(), mIsLargeScreen ? R.id.static_volume :R.id.volume,
					new ViewInitHelper.OnInitAction<SeekBar>() {
						// True only between touch start and touch stop, so only a user drag
						// changes the service volume. Programmatic setProgress calls from
						// initVolumeBar and changeVolumeBarValue do not.
						Boolean moving = false; //動くかどうか
						public void init(SeekBar item){
							item.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
							{

								//==========================================================================================================
								/**
								 * Progress change: MOVING
								 */
								public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
									if (moving)
										if (fromUser)
											if (mPlaybackService != null)
												mPlaybackService.setVolume(progress);
								}
								//==========================================================================================================
								/**
								 * Progress change: START
								 * */
								public void onStartTrackingTouch(SeekBar seekBar){
									moving = true;
								}
								//==========================================================================================================
								/**
								 * Progress change: STOP
								 * */
								public void onStopTrackingTouch(SeekBar seekBar){
									moving = false;
								}
							} );

							// Returns false for every action so the SeekBar's own touch handling
							// still runs.
							item.setOnTouchListener(new View.OnTouchListener()
							{
								@Override
								public boolean onTouch(View v, MotionEvent event){
									if ((event.getAction() == MotionEvent.ACTION_DOWN) || (event.getAction() == MotionEvent.ACTION_UP)){
										return false;
									}

									if ((event.getAction() == MotionEvent.ACTION_MOVE)){

										return false;
									}
									return false;
								}
							});

						}
					});
		}
		if (mDontRepeatButton == null){
			mDontRepeatButton = ViewInitHelper.initOnClick(this.getActivity(), R.id.dont_repeat, this);
		}
		if (mRepeatCurrentButton == null){
			mRepeatCurrentButton = ViewInitHelper.initOnClick(this.getActivity(), R.id.repeat_current, this);
		}
		if (mRepeatAllButton == null){
			mRepeatAllButton = ViewInitHelper.initOnClick(this.getActivity(), R.id.repeat_all, this);
		}

		// The container of the three repeat buttons; nothing else in the shown code reads it after
		// lookup.
		if (mRepeatButtons == null){
			mRepeatButtons = this.getActivity().findViewById(R.id.repeat_buttons);
		}

		if (mShuffleButton == null){
			mShuffleButton = ViewInitHelper.init(getActivity(), R.id.shuffle, new ViewInitHelper.OnInitAction<CheckableImageButton>() {
				@Override
				public void init(CheckableImageButton item) {
					item.setOnCheckedChangeListener(NowPlayingFragment.this);
				}
			});
		}
		if (mFavoriteButton == null)
			mFavoriteButton = (ImageView) ViewInitHelper.initOnClick(this.getActivity(), R.id.button_favorite, this);
		if (mUnFavoriteButton == null)
			mUnFavoriteButton = (ImageView) ViewInitHelper.initOnClick(this.getActivity(), R.id.button_favorite_unpress, this);
		if (mLyricsButton == null){
			mLyricsButton = (ImageButton) ViewInitHelper.initOnClick(this.getActivity(), R.id.lyrics_button, this);
		}
		// Seek changes go through mSeekBarChanged, which shows the dragged position live and seeks
		// only on release.
		if (mSeekbar == null){
			mSeekbar = ViewInitHelper.init(getActivity(), R.id.seekbar, new ViewInitHelper.OnInitAction<SeekBar>() {
				public void init(SeekBar item) {
					item.setOnSeekBarChangeListener(mSeekBarChanged);
				}
			});
		}

		// Made visible once found. The overlay handler later switches it between VISIBLE and
		// INVISIBLE, and its touch handler shows the overlay only when it is INVISIBLE.
		if (mVolumeLayout == null){
			mVolumeLayout = ViewInitHelper.init(getActivity(), mIsLargeScreen ? R.id.static_volume_layout : R.id.hidable_volume_layout, View.class);

			if (mVolumeLayout != null)
				mVolumeLayout.setVisibility(View.VISIBLE);
		}

		if (mHidableSeekbarLayout == null)
			mHidableSeekbarLayout = ViewInitHelper.init(getActivity(), R.id.hidable_seekbar_layout, View.class);

		if (mSeekbarBackgroundLayout == null)
			mSeekbarBackgroundLayout = ViewInitHelper.init(getActivity(), R.id.seekbar_background_layout, View.class);

		RelativeLayout albumArtLayout = ViewInitHelper.init(getActivity(), R.id.album_art_layout, RelativeLayout.class);

		// mGestureDetector is created in initViews, so initViews must run before this method or
		// the touch listener would hit a null detector.
		mAlbumArt.setOnTouchListener(

				new View.OnTouchListener(){

					public boolean onTouch(View v, MotionEvent event){
						return mGestureDetector.onTouchEvent(event);
					}
				});

		if (mElapsedTime == null){
			mElapsedTime = ViewInitHelper.init(getActivity(), R.id.time_elapsed, TextView.class);
		}
		if (mRemainingTime == null){
			mRemainingTime = ViewInitHelper.init(getActivity(), R.id.time_remaining, TextView.class);
		}

		if (mProgressbar == null){
			mProgressbar = ViewInitHelper.init(getActivity(), R.id.progressbar, ProgressBar.class);
			if (mProgressbar != null)
				mProgressbar.setVisibility(View.GONE);
		}

		if (mLyricsView == null){
			createLyricsView();
		}
		// アルバムアートへのタッチを歌詞レイヤーにも渡す
		passThruMotionEvents(this.getActivity().findViewById(R.id.album_art_layout), getActivity().findViewById(R.id.lyrics_layer));
		// Built with the prev/next buttons and the shared mHandler, and with
		// mUpdatePositionRunnable so the helper can post position updates on the same queue as
		// updateProgressBars.
		mNowPlayingSeekHelper = new NowPlayingSeekHelper(mUpdatePositionRunnable, mHandler, mNextButton, mPrevButton, getActivity(), mPlaybackService, mSeekEventCallback);
	}

	/**
	 * Lets the seek helper drive the position views: on release it restarts normal updates, and
	 * while the button is held it shows the position it is scrubbing to.
	 */
	NowPlayingSeekHelper.SeekEventCallback mSeekEventCallback = new NowPlayingSeekHelper.SeekEventCallback() {
		public void onActionUp(){
			updateProgressBars();
		}

		public void updateActionHold(int AdditionalId){
			NowPlayingSeekHelper.updateProgressBarsOnSeek(AdditionalId, mNowPlayingSeekHelper, mElapsedTime, mRemainingTime, mSeekbar);
		}
	};
	//endregion

	//region メソッド初期化
	/**
	 * ビューの初期化メソッド
	 */
	protected void initViews(){
		// Play and pause show a toast with their label on long press; prev and next get only click
		// handling, since the seek helper also works with them.
		mPlayButton = ViewInitHelper.initOnClicks(getActivity(), R.id.play, this, ViewInitHelper.getLongClickToastDisplayer(getActivity(), R.string.play));
		mPauseButton = ViewInitHelper.initOnClicks(getActivity(), R.id.pause, this, ViewInitHelper.getLongClickToastDisplayer(getActivity(), R.string.pause));
		mPrevButton = ViewInitHelper.initOnClick(getActivity(), R.id.previous, this);
		mNextButton = ViewInitHelper.initOnClick(getActivity(), R.id.next, this);
		mAlbumArt = ViewInitHelper.init(getActivity(), R.id.album_art, ImageView.class);
		mBtShare = (ImageView) this.getActivity().findViewById(R.id.bt_share);
		mBtBack = (ImageView) this.getActivity().findViewById(R.id.bt_back);
		mBtLyrics = (ImageView) this.getActivity().findViewById(R.id.bt_lyrics);
		mBtLyricsClose =(ImageView) this.getActivity().findViewById(R.id.bt_lyrics_close);
		mFrTutorial =(FrameLayout) this.getActivity().findViewById(R.id.fr_tutorial);
		// The share icon is shown only in the action-bar lyrics configuration.
		if(!this.getResources().getBoolean(R.bool.lyrics_switch_in_actionbar)){
			mBtShare.setVisibility(View.GONE);
		}
		// チュートリアルを閉じたら次回から表示しない
		mFrTutorial.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFrTutorial.setVisibility(View.GONE);

				// Writing true to the tutorial preference makes onResume keep the tutorial hidden
				// from then on.
				NowPlayingFragment.this.getActivity().getSharedPreferences(NowPlayingFragment.PREF_TOTURIAL_NAME, 0).edit()
				.putBoolean(NowPlayingFragment.PREF_TUTORIAL_LYRICS, true)
				.commit();
			}
		});

		mBtShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shares only library tracks, by turning the media id into a content URI for the
				// context menu helper.
				Track currenTrack = mPlaybackService.getTrackList().getCurrentTrack();
				if(currenTrack != null && currenTrack instanceof DatabaseTrack) {
					Uri[] uris = MediaStore.getItemsContentUris(new long[]{((DatabaseTrack) currenTrack).getMediaId()});
					mContextMenuHelper.contextAddShareSong(NowPlayingFragment.this, uris);
				}
			}
		});

		mBtLyrics.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This button acts only in the action-bar configuration. It toggles lyrics,
				// dismisses the tutorial for good, and saves the new mode. Turning lyrics on also
				// holds the wake lock and fetches lyrics.
				if(NowPlayingFragment.this.getResources().getBoolean(R.bool.lyrics_switch_in_actionbar)){
					mLyricsOn = !mLyricsOn;
					mFrTutorial.setVisibility(View.GONE);
					NowPlayingFragment.this.getActivity().getSharedPreferences(NowPlayingFragment.PREF_TOTURIAL_NAME, 0).edit()
							.putBoolean(NowPlayingFragment.PREF_TUTORIAL_LYRICS, true)
							.commit();
					if (mLyricsOn)
					{
						mLyricsWakeLock.acquire();
						requeryLyrics();
					}
					NowPlayingFragment.this.getActivity().getSharedPreferences(NowPlayingFragment.PREF_NAME, 0)
							.edit()
							.putInt(NowPlayingFragment.PREF_LYRICS_MODE,
									mLyricsOn ? NowPlayingFragment.LYRICS_ON : NowPlayingFragment.LYRICS_OFF)
							.commit();
				}

			}
		});

		mBtLyricsClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(NowPlayingFragment.this.getResources().getBoolean(R.bool.lyrics_switch_in_actionbar)){
					// Toggles the same flag as the open button. When that turns lyrics off, the
					// layer slides away and the wake lock is released before the mode is saved.
					mLyricsOn = !mLyricsOn;

					mFrTutorial.setVisibility(View.GONE);
					NowPlayingFragment.this.getActivity().getSharedPreferences(NowPlayingFragment.PREF_TOTURIAL_NAME, 0).edit()
							.putBoolean(NowPlayingFragment.PREF_TUTORIAL_LYRICS, true)
							.commit();
					if (!mLyricsOn)
					{

						hideLyricsLayer();
						mLyricsWakeLock.release();
					}

					NowPlayingFragment.this.getActivity().getSharedPreferences(NowPlayingFragment.PREF_NAME, 0)
							.edit()
							.putInt(NowPlayingFragment.PREF_LYRICS_MODE,
									mLyricsOn ? NowPlayingFragment.LYRICS_ON : NowPlayingFragment.LYRICS_OFF)
							.commit();
				}
			}
		});

		mBtBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishes the host activity with the same roll animation the receiver uses when
				// playback ends.
				NowPlayingFragment.this.getActivity().finish();
				NowPlayingFragment.this.getActivity().overridePendingTransition(R.anim.roll_bottom_in, R.anim.roll_bottom_out);
			}
		});

		// Both the album art and the pass-through listener feed touches into this detector. onDown
		// returns true because a detector that refuses the down event gets no fling.
		this.mGestureDetector = new GestureDetector(NowPlayingFragment.this.getActivity(), new GestureDetector.SimpleOnGestureListener(){
			public boolean onDown(MotionEvent e) {
				return true;
			}

			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				try {
					// The larger of the horizontal and vertical travel decides the axis, and it
					// must exceed SWIPE_THRESHOLD pixels. Example: diffX -150 and diffY 40 is
					// horizontal, 150 > 100, and negative, so onSwipeLeft runs and lyrics turn on.
					// A positive diffY calls onSwipeTop.
					float diffY = e2.getY() - e1.getY();
					float diffX = e2.getX() - e1.getX();
					if (Math.abs(diffX) > Math.abs(diffY)) {
						if (Math.abs(diffX) > SWIPE_THRESHOLD) {
							if (diffX > 0) {
								onSwipeRight();
							} else {
								onSwipeLeft();
							}
						}
					} else {
						if (Math.abs(diffY) > SWIPE_THRESHOLD) {
							if (diffY > 0) {
								onSwipeTop();
							} else {
								onSwipeBottom();
							}
						}
					}
				} catch (Exception exception) {
					// Any exception from reading the events is logged and the fling is treated as
					// unhandled.
					log.d(exception.getMessage());
				}
				return false;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return true;
			}
		});
		// mStaticSeekbarLayout and mAdditionalSeekbarContainer must be found here, before the
		// first global layout, because the layout listener below reads them.
		mStaticSeekbarLayout = ViewInitHelper.init(NowPlayingFragment.this.getActivity(), R.id.static_seekbar_layout, View.class);
		mAdditionalSeekbarContainer = ViewInitHelper.init(NowPlayingFragment.this.getActivity(), R.id.additional_seekbar_container, View.class);
		mTitle = (TextView) this.getActivity().findViewById(R.id.title);
		mArtist =(TextView) this.getActivity().findViewById(R.id.artist);
		mAlbum = (TextView) this.getActivity().findViewById(R.id.album);
		// Init volume icon
		mVolumeIcon = (ImageView) ViewInitHelper.initOnClick(getActivity(), mIsLargeScreen ? R.id.static_volume_icon : R.id.volume_icon, this);
		// On large screens with enough space, switch to the static seekbar layout.
		ViewInitHelper.init(getActivity(), R.id.resizable_album_art_container, new ViewInitHelper.OnInitAction<View>() {

			@Override
			public void init(View item) {
				final View containerView = item;
				// The views the late-loading step needs are not measured until the first layout
				// pass, so this listener runs initLastLoadedViews again and then removes itself,
				// running just once.
				item.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						initLastLoadedViews();

						log.w("Layout space :" + mAdditionalSeekbarContainer.getHeight() + ", Seekbar height:" + mSeekbarBackgroundLayout.getHeight());
						// Switches to the static block only on a large screen whose spare
						// container is taller than the overlay seekbar. The elapsed, remaining and
						// seekbar fields are repointed at the second set of views, and the overlay
						// background field is cleared.
						if(mSeekbarBackgroundLayout.getHeight() < mAdditionalSeekbarContainer.getHeight() && mIsLargeScreen){
							mStaticSeekbarLayout.setVisibility(View.VISIBLE);
							mSeekbarBackgroundLayout.setVisibility(View.GONE);
							mSeekbarBackgroundLayout = null;
							mProgressbar.setVisibility(View.GONE);
							mElapsedTime = (TextView) NowPlayingFragment.this.getActivity().findViewById(R.id.time_elapsed2);
							mRemainingTime = (TextView) NowPlayingFragment.this.getActivity().findViewById(R.id.time_remaining2);
							mSeekbar = (SeekBar) NowPlayingFragment.this.getActivity().findViewById(R.id.seekbar2);
							mSeekbar.setOnSeekBarChangeListener(mSeekBarChanged);
							// The new seekbar has no max or progress yet, so when a track is
							// already playing it gets the duration and current position at once
							// instead of waiting for the next update.
							if(mPlaybackService != null){
								Track track = mPlaybackService.getTrackList().getCurrentTrack();
								if(track != null){
									initSeekbar(track);
									updateProgressBars();
								}
							}
						}
						containerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				});
			}
		});
	}
	//endregion

	//region 初期化メソッド　シークバー
	protected void initSeekbar(Track track) {
		// Max is the track duration, so progress values, positions from the player and seekTo all
		// share the same unit, milliseconds, which is what the time formatter expects.
		if(mSeekbar != null){
			mSeekbar.setMax(track.getDuration());
		}
		// Every updateView pass also resyncs the volume bar, through this method.
		initVolumeBar();
	}
	//endregion

	/**
	 * 音量バーを再生サービスの音量に合わせます。
	 * */
	protected void initVolumeBar() {
		// -1 from the service means no volume is available and the bar keeps its value. A missing
		// view or service also leaves it unchanged.
		if(mVolume != null && mPlaybackService != null){
			int volume = mPlaybackService.getVolume();
			if (volume != -1)
				mVolume.setProgress(volume);
		}
	}

	public static boolean isLargeScreen(Context context) {
		log.d("mIsLargeScreen");
		// Masks the size bits out of screenLayout; only the LARGE and XLARGE size classes count as
		// large.
		return ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE ||
				(context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
	}


	/**
	 * The order matters: initViews creates mAlbumArt and mGestureDetector, which
	 * initLastLoadedViews uses, and updateView needs the text views both steps find. Hardware
	 * volume keys are then pointed at the music stream.
	 */
	public void onActivityPostCreated() {
		log.d("onActivityPostCreated");
		initViews();
		initLastLoadedViews();
		updateView();
		getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	/**
	 *　再生サービスをアンバインドする
	 */
	public void unbindService(){
		// An explicit unbind does not trigger onServiceDisconnected, so the reference is cleared
		// here to keep later calls off a service this fragment no longer holds.
		getActivity().unbindService(mServiceConnection);

		mPlaybackService = null;
	}

	public void updateView(){
		// Returns without changes when there is no service, no current track, or a video track;
		// video is shown by another screen.
		if(mPlaybackService != null && mPlaybackService.getTrackList() != null){
			log.d("Get current track from Tracklist");
			final Track track =
					mPlaybackService.getTrackList().getCurrentTrack();
			log.d("I get current track now");
			if(mPlaybackService.getTrackList() == null)
				return;
			log.d("updating view");
			if(track == null){
				return;
			}
			if(track != null && track.isVideo())
				return;
			// initialize option menu items
			updateOptionsMenu(track);
			log.d("track is not video");
			initSeekbar(track);
			if (mAlbumArt != null)
			{
				// Uses an uncached image loader, so artwork is read again on every refresh.
				track.setAlbumArtwork(getActivity(), mAlbumArt,
						MdjImageLoader.createUncachedLoader(getActivity()));
			}

			updateProgressBars();

			// Text goes through MdjJapaneseUtils.toFullWidthKatakana before display, for all three
			// fields.
			mTitle.setText(MdjJapaneseUtils.toFullWidthKatakana(track.getTitle()));
			mArtist.setText(MdjJapaneseUtils.toFullWidthKatakana(track.getArtist()));
			mAlbum.setText(MdjJapaneseUtils.toFullWidthKatakana(track.getAlbum()));
			ObjectAnimator scaleDownX;
			ObjectAnimator scaleDownY;
			AnimatorSet scaleDown;
			AnimatorSet scaleDown2;

			// 再生中はアルバムアートを拡大、停止中は縮小する
			if (mPlaybackService.getMediaPlayer() != null  && mPlaybackService.getMediaPlayer().getState() == Player.PlayerState.PLAYING){

				mPauseButton.setVisibility(View.VISIBLE);
				mPlayButton.setVisibility(View.INVISIBLE);

				// ObjectAnimator.ofFloat with one value animates from the view's current scale, so
				// repeated refreshes in the same state leave the art at 1.1 without a jump.
				scaleDownX = ObjectAnimator.ofFloat(mAlbumArt, "scaleX", 1.1f);
				scaleDownY = ObjectAnimator.ofFloat(mAlbumArt, "scaleY", 1.1f);
				scaleDownX.setDuration(500);
				scaleDownY.setDuration(500);
				scaleDown = new AnimatorSet();
				scaleDown2 = new AnimatorSet();
			}else{

				mPlayButton.setVisibility(View.VISIBLE);
				mPauseButton.setVisibility(View.INVISIBLE);

				scaleDownX = ObjectAnimator.ofFloat(mAlbumArt, "scaleX", 0.9f);
				scaleDownY = ObjectAnimator.ofFloat(mAlbumArt, "scaleY", 0.9f);
				scaleDownX.setDuration(500);
				scaleDownY.setDuration(500);
				scaleDown = new AnimatorSet();
				scaleDown2 = new AnimatorSet();
			}
			scaleDown.play(scaleDownX).with(scaleDownY);

			scaleDown.start();
			scaleDown2.start();

			// Repeat and shuffle views are refreshed from the track list on every pass, so changes
			// made elsewhere, such as from the service, show up here.
			setRepeatButton(mPlaybackService.getTrackList().getRepeat());
			if (mShuffleButton != null)
				mShuffleButton.setChecked(mPlaybackService.getTrackList().isShuffle());
			// mLyricsLoader exists only after createLyricsView succeeds, so lyrics are queried
			// only once the lyrics view was found. queryLyrics itself skips a track it already
			// requested.
			if( mLyricsView != null && mLyricsLoader != null ) queryLyrics(track);
			// Every view update records a library track in history and rechecks its favourite
			// state. Both run on each refresh, not only when the track changes.
			if (track instanceof DatabaseTrack) {
				addHistoryRecentlySong(track);
				// The favourite check needs both buttons, which initLastLoadedViews finds, so it
				// is skipped on a refresh that comes before them.
				if(mFavoriteButton!=null && mUnFavoriteButton !=null) checkFavoriteSong(track);
			}
		}
	}

	/**
	 * トラックに応じてメニュー項目の有効/無効を切り替えます。
	 */
	public void updateOptionsMenu(Track track){
		log.d("updateOptionsMenu");

		// Only library tracks can be added to a playlist or set as ringtone, so both items are
		// disabled for any other track type or a null track.
		boolean playlistItems = (track != null) && (track instanceof DatabaseTrack);
		setEnableToContextMenuItem(R.id.add_to_playlist, playlistItems);
		setEnableToContextMenuItem(R.id.set_as, playlistItems);
	}

	/**
	 * Change repeat buttons based on the repeat type.
	 */
	protected void setRepeatButton(final TrackList.RepeatType repeat){
		// Exactly one button is visible for each mode, and all three route to the same click that
		// moves to the next mode. The don't-repeat button is made INVISIBLE rather than GONE in
		// the other modes, so it keeps its place in the layout.
		if(mDontRepeatButton != null && mRepeatCurrentButton != null && mRepeatAllButton != null)
			switch(repeat){
				case DONT_REPEAT:
					mDontRepeatButton.setVisibility(View.VISIBLE);
					mRepeatCurrentButton.setVisibility(View.GONE);
					mRepeatAllButton.setVisibility(View.GONE);
					break;
				case REPEAT_CURRENT:
					mDontRepeatButton.setVisibility(View.INVISIBLE);
					mRepeatCurrentButton.setVisibility(View.VISIBLE);
					mRepeatAllButton.setVisibility(View.GONE);
					break;
				case REPEAT_ALL:
					mDontRepeatButton.setVisibility(View.INVISIBLE);
					mRepeatCurrentButton.setVisibility(View.GONE);
					mRepeatAllButton.setVisibility(View.VISIBLE);
					break;
			}
	}

	@Override
	public void onCheckedChanged(CheckableImageButton button, boolean isChecked){
		// Ignored until the service is bound, so the button can show a state the service never
		// received.
		if(button == mShuffleButton)
			if(mPlaybackService != null){
				mPlaybackService.setShuffle(isChecked);
			}
	}

	@Override
	public void onClick(View v){
		// Without a bound service, startPlay starts and binds it. Otherwise a local toggle-pause
		// broadcast goes to the service, and the view is updated later by the state-change
		// broadcast.
		if (v == mPlayButton || v == mPauseButton){
			if (mPlaybackService == null)
				startPlay();
			else
				LocalBroadcastManager.getInstance(getActivity())
						.sendBroadcast(new Intent("jp.co.cytenex.traxcore.player.PlaybackService.TOGGLEPAUSE_ACTION"));
			return;
		}
		if (v == mPrevButton){
			// When the seek helper is seeking, the click ends the seek instead of changing track.
			// The flag is reset either way, so the next click skips normally.
			if (!mNowPlayingSeekHelper.isSeeking())
				LocalBroadcastManager.getInstance(getActivity())
						.sendBroadcast(new Intent("jp.co.cytenex.traxcore.player.PlaybackService.PREVIOUS_ACTION"));
			mNowPlayingSeekHelper.setSeeking(false);
			return;
		}
		if (v == mNextButton){
			if (!mNowPlayingSeekHelper.isSeeking())
				LocalBroadcastManager.getInstance(getActivity())
						.sendBroadcast(new Intent("jp.co.cytenex.traxcore.player.PlaybackService.NEXT_ACTION"));
			mNowPlayingSeekHelper.setSeeking(false);
			return;
		}
		if ((v == mDontRepeatButton || v == mRepeatCurrentButton || v == mRepeatAllButton) && mPlaybackService != null){
			// RepeatType.next() sets the cycle order. The new mode is sent to the service and
			// shown at once, without waiting for a broadcast.
			TrackList.RepeatType repeat = mPlaybackService.getTrackList().getRepeat().next();
			mPlaybackService.setRepeat(repeat);
			setRepeatButton(repeat);
			updateView();
			return;
		}
		if (v == mLyricsButton){
			if (getResources().getBoolean(R.bool.lyrics_switch_in_actionbar)){
				onClickLyricsBtn();
				return;
			}
			// In the in-layout configuration the toggle goes through updateLyricsMode, which
			// fetches lyrics when on and saves the mode. No wake lock is acquired on this path;
			// onResume acquires it when lyrics are on.
			mLyricsOn = !mLyricsOn;
			updateLyricsMode();
			if (!mLyricsOn)
			{
				hideLyricsLayer();
				mLyricsWakeLock.release();
			}
			return;
		}
		if (v == mVolumeIcon){
			onSwitchMuteVolume();
			return;
		}
		// mFavoriteButton is visible when the track is already a favourite, so pressing it removes
		// the track and swaps the buttons without rereading the playlist.
		if (v == mFavoriteButton){
			if (mPlaybackService != null && mPlaybackService.getTrackList() != null){
				log.d("Get current track from Tracklist");
				Track track = mPlaybackService.getTrackList().getCurrentTrack();
				log.d("I get current track now");
				if (mPlaybackService.getTrackList() == null)
					return;
				if (track instanceof DatabaseTrack && !track.isVideo()){
					deleteFavoriteSong(track);
					mFavoriteButton.setVisibility(View.GONE);
					mUnFavoriteButton.setVisibility(View.VISIBLE);
				}
			}
			return;
		}
		// Pressing the not-yet-favourite button adds the track, subject to the title and artist
		// duplicate check and the 100-item trim in addFavoriteSong.
		if (v == mUnFavoriteButton){
			if (mPlaybackService != null && mPlaybackService.getTrackList() != null){
				log.d("Get current track from Tracklist");
				Track track = mPlaybackService.getTrackList().getCurrentTrack();
				log.d("I get current track now");
				if (mPlaybackService.getTrackList() == null)
					return;
				if (track instanceof DatabaseTrack && !track.isVideo()){
					addFavoriteSong(track);
					mFavoriteButton.setVisibility(View.VISIBLE);
					mUnFavoriteButton.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public void onCancelled(){
	}

	@Override
	public void onCompleted(Object value) {
		// The result holds at most one song, because the request set maxCount to 1.
		SpSongList result = (SpSongList) value;
		if (result.size() > 0)
		{
			// Recording the loaded track id lets queryLyrics show the existing lyrics for this
			// track without fetching again.
			if (mLyricsTrack != null)
				mLoadedLyricsTrackId = mLyricsTrack.getId();

			// 歌詞を表示する
			mLyricsView.start();
			// Lyrics that finish loading while the user has switched lyrics off are kept loaded,
			// but the layer is hidden.
			if (mLyricsOn)
				showLyricsView();
			else
				hideLyricsLayer();

		} else {
			// For no match the search button may be shown, but retry is not, since retrying the
			// same query would find nothing.
			showLyricsError(R.string.mdj_lyrics_notfound_title, R.string.mdj_lyrics_notfound_message, true, false);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		log.d("onCreate");

		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		mContextMenuHelper = new ContextMenuHelper();

		// Any stored value other than LYRICS_OFF, including the missing default, counts as on, so
		// lyrics start on until the user turns them off.
		mLyricsOn = getActivity().getSharedPreferences(PREF_NAME, 0).getInt(PREF_LYRICS_MODE, LYRICS_ON) != LYRICS_OFF;

		PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
		// A screen-bright lock keeps the screen lit while lyrics are read. With reference counting
		// off, one release undoes any number of acquires, and releasing an unheld lock does not
		// throw.
		mLyricsWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "lyrics");
		mLyricsWakeLock.setReferenceCounted(false);

		// The flag is static, so it is shared by every instance and reflects the most recent
		// onCreate.
		this.mIsLargeScreen = isLargeScreen(getActivity());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		// Both playlist ids come from the default preferences and are -1 when missing; the
		// playlist methods use them without checking.
		mPlaylistIdRecently=prefs.getLong("recently_playlist", -1);
		//好きな曲
		mPlaylistIdFavorite=prefs.getLong("favorite_playlist", -1);
	}

	private void hideLyricsLayer() {
		// The layer slides out to the right. The open and close buttons swap, and the search
		// button is hidden only where search is enabled, since it is used only then.
		ViewGroup lyricsLayer = (ViewGroup) getActivity().findViewById(R.id.lyrics_layer);

		TransitionManager.beginDelayedTransition(lyricsLayer, new Slide(Gravity.RIGHT));

		lyricsLayer.setVisibility(View.GONE);

		mBtLyrics.setVisibility(View.VISIBLE);
		mBtLyricsClose.setVisibility(View.GONE);

		if(getResources().getBoolean(R.bool.lyrics_search_enabled))
			this.getActivity().findViewById(R.id.lyrics_error_search).setVisibility(View.GONE);
	}

	/**
	 * The pending request is cancelled before the view is stopped, so a late result does not
	 * restart a view being torn down.
	 */
	private void stopLyrics() {
		if (mLyricsLoader != null)
			mLyricsLoader.cancel();

		if (mLyricsView != null){
			mLyricsView.stop();
			mLyricsView.clear();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Keeps references to the two items updateOptionsMenu changes. The lyrics switch item
		// exists only in the action-bar configuration.
		getActivity().getMenuInflater().inflate(R.menu.fragment_now_playing_menu, menu);
		mMenuItemAddToPlaylist = menu.findItem(R.id.add_to_playlist);
		mMenuItemSetAs = menu.findItem(R.id.set_as);
		if(!getResources().getBoolean(R.bool.lyrics_switch_in_actionbar)){
			menu.removeItem(R.id.lyrics_switch);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		log.d("onCreateView");
		// Inflated with no parent, so layout parameters in the root of the layout are not applied
		// against a container.
		return inflater.inflate(R.layout.fragment_now_playing_edit, null);
	}

	@Override
	public void onDataError(SpDataError e) {
		// Data and server errors show the maintenance message with retry and no search, and bump
		// the Snooper lyrics error counter.
		showLyricsError(R.string.mdj_lyrics_maintenance_title, R.string.mdj_lyrics_maintenance_message, false, true);
		Snooper.bumpLyricsErrors(getActivity());
	}

	@Override
	public void onDestroy() {
		// Stops the once-per-second position chain before the views go away, then cancels any
		// lyrics request.
		mHandler.removeCallbacks(mUpdatePositionRunnable);

		stopLyrics();
		super.onDestroy();
	}

	@Override
	public void onNetworkError(SpNetworkError e) {
		// Network errors offer retry, because the same request may succeed once the connection
		// returns.
		showLyricsError(R.string.mdj_lyrics_nonetwork_title, R.string.mdj_lyrics_nonetwork_message, false, true);
		Snooper.bumpLyricsErrors(getActivity());
	}

		/**
		 * 歌詞アプリを起動し、未インストールの場合はそのページを開く。
		 */
		private void onClickLyricsBtn() {
			// getInstallerPackageName throws IllegalArgumentException for a package that is not
			// installed. The catch then turns the empty intent into a VIEW intent for a web page.
			Intent intent = null;
			PackageManager pkMgr = this.getActivity().getPackageManager();
			intent = new Intent();

			try{
				String PACKAGE_NAME = "jp.welmerex.android.petitlyrics.maker";
				// throws when the package is not installed
				pkMgr.getInstallerPackageName(PACKAGE_NAME);
				intent = pkMgr.getLaunchIntentForPackage(PACKAGE_NAME);
			} catch(Exception e){
				String url = "http://sp-w.in/b4fRN";
				intent.setData(Uri.parse(url));
				intent.setAction(Intent.ACTION_VIEW);
			}
			startActivity(intent);
		}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Menu actions tied to a track need a bound service and a library track; other items are
		// checked below either way.
		Track track = mPlaybackService == null ? null : mPlaybackService.getTrackList().getCurrentTrack();
		if (track != null && track instanceof DatabaseTrack){
			long[] ids = new long[]{((DatabaseTrack) track).getMediaId()};

			if (item.getItemId() == R.id.add_to_playlist){
				Uri[] uris = MediaStore.getItemsContentUris(ids);
				return mContextMenuHelper.contextAddShareSong(this, uris);
			}

			// From Android M onward, setting a ringtone needs the write-settings permission.
			// Without it, the settings screen for this package opens instead, and handling
			// continues past the track block.
			if (item.getItemId() == R.id.set_as && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if(Settings.System.canWrite(getContext())) {
					return mContextMenuHelper.contextSetAs(this, getActivity(), ids);
				}
				Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		}

		// The action-bar lyrics switch toggles the mode, holds or releases the wake lock to match,
		// and saves the mode.
		if(this.getResources().getBoolean(R.bool.lyrics_switch_in_actionbar) && item.getItemId()==R.id.lyrics_switch){
			mLyricsOn = !mLyricsOn;
			if (mLyricsOn)
			{
				mLyricsWakeLock.acquire();
				requeryLyrics();
			}
			else
			{
				hideLyricsLayer();
				mLyricsWakeLock.release();
			}

			this.getActivity().getSharedPreferences(PREF_NAME, 0)
					.edit()
					.putInt(PREF_LYRICS_MODE,
							mLyricsOn ? LYRICS_ON : LYRICS_OFF)
					.commit();
			return true;
		}

		if(item.getItemId()==R.id.unlink_lyrics){
			ThemableAlertDialog.Builder alert = new ThemableAlertDialog.Builder(getActivity());

			alert.setTitle(R.string.mdj_lyrics_unlink_title);

			// When an error message is already showing, no lyrics are linked, so the dialog only
			// informs. Otherwise OK unlinks and Cancel does nothing.
			if(this.lyricsErrorInDisplay()){
				alert.setMessage(R.string.mdj_lyrics_unlink_message_nolyricbeset);
				alert.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
			}else{
				alert.setMessage(R.string.mdj_lyrics_unlink_message);
				alert.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						unlinkLyrics();
						dialog.dismiss();
					}
				});
				alert.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
			}
			alert.show();
			return true;
		}
		return super.onContextItemSelected(item);
	}

	private boolean lyricsErrorInDisplay(){
		// Reads the visibility of the error layer, which showLyricsError and showLyricsView set.
		return this.getActivity().findViewById(R.id.lyrics_error).getVisibility()==View.VISIBLE;
	}

	@Override
	public void onPause() {
		// Released on every pause, so the screen is not held on while this fragment is not in the
		// foreground; onResume acquires it again when lyrics are on.
		mLyricsWakeLock.release();
		super.onPause();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		log.d("onPrepareOptionsMenu");
	}

	@Override
	public void onResume() {
		super.onResume();
			// Restyling on resume picks up any changes made in the lyrics settings while away, and
			// may refetch if karaoke mode changed.
			if (mLyricsView != null)
			{
				// 設定に応じて歌詞ビューのスタイルを更新する
				styleLyricsView();
			}

			// The tutorial shows until it is dismissed once, from its own tap or any lyrics toggle
			// button.
			if (!getActivity().getSharedPreferences(PREF_TOTURIAL_NAME, 0).getBoolean(PREF_TUTORIAL_LYRICS, false))
				mFrTutorial.setVisibility(View.VISIBLE);
			else
				mFrTutorial.setVisibility(View.GONE);

			// The wake lock and the open/close buttons follow the saved mode, because onPause
			// released the lock.
			if (mLyricsOn)
			{
				mLyricsWakeLock.acquire();
				mBtLyrics.setVisibility(View.GONE);
				mBtLyricsClose.setVisibility(View.VISIBLE);
			}
			else
			{
				mLyricsWakeLock.release();
				mBtLyrics.setVisibility(View.VISIBLE);
				mBtLyricsClose.setVisibility(View.GONE);
			}

	}

	@Override
	public void onServerError(SpServerError e) {
		showLyricsError(R.string.mdj_lyrics_maintenance_title, R.string.mdj_lyrics_maintenance_message, false, true);
		Snooper.bumpLyricsErrors(getActivity());
	}

	//region method onStart/onStop
	/**
	 * ここでサービスにバインドし、レシーバーを登録する
	 *
	 */
	@Override
	public void onStart(){
		// Binding is asynchronous, so the updateView call at the end usually finds no service yet;
		// the real first refresh comes from onServiceConnected.
		log.d( "onStart "+mOnCreateDone );

		super.onStart();
		mOnTopFlag=true;

		bindService();

		IntentFilter ift = new IntentFilter();
		ift.addAction("jp.co.cytenex.traxcore.player.PlaybackService.PLAYBACK_STATE_CHANGE_ACTION");
		ift.addAction("jp.co.cytenex.traxcore.player.PlaybackService.NO_NEXT_TRACK_ACTION");
		ift.addAction("jp.co.cytenex.traxcore.player.PlaybackService.NO_PREVIOUS_TRACK_ACTION");
		ift.addAction("jp.co.cytenex.traxcore.player.PlaybackService.NEXT_TRACK_START_ACTION");
		ift.addAction("jp.co.cytenex.traxcore.player.PlaybackService.PREVIOUS_TRACK_START_ACTION");
		ift.addAction("jp.co.cytenex.traxcore.player.PlaybackService.LAST_SONG_PLAYED_ACTION");
		ift.addAction("jp.co.cytenex.traxcore.player.PlaybackService.UNSUPPORTED_FORMAT");
		ift.addAction("jp.co.cytenex.traxcore.player.PlaybackService.PLAY_FILE_ERROR_ACTION");

		log.d("Register Broadcast receiver");
		// Only these eight actions reach mIntentReceiver, and they are received only until onStop
		// unregisters it.
		registerReceiverSave(mIntentReceiver, ift);

		updateView();
	}

	/**
	 * レシーバーの登録を解除し、サービスのバインドを解除する
	 */
	@Override
	public void onStop(){
		// Clears the on-top flag first, so broadcasts in flight no longer finish the activity,
		// then unregisters the receiver before unbinding.
		log.d("onStop");

		mOnTopFlag=false;

		log.d("Unregister Broadcast receiver");
		unregisterReceiverSave(mIntentReceiver);

		unbindService();
		super.onStop();
	}
	//endregion

	public void setEnableToContextMenuItem(final int id, final boolean value){

		// The cast requires the host to be an ActionBarActivity; the helper's return value says
		// whether an action bar item with this id took the state.
		if(!((ActionBarActivity) getActivity()).getActionBarHelper().setActionEnabled(id, value))
			// no action bar item, enable or disable the view directly
			ViewInitHelper.init(getActivity(), id, new ViewInitHelper.OnInitAction<View>() {
				@Override
				public void init(View item) {
					log.d("View with id:" + item.getId() + " setEnabled:" + value);
					item.setEnabled(value);
				}
			});
	}



	//region stuff
	/**
	 * Seekbar 処理　ドラッグ中は位置表示を更新し、離したらシークする。
	 */
	private final SeekBar.OnSeekBarChangeListener mSeekBarChanged = new SeekBar.OnSeekBarChangeListener()
	{
		// Set only while the user drags. During the drag the dragged position goes into
		// mOverrideCurPos and is shown without seeking. On release the service seeks once, and the
		// override goes back to -1 so playback position is shown again.
		Boolean moving = false;

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			if (moving)
			{
				mOverrideCurPos = progress;
				updateProgressBars();
			}
		}
		//==========================================================================================================
		/**
		 * Progress onStartTrackingTouch: Position START
		 */
		public void onStartTrackingTouch(SeekBar seekBar)
		{
			moving = true;
		}
		//==========================================================================================================
		/**
		 * Progress change: STOP
		 */
		public void onStopTrackingTouch(SeekBar seekBar)
		{
			moving = false;
			if (mPlaybackService !=null)
			{
				mPlaybackService.seekTo(seekBar.getProgress());
			}
			mOverrideCurPos=-1;
		}
	};

	//==========================================================================================================
	/**
	 * ミリ秒を時:分:秒の文字列にします
	 */
	private static String getTimeHoursMinutesSecondsString(long millis) {
		// Both fields are padded to two digits with %02d. Example: 3725000 ms gives s 3725,
		// seconds 5, minutes (3725 % 3600) / 60 = 2, hours 1, so 01:02:05. 185000 ms has no hours
		// and gives 03:05.
		String minutesSecondsFormat = String.format("%%0%dd", 2);
		long s = millis / 1000;
		String seconds = String.format(minutesSecondsFormat, s % 60);
		String minutes = String.format(minutesSecondsFormat, (s % 3600) / 60);
		long h = s / 3600;
		if (h > 0) {
			String hoursFormat = String.format("%%0%dd", 2);
			String hours = String.format(hoursFormat, h);
			return hours + ":" + minutes + ":" + seconds;
		}
		else
			return minutes + ":" + seconds;

	}

	/**
	 * 経過時間、残り時間、シークバーを更新します。
	 */
	private void updateProgressBars()
	{
		// Removing before reposting keeps a single chain of updates one second apart, however
		// often this is called from receivers, seeks and refreshes.
		mHandler.removeCallbacks(mUpdatePositionRunnable);
		if (mPlaybackService != null)
		{
			mHandler.postDelayed(mUpdatePositionRunnable, 1000);

			Player mediaplayer = mPlaybackService.getMediaPlayer();
			if (mediaplayer == null)
			{
				log.e("MediaPlayer is null");
				return;
			}
			// Position shown: the drag override first, else the player position. When that is 0 or
			// less and no drag is active, the position stored by the service is used, such as when
			// playback is paused after a restore.
			int shownPosition = -1;

			shownPosition = mOverrideCurPos;
			if (shownPosition < 0)
				shownPosition = mediaplayer.getCurrentPosition();
			if (shownPosition <= 0 && mOverrideCurPos < 0)
				shownPosition = mPlaybackService.getStoredCurrentPlayerPosition();


			// ElapsedTime and remaining time lables
			if (mElapsedTime != null && mRemainingTime != null)
			{

				mElapsedTime.setText(getTimeHoursMinutesSecondsString((long) shownPosition));

					// Remaining time is the seekbar max minus the shown position, with a leading
					// minus sign. Example: max 240000 and position 65000 give -02:55.
					mRemainingTime.setText("-" + getTimeHoursMinutesSecondsString((long) (mSeekbar.getMax() - shownPosition)));
				}

			//Seekbar
			if (mSeekbar != null)
			{
				mSeekbar.setProgress(shownPosition);
			}
		}else{
			// Without a service nothing is reposted, so the updates stop until this is called
			// again with a bound service.
			if (mSeekbar != null)
				mSeekbar.setProgress( 0 );

			if (mElapsedTime != null && mRemainingTime != null){
				mElapsedTime.setText(getTimeHoursMinutesSecondsString(0));
				mRemainingTime.setText(getTimeHoursMinutesSecondsString(0));
			}
		}
	}

	/**
	 * Posted on mHandler by updateProgressBars and the seek helper, and removed in onDestroy and
	 * when playback stops.
	 */
	private final Runnable mUpdatePositionRunnable = new Runnable() {
		public void run() {
			updateProgressBars();
		}
	};

	//region　登録リスナー
	/**
	 * 再生サービスからのインテントレシーバ
	 */
	protected BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			log.d("Intent command received");
			String action =  intent.getAction();
			// Reaching either end of the track list closes this screen, but only while it is on
			// top.
			if ("jp.co.cytenex.traxcore.player.PlaybackService.NO_NEXT_TRACK_ACTION".equals(action) || "jp.co.cytenex.traxcore.player.PlaybackService.NO_PREVIOUS_TRACK_ACTION".equals(action)){
				if(getActivity() != null)
					if(mOnTopFlag){
						getActivity().finish();
						getActivity().overridePendingTransition(R.anim.roll_bottom_in,R.anim.roll_bottom_out);
					}
			} else if("jp.co.cytenex.traxcore.player.PlaybackService.PREVIOUS_TRACK_START_ACTION".equals(action)) {
				log.d("RECEIVE - PREVIOUS_TRACK_START_ACTION");
				// The next track may be a video, in which case NowPlayingHelper switches to the
				// matching activity before this screen is refreshed.
				NowPlayingHelper.changeNowPlayingActivity(
						getActivity(), PlayerStateInformator.isVideo(getActivity()));
				updateView();
			} else if("jp.co.cytenex.traxcore.player.PlaybackService.NEXT_TRACK_START_ACTION".equals(action)) {
				log.d("RECEIVE - NEXT_TRACK_START_ACTION");
				NowPlayingHelper.changeNowPlayingActivity(
						getActivity(),
						PlayerStateInformator.isVideo(getActivity()));
				updateView();

			} else if("jp.co.cytenex.traxcore.player.PlaybackService.PLAYBACK_STATE_CHANGE_ACTION".equals(action)){
				log.d("RECEIVE - STATE_CHANGE_ACTION");
				// Views are rebuilt only when the broadcast says the track changed; a plain
				// play/pause change only updates the buttons and the timer below.
				if(intent.getBooleanExtra("track_changed",false))
					updateView();

				if(intent.hasExtra("playing")){
					// The extra is a serialized PlayerState. While playing, the position chain is
					// restarted; otherwise its pending post is removed so the time stops moving.
					Player.PlayerState state = ((Player.PlayerState) intent.getSerializableExtra("playing"));
				if (state.isPlaying()){
						mPauseButton.setVisibility(View.VISIBLE);
						mPlayButton.setVisibility(View.INVISIBLE);


					PlayerViewHelper.setPlayPauseButtonVisibility(mPlayButton, mPauseButton, true);
					updateProgressBars();
				} else {
					PlayerViewHelper.setPlayPauseButtonVisibility(mPlayButton, mPauseButton, false);
					mHandler.removeCallbacks(mUpdatePositionRunnable);
				}
				}
			} else if("jp.co.cytenex.traxcore.player.PlaybackService.LAST_SONG_PLAYED_ACTION".equals(action)){
				log.d("RECEIVE - LAST_SONG_PLAYED_ACTION");
				// The buttons show play even when the screen is not on top; only finishing the
				// activity depends on the flag.
				PlayerViewHelper.setPlayPauseButtonVisibility(mPlayButton, mPauseButton, false);
				if(!mOnTopFlag) return;
				getActivity().finish();
				getActivity().overridePendingTransition(R.anim.roll_bottom_in,R.anim.roll_bottom_out);
			}else if ("jp.co.cytenex.traxcore.player.PlaybackService.UNSUPPORTED_FORMAT".equals(action)) {
				NowPlayingHelper.unsupportedFormatDialog(getActivity());
			}
			else if ("jp.co.cytenex.traxcore.player.PlaybackService.PLAY_FILE_ERROR_ACTION".equals(action)) {
				// The service's error text goes into the dialog as received.
				NowPlayingHelper.playFileErrorDialog(getActivity(), intent.getStringExtra("play_error_msg"));
			}
		}
	};
	//endregion
	//endregion

	/**
	 * Shows and hides the overlay with the seekbar and the volume controls.
	 */
	private class AlbumArtOverlayHandler implements View.OnTouchListener {

		/**
		 * While an animation runs, touches are ignored so show and hide cannot overlap.
		 */
		private boolean mIsAnimating = false;
		private final Handler mHideHandler = new Handler();

		private final Runnable mHideRunnable = new Runnable() {
			@Override
			public void run() {
				// Hides only a visible overlay and only on small screens, where the overlay covers
				// the art.
				if(mVolumeLayout.getVisibility() == View.VISIBLE && !mIsLargeScreen)
					hide();
			}
		};

		public void cancel(){
			mHideHandler.removeCallbacks(mHideRunnable);
		}

		/**
		 * Cancels any pending hide before scheduling a new one, so each touch pushes the hide back
		 * by OVERLAY_HIDING_DELAY.
		 */
		public void hideDelayed(){
			mHideHandler.removeCallbacks(mHideRunnable);

			if(mVolumeLayout != null || mHidableSeekbarLayout != null)
				mHideHandler.postDelayed(mHideRunnable,  OVERLAY_HIDING_DELAY);
		}

		private void show(){

			if(getActivity() == null)
				return;
			// Both layouts are made visible before their roll-in animations start, and the volume
			// bar is resynced because the device volume may have changed while hidden.
			mIsAnimating = true;
			if(mHidableSeekbarLayout != null)
				mHidableSeekbarLayout.setVisibility(View.VISIBLE);
			if(mVolumeLayout != null) {
				mVolumeLayout.setVisibility(View.VISIBLE);
				initVolumeBar();
			}
			Animation show = AnimationUtils.loadAnimation(getActivity(), R.anim.roll_down_in);
			show.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mIsAnimating = false;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			if(mVolumeLayout != null)
				mVolumeLayout.startAnimation(show);
			if(mHidableSeekbarLayout != null)
				mHidableSeekbarLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.roll_up_in));

			if(mAlbumArt != null)
				mAlbumArt.invalidate();
		}

		/**
		 * hide the overlay with an animation
		 */
		private void hide(){
			// Visibility changes only when the animation ends: the seekbar layout goes GONE and
			// the volume layout INVISIBLE, which is the state onTouch looks for to show the
			// overlay again.
			if(getActivity() == null)
				return;
			mHideHandler.removeCallbacks(mHideRunnable);

			mIsAnimating = true;
			Animation hide = AnimationUtils.loadAnimation(getActivity(), R.anim.roll_up_out);
			hide.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if(mHidableSeekbarLayout != null)
						mHidableSeekbarLayout.setVisibility(View.GONE);
					if(mVolumeLayout != null)
						mVolumeLayout.setVisibility(View.INVISIBLE);
					mIsAnimating = false;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});

			if(mHidableSeekbarLayout != null)
				mHidableSeekbarLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.roll_down_out));
			if(mVolumeLayout != null)
				mVolumeLayout.startAnimation(hide);
		}

		/**
		 * hide view immediately
		 */
		private void hideNow(){
			// Skips the animation and cancels any pending delayed hide first, so a scheduled hide
			// cannot run afterwards.
			mAlbumArtOverlayHandler.cancel();
			if(mHidableSeekbarLayout != null)
				mHidableSeekbarLayout.setVisibility(View.GONE);
			if(mVolumeLayout != null)
				mVolumeLayout.setVisibility(View.INVISIBLE);
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			log.d("Overlay Touch");
			// An INVISIBLE volume layout means the overlay is hidden, so the touch shows it and,
			// on small screens, schedules the automatic hide. A visible overlay is hidden by the
			// touch, again only on small screens.
			if(mVolumeLayout != null && !mIsAnimating) {
				if((mVolumeLayout.getVisibility() == View.INVISIBLE)) {
					show();
					if(!mIsLargeScreen)
						hideDelayed();
				}else if (!mIsLargeScreen) {
					hide();
				}
			}
			//change the color
			int[] colors = getActivity().getResources().getIntArray(R.array.mdj_lyrics_setting_color_colors);
			// Each touch also steps the lyric highlight colour through the colour array, wrapping
			// to the start. Example with 4 colours: index 3 becomes 4, equals the length, and goes
			// back to 0. Returning false leaves the touch unconsumed.
			mLyricsColorIndex++;
			if (mLyricsColorIndex==colors.length)
				mLyricsColorIndex=0;
			mLyricsView.setTextColorPair(0xFFF3F3F3, colors[mLyricsColorIndex]);
			return false;
		}
	}

	/**
	 * Created with the fragment; hideNow reaches its own pending hide through this field.
	 */
	private final AlbumArtOverlayHandler mAlbumArtOverlayHandler = new AlbumArtOverlayHandler();

	/**
	 * ビューのタッチイベントを別のビューにも渡す。
	 */
	private void passThruMotionEvents(final View originView, final View destinationView) {
		if (originView == null || destinationView == null)
			return;

		// The movement threshold scales with screen density: five times half the density. Example:
		// density 3 gives 1.5 × 5 = 7.5 pixels of travel before a move counts as scrolled.
		final float coordDampening = getResources().getDisplayMetrics().density / 2f;
		originView.setOnTouchListener(new View.OnTouchListener() {
			private boolean down;
			private boolean scrolled;
			private float startx, starty;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						down = true;
						scrolled= false;
						startx = event.getX();
						starty = event.getY();
						break;
					case MotionEvent.ACTION_MOVE:
						if(Math.abs(startx-event.getX()) > coordDampening*5  || Math.abs(starty-event.getY()) > coordDampening*5 )
							scrolled = true;
						break;
					case MotionEvent.ACTION_UP:
						down = false;
				}
				// Every event goes to the destination first, so the lyrics layer sees the same
				// stream. The gesture detector's result then decides whether the origin consumes
				// it.
				destinationView.dispatchTouchEvent(event);
				return mGestureDetector.onTouchEvent(event);
			}
		});
	}


	private GestureDetector mGestureDetector;
	/**
	 * Pixels of travel a fling needs along its main axis before it counts as a swipe.
	 */
	private static final int SWIPE_THRESHOLD = 100;

	private void onSwipeRight() {
		// Acts only when lyrics are on, so repeated swipes do not save the mode again; it hides
		// the layer and releases the wake lock.
		if(mLyricsOn){
			mLyricsOn = false;
			hideLyricsLayer();
			mLyricsWakeLock.release();
			this.getActivity().getSharedPreferences(PREF_NAME, 0)
					.edit()
					.putInt(PREF_LYRICS_MODE,
							mLyricsOn ? LYRICS_ON : LYRICS_OFF)
					.commit();


		}
	}

	private void onSwipeLeft() {
		// Acts only when lyrics are off. It turns them on, holds the wake lock, fetches lyrics for
		// the remembered or current track, and saves the mode.
		if(!mLyricsOn){
			mLyricsOn = true;
			mLyricsWakeLock.acquire();
			requeryLyrics();
			this.getActivity().getSharedPreferences(PREF_NAME, 0)
					.edit()
					.putInt(PREF_LYRICS_MODE,
							mLyricsOn ? LYRICS_ON : LYRICS_OFF)
					.commit();
		}
	}

	private void onSwipeBottom() {
	}

	private void onSwipeTop() {
	}

	private void requeryLyrics() {
		Track track;
		// Clearing mLyricsTrack before the query makes queryLyrics skip its same-track check, so
		// the request is made even for the track already requested.
		if (this.mLyricsTrack!=null)
		{
			track = this.mLyricsTrack;
			this.mLyricsTrack=null;
		}
		else
		{

			if (mPlaybackService == null || mPlaybackService.getTrackList() == null)
				return;
			track =   mPlaybackService.getTrackList().getCurrentTrack();
			if (track==null)
				return;
		}
		queryLyrics(track);
	}

	private void queryLyrics(Track track) {

		// The open/close button pair follows the lyrics mode even when the same-track check below
		// returns early.
		if (mLyricsOn )
		{
			mBtLyricsClose.setVisibility(View.VISIBLE);
			mBtLyrics.setVisibility(View.GONE);
		}
		else
		{
			mBtLyricsClose.setVisibility(View.GONE);
			mBtLyrics.setVisibility(View.VISIBLE);
		}
		// 同じトラックの歌詞が既に要求されていれば何もしない
		if (mLyricsTrack != null && mLyricsTrack instanceof DatabaseTrack && track instanceof DatabaseTrack)
		{
			DatabaseTrack previousTrack = (DatabaseTrack) mLyricsTrack;
			DatabaseTrack newTrack = (DatabaseTrack) track;

			// A library track with the same media id as the last requested one is not requested
			// again. Tracks of other types are always requested again.
			if (previousTrack.getMediaId() == newTrack.getMediaId())
				return;
		}

		// Remembered even with lyrics off, so a later requery fetches lyrics for this track.
		mLyricsTrack=track;

		// 歌詞がオフなら読み込まない
		if (!mLyricsOn) return;

		final ViewGroup lyricsLayer = (ViewGroup) this.getActivity().findViewById(R.id.lyrics_layer);
		this.getActivity().findViewById(R.id.lyrics_layout).setVisibility(View.GONE);
		this.getActivity().findViewById(R.id.lyrics_error).setVisibility(View.GONE);

		lyricsLayer.setVisibility(View.VISIBLE);
		// Any earlier request is cancelled before a new one, so a late result for the previous
		// track is not shown.
		mLyricsLoader.cancel();

		// 検索情報
		Bundle request = new Bundle();
		// Karaoke mode asks for the timed WSY type and otherwise for plain text. Index 0 with
		// maxCount 1 asks for only the first match.
		request.putString("lyricsType", (mLyricsKaraokeEnabled ? SpLyricsType.WSY : SpLyricsType.TXT).getValue());
		request.putString("index", "0");
		request.putString("maxCount", "1");
		// A linked lyrics id is the only key sent when present; otherwise the lookup uses title,
		// artist, album and duration.
		if (track.getLyricsId() != null)
			request.putString("key_lyricsId", track.getLyricsId());
		else {
			request.putString("key_title", track.getTitle());
			request.putString("key_artist", track.getArtist());
			request.putString("key_album", track.getAlbum());
			request.putString("key_duration", String.valueOf(track.getDuration()));
		}
		// Only a track other than the last successfully loaded one triggers a fetch, with the
		// loading view shown and the old lyrics cleared. The same track just shows the lyrics
		// already in the view.
		if (mLyricsTrack.getId() != mLoadedLyricsTrackId) {
			mLoadedLyricsTrackId = -1;
			this.getActivity().findViewById(R.id.lyrics_loading).setVisibility(View.VISIBLE);
			mLyricsView.stop();
			mLyricsView.clear();

			mLyricsLoader.execute(request, this);
		} else
			showLyricsView();
	}

	private void createLyricsView() {

		// In the action-bar configuration the in-layout button shows the lyrics app icon and
		// launches that app. Otherwise the saved mode is applied through updateLyricsMode.
		if(this.getResources().getBoolean(R.bool.lyrics_switch_in_actionbar)){
			if(mLyricsButton!=null){
				mLyricsButton.setImageResource(R.drawable.ic_welmerex);
			}
		}else{
			updateLyricsMode();
		}

		// Without the lyrics view, no loader is built, and every path that checks mLyricsLoader
		// skips lyrics.
		mLyricsView = ViewInitHelper.init(getActivity(), R.id.lyrics, SpLyricsView.class);
		if (mLyricsView == null)
			return;
		styleLyricsView();

		SpRestClientBuilder factory = new SpRestClientBuilder();
		factory.setContext(this.getActivity());
		factory.setRequest(SpRestRequest.LYRICS);
		factory.setLyricsView(mLyricsView);
		// The client is bound to mLyricsView, so completed requests fill that view, and this
		// fragment gets only success or error callbacks.
		mLyricsLoader = factory.create();

		// Gives the lyrics view read-only access to playback for timing lyric lines. start, pause
		// and seekTo do nothing, so the lyrics view cannot control playback.
		MediaController.MediaPlayerControl mediaPlayerControl = new MediaController.MediaPlayerControl() {

			@Override
			public void start() {
			}

			@Override
			public void pause() {
			}

			@Override
			public int getDuration() {
				if (mPlaybackService == null)
					return 0;
				final Player mediaPlayer = mPlaybackService.getMediaPlayer();
				if (mediaPlayer != null )
				{
						// A stopped player reports duration 0, as does a missing service or
						// player.
						if (mediaPlayer.getState() == Player.PlayerState.STOPPED)
							return 0;
					return mediaPlayer.getDuration();
				}
				return 0;
			}

			@Override
			public int getCurrentPosition() {

				if (mPlaybackService == null)
					return 0;
				final Player mediaPlayer = mPlaybackService.getMediaPlayer();
				if (mediaPlayer != null )
					return mediaPlayer.getCurrentPosition();
				return 0;

			}

			@Override
			public void seekTo(int millis) {
			}

			@Override
			public boolean isPlaying() {
				if (mPlaybackService == null)
					return false;
				final Player mediaPlayer = mPlaybackService.getMediaPlayer();
				if (mediaPlayer != null )
					return mediaPlayer.isPlaying();
				return false;
			}

			@Override
			public int getBufferPercentage() {
				return 0;
			}

			@Override
			public boolean canPause() {
				return true;
			}

			@Override
			public boolean canSeekBackward() {
				return true;
			}

			@Override
			public boolean canSeekForward() {
				return true;
			}

			@Override
			public int getAudioSessionId() {
				return 0;
			}
		};
		mLyricsView.setMediaPlayer(mediaPlayerControl);
	}

	/**
	 * 設定から歌詞ビューのスタイルを設定します
	 */
	private void styleLyricsView() {
		// Defaults: center alignment, medium size, karaoke on, orange colour, used when the lyrics
		// setting preferences are absent.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());

		//配置
		String alignment = prefs.getString("mdj_lyrics_setting_alignment", "center");

		// 歌詞のサイズ設定
		String size = prefs.getString("mdj_lyrics_setting_size", "medium");

		// 歌詞の設定
		boolean karaoke = prefs.getBoolean("mdj_lyrics_setting_karaoke", true);
		String color = prefs.getString("mdj_lyrics_setting_color", "orange");

		// Medium and any unknown size map to 16, small to 12 and large to 20.
		float pixels =16;
		if (size.equals("small"))
			pixels = 12;
		else
		if (size.equals("large"))
			pixels = 20;
		mLyricsView.setTextSize(pixels);

		int colorValue = 0xFFF4663A;
		String[] colors =         this.getActivity().getResources().getStringArray(R.array.mdj_lyrics_setting_color_values);
		int[] colorsValues =         this.getActivity().getResources().getIntArray(R.array.mdj_lyrics_setting_color_colors);
		// Colour names and colour values are parallel resource arrays, matched by index up to the
		// shorter length. The matching index is also stored, so the overlay's colour stepping
		// continues from the configured colour.
		for (int n=0; n<Math.min(colors.length, colorsValues.length); n++)
		{
			if (colors[n].equals(color))
			{
				colorValue = colorsValues[n];
				mLyricsColorIndex = n;
				break;
			}
		}

		mLyricsView.setTextColorPair(0xFFF3F3F3, colorValue);

		if (alignment.equals("left"))
			mLyricsView.setGravity(Gravity.LEFT);
		else
			mLyricsView.setGravity(Gravity.CENTER);

		// The request's lyrics type depends on karaoke mode, so a mode change refetches.
		// mLyricsKaraokeEnabled starts false, so the first styling with karaoke on also triggers a
		// requery.
		if (karaoke != mLyricsKaraokeEnabled)
		{
			mLyricsKaraokeEnabled = karaoke;
			mLyricsView.setLyricsMode(karaoke ? SpLyricsType.WSY : SpLyricsType.TXT);
			// モードが変わったので歌詞を再読み込み
			requeryLyrics();
		}
	}

	private void updateLyricsMode(){
		// Fetches when lyrics are on, and in either mode saves LYRICS_ON or LYRICS_OFF under
		// PREF_LYRICS_MODE.
		requeryLyrics();
		this.getActivity().getSharedPreferences(PREF_NAME, 0)
				.edit()
				.putInt(PREF_LYRICS_MODE,
						mLyricsOn ? LYRICS_ON : LYRICS_OFF)
				.commit();
	}

	private void onChangeDeviceVolume(){
		// A device volume change is shown as unmuted.
		updateVolumeIcon(false);
	}

	private void onSwitchMuteVolume() {
		if(mPlaybackService == null){
			return;
		}
		// The icon reads mute state back from the service after the toggle instead of assuming the
		// new value.
		mPlaybackService.setMuteVolume(!mPlaybackService.isMuteVolume());
		updateVolumeIcon(mPlaybackService.isMuteVolume());
	}

	private void updateVolumeIcon(boolean value){
		if(mVolumeIcon == null)
			return;
		if(value)
			mVolumeIcon.setImageResource(R.drawable.ic_volume_mute);
		else
			mVolumeIcon.setImageResource(R.drawable.ic_volume);
	}


	private void unlinkLyrics(){
		if(mLyricsTrack != null){
			// With the stored lyrics id cleared, the next request for this track falls back to
			// title, artist, album and duration.
			mLyricsTrack.setLyricsId(this.getActivity(), null);
		}
		mLyricsView.stop();
		mLyricsView.clear();

		// Clearing the remembered track stops queryLyrics from skipping the next request for the
		// same track.
		mLyricsTrack = null;

		showLyricsError(R.string.mdj_lyrics_unlinked_title, R.string.mdj_lyrics_unlinked_message, true, false);
	}

	private void showLyricsView(){
		// Switches the layer to the lyrics content with a slide from the right, hiding the error
		// and loading views, and swaps the open/close buttons.
		final ViewGroup lyricsLayer = (ViewGroup) this.getActivity().findViewById(R.id.lyrics_layer);
		TransitionManager.beginDelayedTransition(lyricsLayer, new Slide(Gravity.RIGHT));
		this.getActivity().findViewById(R.id.lyrics_error).setVisibility(View.GONE);
		this.getActivity().findViewById(R.id.lyrics_loading).setVisibility(View.GONE);
		this.getActivity().findViewById(R.id.lyrics_layout).setVisibility(View.VISIBLE);
		lyricsLayer.setVisibility(View.VISIBLE);
		mBtLyrics.setVisibility(View.GONE);
		mBtLyricsClose.setVisibility(View.VISIBLE);
	}

	private void showLyricsError(int title, int message, final boolean showSearch, boolean showRetry) {

		// Resetting the loaded id makes the next query for the same track fetch again instead of
		// showing the cleared view.
		mLoadedLyricsTrackId=-1;

		TextView titleTextLayer = (TextView) this.getActivity().findViewById(R.id.lyrics_error_title);
		TextView messageTextLayer = (TextView) this.getActivity().findViewById(R.id.lyrics_error_message);
		// A resource id of 0 shows an empty string instead of being looked up.
		titleTextLayer.setText(title == 0 ? "" : getString(title));
		messageTextLayer.setText(message == 0 ? "" : getString(message));
		if(getResources().getBoolean(R.bool.lyrics_search_enabled)){
			Button searchButton = (Button) this.getActivity().findViewById(R.id.lyrics_error_search);
			// The search button is shown only when the caller asks for it and lyrics are on.
			searchButton.setVisibility(showSearch && mLyricsOn ? View.VISIBLE : View.GONE);
			searchButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

				}
			});
		}

		Button retry = (Button) this.getActivity().findViewById(R.id.lyrics_error_reload);
		retry.setVisibility(showRetry ? View.VISIBLE : View.GONE);
		retry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retry shows the layer and requeries. requeryLyrics clears mLyricsTrack first, so
				// the same track is fetched again.
				showLyricsView();
				requeryLyrics();
			}
		});

		this.getActivity().findViewById(R.id.lyrics_layout).setVisibility(View.GONE);
		this.getActivity().findViewById(R.id.lyrics_loading).setVisibility(View.GONE);
		final ViewGroup errorLayer = (ViewGroup) this.getActivity().findViewById(R.id.lyrics_error);
		// The error layer slides in from the right after the content and loading views are hidden,
		// so only the message is visible.
		TransitionManager.beginDelayedTransition(errorLayer, new Slide(Gravity.RIGHT));
		errorLayer.setVisibility(View.VISIBLE);
	}

}
