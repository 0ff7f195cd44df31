/*
 * Shows a video track on a SurfaceView and drives it through a bound PlaybackService. Playback
 * starts in initializePlayerAndPlay, which is called from both surfaceCreated and
 * onServiceConnected and does nothing until the surface exists and the service is bound, so
 * whichever event comes second starts it. onActivityPostCreated is called from outside once the
 * activity's views exist; it builds the overlay handler and the NowPlayingServant that the service
 * callback, onPause, onResume and onDestroy use. The service is bound in onStart and unbound in
 * onStop. Whether video was playing at onPause is kept in shared preferences for onResume.
 */
package jp.co.cytenex.traxcore.player.video;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.Utils;
import jp.co.cytenex.traxcore.app.menu.ContextMenuHelper;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.player.DatabaseTrack;
import jp.co.cytenex.traxcore.player.PlaybackService;
import jp.co.cytenex.traxcore.player.Player;
import jp.co.cytenex.traxcore.player.PlayerStateInformator;
import jp.co.cytenex.traxcore.player.Track;
import jp.co.cytenex.traxcore.player.utils.AlbumArtOverlayHandler;
import jp.co.cytenex.traxcore.player.utils.NowPlayingServant;
import jp.co.cytenex.traxcore.player.video.utils.PlaybackStartup;
import jp.co.cytenex.traxcore.player.video.utils.VideoUtils;
import jp.co.cytenex.traxcore.ui.BaseActivity;
import jp.co.cytenex.traxcore.ui.BaseFragment;
import jp.co.cytenex.traxcore.widget.CheckableImageButton;

/**
 * 動画を表示、再生するフラグメント。
 */
public class NowVideoPlayingFragment extends BaseFragment implements SurfaceHolder.Callback, View.OnClickListener, NowVideoFragment {
    public static final String FINISH_ACTION = "jp.co.cytenex.traxcore.player.video.NowVideoPlayingFragment.FINISH_ACTION";
    /**
     * Private preferences file and key holding whether video was playing at the last onPause;
     * onPause writes it with commit and onResume reads it.
     */
    private static final String PREF_NAME = "NowVideoPlayingFragment";
    private static final String WAS_PLAYING_PREF = "was_playing";


    private static final Logger log = new Logger(NowVideoPlayingFragment.class.getSimpleName(), true);

    /**
     * Default display, captured in onCreate and passed to initVideoPlayback.
     */
    private Display currentDisplay;

    private TextView mTitle;
    private TextView mArtist;

    private View mTitle_container;

    /** メインとなるビュー container */
    private View mCompleteView;

    private TextView mElapsedTime;
    private TextView mRemainingTime;
    private SeekBar mSeekbar;
    private ProgressBar mProgressbar;

    /**
     * サーフェスが表示できる状態かどうか。
     */
    private boolean surfaceCreated = false;

    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    private ImageButton mPrevButton;
    private ImageButton mNextButton;
    private CheckableImageButton mShuffleButton;

    private ImageButton mRepeatCurrentButton;
    private ImageButton mDontRepeatButton;
    private ImageButton mRepeatAllButton;

    private SeekBar mVolume;
    private ImageView mVolumeIcon;

    /* ボリューム、ボトムコントロールを隠されるエリア。 */
    private View mHidableBottomLayout;
    /* ボリュームのみのレイアウト。 */
    private View mVolumeLayout;

    /**
     * メインとなるsurface
     */
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;

    /** サービス */
    private PlaybackService mPlaybackService;

    private ContextMenuHelper mContextMenuHelper;

    private AlbumArtOverlayHandler mAlbumArtOverlayHandler;

    NowPlayingServant nowPlayingServant;
    PlaybackStartup playbackStartup;

    /**
     * Set true in onPause and false in onResume and onStart; while it is true, surfaceCreated
     * ignores a new surface and playback is not started.
     */
    private boolean mIsFragmentPause = false;

    Bitmap memBitmap;

    /** オーバーレイを隠すまでの遅延 */
    protected static final long OVERLAY_HIDING_DELAY = 4000;


