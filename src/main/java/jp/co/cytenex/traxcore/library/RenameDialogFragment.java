/*
 * Shows a themed alert dialog with a single text field prefilled with a given value, and passes
 * the entered text to a caller's callback when OK is pressed. newInstance stores the title, value
 * and callback in fields that onCreateDialog reads when it builds the dialog. onClick then reads
 * the text back from the EditText built there. While the user types, the OK button is enabled only
 * when the text is not blank after trimming.
 */
package jp.co.cytenex.traxcore.library;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import jp.co.cytenex.backport.app.ThemableAlertDialog;
import jp.co.cytenex.traxcore.R;

public class RenameDialogFragment extends DialogFragment implements DialogInterface.OnClickListener{
    private DialogCallback mDialogCallback;
    private String mTitle;
    private String mEditTextValue;
    private EditText mEditText;
    private ThemableAlertDialog mDialog;

    /**
     * execute gets the text while the dialog is still showing; postExecute gets the same text
     * after the dialog is dismissed.
     */
    public interface DialogCallback {
        void execute(String msg);
        void postExecute(String msg);
    }

    public static RenameDialogFragment newInstance(String title, String value,
            DialogCallback callback) {
        RenameDialogFragment f = new RenameDialogFragment();
        f.setTitle(title);
        f.setEditTextValue(value);
        f.setDialogCallback(callback);
        return f;
    }

    public DialogCallback getDialogCallback() {
        return mDialogCallback;
    }

    public String getEditTextValue() {
        return mEditTextValue;
    }

    public String getTitle() {
        return mTitle;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The order is execute, then dismiss, then postExecute. Both calls read the EditText,
        // which stays readable after dismissal because the field still holds it.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (mDialogCallback != null) {
                mDialogCallback.execute(mEditText.getText().toString());
            }
            getDialog().dismiss();
            if (mDialogCallback != null) {
                mDialogCallback.postExecute(mEditText.getText().toString());
            }
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            // cancel() goes through the dialog's cancel path rather than a plain dismiss, and
            // neither callback method is called.
            getDialog().cancel();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ThemableAlertDialog.Builder builder = new ThemableAlertDialog.Builder(getActivity());

        LayoutInflater infltr = LayoutInflater.from(builder.getContext());
        View v =  infltr.inflate(R.layout.rename_dialog_layout, null);
        // mEditText must be assigned here, because onClick reads the result from this view and not
        // from mEditTextValue.
        mEditText = (EditText) v.findViewById(R.id.playlist_name);
        // setText runs before the watcher is attached, so the watcher cannot fire before mDialog
        // is assigned further down.
        mEditText.setText(mEditTextValue);
        mEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text trimmed to empty, such as "   ", disables OK. Text like " a " enables it.
                if (s == null || s.toString().trim().isEmpty()){
                    mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        builder.setTitle(mTitle);
        builder.setView(v);
        builder.setPositiveButton(android.R.string.ok, this);
        builder.setNegativeButton(android.R.string.cancel, this);
        mDialog = builder.create();
        // Asks for the soft keyboard to be shown as soon as the dialog window appears, so the user
        // can type straight into the field.
        mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        return mDialog;
    }

    public void setDialogCallback(DialogCallback dialogCallback) {
        this.mDialogCallback = dialogCallback;
    }

    public void setEditTextValue(String editTextValue) {
        this.mEditTextValue = editTextValue;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }
}
