package app.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.calldorado.Calldorado;
import com.calldorado.permissions.OptInActivity;
import com.calldorado.permissions.PermissionCheckActivity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Holds the opt-in and permission flow as static state shared by every call in the process. Most
 * methods read currentActivity, so one of initCalldorado or startOptInActivity must have run
 * first.
 */
public final class PermissionHandler {

	private static boolean requestFlag;

	private static ArrayList<String> permissionList;
	private static Activity currentActivity;

	public static final class RequestMode {
		protected RequestMode() {
		}

		public static final int FIRST_PASS = 1;
		public static final int SECOND_PASS = 2;

		private static final int[] VALUES = new int[]{FIRST_PASS, SECOND_PASS};
	}

	private static boolean handled = false;

	private static String packageName = "";
	private static boolean optInStarted = false;

	public static boolean handlingStarted = false;
	private static boolean pendingPermissionCheck = false;


	/**
	 * A null activity or presentation type returns before any state or store is touched. Otherwise
	 * the settings are stored first, then handling either runs now or waits for the INITSDK
	 * broadcast.
	 */
	public static void initCalldorado(Activity activity, boolean requestFlag, Calldorado.OptInPresentationType optInPresentationType, ArrayList<String> permissionList) {
		Logger.d("CalldoradoPermissionHandler", "initCalldorado()..");
		if (activity == null || optInPresentationType == null) {
			Log.e("Calldorado", "Start calldorado called with illegal null parameters. Calldorado not starting.");
			return;
		}
		PermissionHandler.requestFlag = requestFlag;
		PermissionHandler.permissionList = permissionList;
		PermissionHandler.currentActivity = activity;
		packageName = activity.getPackageName();
		Logger.d("CalldoradoPermissionHandler", "getOptInType.toString() " + optInPresentationType.toString());
		ConfigHolder.from(activity).getStore().setPresentationType(activity, optInPresentationType.toString());
		ConfigHolder.from(activity).getStore().setOptIn(activity, requestFlag);
		ConfigHolder.from(activity).getStore().commit(activity);
		ConfigHolder.from(activity).getStore().setPermissionList(activity, permissionList);

		final boolean isInited = activity.getSharedPreferences("calldorado", Context.MODE_PRIVATE).getBoolean("sdkIsInitialized", false);

		if (isInited) {
			// Already initialized. Simply handle opt-in and permissions
			if (!handlingStarted) {
				handleOptInAndPermissions("CalldoradoPermissionHandler");
			}
		} else {
			// Not yet initialized
			final Intent initsdk_intent = new Intent();
			initsdk_intent.setAction("com.calldorado.android.intent.INITSDK");
			// Limits the broadcast to receivers in this app's own package.
			initsdk_intent.setPackage(packageName);
			initsdk_intent.putExtra("EnableLogging", true);

			// Checks are only skipped when the opt-in has never been shown.
			if (!activity.getSharedPreferences("calldorado", Context.MODE_PRIVATE).getBoolean("optInHasBeenShown", false)) {
				Logger.d("CalldoradoPermissionHandler", "Opt In has not yet been shown. Initializing Calldorado with skip checks boolean");
				ConfigHolder.from(activity).getStore().setSkipChecks(activity, true);
			}
			activity.sendBroadcast(initsdk_intent);
		}
	}

