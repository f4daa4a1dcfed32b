/*
 * Stand-in for the IAIK JCE provider: only what cryptoII calls, the work done by BouncyCastle.
 */
package iaik.security.rsa;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * An RSA private key in CRT form, read from its PKCS#8 encoding.
 */
public class RSAPrivateKey implements RSAPrivateCrtKey {

	private final RSAPrivateCrtKey key;

	public RSAPrivateKey(byte[] pkcs8) throws InvalidKeySpecException {
		try {
			key = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new InvalidKeySpecException(e.getMessage());
		}
	}

	/**
	 * The public key of this key pair.
	 */
	public RSAPublicKey getPublicKey() {
		return new RSAPublicKey(getModulus(), getPublicExponent());
	}

	public BigInteger getModulus() {
		return key.getModulus();
	}

	public BigInteger getPublicExponent() {
		return key.getPublicExponent();
	}

	public BigInteger getPrivateExponent() {
		return key.getPrivateExponent();
	}

	public BigInteger getPrimeP() {
		return key.getPrimeP();
	}

	public BigInteger getPrimeQ() {
		return key.getPrimeQ();
	}

	public BigInteger getPrimeExponentP() {
		return key.getPrimeExponentP();
	}

	public BigInteger getPrimeExponentQ() {
		return key.getPrimeExponentQ();
	}

	public BigInteger getCrtCoefficient() {
		return key.getCrtCoefficient();
	}

	public String getAlgorithm() {
		return "RSA";
	}

	public String getFormat() {
		return "PKCS#8";
	}

	public byte[] getEncoded() {
		return key.getEncoded();
	}
}
