/*
 * Announces playback events as broadcasts delivered only inside the app process through
 * LocalBroadcastManager. Each static method logs the event, builds an Intent whose action string
 * lives in the PlaybackService namespace, attaches extras where needed and sends it. The class
 * keeps no state apart from its logger, so the methods can be called in any order from any code
 * holding a Context.
 */
package jp.co.cytenex.traxcore.player;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import jp.co.cytenex.traxcore.Logger;

/**
 * Broadcast message sender utility class.
 */
public class BroadcastSender {
    /**
     * Channel id given both to the logger's channel array and to every logger.d call below.
     */
    private static final int LOG_1 = 1;
    /**
     * TAG is read once, when the static logger is initialised just after it, so reassigning it
     * later would not change the logger's tag.
     */
    private static String TAG = "BroadcastSender";
    private static final Logger logger = new Logger(TAG, true, new int[]{LOG_1});

    public static void sendLastSongPlayedAction(Context context) {
        logger.d(LOG_1, "SEND LAST_SONG_PLAYED_ACTION");
        Intent intent = new Intent("jp.co.cytenex.traxcore.player.PlaybackService.LAST_SONG_PLAYED_ACTION");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Receivers read the boolean extra "is_video" to tell whether the track that is starting is a
     * video.
     */
    public static void sendNextTrackStartAction(Context context, boolean isVideo) {
        logger.d(LOG_1, "SEND NEXT_TRACK_START_ACTION is video ?" + isVideo);
        Intent intent = new Intent("jp.co.cytenex.traxcore.player.PlaybackService.NEXT_TRACK_START_ACTION");
        intent.putExtra("is_video", isVideo);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendNoNextTrackAction(Context context) {
        logger.d(LOG_1, "SEND NO_NEXT_TRACK_ACTION");
        Intent intent = new Intent("jp.co.cytenex.traxcore.player.PlaybackService.NO_NEXT_TRACK_ACTION");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendNoPreviousTrackAction(Context context) {
        logger.d(LOG_1, "SEND NO_PREVIOUS_TRACK_ACTION");
        Intent intent = new Intent("jp.co.cytenex.traxcore.player.PlaybackService.NO_PREVIOUS_TRACK_ACTION");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The message travels under "play_error_msg"; a null errMsg reaches receivers as a null
     * string.
     */
    public static void sendPlayFileError(Context context, String errMsg) {
        logger.d(LOG_1, "SEND PLAY FILE ERROR");
        Intent intent = new Intent("jp.co.cytenex.traxcore.player.PlaybackService.PLAY_FILE_ERROR_ACTION");
        intent.putExtra("play_error_msg", errMsg);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendPlaybackDestroyed(Context context) {
        logger.d(LOG_1, "SEND PLAYBACK_DESTROYED");
        Intent intent = new Intent("jp.co.cytenex.traxcore.player.PlaybackService.PLAYBACK_DESTROYED");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Carries the same "is_video" extra as sendNextTrackStartAction, though the log line leaves
     * the flag out.
     */
    public static void sendPreviousTrackStartAction(Context context, boolean isVideo) {
        logger.d(LOG_1, "SEND PREVIOUS_TRACK_START_ACTION");
        Intent intent = new Intent("jp.co.cytenex.traxcore.player.PlaybackService.PREVIOUS_TRACK_START_ACTION");
        intent.putExtra("is_video", isVideo);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The enum state is stored as a Serializable under the key "playing", so receivers must read
     * it with getSerializableExtra and cast it back to Player.PlayerState; it carries the whole
     * state, not just a playing flag.
     */
    public static void sendStateChangeAction(Context context, Player.PlayerState state,
                                             boolean trackChange, boolean isVideo) {
        logger.d(LOG_1, "SEND STATE_CHANGE_ACTION");
        Intent intent = new Intent("jp.co.cytenex.traxcore.player.PlaybackService.PLAYBACK_STATE_CHANGE_ACTION");
        intent.putExtra("playing", state);
        intent.putExtra("track_changed", trackChange);
        intent.putExtra("is_video", isVideo);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendTrackListLoading(Context context) {
        logger.d(LOG_1, "SEND TRACKLIST LOADING");
        Intent intent = new Intent("jp.co.cytenex.traxcore.player.PlaybackService.TRACK_LIST_LOADING");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendUnsupportedFormat(Context context) {
        logger.d(LOG_1, "SEND UNSUPPORTED_FORMAT");
        Intent intent = new Intent("jp.co.cytenex.traxcore.player.PlaybackService.UNSUPPORTED_FORMAT");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
