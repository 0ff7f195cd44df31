/*
 * Turns system media-button broadcasts from headsets or Bluetooth kits into PlaybackService action
 * broadcasts inside the app. onReceive drops intents that are not ACTION_MEDIA_BUTTON or that
 * carry no KeyEvent. It then decides whether the event counts as a press and maps the key code to
 * one of six actions, sent through LocalBroadcastManager.
 */
package jp.co.cytenex.traxcore.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import jp.co.cytenex.traxcore.Logger;

/**
 * Media button broadcast receiver.
 * <p/>
 * Catch button events from headphones or Bluetooth kit.
 */
public class MediaButtonIntentReceiver extends BroadcastReceiver {

    private final Logger log = new Logger(MediaButtonIntentReceiver.class.getSimpleName(), true);

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
            return;
        }

        // An intent without a key event is ignored silently.
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event == null) {
            return;
        }

        log.d("Media key pressed: " + event.getKeyCode());

        // Only repeatCount decides whether the key acts. A normal press arrives as ACTION_DOWN
        // followed by ACTION_UP: DOWN sets 1 and fires, while UP leaves 0 and is ignored, so each
        // press triggers one action.
        int action = event.getAction();
        int repeatCount = 0;
        if (action == KeyEvent.ACTION_DOWN) {
            repeatCount = 1;
        } else if (action == KeyEvent.ACTION_MULTIPLE && event.getKeyCode() != KeyEvent.KEYCODE_UNKNOWN) {
            repeatCount = event.getRepeatCount();
        }

        // This is only a gate: a repeat count of 3 still sends a single broadcast.
        if (repeatCount > 0) {
            switch (event.getKeyCode()) {
                // The headset hook and all three play/pause keys map to the same toggle, so a PLAY
                // key on a playing player also toggles it.
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    LocalBroadcastManager.getInstance(context).sendBroadcast(
                            new Intent("jp.co.cytenex.traxcore.player.PlaybackService.TOGGLEPAUSE_ACTION"));
                    break;

                case KeyEvent.KEYCODE_MEDIA_STOP:
                    LocalBroadcastManager.getInstance(context).sendBroadcast(
                            new Intent("jp.co.cytenex.traxcore.player.PlaybackService.STOP_ACTION"));
                    break;

                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    LocalBroadcastManager.getInstance(context).sendBroadcast(
                            new Intent("jp.co.cytenex.traxcore.player.PlaybackService.NEXT_ACTION"));
                    break;

                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    LocalBroadcastManager.getInstance(context).sendBroadcast(
                            new Intent("jp.co.cytenex.traxcore.player.PlaybackService.PREVIOUS_ACTION"));
                    break;

                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    LocalBroadcastManager.getInstance(context).sendBroadcast(
                            new Intent("jp.co.cytenex.traxcore.player.PlaybackService.REWIND_ACTION"));
                    break;

                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    LocalBroadcastManager.getInstance(context).sendBroadcast(
                            new Intent("jp.co.cytenex.traxcore.player.PlaybackService.FASTFORWARD_ACTION"));
                    break;

                // Any other key returns without a broadcast.
                default:
                    return;
            }
        }
    }
}
