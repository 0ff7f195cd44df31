/*
 * A CheckBox driven by integer states, each mapped to a combination of enabled, checked, a custom
 * partly-checked drawable state and visibility. setStateHidden applies a state with the
 * checked-change listener detached, so programmatic changes do not notify it. Before applying a
 * state, it records the previous one so reverseState can restore it. The partly-checked flag is
 * merged into the drawable state for selectors to style. The integer state is carried through
 * instance save and restore by SavedState.
 */
package jp.co.cytenex.traxcore.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import jp.co.cytenex.traxcore.R;

/**
 * 半固定状態を持つCheckBox.<br>
 * 通常のチェック状態のほかに下記のStateを設定できます.<br>
 * ・PARTLY_CHECKED 半チェッキング状態<br>
 * ・DISABLED_UNCHECKED 未チェック＆無効化状態<br>
 * ・DISABLED_PARTLY_CHECKED 半チェッキング＆無効化状態<br>
 * <p>
 * デフォルトは通常のCheckBox同様に動作します.
 * 
 */
public class PartialCheckBox extends CheckBox implements PartlyCheckable {

    /**
     * CHECKED_NOEXPAND is applied exactly like CHECKED, and INVISIBLE only hides the view; a value
     * outside these is recorded but changes nothing.
     */
    public static final int UNCHECKED = 0;
    public static final int CHECKED = 1;
    public static final int PARTLY_CHECKED = 2;
    public static final int DISABLED_UNCHECKED = 3;
    public static final int DISABLED_PARTLY_CHECKED = 4;
    public static final int CHECKED_NOEXPAND = 5;
    public static final int INVISIBLE = -1;

    private static final int[] PARTLY_CHECKED_STATE_SET = { R.attr.state_partly_checked };

    /**
     * The last value given to setStateHidden, 0 (UNCHECKED) until then whatever the real checked
     * state is; mStoredState holds the value before it.
     */
    private int mCurrentState;
    private int mStoredState;
    private boolean mPartlyChecked = false;
    /**
     * Kept so setStateHidden can reattach the listener after detaching it from the superclass.
     */
    private CompoundButton.OnCheckedChangeListener mCheckedChangeListener;

    public PartialCheckBox(Context context) {
        this(context, null);
    }

    public PartialCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CheckableImageButton);
        // Reads the partly-checked attribute, defaulting to false; recycle returns the TypedArray
        // to the framework's pool.
        setPartlyChecked(a.getBoolean(R.styleable.PartialCheckBox_state_partly_checked, false));
        a.recycle();
    }

    private void setPartlyChecked(boolean partlyChecked) {
        // Refreshing only on a real change rebuilds the drawable state through
        // onCreateDrawableState, and drawableStateChanged then invalidates.
        if (mPartlyChecked != partlyChecked) {
            mPartlyChecked = partlyChecked;

            refreshDrawableState();
        }
    }

    private void storeCurentState() {
        mStoredState = getCheckState();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Redraw so the new drawable state is shown
        invalidate();
    }

    public int getCheckState() {
        return mCurrentState;
    }

    @Override
    public boolean isPartlyChecked() {
        return mPartlyChecked;
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot so mergeDrawableStates has room to append the partly-checked
        // attribute.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isPartlyChecked()) {
            mergeDrawableStates(drawableState, PARTLY_CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The cast expects the SavedState built by onSaveInstanceState, and the super state must
        // be restored before the custom state is reapplied.
        final SavedState savedState = (SavedState) state;

        super.onRestoreInstanceState(savedState.getSuperState());

        setStateHidden(savedState.state);
        requestLayout();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);

        // Only the integer is saved; the checked, enabled and partly flags are rebuilt from it by
        // setStateHidden on restore.
        ss.state = getCheckState();

        return ss;
    }

    /**
     * A one-step undo that toggles, e.g. CHECKED then setStateHidden(PARTLY_CHECKED) stores
     * CHECKED; reverseState restores CHECKED and stores PARTLY_CHECKED.
     */
    public void reverseState() {
        setStateHidden(mStoredState);
    }

    @Override
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        mCheckedChangeListener = listener;
        super.setOnCheckedChangeListener(listener);
    }

    public void setStateHidden(int checkedState) {
        // Detached so the setChecked calls below do not fire the listener; it is reattached after
        // the switch.
        super.setOnCheckedChangeListener(null);
        storeCurentState();
        mCurrentState = checkedState;

        switch (mCurrentState) {
        case UNCHECKED:
            setEnabled(true);
            setChecked(false);
            setPartlyChecked(false);
            setVisibility(View.VISIBLE);
            break;

        case CHECKED:
        case CHECKED_NOEXPAND:
            setEnabled(true);
            setChecked(true);
            setPartlyChecked(false);
            setVisibility(View.VISIBLE);
            break;

        case PARTLY_CHECKED:
            setEnabled(true);
            setChecked(false);
            setPartlyChecked(true);
            setVisibility(View.VISIBLE);
            break;

        case DISABLED_UNCHECKED:
            setEnabled(false);
            setChecked(false);
            setPartlyChecked(false);
            setVisibility(View.VISIBLE);
            break;

        case DISABLED_PARTLY_CHECKED:
            setEnabled(false);
            setChecked(false);
            setPartlyChecked(true);
            setVisibility(View.VISIBLE);
            break;

        // Enabled, checked and partly flags keep their previous values.
        case INVISIBLE:
            setVisibility(View.INVISIBLE);
            break;
        }
        super.setOnCheckedChangeListener(mCheckedChangeListener);
    }

    /**
     * Writes the super state first and then the boxed state, and reads them back in the same
     * order.
     */
    static class SavedState extends BaseSavedState {
        int state;

        private SavedState(Parcel source) {
            super(source);
            state = (Integer) source.readValue(null);
        }

        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * The framework uses this CREATOR to rebuild SavedState from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeValue(state);
        }
    }
}
