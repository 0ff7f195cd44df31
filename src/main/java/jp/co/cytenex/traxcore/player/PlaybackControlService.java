package jp.co.cytenex.traxcore.player;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Forwards any received intent controlling the music player as a local broadcast.
 */
public class PlaybackControlService extends IntentService {

    /**
     * The name only labels the worker thread.
     */
    public PlaybackControlService() {
        super("PlaybackControl");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Rebroadcasts the intent unchanged, so its action must be one the local receivers listen
        // for.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
