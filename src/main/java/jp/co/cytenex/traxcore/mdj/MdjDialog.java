/*
 * Shows alert, error, info and progress dialogs one at a time. Requests travel as local broadcasts
 * into a single shared instance. The static show, showError and cancel methods pack type, message,
 * title and tag into an Intent. The receiver that init registers turns each Intent into an entry
 * in queue or cancelQueue. The handler then handles one cancel and one show per message. The
 * showingDialog flag keeps a second dialog from opening while one is visible. onClick clears the
 * flag and schedules the next queued entry. Nothing is received until init has run, and calling
 * init again moves the receiver and the visible dialog to the new Context.
 */
package jp.co.cytenex.traxcore.mdj;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.LinkedList;

import jp.co.cytenex.backport.app.ThemableAlertDialog;
import jp.co.cytenex.traxcore.DialogUtils;
import jp.co.cytenex.traxcore.R;

public class MdjDialog implements DialogInterface.OnClickListener {

    /**
     * The type travels as an int extra. TYPE_PROGRESS gets a dialog with no button that the user
     * cannot cancel. TYPE_ERROR_700_OR_800 adds an inquiry link when no title is given. The other
     * types share the same OK-button layout.
     */
    public static final int TYPE_ALERT  = 0;
    public static final int TYPE_ERROR  = 1;
    public static final int TYPE_INFO   = 2;
    public static final int TYPE_PROGRESS = 3;
    public static final int TYPE_ERROR_700_OR_800 = 4;

    /**
     * Both actions are sent only through LocalBroadcastManager, and the receiver that
     * registerReceiver installs filters for exactly these two.
     */
    private static final String ACTION_SHOW_DIALOG = "jp.mti.android.play.SHOW_DIALOG";
    private static final String ACTION_CANCEL_DIALOG = "jp.mti.android.play.CANCEL_DIALOG";

    private static final String ERRCODE_700 = "700";
    private static final String ERRCODE_800 = "800";

    /**
     * Null until init runs, so getInstance returns null before then.
     */
    private static MdjDialog instance;

    /**
     * Only broadcasts the tag; the match is made later in cancelDialog on the instance's handler.
     */
    public static void cancel(Context context, String tag) {
        sendCancel(context, tag);
    }

