package jp.co.cytenex.traxcore.ui;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import jp.co.cytenex.traxcore.Logger;

public class BaseActivity extends FragmentActivity implements SaveBroadcastContext{

	private static Logger log = new Logger(BaseActivity.class.getSimpleName(), true);

	/**
	 * The last view passed to setContentView(View), which replaceContentView later moves into the
	 * new container.
	 */
	private View mContentView;

	/**
	 * Broadcast action sent when the application goes to the background
	 */
	public static final String APP_GO_TO_BACKGROUND = "jp.co.cytenex.traxcore.APP_GOES_TO_BACKGROUND";

	/**
	 * Broadcast action sent when the application goes to the foreground
	 */
	public static final String APP_GO_TO_FOREGROUND = "jp.co.cytenex.traxcore.APP_GOES_TO_FOREGROUND";

	@Override
	public void registerReceiverSave(BroadcastReceiver receiver, IntentFilter filter) {
		
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
	}

	/**
	 * Sets the given view as content view and adds the previously saved content view
	 * into the container with the given id
	 */
	public void replaceContentView(View view, int containerId) {
		/* Sets the content view */
		super.setContentView(view);

		/* Gets the container and adds the saved content view to it */
		ViewGroup container = (ViewGroup) view.findViewById(containerId);

		// Nothing is added when the id is missing from the new view or no content view was saved
		// before.
		if (container != null && mContentView != null) {
			container.addView(mContentView);
		}
	}

	@Override
	public void setContentView(View view) {
		/* Remembers the content view */
		mContentView = view;
		super.setContentView(view);
	}

	@Override
	public void unregisterReceiverSave(BroadcastReceiver receiver) {
		// Unregistering a receiver that was never registered only logs a warning, so calling this
		// twice is harmless.
		try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		} catch (Exception e) {
			log.w("Unable to unregister receiver: " + e.getMessage());
		}
	}
}
