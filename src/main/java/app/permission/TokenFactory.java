package app.permission;

public final class TokenFactory extends AbstractFactory {

	// Shared factory instance
	private static TokenFactory instance = null;

	public TokenFactory() {}

	@Override
	public void write(Object obj, byte[] dst) {
		SecureRecord.populate((SecureRecord) obj, dst, 2);
	}

	@Override
	public SecureRecord create(String key, byte[] data, byte[] options, String origin) {
		return SecureRecord.create(key, data, options, 2, origin);
	}

	// Lazily creates the shared factory and fetches a record from it
	public static synchronized SecureRecord obtain(String key, byte[] data, byte[] options, String origin) {
		// Create an object if this is the first time that instance is requested
		if(instance == null) {
			instance = new TokenFactory();
		}
		return (SecureRecord) instance.fetch(key, data, options, origin);
	}

	/**
	 * obtain must have run first, because this uses the shared instance without creating it.
	 */
	public static void save(SecureRecord token) {
		TokenFactory.instance.put(token.getKey(), token);
	}

}
