/*
 * Builds a popup list of action items and places it against an anchor view. Items appended with
 * add become rows in the tracks container, with a separator between rows, and their list positions
 * are fixed when they are added. show measures the content and picks the side of the anchor with
 * more room, capping the scroller's height when the content does not fit. A click on a row calls
 * the item listeners. A non-sticky item also closes the popup and marks the action as done, which
 * keeps the dismiss listener quiet for that showing.
 */
package jp.co.cytenex.traxcore.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.cytenex.traxcore.R;

public class SpinnerCompat extends PopupWindows implements PopupWindow.OnDismissListener
{

    public static final int ANIM_GROW_FROM_LEFT = 1;
    public static final int ANIM_GROW_FROM_RIGHT = 2;
    public static final int ANIM_GROW_FROM_CENTER = 3;
    public static final int ANIM_REFLECT = 4;
    public static final int ANIM_AUTO = 5;

    private View mRootView;
    private ViewGroup mTrack;
    private ScrollView mScroller;
    private final LayoutInflater mInflater;
    private OnDismissListener mDismissListener;

    /**
     * Holds items in the order added. An item's index here is the pos its row reports on click.
     */
    private final List<QuickActionItem> mActionItems = new ArrayList<QuickActionItem>();
    private OnActionItemClickListener mItemClickListener;
    private OnListActionItemClickListener mListItemClickListener;

    /**
     * Set when a non-sticky row closes the popup and reset by show. onDismiss reads it to tell a
     * click-close from any other close.
     */
    private boolean mDidAction;

    /**
     * mChildPos counts items, while mInsertPos counts the children of mTrack, separators included.
     * The two differ once a separator has been added.
     */
    private int mChildPos;
    private int mInsertPos;

    /**
     * Zero means not yet measured. The width is taken on the first show and reused on later ones.
     */
    private int rootWidth = 0;

    // Selected Item
    private int mCurrentItemPos = -1;
    private View mCurrentItemView = null;


    public SpinnerCompat(Context context)
    {
        this(context, R.layout.spinner_actionbar);
    }


    public SpinnerCompat(Context context, int resId)
    {
        super(context);

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setRootViewId(resId);

        mChildPos = 0;
    }


    // Set rootview.
    public void setRootViewId(int id)
    {
        // A new root replaces the old one, but mActionItems and the position counters are not
        // reset. Any rows already added stay in the discarded view.
        mRootView = mInflater.inflate(id, null);
        mTrack = (ViewGroup) mRootView.findViewById(R.id.tracks);
        mScroller = (ScrollView) mRootView.findViewById(R.id.scroller);

        mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(mRootView);
    }


