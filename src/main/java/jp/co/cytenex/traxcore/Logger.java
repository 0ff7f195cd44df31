/*
 * Wraps android.util.Log behind a global switch and per-instance settings. init reads the logging
 * flag from resources into sIsLog. Each instance copies isEnabled && sIsLog when it is
 * constructed, so a Logger created before init keeps logging off. The grouped methods also need
 * the group number to be in the list set through setAllowed. The ungrouped error methods and
 * printError write to Log.e whatever the switches are.
 */
package jp.co.cytenex.traxcore;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Logger {
    /**
     * Chunk size, in characters, by which i(String, String) steps through a long message.
     */
    private static final int MSG_MAX_LENGTH = 4096;
    /**
     * Global switch, which stays false until init runs.
     */
    private static boolean sIsLog = false;
    private final String mTag;
    private final boolean isLog;
    /**
     * Group numbers that the grouped methods accept; when this is null, no group is accepted.
     */
    private int[] mAllowedGroups;

    /**
     * The global switch is read only here, so a later call to init does not change this instance.
     */
    public Logger(String tag, boolean isEnabled) {
        this.isLog = isEnabled && sIsLog;
        this.mTag = tag;
    }

    public Logger(String tag, boolean isEnabled, int[] allowedGroups) {
        this(tag, isEnabled);
        this.setAllowed(allowedGroups);
    }

    public static void debug(String tag, String msg) {
        if(sIsLog) {
            ;
        }

    }

    public static void error(String tag, Exception e) {
        error(tag, Log.getStackTraceString(e));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * Must run before creating any logger whose output should follow the resource flag.
     */
    public static void init(Context context) {
        sIsLog = context.getResources().getBoolean(R.bool.logging);
    }

    public static void verbose(String tag, String msg) {
        if(sIsLog) {
            ;
        }

    }

    public static void warning(String tag, String msg) {
        if(sIsLog) {
            ;
        }

    }

    public void d(int group, String msg) {
        if(this.isLog && this.isAllowed(group)) {
            this.d(this.mTag + " " + group, msg);
        }

    }

    /**
     * Reads the stream to its end, one line at a time, and passes each line to d(String). An
     * IOException is logged as an error and ends the reading.
     */
    public void d(InputStream in) {
        try {
            InputStreamReader streamReader = new InputStreamReader(in);
            BufferedReader reader = new BufferedReader(streamReader);
            String line = null;

            while((line = reader.readLine()) != null) {
                this.d(line);
            }

        } catch (IOException ex) {
            this.e(ex);
        }
    }

    public void d(String msg) {
        this.d(this.mTag, msg);
    }

    public void d(String tag, String msg) {
        if(this.isLog) {
            ;
        }

    }

    /**
     * Unlike the grouped debug and info forms, this checks only the group, not isLog.
     */
    public void e(int group, String msg) {
        if(this.isAllowed(group)) {
            this.e(this.mTag, msg);
        }

    }

    public void e(Exception e) {
        this.e(Log.getStackTraceString(e));
    }

    public void e(Exception e, boolean fabric) {
        this.e(Log.getStackTraceString(e));
    }

    public void e(OutOfMemoryError e, boolean fabric) {
        this.e(Log.getStackTraceString(e));
    }

    public void e(String msg) {
        this.e(this.mTag, msg);
    }

    public void e(String msg, Exception e) {
        this.e(this.mTag, msg, e);
    }

    public void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public void e(String tag, String msg, Exception e) {
        Log.e(tag, msg, e);
    }

    public void i(int group, String msg) {
        if(this.isLog && this.isAllowed(group)) {
            this.i(this.mTag, msg);
        }

    }

    public void i(String msg) {
        this.i(this.mTag, msg);
    }

    public void i(String tag, String msg) {
        if(this.isLog) {
            while(msg.length() > MSG_MAX_LENGTH) {
                String substring = msg.substring(0, MSG_MAX_LENGTH);
                msg = msg.substring(MSG_MAX_LENGTH);
            }

        }
    }

    public void v(int group, String msg) {
        if(this.isLog && this.isAllowed(group)) {
            this.v(this.mTag + " " + group, msg);
        }

    }

    public void v(String msg) {
        this.v(this.mTag, msg);
    }

    public void v(String tag, String msg) {
        if(this.isLog) {
            ;
        }

    }

    public void w(int group, String msg) {
        if(this.isAllowed(group)) {
            this.w(this.mTag, msg);
        }

    }

    public void w(String msg) {
        this.w(this.mTag, msg);
    }

    public void w(String tag, String msg) {
    }

    /**
     * Scans the allowed groups one by one, so a group matches only if it appears in the list.
     */
    public boolean isAllowed(int group) {
        if(this.mAllowedGroups == null) {
            return false;
        } else {
            int[] groups = this.mAllowedGroups;
            int count = groups.length;

            for(int index = 0; index < count; ++index) {
                int allowedGroup = groups[index];
                if(allowedGroup == group) {
                    return true;
                }
            }

            return false;
        }
    }

    public void printError(String msg) {
        Log.e(this.mTag, msg);
    }

    public void printError(String msg, Exception e) {
        Log.e(this.mTag, msg, e);
    }

    public void setAllowed(int[] groups) {
        this.mAllowedGroups = groups;
    }
}
