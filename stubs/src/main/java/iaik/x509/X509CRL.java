/*
 * Stand-in for the IAIK X.509 library: only what cryptoII calls, the work done by BouncyCastle.
 */
package iaik.x509;

import iaik.asn1.ObjectID;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.X509CRLEntry;
import java.util.Date;
import java.util.Set;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.jce.provider.X509CRLObject;

/**
 * An X.509 CRL read from DER.
 */
public class X509CRL extends java.security.cert.X509CRL {

	/**
	 * Only reading is offered here, while IAIK's X509CRL can also be filled in and signed; every
	 * method below hands the call to this BouncyCastle object.
	 */
	private final java.security.cert.X509CRL crl;

	/**
	 * A single DER object is read from the stream, so a PEM (Base64) CRL, which IAIK's constructor
	 * also takes, ends here in a CRLException.
	 */
	public X509CRL(InputStream is) throws CRLException {
		try {
			crl = new X509CRLObject(CertificateList.getInstance(new ASN1InputStream(is).readObject()));
		} catch (Exception e) {
			throw new CRLException("Cannot read the CRL: " + e.getMessage());
		}
	}

	public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
		return V3Extension.decode(oid, crl.getExtensionValue(oid.getID()));
	}

	public void writeTo(OutputStream os) throws IOException {
		try {
			os.write(getEncoded());
		} catch (CRLException e) {
			throw new IOException(e.getMessage());
		}
	}

	public Principal getIssuerDN() {
		return X509Certificate.toName(crl.getIssuerX500Principal());
	}

	public byte[] getEncoded() throws CRLException {
		return crl.getEncoded();
	}

	public void verify(PublicKey key) throws CRLException, NoSuchAlgorithmException,
		InvalidKeyException, NoSuchProviderException, SignatureException {
		crl.verify(key);
	}

	public void verify(PublicKey key, String sigProvider) throws CRLException,
		NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
		crl.verify(key, sigProvider);
	}

	public int getVersion() {
		return crl.getVersion();
	}

	public Date getThisUpdate() {
		return crl.getThisUpdate();
	}

	public Date getNextUpdate() {
		return crl.getNextUpdate();
	}

	public X509CRLEntry getRevokedCertificate(BigInteger serialNumber) {
		return crl.getRevokedCertificate(serialNumber);
	}

	public Set getRevokedCertificates() {
		return crl.getRevokedCertificates();
	}

	public byte[] getTBSCertList() throws CRLException {
		return crl.getTBSCertList();
	}

	public byte[] getSignature() {
		return crl.getSignature();
	}

	public String getSigAlgName() {
		return crl.getSigAlgName();
	}

	public String getSigAlgOID() {
		return crl.getSigAlgOID();
	}

	public byte[] getSigAlgParams() {
		return crl.getSigAlgParams();
	}

	public String toString() {
		return crl.toString();
	}

	public boolean isRevoked(Certificate cert) {
		return crl.isRevoked(cert);
	}

	public boolean hasUnsupportedCriticalExtension() {
		return crl.hasUnsupportedCriticalExtension();
	}

	public Set getCriticalExtensionOIDs() {
		return crl.getCriticalExtensionOIDs();
	}

	public Set getNonCriticalExtensionOIDs() {
		return crl.getNonCriticalExtensionOIDs();
	}

	public byte[] getExtensionValue(String oid) {
		return crl.getExtensionValue(oid);
	}
}
