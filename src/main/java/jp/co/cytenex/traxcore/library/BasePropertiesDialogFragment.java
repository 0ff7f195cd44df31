/*
 * Base for dialogs that show a subclass-supplied layout with OK and Cancel buttons and a title
 * taken from the arguments. Callers put the title into the arguments bundle through init before
 * the dialog is created. OK runs the subclass's execute, returns an ActionBarActivity held in
 * mContext to normal mode, then dismisses the dialog. Cancel cancels it.
 */
package jp.co.cytenex.traxcore.library;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import jp.co.cytenex.backport.app.ThemableAlertDialog;
import jp.co.cytenex.traxcore.ui.ActionBarActivity;

public abstract class BasePropertiesDialogFragment extends DialogFragment implements DialogInterface.OnClickListener
{

    /**
     * Argument key written by init and read by onCreateDialog.
     */
    public static String ARG_TITLE = "title";

    protected String mTitle;
    /**
     * Optional; used only after OK to switch an ActionBarActivity back to normal mode.
     */
    public Context mContext;
    /**
     * Only writes the title into the given bundle, which must become this fragment's arguments for
     * onCreateDialog to show it.
     */
    public void init(Bundle args, String title)
    {
        args.putString(ARG_TITLE, title);
    }

    /**
     * Layout inflated as the dialog body.
     */
    abstract int getDialogLayoutResId();

    protected abstract void execute();

    @Override
    public void onClick(DialogInterface dialogInterface, int which)
    {
        // execute runs before the mode switch and the dismiss, so its work happens while the
        // dialog is still showing.
        if (which == DialogInterface.BUTTON_POSITIVE)
        {
            execute();
            if(mContext != null){
                if(mContext instanceof ActionBarActivity){
                    ((ActionBarActivity)mContext).switchToNormalMode();
                }
            }
            if(dialogInterface != null)
                dialogInterface.dismiss();
        }
        else if (which == DialogInterface.BUTTON_NEGATIVE)
        {
            // cancel rather than dismiss, so any cancel listener is notified before the dialog
            // closes.
            if (dialogInterface != null)
                dialogInterface.cancel();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {

        ThemableAlertDialog.Builder builder = new ThemableAlertDialog.Builder(getActivity());

        // getArguments() must be non-null; without the key the dialog gets no title.
        if(getArguments().containsKey(ARG_TITLE)){
            builder.setTitle(getArguments().getString(ARG_TITLE));
        }else{
            builder.setTitle(null);
        }

        builder.setPositiveButton(android.R.string.ok, this);
        builder.setNegativeButton(android.R.string.cancel, this);

        LayoutInflater inflater = LayoutInflater.from(builder.getContext());
        // Inflated with a null root because the builder attaches the view itself.
        View v = inflater.inflate(getDialogLayoutResId(), null);

        builder.setView(v);

        return builder.create();
    }

}
