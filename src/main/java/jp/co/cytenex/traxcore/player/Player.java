package jp.co.cytenex.traxcore.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Player interface defines common API for music player provided by application.
 */
public interface Player {

    /**
     * States of the player lifecycle.
     */
    public enum PlayerState {
        /**
         * Paused by the user, as opposed to TRANSIENTLY_PAUSED.
         */
        PAUSED,
        /**
         * Paused for an outside reason such as a call; isPaused() counts it as paused too.
         */
        TRANSIENTLY_PAUSED,
        /**
         * Stopped state.
         */
        STOPPED,
        /**
         * Playing state.
         */
        PLAYING,
        /**
         * Preparing state.
         */
        PREPARING,
        /**
         * Ready to go state. Was prepared but not yet started.
         */
        PREPARED;

        /**
         * Shortcut method for checking if is it any of his paused state.
         *
         * @return true if any pause state.
         */
        public boolean isPaused() {
            return this == PAUSED || this == TRANSIENTLY_PAUSED;
        }

        /**
         * Shortcut method for checking if is it playing state.
         *
         * @return true if playing state
         */
        public boolean isPlaying() {
            return this == PLAYING;
        }

        /**
         * Shortcut method for checking if is it transiently paused state.
         *
         * @return true if transiently paused state.
         */
        public boolean isTransientlyPaused() {
            return this == TRANSIENTLY_PAUSED;
        }

        /**
         * Returns the constant names, matching name(); "unknown" is unreachable while every
         * constant has a case.
         */
        @Override
        public String toString() {
            switch (this) {
                case PAUSED:
                    return "PAUSED";
                case TRANSIENTLY_PAUSED:
                    return "TRANSIENTLY_PAUSED";
                case STOPPED:
                    return "STOPPED";
                case PLAYING:
                    return "PLAYING";
                case PREPARING:
                    return "PREPARING";
                case PREPARED:
                    return "PREPARED";
            }
            return "unknown";
        }
    }

    /**
     * Listener for events of the Player.
     */
    public interface MediaPlayerListener {

        /**
         * Asynchronous playback has started.
         */
        public void asyncPlaybackStart();
    }

    /**
     * Getter for the context of the player.
     */
    public Context getContext();

    /**
     * Getter for the current state.
     *
     * @return current state.
     */
    public PlayerState getState();

    /**
     * Check if the player works asynchronously.
     */
    public boolean isAsync();

    /**
     * Check if this player is paused for any reason.
     *
     * @return true if any pause state is under this method call.
     * @see #isTransientlyPaused()
     */
    public boolean isPaused();

    /**
     * Check if this player is playing.
     *
     * @return true if current state is playing.
     */
    public boolean isPlaying();

    /**
     * Check if this player is transiently paused.
     *
     * @return true if current state is transiently paused.
     */
    public boolean isTransientlyPaused();

    /**
     * Check if the video display is prepared.
     *
     * @return true if display is prepared, false either otherwise.
     */
    public boolean isVideoDisplayPrepared();

    /**
     * Pause active playback.
     */
    public void pause();

    /**
     * Pause playback for a short time period, e.g. during a phone call.
     */
    public void pauseTransiently();

    /**
     * Plays the data source as described by the indicated path.
     *
     * @param path path to a file.
     */
    public void play(String path);

    /**
     * Plays the data source as described by the indicated path from the given position.
     *
     * @param path     path to a file.
     * @param position position in the play file to play.
     */
    public void play(String path, int position);

    /**
     * Plays the data source as described by the indicated path from the given position.
     *
     * @param path    path to a file.
     * @param seconds position in the play file to start.
     * @param video   play video or not
     */
    public void play(String path, int seconds, boolean video);

    /**
     * Plays the data source as described by the indicated path asynchronously.
     *
     * @param path file source.
     */
    public void playAsync(String path);

    /**
     * Plays the data source as described by the indicated path asynchronously.
     *
     * @param path     file source.
     * @param position position in file to start playing.
     */
    public void playAsync(String path, int position);

