/*
 * Subclasses supply write and create; fetch checks the map first, so on a hit only write touches
 * the caller's buffer, while on a miss the data goes to create instead.
 */
package app.permission;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps records by key. A known key's record is copied into the caller's buffer by write; an
 * unknown key gets a record from create, kept from then on.
 */
public abstract class AbstractFactory {

	private final Map<String, Object> records = new HashMap<>();

	public Object fetch(String key, byte[] data, byte[] options, String origin) {
		Object record = records.get(key);
		if (record != null) {
			write(record, data);
			return record;
		}
		// A null from create is stored too, but get then returns null, so the next fetch for that
		// key calls create again.
		record = create(key, data, options, origin);
		records.put(key, record);
		return record;
	}

	public void put(String key, Object record) {
		records.put(key, record);
	}

	public abstract void write(Object obj, byte[] dst);

	public abstract Object create(String key, byte[] data, byte[] options, String origin);
}
