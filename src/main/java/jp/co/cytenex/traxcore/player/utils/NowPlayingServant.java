/*
 * Binds a now-playing screen's controls to a PlaybackService. Button clicks, the shuffle toggle
 * and the two seek bars become service calls or a local toggle broadcast. A
 * NowPlayingBroadcastReceiver reacts to service events by refreshing views, switching the
 * now-playing activity, showing error dialogs or finishing the activity. A Handler loop re-runs
 * updateProgressBars once a second to fill the time labels and bars from the player position. The
 * service reference stays null until setPlaybackService is called, and the owner must pair
 * registerReceiver with unregisterReceiver and call onDestroy to stop the loop.
 */
package jp.co.cytenex.traxcore.player.utils;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.Utils;
import jp.co.cytenex.traxcore.mdj.MdjJapaneseUtils;
import jp.co.cytenex.traxcore.player.PlaybackService;
import jp.co.cytenex.traxcore.player.Player;
import jp.co.cytenex.traxcore.player.PlayerStateInformator;
import jp.co.cytenex.traxcore.player.Track;
import jp.co.cytenex.traxcore.player.video.NowVideoFragment;
import jp.co.cytenex.traxcore.ui.BaseActivity;
import jp.co.cytenex.traxcore.widget.CheckableImageButton;

/**
 * implements view operations for the now playing views
 */
public class NowPlayingServant implements View.OnClickListener, CheckableImageButton.OnCheckedChangeListener {

    private final Logger log = new Logger(NowPlayingServant.class.getSimpleName(), true);
    /**
     * Created with the no-argument constructor, so the refresh runnable runs on the looper of the
     * thread that builds this object, and the views are updated from that thread.
     */
    private final Handler mHandler = new Handler();

    private final ProgressBar mProgressbar;
    private final SeekBar mSeekbar;
    private final TextView mElapsedTime;
    private final TextView mRemainingTime;
    private final ImageButton mPlayButton;
    private final ImageButton mPauseButton;
    private final ImageButton mPrevButton;
    private final ImageButton mNextButton;
    private final BaseActivity activity;
    private final ImageButton mDontRepeatButton;
    private final ImageButton mRepeatCurrentButton;
    private final ImageButton mRepeatAllButton;
    private final CheckableImageButton mShuffleButton;
    private final AlbumArtOverlayHandler mAlbumArtOverlayHandler;
    /**
     * onClick reads this helper's seeking flag to decide whether a prev or next click should
     * change track.
     */
    private final NowPlayingSeekHelper mNowPlayingSeekHelper;
    private final NowVideoFragment nowVideoFragment;

    private ImageView mAlbumArt;
    private final SeekBar mVolume;
    private final TextView mTitle;
    private final TextView mArtist;
    private TextView mAlbum;
    /**
     * Null until setPlaybackService runs; every call into the service below is guarded by a null
     * check, so controls do nothing to playback before binding.
     */
    private PlaybackService mPlaybackService;
    private NowPlayingBroadcastReceiver mIntentReceiver;
    /**
     * Set when the receiver reports that the last song was played; nothing in this class clears it
     * again.
     */
    private boolean lastSongPlayed = false;

    /**
     * The listener fields that init attaches are instance initialisers, so they are already
     * assigned when this body runs. mPlaybackService is still null here, so the seek helper starts
     * without a service until setPlaybackService passes one on.
     */
    public NowPlayingServant(BaseActivity activity, NowVideoFragment nowVideoFragment, TextView title, TextView artist,
            TextView elapsedTime, TextView remainingTime, SeekBar seekbar,
            ProgressBar progressBar, ImageButton playButton,
            ImageButton pauseButton, ImageButton nextButton,
            ImageButton prevButton,
            SeekBar volume,
            ImageButton dontRepeatButton,
            ImageButton repeatCurrentButton, ImageButton repeatAllButton,
            CheckableImageButton shuffleButton,
            AlbumArtOverlayHandler mAlbumArtOverlayHandler) {
        this.nowVideoFragment = nowVideoFragment;
        this.mElapsedTime = elapsedTime;
        this.mRemainingTime = remainingTime;
        this.mSeekbar = seekbar;
        this.mProgressbar = progressBar;
        this.mPlayButton = playButton;
        this.mPauseButton = pauseButton;
        this.mTitle = title;
        this.mArtist = artist;
        this.mVolume = volume;
        this.activity = activity;
        this.mDontRepeatButton = dontRepeatButton;
        this.mRepeatCurrentButton = repeatCurrentButton;
        this.mRepeatAllButton = repeatAllButton;
        this.mNextButton = nextButton;
        this.mPrevButton = prevButton;
        this.mAlbumArtOverlayHandler = mAlbumArtOverlayHandler;
        this.mShuffleButton = shuffleButton;

        init();

        mNowPlayingSeekHelper = new NowPlayingSeekHelper(
                mUpdatePositionRunnable, mHandler, mNextButton, mPrevButton,
                getActivity(), mPlaybackService, mSeekEventCallback);
    }

