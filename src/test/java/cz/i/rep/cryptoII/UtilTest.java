/*
 * Checks three utility behaviours: a password encrypted under a master password must not show its
 * plaintext, must decrypt back under the same master and must fail with CANT_DECRYPT_PASS under
 * another; extension OIDs map to names, with unknown ones returned unchanged; exception texts keep
 * the cause message and the test's own frames but drop JUnit's.
 */
package cz.i.rep.cryptoII;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class UtilTest {

	@Test
	void passwordRoundTripAndWrongMaster() throws Exception {
		byte[] encrypted = Util.encryptPassword("secret", "master");
		// ISO-8859-1 maps every byte to exactly one character, so any ciphertext bytes can be
		// searched as text.
		assertFalse(new String(encrypted, "ISO-8859-1").contains("secret"));
		assertEquals("secret", Util.decryptPassword(encrypted, "master"));
		Pki.assertCode(CryptoIIException.CANT_DECRYPT_PASS, () -> Util.decryptPassword(encrypted, "other"));
	}

	@Test
	void extensionNames() {
		assertEquals("BasicConstraints", CertExtension.getName("2.5.29.19"));
		assertEquals("1.2.3.4", CertExtension.getName("1.2.3.4"));
	}

	@Test
	void exceptionTextAndFormat() {
		CryptoIIException e = new CryptoIIException(CryptoIIException.CERT_IS_REVOKED,
			new CryptoIIException(CryptoIIException.CANT_FIND_CRL, "cause"));
		assertTrue(e.getMessage().startsWith("The certificate is revoked: "));
		String text = CryptoIIException.formatException(e, "\n");
		assertTrue(text.contains("Can't find the valid CRL: cause"), text);
		assertTrue(text.contains("cz.i.rep.cryptoII.UtilTest.exceptionTextAndFormat"), text);
		assertFalse(text.contains("org.junit"), text);
	}
}
