/*
 * Loads three JKS keystores bundled as classpath resources (authorities, TSA and qualified
 * certificates) and indexes their certificates by subject DN and by subject key identifier. Chains
 * are then built upward from a given certificate through those indexes until a self-referencing
 * root or a dead end is reached. init must run before any chain builder: load fills the static
 * stores, read turns them into the static maps, and with empty maps every chain attempt throws
 * CANT_BUILD_CHAIN. The public variants differ only in which index pair they pass and in whether
 * they return a List, an array or CertificateBags.
 */
package cz.i.rep.cryptoII;

import iaik.pkcs.pkcs12.CertificateBag;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Keystore with preloaded REPCAs (certificate authorities) and QCs (trusted certificates)
 */
public class REPKeyStore {

	static final String jksFileName = "/cz/i/rep/cryptoII/CACerts.jks";
	static final String jksTSAFileName = "/cz/i/rep/cryptoII/TSACerts.jks";
	static final String jksQFileName = "/cz/i/rep/cryptoII/QCerts.jks";

	static final char[] jksPassword = "1234".toCharArray();
	static final char[] jksTSAPassword = "1234".toCharArray();
	static final char[] jksQPassword = "1234".toCharArray();

	static Logger log = Logger.getLogger(REPKeyStore.class);

	/**
	 * Loaded keystores, null until load runs; read iterates them, so load must come first.
	 */
	static KeyStore store = null;
	static KeyStore storeTSA = null;
	static KeyStore storeQ = null;

	/**
	 * Map containing authorities, indexed by subject DN.
	 */
	public static Map certByDN = new HashMap();

	/* Authorities indexed by subject key identifier. */
	static Map certBySKI = new HashMap();

	/**
	 * TSA certificates by subject DN; each value is an ArrayList because several certificates can
	 * share a DN.
	 */
	static Map certByDNTSA = new HashMap();

	/* TSA certificates indexed by subject key identifier. */
	static Map certBySKITSA = new HashMap();

	/**
	 * Qualified certificates by subject DN, built the same way as certByDN.
	 */
	static Map certByDNQ = new HashMap();

	/* Qualified certificates indexed by subject key identifier. */
	static Map certBySKIQ = new HashMap();

	static {
		// Runs once when the class is first initialized, before load, read or any chain builder
		// can execute.
		new InitCryptoII().init();
	}

	/**
	 * Loads the trusted keystore from the jar.
	 */
	static void load() throws IOException, GeneralSecurityException {
		log.debug("Loading REP keystore: " + jksFileName);
		Class clazz = REPKeyStore.class;
		InputStream is = clazz.getResourceAsStream(jksFileName);
		try {
			store = KeyStore.getInstance("JKS");
			store.load(is, jksPassword);
		} finally {
			is.close();
		}

		is = clazz.getResourceAsStream(jksTSAFileName);
		try {
			storeTSA = KeyStore.getInstance("JKS");
			storeTSA.load(is, jksTSAPassword);
		} finally {
			is.close();
		}

		is = clazz.getResourceAsStream(jksQFileName);
		try {
			storeQ = KeyStore.getInstance("JKS");
			storeQ.load(is, jksQPassword);
		} finally {
			is.close();
		}

		log.debug("Successfully REP keystore loaded.");
	}

