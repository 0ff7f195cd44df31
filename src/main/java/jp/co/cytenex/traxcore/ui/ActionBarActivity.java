/*
 * Base activity that hands action bar work to an ActionBarHelper and forwards lifecycle, menu,
 * key, title and content-view events to it. onCreate stores the helper in mActionBarHelper, and
 * most other methods use that field directly, so they expect onCreate to have run first. On pause,
 * stop and resume it also tracks whether the app has left or returned to the foreground. It
 * reports each change through local broadcasts: a notification refresh for the playback service
 * plus APP_GO_TO_BACKGROUND or APP_GO_TO_FOREGROUND.
 */
package jp.co.cytenex.traxcore.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.core.app.NavUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.Utils;
import jp.co.cytenex.traxcore.mdj.MdjDialog;
import jp.co.cytenex.traxcore.mdj.MdjJapaneseUtils;
import jp.co.cytenex.traxcore.widget.QuickAction;

public abstract class ActionBarActivity extends BaseActivity {

	private final Logger log = new Logger(ActionBarActivity.class.getSimpleName(), true);

	private ActionBarHelper mActionBarHelper;

	private boolean mIsBackPressed;

	private boolean mInBackground;

	/**
	 * Runs on both pause and stop, and overwrites mInBackground each time. If UIUtils says the app
	 * is in the background, it marks the app invisible and sends the two background broadcasts. A
	 * back press that leaves at most one of the app's activities in the back stack also counts as
	 * leaving, and then the refresh carries an extra asking to hide the notification at once.
	 */
	private void controlWhenAppBackground() {
		mInBackground = UIUtils.isApplicationBroughtToBackground(this);
		if (mInBackground) {
			UIUtils.setAppVisibility(false);
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("jp.co.cytenex.traxcore.player.PlaybackService.REFRESH_NOTIFICATION_ACTION"));
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BaseActivity.APP_GO_TO_BACKGROUND));
		} else {
			if (mIsBackPressed && mIsBackPressed && UIUtils.getActiviesApplicationInBackStack(this) <= 1) {
				UIUtils.setAppVisibility(false);
				Intent intent = new Intent("jp.co.cytenex.traxcore.player.PlaybackService.REFRESH_NOTIFICATION_ACTION");
				intent.putExtra("hide_notification_immediately", mIsBackPressed);
				LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
				LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BaseActivity.APP_GO_TO_BACKGROUND));
			}
		}
	}

	/**
	 * Factory method to create the correct ActionBarHelper for the platform.
	 */
	public ActionBarHelper createActionBarHelper() {
		return ActionBarHelper.createInstance(this);
	}

	/**
	 * Returns the {@link ActionBarHelper} for this activity.
	 */
	public ActionBarHelper getActionBarHelper() {
		// Created on first use, so callers that run before onCreate still get a helper, and every
		// later call returns the same instance.
		if (mActionBarHelper == null) {
			mActionBarHelper = createActionBarHelper();
		}
		return mActionBarHelper;
	}

	/**
	 * Returns a {@link android.view.MenuInflater} with this context.
	 */
	@Override
	public MenuInflater getMenuInflater() {
		// Depends on mActionBarHelper having been assigned, which happens in onCreate.
		return mActionBarHelper.getMenuInflater(super.getMenuInflater());
	}

	public boolean isInContextualMode() {
		return mActionBarHelper.isInContextualMode();
	}

	/**
	 * Navigates up to the parent activity of this task with a roll transition.
	 */
	public void navigateUp(Bundle savedInstanceState) {
		NavUtils.navigateUpFromSameTask(this);
		overridePendingTransition(R.anim.roll_right_in, R.anim.roll_right_out);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		log.e("Context item selected");
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get action bar instance
		mActionBarHelper = getActionBarHelper();

		// Video activities skip the helper's onCreate, and onRestart likewise skips leaving
		// contextual mode for them.
		if (!Utils.isVideoActivity(this)) {
			mActionBarHelper.onCreate(savedInstanceState);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		mActionBarHelper.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The results are OR-ed, so the menu is shown if either the helper or the superclass
		// returns true.
		boolean retValue = false;

		// Create the menu items
		retValue |= mActionBarHelper.onCreateOptionsMenu(menu);

		// Then let the activity add its own items
		retValue |= super.onCreateOptionsMenu(menu);

		return retValue;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The recorded back press is later read by controlWhenAppBackground. In contextual mode,
		// back only leaves that mode and the key is consumed. The menu key toggles the helper's
		// menu and is always consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mIsBackPressed = true;
			if (mActionBarHelper.isInContextualMode()) {
				switchToNormalMode();
				return true;
			}
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (mActionBarHelper.isMenuVisible()) {
				mActionBarHelper.hideMenu();
			} else {
				mActionBarHelper.showMenu();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		// Every long press is consumed, so none reaches the default key handling.
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		controlWhenAppBackground();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// The done_button leaves contextual mode when clicked, and a long press on it shows the
		// done string as a toast.
		mActionBarHelper.onPostCreate(savedInstanceState);
		ViewInitHelper.initOnClicks(this, R.id.done_button,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mActionBarHelper.isInContextualMode()) {
							switchToNormalMode();
						}
					}
				}, ViewInitHelper.getLongClickToastDisplayer(this, R.string.done));
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Switch to normal mode
		if (!Utils.isVideoActivity(this)) {
			switchToNormalMode();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MdjDialog.init(this);

		// The visibility flag means foreground broadcasts go out only on the first resume after
		// the app was marked invisible, not on each move between its activities.
		if (!UIUtils.isAppVisible()) {
			UIUtils.setAppVisibility(true);
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("jp.co.cytenex.traxcore.player.PlaybackService.REFRESH_NOTIFICATION_ACTION"));
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BaseActivity.APP_GO_TO_FOREGROUND));
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		controlWhenAppBackground();
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		// The helper gets the new title before the superclass handles it.
		mActionBarHelper.onTitleChanged(title, color);
		super.onTitleChanged(title, color);
	}

	/**
	 * Call it when we need to change the items on the menu
	 */
	public void refreshOptionsMenu() {
		if (mActionBarHelper.isCreated()) {
			mActionBarHelper.refreshMenu();
		}
	}

	@Override
	public void setContentView(int layoutResId) {
		log.w("setContentView");

		// Wraps the layout in activity_action_bar. The content goes in at index 0, placed above
		// actionbar_compat_additional, and the wrapper is passed to setContentView(View), which
		// BaseActivity keeps as the content view.
		RelativeLayout mainContainer = (RelativeLayout) getLayoutInflater().inflate(R.layout.activity_action_bar, null);
		View contentView = getLayoutInflater().inflate(layoutResId, null);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.ABOVE, R.id.actionbar_compat_additional);
		contentView.setLayoutParams(lp);
		mainContainer.addView(contentView, 0);
		setContentView(mainContainer);
	}

	/**
	 * Replaces the content of the custom additional action bar with the given view.
	 */
	public void setCustomAdditionalActionBar(View customLayout) {
		// A null customLayout leaves the current container contents in place.
		ViewGroup container = mActionBarHelper.getCustomAdditionalActionBar();

		if (customLayout != null) {
			container.removeAllViews();
			container.addView(customLayout);
		}
	}

	public void setCustomAdditionalActionBarVisibility(boolean isVisible) {
		if (isVisible) {
			mActionBarHelper.showCustomContainer();
		} else {
			mActionBarHelper.hideCustomContainer();
		}
	}

	/**
	 * Use action item icon to show the menu (like the overflow menu) which
	 * will be a drop down menu
	 */
	public void setDropDownMenu(QuickAction quickAction) {
		mActionBarHelper.setDropDownMenu(quickAction);
	}

	/**
	 * Shows or hides the refresh progress state of the action bar
	 */
	public void setProgress(boolean in_progress) {
		mActionBarHelper.setRefreshActionItemState(in_progress);
	}

	@Override
	public void setTitle(CharSequence title) {
		// In contextual mode the title goes to the contextual bar. Otherwise it is converted to
		// full-width katakana, which calls toString, so the title must not be null.
		if (mActionBarHelper.isInContextualMode()) {
			mActionBarHelper.setContextualTitle(title);
		} else {
			super.setTitle(MdjJapaneseUtils.toFullWidthKatakana(title.toString()));
		}
	}

	/**
	 * Calls the appropriate helper method if in contextual mode
	 */
	public void switchToNormalMode() {
		mActionBarHelper.switchToNormalMode();
	}
}
