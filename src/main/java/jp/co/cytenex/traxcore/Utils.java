package jp.co.cytenex.traxcore;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseBooleanArray;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jp.co.cytenex.traxcore.common.SystemUtils;
import jp.co.cytenex.traxcore.sync.SyncLauncher;
import jp.co.cytenex.traxcore.ui.cursoradapters.MenuCursorAdapter;
import jp.co.cytenex.traxcore.ui.phone.NowVideoPlayingActivity;

/**
 * Small static helpers shared by the whole tree.
 */
public class Utils {

    private static final Logger log = new Logger(Utils.class.getSimpleName(), true);

    /**
     * Set when a fragment switch pops the current fragment; the popped FilteredMediaFragment then
     * exits with a fade-out once and clears the flag.
     */
    public static boolean replacePopAnimation = false;

    /**
     * Checked positions (true values) of the array, each shifted by offset; a negative offset
     * removes header rows, e.g. offset -1 turns checked positions 1 and 3 into 0 and 2. Shifted
     * positions are not range checked. A null array (no choice mode) gives an empty array.
     */
    public static int[] getTruesFromSparseBooleanArray(SparseBooleanArray checked, int offset) {
        if (checked == null) {
            return new int[0];
        }
        // Counting first sizes the array exactly. Positions come out ascending, in the key order
        // of the sparse array.
        int count = 0;
        for (int i = 0; i < checked.size(); i++) {
            // Only true values count; an unchecked position can stay in the array as false.
            if (checked.valueAt(i)) {
                count++;
            }
        }
        int[] positions = new int[count];
        int j = 0;
        for (int i = 0; i < checked.size(); i++) {
            if (checked.valueAt(i)) {
                positions[j++] = checked.keyAt(i) + offset;
            }
        }
        return positions;
    }

    /**
     * Cursor positions of the checked rows of a menu adapter: checked menu rows are left out and
     * every other position drops the menus before it, e.g. menus {0,3} and checked 1, 3 and 5 give
     * 0 and 3.
     */
    public static int[] getTruesFromSparseBooleanArray(SparseBooleanArray checked, MenuCursorAdapter adapter) {
        if (checked == null) {
            return new int[0];
        }
        int count = 0;
        for (int i = 0; i < checked.size(); i++) {
            // Same condition as the filling pass; if they differ the array is too short or ends in
            // zeros.
            if (checked.valueAt(i) && !adapter.isMenuPosition(checked.keyAt(i))) {
                count++;
            }
        }
        int[] positions = new int[count];
        int j = 0;
        for (int i = 0; i < checked.size(); i++) {
            final int position = checked.keyAt(i);
            if (checked.valueAt(i) && !adapter.isMenuPosition(position)) {
                positions[j++] = position - adapter.getCountOfPreviousUncheckablePositions(position);
            }
        }
        return positions;
    }

    /**
     * The raw checked state at a list position, with no header offset.
     */
    public static boolean isCheckedRealPosition(SparseBooleanArray checked, int position) {
        // A null array gives false.
        return checked != null && checked.get(position);
    }

    public static long[] longListToLongArray(List<Long> list) {
        long[] array = new long[list.size()];
        for (int i = 0; i < array.length; i++) {
            // A null element throws on unboxing.
            array[i] = list.get(i);
        }
        return array;
    }

    public static boolean isApiLevelAtLeast(int apiLevel) {
        return Build.VERSION.SDK_INT >= apiLevel;
    }

    public static boolean isApiLevelGreaterThanGingerbread() {
        // True from Honeycomb (API 11) on.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1;
    }

    public static boolean isPortraitOrientation(Context context) {
        return SystemUtils.isPortraitOriented(context);
    }

    /**
     * Fragment arguments from an intent: the data Uri under "_uri" (left out when there is none)
     * plus every extra under its own key, such as "type".
     */
    public static Bundle intentToFragmentArguments(Intent intent) {
        final Bundle arguments = new Bundle();
        if (intent == null) {
            return arguments;
        }
        final Uri data = intent.getData();
        if (data != null) {
            // Extras are added after this, so an extra named "_uri" replaces the data Uri.
            arguments.putParcelable("_uri", data);
        }
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            arguments.putAll(extras);
        }
        return arguments;
    }

    /**
     * Exact, case-sensitive equality; two nulls are equal.
     */
    public static boolean compare(String first, String second) {
        if (first == null) {
            return second == null;
        }
        return first.equals(second);
    }

    public static String[] concat(String[] first, String[] second) {
        // Neither array may be null; the elements of first come before those of second.
        final String[] result = new String[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    public static boolean isVideoActivity(Context context) {
        return context instanceof NowVideoPlayingActivity;
    }

    public static int safeLongToInt(long value) {
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            // Throws rather than truncating, so a value out of the int range is never silently
            // changed.
            throw new IllegalArgumentException(value + " cannot be cast to int without changing its value.");
        }
        return (int) value;
    }

    public static Uri[] parcelableToUriArray(Parcelable[] parcelables) {
        final Uri[] uris = new Uri[parcelables.length];
        for (int i = 0; i < parcelables.length; i++) {
            // Every element must be a Uri, or the cast throws ClassCastException.
            uris[i] = (Uri) parcelables[i];
        }
        return uris;
    }

    /**
     * True when another installed app carries this library's SyncLauncher, i.e. another app built
     * on the same core that syncs the same media into the shared MediaMonkey folder of the
     * storage. This app then leaves the sync to it.
     */
    public static boolean isOtherAppInstalled(Context context) {
        // Lists the receivers of this broadcast that match a file Uri. Only a SyncLauncher in
        // another package counts; this app's own entry is skipped.
        final Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.parse("file:///"));
        final List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        if (receivers == null) {
            return false;
        }
        for (ResolveInfo info : receivers) {
            if (info.activityInfo != null
                    && SyncLauncher.class.getName().equals(info.activityInfo.name)
                    && !context.getPackageName().equals(info.activityInfo.packageName)) {
                log.d("Other application installed: " + info.activityInfo.packageName);
                return true;
            }
        }
        return false;
    }

    public static boolean isMimeTypeAudio(Uri uri, String type) {
        return isMimeType(uri, type, "audio/");
    }

    public static boolean isMimeTypeVideo(Uri uri, String type) {
        return isMimeType(uri, type, "video/");
    }

    /**
     * The intent type decides; without one the type is guessed from the file extension of the
     * uri (a video is started with a file uri and no type).
     */
    private static boolean isMimeType(Uri uri, String type, String prefix) {
        if (type == null && uri != null) {
            // Gives an empty string when the uri has no extension, hence the length check.
            final String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            if (extension != null && extension.length() > 0) {
                // Lower-cased, so "MP3" maps like "mp3". An unknown extension leaves type null and
                // gives false.
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
            }
        }
        return type != null && type.startsWith(prefix);
    }

    public static Set<String> keySet(ContentValues values) {
        // A new set; changing it does not touch the values.
        final Set<String> keys = new HashSet<>();
        for (Map.Entry<String, Object> entry : values.valueSet()) {
            keys.add(entry.getKey());
        }
        return keys;
    }

    /**
     * Must run before the content view is created.
     */
    public static void fullscreenOn(Activity activity) {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static int convertDp2Px(Context context, int dp) {
        // Adding 0.5 rounds positive values to the nearest pixel, e.g. 3dp at density 1.5 is 4.5
        // and becomes 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
