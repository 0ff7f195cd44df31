/*
 * Helpers for the action bar home item, which either navigates to the parent activity or behaves
 * like the back key, plus a helper that shortens a URI.
 */
package jp.co.cytenex.traxcore.ui;

import android.app.Activity;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.app.NavUtils;

import jp.co.cytenex.traxcore.R;

public class UiNavigationHelper {
	public static void setHomeUpAction(final Activity context, final Menu menu) {
		context.getMenuInflater().inflate(R.menu.home_up_menu, menu);
	}

	public static boolean navigateUp(final Activity context, final MenuItem item) {
		if (!isUpItem(item)) {
			return false;
		}
		NavUtils.navigateUpFromSameTask(context);
		return true;
	}

	public static boolean navigateBack(final Activity context, final MenuItem item) {
		if (!isUpItem(item)) {
			return false;
		}
		// Performs the same handling as a back key press.
		context.onBackPressed();
		return true;
	}

	public static Uri getUpUri(final Uri uri) {
		if (uri == null) {
			return null;
		}
		if (uri.getPathSegments().size() <= 2) {
			return null;
		}
		final String str = uri.toString();
		final int lastIndex = str.lastIndexOf('/', str.lastIndexOf('/') - 1);
		final String newUriString = str.substring(0, lastIndex);
		return Uri.parse(newUriString);
	}

	public static boolean isUpItem(final MenuItem item) {
		return item.getItemId() == android.R.id.home;
	}

}
