package jp.co.cytenex.traxcore.ui.viewholders;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.library.AbstractViewHolder;

/**
 * Menu row with two navigation buttons side by side and a layout below them (the shuffle row).
 * Each view is looked up on first use and then cached.
 */
public class HorizontalTwoButtonsHolder extends AbstractViewHolder {
    private Button mButton1;
    private Button mButton2;
    private LinearLayout mShuffleAllRow;

    public HorizontalTwoButtonsHolder(View base) {
        super(base);
    }

    /**
     * Static, so the layout is known before any holder exists.
     */
    public static int getResourceId() {
        return R.layout.library_menu_two_buttons;
    }

    public Button getButton1() {
        // Only a found view is cached; when the id is missing every call searches again and
        // returns null.
        if (mButton1 == null) {
            mButton1 = (Button) base.findViewById(R.id.library_button1);
        }
        return mButton1;
    }

    public Button getButton2() {
        if (mButton2 == null) {
            mButton2 = (Button) base.findViewById(R.id.library_button2);
        }
        return mButton2;
    }

    public LinearLayout getShuffleAllRow() {
        if (mShuffleAllRow == null) {
            // The view with this id must be a LinearLayout, or the cast throws ClassCastException.
            mShuffleAllRow = (LinearLayout) base.findViewById(R.id.library_linear_layout1);
        }
        return mShuffleAllRow;
    }
}
