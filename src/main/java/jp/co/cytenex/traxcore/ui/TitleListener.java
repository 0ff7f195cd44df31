/*
 * Holds one process-wide click listener for a title view that forwards each click to whichever
 * callback was set last; getInstance creates the shared instance lazily under the class lock.
 */
package jp.co.cytenex.traxcore.ui;

import android.view.View;

import jp.co.cytenex.traxcore.Logger;

public class TitleListener implements View.OnClickListener {

	/**
	 * Callback run when the title is clicked.
	 */
	public static abstract class TitleOnClickCallback {
		public abstract void run();
	};

	TitleOnClickCallback mCallback;

	public final Logger log = new Logger(TitleListener.class.getSimpleName(), true);

	public static TitleListener mTitleListener;

	public static synchronized TitleListener getInstance() {
		if (mTitleListener == null) {
			mTitleListener = new TitleListener();
		}
		return mTitleListener;
	}

	private TitleListener() {

	}
	
	public boolean isSetCallback() {
		return mCallback != null;
	}

	@Override
	public void onClick(final View v) {
		log.d("On title click");
		// Copies the field into a local once, so a setCallback call between the null check and run
		// cannot change which callback runs.
		final TitleOnClickCallback callback = mCallback;
		if (callback != null) {
			callback.run();
		}
	}

	public void setCallback(final TitleOnClickCallback callback) {
		mCallback = callback;
	}

}
