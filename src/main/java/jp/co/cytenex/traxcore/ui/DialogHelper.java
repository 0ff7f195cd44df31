/*
 * Keeps at most one dialog open for an activity: each show call first dismisses the current dialog
 * and any pending auto-close, then shows the new one. Final dialogs finish the activity on OK and,
 * if asked, also finish it on their own after a ten-second delay. Cancelable progress dialogs
 * finish the activity when cancelled.
 */
package jp.co.cytenex.traxcore.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;

import java.util.List;

import jp.co.cytenex.backport.app.ThemableAlertDialog;
import jp.co.cytenex.traxcore.Logger;

public class DialogHelper {

	private static final long CLOSE_DELAY = 10000; // [ms]

	private final Activity mActivity;
	private Dialog mDialog;
	private final Logger log = new Logger(DialogHelper.class.getSimpleName(), true);

	public DialogHelper(Activity activity) {
		mActivity = activity;
	}

	private final Handler mHandler = new Handler();
	private final Runnable mAutoClose = new Runnable() {
		@Override
		public void run() {
			// The activity may already be finishing, because pressing OK calls finish without
			// removing this pending callback.
			if (mActivity != null && !mActivity.isFinishing()) {
				mActivity.finish();
			}
		}
	};

	public void dismiss() {
		// Drops any pending auto-close first, so a dialog shown next is never closed by an earlier
		// timer.
		mHandler.removeCallbacksAndMessages(null);
		if (mDialog != null) { 
			mDialog.dismiss();
			mDialog = null; 
		} 
	}

	public void showDialog(Dialog dialog) {
		dismiss();
		mDialog = dialog;
		mDialog.show();
	}

	public void showFinalDialog(final int messageId, boolean autoClose) {
		final String message = mActivity.getResources().getString(messageId);
		dismiss();
		mDialog = new ThemableAlertDialog.Builder(mActivity)
		.setMessage(message)
		.setCancelable(true)
		.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int whichButton) {
				mActivity.finish();
			}
		})
		.create();
		mDialog.show();
		if (autoClose) {
			mHandler.postDelayed(mAutoClose, CLOSE_DELAY);
		}
	}

	public void showFinalDialog(final int messageId, boolean autoClose,
			@SuppressWarnings("unused") List<String> items) {
		// The item list is ignored; this overload behaves the same as the two-argument one.
		showFinalDialog(messageId, autoClose);
	}

	public void showProgressDialog(final int messageId, boolean cancelable) {
		final String message = mActivity.getResources().getString(messageId);
		log.d("Show progress dialog: " + message);
		dismiss();
		if (cancelable) {
			mDialog = ProgressDialog.show(mActivity, "", message, true, true, new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog) {
					mActivity.finish();
				}
			});
		} else {
			mDialog = ProgressDialog.show(mActivity, "", message, true);
		}
	}

}
