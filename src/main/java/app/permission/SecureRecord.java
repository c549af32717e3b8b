/*
 * The constructor clones both arrays, so later changes to the caller's arrays never reach the
 * record. The fields are private with no getter for data, so populate is the only way the data
 * leaves it.
 */
package app.permission;

/**
 * A record made under a key: copies of its data and options, its mode and its origin.
 */
public final class SecureRecord {

	private final String key;
	private final byte[] data;
	private final byte[] options;
	private final int mode;
	private final String origin;

	private SecureRecord(String key, byte[] data, byte[] options, int mode, String origin) {
		this.key = key;
		// A null data becomes an empty array, so populate copies without a null check; null
		// options stay null.
		this.data = data == null ? new byte[0] : data.clone();
		this.options = options == null ? null : options.clone();
		this.mode = mode;
		this.origin = origin;
	}

	public static SecureRecord create(String key, byte[] data, byte[] options, int mode, String origin) {
		return new SecureRecord(key, data, options, mode, origin);
	}

	/**
	 * Copies the record's data into dst as far as dst reaches, when the record is of that mode.
	 */
	public static void populate(SecureRecord record, byte[] dst, int mode) {
		// A mode mismatch or a null dst leaves dst untouched. Example: data {1, 2, 3} into a
		// two-byte dst copies {1, 2}; a longer dst keeps its bytes past the data.
		if (record.mode == mode && dst != null) {
			System.arraycopy(record.data, 0, dst, 0, Math.min(record.data.length, dst.length));
		}
	}

	public String getKey() {
		return key;
	}
}
