/*
 * Wraps the platform MediaPlayer as the app's Player and mirrors its lifecycle in mState, so
 * callers can query state without making calls MediaPlayer rejects in some states. play resets the
 * player, picks either a DRM-served or a plain data source, then either prepares synchronously and
 * starts, or prepares asynchronously and starts from the prepared callback. prepare(String)
 * followed by playPrepared splits those steps into two calls. Volume comes from a coefficient and
 * a mute flag, and the state-changing overrides set mState before delegating to the platform.
 */
package jp.co.cytenex.traxcore.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import jp.co.cytenex.traxcore.MediaMonkey;
import jp.co.cytenex.traxcore.StoreClient;

public class AndroidMediaPlayer extends MediaPlayer implements Player {

    /**
     * Normal volume before the coefficient is applied; see setNormalVolume.
     */
    private static final float DEFAULT_VOLUME = 0.9f;
    private static final float QUIET_VOLUME = 0.1f;
    private static final float MUTE_VOLUME = 0f;

    private final Context mContext;

    private MediaPlayerListener mListener;
    private boolean mIsMuteVolume = false;

    /**
     * Kept in step by start, stop, pause, release and the prepare callback, because the base
     * player's internal state is not exposed.
     */
    private PlayerState mState = PlayerState.STOPPED;

    private float mVolumeCoefficient = 1.0f;

    private boolean mVideoDisplayPrepared = false;
    private boolean mAsync = false;
    /**
     * Set after release, so isPlaying stops querying the released platform player.
     */
    private boolean mReleased = false;

    public AndroidMediaPlayer(final Context context) {
        mContext = context.getApplicationContext();
    }

    private void setMuteVolume() {
        setVolume(MUTE_VOLUME, MUTE_VOLUME);
    }

