/*
 * Starts PlaybackService in two ways. Static directPlaybackStart calls send a play intent carrying
 * the data URI, while an instance binds to the service through startService and keeps that intent
 * in mServiceIntent. The private preparePlaybackService overloads reuse the stored intent to send
 * an add action, so startService must run first; before that, mServiceIntent and getServiceIntent
 * are null.
 */
package jp.co.cytenex.traxcore.player.video.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.player.PlaybackService;

public class PlaybackStartup {
    private final Logger log = new Logger(PlaybackStartup.class.getSimpleName(), true);

    private Intent mServiceIntent;
    private final Activity activity;

    public PlaybackStartup(Activity activity) {
        this.activity = activity;
    }

    public static void directPlaybackStart(Context context, Uri data) {
        Intent serviceIntent = new Intent(context, PlaybackService.class);
        // This overload adds no extras, unlike the two typed overloads below, which also send the
        // item type and the add_all flag.
        serviceIntent.setAction("jp.co.cytenex.traxcore.player.PlaybackService.PLAY_ACTION");
        serviceIntent.setData(data);
        context.startService(serviceIntent);
    }

    public static void directPlaybackStart(Context context, Uri data, MediaStore.ItemType itemType) {
       // Defaults add_all to false.
       directPlaybackStart(context, data, itemType, false);
    }

    public static void directPlaybackStart(Context context, Uri data, MediaStore.ItemType itemType, boolean addToPlaylist) {
        Intent serviceIntent = new Intent(context, PlaybackService.class);
        serviceIntent.setAction("jp.co.cytenex.traxcore.player.PlaybackService.PLAY_ACTION");
        serviceIntent.setData(data);
        serviceIntent.putExtra("add_all", addToPlaylist);
        serviceIntent.putExtra("type", itemType.get());
        context.startService(serviceIntent);
    }

    private Activity getActivity() {
        return activity;
    }
    private void preparePlaybackService(Context context, Uri data) {
        mServiceIntent.setAction("jp.co.cytenex.traxcore.player.PlaybackService.ADD_ACTION");
        mServiceIntent.setData(data);
        context.startService(mServiceIntent);
    }

    private void preparePlaybackService(Context context, String file_path) {
        mServiceIntent.setAction("jp.co.cytenex.traxcore.player.PlaybackService.ADD_ACTION");
        // The path travels as the file_path extra rather than as intent data, and the intent is
        // sent from the activity, not from the given context.
        mServiceIntent.putExtra("file_path", file_path);
        getActivity().startService(mServiceIntent);
    }

    public Intent getServiceIntent() {
        return mServiceIntent;
    }

    public void startService(ServiceConnection connection) {
        // BIND_AUTO_CREATE creates the service if it is not running; the intent is kept so the
        // preparePlaybackService overloads can reuse it.
        mServiceIntent = new Intent(getActivity(), PlaybackService.class);
        getActivity().bindService(mServiceIntent, connection, Context.BIND_AUTO_CREATE);

    }
}
