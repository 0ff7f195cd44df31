package jp.co.cytenex.traxcore.player.utils;

import android.app.Activity;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.player.PlaybackService;
import jp.co.cytenex.traxcore.player.Player;

/**
 * Long-press seek on the next and previous buttons of the now playing views. Holding next seeks
 * forward, holding previous seeks back, step by step until the button is released. The click
 * that follows the release still reaches the owner's onClick; isSeeking tells it that this click
 * ended a seek and must not skip the track, and the owner then clears the flag with setSeeking.
 */
public class NowPlayingSeekHelper {

    private static final Logger log = new Logger(NowPlayingSeekHelper.class.getSimpleName(), true);

    /** Time between two seek steps while a button is held, in ms. */
    private static final int SEEK_INTERVAL = 200;
    /** Distance of one seek step, in ms. */
    private static final int SEEK_STEP = 3000;

    /**
     * Called back while a button is held and when it is released.
     */
    public interface SeekEventCallback {
        /**
         * The held button was released after seeking; the owner shows the player position again.
         */
        void onActionUp();

        /**
         * A seek step was made.
         *
         * @param seekTime the position sought to, in ms
         */
        void updateActionHold(int seekTime);
    }

    private final Runnable mUpdatePosition;
    private final Handler mHandler;
    private final Activity mActivity;
    private final SeekEventCallback mSeekEventCallback;
    private PlaybackService mPlaybackService;

    /**
     * Set when a seek starts; cleared by the owner through setSeeking, or in onTouch when no click
     * will follow.
     */
    private boolean mSeeking = false;
    /** 1 while next is held, -1 while previous is held. */
    private int mSeekDirection;
    /**
     * Position of the last seek step, in ms. Each step adds to it instead of reading the player
     * again.
     */
    private int mSeekPosition;

    /**
     * @param updatePosition the owner's position refresh, kept off the handler while seeking so it
     *                       does not overwrite the sought position
     * @param playbackService may be null; setPlaybackService gives it later
     */
    public NowPlayingSeekHelper(Runnable updatePosition, Handler handler, View next, View prev,
            Activity activity, PlaybackService playbackService, SeekEventCallback seekEventCallback) {
        mUpdatePosition = updatePosition;
        mHandler = handler;
        mActivity = activity;
        mPlaybackService = playbackService;
        mSeekEventCallback = seekEventCallback;

        // A missing button simply gets no long-press seek.
        if (next != null) {
            next.setOnTouchListener(new SeekTouchListener(1));
        }
        if (prev != null) {
            prev.setOnTouchListener(new SeekTouchListener(-1));
        }
    }

    public boolean isSeeking() {
        return mSeeking;
    }

    public void setSeeking(boolean seeking) {
        mSeeking = seeking;
    }

    public void setPlaybackService(PlaybackService playbackService) {
        mPlaybackService = playbackService;
    }

    /**
     * Shows a sought position on the time labels and the seek bar. The remaining time is worked out
     * from the seek bar max, the track duration. Nothing changes once the seek has ended.
     */
    public static void updateProgressBarsOnSeek(int seekTime, NowPlayingSeekHelper helper,
            TextView elapsedTime, TextView remainingTime, SeekBar seekbar) {
        if (helper == null || !helper.isSeeking()) {
            return;
        }
        if (elapsedTime != null) {
            elapsedTime.setText(PlayerUtils.getTimeHoursMinutesSecondsString(seekTime));
        }
        if (remainingTime != null && seekbar != null) {
            // For example, a max of 240000 and a seekTime of 60000 show "-" followed by the text
            // for 180000 ms.
            remainingTime.setText("-" + PlayerUtils.getTimeHoursMinutesSecondsString(seekbar.getMax() - seekTime));
        }
        if (seekbar != null) {
            seekbar.setProgress(seekTime);
        }
    }

    /**
     * Runs once the button has been held for the long-press time: the seek starts from the current
     * player position.
     */
    private final Runnable mStartSeekRunnable = new Runnable() {
        @Override
        public void run() {
            // With no player the long press does nothing and mSeeking stays false, so the click
            // that follows is handled as a normal click.
            if (mPlaybackService == null || mPlaybackService.getMediaPlayer() == null) {
                log.d("No player to seek");
                return;
            }
            log.d("Start seeking " + (mSeekDirection > 0 ? "forward" : "back"));
            mSeeking = true;
            // Removed before the first step, so that a pending refresh cannot overwrite the sought
            // position while the button is held.
            mHandler.removeCallbacks(mUpdatePosition);
            // The first step starts from the player's position; later steps build on
            // mSeekPosition.
            mSeekPosition = mPlaybackService.getCurrentPlayerPosition();
            // Called directly instead of posted, so the first step is not delayed by
            // SEEK_INTERVAL.
            mSeekRunnable.run();
        }
    };

    /**
     * One seek step, kept within 0..duration; it posts itself again until the button is released.
     */
    private final Runnable mSeekRunnable = new Runnable() {
        @Override
        public void run() {
            // The activity check ends the self-posting loop once the screen is closing, even if no
            // ACTION_UP arrives.
            if (mPlaybackService == null || mActivity == null || mActivity.isFinishing()) {
                return;
            }
            Player player = mPlaybackService.getMediaPlayer();
            if (player == null) {
                return;
            }
            // For example, at 1000 ms holding previous gives -2000, which becomes 0. Near the end,
            // holding next stops at the duration and keeps seeking there until release.
            mSeekPosition += mSeekDirection * SEEK_STEP;
            if (mSeekPosition < 0) {
                mSeekPosition = 0;
            } else if (mSeekPosition > player.getDuration()) {
                mSeekPosition = player.getDuration();
            }
            mPlaybackService.seekTo(mSeekPosition);
            if (mSeekEventCallback != null) {
                mSeekEventCallback.updateActionHold(mSeekPosition);
            }
            // A 3000 ms step every 200 ms moves 15 s of track for each second the button is held.
            mHandler.postDelayed(this, SEEK_INTERVAL);
        }
    };

    /**
     * Watches the touches of one button. It never consumes them, so the button still gets its
     * press state and its click.
     */
    private class SeekTouchListener implements View.OnTouchListener {
        private final int mDirection;

        SeekTouchListener(int direction) {
            mDirection = direction;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A new press cancels any earlier start or step loop, so only one direction is
                    // ever stepping.
                    mHandler.removeCallbacks(mStartSeekRunnable);
                    mHandler.removeCallbacks(mSeekRunnable);
                    mSeekDirection = mDirection;
                    // Seeking starts only after the system long-press time. A shorter tap never
                    // sets mSeeking and stays a plain click.
                    mHandler.postDelayed(mStartSeekRunnable, ViewConfiguration.getLongPressTimeout());
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mHandler.removeCallbacks(mStartSeekRunnable);
                    mHandler.removeCallbacks(mSeekRunnable);
                    if (mSeeking) {
                        // No click follows a cancel or a release off the button (the button is no
                        // longer pressed), so the flag is cleared here; otherwise the click clears
                        // it.
                        if (event.getActionMasked() == MotionEvent.ACTION_CANCEL || !v.isPressed()) {
                            mSeeking = false;
                        }
                        if (mSeekEventCallback != null) {
                            mSeekEventCallback.onActionUp();
                        }
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    }
}
