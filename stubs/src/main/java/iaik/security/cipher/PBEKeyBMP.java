/*
 * Stand-in for the IAIK JCE provider: only what cryptoII calls.
 */
package iaik.security.cipher;

import javax.crypto.SecretKey;

/**
 * A password for PKCS#12 password based encryption, whose key material is the password as a
 * BMPString.
 */
public class PBEKeyBMP implements SecretKey {

	private final char[] password;

	public PBEKeyBMP(String password) {
		this.password = password.toCharArray();
	}

	public char[] getPassword() {
		return password.clone();
	}

	public String getAlgorithm() {
		return "PBE";
	}

	public String getFormat() {
		return "RAW";
	}

	public byte[] getEncoded() {
		return org.bouncycastle.crypto.PBEParametersGenerator.PKCS12PasswordToBytes(password);
	}
}
