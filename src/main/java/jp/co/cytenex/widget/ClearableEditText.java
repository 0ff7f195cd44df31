/*
 * Text field that clears its contents when a touch is released over the right compound drawable,
 * which acts as a clear button; every touch is still passed to EditText so normal editing keeps
 * working.
 */
package jp.co.cytenex.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

public class ClearableEditText  extends EditText {
    public ClearableEditText(Context context) {
        super(context);
    }
    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 右ビューをクリアボタンとして扱う
        final Drawable x = getCompoundDrawables()[2];
        // Index 2 of getCompoundDrawables is the right drawable; without one, touches are never
        // treated as clear taps.
        if (x != null) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // The hit area starts one drawable width left of the right padding: width 500,
                // padding 10, icon 40 gives x >= 450.
                if (event.getX() >= (getWidth() - getPaddingRight() - x.getIntrinsicWidth())) {
                    setText("");
                }
            }
        }
        return super.onTouchEvent(event);
    }
}
