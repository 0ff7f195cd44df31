package jp.co.cytenex.traxcore.ui;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import jp.co.cytenex.traxcore.Logger;

public class BaseFragment extends Fragment {

	private static Logger log = new Logger(BaseFragment.class.getSimpleName(), true);

	/**
	 * Check if the fragment's activity is currently running.
	 *
	 * @return true if the activity is not null and not finishing
	 */
	public boolean isActivityRunning() {
		/* Proceed only if the activity is currently running */
		if (getActivity() == null || getActivity().isFinishing()) {
			log.w("Activity is null or finishing.");
			return false;
		}
		return true;
	}

	public void registerReceiverSave(BroadcastReceiver receiver, IntentFilter filter) {
		
		// getActivity() is null when the fragment is detached, so check isActivityRunning() before
		// calling this.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
	}

	protected void unregisterReceiverSave(BroadcastReceiver receiver) {
		try {
			// Any failure, including one caused by a detached fragment, is logged rather than
			// thrown.
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
		} catch (Exception e) {
			log.w("Unable to unregister receiver: " + e.getMessage());
		}
	}
}