    /** サービスコネクション */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName unused, IBinder service) {
            log.d("onServiceConnected");
            // A connection that arrives after the activity is gone or finishing is ignored, and
            // mPlaybackService stays unset.
            if (getActivity() == null || getActivity() != null && getActivity().isFinishing()) {
                log.w("Activity is null or finishing, return");
                return;
            }
            mPlaybackService = ((PlaybackService.PlaybackServiceBinder) service).getService();
            if (mPlaybackService == null) {
                log.e("mPlaybackService is null!");
                return;
            }
            // With no tracks there is nothing to show, so the hosting activity is closed instead.
            if (mPlaybackService.getTrackList().isEmpty()) {
                log.e("Tracklist is empty. Finishing");
                getActivity().finish();
                return;
            }

            // The servant must have the service before updateView runs. nowPlayingServant is
            // created in onActivityPostCreated, so that call must have run before the connection
            // arrives.
            nowPlayingServant.setPlaybackService(mPlaybackService);
            initializePlayerAndPlay();
            nowPlayingServant.updateView();
            updateVolumeIcon(mPlaybackService.isMuteVolume());
            // Keeps the volume icon in step with the service: a mute toggle shows the new state,
            // and any device volume change shows the unmuted icon.
            mPlaybackService.setMuteChangeListener(new PlaybackService.MuteChangeListener() {
                @Override
                public void onMuteStatusChanged(boolean isMute) {
                    updateVolumeIcon(isMute);
                }

                @Override
                public void onVolumeChanged() {
                    onChangeDeviceVolume();
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName unused) {
            log.d("onServiceDisconnected");
            // Reached only when the service connection is lost unexpectedly; the servant is
            // detached too, so it stops using the service.
            mPlaybackService = null;
            nowPlayingServant.setPlaybackService(null);
        }
    };

    VideoUtils.VideoSize mVideoSizeLandscape = null;

    /**
     * デバイスのボリュームが変わった時。
     * ミュートアイコンを戻す。
     */
    private void onChangeDeviceVolume() {
        updateVolumeIcon(false);
    }

    /**
     * ミュートの切り替え。
     * PlaybackService が取り外されると null になるのでチェックする。
     */
    private void onSwitchMuteVolume() {
        if (mPlaybackService != null) {
            // The icon is set from the state read back from the service after the toggle, not from
            // the computed value.
            mPlaybackService.setMuteVolume(!mPlaybackService.isMuteVolume());
            updateVolumeIcon(mPlaybackService.isMuteVolume());
        }
    }

    /**
     * ボリュームアイコンを切り替える。
     * @param isMute ミュート中かどうか
     */
    private void updateVolumeIcon(boolean isMute) {
        if (mVolumeIcon != null) {
            mVolumeIcon.setImageResource(isMute ? R.drawable.ic_volume_mute : R.drawable.ic_volume);
        }
    }

    /**
     * Binds the fragment to the playback service.
     */
    public void bindService() {

        log.d("start playback service");
        // PlaybackService.start supplies the intent used for binding, and BIND_AUTO_CREATE creates
        // the service if it is not already running.
        Intent intent = PlaybackService.start(getActivity());

        log.d("bind playback service");
        getActivity().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public boolean canBeDelayedHideOnLandscape() {

        // True only in landscape, and then either when no service is bound yet or when the service
        // is playing and its video state is not PAUSED. Example: landscape with a paused video
        // gives false, and portrait always gives false.
        return !Utils.isPortraitOrientation(getActivity()) && (mPlaybackService == null || (mPlaybackService != null && mPlaybackService.isPlaying() && mPlaybackService.getVideoState() != Player.PlayerState.PAUSED));

    }

    /**
     * サーフェスが生まれたあとに呼び出されるメソッド。
     */
    @Override
    public void initializePlayerAndPlay() {
        log.d("initializePlayerAndPlay");
        // Returning early is expected on the first of the two triggering calls; nothing is queued,
        // and the second call does the work.
        if(!surfaceCreated ){
            return;
        }

        if (mPlaybackService == null) {
            return;
        }

        mPlaybackService.initVideoPlayback(surfaceView, surfaceHolder, currentDisplay);
    }

    public void onActivityPostCreated() {
        log.d("onActivityPostCreated");
        // Hardware volume keys then adjust the music stream while this activity is in front.
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);

        mTitle_container = getActivity().findViewById(R.id.text_layout);

        // In landscape mode we inflate the controls and modify the layout.
        if(Utils.isPortraitOrientation(getActivity()) == false) {
            // In landscape the control buttons are inflated at runtime, added into
            // hidable_bottom_controls, and the title area is hidden; in portrait the views are
            // simply looked up from the layout.
            View control_buttons = getActivity().getLayoutInflater().inflate(R.layout.viewgroup_player_video_controls, null);
            ViewGroup viewGroup  = (ViewGroup) getActivity().findViewById(R.id.hidable_bottom_controls);
            viewGroup.addView(control_buttons);
            // 上のコントローラーを隠す。
            mTitle_container.setVisibility(View.GONE);
        }

        mTitle = (TextView) getActivity().findViewById(R.id.title);
        mArtist = (TextView) getActivity().findViewById(R.id.artist);
        mElapsedTime = (TextView) getActivity().findViewById(R.id.time_elapsed);
        mRemainingTime = (TextView) getActivity().findViewById(R.id.time_remaining);
        mSeekbar = (SeekBar) getActivity().findViewById(R.id.seekbar);
        mProgressbar = (ProgressBar) getActivity().findViewById(R.id.progressbar);
        mPlayButton = (ImageButton) getActivity().findViewById(R.id.play);
        mPauseButton = (ImageButton) getActivity().findViewById(R.id.pause);
        mPrevButton = (ImageButton) getActivity().findViewById(R.id.previous);
        mNextButton = (ImageButton) getActivity().findViewById(R.id.next);
        mShuffleButton = (CheckableImageButton) getActivity().findViewById(R.id.shuffle);
        mDontRepeatButton = (ImageButton) getActivity().findViewById(R.id.dont_repeat);
        mRepeatCurrentButton = (ImageButton) getActivity().findViewById(R.id.repeat_current);
        mRepeatAllButton = (ImageButton) getActivity().findViewById(R.id.repeat_all);
        mVolume = (SeekBar) getActivity().findViewById(R.id.volume);
        mVolumeIcon = (ImageView) getActivity().findViewById(R.id.volume_icon);
        // The volume icon is the only view routed to onClick, where it toggles mute.
        mVolumeIcon.setOnClickListener(this);
        mVolumeLayout = getActivity().findViewById(R.id.hidable_volume_layout);
        mHidableBottomLayout = getActivity().findViewById(R.id.hidable_bottom_layout);

        // The overlay handler owns showing and hiding of the volume and bottom controls; clicks on
        // the surface and on the bottom layout both feed it.
        mAlbumArtOverlayHandler = new AlbumArtOverlayHandler(getActivity(), mVolumeLayout,
                mHidableBottomLayout, mCompleteView, mShuffleButton, getActivity().findViewById(R.id.repeat_buttons),
                mDontRepeatButton, mRepeatCurrentButton, mRepeatAllButton);

        nowPlayingServant = new NowPlayingServant((BaseActivity) getActivity(),
                this, mTitle, mArtist, mElapsedTime, mRemainingTime, mSeekbar,
                mProgressbar, mPlayButton, mPauseButton, mNextButton, mPrevButton,
                mVolume, mDontRepeatButton, mRepeatCurrentButton,
                mRepeatAllButton, mShuffleButton, mAlbumArtOverlayHandler);

        // オーバーレイのハンドリング。
        surfaceView.setOnClickListener(mAlbumArtOverlayHandler);

        if (Utils.isApiLevelAtLeast(Build.VERSION_CODES.HONEYCOMB)) {
            VisibilityChangeListener visibilityListener = new VisibilityChangeListener(mAlbumArtOverlayHandler);
            surfaceView.setOnSystemUiVisibilityChangeListener(visibilityListener);
        }

        mHidableBottomLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // In landscape a tap on the controls keeps them visible longer; in portrait it
                // cancels the handler instead.
                if (!Utils.isPortraitOrientation(getActivity())) {
                    mAlbumArtOverlayHandler.extendShowTime();
                } else {
                    mAlbumArtOverlayHandler.setCanceled(true);
                }

            }
        });

        // Controls appear at once on entry and are then scheduled to hide.
        mAlbumArtOverlayHandler.showImmediate();
        mAlbumArtOverlayHandler.hideDelayed();
    }

    @Override
    public void onClick(View v) {
        log.v("onClick");

        if (v == mVolumeIcon) {
            onSwitchMuteVolume();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        log.d("onConfigurationChanged");

        // Nothing is resized until the service, the surface and the media player all exist; the
        // title visibility change is skipped in that case too.
        if(mPlaybackService==null || surfaceView == null){
            log.d("Playback service or Surface is not available.");
            return;
        }
        if(mPlaybackService.getMediaPlayer()==null){
            log.d("Media Player is null");
            return;
        }

        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                log.d("Landscape - onChange");
                mTitle_container.setVisibility(View.GONE);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                log.d("Portrait - onChange");
                mTitle_container.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

        // Video size is recomputed for the new orientation after the title bar is shown or hidden.
        VideoUtils.setupVideoSize(mPlaybackService.getMediaPlayer(), getActivity().getWindowManager().getDefaultDisplay(), surfaceView, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        log.d("onCreate");
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);

        currentDisplay = getActivity().getWindowManager().getDefaultDisplay();

        mContextMenuHelper = new ContextMenuHelper();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        getActivity().getMenuInflater().inflate(R.menu.fragment_now_playing_menu, menu);
        // set_as and lyrics_switch are removed from the shared now-playing menu for video.
        menu.removeItem(R.id.set_as);
        menu.removeItem(R.id.lyrics_switch);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log.d("onCreateView");
        mCompleteView = inflater.inflate(R.layout.fragment_now_video_playing, null);

        surfaceView = (SurfaceView) mCompleteView.findViewById(R.id.surface_view);

        surfaceHolder = surfaceView.getHolder();
        // Registering this fragment as the callback is what drives surfaceCreated and
        // surfaceDestroyed, and so the surfaceCreated flag.
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        return mCompleteView;
    }

    @Override
    public void onDestroy() {
        log.v("onDestroy");
        // The overlay handler and servant are destroyed unconditionally, so onActivityPostCreated
        // must have run. After onStop the service field is already null, so the video cleanup
        // below runs only if the service is still referenced.
        mAlbumArtOverlayHandler.destroy();
        nowPlayingServant.onDestroy();
        if(mPlaybackService!=null){
            mPlaybackService.clearVideoState();
            mPlaybackService.destroyVideoPlayer();
            mPlaybackService = null;
        }
        super.onDestroy();

    }

    @Override
    public void onDestroyView() {
        log.v("onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        log.v("onDetach");
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // mPlaybackService is null before onServiceConnected and after onStop; the menu is then
        // left to the default handling.
        if (mPlaybackService == null) {
            return super.onContextItemSelected(item);
        }
        // Menu actions apply only to a current track that comes from the database, since they need
        // its media id; any other track falls through to default handling.
        Track track = mPlaybackService.getTrackList().getCurrentTrack();
        if (track == null || !(track instanceof DatabaseTrack)) {
            return super.onContextItemSelected(item);
        }

        long[] selected = new long[] { ((DatabaseTrack) track).getMediaId() };

        // 再生リスト追加。
        if (item.getItemId() == R.id.add_to_playlist) {
            Uri[] uris = MediaStore.getItemsContentUris(selected);
            return mContextMenuHelper.contextAddToPlaylist(this, uris);
        } else if (item.getItemId() == R.id.set_as) {

            // Below Android M, and on M or later without write-settings permission, the item falls
            // through to default handling; in the permission case the system screen for granting
            // it is opened first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //System設定書き込みのフラグがオンになっているかを確認
                if (!Settings.System.canWrite(getContext())) {
                    //設定変更画面に遷移して、システム設定を変更できるフラグをオンにする
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else {
                    return mContextMenuHelper.contextSetAs(this, getActivity(), selected);
                }
            }

        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onPause() {
        log.v("onPause");

        mIsFragmentPause = true;

        boolean wasPlaying = false;
        // wasPlaying stays false unless isLastSongPlayed is false, a service is bound and the
        // current item is video. It is read before videoOnPause, so it records the state from
        // before the pause.
        if(nowPlayingServant.isLastSongPlayed() == false && mPlaybackService!=null && PlayerStateInformator.isVideo(getActivity())) {
            wasPlaying = mPlaybackService.isPlaying(); // Before pause.
            mPlaybackService.videoOnPause();
        }

        // The receiver is unregistered here and registered again in onResume, so broadcasts are
        // not handled while paused.
        nowPlayingServant.unregisterReceiver();

        // onPause 時点で再生していたかどうかを preference に保存します。
        getActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putBoolean(WAS_PLAYING_PREF, wasPlaying).commit();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsFragmentPause = false;
        nowPlayingServant.registerReceiver();

        // onResume 時、前の状態が再生中だったなら、再生します。
        if(getActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(WAS_PLAYING_PREF, false)) {
            // The broadcast toggles pause rather than forcing play, so it relies on the video
            // having been paused by videoOnPause. The stored flag is not cleared here; the next
            // onPause overwrites it.
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
                    new Intent("jp.co.cytenex.traxcore.player.PlaybackService.TOGGLEPAUSE_ACTION"));
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Cleared here as well as in onResume, so a surface created between onStart and onResume
        // is accepted.
        mIsFragmentPause = false;
        bindService();
    }


    @Override
    public void onStop() {
        log.d("Unregister Broadcast receiver");
        // Binding ends here, as the counterpart to bindService in onStart; mPlaybackService stays
        // null from here until the next connection.
        unbindService();
        super.onStop();
    }


    @Override
    public void setResumed(boolean arg0) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Only logged; size changes are handled in onConfigurationChanged.
        log.v("surfaceChanged Called " + "width: " + width + "height: " + height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        log.v("surfaceCreated");

        // A surface that arrives while paused is not used and the flag stays false, so playback
        // cannot start until surfaceCreated runs again with the fragment not paused.
        if(mIsFragmentPause){
            log.w("Prevent bug The surface has been released");
            return;
        }

        surfaceHolder = holder;
        surfaceCreated = true;

        initializePlayerAndPlay();
    }


    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        log.v("surfaceDestroyed Called");
        // The player is torn down along with its surface, and the cleared flag makes
        // initializePlayerAndPlay wait for the next surface.
        if(mPlaybackService!=null){
            mPlaybackService.destroyVideoPlayer();
        }

        surfaceCreated = false;
    }

    /**
     * Unbinds the fragment from the playback service.
     */
    public void unbindService() {

        getActivity().unbindService(mServiceConnection);
        // Cleared by hand because a normal unbind does not trigger onServiceDisconnected.
        mPlaybackService = null;
    }

}
