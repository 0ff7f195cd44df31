package jp.co.cytenex.traxcore.player;

import android.content.Context;
import android.content.SharedPreferences;

import jp.co.cytenex.traxcore.Logger;

/**
 * Keeps process-wide player flags in static fields backed by a private preferences file.
 */
public class PlayerStateInformator {
    private static final String PREF_FILE = "jp.co.cytenex.traxcore.player.PlayerStateInformator";
    private static final String IS_PLAYING = "is_playing";

    public static boolean mIsInformatorInit = false;
    public static boolean mPlaying = false;
    public static boolean mVideo = false;

    private static SharedPreferences mPrefs;

    private static final Logger log = new Logger(PlayerStateInformator.class.getSimpleName(), true);

    /**
     * Check if helper has been initialized or not
     * @param context
     */
    public static void checkInit(Context context) {
        // With a null context nothing is set up, and mPrefs may then stay null.
        if ( context == null )
            return;

        if(!mIsInformatorInit){

            // Uses the application context when available so the TrackListModel does not hold an
            // activity.
            Context appContext = context.getApplicationContext() == null ? context : context.getApplicationContext();

            TrackListModel trackListModel = new TrackListModel(appContext);
            Track currentTrack = trackListModel.getCurrentTrack();

            if (currentTrack != null) {
                PlayerStateInformator.setVideo(currentTrack.isVideo());
                log.d("Current track (" + currentTrack.getClass().getSimpleName() + ") is video? " + currentTrack.isVideo());
            } else {
                log.w("No track si set as current!");
            }

            // Set only on the first initialisation; mIsInformatorInit then stops later calls from
            // repeating the track lookup.
            mPrefs = context.getSharedPreferences(PREF_FILE,
                    Context.MODE_PRIVATE);

            mIsInformatorInit = true;
        }
    }

    /**
     * Is player playing or paused OR a paused caused by external reasons?
     * @param context
     * @return true if still player is not stopped or destroyed
     */
    public synchronized static boolean isPlayingOrPaused(Context context) {
        checkInit(context);
        // Reads only the in-memory flag; the stored preference is written but not read back here.
        return mPlaying;
    }

    /**
     * Is the current track a video file
     * @param context
     * @return true if video, false otherwise.
     */
    public static boolean isVideo(Context context){
        checkInit(context);
        return mVideo;
    }

    /**
     * Store whether the player is playing or paused
     * @param context
     * @param val
     */
    public static synchronized void setPlayingOrPaused(Context context, boolean val) {
        // If checkInit returned early on a null context, mPrefs stays null and the edit below
        // throws.
        if(mPrefs == null )
            checkInit(context);

        setPlayingOrPaused(val);
    }

    private synchronized static void setPlayingOrPaused(boolean val){
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(IS_PLAYING, val);
        // Saves the flag synchronously before updating the in-memory copy.
        editor.commit();
        mPlaying = val;
    }

    /**
     * Save the played track is a video or audio?
     * @param context
     * @param val
     */
    public static synchronized void setVideo(Context context,boolean val) {
        checkInit(context);
        setVideo(val);
    }

    private static synchronized void setVideo(boolean val){
        // Only the memory copy changes; the video flag is not persisted.
        mVideo = val;
    }
}
