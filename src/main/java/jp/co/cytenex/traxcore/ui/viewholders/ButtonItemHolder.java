package jp.co.cytenex.traxcore.ui.viewholders;

import android.view.View;

import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.library.AbstractViewHolder;

/**
 * Holder of a plain menu row of a MenuCursorAdapter.
 */
public class ButtonItemHolder extends AbstractViewHolder {

    public ButtonItemHolder(View base) {
        super(base);
    }

    /**
     * Static, so the layout is known before any holder exists.
     */
    public static int getResourceId() {
        return R.layout.library_button_item;
    }
}