	public static void handleOptInAndPermissions(String calledFrom) {

		Logger.d("CalldoradoPermissionHandler", "handleOptInAndPermissions().." + calledFrom);

		// Set before the activity check, so later initCalldorado calls skip handling even if this
		// call does nothing.
		handlingStarted = true;

		// currentActivity is set by initCalldorado() or startOptInActivity()
		if (currentActivity != null) {
			ConfigStore store = ConfigHolder.from(currentActivity).getStore();
			// valueOf throws IllegalArgumentException unless the stored string exactly matches a
			// constant name.
			Calldorado.OptInPresentationType optInType = Calldorado.OptInPresentationType.valueOf(store.getPresentationType(currentActivity));

			Logger.d("CalldoradoPermissionHandler", "optInType " + optInType.toString());
			Logger.d("CalldoradoPermissionHandler", "ServerControlled " + Calldorado.OptInPresentationType.ServerControlled.toString());
			Logger.d("CalldoradoPermissionHandler", "OD type " + store.getOdType());

			if (Calldorado.OptInPresentationType.ServerControlled.equals(optInType)) {
				// Only odType 1 means FullScreen; 0 and any other value fall back to Dialog.
				switch (store.getOdType()) {
					case 0:
						optInType = Calldorado.OptInPresentationType.Dialog;
						break;
					case 1:
						optInType = Calldorado.OptInPresentationType.FullScreen;
						break;
					default:
						optInType = Calldorado.OptInPresentationType.Dialog;
						break;
				}
			}

			// A pending permission check restarts the opt-in activity
			if (pendingPermissionCheck) {
				// A pending check from checkPermissions takes priority over the permission paths
				// and is cleared once the opt-in is started.
				startOptInActivity(currentActivity, requestFlag, permissionList);
				pendingPermissionCheck = false;
			} else if (permissionList == null) {
				// With no caller list, only the three SDK permissions are considered.
				handlePermissions(currentActivity, requestFlag, "CalldoradoPermissionHandler");
			} else {
				handlePermissionsWithList(currentActivity, requestFlag, permissionList, "CalldoradoPermissionHandler");
			}
		}
	}

