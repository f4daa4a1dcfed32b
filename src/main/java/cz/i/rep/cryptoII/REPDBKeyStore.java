package cz.i.rep.cryptoII;

import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The KeyStore provider for managing a local DB of identities.
 */
public class REPDBKeyStore extends KeyStoreSpi {

	static Logger log = Logger.getLogger(REPDBKeyStore.class);

	static {
		new InitCryptoII().init();
	}

	/**
	 * The internal keystore.
	 */
	KeyStore keystore = null;

	/**
	 * The local identity for SSL.
	 */
	static byte[] keystoreEncr = null;

	/**
	 * The password to the local identity.
	 */
	static String password = null;

	/**
	 * The local keystore alias.
	 */
	static String alias = null;

	/**
	 * Set a local identity.
	 * 
	 * @param keystoreEncr - the encrypted local identity
	 * @param password - the password to the local identity
	 * @param alias - the alias for this local identity
	 */
	public static void setKeystore(byte[] keystoreEncr, String password, String alias) {
		// These fields are static and shared by every REPDB instance. engineLoad reads them
		// instead of its own arguments, so this must be called before KeyStore.load, and it only
		// affects later loads.
		log.debug("Provider: setting identity");
		REPDBKeyStore.keystoreEncr = keystoreEncr;
		REPDBKeyStore.password = password;
		REPDBKeyStore.alias = alias;
	}

	/**
	 * Creates a list of aliases.
	 * 
	 * @return an Enumeration of String objects
	 */
	public Enumeration engineAliases() {
		log.debug("Provider: engineAliases");
		// A set is used so an alias present in both stores is listed once, which keeps engineSize
		// consistent with this enumeration.
		Set aliases = new HashSet();
		try {
			Enumeration e = keystore.aliases();

			while (e.hasMoreElements()) {
				String alias = (String)e.nextElement();
				// Only the local identity alias is taken from the internal keystore
				if (!alias.equals(REPDBKeyStore.alias)) {
						continue;
				}

				try {
					Certificate cert = keystore.getCertificate(alias);
					X509Certificate[] chain = REPKeyStore.createX509CertificateChain(new X509Certificate(cert.getEncoded()));
					ChainVerifier chainVerifier = new ChainVerifier(chain);
					// The local identity is listed only if its chain builds and verifies. Any
					// exception drops it silently.
					chainVerifier.verify(ChainVerifier.CHK_OFFLINE);

					aliases.add(alias);

				} catch (Exception ex) {
					continue;
				}
			}
			
			// REP store aliases are added as they are, without verification.
			e = REPKeyStore.store.aliases();
			while (e.hasMoreElements()) {
				aliases.add(e.nextElement());
			}

		} catch (KeyStoreException e) {
			// The aliases collected before the error are still returned.
			log.error("REP DB Keystore - engineAliases: " + e.getMessage());
		}
		return Collections.enumeration(aliases);
	}

	/**
	 * Checks whether an alias exists in the keystore.
	 * 
	 * @param alias - the alias name
	 * @return true if the alias exists, otherwise false
	 */
	public boolean engineContainsAlias(String alias) {
		log.debug("Provider: engineContainsAlias: " + alias);
		try {
			// The local keystore takes precedence over the REP store when both hold the same
			// alias.
			if (keystore.containsAlias(alias)) {
				return true;
			}
			return REPKeyStore.store.containsAlias(alias);
		} catch (KeyStoreException e) {
			log.error("REP DB Keystore - engineContainsAlias: " + e.getMessage());
		}
		return false;
	}

	/**
	 * Returns the fictive time the key was created.
	 * The method is `assigning` the time only while engineContainsAlias returns true,
	 * to simulate realistic behavior.
	 * 
	 * @param alias - the alias name
	 * @return the fictive creation date of the key referenced by the given alias 
	 */
	public Date engineGetCreationDate(String alias) {
		log.debug("Provider: engineGetCreationDate: " + alias);
		Date now = new Date(System.currentTimeMillis());
		boolean exists = engineContainsAlias(alias);
		// The date is freshly taken on every call, and null is returned for an unknown alias.
		return exists ? now : null;
	}

	/**
	 * Returns the certificate chain associated with the given alias.
	 * 
	 * @param alias - the alias name
	 * @return certificate chain (ordered with the user's certificate first followed by 
	 * certificate authorities or null if the given alias does not exist or does 
	 * not contain a certificate chain
	 */
	public Certificate[] engineGetCertificateChain(String alias) {

		log.debug("Provider: engineGetCertificateChain: " + alias);

		Certificate[] result = null;
		try {
			if (keystore.containsAlias(alias)) {
				result = keystore.getCertificateChain(alias);
				try {
					// A one-element chain from the PKCS12 is completed from the REP CAs. If that
					// fails, the single certificate is returned unchanged. Longer chains are kept
					// as stored.
					if ((result != null) && (result.length == 1)) {
						result = REPKeyStore.createX509CertificateChain(
							new X509Certificate(result[0].getEncoded()));
					}
				} catch (Exception e) { }
			} else {
				// For certificate-only entries in the REP store this yields null, because KeyStore
				// chains belong to key entries.
				result = REPKeyStore.store.getCertificateChain(alias);
			}
		} catch (KeyStoreException e) {
			log.error("REP DB Keystore - engineGetCertificateChain: " + e.getMessage());
			// result null
		}
		if (result != null) {
			log.debug("Certificate path length: " + result.length);
		}
		return result;
	}

