/*
 * Inflates the button bar layout once, in the constructor. setLeftButton and setRightButton set a
 * button's text, make it visible and attach its listener, returning this so calls can chain. build
 * returns that same inflated view, so buttons set after build still show on it.
 */
package jp.co.cytenex.traxcore.ui;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import jp.co.cytenex.traxcore.R;

public class ActionButtonBarBuilder {

	private final Activity mActivity;

	private final View mBar;

	public ActionButtonBarBuilder(Activity activity) {
		mActivity = activity;
		mBar = mActivity.getLayoutInflater().inflate(R.layout.viewgroup_actionbar_button_bar, null);
	}

	public View build() {
		return mBar;
	}

	public void initButton(int id, final int textResId, final View.OnClickListener l) {
		ViewInitHelper.init(mActivity, mBar, id, new ViewInitHelper.OnInitAction<Button>() {
			@Override
			public void init(Button v) {
				v.setText(textResId);
				v.setVisibility(View.VISIBLE);
				v.setOnClickListener(l);
			}
		});
	}

	public ActionButtonBarBuilder setLeftButton(int textResId, View.OnClickListener l) {
		initButton(R.id.left_button, textResId, l);
		return this;
	}

	public ActionButtonBarBuilder setRightButton(int textResId, View.OnClickListener l) {
		initButton(R.id.right_button, textResId, l);
		return this;
	}

}