	/**
	 * Each certificate is re-parsed into the IAIK type so the chain builder can read its
	 * extensions and store the same objects in both maps; on a duplicate key identifier the later
	 * alias replaces the earlier one in certBySKI.
	 */
	static void readFile(KeyStore store, Map certByDN, Map certBySKI, String storeName)
		throws GeneralSecurityException {

		Enumeration e = store.aliases();
		while (e.hasMoreElements()) {
			String alias = (String)e.nextElement();
			log.debug("Processing trusted keystore alias: " + alias);
			X509Certificate cert = (X509Certificate)store.getCertificate(alias);
			iaik.x509.X509Certificate crt =
				new iaik.x509.X509Certificate(cert.getEncoded());

			Principal subjectDN = cert.getSubjectDN();
			ArrayList list = (ArrayList)certByDN.get(subjectDN);
			if (list == null) {
				list = new ArrayList();
				certByDN.put(subjectDN, list);
			}
			list.add(crt);

			SubjectKeyIdentifier ski = (SubjectKeyIdentifier)
				crt.getExtension(SubjectKeyIdentifier.oid);
			if (ski != null) {
				byte[] keyIdentifier = ski.get();
				// The key is the identifier bytes turned into a String; createCertificateChain
				// builds its lookup key the same way, so both sides must keep using this
				// conversion.
				certBySKI.put(new String(keyIdentifier), crt);
			}
			log.debug("The certificate readed from the trusted keystore: " + storeName
				+ " - " + cert.getSubjectDN()
				+ " [sn: " + cert.getSerialNumber()
				+ ", ski: " + ((ski != null) ? cert.getSerialNumber().toString(16) : "N/A")
				+ "]");
		}
	}

	/**
	 * Reads the trusted keystore to the memory
	 */
	static void read() throws GeneralSecurityException {
		// Clearing first matters because readFile appends to the DN lists; a second read would
		// otherwise duplicate every entry.
		certByDN.clear();
		certBySKI.clear();
		certByDNTSA.clear();
		certBySKITSA.clear();
		certByDNQ.clear();
		certBySKIQ.clear();
		readFile(store, certByDN, certBySKI, "REP");
		readFile(storeTSA, certByDNTSA, certBySKITSA, "TSA");
		readFile(storeQ, certByDNQ, certBySKIQ, "Qualified");
	}

	/**
	 * Initialize the REP keystore.
	 */
	static void init() throws CryptoIIException {
		try {
			load();
			read();
		} catch (Exception e) {
			throw new CryptoIIException(CryptoIIException.CANT_READ_JKS, e);
		}
		log.debug("REP keystore opened");
	}

	/**
	 * Create a certificate chain that verifies the specified certificate.
	 * Following certificate chain is created:
	 * <cert>
	 * <ca>
	 * <ca - signer of the ca certificate>
	 * <ca - signer of the current ca certificate>
	 * <root ca>
	 * 
	 * @param cert - the certificate to be verified
	 * @return the certificate followed by the chain of certificate authorities
	 */
	public static List createCertificateChain(iaik.x509.X509Certificate cert, KeyStore store,
		Map certByDN, Map certBySKI) throws CryptoIIException {

		log.debug("The certificate chain is now builded for cert: " + cert.getSubjectDN()
			+ " [sn: " + cert.getSerialNumber() + "]");

		List result = new ArrayList();

		result.add(cert);

		// The label lets the inner DN loop restart the outer walk once it has found an issuer.
		chain:
		while (true) {

			AuthorityKeyIdentifier aki = null;
			try {
				aki = (AuthorityKeyIdentifier)
					cert.getExtension(AuthorityKeyIdentifier.oid);
			} catch (X509ExtensionInitException e) {
				log.warn("Cannot init parser for extension: AuthorityKeyIdentifier");
			}
			if (aki != null) {
				byte[] keyIdentifier = aki.getKeyIdentifier();
				iaik.x509.X509Certificate foundCert = (iaik.x509.X509Certificate)
					certBySKI.get(new String(keyIdentifier));
				// A certificate whose authority key identifier resolves to itself is a root, so
				// the walk ends here.
				if (cert.equals(foundCert)) {
					break;
				} else {
					log.debug("Searching for subject key identifier: " + new BigInteger(keyIdentifier).toString(16));
				}

				// When the identifier is present but not indexed, control falls through to the DN
				// lookup below.
				if (foundCert != null) {
					result.add(foundCert);
					cert = foundCert;
					log.debug("Adding certificate to the certificate chain: " + cert.getSubjectDN()
						+ " [sn: " + cert.getSerialNumber() + "]");
					continue;
				}
			}

			// Fallback by issuer DN: every candidate with that subject is tried, and the first
			// whose public key verifies this certificate's signature becomes the next link.
			List list = (List)certByDN.get(cert.getIssuerDN());
			if (list == null) {
				break;
			}
			int i = 0;
			while (i < list.size()) {
				iaik.x509.X509Certificate foundCert = (iaik.x509.X509Certificate)list.get(i);
				// The certificate is found in its own issuer list (a self-issued root); the inner
				// break reaches the outer break below and ends the chain.
				if (cert.equals(foundCert)) {
					break;
				}
				try {
					cert.verify(foundCert.getPublicKey());
				} catch (GeneralSecurityException e) {
					i++;
					continue;
				}
				result.add(foundCert);
				cert = foundCert;
				log.debug("Adding certificate to the certificate chain: " + cert.getSubjectDN()
					+ " [sn: " + cert.getSerialNumber() + "]");
				continue chain;
			}
			// Reached when no candidate verified, or a root was met, so the chain stops with what
			// was collected.
			break;
		}
		// A chain holding only the input certificate means no issuer was found. Example: leaf,
		// then intermediate found by key identifier, then root found by key identifier, then the
		// root resolves to itself; the size is 3 and the list is returned.
		if (result.size() <= 1) {
			log.debug("The certificate chain is not found");
			throw new CryptoIIException(CryptoIIException.CANT_BUILD_CHAIN,
				"There is not certificate authority for this certificate");
		}

		return result;
	}

