/*
 * Exercises the PKCS12 helper against real stores: new keys with self-signed certificates, PKCS#10
 * requests, installing issued certificates, importing, exporting, removing entries, changing
 * passphrases and picking a certificate by strategy. Stores pass between calls as byte arrays
 * guarded by a passphrase, so each step feeds the previous output back in. Expected failures are
 * checked by their CryptoIIException code through Pki.assertCode, and scratch files go into a
 * temporary directory.
 */
package cz.i.rep.cryptoII;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.pkcs.pkcs12.CertificateBag;
import iaik.pkcs.pkcs12.KeyBag;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.BasicConstraints;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.MessageDigest;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PKCS12Test {

	static final File USER = new File("stubs/pki/user.p12");

	@TempDir
	Path dir;

	/**
	 * Builds a three-part name of country, organization and common name, whose string form the
	 * request check below compares in that order.
	 */
	static Name dn(String cn) {
		Name dn = new Name();
		dn.addRDN(ObjectID.country, "CZ");
		dn.addRDN(ObjectID.organization, "REP Sample");
		dn.addRDN(ObjectID.commonName, cn);
		return dn;
	}

	@Test
	void keyRequestAndIssuedCertificate() throws Exception {
		PKCS12 pkcs12 = new PKCS12();
		// A null existing store starts a new one, and friendly names count up per key: the first
		// key is key#1, and adding to that store gives key#2.
		byte[] first = pkcs12.createKey(dn("Jan Novak"), 1024, null, "pass");
		assertEquals("key#1", pkcs12.friendlyName);
		PKCS12 opened = new PKCS12(first, "pass");
		// The certificate created with a new key is self-signed, so subject equals issuer, and it
		// carries a CA basic constraint.
		X509Certificate self = opened.getCertificate(opened.findKeyBagByFriendlyName("key#1").getLocalKeyID());
		assertEquals(self.getSubjectDN(), self.getIssuerDN());
		assertTrue(((BasicConstraints) self.getExtension(BasicConstraints.oid)).ca());
		byte[] store = pkcs12.createKey(dn("Jan Novak"), 1024, first, "pass");
		assertEquals("key#2", pkcs12.friendlyName);
		// Opening the store with a different passphrase must fail with code 1201 instead of adding
		// a key.
		Pki.assertCode(1201, () -> pkcs12.createKey(dn("X"), 1024, store, "wrong"));

		ByteArrayOutputStream pem = new ByteArrayOutputStream();
		// issueRequest writes a PEM request to the stream and returns the SHA-1 digest of the raw
		// public key bits, which the lines below recompute from the decoded request.
		byte[] fingerprint = PKCS12.issueRequest(dn("Jan Novak"), store, "pass", "key#1", pem, "Dr.", "jan@example.com");
		String text = pem.toString("US-ASCII");
		assertTrue(text.startsWith("-----BEGIN NEW CERTIFICATE REQUEST-----\r\n"));
		// Stripping the BEGIN and END lines leaves only the Base64 body and its line breaks.
		PKCS10CertificationRequest request = new PKCS10CertificationRequest(Base64.decode(
			text.replaceAll("-----[A-Z ]+-----", "")));
		assertTrue(request.verify("BC"));
		assertEquals("C=CZ,O=REP Sample,CN=Jan Novak", request.getCertificationRequestInfo().getSubject().toString());
		String der = new String(request.getEncoded(), "ISO-8859-1");
		// The title and e-mail arguments are found only by searching the DER bytes read as
		// ISO-8859-1, which maps each byte to one character.
		assertTrue(der.contains("jan@example.com") && der.contains("Dr."));
		byte[] key = SubjectPublicKeyInfo.getInstance(request.getCertificationRequestInfo().getSubjectPublicKeyInfo())
			.getPublicKeyData().getBytes();
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(key), fingerprint);
		assertArrayEquals(self.getPublicKey().getEncoded(), request.getPublicKey("BC").getEncoded());
		// An alias with no key in the store fails with code 1001.
		Pki.assertCode(1001, () -> PKCS12.issueRequest(dn("X"), store, "pass", "key#9", pem, null, null));

		// The sample CA signs a certificate for the request's public key, and installing it from a
		// DER file must put it under the same alias, key#1.
		java.security.cert.X509Certificate issued = Pki.issue(request.getPublicKey("BC"), "CN=Jan Novak", 365, false, null);
		Path certFile = Files.write(dir.resolve("issued.der"), issued.getEncoded());
		byte[] installed = PKCS12.addCertificatesToPCKS12(store, "pass", certFile.toString());
		KeyStore ks = PKCS12.openKeystoreByBC(installed, "pass");
		assertEquals(issued, ks.getCertificate("key#1"));
		assertEquals("key#1", PKCS12.getAliasByStrategy(ks, PKCS12.CERT_FIRST, null));
		Path notCert = Files.write(dir.resolve("text.der"), "not a certificate".getBytes());
		// A file that is not a certificate fails with code 2.
		Pki.assertCode(2, () -> PKCS12.addCertificatesToPCKS12(store, "pass", notCert.toString()));
	}

	@Test
	void importExportRemoveAndPassphrase() throws Exception {
		// Importing into a null store creates a store under "pass" with key#1. Importing the same
		// file again adds key#2 and does not replace the first key.
		byte[] store = PKCS12.importPKSC12FromFile(null, "pass", USER, Pki.PASS);
		byte[] two = PKCS12.importPKSC12FromFile(store, "pass", USER, Pki.PASS);
		assertTrue(PKCS12.openKeystoreByBC(two, "pass").isKeyEntry("key#2"));
		Pki.assertCode(1201, () -> PKCS12.importPKSC12FromFile(store, "pass", USER, "wrong"));

		CertificateBag bag = new PKCS12(store, "pass").getByStrategy(PKCS12.CERT_FIRST, null);
		BigInteger serial = bag.getCertificate().getSerialNumber();
		File exported = dir.resolve("out.p12").toFile();
		// The export is selected by certificate serial number and written under a new passphrase.
		// The copy holds the key with a two-certificate chain.
		PKCS12.exportPKSC12ToFile(store, "pass", serial, exported, "other");
		byte[] copyBytes = Files.readAllBytes(exported.toPath());
		assertEquals(2, PKCS12.openKeystoreByBC(copyBytes, "other").getCertificateChain("key#1").length);
		PKCS12 copy = new PKCS12(copyBytes, "other");
		assertEquals("key#1", copy.getTheFirst().getFriendlyName());
		assertNotNull(copy.findKeyBagByLocalKeyID(copy.getTheFirst().getLocalKeyID()));
		File noneP12 = dir.resolve("none.p12").toFile();
		// Serial 1 matches no certificate here, so both exports fail with code 701, and the DER
		// export leaves no file behind.
		Pki.assertCode(701, () -> PKCS12.exportPKSC12ToFile(store, "pass", BigInteger.ONE, noneP12, "other"));

		String der = dir.resolve("cert.der").toString();
		PKCS12.exportCertToFile(store, "pass", serial, der);
		assertEquals(bag.getCertificate(), new X509Certificate(Files.readAllBytes(Path.of(der))));
		String none = dir.resolve("none.der").toString();
		Pki.assertCode(701, () -> PKCS12.exportCertToFile(store, "pass", BigInteger.ONE, none));
		assertFalse(new File(none).exists());

		// The result is a new store that the old passphrase no longer opens.
		byte[] changed = PKCS12.changePCKS12Passphrase(two, "pass", "new");
		assertNotNull(new PKCS12(changed, "new").getTheFirst());
		Pki.assertCode(1201, () -> new PKCS12(changed, "pass"));
		Pki.assertCode(1201, () -> PKCS12.changePCKS12Passphrase(two, "wrong", "new"));

		// Removing key#1 from the two-key store leaves key#2. Removing the last key returns null
		// instead of an empty store.
		byte[] one = PKCS12.removeCertificatesFromPCKS12(two, "pass", "key#1");
		assertFalse(PKCS12.openKeystoreByBC(one, "pass").containsAlias("key#1"));
		assertNull(PKCS12.removeCertificatesFromPCKS12(one, "pass", "key#2"));
	}

	@Test
	void strategiesAndLookups() throws Exception {
		// Validities of 30 and 900 days let CERT_LONGEST pick the long certificate. Only the short
		// one carries an e-mail alternative name.
		KeyPair shortKey = Pki.keyPair();
		KeyPair longKey = Pki.keyPair();
		java.security.cert.X509Certificate shortCert = Pki.issue(shortKey.getPublic(), "CN=Short", 30, false, null,
			"short@example.com");
		java.security.cert.X509Certificate longCert = Pki.issue(longKey.getPublic(), "CN=Long", 900, false, null);
		Path shortFile = Files.write(dir.resolve("short.p12"), Pki.p12(shortKey, shortCert));
		Path longFile = Files.write(dir.resolve("long.p12"), Pki.p12(longKey, longCert));
		// The short store is imported first, so it becomes key#1 and the long one key#2; the alias
		// checks below rely on this order.
		byte[] store = PKCS12.importPKSC12FromFile(null, "pass", shortFile.toFile(), Pki.PASS);
		store = PKCS12.importPKSC12FromFile(store, "pass", longFile.toFile(), Pki.PASS);

		PKCS12 pkcs12 = new PKCS12(store, "pass");
		assertEquals(longCert, pkcs12.getByStrategy(PKCS12.CERT_LONGEST, null).getCertificate());
		assertEquals(shortCert, pkcs12.getByStrategy(PKCS12.CERT_CHOICE, shortCert.getSerialNumber()).getCertificate());
		assertNotNull(pkcs12.getByStrategy(PKCS12.CERT_FIRST, null));
		// An unknown strategy number gives null from both the bag lookup and the alias lookup.
		assertNull(pkcs12.getByStrategy(99, null));
		// The fingerprint returned by issueRequest for key#2 must equal getPublicKeyFingerprint of
		// the longest certificate, so both use the same digest of the public key.
		assertArrayEquals(PKCS12.issueRequest(dn("Long"), store, "pass", "key#2", new ByteArrayOutputStream(), null, null),
			PKCS12.getPublicKeyFingerprint(pkcs12.getByStrategy(PKCS12.CERT_LONGEST, null).getCertificate().getPublicKey()));
		KeyStore ks = PKCS12.openKeystoreByBC(store, "pass");
		assertEquals("key#2", PKCS12.getAliasByStrategy(ks, PKCS12.CERT_LONGEST, null));
		assertEquals("key#1", PKCS12.getAliasByStrategy(ks, PKCS12.CERT_CHOICE, shortCert.getSerialNumber()));
		assertNull(PKCS12.getAliasByStrategy(ks, 99, null));

		KeyBag key = pkcs12.findKeyBagByFriendlyName("key#2");
		assertEquals(longCert, pkcs12.getCertificate(key.getLocalKeyID()));
		assertEquals("key#2", pkcs12.getFriendlyName(key.getLocalKeyID()));
		assertArrayEquals(longKey.getPrivate().getEncoded(),
			pkcs12.findKeyBagByLocalKeyID(key.getLocalKeyID()).getPrivateKey().getEncoded());
		// One bag is returned per key that has a certificate, two here.
		CertificateBag[] withKeys = pkcs12.getCertificateWithKeyPair();
		assertEquals(2, withKeys.length);
		assertNotNull(withKeys[0]);
		assertNotNull(withKeys[1]);

		// An e-mail present in the subject alternative name is returned, and a certificate issued
		// without one gives null.
		assertEquals("short@example.com", PKCS12.getEmail(new X509Certificate(shortCert.getEncoded())));
		assertNull(PKCS12.getEmail(new X509Certificate(longCert.getEncoded())));
		assertEquals("user@example.com", PKCS12.getEmail(new PKCS12(Files.readAllBytes(USER.toPath()), Pki.PASS)
			.getTheFirst().getCertificate()));
	}
}