    /**
     * Volume, shuffle and the progress bar may be null. The repeat buttons are wired only when all
     * three exist, because the repeat helpers touch all three together. Play, pause, prev, next
     * and the seek bar are used without checks and are required.
     */
    private void init() {
        // attach listeners

        mPlayButton.setOnClickListener(this);
        mPauseButton.setOnClickListener(this);
        mPrevButton.setOnClickListener(this);
        mNextButton.setOnClickListener(this);

        if (mVolume != null) {
            mVolume.setOnSeekBarChangeListener(mOnVolumeChange);
        }

        if (mShuffleButton != null) {
            mShuffleButton.setOnCheckedChangeListener(this);
        }

        if (mDontRepeatButton != null
                && mRepeatCurrentButton != null
                && mRepeatAllButton != null) {
            mDontRepeatButton.setOnClickListener(this);
            mRepeatCurrentButton.setOnClickListener(this);
            mRepeatAllButton.setOnClickListener(this);
        }

        mSeekbar.setOnSeekBarChangeListener(mSeekBarChanged);

        // Init listeners

        initBroadcastReceiver();
    }

    /**
     * Builds the receiver but does not register it; registerReceiver must run before any of these
     * callbacks can fire.
     */
    private void initBroadcastReceiver() {
        mIntentReceiver = new NowPlayingBroadcastReceiver(getActivity(),
                mPlayButton, mPauseButton) {

            @Override
            public void onLastSongPlayedActionPreFinishAcivity() {
                lastSongPlayed = true;
            }

            @Override
            public void onNextTrackStartAction() {
                log.d("RECEIVE - NEXT_TRACK_START_ACTION");
                // Opens the video or the audio now-playing screen, depending on
                // PlayerStateInformator.isVideo.
                NowPlayingHelper.changeNowPlayingActivity(getActivity(),
                        PlayerStateInformator.isVideo(getActivity()));
            }

            @Override
            public void onNextTrackStartActionAfterActivityChanged() {

            }

            // There is no track in that direction, so the now-playing activity is closed; the
            // previous-track case below does the same.
            @Override
            public void onNoNextTrackAction() {
                getActivity().finish();
            }

            @Override
            public void onNoPreviousTrackAction() {
                getActivity().finish();
            }

            @Override
            public void onPlayFileError(String filePath) {
                NowPlayingHelper.playFileErrorDialog(getActivity(), filePath);
            }

            @Override
            public void onPlaybackDestroyed() {
                log.d("RECEIVE - PREVIOUS_TRACK_START_ACTION");
            }

            @Override
            void onPlayerPauseAction() {
                // Called while playing (the pause button shows), so the one second refresh loop
                // runs.
                updateProgressBars();
            }

            @Override
            void onPlayerPlayAction() {
                // Called while paused or stopped (the play button shows): stops the refresh loop
                // until playback starts again.
                mHandler.removeCallbacks(mUpdatePositionRunnable);
            }

            @Override
            public void onPreviousTrackStartAction() {
                NowPlayingHelper.changeNowPlayingActivity(getActivity(),
                        PlayerStateInformator.isVideo(getActivity()));
            }

            @Override
            public void onPreviousTrackStartActionAfterActivityChanged() {

            }

            // Refreshes the labels, bars and buttons from the service's new current track.
            @Override
            public void onTrackChangedAction() {
                updateView();
            }

            @Override
            public void onUnsupportedFormat() {
                NowPlayingHelper.unsupportedFormatDialog(getActivity());
            }
        };
    }

