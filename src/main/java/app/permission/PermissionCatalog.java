/*
 * Holds one lazily created instance whose map links a name to a three-slot array: title, granted
 * text, denied text. Each getter looks the name up and picks one slot, with its own fallback when
 * the name is absent.
 */
package app.permission;

import java.util.HashMap;
import java.util.Map;

/**
 * Display texts of the permissions the module asks for: a title, and a description for the
 * granted and the denied state. Any other permission has its own name as title and no
 * descriptions.
 */
public final class PermissionCatalog {

	/**
	 * Built on the first getInstance call; the method is synchronized on the class, so two threads
	 * cannot both build it.
	 */
	private static PermissionCatalog instance;

	private final Map<String, String[]> texts = new HashMap<>();

	private PermissionCatalog() {
		texts.put("android.permission.READ_PHONE_STATE", new String[]{"Phone",
				"Incoming calls can be identified.", "Allow phone access to identify incoming calls."});
		texts.put("android.permission.WRITE_CONTACTS", new String[]{"Contacts",
				"Callers can be saved to your contacts.", "Allow contacts access to save callers."});
		texts.put("android.permission.ACCESS_COARSE_LOCATION", new String[]{"Location",
				"Local results can be shown for callers.", "Allow location access to show local results."});
		// This entry is keyed by a settings action string, not a manifest permission, so callers
		// must pass that exact string to get its texts.
		texts.put("android.settings.action.MANAGE_OVERLAY_PERMISSION", new String[]{"Draw over other apps",
				"Caller information can be shown over other apps.", "Allow drawing over other apps to show caller information."});
		texts.put("android.permission.WRITE_EXTERNAL_STORAGE", new String[]{"Storage",
				"Stickers can be saved and shared.", "Allow storage access to save and share stickers."});
	}

	public static synchronized PermissionCatalog getInstance() {
		if (instance == null) {
			instance = new PermissionCatalog();
		}
		return instance;
	}

	public String getTitle(String permission) {
		String[] entry = texts.get(permission);
		// Example: getTitle("android.permission.CAMERA") misses the map and returns the name
		// itself; a null name also misses and returns null.
		return entry == null ? permission : entry[0];
	}

	public String getGrantedDescription(String permission) {
		String[] entry = texts.get(permission);
		// Unknown names give the empty string, never null, so callers can test isEmpty.
		return entry == null ? "" : entry[1];
	}

	public String getDeniedDescription(String permission) {
		String[] entry = texts.get(permission);
		return entry == null ? "" : entry[2];
	}
}
