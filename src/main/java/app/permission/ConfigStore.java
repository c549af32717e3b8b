/*
 * Each accessor reopens the file through getSharedPreferences instead of caching values, so a
 * value the SDK writes is seen on the next read. Setters use apply, which updates the in-memory
 * map at once and writes to disk later.
 */
package app.permission;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The app's view of the SDK's own preferences file "calldorado". The app writes the presentation
 * type, the opt-in flag, its permission list, the skip-checks flag and the checked mark; the SDK
 * writes the server-controlled values odType, odTimeout, runtimeRequest, skipPermissions and
 * overlayNotNeeded, read here with plain defaults. Getters without a Context use the holder's.
 */
public final class ConfigStore {

	private static final String PREFS_NAME = "calldorado";

	private final Context context;

	ConfigStore(Context context) {
		this.context = context;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public void setPresentationType(Context context, String type) {
		prefs(context).edit().putString("optInPresentationType", type).apply();
	}

	public String getPresentationType(Context context) {
		// An unset type reads as the empty string, never null.
		return prefs(context).getString("optInPresentationType", "");
	}

	public void setOptIn(Context context, boolean showOptIn) {
		prefs(context).edit().putBoolean("optInShouldShow", showOptIn).apply();
	}

	public boolean shouldShowOptIn() {
		return prefs(context).getBoolean("optInShouldShow", false);
	}

	/**
	 * Stored joined by commas, which no permission name holds; null clears the list.
	 */
	public void setPermissionList(Context context, ArrayList<String> permissionList) {
		// Example: [a, b] is stored as "a,b"; an empty list is stored as "", which
		// getPermissionListFrom reads back as an empty list rather than null.
		String joined = permissionList == null ? null : TextUtils.join(",", permissionList);
		prefs(context).edit().putString("permissionList", joined).apply();
	}

	/**
	 * The stored list in its order, or null when none is stored.
	 */
	public ArrayList<String> getPermissionListFrom(Context context) {
		String joined = prefs(context).getString("permissionList", null);
		if (joined == null) {
			return null;
		}
		// The empty check is needed because "".split(",") yields one empty element, which would
		// come back as a list holding "".
		return joined.isEmpty() ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(joined.split(",")));
	}

	public void setSkipChecks(Context context, boolean skipChecks) {
		prefs(context).edit().putBoolean("skipChecks", skipChecks).apply();
	}

	/**
	 * Writes the file to disk before it returns.
	 */
	public void commit(Context context) {
		prefs(context).edit().commit();
	}

	public boolean shouldRequestPermissions(Context context) {
		// Inverted, so this stays true until markChecked stores the flag: a fresh file asks for
		// permissions.
		return !prefs(context).getBoolean("permissionsChecked", false);
	}

	public void markChecked() {
		prefs(context).edit().putBoolean("permissionsChecked", true).apply();
	}

	public int getOdType() {
		// The server-written values below fall back to 0 or false while the SDK has not stored
		// them. A key stored under another type makes these getters throw ClassCastException.
		return prefs(context).getInt("odType", 0);
	}

	public long getOdTimeout() {
		return prefs(context).getLong("odTimeout", 0);
	}

	public boolean isRuntimeRequest() {
		return prefs(context).getBoolean("runtimeRequest", false);
	}

	public boolean shouldSkipPermissions() {
		return prefs(context).getBoolean("skipPermissions", false);
	}

	public boolean isOverlayNotNeeded() {
		return prefs(context).getBoolean("overlayNotNeeded", false);
	}
}