    /**
     * updateProgressBars reposts this runnable with a one second delay, so each run schedules the
     * next. The loop ends only on removeCallbacks, or when the service or player is missing.
     */
    private final Runnable mUpdatePositionRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgressBars();
        }
    };

    /**
     * Removing the pending runnable first keeps at most one copy queued, although this is called
     * from the loop, updateView, the receiver and the seek callback. For example, a seek bar max
     * of 200000 ms and a position of 75000 ms give elapsed 01:15 and remaining -02:05. Without a
     * service, the bars and labels reset to zero and the loop is not rescheduled.
     */
    private void updateProgressBars() {
        mHandler.removeCallbacks(mUpdatePositionRunnable);
        if (mPlaybackService != null) {
            Player mediaPlayer = mPlaybackService.getMediaPlayer();
            if (mediaPlayer == null) {
                log.d("MediaPlayer is null");
            } else {
                // Rescheduled before the position is read, so the loop keeps going for as long as
                // a player exists.
                mHandler.postDelayed(mUpdatePositionRunnable, 1000);
                int position = mediaPlayer.getCurrentPosition();
                mElapsedTime.setText(PlayerUtils.getTimeHoursMinutesSecondsString(position));
                mRemainingTime.setText("-"
                        + PlayerUtils.getTimeHoursMinutesSecondsString(mSeekbar.getMax() - position));
                mSeekbar.setProgress(position);
                if (mProgressbar != null) {
                    mProgressbar.setProgress(position);
                }
            }
        } else {

            mSeekbar.setProgress(0);
            if (mProgressbar != null) {
                mProgressbar.setProgress(0);
            }

            mElapsedTime.setText(PlayerUtils.getTimeHoursMinutesSecondsString(0));
            mRemainingTime.setText(PlayerUtils.getTimeHoursMinutesSecondsString(0));
        }
    }

    public BaseActivity getActivity() {
        return activity;
    }

    /**
     * Forwards changes only while the user is dragging the thumb, so setProgress calls from
     * initVolumeBar never feed back into the service.
     */
    private final SeekBar.OnSeekBarChangeListener mOnVolumeChange = new SeekBar.OnSeekBarChangeListener() {
        Boolean moving = false;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {
            if (moving) {
                if (fromUser) {
                    if (mPlaybackService != null) {
                        mPlaybackService.setVolume(progress);
                    }
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            moving = true;
            // Keeps the album art overlay shown while the volume is being adjusted.
            mAlbumArtOverlayHandler.extendShowTime();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            moving = false;

        }
    };

    /**
     * Returns the same listener instance that init attaches, so any other view given it shares its
     * drag flag.
     */
    public SeekBar.OnSeekBarChangeListener getOnVolumeChange() {
        return mOnVolumeChange;
    }

    public SeekBar.OnSeekBarChangeListener getSeekBarChanged() {
        return mSeekBarChanged;
    }

    /**
     * Calls seekTo on every user-driven change during a drag, not only on release, so playback
     * follows the thumb as it moves.
     */
    private final SeekBar.OnSeekBarChangeListener mSeekBarChanged = new SeekBar.OnSeekBarChangeListener() {

        Boolean moving = false;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {
            log.d("SeekBar on Progess changed");
            if (moving && fromUser) {
                if (mPlaybackService != null) {
                    mPlaybackService.seekTo(progress);
                    // In landscape, the overlay is kept up while seeking.
                    if (!Utils.isPortraitOrientation(getActivity())) {
                        mAlbumArtOverlayHandler.extendShowTime();
                    }
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            log.d("SeekBar on StartTrackingTouch");
            moving = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            log.d("SeekBar on onStopTrackingTouch");
            moving = false;
        }
    };

    /**
     * Both bars use the track duration as their max, so the player position in milliseconds maps
     * directly onto them and onto the time labels.
     */
    protected void initSeekbar(Track track) {
        mSeekbar.setMax(track.getDuration());
        if (mProgressbar != null) {
            mProgressbar.setMax(track.getDuration());
        }
        initVolumeBar();
    }

    /**
     * A service volume of -1 leaves the bar where it was.
     */
    protected void initVolumeBar() {
        if (mVolume != null && mPlaybackService != null) {
            int result = mPlaybackService.getVolume();
            if (result != -1) {
                mVolume.setProgress(result);
            }
        }
    }

    public boolean isLastSongPlayed() {
        return lastSongPlayed;
    }

    @Override
    public void onCheckedChanged(CheckableImageButton view, boolean isChecked) {
        // Only the shuffle button is handled; its new checked state goes straight to the service.
        if (view == mShuffleButton) {
            if (mPlaybackService != null) {
                mPlaybackService.setShuffle(isChecked);
            }
            if (!Utils.isPortraitOrientation(getActivity())) {
                mAlbumArtOverlayHandler.extendShowTime();
            }
        }
    }

    @Override
    public void onClick(View v) {
        log.d("onClick");
        // Pause shows the overlay, while play schedules the overlay to hide in landscape. Both
        // then either start playback when no service is bound, or ask for a toggle.
        if (v == mPlayButton || v == mPauseButton) {
            if (v == mPauseButton) {
                mAlbumArtOverlayHandler.showOnPause();
            } else {
                if (!Utils.isPortraitOrientation(getActivity())) {
                    mAlbumArtOverlayHandler.setCanceled(false);
                    mAlbumArtOverlayHandler.hideDelayed();
                }
            }
            if (mPlaybackService == null) {
                startPlay();
            } else {
                // The toggle reaches PlaybackService only through LocalBroadcastManager, so only a
                // receiver registered in this process gets it.
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
                        new Intent("jp.co.cytenex.traxcore.player.PlaybackService.TOGGLEPAUSE_ACTION"));
            }
        } else if (v == mPrevButton) {
            if (!mNowPlayingSeekHelper.isSeeking() && mPlaybackService != null) {
                mPlaybackService.previousTrack();
            }
            // Cleared on every prev or next click, so the click that ends a hold-seek does not
            // also change track.
            mNowPlayingSeekHelper.setSeeking(false);
        } else if (v == mNextButton) {
            if (!mNowPlayingSeekHelper.isSeeking() && mPlaybackService != null) {
                mPlaybackService.nextTrack();
            }
            mNowPlayingSeekHelper.setSeeking(false);
        } else if ((v == mDontRepeatButton ||
                v == mRepeatCurrentButton ||
                v == mRepeatAllButton) && mPlaybackService != null) {

            // Advances the repeat mode one step and shows the matching button.
            PlayerViewHelper.onClickRepeatButtons(
                    mPlaybackService,
                    mDontRepeatButton,
                    mRepeatCurrentButton,
                    mRepeatAllButton);
        }

        // In landscape, any click extends the overlay's show time.
        if (!Utils.isPortraitOrientation(getActivity())) {
            mAlbumArtOverlayHandler.extendShowTime();
        }
    }

    public void onDestroy() {
        // Must be called; otherwise the queued runnable keeps this object and its views referenced
        // and keeps updating them.
        mHandler.removeCallbacks(mUpdatePositionRunnable);
    }

    public void registerReceiver() {
        mIntentReceiver.registerReceiver();
    }

    /**
     * The seek helper holds its own service reference, so both are updated together here.
     */
    public void setPlaybackService(PlaybackService playbackService) {
        mPlaybackService = playbackService;
        mNowPlayingSeekHelper.setPlaybackService(playbackService);
    }

    /**
     * Starting the service before binding keeps it running after the connection is unbound;
     * BIND_AUTO_CREATE creates it if it is not yet running.
     */
    public void startAndBindService(Intent intent, ServiceConnection connection) {
        getActivity().startService(intent);
        getActivity().bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public void startPlay() {
        log.d("startPlay");

        // The bars are reset even if play fails. The view is refreshed only when play() returns
        // true; otherwise only an error is logged.
        mSeekbar.setProgress(0);
        if (mProgressbar != null) {
            mProgressbar.setProgress(0);
        }

        if (mPlaybackService != null && mPlaybackService.play()) {
            updateView();
        } else {
            log.e("PlaybackService or Tracklist is null!");
        }
    }

    public void unregisterReceiver() {
        mIntentReceiver.unregisterReceiver();
    }

    /**
     * Updates all views in Fragment and all dynamic values
     */
    public void updateView() {
        // Without a service or track list nothing changes; with no current track, the views keep
        // their old content.
        if (mPlaybackService == null ||
                mPlaybackService.getTrackList() == null) {
            return;
        }
        Track currentTrack = mPlaybackService.getTrackList()
                                             .getCurrentTrack();

        if (currentTrack != null) {
            if (mTitle != null) {
                mTitle.setText(MdjJapaneseUtils.toFullWidthKatakana(currentTrack.getTitle()));
            }

            if (mArtist != null) {
                mArtist.setText(MdjJapaneseUtils.toFullWidthKatakana(currentTrack.getArtist()));
            }

            if (mAlbum != null) {
                mAlbum.setText(MdjJapaneseUtils.toFullWidthKatakana(currentTrack.getAlbum()));
            }

            // The max must be set before updateProgressBars so the remaining time uses the new
            // duration.
            initSeekbar(currentTrack);
            updateProgressBars();

            // Pause shows only while the player is PLAYING; play shows in every other state.
            if (mPlaybackService.getMediaPlayer() != null) {
                PlayerViewHelper.setPlayPauseButtonVisibility(mPlayButton, mPauseButton,
                        mPlaybackService.getMediaPlayer().getState() == Player.PlayerState.PLAYING);
            }

            PlayerViewHelper.showActualRepeatButton(mPlaybackService,
                    mDontRepeatButton,
                    mRepeatCurrentButton,
                    mRepeatAllButton);

            // SHUFFLE
            PlayerViewHelper.showActualStateSuffleButton(
                    mPlaybackService,
                    mShuffleButton);
        }
    }

    // seek event callback instance
    NowPlayingSeekHelper.SeekEventCallback mSeekEventCallback =
            new NowPlayingSeekHelper.SeekEventCallback() {

                // When the hold ends, the bars return to the real player position and the
                // one-second loop restarts.
                @Override
                public void onActionUp() {
                    updateProgressBars();
                }

                @Override
                public void updateActionHold(int seekTime) {
                    // While the hold lasts, the labels and seek bar show the target seek time
                    // instead of the player position.
                    NowPlayingSeekHelper.updateProgressBarsOnSeek(seekTime,
                            mNowPlayingSeekHelper,
                            mElapsedTime,
                            mRemainingTime, mSeekbar);

                    mAlbumArtOverlayHandler.showOnPause();
                }
            };
}
