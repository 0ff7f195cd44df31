/*
 * Holds one row of the two-line checkbox list layout and looks up its arrow image and partial
 * checkbox on first request, caching each so later calls skip the view search.
 */
package jp.co.cytenex.traxcore.ui;

import android.view.View;
import android.widget.ImageView;

import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.ui.listitems.RowHolder;
import jp.co.cytenex.traxcore.widget.PartialCheckBox;

public class CheckBoxRowHolder extends RowHolder {
	private ImageView arrow;
	private PartialCheckBox checkbox;

	public CheckBoxRowHolder(View base) {
		super(base);
	}

	public static int getLayout() {
		return R.layout.listitem_twolines_checkbox;
	}	
		
	public ImageView getArrow() {
		// If the layout has no such id, the field stays null and each call searches again.
		if  (arrow==null) {
			arrow = (ImageView) (mBase.findViewById(R.id.arrow));
		}
		return arrow;
	}
	
	public PartialCheckBox getCheckBox() {
		if  (checkbox==null) {
			checkbox = (PartialCheckBox) (mBase.findViewById(R.id.checkBox));
		}
		return checkbox;
	}
	
}
