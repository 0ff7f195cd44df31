package jp.co.cytenex.traxcore.ui.viewholders;

import android.view.View;
import android.widget.Button;

import jp.co.cytenex.traxcore.R;

/**
 * Adds a third button; TwoButtonsCursorAdapter still fills the first two through the parent
 * holder, so the layout keeps their ids.
 */
public class HorizontalThreeButtonsHolder extends HorizontalTwoButtonsHolder {
    private Button mButton3;

    public HorizontalThreeButtonsHolder(View base) {
        super(base);
    }

    public static int getResourceId() {
        // Besides library_button3 this layout must keep library_button1, library_button2 and
        // library_linear_layout1; a missing one makes its parent getter return null.
        return R.layout.library_menu_three_buttons;
    }

    public Button getButton3() {
        if (mButton3 == null) {
            // A null result is not cached and is looked up again on the next call.
            mButton3 = (Button) base.findViewById(R.id.library_button3);
        }
        return mButton3;
    }
}
