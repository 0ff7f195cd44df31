package jp.co.cytenex.traxcore.ui.viewholders;

import android.view.View;

import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.library.AbstractViewHolder;

/**
 * Holder of the info header row that LibraryViewFragment.InfoCursorAdapter puts at position 0.
 */
public class InfoViewHolder extends AbstractViewHolder {

    public InfoViewHolder(View base) {
        super(base);
    }

    /**
     * The layout of the info header row that this holder is meant for.
     */
    public static int getResourceId() {
        return R.layout.listitem_album_info;
    }
}