    @Override
    public boolean canBeStopped() {
        // Only paused or stopped players count as stoppable.
        return PlayerState.PAUSED == mState || PlayerState.STOPPED == mState;
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public int getCurrentPosition() {
        try {
            // Stopped and preparing players report position 0 without asking the platform, and an
            // IllegalStateException from any other invalid state also yields 0.
            if (PlayerState.STOPPED == mState || PlayerState.PREPARING == mState) {
                return 0;
            }
            return super.getCurrentPosition();
        } catch (final IllegalStateException stateError) {
            return 0;
        }
    }

    @Override
    public PlayerState getState() {
        return mState;
    }

    @Override
    public boolean isAsync() {
        return mAsync;
    }

    @Override
    public boolean isPaused() {
        return mState.isPaused();
    }

    @Override
    public boolean isPlaying() {
        try {
            if (PlayerState.STOPPED == mState || PlayerState.PREPARING == mState) {
                return false;
            }
            return !mReleased && super.isPlaying();
        } catch (final IllegalStateException stateError) {
            return false;
        }
    }

    @Override
    public boolean isTransientlyPaused() {
        return mState.isTransientlyPaused();
    }

    @Override
    public boolean isVideoDisplayPrepared() {
        return mVideoDisplayPrepared;
    }

    @Override
    public void pause() {
        // Applies only while the state reports playing and is ignored otherwise; pauseTransiently
        // differs only in the state it records.
        if (mState.isPlaying()) {
            mState = PlayerState.PAUSED;
            super.pause();
        }
    }

    @Override
    public void pauseTransiently() {
        if (mState.isPlaying()) {
            mState = PlayerState.TRANSIENTLY_PAUSED;
            super.pause();
        }
    }

    /**
     * Plays the given path from the beginning.
     */
    @Override
    public void play(final String path) {
        play(path, 0, false);
    }

    /**
     * Same as {@link #play(String)} with the ability to set the start position.
     *
     * @param path
     * @param initialPosition
     */
    @Override
    public void play(final String path, final int initialPosition) {
        play(path, initialPosition, false);
    }

    @Override
    public void play(final String path, final int initialPosition, final boolean async) {
        mAsync = async;
        // Any current playback is stopped and the player is reset to idle, because setDataSource
        // is only accepted from that state.
        if (isPaused() || isPlaying()) {
            stop();
        }
        reset();

        boolean drm = false;
        try {
            StoreClient storeClient = MediaMonkey.getStoreClient(mContext);
            // DRM files are fed through the data source the store client serves; other paths go
            // straight to MediaPlayer.
            if (storeClient.isDrmFile(path)) {
                drm = true;
                setDataSource(storeClient.serveDrmFile(path));
            } else {
                setDataSource(path);
            }
            if (async) {
                setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // mp is this player, so the overridden start sets mState to PLAYING before
                        // the seek, and the listener is told only after playback has begun.
                        mp.start();
                        if (initialPosition != 0) {
                            mp.seekTo(initialPosition);
                        }
                        if (mListener != null) {
                            mListener.asyncPlaybackStart();
                        }
                    }
                });
                // mState is left unchanged here until onPrepared starts playback.
                prepareAsync();
            } else {
                // Removes any listener left by an earlier async call or by prepare(String), so it
                // cannot run after this synchronous prepare.
                setOnPreparedListener(null);
                prepare();
                start();
                if (initialPosition != 0) {
                    seekTo(initialPosition);
                }
            }
        } catch (final Exception e) {
            // Any failure leaves the player marked stopped; errors on DRM files are only printed,
            // while errors on other files are also broadcast as a play-file error with the
            // exception message.
            mState = PlayerState.STOPPED;
            e.printStackTrace();
            if (!drm) {
                BroadcastSender.sendPlayFileError(mContext, e.getMessage());
            }
        }
    }

    /**
     * Same as {@link #play(String)} but playback will be started when media
     * will be prepared.
     */
    @Override
    public void playAsync(final String path) {
        play(path, 0, true);
    }

    /**
     * Same as {@link #playAsync(String)} but with ability to set the start
     * position.
     */
    @Override
    public void playAsync(final String path, final int initialPosition) {
        play(path, initialPosition, true);
    }

    /**
     * Starts prepared media from the beginning.
     */
    @Override
    public void playPrepared() {
        playPrepared(0);
    }

    /**
     * Starts prepared media from specified position.
     */
    @Override
    public void playPrepared(final int initialPosition) {
        // Valid only after prepare(String) has finished its asynchronous preparation; in any other
        // state this throws.
        if (PlayerState.PREPARED != mState) {
            throw new IllegalStateException("Player not prepared");
        }
        start();
        if (initialPosition != 0) {
            seekTo(initialPosition);
        }
    }

    /**
     * Starts the player and seeks to the given position.
     *
     * @param path {@link String}
     */
    @Override
    public void playVideo(final String path, final int initialPosition) {
        // Starts without checking mState and always seeks, even to 0.
        start();
        seekTo(initialPosition);
    }

    /**
     * The same as {@link #playAsync(String)} but without calling
     * {@link #start()}.
     */
    @Override
    public void prepare(final String path) {
        try {
            reset();
            setDataSource(path);
            // PREPARING is set only after setDataSource succeeds, so a bad path ends in STOPPED
            // through the catch; the listener moves to PREPARED without starting playback.
            mState = PlayerState.PREPARING;
            setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(final MediaPlayer mp) {
                    mState = PlayerState.PREPARED;
                }
            });
            prepareAsync();
        } catch (final Exception e) {
            mState = PlayerState.STOPPED;
            e.printStackTrace();
        }
    }

    /**
     * Releases media player and sets appropriate internal state.
     */
    @Override
    public void release() {
        // The state is set first and mReleased afterwards; from then on isPlaying returns false.
        mState = PlayerState.STOPPED;
        super.release();
        mReleased = true;
    }

    @Override
    public void seekTo(final int initialPosition) {
        // Seeks are dropped while stopped, so a start position only takes effect once the state
        // has left STOPPED.
        if (mState != PlayerState.STOPPED) {
            super.seekTo(initialPosition);
        }
    }

    @Override
    public void setDisplay(final SurfaceHolder sh) {
        super.setDisplay(sh);
        // Records that a surface is attached, for isVideoDisplayPrepared.
        mVideoDisplayPrepared = true;
    }

    /**
     * Sets listener for various actions mainly for
     * {@link MediaPlayerListener#asyncPlaybackStart()} action.
     *
     * @param listener
     */
    @Override
    public void setMediaPlayerListener(final MediaPlayerListener listener) {
        mListener = listener;
    }

    @Override
    public void setMuteVolume(final boolean isMuted) {
        mIsMuteVolume = isMuted;
        if (mIsMuteVolume) {
            setMuteVolume();
        } else {
            setNormalVolume();
        }
    }

    @Override
    public void setNextMediaPlayer(final Player next) {
        // next must be an AndroidMediaPlayer; any other Player implementation throws
        // ClassCastException.
        super.setNextMediaPlayer((AndroidMediaPlayer) next);
    }

    @Override
    public void setNormalVolume() {
        // Muting takes priority: while muted, the normal level is not applied.
        if (mIsMuteVolume) {
            return;
        }
        // For example, a coefficient of 1.0 gives 0.9, while 1.5 gives 1.35, which is capped to
        // 1.0.
        float volume = DEFAULT_VOLUME * mVolumeCoefficient;
        if (volume > 1) {
            volume = 1;
        }
        setVolume(volume, volume);
    }

    @Override
    public void setQuietVolume() {
        // Ducking applies only while playing; in other states the volume stays as it was.
        if (PlayerState.PLAYING == mState) {
            setVolume(QUIET_VOLUME, QUIET_VOLUME);
        }
    }

    /**
     * Sets {@link #mVolumeCoefficient} and applies the normal volume.
     *
     * @param coefficient
     */
    @Override
    public void setVolumeCoefficient(final float coefficient) {
        mVolumeCoefficient = coefficient;
        setNormalVolume();
    }

    /**
     * Simple start method to update {@link #mState}.
     */
    @Override
    public void start() {
        mState = PlayerState.PLAYING;
        super.start();
    }

    /**
     * Simple stop method to update {@link #mState}.
     */
    @Override
    public void stop() {
        mState = PlayerState.STOPPED;
        super.stop();
    }

    @Override
    public void stopAndRelease() {
        // Stops only when actually playing, and release follows in every case.
        if (isPlaying()) {
            stop();
        }
        release();
    }

}
