/*
 * Encrypts and decrypts password strings with password-based Triple DES keyed by a master
 * passphrase. Both methods derive identical parameters: the salt is the SHA-1 digest of the UTF-8
 * master passphrase and the iteration count is 1. A value encrypted under one master passphrase
 * therefore decrypts only under the same one.
 */
package cz.i.rep.cryptoII;

import iaik.security.cipher.PBEKeyBMP;
import iaik.security.spec.IaikPBEParameterSpec;

import java.security.MessageDigest;

import javax.crypto.Cipher;

import org.apache.log4j.Logger;

/**
 * Provide utility method for CryptoII library.
 * 
 */
public class Util {
	static Logger log = Logger.getLogger(Util.class);
	
	static {
		// Runs once when the class loads, so whatever InitCryptoII prepares is in place before
		// either method requests its cipher.
		new InitCryptoII().init();
	}

	/**
	 * Method which encrypt string password.
	 * 
	 * @param password password to encrypt
	 * @param masterPassword passphrase the key and salt are derived from
	 * @return encrypted password
	 * @throws CryptoIIException if encryption fails
	 */
	public static byte[] encryptPassword(String password, String masterPassword) throws CryptoIIException {
		IaikPBEParameterSpec pbeParamSpec = null;
		PBEKeyBMP key = null;
		Cipher cipher = null;
		
		try {
			//generating key
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			// The salt depends only on the master passphrase, so identical inputs give identical
			// ciphertext and decryptPassword can recompute the salt without storing it.
			byte[] salt = md.digest(masterPassword.getBytes("UTF-8"));
			
			pbeParamSpec = new IaikPBEParameterSpec(salt, 1);
			
			key = new PBEKeyBMP(masterPassword);
			
			cipher = Cipher.getInstance("PbeWithSHAAnd3_KeyTripleDES_CBC");
			
			cipher.init(Cipher.ENCRYPT_MODE, key, pbeParamSpec);
			
			// encrypt passwd
			return cipher.doFinal(password.getBytes("UTF-8"));
			
		} catch (Exception e) {
			// Any failure, such as an unknown algorithm or an unusable key, is wrapped with the
			// CANT_ENCRYPT_PASS code.
			throw new CryptoIIException(CryptoIIException.CANT_ENCRYPT_PASS, e);
		}
	}//encryptPassword
	
	/**
	 * Method which decrypt encrypted password.
	 * 
	 * @param encryptedPassword encrypted password
	 * @param masterPassword passphrase the key and salt are derived from
	 * @return decrypted password
	 * @throws CryptoIIException if decryption fails
	 */
	public static String decryptPassword(byte[] encryptedPassword, String masterPassword) throws CryptoIIException {
		IaikPBEParameterSpec pbeParamSpec = null;
		PBEKeyBMP key = null;
		Cipher cipher = null;
		
		try {
			//generating key
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			// Must match encryptPassword's salt and iteration count exactly, or decryption fails.
			byte[] salt = md.digest(masterPassword.getBytes("UTF-8"));
			
			pbeParamSpec = new IaikPBEParameterSpec(salt, 1);
			
			key = new PBEKeyBMP(masterPassword);
			
			cipher = Cipher.getInstance("PbeWithSHAAnd3_KeyTripleDES_CBC");
			
			cipher.init(Cipher.DECRYPT_MODE, key, pbeParamSpec);
			
			// A wrong master passphrase usually shows up as a padding failure from doFinal, which
			// is reported as CANT_DECRYPT_PASS.
			return new String(cipher.doFinal(encryptedPassword), "UTF-8");
			
		} catch (Exception e) {
			throw new CryptoIIException(CryptoIIException.CANT_DECRYPT_PASS, e);
		}
	}//decryptPassword
	
}//Util class
