package jp.co.cytenex.traxcore.player.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import jp.co.cytenex.traxcore.ui.BaseActivity;

/**
 * Playback broadcast receiver with some additional filters and methods to control MiniPlayer player buttons and display
 */
public abstract class MiniPlayerBroadcastReceiver extends SimplePlayingBroadcastReceiver {


	/**
	 * Broadcast action asking the track list to update its model.
	 */
	public static final String UPDATE_TRACKLIST_MODEL = "jp.co.cytenex.traxcore.miniplayer.UPDATE_TRACKLIST_MODEL";

	public MiniPlayerBroadcastReceiver(BaseActivity activity) {
		super(activity);
	}


	@Override
	public IntentFilter getFilter() {
		final IntentFilter filter = new IntentFilter();
		// Mini player listens for service teardown, track list loading and its own model-update
		// action in addition to the shared playback actions.
		filter.addAction("jp.co.cytenex.traxcore.player.PlaybackService.PLAYBACK_STATE_CHANGE_ACTION");
		filter.addAction("jp.co.cytenex.traxcore.player.PlaybackService.NEXT_TRACK_START_ACTION");
		filter.addAction("jp.co.cytenex.traxcore.player.PlaybackService.PREVIOUS_TRACK_START_ACTION");
		filter.addAction("jp.co.cytenex.traxcore.player.PlaybackService.LAST_SONG_PLAYED_ACTION");
		filter.addAction("jp.co.cytenex.traxcore.player.PlaybackService.PLAYBACK_DESTROYED");
		filter.addAction("jp.co.cytenex.traxcore.player.PlaybackService.TRACK_LIST_SAVED");
		filter.addAction(UPDATE_TRACKLIST_MODEL);
		filter.addAction("jp.co.cytenex.traxcore.player.PlaybackService.TRACK_LIST_LOADING");

		return filter;
	}


	/**
	 * This is called when no next track was determined.
	 */
	@Override
	public void onNoNextTrackAction() {
	}


	/**
	 * This is called when no previous track was determined.
	 */
	@Override
	public void onNoPreviousTrackAction() {
	}


	@Override
	public void onReceive(Context context, Intent intent) {
		// The base class handles the shared actions first and sets the action field this method
		// branches on.
		super.onReceive(context, intent);

		// Actions outside these two are left to the base class alone.
		if (UPDATE_TRACKLIST_MODEL.equals(action)) {
			updateTrackListModel();

		} else if ("jp.co.cytenex.traxcore.player.PlaybackService.TRACK_LIST_LOADING".equals(action)) {
			onTrackListLoading();
		}

	}


	/**
	 * This is called when the track has changed
	 */
	@Override
	public void onTrackChangedAction() {

	}


	/**
	 * This is called when the track list loading broadcast is received
	 */
	public void onTrackListLoading() {

	}


	/**
	 * This is called when the track list saved broadcast is received
	 */
	@Override
	public void onTrackListSaved() {
	}


	/**
	 * Updates the track list model, called when the UPDATE_TRACKLIST_MODEL broadcast is received
	 */
	public void updateTrackListModel() {
	}

}
