package jp.co.cytenex.traxcore.ui;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

/**
 * A context that registers receivers for the app's local broadcasts; unregistering a receiver that
 * is not registered must not throw.
 */
public interface SaveBroadcastContext {

    /**
     * Pairs with unregisterReceiverSave; the receiver gets only broadcasts sent within the app.
     */
    void registerReceiverSave(BroadcastReceiver receiver, IntentFilter filter);

    void unregisterReceiverSave(BroadcastReceiver receiver);
}
