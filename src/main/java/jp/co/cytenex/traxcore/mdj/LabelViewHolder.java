package jp.co.cytenex.traxcore.mdj;

import android.view.View;
import android.widget.TextView;

import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.library.AbstractViewHolder;

/**
 * Holder of a section label row (one letter or kana head) of a LabelListAdapter.
 */
public class LabelViewHolder extends AbstractViewHolder {
    private TextView mLabel;

    public LabelViewHolder(View base) {
        super(base);
    }

    /**
     * The layout this holder expects; its root must hold R.id.label.
     */
    public static int getResourceId() {
        return R.layout.listitem_label;
    }

    public TextView getLabel() {
        // Looked up once and then cached for the rest of the holder's life.
        if (mLabel == null) {
            mLabel = (TextView) base.findViewById(R.id.label);
        }
        return mLabel;
    }
}
