/*
 * Adds a drag grabber view and its own layout to the context image row holder; the grabber is
 * found on first request and then cached.
 */
package jp.co.cytenex.traxcore.ui.listitems;

import android.view.View;
import android.widget.ImageView;

import jp.co.cytenex.traxcore.R;

public class DraggableContextImageRowHolder extends ContextImageRowHolder {
    private ImageView grabber;

    /**
     * Being static, this hides ContextImageRowHolder.getLayout rather than overriding it, so
     * callers choose the layout by the class they name.
     */
    public static int getLayout() {
        return R.layout.listitem_twolines_image_context_dnd;
    }

    public DraggableContextImageRowHolder(View view) {
        super(view);
    }

    public ImageView getGrabber() {
        if (grabber == null) {
            grabber = (ImageView) mBase.findViewById(R.id.grabber);
        }
        return grabber;
    }

}