    /**
     * Set the popup animation, depending on whether it opens above the anchor.
     */
    private void setAnimationStyle(int screenWidth, int xOffset, boolean showArrow)
    {
        // Only showArrow decides the style, and show passes onTop for it. The other two arguments
        // do not affect the result.
        mWindow.setAnimationStyle((showArrow) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
    }


    /**
     * Get action item at an index
     * 
     * @param index
     *            index
     * @return quickActionItem
     */
    public QuickActionItem getActionItem(int index)
    {
        // An index below zero is passed to List.get, which throws IndexOutOfBoundsException. An
        // index past the end gives null.
        if (index < mActionItems.size())
        {
            return mActionItems.get(index);
        }

        return null;
    }


    /**
     * Add an action item
     * 
     * @param item
     *            quickActionItem
     */
    public void add(QuickActionItem item)
    {
        mActionItems.add(item);

        final String title = item.getTitle();
        final Drawable icon = item.getIcon();

        // Create vertical layout.
        View container = mInflater.inflate(R.layout.quickaction_item_vertical, null);

        final ImageView img = (ImageView) container.findViewById(R.id.iv_icon);
        final TextView text = (TextView) container.findViewById(R.id.tv_title);

        if (icon != null)
        {
            img.setImageDrawable(icon);
            img.setDuplicateParentStateEnabled(true);
        }
        else
        {
            img.setVisibility(View.GONE);
        }

        if (title != null)
        {
            text.setText(title);
            text.setDuplicateParentStateEnabled(true);
        }
        else
        {
            text.setVisibility(View.GONE);
        }

        // The position is captured now, so each row reports the index it had when added. clear
        // restarts numbering at zero.
        final int pos = mChildPos;
        final int actionId = item.getActionId();

        container.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (mItemClickListener != null)
                {
                    mItemClickListener.onItemClick(SpinnerCompat.this, pos, actionId);
                }

                if (mListItemClickListener != null)
                {
                    mListItemClickListener.onListItemClick(SpinnerCompat.this, pos, actionId, mCurrentItemPos, mCurrentItemView);
                }

                // A null item here means the list was cleared after this row's listener was made.
                // In that case the popup stays open.
                QuickActionItem actionItem = getActionItem(pos);
                if (actionItem != null && !actionItem.isSticky())
                {
                    mDidAction = true;
                    dismiss();
                }
            }
        });

        container.setFocusable(true);
        container.setClickable(true);
        // The row takes the action id as its view id, which lets setEnabledAction find it.
        // Duplicate ids make that lookup find only one of the rows.
        container.setId(actionId);

        // Every item but the first gets a separator before it. When the third item is added, the
        // children are item, separator, item, so the separator goes at index 3 and the item at 4.
        if (mChildPos != 0)
        {
            ImageView separator = new ImageView(mContext, null, R.attr.WidgetSeparatorHorizontal);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            separator.setLayoutParams(params);

            mTrack.addView(separator, mInsertPos);

            mInsertPos++;
        }

        mTrack.addView(container, mInsertPos);

        mChildPos++;
        mInsertPos++;
    }


    /**
     * Remove all action items.
     */
    public void clear()
    {
        // Both counters return to zero so the next add starts with no separator at index 0.
        mInsertPos = 0;
        mChildPos = 0;
        mTrack.removeAllViews();
        mActionItems.clear();
    }


    @Override
    public void dismiss()
    {
        super.dismiss();
    }


    /**
     * Set listener for action item clicked.
     * 
     * @param listener
     *            Listener
     */
    public void setOnActionItemClickListener(OnActionItemClickListener listener)
    {
        mItemClickListener = listener;
    }


    /**
     * Set listener for list action item clicked.
     * 
     * @param listener
     *            Listener
     */
    public void setOnListActionItemClickListener(OnListActionItemClickListener listener)
    {
        mListItemClickListener = listener;
    }


    /**
     * Set listener for window dismissed. This listener will only be fired if
     * the popup is dismissed without a non-sticky item being clicked.
     */
    public void setOnDismissListener(SpinnerCompat.OnDismissListener listener)
    {
        // Registers this object as the window's PopupWindow.OnDismissListener so onDismiss below
        // can filter the events. The caller's listener is stored apart from it.
        setOnDismissListener(this);

        mDismissListener = listener;
    }


    @Override
    public void onDismiss()
    {
        if (!mDidAction && mDismissListener != null)
        {
            mDismissListener.onDismiss();
        }
    }


    /**
     * Show quickaction popup. Popup is automatically positioned, on top or
     * bottom of anchor view.
     */
    public void show(View anchor)
    {
        preShow();

        // Cleared before the popup opens, so a click-close left over from the last showing does
        // not hide this showing's dismissal.
        mDidAction = false;

        int xPos, yPos;

        int[] loc = new int[2];

        anchor.getLocationOnScreen(loc);

        // Anchor bounds in screen coordinates. These are compared with the display size to choose
        // the popup's position.
        Rect anchorRect = new Rect(loc[0], loc[1], loc[0] + anchor.getWidth(), loc[1] + anchor.getHeight());

        mRootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        final int rootHeight = mRootView.getMeasuredHeight();
        final boolean onTop; // Flag for anchored.

        if (rootWidth == 0)
        {
            rootWidth = mRootView.getMeasuredWidth();
        }

        int screenWidth = mWindowManager.getDefaultDisplay().getWidth();
        int screenHeight = mWindowManager.getDefaultDisplay().getHeight();

        // Set x.
        if ((anchorRect.left + rootWidth) > screenWidth)
        {
            xPos = anchorRect.left - (rootWidth - anchor.getWidth());
            xPos = (xPos < 0) ? 0 : xPos;
        }
        else
        {
            // A popup narrower than the anchor is centred on it. Otherwise its left edge lines up
            // with the anchor's.
            if (anchor.getWidth() > rootWidth)
            {
                xPos = anchorRect.centerX() - (rootWidth / 2);
            }
            else
            {
                xPos = anchorRect.left;
            }
        }

        int anchorTopSpace = anchorRect.top;
        int anchorBottomSpace = screenHeight - anchorRect.bottom;

        // Is anchored on top?
        onTop = (anchorTopSpace > anchorBottomSpace);

        // Set y.
        if (onTop)
        {
            // When the content is taller than the space above, the popup is pinned at y 15 and the
            // scroller shrinks to the space above minus the anchor's height. Otherwise the popup's
            // bottom sits on the anchor's top.
            if (rootHeight > anchorTopSpace)
            {
                yPos = 15;
                mScroller.getLayoutParams().height = anchorTopSpace - anchor.getHeight();
            }
            else
            {
                yPos = anchorRect.top - rootHeight;
            }
        }
        else
        {
            yPos = anchorRect.bottom;

            if (rootHeight > anchorBottomSpace)
            {
                // Below the anchor, the scroller is cut to the space left under it so the list
                // scrolls instead of running past the screen.
                mScroller.getLayoutParams().height = anchorBottomSpace;
            }
        }

        setAnimationStyle(screenWidth, anchorRect.centerX(), onTop);

        mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
    }


    /**
     * Stores the list row and its position for list-item listeners, then shows the popup on that
     * row.
     */
    public void showOnListItem(View anchor, int position)
    {
        mCurrentItemView = anchor;
        mCurrentItemPos = position;

        show(anchor);
    }


    /**
     * Listener for action item clicks.
     */
    public static interface OnActionItemClickListener
    {
        public abstract void onItemClick(SpinnerCompat source, int pos, int actionId);
    }

    /**
     * Listener for action item clicks on a popup shown over a list item.
     */
    public static interface OnListActionItemClickListener
    {
        public abstract void onListItemClick(SpinnerCompat source, int pos, int actionId, int currentItemPos, View currentItemView);
    }

    /**
     * Listener for the popup being dismissed.
     */
    public static interface OnDismissListener
    {
        public abstract void onDismiss();
    }

    /**
     * Returns false when no view in the track has this id, so nothing changed. The id is the
     * action id given to add.
     */
    public boolean setEnabledAction(int id, boolean v)
    {
        if (mTrack != null)
        {
            View target = mTrack.findViewById(id);
            if (target != null)
            {
                target.setEnabled(v);
                return true;
            }
        }
        return false;
    }

}
