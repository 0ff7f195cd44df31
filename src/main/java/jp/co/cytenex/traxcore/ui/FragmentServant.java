package jp.co.cytenex.traxcore.ui;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

/**
 * Interface between a fragment and container Activity. 
 * Delegates "get" methods by providing runtime state assertions, thus, saving
 * boilerplate null checks in the fragment.
 */
public class FragmentServant {

	final private Fragment mFragment;

	public FragmentServant(Fragment fragment) {
		mFragment = fragment;
	}

	public Activity getActivity(){
		// Returns null when the fragment is detached or the activity is missing or finishing, so
		// callers check null instead of crashing.
		if (mFragment.isDetached() ||
				(mFragment.getActivity() == null) ||
				mFragment.getActivity().isFinishing()) {
			return null;
		}		
		return mFragment.getActivity();
	}

	/**
	 * Unlike getActivity, a finishing activity still yields its application context.
	 */
	public Context getApplicationContext() {
		if (mFragment.isDetached() ||
				(mFragment.getActivity() == null)) {
			return null;
		}
		return mFragment.getActivity().getApplicationContext();
	}
}
