package jp.co.cytenex.backport.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

import jp.co.cytenex.backport.app.ThemableAlertDialog;

/**
 * List preference whose dialog is a ThemableAlertDialog. It opens the dialog itself on click, so
 * it works inside an androidx PreferenceFragmentCompat without a dialog fragment. As with the
 * platform list preference, tapping an entry picks it and closes the dialog; the dialog has no OK
 * button.
 */
public class ThemableListPreference extends ListPreference implements DialogInterface.OnClickListener,
        DialogInterface.OnDismissListener {

    private int mWhichButtonClicked;
    private int mClickedDialogEntryIndex;

    public ThemableListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onClick() {
        // Reset on every opening. Back or an outside touch calls no button listener, so that close
        // must count as cancel, and an index from an earlier opening must not be stored.
        mWhichButtonClicked = DialogInterface.BUTTON_NEGATIVE;
        mClickedDialogEntryIndex = -1;

        ThemableAlertDialog.Builder builder = new ThemableAlertDialog.Builder(getContext())
                .setTitle(getDialogTitle())
                .setNegativeButton(android.R.string.cancel, this);
        // Called on this builder so a subclass can change the list before the dialog is created.
        onPrepareDialogBuilder(builder);

        ThemableAlertDialog dialog = builder.create();
        // The value is stored from onDismiss, the one path that runs for every way the dialog
        // closes.
        dialog.setOnDismissListener(this);
        dialog.show();
    }

    /**
     * Fills the entries as a single choice list with the current value checked. Subclasses may
     * replace the list; an entry index is then taken only from taps on this one.
     */
    protected void onPrepareDialogBuilder(ThemableAlertDialog.Builder builder) {
        builder.setSingleChoiceItems(getEntries(), findIndexOfValue(getValue()),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Recorded before the positive click, because onDialogClosed reads it on
                        // dismiss.
                        mClickedDialogEntryIndex = which;
                        ThemableListPreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Records the button; the dialog reports it on dismiss through onDialogClosed.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        mWhichButtonClicked = which;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        onDialogClosed(mWhichButtonClicked == DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * A positive close after a tap on an entry stores that entry's value if the change listener
     * accepts it.
     */
    protected void onDialogClosed(boolean positiveResult) {
        // Without entry values the tapped index has nothing to map to.
        if (positiveResult && mClickedDialogEntryIndex >= 0 && getEntryValues() != null) {
            String value = getEntryValues()[mClickedDialogEntryIndex].toString();
            if (callChangeListener(value)) {
                setValue(value);
            }
        }
    }
}
