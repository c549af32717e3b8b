/*
 * Each call to from builds a fresh holder with a new ConfigStore over the given context; two
 * holders for one context read and write the same preferences file.
 */
package app.permission;

import android.content.Context;

/**
 * Hands out the ConfigStore of one context. Nothing is cached across contexts: the state lives in
 * the "calldorado" preferences file.
 */
public final class ConfigHolder {

	private final ConfigStore store;

	private ConfigHolder(Context context) {
		store = new ConfigStore(context);
	}

	public static ConfigHolder from(Context context) {
		return new ConfigHolder(context);
	}

	public ConfigStore getStore() {
		return store;
	}
}
