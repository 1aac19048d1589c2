/*
 * Encrypts values of 6 bytes, 16 bytes and more than 16 UTF-8 bytes with one Encryptor, and
 * decrypts the hex with a new one. It checks that the hex is whole 16-byte blocks in lowercase,
 * that it does not contain the plain bytes' hex, and that trimming the decrypted text restores
 * each value.
 */
package jp.selvedex.mbg.appradio.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The saved mail account: stored as hex of the encrypted text, read back (trimmed) after a restart. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EncryptorTest {

	@Test
	public void hexFromOneEncryptorDecryptsWithANewOne() throws Exception {
		String[] values = { "driver", "exactly16bytes!!", "pässwörd longer than one AES block" };
		for (String value : values) {
			String hex = Encryptor.bytesToHex(new Encryptor().encrypt(value));
			// 32 hex digits per block, so a 16-byte value and a longer one show the block
			// rounding.
			assertTrue(hex, hex.matches("([0-9a-f]{32})+"));
			assertFalse(hex.contains(Encryptor.bytesToHex(value.getBytes("UTF-8"))));
			assertEquals(value, new String(new Encryptor().decrypt(hex), "UTF-8").trim());
		}
	}
}
