/*
 * Base ViewHolder that stores the given root View for subclasses to use.
 */
package jp.co.cytenex.traxcore.library;

import android.view.View;

public abstract class AbstractViewHolder implements ViewHolder {

    protected View base;

    public AbstractViewHolder(View base) {
        this.base = base;
    }
}
