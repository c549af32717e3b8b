package app.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One permission with its display texts and the grant state captured when it was built.
 */
public final class PermissionObject implements Serializable {

	private String permission;
	private String title;
	private String grantedDescription;
	private String deniedDescription;
	private boolean granted;
	private ArrayList<PermissionObject> permissionObjects;

	public PermissionObject() {
	}

	private PermissionObject(String permission, String title, String grantedDescription, String deniedDescription, Context context) {
		this.permission = permission;
		this.title = title;
		this.grantedDescription = grantedDescription;
		this.deniedDescription = deniedDescription;
		// A snapshot; the state does not follow later changes, and setGranted can only turn it on.
		this.granted = isPermissionGranted(context.getApplicationContext(), permission);
	}


	public String getTitle() {
		return title;
	}

	public String getDescription(boolean granted) {
		return granted ? grantedDescription : deniedDescription;
	}

	public boolean isGranted() {
		return granted;
	}

	public String getPermission() {
		return permission;
	}

	public void setGranted() {
		this.granted = true;
	}


	/**
	 * Uses no instance fields and keeps the input order of the permissions that are missing.
	 */
	public ArrayList<String> getDeniedPermissions(Context context, ArrayList<String> allPermissions) {
		ArrayList<String> deniedPermissions = new ArrayList<>();
		for (int i = 0; i < allPermissions.size(); i++) {
			if (!isPermissionGranted(context, allPermissions.get(i))) {
				Logger.d("PermissionObject", "permission is not granted: " + allPermissions.get(i));
				deniedPermissions.add(allPermissions.get(i));
			}
		}

		return deniedPermissions;
	}

	public ArrayList<PermissionObject> buildPermissionObjects(Context context, ArrayList<String> permissions) {
		// Replaced on every call, with one object per input entry in the same order.
		permissionObjects = new ArrayList<>();

		for (int i = 0; i < permissions.size(); i++) {
			PermissionObject po = new PermissionObject(

					permissions.get(i),
					PermissionCatalog.getInstance().getTitle(permissions.get(i)),
					PermissionCatalog.getInstance().getGrantedDescription(permissions.get(i)),
					PermissionCatalog.getInstance().getDeniedDescription(permissions.get(i)),
					context
			);

			permissionObjects.add(po);
		}

		return permissionObjects;
	}


	/**
	 * Checks if permission is present in manifest and granted
	 *
	 * @return true if both the permission is present in the applications manifest, and that it is currently granted
	 * returns false if either the permission is not present in the application's manifest, or the permission is not currently granted
	 */
	public static boolean isPermissionGranted(Context context, String permission) {
		boolean granted = true;
		// Below Android 6.0 there is no runtime grant, so every permission reports true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			switch (permission) {
				// The overlay entry is a Settings action rather than a runtime permission, so it
				// is checked with canDrawOverlays.
				case "android.settings.action.MANAGE_OVERLAY_PERMISSION":
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						granted = Settings.canDrawOverlays(context);
					}
					break;
				default:
					granted = checkPermission(context, permission);
					break;
			}
		}
		return granted;
	}

	private static boolean checkPermission(Context context, String permission) {
		boolean granted;
		// PermissionChecker also treats a permission blocked by app-ops as not granted.
		if (PermissionChecker.checkSelfPermission(context, permission) == PermissionChecker.PERMISSION_GRANTED) {
			Logger.i("PermissionObject", "GRANTED " + permission);
			granted = true;
		} else {
			Logger.w("PermissionObject", "DENIED " + permission);
			granted = false;
		}
		return granted;
	}

	/**
	 * Requests the selected permission. Some permissions are hybrid, and thus needs this function to handle the permission separately
	 */
	public void requestPermission(Activity activity, String permission, int requestCode) {
		// Only the overlay has its own case. It opens this package's overlay settings screen, and
		// the result arrives with requestCode. It is no runtime permission, so none is requested.
		switch (permission) {
			case "android.settings.action.MANAGE_OVERLAY_PERMISSION":
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (!Settings.canDrawOverlays(activity)) {
						activity.startActivityForResult(
								new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
										Uri.parse("package:" + activity.getPackageName())),
								requestCode);
					}
				}
				return;
		}

		ActivityCompat.requestPermissions(activity,
				new String[]{permission},
				requestCode);
	}
}