	/**
	 * Returns the X509 certificate of the given alias.
	 * 
	 * @param alias - the alias name
	 * @return the certificate of null if the alias does not exist
	 */
	public Certificate engineGetCertificate(String alias) {
		log.debug("Provider: engineGetCertificate: " + alias);
		try {
			if (keystore.containsAlias(alias)) {
				return keystore.getCertificate(alias);
			}
			return REPKeyStore.store.getCertificate(alias);
		} catch (KeyStoreException e) {
			log.error("REP DB Keystore - engineGetCertificateChain: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Returns the private key based on the given alias and password.
	 * 
	 * @param alias - the alias name
	 * @param passphrase - the password for recovering the key
	 * @return the requested key
	 */
	public Key engineGetKey(String alias, char[] passphrase)
		throws NoSuchAlgorithmException, UnrecoverableKeyException {
		log.debug("Provider: engineGetKey: " + alias);
		try {
			return keystore.getKey(alias, passphrase);
		} catch (KeyStoreException e) {
			// The method signature cannot throw KeyStoreException, so it is reported as
			// UnrecoverableKeyException. Only the local keystore is consulted, so REP store
			// aliases give null.
			throw new UnrecoverableKeyException(e.getMessage());
		}
	}

	/**
	 * Returns the alias that matches the specified certificate.
	 * 
	 * @param certificate - the certificate as the key entry
	 * @return the matching alias entry null if an error occures
	 */
	public String engineGetCertificateAlias(Certificate certificate) {
		String result = null;
		log.debug("Provider: engineGetCertificateAlias");
		try {
			// Try to search in REP trusted keystore
			result = REPKeyStore.store.getCertificateAlias(certificate);
			if (result != null) {
				return result;
			}
			// ! Try to search in the local identity
			result = keystore.getCertificateAlias(certificate);
		} catch (KeyStoreException e) {
			log.error("REP DB Keystore - engineGetCertificateAlias: "
				+ e.getMessage());
			// result is null
		}
		return result;
	}

	/**
	 * Checks whether the given alias references a private key entry.
	 * @param alias - the alias name
	 * @return true if the alias is a key entry, false otherwise
	 */
	public boolean engineIsKeyEntry(String alias) {
		log.debug("Provider: engineIsKeyEntry: " + alias);
		try {
			// Keys exist only in the local keystore, so the REP store is never consulted here.
			return keystore.isKeyEntry(alias);
		} catch (KeyStoreException e) {
			log.error("REP DB Keystore - engineIsKeyEntry: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Checks whether the given alias references a certificate entry.
	 * 
	 * @param alias - the alias name
	 * @return true if the alias is a certificate entry, false otherwise
	 */
	public boolean engineIsCertificateEntry(String alias) {
		log.debug("Provider: engineIsCertificateEntry: " + alias);
		try {
			if (keystore.containsAlias(alias)) {
				return keystore.isCertificateEntry(alias);
			}
			return REPKeyStore.store.isCertificateEntry(alias);
		} catch (KeyStoreException e) {
			log.error("REP DB Keystore - engineIsCertificateEntry: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Returns the number of entries in this keyStore.
	 * 
	 * @return the number of entries in this keyStore.
	 */
	public int engineSize() {
		log.debug("Provider: engineSize");
		// The count is derived from engineAliases, so it repeats the chain verification and the
		// filtering on every call.
		Enumeration e = engineAliases();
		int result = 0;
		while (e.hasMoreElements()) {
			e.nextElement();
			result++;
		}
		return result;
	}

	/**
	 * Loads the keystore.
	 * 
	 * @param is - the input stream from which the keystore is loaded or null 
	 * @param password - the password used to check the integrity 
	 * of the keystore, the password used to unlock the keystore 
	 * or null
	 */
	public void engineLoad(InputStream is, char[] password)
		throws IOException, NoSuchAlgorithmException, CertificateException {

		log.debug("Provider: engineLoad");

		try {
			// The BC provider must be registered, otherwise the lookup failure is rethrown as
			// CertificateException.
			keystore = KeyStore.getInstance("PKCS12", "BC");
		} catch (Exception e) {
			throw new CertificateException(e.getMessage());
		}

		ByteArrayInputStream bais = null;
		try {
			bais = new ByteArrayInputStream(keystoreEncr);
			// The arguments are ignored and the data always comes from setKeystore. If that was
			// never called, a null password throws NullPointerException.
			keystore.load(bais, REPDBKeyStore.password.toCharArray());
		} finally {
			if (bais != null) {
				bais.close();
			}
		}
	}

	/**
	 * Stores the keystore.
	 * 
	 * @param os - the output stream to which the keystore is written 
	 * @param passphrase - the password to generate the keystore integrity 
	 * check
	 */
	public void engineStore(OutputStream os, char[] passphrase) {
	}

	/**
	 * Not used.
	 */
	public void engineSetKeyEntry(String alias, Key key, char[] pwd, Certificate[] crts)
		throws KeyStoreException {
	}

	/**
	 * Not used.
	 */
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] crts)
		throws KeyStoreException {
	}

	/**
	 * Not used.
	 */
	public void engineSetCertificateEntry(String alias, Certificate crt)
		throws KeyStoreException {
	}

	/**
	 * Not used.
	 */
	public void engineDeleteEntry(String alias) throws KeyStoreException {
	}

}
