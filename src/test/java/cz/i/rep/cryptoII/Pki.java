/*
 * Loads the sample CA key and certificate once, after starting the library, and uses them to issue
 * RSA certificates, wrap keys into PKCS#12 stores and sign CRLs. All stores share the passphrase
 * PASS. Serial numbers come from one counter seeded with the load time in milliseconds and
 * increased by one per certificate. assertCode compares only the message prefix that
 * CryptoIIException builds for a code, so any detail text after it is ignored.
 */
package cz.i.rep.cryptoII;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;

/**
 * Issues test certificates, PKCS#12 stores and CRLs from the sample CA in stubs/pki/ca.p12.
 */
class Pki {

	static final String PASS = "1234";
	static final long DAY = 24L * 3600 * 1000;
	static PrivateKey caKey;
	static X509Certificate caCert;
	static long serial = System.currentTimeMillis();

	static {
		try {
			// Started first so that the BC provider used below is registered.
			new InitCryptoII().init();
			KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
			ks.load(new FileInputStream("stubs/pki/ca.p12"), PASS.toCharArray());
			caKey = (PrivateKey) ks.getKey("ca", null);
			caCert = (X509Certificate) ks.getCertificate("ca");
		} catch (Exception e) {
			// Any failure makes class initialization fail, so every test touching Pki fails at
			// first use.
			throw new IllegalStateException(e);
		}
	}

	static byte[] read(String path) throws Exception {
		return Files.readAllBytes(Paths.get(path));
	}

	static KeyPair keyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "BC");
		// Keys are 1024-bit RSA, the same size the tests pass to createKey.
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	/**
	 * A certificate of the sample CA for the key: days of validity from now (negative: expired),
	 * a CA flag, and a CRL distribution point if crlUrl is not null.
	 */
	static X509Certificate issue(java.security.PublicKey key, String dn, int days, boolean ca, String crlUrl)
		throws Exception {
		return issue(key, dn, days, ca, crlUrl, null);
	}

	static X509Certificate issue(java.security.PublicKey key, String dn, int days, boolean ca, String crlUrl,
		String email) throws Exception {
		// A negative day count moves the start ten days back. For -1 the certificate runs from ten
		// days ago to one day ago and is already expired; otherwise it starts one day back.
		X509V3CertificateGenerator generator = generator(key, dn, days < 0 ? 10 : 1, days);
		generator.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(ca));
		// Ties the certificate to the sample CA's key. generator() alone leaves this and every
		// other extension out.
		generator.addExtension(X509Extensions.AuthorityKeyIdentifier, false, new AuthorityKeyIdentifierStructure(caCert));
		if (email != null) {
			generator.addExtension(X509Extensions.SubjectAlternativeName, false,
				new GeneralNames(new GeneralName(GeneralName.rfc822Name, email)));
		}
		if (crlUrl != null) {
			GeneralNames names = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl));
			generator.addExtension(X509Extensions.CRLDistributionPoints, false, new CRLDistPoint(
				new DistributionPoint[] { new DistributionPoint(new DistributionPointName(names), null, null) }));
		}
		return generator.generate(caKey, "BC");
	}

	/**
	 * A generator of a certificate of the sample CA for the key, valid from days ago to days from now,
	 * without extensions.
	 */
	static X509V3CertificateGenerator generator(java.security.PublicKey key, String dn, int fromDaysAgo, int toDays) {
		X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
		generator.setSerialNumber(BigInteger.valueOf(serial++));
		generator.setIssuerDN(caCert.getSubjectX500Principal());
		generator.setSubjectDN(new X500Principal(dn));
		// The int day count is multiplied by the long DAY, so the arithmetic is done in long. For
		// example, 365 days is 31,536,000,000 ms, beyond the int range.
		generator.setNotBefore(new Date(System.currentTimeMillis() - fromDaysAgo * DAY));
		generator.setNotAfter(new Date(System.currentTimeMillis() + toDays * DAY));
		generator.setPublicKey(key);
		generator.setSignatureAlgorithm("SHA1withRSA");
		return generator;
	}

	/**
	 * A PKCS#12 store holding the key under the alias with the certificate and the sample CA.
	 */
	static byte[] p12(KeyPair kp, X509Certificate cert) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
		ks.load(null, PASS.toCharArray());
		// The key is stored with the certificate followed by the CA, which is why the tests see
		// two-element chains.
		ks.setKeyEntry("id", kp.getPrivate(), PASS.toCharArray(), new Certificate[] { cert, caCert });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ks.store(out, PASS.toCharArray());
		return out.toByteArray();
	}

	/**
	 * Runs the call and checks that it fails with the CryptoIIException of the code.
	 */
	static void assertCode(int code, org.junit.jupiter.api.function.Executable call) {
		CryptoIIException e = org.junit.jupiter.api.Assertions.assertThrows(CryptoIIException.class, call);
		// A CryptoIIException built with the same code and empty text gives the expected prefix.
		// The actual message is shown if the check fails.
		org.junit.jupiter.api.Assertions.assertTrue(e.getMessage().startsWith(new CryptoIIException(code, "").getMessage()),
			e.getMessage());
	}

	/**
	 * A CRL of the signer revoking the serial numbers.
	 */
	static byte[] crl(PrivateKey signer, BigInteger... revoked) throws Exception {
		X509V2CRLGenerator generator = new X509V2CRLGenerator();
		// The issuer is always the sample CA, even when another key signs, which is how tests
		// build a CRL with a wrong signature.
		generator.setIssuerDN(caCert.getSubjectX500Principal());
		generator.setThisUpdate(new Date());
		generator.setNextUpdate(new Date(System.currentTimeMillis() + DAY));
		generator.setSignatureAlgorithm("SHA1withRSA");
		for (BigInteger sn : revoked) {
			// Each serial is revoked at the current time with reason key compromise.
			generator.addCRLEntry(sn, new Date(), CRLReason.keyCompromise);
		}
		return generator.generate(signer, "BC").getEncoded();
	}
}
