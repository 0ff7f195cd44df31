package jp.co.cytenex.traxcore.player.utils;

import android.widget.ImageButton;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.player.Player;
import jp.co.cytenex.traxcore.ui.BaseActivity;

/**
 * Extends broadcast receiver by some additional methods to work with NowPlayingActivity
 */
public abstract class NowPlayingBroadcastReceiver extends SimplePlayingBroadcastReceiver {


	private final Logger log = new Logger(NowPlayingBroadcastReceiver.class.getSimpleName(), true);
	private final ImageButton mPlayButton, mPauseButton;


	/**
	 * C'tor
	 *
	 * @param activity, needed for finish() after the last song was played
	 * @param mPlayButton
	 * @param mPauseButton
	 */
	public NowPlayingBroadcastReceiver(BaseActivity activity, ImageButton mPlayButton, ImageButton mPauseButton) {
		super(activity);

		this.mPlayButton = mPlayButton;
		this.mPauseButton = mPauseButton;
	}


	@Override
	public void onLastSongPlayedAction() {
		// The subclass hook runs before finish() so it can still use the activity.
		onLastSongPlayedActionPreFinishAcivity();

		getActivity().finish();
	}


	public abstract void onLastSongPlayedActionPreFinishAcivity();


	@Override
	public void onNextTrackStartAction() {
		onNextTrackStartActionAfterActivityChanged();

	}


	public abstract void onNextTrackStartActionAfterActivityChanged();


	abstract void onPlayerPauseAction();


	abstract void onPlayerPlayAction();


	@Override
	public void onPreviousTrackStartAction() {
		onPreviousTrackStartActionAfterActivityChanged();

	}


	public abstract void onPreviousTrackStartActionAfterActivityChanged();


	@Override
	public void onStateChangeAction(Player.PlayerState state, boolean recentlySelectedNextOrPreviousTrack, boolean lastSongPlayed) {
		// A track change is reported before the play/pause state so the UI shows the new track
		// first.
		if (recentlySelectedNextOrPreviousTrack) {
			onTrackChangedAction();
		}
		// A null state changes neither the buttons nor the hooks.
		if (state != null) {
			// While playing, the pause button is shown and the pause hook fires; stopped or paused
			// state shows play and fires the play hook.
			if (state.isPlaying()) {
				// Set PAUSE button visible if player state is playing
				PlayerViewHelper.setPlayPauseButtonVisibility(mPlayButton, mPauseButton, true);
				onPlayerPauseAction();
			} else {
				// Set PLAY button visible if player state is stop or pause
				PlayerViewHelper.setPlayPauseButtonVisibility(mPlayButton, mPauseButton, false);
				onPlayerPlayAction();
			}
		}

	}

}
