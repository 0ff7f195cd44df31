/*
 * Static helpers that query the system for this app's running tasks, check the API level and the
 * screen size class, and keep one shared visibility flag that callers write with setAppVisibility
 * and read with isAppVisible.
 */
package jp.co.cytenex.traxcore.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;

import java.util.List;

public class UIUtils {

	/** Whether the application is currently visible */
	protected static boolean isVisible = false;

	public static int getActiviesApplicationInBackStack(final Context context) {
		int cnt = 0;

		final ActivityManager taskList = (ActivityManager)(context.getSystemService(Context.ACTIVITY_SERVICE));
		// Only the ten most recent tasks are inspected; each task whose top activity belongs to
		// this package adds all of its activities to the count.
		final List<ActivityManager.RunningTaskInfo> taskInfos = taskList.getRunningTasks(10);

		for (final ActivityManager.RunningTaskInfo info : taskInfos) {
			if (info.topActivity.getPackageName().equals(context.getPackageName())) {
				cnt += info.numActivities;
			}
		}

		return cnt;
	}

	public static boolean isAppVisible() {
		return isVisible;
	}

	public static boolean isApplicationBroughtToBackground(final Activity activity) {
		final ActivityManager am = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);

		final List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (!tasks.isEmpty()) {
			final ComponentName topActivity = tasks.get(0).topActivity;
			try {
				final PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES);
				// Returns false when the foreground task's top activity is one this package
				// declares, or when the package info cannot be found; otherwise, or when no task
				// is listed, it returns true.
				for (final ActivityInfo activityInfo : pi.activities) {
					if (topActivity.getClassName().equals(activityInfo.name)) {
						return false;
					}
				}
				return true;
			} catch (final PackageManager.NameNotFoundException e) {
				return false;
			}
		}
		return true;
	}

	public static boolean isHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * Check if this application is running in tablet
	 */
	public static boolean isTablet(final Context context) {
		// Only size class 4 under SCREENLAYOUT_SIZE_MASK passes, so a large layout, value 3,
		// returns false.
		return isHoneycomb() && ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 4);
	}

	public static void setAppVisibility(final boolean mIsVisible) {
		isVisible = mIsVisible;
	}

	private UIUtils() {
	}
}