	/**
	 * Wrappers choosing the authority, TSA or qualified index pair for the shared chain builder.
	 */
	public static List createCertificateChain(iaik.x509.X509Certificate cert)
		throws CryptoIIException {
		return createCertificateChain(cert, store, certByDN, certBySKI);
	}

	public static List createCertificateChainTSA(iaik.x509.X509Certificate cert)
		throws CryptoIIException {
		return createCertificateChain(cert, storeTSA, certByDNTSA, certBySKITSA);
	}

	public static List createCertificateChainQ(iaik.x509.X509Certificate cert)
		throws CryptoIIException {
		return createCertificateChain(cert, storeQ, certByDNQ, certBySKIQ);
	}


	public static CertificateBag[] createCertificateBagChain(
		iaik.x509.X509Certificate cert, String friendlyName, byte[] localKeyID)
		throws CryptoIIException {

		List chain = createCertificateChain(cert);
		CertificateBag[] result = new CertificateBag[chain.size()];
		// Index 0 is the input certificate itself, and only it carries the friendly name and local
		// key ID; the chain always has at least two entries here, or the builder would have
		// thrown.
		result[0] = new CertificateBag(cert, friendlyName, localKeyID);
		for (int i = 1; i < chain.size(); i++) {
			result[i] = new CertificateBag((iaik.x509.X509Certificate)chain.get(i));
		}

		return result;
	}

	/**
	 * Array form of the authority chain, leaf first and root last, as the builder appended them.
	 */
	public static iaik.x509.X509Certificate[] createX509CertificateChain(iaik.x509.X509Certificate cert)
		throws CryptoIIException {

		List chain = createCertificateChain(cert);
		iaik.x509.X509Certificate[] result = new iaik.x509.X509Certificate[chain.size()];
		for (int i = 0; i < chain.size(); i++) {
			result[i] = (iaik.x509.X509Certificate)chain.get(i);
		}

		return result;
	}

	public static iaik.x509.X509Certificate[] createX509CertificateChainTSA(iaik.x509.X509Certificate cert)
		throws CryptoIIException {

		List chain = createCertificateChainTSA(cert);
		iaik.x509.X509Certificate[] result = new iaik.x509.X509Certificate[chain.size()];
		for (int i = 0; i < chain.size(); i++) {
			result[i] = (iaik.x509.X509Certificate)chain.get(i);
		}

		return result;
	}

	public static iaik.x509.X509Certificate[] createX509CertificateChainQ(iaik.x509.X509Certificate cert)
		throws CryptoIIException {

		List chain = createCertificateChainQ(cert);
		iaik.x509.X509Certificate[] result = new iaik.x509.X509Certificate[chain.size()];
		for (int i = 0; i < chain.size(); i++) {
			result[i] = (iaik.x509.X509Certificate)chain.get(i);
		}

		return result;
	}
}
