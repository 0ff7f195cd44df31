/*
 * Builds alert dialogs whose title bar is a custom view holding title text, an icon and a
 * subtitle. The constructor inflates that view once. setTitle fills its text and installs it as
 * the custom title only for a non-null title, and setIcon toggles the icon inside it. Builder
 * forwards each setter straight to the one dialog it made in its constructor, so every call takes
 * effect at once instead of being collected.
 */
package jp.co.cytenex.backport.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import jp.co.cytenex.traxcore.R;

/**
 * Alert dialog in the theme of its context whose title bar also holds a subtitle
 * (R.id.alertSubtitle, hidden until a caller fills and shows it). The title bar is shown only when
 * a title is set.
 */
public class ThemableAlertDialog extends AlertDialog {

    /**
     * The inflated title bar; setTitle attaches it to the dialog.
     */
    private final View mTitleView;
    private final TextView mTitle;
    private final ImageView mIcon;

    protected ThemableAlertDialog(Context context) {
        super(context);
        // Inflated through getContext(), the dialog's own themed context, so the bar takes the
        // dialog theme.
        mTitleView = LayoutInflater.from(getContext()).inflate(R.layout.themable_alert_dialog, null);
        mTitle = (TextView) mTitleView.findViewById(android.R.id.title);
        mIcon = (ImageView) mTitleView.findViewById(android.R.id.icon);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        mTitle.setText(title);
        // super.setTitle keeps the window title in step; a null title also drops the custom bar,
        // hiding icon and subtitle with it.
        setCustomTitle(title == null ? null : mTitleView);
    }

    @Override
    public void setIcon(int resId) {
        // super is not called, so only the icon in the custom bar changes, and it shows only while
        // a title keeps that bar attached; 0 hides it.
        mIcon.setImageResource(resId);
        mIcon.setVisibility(resId == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Builds the dialog at once, so getContext() is the dialog's themed context and create()
     * returns the one dialog of this builder, its content (android.R.id.custom) already laid out.
     */
    public static class Builder {

        private final ThemableAlertDialog mDialog;

        public Builder(Context context) {
            mDialog = new ThemableAlertDialog(context);
        }

        public Context getContext() {
            return mDialog.getContext();
        }

        public Builder setTitle(int titleId) {
            // Dialog.setTitle(int) looks up the text and calls setTitle(CharSequence), so the
            // custom bar is filled here too.
            mDialog.setTitle(titleId);
            return this;
        }

        public Builder setTitle(CharSequence title) {
            mDialog.setTitle(title);
            return this;
        }

        public Builder setMessage(int messageId) {
            mDialog.setMessage(getContext().getText(messageId));
            return this;
        }

        public Builder setMessage(CharSequence message) {
            mDialog.setMessage(message);
            return this;
        }

        public Builder setIcon(int iconId) {
            mDialog.setIcon(iconId);
            return this;
        }

        public Builder setView(View view) {
            mDialog.setView(view);
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            // The label is looked up at once with the dialog's context; the listener gets this
            // dialog.
            mDialog.setButton(DialogInterface.BUTTON_POSITIVE, getContext().getText(textId), listener);
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getText(textId), listener);
            return this;
        }

        public Builder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
            mDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getContext().getText(textId), listener);
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            mDialog.setCancelable(cancelable);
            return this;
        }

        public Builder setOnKeyListener(DialogInterface.OnKeyListener listener) {
            mDialog.setOnKeyListener(listener);
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            mDialog.setOnCancelListener(listener);
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            mDialog.setOnDismissListener(listener);
            return this;
        }

        public Builder setSingleChoiceItems(CharSequence[] items, int checkedItem,
                DialogInterface.OnClickListener listener) {
            // Uses the platform's single-choice row layout, so each item shows a choice mark.
            return setSingleChoiceItems(new ArrayAdapter<CharSequence>(getContext(),
                    android.R.layout.simple_list_item_single_choice, items), checkedItem, listener);
        }

        /**
         * Shows the adapter as a single choice list with checkedItem checked (-1 for none); a tap
         * reports the position to the listener as "which" and leaves closing to the listener.
         */
        public Builder setSingleChoiceItems(ListAdapter adapter, int checkedItem,
                final DialogInterface.OnClickListener listener) {
            final ListView list = new ListView(getContext());
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            list.setAdapter(adapter);
            // A negative value skips both calls; setSelection scrolls the checked row into view.
            if (checkedItem >= 0) {
                list.setItemChecked(checkedItem, true);
                list.setSelection(checkedItem);
            }
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The dialog itself is passed as the DialogInterface so the listener can
                    // dismiss it; a tap on the third row gives which = 2.
                    listener.onClick(mDialog, position);
                }
            });
            // This and setView set the same content view, so whichever is called later wins.
            mDialog.setView(list);
            return this;
        }

        public ThemableAlertDialog create() {
            mDialog.create();
            return mDialog;
        }

        public ThemableAlertDialog show() {
            // Dialog.show() creates the dialog first when create() has not been called.
            mDialog.show();
            return mDialog;
        }
    }
}
