/*
 * Checks that TokenFactory keeps one SecureRecord per key: a repeat obtain returns the same record
 * and fills the buffer, and save replaces what is kept.
 */
package app.permission;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;

public class TokenFactoryTest {

	@Test
	public void keepsOneRecordPerKeyUntilSaved() {
		SecureRecord first = TokenFactory.obtain("session", new byte[]{1, 2, 3}, null, "test");
		byte[] buffer = new byte[2];

		assertSame(first, TokenFactory.obtain("session", buffer, null, "test"));
		// The record holds three bytes and the buffer two, so only {1, 2} is copied.
		assertArrayEquals(new byte[]{1, 2}, buffer);

		SecureRecord saved = SecureRecord.create("session", new byte[]{9}, null, 2, "saved");
		TokenFactory.save(saved);
		assertSame(saved, TokenFactory.obtain("session", buffer, null, "test"));
		// The saved record holds one byte, so only the first slot changes; the 2 from the previous
		// obtain stays.
		assertArrayEquals(new byte[]{9, 2}, buffer);
	}
}
