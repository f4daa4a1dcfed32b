/*
 * Stand-in for the IAIK JCE provider: only what cryptoII asks of it, the work done by
 * BouncyCastle.
 */
package iaik.security.provider;

import iaik.security.cipher.PBEKeyBMP;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.PBEKeySpec;

/**
 * The provider named IAIK: RSA key pairs, and PKCS#12 password based encryption with SHA-1 and
 * three-key triple DES.
 */
public class IAIK extends Provider {

	public IAIK() {
		super("IAIK", 1.0, "Stand-in for the IAIK provider, on BouncyCastle");
		// Only RSA key pair generation and this one PBE cipher are registered, unlike the IAIK
		// provider, which offers many more algorithms. Any other getInstance call naming the
		// provider IAIK fails with NoSuchAlgorithmException.
		put("KeyPairGenerator.RSA", "org.bouncycastle.jce.provider.JDKKeyPairGenerator$RSA");
		put("Cipher.PbeWithSHAAnd3_KeyTripleDES_CBC", PbeWithSHAAnd3_KeyTripleDES_CBC.class.getName());
	}

	/**
	 * Takes a {@link PBEKeyBMP} and the salt and count of a PBE parameter spec.
	 */
	public static class PbeWithSHAAnd3_KeyTripleDES_CBC extends CipherSpi {

		static final String ALGORITHM = "PBEWithSHAAnd3-KeyTripleDES-CBC";

		private Cipher cipher;

		protected void engineInit(int mode, Key key, AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
			if (!(key instanceof PBEKeyBMP)) {
				throw new InvalidKeyException("A PBEKeyBMP is needed");
			}
			try {
				Key pbeKey = SecretKeyFactory.getInstance(ALGORITHM, "BC")
					.generateSecret(new PBEKeySpec(((PBEKeyBMP) key).getPassword()));
				cipher = Cipher.getInstance(ALGORITHM, "BC");
				cipher.init(mode, pbeKey, params, random);
			} catch (InvalidAlgorithmParameterException e) {
				throw e;
			} catch (GeneralSecurityException e) {
				throw new InvalidKeyException(e.getMessage());
			}
		}

		protected void engineInit(int mode, Key key, SecureRandom random) throws InvalidKeyException {
			throw new InvalidKeyException("PBE parameters are needed");
		}

		protected void engineInit(int mode, Key key, AlgorithmParameters params, SecureRandom random)
			throws InvalidKeyException {
			throw new InvalidKeyException("A PBE parameter spec is needed");
		}

		protected byte[] engineUpdate(byte[] input, int offset, int length) {
			return cipher.update(input, offset, length);
		}

		protected int engineUpdate(byte[] input, int offset, int length, byte[] output, int outputOffset)
			throws ShortBufferException {
			return cipher.update(input, offset, length, output, outputOffset);
		}

		protected byte[] engineDoFinal(byte[] input, int offset, int length)
			throws IllegalBlockSizeException, BadPaddingException {
			return cipher.doFinal(input, offset, length);
		}

		protected int engineDoFinal(byte[] input, int offset, int length, byte[] output, int outputOffset)
			throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
			return cipher.doFinal(input, offset, length, output, outputOffset);
		}

		protected void engineSetMode(String mode) {
		}

		protected void engineSetPadding(String padding) {
		}

		protected int engineGetBlockSize() {
			return 8;
		}

		protected int engineGetOutputSize(int length) {
			return cipher.getOutputSize(length);
		}

		protected byte[] engineGetIV() {
			return cipher.getIV();
		}

		protected AlgorithmParameters engineGetParameters() {
			return cipher.getParameters();
		}
	}
}
