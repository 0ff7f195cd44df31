/*
 * Hosts a single inquiry fragment, passes key presses to it first, and leaves with a right-roll
 * animation on back or up. After recreation it finds the existing fragment among those the
 * fragment manager restored, since onCreatePane sets the field only when a new pane is built.
 */
package jp.co.cytenex.traxcore.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import jp.co.cytenex.traxcore.R;

public class InquiryActivity extends SinglePaneActivity {
	private InquiryFragment mFragment;
	
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.roll_right_in, R.anim.roll_right_out);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The scan runs only when the field was not set during super.onCreate; if several
		// fragments match, the last one found wins.
		if (mFragment == null) {
			for (Fragment f : getSupportFragmentManager().getFragments()) {
				if (f instanceof InquiryFragment) {
					mFragment = (InquiryFragment) f;
				}
			}
		}
		setTitle(getString(R.string.inquiry_title));		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		UiNavigationHelper.setHomeUpAction(this, menu);
		return true;
	}
	
	@Override
	protected Fragment onCreatePane() {
		mFragment = new InquiryFragment();
		return mFragment;
	}
	
	@Override
	protected void onDestroy() {
		// The fragment's onDestroy is called directly here, before the activity's own teardown.
		if (mFragment != null) {
			mFragment.onDestroy();
		}
		super.onDestroy();
	}

    @Override
    public boolean onKeyDown(final int keyCode, KeyEvent event) {
    	boolean ret = false;
        if (mFragment != null) {
        	ret = mFragment.onKeyDown(keyCode, event);        	
        } 
        // fall back to the default handling if the fragment did not handle the key
        return ret ? ret : super.onKeyDown(keyCode, event);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up navigation leaves the same way as back, with the same animation, instead of passing
		// the item on.
		if(UiNavigationHelper.isUpItem(item)) {
			finish();
			overridePendingTransition(R.anim.roll_right_in, R.anim.roll_right_out);
			return true;			
		}
		return super.onOptionsItemSelected(item);
	}
}
