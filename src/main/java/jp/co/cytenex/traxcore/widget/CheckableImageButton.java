package jp.co.cytenex.traxcore.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageButton;

import jp.co.cytenex.traxcore.R;

/**
 * チェック状態を持つImageButton.<br>
 * クリックでチェック状態が切り替わり、チェック中はstate_checkedがDrawableのStateに入ります.
 * 
 */
public class CheckableImageButton extends ImageButton implements Checkable {

    /**
     * Merged into the drawable state while checked, so a selector can show the checked image.
     */
    private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

    /**
     * Stays false until the constructor applies android:checked. setChecked acts only on a change,
     * so a false attribute leaves it untouched.
     */
    private boolean mChecked;
    private OnCheckedChangeListener mOnCheckedChangeListener;

    /**
     * チェック状態の変更を受け取るリスナー.
     */
    public interface OnCheckedChangeListener {
        void onCheckedChanged(CheckableImageButton button, boolean isChecked);
    }

    public CheckableImageButton(Context context) {
        this(context, null);
    }

    public CheckableImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.imageButtonStyle);
    }

    public CheckableImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The initial state comes from android:checked in the layout; no listener is set yet, so
        // nobody is told.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CheckableImageButton, defStyle, 0);
        setChecked(a.getBoolean(R.styleable.CheckableImageButton_android_checked, false));
        a.recycle();
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    /**
     * The listener is called only when the state really changes.
     */
    @Override
    public void setChecked(boolean checked) {
        if (mChecked != checked) {
            mChecked = checked;
            // Rebuilds the drawable state so the selector switches between the checked and
            // unchecked images at once.
            refreshDrawableState();

            if (mOnCheckedChangeListener != null) {
                // mChecked is already updated here, so isChecked() inside the listener matches the
                // value passed in.
                mOnCheckedChangeListener.onCheckedChanged(this, mChecked);
            }
        }
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    /**
     * A click flips the state before the click listener runs.
     */
    @Override
    public boolean performClick() {
        toggle();
        return super.performClick();
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved so that state_checked can be merged into the free space
        // without growing the array.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }
}
