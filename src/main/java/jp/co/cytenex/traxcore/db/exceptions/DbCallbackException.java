/*
 * Unchecked exception that wraps an exception caught while a database callback runs. One
 * constructor merges two stack traces, the callback's real frames first and a supplied caller
 * trace after, so both show in one report.
 */
package jp.co.cytenex.traxcore.db.exceptions;

import android.app.DownloadManager;

public class DbCallbackException extends RuntimeException {

    private static final long serialVersionUID = -3995237418958778675L;

    /**
     * The message is the cause's simple class name plus a fixed suffix, so an
     * IllegalStateException yields "IllegalStateException catched while db callback was executed".
     */
    public DbCallbackException(DownloadManager.Request request, Exception e) {
        super(e.getClass().getSimpleName() + " catched while db callback was executed", e);
    }

    public DbCallbackException(String message, Exception e) {
        super(message, e);
    }

    public DbCallbackException(String[] methodNames, Exception e) {
    }

    /**
     * No cause is attached here; realEx's class name and localized text go into the message
     * instead. With 3 real frames and 2 synthetic frames, size is 5: slots 0–2 take realTrace and
     * slots 3–4 take syntethicTrace[0..1].
     */
    public DbCallbackException(StackTraceElement[] syntethicTrace, Exception realEx) {
        super("Catched while db callback was executed:\n" + realEx.getClass().getSimpleName() + ": "
                + realEx.getLocalizedMessage());

        StackTraceElement[] realTrace = realEx.getStackTrace();

        // real trace first, followed by the synthetic caller trace
        int size = syntethicTrace.length + realTrace.length;
        StackTraceElement[] trace = new StackTraceElement[size];

        for (int i = 0; i < size; i++) {
            if (i < realTrace.length) {
                trace[i] = realTrace[i];
            } else {
                trace[i] = syntethicTrace[i - realTrace.length];
            }
        }
        setStackTrace(trace);
    }

    public DbCallbackException(Exception e) {
        super(e);
    }

}
