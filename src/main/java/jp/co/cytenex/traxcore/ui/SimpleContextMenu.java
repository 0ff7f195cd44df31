package jp.co.cytenex.traxcore.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ContextMenu;
import android.view.View;

/**
 * The context menu handed to onCreateContextMenu when a list enters contextual mode; its items
 * end up in the contextual action bar, so the header is not shown and is not kept.
 */
public class SimpleContextMenu extends SimpleMenu implements ContextMenu {

    public SimpleContextMenu(Context context) {
        super(context);
    }

    /**
     * The header setters return this so chained calls still work, but the value is dropped.
     */
    @Override
    public ContextMenu setHeaderTitle(int titleRes) {
        return this;
    }

    @Override
    public ContextMenu setHeaderTitle(CharSequence title) {
        return this;
    }

    @Override
    public ContextMenu setHeaderIcon(int iconRes) {
        return this;
    }

    @Override
    public ContextMenu setHeaderIcon(Drawable icon) {
        return this;
    }

    @Override
    public ContextMenu setHeaderView(View view) {
        return this;
    }

    /**
     * Nothing to clear, since no header is ever stored.
     */
    @Override
    public void clearHeader() {
    }
}
