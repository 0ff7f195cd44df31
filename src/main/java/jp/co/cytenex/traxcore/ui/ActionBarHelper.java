package jp.co.cytenex.traxcore.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import jp.co.cytenex.traxcore.widget.QuickAction;

/**
 * This "abstract" class provides the stub implementations of an action bar. This one does nothing.
 * <p/>
 * Use {@link #createInstance(android.app.Activity)} to create the action bar helper.
 */
public abstract class ActionBarHelper {

	/**
	 * Default true; subclasses can check this through canRequestWindowFeature() before requesting
	 * window features.
	 */
	private boolean canRequestWindowFeature = true;

	/**
	 * Whether or not the up arrow is always hidden
	 */
	private boolean isUpArrowAlwaysHidden = false;
	private boolean isHomeClickable = true;

	/**
	 * Always returns ActionBarHelperBase, whatever the platform.
	 */
	public static ActionBarHelper createInstance(Activity activity) {
		return new ActionBarHelperBase(activity);
	}

	protected Activity mActivity;
	protected Activity mChildActivity;
	protected boolean isCreated;
	/**
	 * Starts as the activity passed in and can be replaced by setOwnerActivity; it serves as the
	 * fallback for view lookup and the source of the window.
	 */
	protected Activity mOwnerActivity;

	protected ActionBarHelper(Activity activity) {
		mActivity = activity;
		mOwnerActivity = activity;
	}

	public void addChildActivity(Activity a) {
		mChildActivity = a;
	}

	/**
	 * Allow this activity to request window features
	 */
	public ActionBarHelper allowRequestWindowFeature(boolean flag) {
		canRequestWindowFeature = flag;
		return this;
	}

	protected boolean canRequestWindowFeature() {
		return canRequestWindowFeature;
	}

	public View findViewById(int id) {
		View view = mActivity.findViewById(id);
		// Views not found in the activity are looked up in the owner, which is needed when the bar
		// belongs to a host activity.
		if (view == null && mOwnerActivity != null) {
			view = mOwnerActivity.findViewById(id);
		}
		return view;
	}

	/**
	 * Returns the arrow icon of the ActionBar.
	 */
	public abstract ImageView getArrowIcon();

	/**
	 * Method to retrieve the custom additional action bar
	 *
	 * @return A ViewGroup reference to the Custom action bar
	 */
	public ViewGroup getCustomAdditionalActionBar() {
		// The base helper has no container and returns null, so setCustomAdditionalActionBar fails
		// on it with a non-null layout.
		return null;
	}

	public MenuInflater getMenuInflater(MenuInflater menuInflater) {
		return menuInflater;
	}

	public abstract ImageView getUpIcon();

	public Window getWindow() {
		return mOwnerActivity.getWindow();
	}

	/**
	 * Navigate to the home activity.
	 */
	protected void goHome() {
		Intent intent;
		// A class name relative to the activity's package (a component's class name is not expanded).
		intent = new Intent().setClassName(mActivity, mActivity.getPackageName() + '.' + "HomeActivity");
		mActivity.startActivity(intent);
	}

	/**
	 * Hide the menu
	 */
	public void hideMenu() {
	}

	/**
	 * Method to hide the custom action bar
	 */
	public void hideCustomContainer() {
	}

	public boolean isCreated() {
		return isCreated;
	}

	public boolean isHomeClickable() {
		return isHomeClickable;
	}

	public boolean isInContextualMode() {
		return false;
	}

	public boolean isMenuVisible() {
		return false;
	}

	/**
	 * Returns whether the up arrow should always be hidden
	 */
	protected boolean isUpArrowAlwaysHidden() {
		return isUpArrowAlwaysHidden;
	}

	public void onCreate(Bundle savedInstanceState) {

	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	}

	/**
	 * Create menu items if needed
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true so the options menu is shown even when the helper adds no items.
		return true;
	}


	public void onPostCreate(Bundle savedInstanceState) {
	}

	public void onTitleChanged(CharSequence title, int color) {
	}

	/**
	 * Call it when we need to refresh all the items in the menu.
	 *
	 * @return True if the menu has been successfully refreshed
	 */
	public boolean refreshMenu() {
		return false;
	}

	public abstract boolean setActionEnabled(int id, boolean enabled);

	/**
	 * Set the contextual action bar title
	 */
	public void setContextualTitle(CharSequence title) {
	}

	/**
	 * Use action item icon to show the menu (like the overflow menu) which
	 * will be a drop down menu
	 */
	public void setDropDownMenu(QuickAction quickAction) {
	}

	public void setHomeClickable(boolean isHomeClickable) {
		this.isHomeClickable = isHomeClickable;
	}

	public void setOwnerActivity(Activity ownerActivity) {
		mOwnerActivity = ownerActivity;
	}

	/**
	 * Toggle the action bar indeterminate progress status
	 */
	public abstract void setRefreshActionItemState(boolean refreshing);

	public void setUpArrowAlwaysHidden(boolean isUpArrowAlwaysHidden) {
		this.isUpArrowAlwaysHidden = isUpArrowAlwaysHidden;
	}

	/**
	 * Show the menu
	 */
	public void showMenu() {
	}

	/**
	 * Method to show the custom action bar
	 */
	public void showCustomContainer() {
	}

	/**
	 * Enter the contextual action mode
	 */
	public void switchToContextualMode() {
	}

	/**
	 * Exit the contextual action mode
	 */
	public void switchToNormalMode() {
	}


}
