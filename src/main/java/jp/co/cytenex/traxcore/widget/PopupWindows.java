package jp.co.cytenex.traxcore.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Wraps a PopupWindow for popups that set their content view once and show it anchored to a view;
 * subclasses call preShow before showing. A touch outside the popup dismisses it.
 */
public class PopupWindows {
    protected Context mContext;
    protected PopupWindow mWindow;
    protected WindowManager mWindowManager;
    /**
     * Null until setBackgroundDrawable is called; preShow then falls back to a transparent
     * background.
     */
    private Drawable mBackground = null;

    public PopupWindows(Context context) {
        mContext = context;
        mWindow = new PopupWindow(context);
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Prepares the window for showing. Without a background set by the caller a transparent one is
     * used, since the window needs one to be dismissed by outside touches.
     */
    protected void preShow() {
        // This check comes first, so a missing content view fails before any window setting is
        // changed.
        if (mWindow.getContentView() == null) {
            throw new IllegalStateException("setContentView was not called before show");
        }
        // A background set after showing takes effect only on the next preShow.
        mWindow.setBackgroundDrawable(mBackground != null ? mBackground : new ColorDrawable(Color.TRANSPARENT));
        // WRAP_CONTENT sizes the window to its content view each time it is shown.
        mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setTouchable(true);
        // With focus and outside touches enabled, the popup receives a tap elsewhere and back
        // presses, and is dismissed by them.
        mWindow.setFocusable(true);
        mWindow.setOutsideTouchable(true);
    }

    public void setBackgroundDrawable(Drawable background) {
        mBackground = background;
    }

    public void setContentView(View root) {
        mWindow.setContentView(root);
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        mWindow.setOnDismissListener(listener);
    }

    public void dismiss() {
        mWindow.dismiss();
    }

    public boolean isShowing() {
        return mWindow.isShowing();
    }
}
