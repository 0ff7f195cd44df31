package jp.co.cytenex.traxcore.widget;

import android.graphics.drawable.Drawable;

/**
 * One entry of a SpinnerCompat popup: the action id reported on click, a title and an optional
 * icon. A sticky item keeps the popup open when clicked.
 */
public class QuickActionItem {
    private final int mActionId;
    private final String mTitle;
    private final Drawable mIcon;
    private boolean mSticky;

    /**
     * The icon may be null.
     */
    public QuickActionItem(int actionId, CharSequence title, Drawable icon) {
        mActionId = actionId;
        // Stored as a String; a null title stays null.
        mTitle = title != null ? title.toString() : null;
        mIcon = icon;
    }

    public int getActionId() {
        return mActionId;
    }

    public String getTitle() {
        return mTitle;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public boolean isSticky() {
        return mSticky;
    }
}
