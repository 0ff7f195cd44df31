/*
 * Small device queries over the Android Context.
 */
package jp.co.cytenex.traxcore.common;

import android.content.Context;
import android.content.res.Configuration;

public class SystemUtils {

	public static boolean hasHardwareMenuKey(Context ctx){
		// Always reports no hardware menu key, whatever the context.
		return false;
	}
	
	public static boolean isPortraitOriented(Context context) {		
		int fixedOrientation = context.getResources().getConfiguration().orientation;
		return (fixedOrientation == Configuration.ORIENTATION_PORTRAIT);
	}
	
}
