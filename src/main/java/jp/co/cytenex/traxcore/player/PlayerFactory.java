package jp.co.cytenex.traxcore.player;

import android.content.Context;

/**
 * Factory for creation of audio/video players.
 */
public class PlayerFactory {

    /**
     * Global and replaceable via setPlayerFactory; every create call uses whichever factory is set
     * at that moment.
     */
    private static PlayerFactory instance = new PlayerFactory();

    /**
     * Create a player for audio files.
     *
     * @param context Android context
     * @return new audio player for playing audio files.
     */
    public static Player createAudioPlayer(final Context context) {
        return instance.newAudioPlayer(context);
    }

    /**
     * Create a player for video files.
     *
     * @param context Android context
     * @return new player for playing video files.
     */
    public static Player createVideoPlayer(final Context context) {
        return instance.newVideoPlayer(context);
    }

    /**
     * Set a custom Player factory.
     * If this method is not called, a default Player implementation will be used.
     *
     * @param factory a Player factory
     */
    public static void setPlayerFactory(PlayerFactory factory) {
        // Affects only players created afterwards; existing players stay as they are.
        instance = factory;
    }

    protected Player newAudioPlayer(final Context context) {
        return new AndroidMediaPlayer(context);
    }

    /**
     * Returns the same player type as for audio; subclasses may override either one.
     */
    protected Player newVideoPlayer(final Context context) {
        return new AndroidMediaPlayer(context);
    }
}
