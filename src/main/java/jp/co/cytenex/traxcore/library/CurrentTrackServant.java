package jp.co.cytenex.traxcore.library;

import android.app.Activity;
import android.widget.BaseAdapter;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.player.Player;
import jp.co.cytenex.traxcore.player.Track;
import jp.co.cytenex.traxcore.player.TrackListModel;
import jp.co.cytenex.traxcore.player.utils.ActualTrackBroadcastReceiver;
import jp.co.cytenex.traxcore.player.utils.SimplePlayingBroadcastReceiver;
import jp.co.cytenex.traxcore.ui.BaseActivity;

/**
 * Shared by the track lists that mark the playing row: keeps the lists informed about the current
 * track of the playback service.
 */
public class CurrentTrackServant {

    /**
     * Log group the calling fragments allow for their broadcast messages.
     */
    private static final int LOG_BROADCAST = 1;

    /**
     * Called on every playback event that can move the play mark.
     */
    public interface Updater {
        void updateCurrentTrackId();
    }

    /**
     * Registers a receiver through the activity that calls the updater whenever the playing track
     * or the playback state changes. The caller unregisters the returned receiver.
     */
    public static SimplePlayingBroadcastReceiver initBroadcastReceiver(final Logger log, BaseActivity activity, final Updater updater) {
        // Each handled action only asks the updater to re-read the current track; the event
        // details are not used.
        SimplePlayingBroadcastReceiver receiver = new ActualTrackBroadcastReceiver(activity) {
            @Override
            public void onNextTrackStartAction() {
                updater.updateCurrentTrackId();
            }

            @Override
            public void onPreviousTrackStartAction() {
                updater.updateCurrentTrackId();
            }

            @Override
            public void onLastSongPlayedAction() {
                updater.updateCurrentTrackId();
            }

            @Override
            public void onTrackChangedAction() {
                updater.updateCurrentTrackId();
            }

            @Override
            public void onPlaybackDestroyed() {
                updater.updateCurrentTrackId();
            }

            // No-next and no-previous are left empty, so the rows are not redrawn for them.
            @Override
            public void onNoNextTrackAction() {
            }

            @Override
            public void onNoPreviousTrackAction() {
            }

            @Override
            public void onStateChangeAction(Player.PlayerState state, boolean trackChanged, boolean videoState) {
                log.d(LOG_BROADCAST, "onStateChangeAction " + state);
                updater.updateCurrentTrackId();
            }

            @Override
            public void onTrackListSaved() {
                updater.updateCurrentTrackId();
            }
        };
        // Registered before it is returned, so the caller must unregister it even if no event ever
        // arrives.
        receiver.registerReceiver();
        return receiver;
    }

    /**
     * Reads the current track of the saved track list and redraws the adapter's rows so the play
     * mark follows it. Returns the track's media id, or null when the track list is empty.
     */
    public static Long updateCurrentTrackId(Logger log, Activity activity, BaseAdapter adapter) {
        // Read from the saved track list on every call rather than kept in a field, so the result
        // follows whatever was last saved.
        final Track track = new TrackListModel(activity).getCurrentTrackOrNull();
        final Long currentMediaId = track != null ? track.getId() : null;
        log.d(LOG_BROADCAST, "Current media id: " + currentMediaId);

        // With no adapter yet, only the id is returned.
        if (adapter != null) {
            // All rows are redrawn because both the old and the new playing row change.
            adapter.notifyDataSetChanged();
        }
        return currentMediaId;
    }
}
