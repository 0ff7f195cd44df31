/*
 * Subscribes a playback receiver to the service broadcasts about the current track: state changes,
 * last song played, next or previous track start, no next or previous track, and track list saved.
 * Subclasses still supply the behaviour; only the set of matched actions is fixed here.
 */
package jp.co.cytenex.traxcore.player.utils;

import android.content.IntentFilter;

import jp.co.cytenex.traxcore.ui.BaseActivity;

/**
 * Receives playback service broadcasts about the actual track and its state changes.
 */
public abstract class ActualTrackBroadcastReceiver extends SimplePlayingBroadcastReceiver {


    public ActualTrackBroadcastReceiver(BaseActivity activity) {
        super(activity);
    }


    @Override
    public IntentFilter getFilter() {
        final IntentFilter filter = new IntentFilter();
        // Each action string must equal the service's broadcast action exactly, or that broadcast
        // is not matched by this filter.
        filter.addAction("jp.co.cytenex.traxcore.player.PlaybackService.PLAYBACK_STATE_CHANGE_ACTION");
        filter.addAction("jp.co.cytenex.traxcore.player.PlaybackService.LAST_SONG_PLAYED_ACTION");
        filter.addAction("jp.co.cytenex.traxcore.player.PlaybackService.NEXT_TRACK_START_ACTION");
        filter.addAction("jp.co.cytenex.traxcore.player.PlaybackService.PREVIOUS_TRACK_START_ACTION");
        filter.addAction("jp.co.cytenex.traxcore.player.PlaybackService.NO_NEXT_TRACK_ACTION");
        filter.addAction("jp.co.cytenex.traxcore.player.PlaybackService.NO_PREVIOUS_TRACK_ACTION");
        filter.addAction("jp.co.cytenex.traxcore.player.PlaybackService.TRACK_LIST_SAVED");

        return filter;
    }

}
