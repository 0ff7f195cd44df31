/*
 * Turns local playback broadcasts into calls on a subclass. onReceive stores the intent's action
 * and the intent itself, then asks onReceiveStart whether to go on. It then matches the action
 * against a fixed list of action strings and calls the matching hook, passing any extras it reads.
 * Abstract hooks must be implemented; the others do nothing unless overridden. registerReceiver
 * hands this receiver and the filter from getFilter to the owning activity, and unregisterReceiver
 * removes it the same way, so the two calls are meant to be paired.
 */
package jp.co.cytenex.traxcore.player.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.player.Player;
import jp.co.cytenex.traxcore.ui.BaseActivity;

/**
 * 再生情報を受け取るレシーバークラス。
 */
public abstract class SimplePlayingBroadcastReceiver extends BroadcastReceiver {

    private final Logger log = new Logger(NowPlayingBroadcastReceiver.class.getSimpleName(), true);

    /**
     * Activity that does the registering and unregistering; it is set once in the constructor and
     * never replaced here.
     */
    protected BaseActivity mActivity;

    private void unregisterReceiver(Intent intent, BroadcastReceiver receiver) {
        mActivity.unregisterReceiverSave(receiver);
    }

    /**
     * Action and intent of the most recent broadcast. They are stored before onReceiveStart runs
     * so that the gate and every hook can read them, and they keep the last values after dispatch.
     */
    protected String action;
    protected Intent intent;

    public SimplePlayingBroadcastReceiver(BaseActivity activity) {
        mActivity = activity;
    }

    public BaseActivity getActivity() {
        return mActivity;
    }

    public abstract void onNextTrackStartAction();

    public abstract void onPreviousTrackStartAction();

    public abstract void onLastSongPlayedAction();

    public abstract void onTrackChangedAction();

    public abstract void onPlaybackDestroyed();

    public abstract void onNoNextTrackAction();

    public abstract void onNoPreviousTrackAction();

    public abstract void onStateChangeAction(Player.PlayerState state, boolean trackChanged, boolean videoState);

    /**
     * Gate called for every broadcast after action and intent are stored; returning false skips
     * all dispatch for that broadcast. The default lets everything through.
     */
    public boolean onReceiveStart() {
        return true;
    }

    /**
     * Optional hooks with empty defaults, unlike the abstract ones above.
     */
    public void onTrackListSaved() {}

    public void onUnsupportedFormat() {}

    public void onPlayFileError(String message) {}

    @Override
    public void onReceive(Context context, Intent intent) {
        log.d("Intent command received");
        action = intent.getAction();

        log.d("Intent action: " + action);
        this.intent = intent;

        if (!onReceiveStart()) {
            return;
        }

        // 最後の曲、次の曲があるかないかについて
        if ("jp.co.cytenex.traxcore.player.PlaybackService.NO_NEXT_TRACK_ACTION".equals(action)) {
            onNoNextTrackAction();
        } else if ("jp.co.cytenex.traxcore.player.PlaybackService.NO_PREVIOUS_TRACK_ACTION".equals(action)) {
            onNoPreviousTrackAction();
        } else if ("jp.co.cytenex.traxcore.player.PlaybackService.PLAYBACK_STATE_CHANGE_ACTION".equals(action)) {
            // 再生、停止の状態変更。
            boolean trackChanged = intent.getBooleanExtra("track_changed", false);
            // Both flags default to false when the extra is absent, and playing is null if the
            // sender left it out, so onStateChangeAction must accept a null state.
            boolean isVideo = intent.getBooleanExtra("is_video", false);
            Player.PlayerState playing = (Player.PlayerState) intent.getSerializableExtra("playing");
            onStateChangeAction(playing, trackChanged, isVideo);
        } else if ("jp.co.cytenex.traxcore.player.PlaybackService.TRACK_LIST_SAVED".equals(action)) {
        // トラックリストの保存
            onTrackListSaved();
        } else if ("jp.co.cytenex.traxcore.player.PlaybackService.LAST_SONG_PLAYED_ACTION".equals(action)) {
        // ラストソング
            onLastSongPlayedAction();
        } else if ("jp.co.cytenex.traxcore.player.PlaybackService.NEXT_TRACK_START_ACTION".equals(action)) {
        // トラックの変更
            onNextTrackStartAction();
        } else if ("jp.co.cytenex.traxcore.player.PlaybackService.PREVIOUS_TRACK_START_ACTION".equals(action)) {
            onPreviousTrackStartAction();
        } else if ("jp.co.cytenex.traxcore.player.PlaybackService.PLAYBACK_DESTROYED".equals(action)) {
        // 再生サービスの破棄
            onPlaybackDestroyed();
        } else if ("jp.co.cytenex.traxcore.player.PlaybackService.UNSUPPORTED_FORMAT".equals(action)) {
        // サポートされていないフォーマット
            onUnsupportedFormat();
        } else if ("jp.co.cytenex.traxcore.player.PlaybackService.PLAY_FILE_ERROR_ACTION".equals(action)) {
            // ファイルエラーの時。
            String error = intent.getStringExtra("play_error_msg");
            // The message is null when the intent carries no play_error_msg extra.
            onPlayFileError(error);
        }
    }

    private void registerReceiver(BroadcastReceiver receiver) {
        mActivity.registerReceiverSave(receiver, getFilter());
    }

    public void registerReceiver() {
        registerReceiver(this);
    }

    public void unregisterReceiver() {
        // The private helper ignores its intent argument, so null is passed.
        unregisterReceiver(null, this);
    }

    /**
     * Builds a fresh filter on each call and is what registerReceiver uses; a subclass can
     * override it to change which actions reach onReceive.
     */
    public IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("jp.co.cytenex.traxcore.player.PlaybackService.PLAYBACK_STATE_CHANGE_ACTION");
        filter.addAction("jp.co.cytenex.traxcore.player.PlaybackService.LAST_SONG_PLAYED_ACTION");
        filter.addAction("jp.co.cytenex.traxcore.player.PlaybackService.NEXT_TRACK_START_ACTION");
        filter.addAction("jp.co.cytenex.traxcore.player.PlaybackService.PREVIOUS_TRACK_START_ACTION");
        filter.addAction("jp.co.cytenex.traxcore.player.PlaybackService.NO_NEXT_TRACK_ACTION");
        filter.addAction("jp.co.cytenex.traxcore.player.PlaybackService.NO_PREVIOUS_TRACK_ACTION");
        filter.addAction("jp.co.cytenex.traxcore.player.PlaybackService.UNSUPPORTED_FORMAT");
        filter.addAction("jp.co.cytenex.traxcore.player.PlaybackService.PLAY_FILE_ERROR_ACTION");
        return filter;
    }
}
