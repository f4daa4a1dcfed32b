/*
 * Checks chain building from the bundled stores, the ChainVerifier check levels, revocation
 * through CRLs fetched over HTTP and kept in a local database, and loading a certificate from an
 * LDAP directory. Certificates come from Pki's sample CA and are turned into IAIK objects through
 * their encoding, since the library's calls take IAIK certificates. The HTTP server and the
 * in-memory directory run on loopback with free ports and are stopped in finally blocks, so a
 * failing assertion leaves nothing running.
 */
package cz.i.rep.cryptoII;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.sdk.Attribute;

import iaik.pkcs.pkcs12.CertificateBag;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class TrustTest {

	static final X509Certificate USER = user();

	static X509Certificate user() {
		try {
			return new PKCS12(Pki.read("stubs/pki/user.p12"), Pki.PASS).getTheFirst().getCertificate();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static X509Certificate selfSigned() throws Exception {
		PKCS12 pkcs12 = new PKCS12(new PKCS12().createKey(PKCS12Test.dn("Self"), 1024, null, "p"), "p");
		return pkcs12.getCertificate(pkcs12.findKeyBagByFriendlyName("key#1").getLocalKeyID());
	}

	static X509Certificate iaik(java.security.cert.X509Certificate cert) throws Exception {
		return new X509Certificate(cert.getEncoded());
	}

	/** A certificate of the sample CA without an authority key identifier. */
	static X509Certificate withoutAki(String dn, int daysAgo) throws Exception {
		// daysAgo sets notBefore, which the directory test uses to order two certificates by age.
		return iaik(Pki.generator(Pki.keyPair().getPublic(), dn, daysAgo, 365).generate(Pki.caKey, "BC"));
	}

	@Test
	void chainsFromBundledStores() throws Exception {
		X509Certificate[] chain = REPKeyStore.createX509CertificateChain(USER);
		assertEquals(2, chain.length);
		assertArrayEquals(Pki.caCert.getEncoded(), chain[1].getEncoded());
		// The chain to the sample CA is still found without an authority key identifier.
		assertEquals(2, REPKeyStore.createX509CertificateChain(withoutAki("CN=No AKI", 1)).length);
		X509Certificate tsa = new PKCS12(Pki.read("stubs/pki/tsa.p12"), Pki.PASS).getTheFirst().getCertificate();
		assertEquals(2, REPKeyStore.createX509CertificateChainTSA(tsa).length);
		assertEquals(2, REPKeyStore.createX509CertificateChainQ(USER).length);

		// Only the first bag gets the friendly name and local key ID; the issuer's bag gets
		// neither.
		CertificateBag[] bags = REPKeyStore.createCertificateBagChain(USER, "mine", new byte[] { 1 });
		assertEquals("mine", bags[0].getFriendlyName());
		assertArrayEquals(new byte[] { 1 }, bags[0].getLocalKeyID());
		assertNull(bags[1].getFriendlyName());
		assertNull(bags[1].getLocalKeyID());

		X509Certificate self = selfSigned();
		// A self-signed certificate absent from the stores has no chain and fails with code 704.
		Pki.assertCode(704, () -> REPKeyStore.createX509CertificateChain(self));
	}

	@Test
	void verificationLevels() throws Exception {
		X509Certificate ca = iaik(Pki.caCert);
		X509Certificate expired = iaik(Pki.issue(Pki.keyPair().getPublic(), "CN=Expired", -1, false, null));
		ChainVerifier verifier = new ChainVerifier(new X509Certificate[] { expired, ca });
		// CHK_NONE accepts the expired certificate and CHK_OFFLINE rejects it with 730. An
		// explicit time five days back lies within its validity (ten days ago to one day ago), so
		// that check passes.
		verifier.verify(ChainVerifier.CHK_NONE);
		Pki.assertCode(730, () -> verifier.verify(ChainVerifier.CHK_OFFLINE));
		verifier.verify(ChainVerifier.CHK_OFFLINE, new Date(System.currentTimeMillis() - 5 * Pki.DAY));
		// With cryptoII.maskLevel set to CHK_CHAIN_CA, CHK_OFFLINE accepts the expired
		// certificate. The property is cleared in finally so later tests see the default.
		System.setProperty("cryptoII.maskLevel", String.valueOf(ChainVerifier.CHK_CHAIN_CA));
		try {
			verifier.verify(ChainVerifier.CHK_OFFLINE);
		} finally {
			System.clearProperty("cryptoII.maskLevel");
		}
		// The user certificate used as its own issuer is not a CA and fails with 732.
		ChainVerifier notCa = new ChainVerifier(new X509Certificate[] { USER, USER });
		Pki.assertCode(732, () -> notCa.verify(ChainVerifier.CHK_OFFLINE));
		// A certificate that names the sample CA as issuer but is signed by another key fails with
		// 704.
		X509Certificate forged = iaik(Pki.generator(Pki.keyPair().getPublic(), "CN=Forged", 1, 30).generate(Pki.keyPair().getPrivate(), "BC"));
		Pki.assertCode(704, () -> new ChainVerifier(new X509Certificate[] { forged, ca }).verify(ChainVerifier.CHK_OFFLINE));
	}

	@Test
	void revocationListsFetchedAndKept() throws Exception {
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = files.get(exchange.getRequestURI().getPath());
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		// A fresh path per run keeps the CRL URLs unique, so entries stored in the database by
		// earlier runs are not reused.
		String path = "/" + System.nanoTime();
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + path;
		X509Certificate ca = iaik(Pki.caCert);
		X509Certificate revoked = iaik(Pki.issue(Pki.keyPair().getPublic(), "CN=Revoked", 30, false, base + "/ca.crl"));
		X509Certificate good = iaik(Pki.issue(Pki.keyPair().getPublic(), "CN=Good", 30, false, base + "/ca.crl"));
		X509Certificate forged = iaik(Pki.issue(Pki.keyPair().getPublic(), "CN=Forged", 30, false, base + "/forged.crl"));
		X509Certificate missing = iaik(Pki.issue(Pki.keyPair().getPublic(), "CN=Missing", 30, false, base + "/none.crl"));
		files.put(path + "/ca.crl", Pki.crl(Pki.caKey, revoked.getSerialNumber()));
		files.put(path + "/forged.crl", Pki.crl(Pki.keyPair().getPrivate()));
		try {
			// Under CHK_STRONG, a serial on the CRL fails with 202. A CRL signed by another key, a
			// chain without the CA, and a URL answered with 404 each fail with 201.
			Pki.assertCode(202, () -> new ChainVerifier(new X509Certificate[] { revoked, ca }).verify(ChainVerifier.CHK_STRONG));
			new ChainVerifier(new X509Certificate[] { good, ca }).verify(ChainVerifier.CHK_STRONG);
			Pki.assertCode(201, () -> new ChainVerifier(new X509Certificate[] { forged, ca }).verify(ChainVerifier.CHK_STRONG));
			Pki.assertCode(201, () -> new ChainVerifier(new X509Certificate[] { forged }).verify(ChainVerifier.CHK_STRONG));
			Pki.assertCode(201, () -> new ChainVerifier(new X509Certificate[] { missing, ca }).verify(ChainVerifier.CHK_STRONG));
		} finally {
			server.stop(0);
		}

		// Fetched CRLs are stored under rep.root, with an index that maps each URL to a file name.
		File db = new File(System.getProperty("rep.root"), CRL.CERT_DB_DIRECTORY);
		Properties index = new Properties();
		index.load(new FileInputStream(new File(db, CRL.CERT_DB_INDEX)));
		assertTrue(new File(db, index.getProperty(base + "/ca.crl") + ".crl").isFile());
		// Both caches are cleared and init reloads them from disk while the HTTP server is already
		// stopped, yet the revoked certificate is still caught.
		CRL.crls.clear();
		CRL.crlsDB.clear();
		CRL.init();
		Pki.assertCode(202, () -> new ChainVerifier(new X509Certificate[] { revoked, ca }).verify(ChainVerifier.CHK_STRONG));
	}

	@Test
	void newestVerifyingCertificateFromDirectory() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=rep");
		// Without a schema the entries need no schema-valid attributes.
		config.setSchema(null);
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		server.startListening();
		int port = server.getListenPort();
		X509Certificate older = withoutAki("CN=Older", 20);
		X509Certificate newer = withoutAki("CN=Newer", 10);
		byte[] selfSigned = selfSigned().getEncoded();
		try {
			server.add("o=rep", new Attribute("objectClass", "organization"), new Attribute("o", "rep"));
			server.add("cn=Jan,o=rep", new Attribute("objectClass", "person"),
				new Attribute("userCertificate;binary", older.getEncoded(), newer.getEncoded(), selfSigned));
			server.add("cn=Eva,o=rep", new Attribute("objectClass", "person"),
				new Attribute("userCertificate;binary", selfSigned));
			assertArrayEquals(newer.getEncoded(), LDAP.loadCertFromLDAP("127.0.0.1", port, "cn=Jan,o=rep"));
			// An entry whose only certificate does not verify gives null.
			assertNull(LDAP.loadCertFromLDAP("127.0.0.1", port, "cn=Eva,o=rep"));
		} finally {
			server.shutDown(true);
		}
		// Once the server is shut down, the lookup fails with code 401.
		Pki.assertCode(401, () -> LDAP.loadCertFromLDAP("127.0.0.1", port, "cn=Jan,o=rep"));
	}
}
