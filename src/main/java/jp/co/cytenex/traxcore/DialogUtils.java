/*
 * Builds the app's alert dialogs: delete confirmations that run a deletion and report the result,
 * and error dialogs that may carry an underlined link to the inquiry screen. The delete overloads
 * feed into one another. Each array overload returns early when there is nothing to delete, and
 * otherwise wraps its per-item work in a DeleteAllCallback. The callback overload runs that
 * DeleteAllCallback when OK is pressed, then tells Dao.OnPostDeleteCallback whether anything
 * changed. The array overloads open a Dao transaction, commit and end it in a finally block, then
 * notify database observers and refresh the media store.
 */
package jp.co.cytenex.traxcore;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import jp.co.cytenex.backport.app.ThemableAlertDialog;
import jp.co.cytenex.traxcore.db.DbUtils;
import jp.co.cytenex.traxcore.db.dao.Dao;
import jp.co.cytenex.traxcore.storage.StorageUtils;
import jp.co.cytenex.traxcore.ui.InquiryActivity;

public class DialogUtils {
    /**
     * The click handler casts the context to Activity for the slide transition, so this view needs
     * an Activity context.
     */
    public static TextView createInquiryHyperlink(final Context context) {
        TextView textView = new TextView(context);

        int pxPadding = Utils.convertDp2Px(context, 22);
        textView.setPadding(pxPadding, 0, pxPadding, 0);

        textView.setClickable(true);
        textView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(context, InquiryActivity.class);
                context.startActivity(intent);
                ((Activity)context).overridePendingTransition(R.anim.roll_left_in, R.anim.roll_left_out);
            }
        });
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(Html.fromHtml("<u>" + context.getString(R.string.inquiry_text) + "</u>"));
        textView.setTextColor(context.getResources().getColorStateList(R.color.inquiry_hyperlink_selector));
        textView.setTextSize(12.5f);
        return textView;
    }

    /**
     * The cancel listener also runs when the dialog is dismissed without a button, with
     * BUTTON_NEGATIVE as the button, so a back press looks the same as Cancel. A null cancel
     * listener is skipped in that path.
     */
    public static void deleteDialog(Context context,int messageStringId, DialogInterface.OnClickListener clickListenerDelete, final DialogInterface.OnClickListener clickListenerCancalde) {
        new ThemableAlertDialog.Builder(context).setTitle(R.string.delete).setIcon(android.R.drawable.ic_dialog_alert).setMessage(messageStringId).setPositiveButton(android.R.string.ok, clickListenerDelete).setNegativeButton(android.R.string.cancel, clickListenerCancalde).setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if(clickListenerCancalde != null) {
                    clickListenerCancalde.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                }
            }
        }).show();
    }

    /**
     * With no context the dialog cannot be shown, so the deletion is reported as not done. On OK,
     * deleteAll runs in the dialog's click handler on the UI thread, and its result reaches
     * onDeleteCallback before observers are notified. On Cancel or dismissal the callback gets
     * false.
     */
    public static void deleteDialog(final Context context, int messageStringId, final Dao.OnPostDeleteCallback onDeleteCallback, final DeleteAllCallback deleteAllCallback) {
        if(context == null) {
            onDeleteCallback.onDelete(false);
            return;
        }

        deleteDialog(context, messageStringId, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                boolean isDbChanged = deleteAllCallback.deleteAll(context);
                onDeleteCallback.onDelete(isDbChanged);
                DbUtils.notifyDatabaseChange(context.getApplicationContext());
                StorageUtils.refreshMediaStore(context);
            }
        }, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                onDeleteCallback.onDelete(false);
            }
        });
    }

    /**
     * A null or empty id array reports false without showing a dialog. Each id is deleted through
     * deleteCallback, and any count above zero marks the database as changed.
     */
    public static void deleteDialog(final Context context, int messageStringId, final long[] ids, final Dao.OnPostDeleteCallback callback, final DeleteItemCallback<Long> deleteCallback) {
        if(ids != null && ids.length >= 1) {
            deleteDialog(context, messageStringId, callback, new DeleteAllCallback() {
                public boolean deleteAll(Context context) {
                    Dao.begin(context);

                    boolean isDbChanged = false;
                    try {
                        long[] idArray = ids;
                        int count = idArray.length;

                        for(int index = 0; index < count; ++index) {
                            long id = idArray[index];
                            // The |= keeps isDbChanged true once any delete succeeds, and the loop
                            // goes on after a delete that returns 0.
                            isDbChanged |= deleteCallback.delete(context, Long.valueOf(id)) > 0;
                        }
                    } finally {
                        Dao.commit(context);
                        Dao.endTransaction(context);
                        DbUtils.notifyDatabaseChange(context.getApplicationContext());
                        StorageUtils.refreshMediaStore(context);
                    }

                    return isDbChanged;
                }
            });
        } else {
            callback.onDelete(false);
        }
    }

    /**
     * Follows the same flow as the id overload, but each Uri is deleted through the
     * ContentResolver with no selection or selection arguments.
     */
    public static void deleteDialog(final Context context, int messageStringId, final Uri[] uris, final Dao.OnPostDeleteCallback callback) {
        if(uris != null && uris.length >= 1) {
            deleteDialog(context, messageStringId, callback, new DeleteAllCallback() {
                public boolean deleteAll(Context context) {
                    Dao.begin(context);
                    boolean isDbChanged = false;
                    try {
                        Uri[] uriArray = uris;
                        int count = uriArray.length;

                        for(int index = 0; index < count; ++index) {
                            Uri uri = uriArray[index];
                            isDbChanged |= context.getContentResolver().delete(uri, null, null) > 0;
                        }
                    } finally {
                        Dao.commit(context);
                        Dao.endTransaction(context);
                        DbUtils.notifyDatabaseChange(context.getApplicationContext());
                        StorageUtils.refreshMediaStore(context);
                    }

                    return isDbChanged;
                }
            });
        } else {
            callback.onDelete(false);
        }
    }

    /**
     * Generic form of the id overload: any item type is handed to deleteCallback. The array is
     * read as Object[] and each element is cast back to T.
     */
    public static <T> void deleteDialog(final Context context, int messageStringId, final T[] items, final Dao.OnPostDeleteCallback callback, final DeleteItemCallback<T> deleteCallback) {
        if(items != null && items.length >= 1) {
            deleteDialog(context, messageStringId, callback, new DeleteAllCallback() {
                public boolean deleteAll(Context context) {
                    Dao.begin(context);
                    boolean isDbChanged = false;
                    try {
                        Object[] itemArray = items;
                        int count = itemArray.length;

                        for(int index = 0; index < count; ++index) {
                            T id = (T) itemArray[index];
                            isDbChanged |= deleteCallback.delete(context, id) > 0;
                        }
                    } finally {
                        Dao.commit(context);
                        Dao.endTransaction(context);
                        DbUtils.notifyDatabaseChange(context.getApplicationContext());
                        StorageUtils.refreshMediaStore(context);
                    }

                    return isDbChanged;
                }
            });
        } else {
            callback.onDelete(false);
        }
    }

    /**
     * The OK button calls callback without a null check, so callback must not be null, and a null
     * context shows nothing. When bInquiry is false the view is null, so the dialog carries no
     * extra view.
     */
    public static void errorDialog(Context context, int messageStringId, final OnOkClickCallback callback, boolean bInquiry) {
        if(context == null) {
            return;
        } else {
            TextView inquiry = null;
            if(bInquiry) {
                inquiry = createInquiryHyperlink(context);
            }

            new ThemableAlertDialog.Builder(context).setTitle(R.string.error).setIcon(android.R.drawable.ic_dialog_alert).setMessage(messageStringId).setView(inquiry).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    callback.run();
                }
            }).show();
        }
    }

    /**
     * The only button is Close, which finishes the activity, so the context must be an Activity;
     * no callback is taken.
     */
    public static void errorDialog(final Context context, int messageStringId, boolean bInquiry) {
        if(context == null) {
            return;
        } else {
            TextView inquiry = null;
            if(bInquiry) {
                inquiry = createInquiryHyperlink(context);
            }

            new ThemableAlertDialog.Builder(context).setTitle(context.getString(R.string.error)).setIcon(android.R.drawable.ic_dialog_alert).setMessage(messageStringId).setView(inquiry).setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ((Activity)context).finish();
                }
            }).show();
        }
    }

    /**
     * Works like the string-id form, but the message is passed in as text.
     */
    public static void errorDialog(Context context, String message, final OnOkClickCallback callback, boolean bInquiry) {
        if(context == null) {
            return;
        } else {
            TextView inquiry = null;
            if(bInquiry) {
                inquiry = createInquiryHyperlink(context);
            }

            new ThemableAlertDialog.Builder(context).setTitle(R.string.error).setIcon(android.R.drawable.ic_dialog_alert).setMessage(message).setView(inquiry).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    callback.run();
                }
            }).show();
        }
    }

    /**
     * Returns whether any deletion changed the database; that result is passed on to
     * Dao.OnPostDeleteCallback.
     */
    public interface DeleteAllCallback {
        boolean deleteAll(Context context);
    }

    /**
     * Returns the number of rows deleted for one item; only a result above zero counts as a
     * change.
     */
    public interface DeleteItemCallback<T> {
        int delete(Context context, T item);
    }

    public interface OnOkClickCallback {
        void run();
    }
}
