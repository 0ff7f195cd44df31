/*
 * Wraps one inflated row view and hands out its child views by ID. Each child is looked up with
 * findViewById on first request and cached in a field. Because lookups are lazy, one holder class
 * can serve layouts that lack some of these IDs. A getter for an absent view returns null rather
 * than failing when the holder is built.
 */
package jp.co.cytenex.traxcore.ui.listitems;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.co.cytenex.traxcore.R;
import jp.co.cytenex.traxcore.library.ViewHolder;

public class RowHolder implements ViewHolder {
    /**
     * The row's root view; it is protected so that subclasses look up their own extra views from
     * it.
     */
    protected View mBase;
    private TextView mTitle;
    private TextView mCount;
    private TextView mDetails;
    private LinearLayout mRankingLayout;
    private TextView mRankingPosition;
    private TextView mRightDetails;
    private TextView mPurchasedTimes;
    private ImageView imageView;
    private ProgressBar progressBar;
    private ImageView mdjIcon;
    
    public RowHolder(View view) {
        mBase = view;
    }

    public TextView getTitle() {
        // A null result is not remembered, so a view that is missing from the layout is searched
        // for again on every call.
        if (mTitle == null) {
            mTitle = (TextView) mBase.findViewById(R.id.title);
        }
        return mTitle;
    }

    public TextView getCount() {
        if (mCount == null) {
            mCount = (TextView) mBase.findViewById(R.id.tv_count);
        }
        return mCount;
    }

    public TextView getDetails() {
        if (mDetails == null) {
            mDetails = (TextView) mBase.findViewById(R.id.details);
        }
        return mDetails;
    }

    public LinearLayout getRankingLayout() {
        if (mRankingLayout == null) {
            mRankingLayout = (LinearLayout) mBase.findViewById(R.id.layout_stt_count);
        }
        return mRankingLayout;
    }

    public TextView getRankingPosition() {
        if (mRankingPosition == null) {
            mRankingPosition = (TextView) mBase.findViewById(R.id.tv_stt);
        }
        return mRankingPosition;
    }

    public TextView getRightDetails() {
        if (mRightDetails == null) {
            mRightDetails = (TextView) mBase.findViewById(R.id.right_details);
        }
        return mRightDetails;
    }

    public TextView getPurchasedTimes() {
        if (mPurchasedTimes == null) {
            mPurchasedTimes = (TextView) mBase.findViewById(R.id.purchasedTimes);
        }
        return mPurchasedTimes;
    }

    /**
     * The overlay that ContextImageRowHolder.setPlayIcon shows or hides.
     */
    public ImageView getOverlayImageView() {
        if (imageView == null) {
            imageView = (ImageView) mBase.findViewById(R.id.icon_overlay);
        }
        return imageView;
    }

    public ProgressBar getProgressBar() {
        if (progressBar == null) {
            progressBar = (ProgressBar) mBase.findViewById(R.id.item_progressbar);
        }
        return progressBar;
    }

    public ImageView getMdjIcon() {
        if (mdjIcon == null) {
            mdjIcon = (ImageView) mBase.findViewById(R.id.mdj_icon);
        }
        return mdjIcon;
    }
    
}
