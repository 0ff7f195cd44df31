package jp.co.cytenex.traxcore.ui;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import jp.co.cytenex.traxcore.Logger;

/**
 * Service counterpart of BaseActivity: registerReceiverSave for the app's local broadcasts and
 * registerGlobalReceiverSave for system broadcasts. Unregistering a receiver that is not
 * registered only logs a warning.
 */
public abstract class BaseService extends Service implements SaveBroadcastContext {

	private static Logger log = new Logger(BaseService.class.getSimpleName(), true);

	@Override
	public void registerReceiverSave(BroadcastReceiver receiver, IntentFilter filter) {
		// Only broadcasts sent through LocalBroadcastManager within this process reach the
		// receiver.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
	}

	@Override
	public void unregisterReceiverSave(BroadcastReceiver receiver) {
		// Any failure is logged and swallowed, as SaveBroadcastContext requires.
		try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		} catch (Exception e) {
			log.w("Unable to unregister receiver: " + e.getMessage());
		}
	}

	public void registerGlobalReceiverSave(BroadcastReceiver receiver, IntentFilter filter) {
		// A context registration for system broadcasts; it must be undone with
		// unregisterGlobalReceiverSave before the service is destroyed.
		registerReceiver(receiver, filter);
	}

	public void unregisterGlobalReceiverSave(BroadcastReceiver receiver) {
		try {
			// Context.unregisterReceiver throws IllegalArgumentException for a receiver that is
			// not registered; here that is only logged.
			unregisterReceiver(receiver);
		} catch (Exception e) {
			log.w("Unable to unregister global receiver: " + e.getMessage());
		}
	}
}
