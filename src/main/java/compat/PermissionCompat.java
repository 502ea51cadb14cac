package compat;

import android.app.Activity;

/**
 * The app's own permission shim.
 */
public class PermissionCompat {

	/**
	 * @return 0 (PackageManager.PERMISSION_GRANTED) when the permission is granted
	 */
	public static int checkSelfPermission(Activity activity, String permission) {
		return activity.checkSelfPermission(permission);
	}
}