	public static void handlePermissions(Activity context, boolean requestFlag, String calledFrom) {

		// requestMode is fixed to SECOND_PASS, so isFirstPass is always false here.
		int requestMode = RequestMode.SECOND_PASS;
		Logger.d("CalldoradoPermissionHandler", "handlePermissions()... from " + calledFrom);
		// Should run an actual permission request screen/activity (for marshmallow and up)
		boolean isFirstPass = requestMode == RequestMode.FIRST_PASS;


		final boolean optInHasBeenShown = context.getSharedPreferences("calldorado", Context.MODE_PRIVATE).getBoolean("optInHasBeenShown", false);
		final boolean optInShouldShow = ConfigHolder.from(context).getStore().shouldShowOptIn();

		Logger.d("CalldoradoPermissionHandler", "handlePermissions()..optInHasBeenShown = " + optInHasBeenShown + ",      optInShouldShow = " + optInShouldShow);

		if (optInShouldShow && !optInHasBeenShown && !ConfigHolder.from(context).getStore().isRuntimeRequest()) {
			// Hasn't shown opt in yet, so start the opt-in activity first
			startOptInActivity(context, requestFlag, null);
		} else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ConfigHolder.from(context).getStore().isRuntimeRequest())) {
			//doNotAskAgainStatus holds one character per permission:
			//0 = not marked, 1 = marked, 2 = marked and permission denied
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

			// The default "000" gives one status character to each of the three SDK permissions. A
			// stored string shorter than that makes charAt throw StringIndexOutOfBoundsException.
			String doNotAskAgainStatus = prefs.getString("permissionDeniedDoNotAskAgainStatus", "000");

			ArrayList<String> allPermissions = new ArrayList<>();

			// Permissions the SDK itself needs
			allPermissions.add("android.permission.READ_PHONE_STATE");
			allPermissions.add("android.permission.WRITE_CONTACTS");
			allPermissions.add("android.permission.ACCESS_COARSE_LOCATION");

			// A copy, so removals below do not shift the indices of allPermissions used by the
			// loop.
			ArrayList<String> askAgainPermissionList = (ArrayList<String>) allPermissions.clone();

			// loop through the check to set them whether they've been previously denied
			boolean permissionStatusHasChanged = false;
			String newDoNotAskAgainStatus = "";

			for (int i = 0; i < allPermissions.size(); i++) {
				// A '2' stays '2' while the permission is still denied and drops to '0' once
				// granted. In both cases the permission is not asked for again on this pass.
				if (doNotAskAgainStatus.charAt(i) == '2') {
					// Permission has previously been checked - notified - and not allowed
					if (!PermissionObject.isPermissionGranted(context.getApplicationContext(), allPermissions.get(i))) {
						// Permission has been checked and it's still not enabled.
						newDoNotAskAgainStatus += "2";
					} else {
						newDoNotAskAgainStatus += "0";
						permissionStatusHasChanged = true;
					}
					askAgainPermissionList.remove(allPermissions.get(i));
				} else if (doNotAskAgainStatus.charAt(i) == '0') {
					// Permission has not been recorded
					newDoNotAskAgainStatus += "0";
					// A '0' permission is asked for only if it is still missing; a '1' always
					// stays in the ask list.
					if (PermissionObject.isPermissionGranted(context.getApplicationContext(), allPermissions.get(i))) {
						askAgainPermissionList.remove(allPermissions.get(i));
					}
				} else if (doNotAskAgainStatus.charAt(i) == '1') {
					newDoNotAskAgainStatus += "1";
				}
			}

			Logger.d("CalldoradoPermissionHandler", "handlePermissons() permissionStatusHasChanged = " + permissionStatusHasChanged
					+ ", newDoNotAskAgainStatus = " + newDoNotAskAgainStatus);

			// Written only when some '2' became '0'. For example, "200" with READ_PHONE_STATE now
			// granted is stored as "000".
			if (permissionStatusHasChanged) {
				prefs.edit().putString("permissionDeniedDoNotAskAgainStatus", newDoNotAskAgainStatus).commit();
			}
			// Added after the loop, so the overlay entry has no status character and is never in
			// askAgainPermissionList.
			allPermissions.add("android.settings.action.MANAGE_OVERLAY_PERMISSION");

			if (!ConfigHolder.from(context).getStore().shouldSkipPermissions()) {
				// The check screen opens if something can be asked for. It also opens when the
				// overlay is needed, phone state is granted and drawing over other apps is not
				// allowed.
				if (!askAgainPermissionList.isEmpty() ||
						(!ConfigHolder.from(context).getStore().isOverlayNotNeeded() && PermissionObject.isPermissionGranted(context, "android.permission.READ_PHONE_STATE") && !Settings.canDrawOverlays(context))) {

					Logger.d("CalldoradoPermissionHandler", "handlePermissions()  One or more permissions missing");

					startPermissionCheckActivity(context, allPermissions, packageName, isFirstPass, askAgainPermissionList);
				}

				// Runs whether or not the check screen was started.
				if (ConfigHolder.from(context).getStore().shouldRequestPermissions(context)) {
					ConfigHolder.from(context).getStore().markChecked();
				}
			}
		}
	}

	/**
	 * permissionListWithOptIn must not be null; handleOptInAndPermissions only passes a non-null
	 * list.
	 */
	public static void handlePermissionsWithList(Activity context, boolean requestFlag, ArrayList<String> permissionListWithOptIn, String calledFrom) {

		int requestMode = RequestMode.SECOND_PASS;
		Logger.d("CalldoradoPermissionHandler", "handlePermissions() -added permissions version2... called from: " + calledFrom);
		// Should run an actual permission request screen/activity (for marshmallow and up)
		boolean isFirstPass = requestMode == RequestMode.FIRST_PASS;


		final boolean optInHasBeenShown = context.getSharedPreferences("calldorado", Context.MODE_PRIVATE).getBoolean("optInHasBeenShown", false);
		final boolean optInShouldShow = ConfigHolder.from(context).getStore().shouldShowOptIn();

		Logger.d("CalldoradoPermissionHandler", "handlePermissions()..optInHasBeenShown = " + optInHasBeenShown + ",      optInShouldShow = " + optInShouldShow);

		if (optInShouldShow && !optInHasBeenShown && !ConfigHolder.from(context).getStore().isRuntimeRequest()) {
			// Hasn't shown opt in yet, so start the opt-in activity first
			startOptInActivity(context, requestFlag, permissionListWithOptIn);
		} else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ConfigHolder.from(context).getStore().isRuntimeRequest())) {

			//doNotAskAgainStatus holds one character per permission:
			//0 = not marked, 1 = marked, 2 = marked and permission denied
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

			String doNotAskAgainStatus = prefs.getString("permissionDeniedDoNotAskAgainStatus", "000");

			ArrayList<String> allPermissions = new ArrayList<>();

			// Permissions the SDK itself needs, followed by the calling app's permissions
			allPermissions.add("android.permission.READ_PHONE_STATE");
			allPermissions.add("android.permission.WRITE_CONTACTS");
			allPermissions.add("android.permission.ACCESS_COARSE_LOCATION");

			// Caller permissions not already listed are appended in order after the three SDK
			// ones. For example, "000" with [CAMERA, READ_PHONE_STATE] gives four entries and
			// status "0000".
			for (int i = 0; i < permissionListWithOptIn.size(); i++) {
				if (!allPermissions.contains(permissionListWithOptIn.get(i))) {
					allPermissions.add(permissionListWithOptIn.get(i));
					// Pads only when the status is shorter, so every entry has a character and
					// longer stored statuses keep their characters.
					if (doNotAskAgainStatus.length() < allPermissions.size()) {
						doNotAskAgainStatus += "0";
					}
				}
			}
			ArrayList<String> askAgainPermissionList = (ArrayList<String>) allPermissions.clone();


			// loop through the check to set them whether they've been previously denied
			String newDoNotAskAgainStatus = "";
			for (int i = 0; i < allPermissions.size(); i++) {

				if (doNotAskAgainStatus.charAt(i) == '2') {
					// Permission has previously been checked - notified - and not allowed
					if (!PermissionObject.isPermissionGranted(context.getApplicationContext(), allPermissions.get(i))) {
						// Permission has been checked and it's still not enabled.
						newDoNotAskAgainStatus += "2";
					} else {
						newDoNotAskAgainStatus += "0";
					}
					askAgainPermissionList.remove(allPermissions.get(i));

				} else if (doNotAskAgainStatus.charAt(i) == '0') {
					// Permission has not been recorded
					newDoNotAskAgainStatus += "0";
					if (PermissionObject.isPermissionGranted(context.getApplicationContext(), allPermissions.get(i))) {
						askAgainPermissionList.remove(allPermissions.get(i));
					}

				} else if (doNotAskAgainStatus.charAt(i) == '1') {
					newDoNotAskAgainStatus += "1";
				}
			}

			Logger.d("CalldoradoPermissionHandler", "handlePermissons() permissionStatusHasChanged = " + false + ", newDoNotAskAgainStatus = " + newDoNotAskAgainStatus);

			allPermissions.add("android.settings.action.MANAGE_OVERLAY_PERMISSION");

			if (!ConfigHolder.from(context).getStore().shouldSkipPermissions()) {
				if (!askAgainPermissionList.isEmpty() || (!ConfigHolder.from(context).getStore().isOverlayNotNeeded() && PermissionObject.isPermissionGranted(context, "android.permission.READ_PHONE_STATE") && !Settings.canDrawOverlays(context))) {
					Logger.d("CalldoradoPermissionHandler", "handlePermissions()  One or more permissions missing");
					startPermissionCheckActivity(context, allPermissions, packageName, isFirstPass, askAgainPermissionList);
				}

				if (ConfigHolder.from(context).getStore().shouldRequestPermissions(context)) {
					ConfigHolder.from(context).getStore().markChecked();
				}
			}
		}
	}

	/**
	 * Starts the request permission screen
	 *
	 * @param context Owning activity
	 * @param perms   Permissions to ask for in the form of an ArrayList
	 */
	private static void startPermissionCheckActivity(Activity context, ArrayList perms, String caller, boolean requestPermissionActivity, ArrayList<String> askAgainPermissionList) {
		Intent perm_intent = new Intent(context, PermissionCheckActivity.class);
		perm_intent.putExtra("requestPermissionActivity", requestPermissionActivity);
		// Receives packageName, not a caller tag.
		perm_intent.putExtra("callerPackageName", caller);
		perm_intent.putExtra("calldoradoPermissions", perms);
		// The cast picks the Serializable overload of putExtra, because a bare null would be
		// ambiguous.
		perm_intent.putExtra("customPermissions", (Serializable) null);
		perm_intent.putExtra("askAgainPermissionList", askAgainPermissionList);

		context.startActivity(perm_intent);
	}

	/**
	 * Marks a pending permission check and starts the opt-in activity,
	 * unless permissions are requested at runtime
	 *
	 * @param context activity context ( used to query preferences) Can't be null!
	 */
	public static void checkPermissions(Activity context) {
		// With runtime requests nothing happens. Otherwise the flag makes the next
		// handleOptInAndPermissions restart the opt-in instead of checking permissions.
		if (!ConfigHolder.from(context).getStore().isRuntimeRequest()) {
			pendingPermissionCheck = true;
			startOptInActivity(context, false, null);
		}
	}


	/**
	 * Starts the opt-in activity
	 *
	 * @param context Owning activity
	 */
	public static void startOptInActivity(Activity context, boolean reqFlag, ArrayList<String> permissionList) {
		ConfigStore store = ConfigHolder.from(context).getStore();

		// With runtime requests the opt-in starts at most once per process. Otherwise it starts on
		// every call that passes the timeout check.
		if (!optInStarted || !store.isRuntimeRequest()) {
			// Set before the timeout check, so a call skipped by the timeout still counts as
			// started.
			optInStarted = true;

			long OD_LIMITER_TIME = store.getOdTimeout();
			Logger.i("CalldoradoPermissionHandler", "OD timeout=" + OD_LIMITER_TIME);

			// A set OD timeout that isn't before the call time skips the opt-in
			if (OD_LIMITER_TIME != 0) {
				long OD_CALL_TIME = TimeUtil.now();
				Logger.i("CalldoradoPermissionHandler", "OD Call time=" + OD_CALL_TIME);
				long activeTime = TimeUtil.now();
				if (activeTime != -1 && OD_LIMITER_TIME >= OD_CALL_TIME) {
					return;
				}
			}

			// Stored only when the opt-in actually starts, so a skipped call leaves the previous
			// activity and list in place.
			currentActivity = context;
			requestFlag = reqFlag;
			PermissionHandler.permissionList = permissionList;

			final Intent optin_intent = new Intent(context, OptInActivity.class);

			context.startActivity(optin_intent);
		}
	}

	/**
	 * Returns whether the opt-in and permission flow has been marked as handled
	 *
	 * @return the handled flag
	 */
	public static boolean isHandled() {
		return handled;
	}

	public static Calldorado.OptInPresentationType getOptInPresentationType() {
		String dialogType = ConfigHolder.from(currentActivity).getStore().getPresentationType(currentActivity);

		Logger.d("CalldoradoPermissionHandler", "dialogType " + dialogType);

		// Any unrecognised stored value is treated as FullScreen.
		return dialogType.equals(Calldorado.OptInPresentationType.FullScreen.toString()) ? Calldorado.OptInPresentationType.FullScreen :
				dialogType.equals(Calldorado.OptInPresentationType.Dialog.toString()) ? Calldorado.OptInPresentationType.Dialog :
						dialogType.equals(Calldorado.OptInPresentationType.ServerControlled.toString()) ? Calldorado.OptInPresentationType.ServerControlled :
								Calldorado.OptInPresentationType.FullScreen;
	}

	/**
	 * Checks if permissions are needed and updates requestFlag
	 *
	 * @return requestFlag
	 */
	public static boolean updateRequestFlag() {

		// Overwrites the flag passed to initCalldorado with the store's current answer.
		requestFlag = ConfigHolder.from(currentActivity).getStore().shouldRequestPermissions(currentActivity);

		return requestFlag;
	}

	public static ArrayList<String> getPermissionList() {
		// Read from the store, not from the static permissionList field.
		return ConfigHolder.from(currentActivity).getStore().getPermissionListFrom(currentActivity);
	}


	public static Activity getCurrentActivity() {return currentActivity;}
}