    /**
     * Begin playback.
     */
    public void playPrepared();

    /**
     * Begin playback.
     *
     * @param position position in the track for playback
     */
    public void playPrepared(int position);

    /**
     * Plays the video as described by the indicated path.
     *
     * @param path    path to a file.
     * @param seconds position in the play file to start.
     */
    public void playVideo(String path, int seconds);

    /**
     * Prepare the player for playback.
     */
    public void prepare() throws IOException;

    /**
     * Initializes the data source as described by the indicated path and prepares it for playing.
     *
     * @param path path to a file.
     */
    public void prepare(String path);

    /**
     * Release player and its resources.
     */
    public void release();

    /**
     * Seeks to specified time position.
     *
     * @param seconds the offset from the start to seek to
     */
    public void seekTo(int seconds);

    /**
     * Set the audio stream type.
     *
     * @param streamType the audio stream type
     */
    public void setAudioStreamType(int streamType);

    /**
     * Set the data source.
     *
     * @param path path to media file
     */
    public void setDataSource(String path) throws IOException;

    /**
     * Set the output SurfaceHolder.
     *
     * @param sh passed in SurfaceHolder instance.
     */
    public void setDisplay(SurfaceHolder sh);

    /**
     * Set listener for response events which comes from the current player.
     *
     * @param mediaPlayerListener callback handler for response events.
     */
    public void setMediaPlayerListener(MediaPlayerListener mediaPlayerListener);

    /**
     * Set the volume of the player to mute and normal mode.
     *
     * @param isMute mute volume that's it.
     */
    public void setMuteVolume(boolean isMute);

    /**
     * Set the next player for switching between them during playback.
     *
     * @param nextPlayer next player for switching.
     */
    public void setNextMediaPlayer(Player nextPlayer);

    /**
     * Set volume of player to normal.
     */
    public void setNormalVolume();

    /**
     * Register a callback to be invoked when the end of a media file is reached.
     *
     * @param listener the callback that will be notified
     */
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener);

    /**
     * Register a callback to be invoked when an error has happened during an asynchronous operation.
     *
     * @param listener the callback that will be notified.
     */
    public void setOnErrorListener(MediaPlayer.OnErrorListener listener);

    /**
     * Register a callback to be invoked when an info/warning is available.
     *
     * @param listener the callback that will be notified
     */
    public void setOnInfoListener(MediaPlayer.OnInfoListener listener);

    /**
     * Register a callback to be invoked when the media file is loaded and ready to go.
     *
     * @param listener the callback that will be notified
     */
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener);

    /**
     * Register a callback to be invoked when the video size is known or updated.
     *
     * @param listener the callback that will be notified
     */
    public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener);

    /**
     * Temporarily set the volume of the player to a quieter level.
     */
    public void setQuietVolume();

    /**
     * Control the action of the screen of the device.
     *
     * @param screenOnWhilePlaying true if display should be on, false otherwise!
     */
    public void setScreenOnWhilePlaying(boolean screenOnWhilePlaying);

    /**
     * Set the volume coefficient of the player.
     *
     * @param volume volume coefficient.
     */
    public void setVolumeCoefficient(float volume);

    /**
     * Start playback.
     */
    public void start();

    /**
     * Stop playback.
     */
    public void stop();

    /**
     * Stop playback and release.
     */
    public void stopAndRelease();

    /**
     * Check whether the player can be stopped.
     */
    public boolean canBeStopped();

    /**
     * Returns the current offset into the media file.
     *
     * @return current position
     */
    public int getCurrentPosition();

    /**
     * Returns the total duration of media (length of the playback file).
     *
     * @return duration of media.
     */
    public int getDuration();

    /**
     * Returns the height of the video.
     *
     * @return the height of the video.
     */
    public int getVideoHeight();

    /**
     * Returns the width of the video.
     *
     * @return the width of the video.
     */
    public int getVideoWidth();

}