    private static void sendCancel(Context context, String tag) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCEL_DIALOG);
        intent.putExtra("tag", tag);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static MdjDialog getInstance() {
        return instance;
    }

    /**
     * unregisterReceiver runs before context is replaced, so it unregisters through the same
     * context that registered the receiver. The visible dialog is then rebuilt on the new context,
     * and a fresh receiver is registered.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new MdjDialog(context);
        } else {
            instance.unregisterReceiver();
            instance.context = context;
            instance.reshowCurrentDialog();
        }
        instance.registerReceiver();
    }

    /**
     * A null title reaches showDialog as null, which then uses the error string as the title, or
     * the info string for a progress dialog.
     */
    public static void show(Context context, int type, int message, Integer title, String tag) {
        String msg = context.getString(message);
        String ttl = title == null ? null : context.getString(title.intValue());
        send(context, type, msg, ttl, tag);
    }

    /**
     * ローカライズ済みの文字列を渡す
     */
    public static void show(Context context, int type, String message, String title) {
        send(context, type, message, title, null);
    }

    public static void show(Context context, int type, String message, String title, String tag) {
        send(context, type, message, title, tag);
    }

    public static void show(Context context, int type, int message, Integer title) {
        String msg = context.getString(message);
        String ttl = title == null ? null : context.getString(title.intValue());
        send(context, type, msg, ttl, null);
    }

    public static void showError(Context context, int message) {
        send(context, TYPE_ERROR, context.getString(message), null, null);
    }

    public static void showError(Context context, String message) {
        send(context, TYPE_ERROR, message, null, null);
    }

    /**
     * For example, errCode "700" or "800" gives TYPE_ERROR_700_OR_800 and so adds the inquiry
     * link. "701" or null stays TYPE_ERROR. The tag is always null, so these dialogs cannot be
     * cancelled by tag.
     */
    public static void showError(Context context, String message, String errCode) {
        int type = TYPE_ERROR;

        if( errCode != null &&
            (errCode.equals(ERRCODE_700) || errCode.equals(ERRCODE_800)) ) {
            type = TYPE_ERROR_700_OR_800;
        }
        send(context, type, message, null, null);
    }


    private Context context;
    private final Handler handler;
    /**
     * Pending show requests in arrival order; every access is inside synchronized(queue) because
     * enqueue and the handler may run on different threads.
     */
    private final LinkedList<DialogInfo> queue = new LinkedList <> ();
    private final LinkedList<String> cancelQueue = new LinkedList <> ();
    private BroadcastReceiver receiver;
    /**
     * While true, dequeue takes nothing from queue; set by the two show methods and cleared by
     * onClick, cancelDialog or a failed show.
     */
    private volatile boolean showingDialog = false;
    /**
     * Only showProgressDialog sets a tag here. So cancel can dismiss a visible progress dialog,
     * but for any other visible dialog it only searches the queue.
     */
    private String showingTag = null;
    private Dialog currentDialog = null;
    /**
     * Not cleared on dismissal. reshowCurrentDialog also requires showingDialog and currentDialog,
     * so a dismissed dialog is not rebuilt.
     */
    private DialogInfo currentDialogInfo = null;

    private MdjDialog(Context context) {
        this.context = context;
        // The no-argument Handler binds to the looper of the thread that runs init. Each message
        // processes at most one cancel and then at most one show. Exceptions from building a
        // dialog are printed so they do not escape handleMessage.
        this.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    MdjDialog.this.dequeueCancel();
                    MdjDialog.this.dequeue();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Returns at once while a dialog is up; queued entries wait until onClick posts the next
     * message.
     */
    private void dequeue() {
        if (showingDialog) {
            return;
        }
        DialogInfo dialogInfo = null;
        synchronized(queue){
            if (!queue.isEmpty()) {
                dialogInfo = queue.removeFirst();
            }
        }
        if (dialogInfo != null) {
            if (dialogInfo.type != TYPE_PROGRESS) {
                showDialog(dialogInfo);
            } else {
                showProgressDialog(dialogInfo);
            }
        }
    }

    /**
     * Takes only the head tag, so each handler message processes at most one cancel.
     */
    private void dequeueCancel() {
        String tag = null;
        synchronized(cancelQueue) {
            if (!cancelQueue.isEmpty()) {
                tag = cancelQueue.removeFirst();
            }
        }
        if (tag != null) {
            cancelDialog(tag);
        }
    }

    private void cancelDialog(String tag) {
        // A visible dialog is dismissed only when it was shown with this exact tag, which in
        // practice means a progress dialog.
        if (showingDialog && showingTag != null && showingTag.equals(tag) && currentDialog != null) {
            currentDialog.dismiss();
            showingDialog = false;
            showingTag = null;
            currentDialog = null;
        } else {
            // Otherwise only a queued request is dropped, and only the first one whose tag equals
            // the given one; a null tag matches nothing.
            DialogInfo removeDialogInfo = null;
            synchronized(queue) {
                for(DialogInfo info : queue) {
                    if (info.tag != null &&
                        info.tag.equals(tag)) {
                        removeDialogInfo = info;
                        break;
                    }
                }
                if (removeDialogInfo != null) {
                    queue.remove(removeDialogInfo);
                }
            }
        }
    }

    private void enqueue(Bundle extras) {
        DialogInfo dialogInfo = new DialogInfo();
        // A missing type extra falls back to TYPE_ALERT; missing strings stay null.
        dialogInfo.type = extras.getInt("type", TYPE_ALERT);
        dialogInfo.msg = extras.getString("msg");
        dialogInfo.title = extras.getString("title");
        dialogInfo.tag = extras.getString("tag");

        synchronized(queue) {
            queue.add(dialogInfo);
        }

        // dispatchMessage calls handleMessage directly on the calling thread, so the request may
        // be shown before onReceive returns.
        handler.dispatchMessage(Message.obtain());
    }

    private void enqueueCancel(String tag) {
        synchronized(cancelQueue) {
            cancelQueue.add(tag);
        }
        handler.dispatchMessage(Message.obtain());
    }

    private void reshowCurrentDialog() {
        if (showingDialog &&
            currentDialog != null &&
            currentDialogInfo != null) {
            // Dismissing a dialog whose Context is already destroyed can throw
            // IllegalArgumentException; it is caught so the new dialog still gets built.
            try {
                currentDialog.dismiss();
            } catch(IllegalArgumentException e) {
                // the window of a destroyed Context is already gone
            }
            if (currentDialogInfo.type != TYPE_PROGRESS) {
                showDialog(currentDialogInfo);
            } else {
                showProgressDialog(currentDialogInfo);
            }
        }
    }

    private void registerReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each broadcast only queues work; the display or the dismissal happens through
                // the handler.
                if (intent.getAction().equals(ACTION_SHOW_DIALOG)) {
                    enqueue(intent.getExtras());
                } else if (intent.getAction().equals(ACTION_CANCEL_DIALOG)) {
                    enqueueCancel(intent.getStringExtra("tag"));
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_SHOW_DIALOG);
        intentFilter.addAction(ACTION_CANCEL_DIALOG);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter);
    }

    /**
     * Packs the request into extras that enqueue reads back under the same keys; a null title or
     * tag is stored as a null extra.
     */
    private static void send(Context context, int type, String msg, String title, String tag) {
        Intent intent = new Intent();
        intent.setAction(ACTION_SHOW_DIALOG);
        intent.putExtra("type", type);
        intent.putExtra("msg", msg);
        intent.putExtra("title", title);
        intent.putExtra("tag", tag);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void showDialog(DialogInfo dialogInfo) {
        showingDialog = true;
        // A tag is never kept for this kind of dialog, so cancel by tag cannot dismiss it once
        // shown.
        showingTag = null;
        currentDialogInfo = dialogInfo;

        ThemableAlertDialog.Builder builder = new ThemableAlertDialog.Builder(context);
        if (dialogInfo.title != null) {
            builder.setTitle(dialogInfo.title);
        } else {
            TextView view = null;
            // view stays null except for the 700/800 type, and setView(null) leaves the dialog
            // with only its message.
            if (dialogInfo.type == TYPE_ERROR_700_OR_800) {
                view = DialogUtils.createInquiryHyperlink(context);
            }
            builder.setTitle(R.string.error);
            builder.setView(view);
        }
        builder.setMessage(dialogInfo.msg);
        // Passing this makes onClick the only path that clears showingDialog for these dialogs.
        builder.setNeutralButton(R.string.ok, this);
        try {
            currentDialog = builder.show();
        } catch(RuntimeException e) {
            showingDialog = false;
            showingTag = null;
            throw e;
        }
    }

    private void showProgressDialog(DialogInfo dialogInfo) {
        showingDialog = true;
        showingTag = dialogInfo.tag;
        currentDialogInfo = dialogInfo;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (dialogInfo.title != null) {
            builder.setTitle(dialogInfo.title);
        } else {
            builder.setTitle(R.string.info);
        }
        builder.setMessage(dialogInfo.msg);
        // With no button and setCancelable(false), this dialog closes only through cancel with its
        // tag or through a rebuild in init.
        builder.setCancelable(false);
        try {
            currentDialog = builder.show();
        } catch(RuntimeException e) {
            showingDialog = false;
            showingTag = null;
            throw e;
        }
    }

    private void unregisterReceiver() {
        // Null after the receiver is removed, so a repeated call does nothing.
        if (receiver != null) {
            try {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
            } catch(IllegalArgumentException e) {
                // intentionaly ignored
            }
            receiver = null;
        }
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        // Clears the visible-dialog state before scheduling the next entry, so dequeue will accept
        // it.
        showingDialog = false;
        showingTag = null;
        currentDialog = null;

        synchronized(queue) {
            if (!queue.isEmpty()) {
                // sendEmptyMessage posts rather than dispatching, so the next dialog opens after
                // this click has been handled.
                handler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * One queued or visible request; type, msg, title and tag are copied straight from the
     * broadcast extras.
     */
    private class DialogInfo {
        int type;
        String msg;
        String title;
        String tag;
    }

}
