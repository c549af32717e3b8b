/*
 * Gives the wall-clock time through one static call; the private constructor blocks instances.
 */
package app.permission;

public final class TimeUtil {

	private TimeUtil() {
	}

	/**
	 * The current time in milliseconds since the epoch.
	 */
	public static long now() {
		return System.currentTimeMillis();
	}
}
