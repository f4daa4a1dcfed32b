/*
 * Stand-in for the IAIK X.509 library: only what cryptoII calls, the work done by BouncyCastle.
 */
package iaik.x509;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.jce.provider.X509CertificateObject;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * An X.509 certificate, read from DER or built with the setters and signed.
 */
public class X509Certificate extends java.security.cert.X509Certificate {

	/**
	 * This stays null until sign or a reading constructor fills it. So every getter below throws a
	 * NullPointerException on a certificate still being built, where IAIK's getters give back the
	 * fields set so far.
	 */
	private java.security.cert.X509Certificate cert;

	private BigInteger serialNumber;
	private Name subject;
	private Name issuer;
	private PublicKey publicKey;
	private Date notBefore;
	private Date notAfter;
	private final List extensions = new ArrayList();

	public X509Certificate() {
	}

	public X509Certificate(byte[] encoded) throws CertificateException {
		this(new ByteArrayInputStream(encoded));
	}

	/**
	 * A single DER object is read from the stream, so a PEM (Base64) certificate, which IAIK's
	 * constructor also accepts, ends here in a CertificateException.
	 */
	public X509Certificate(InputStream is) throws CertificateException {
		try {
			cert = new X509CertificateObject(
				X509CertificateStructure.getInstance(new ASN1InputStream(is).readObject()));
		} catch (Exception e) {
			throw new CertificateException("Cannot read the certificate: " + e.getMessage());
		}
	}

	public void setSerialNumber(BigInteger serialNumber) {
		this.serialNumber = serialNumber;
	}

	public void setSubjectDN(Name subject) {
		this.subject = subject;
	}

	public void setIssuerDN(Name issuer) {
		this.issuer = issuer;
	}

	public void setPublicKey(PublicKey publicKey) {
		this.publicKey = publicKey;
	}

	public void setValidNotBefore(Date notBefore) {
		this.notBefore = notBefore;
	}

	public void setValidNotAfter(Date notAfter) {
		this.notAfter = notAfter;
	}

	public void addExtension(V3Extension extension) {
		extensions.add(extension);
	}

	/**
	 * Signs the fields set so far; the certificate is then what was signed.
	 */
	public void sign(AlgorithmID algorithm, PrivateKey key) throws GeneralSecurityException {
		X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
		generator.setSerialNumber(serialNumber);
		generator.setSubjectDN(subject.toX509Name());
		generator.setIssuerDN(issuer.toX509Name());
		generator.setPublicKey(publicKey);
		generator.setNotBefore(notBefore);
		generator.setNotAfter(notAfter);
		generator.setSignatureAlgorithm(algorithm.getName());
		for (int i = 0; i < extensions.size(); i++) {
			V3Extension extension = (V3Extension) extensions.get(i);
			generator.addExtension(new ASN1ObjectIdentifier(extension.getObjectID().getID()),
				extension.isCritical(), extension.toASN1Encodable());
		}
		cert = generator.generate(key, "BC");
	}

	public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
		return V3Extension.decode(oid, cert.getExtensionValue(oid.getID()));
	}

	public void writeTo(OutputStream os) throws IOException {
		try {
			os.write(getEncoded());
		} catch (CertificateEncodingException e) {
			throw new IOException(e.getMessage());
		}
	}

	static Name toName(javax.security.auth.x500.X500Principal principal) {
		try {
			return new Name(principal.getEncoded());
		} catch (IOException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	public Principal getSubjectDN() {
		return toName(cert.getSubjectX500Principal());
	}

	public Principal getIssuerDN() {
		return toName(cert.getIssuerX500Principal());
	}

	public byte[] getEncoded() throws CertificateEncodingException {
		return cert.getEncoded();
	}

	public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
		cert.checkValidity();
	}

	public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
		cert.checkValidity(date);
	}

	public int getVersion() {
		return cert.getVersion();
	}

	public BigInteger getSerialNumber() {
		return cert.getSerialNumber();
	}

	public Date getNotBefore() {
		return cert.getNotBefore();
	}

	public Date getNotAfter() {
		return cert.getNotAfter();
	}

	public byte[] getTBSCertificate() throws CertificateEncodingException {
		return cert.getTBSCertificate();
	}

	public byte[] getSignature() {
		return cert.getSignature();
	}

	public String getSigAlgName() {
		return cert.getSigAlgName();
	}

	public String getSigAlgOID() {
		return cert.getSigAlgOID();
	}

	public byte[] getSigAlgParams() {
		return cert.getSigAlgParams();
	}

	public boolean[] getIssuerUniqueID() {
		return cert.getIssuerUniqueID();
	}

	public boolean[] getSubjectUniqueID() {
		return cert.getSubjectUniqueID();
	}

	public boolean[] getKeyUsage() {
		return cert.getKeyUsage();
	}

	public int getBasicConstraints() {
		return cert.getBasicConstraints();
	}

	public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException,
		InvalidKeyException, NoSuchProviderException, SignatureException {
		cert.verify(key);
	}

	public void verify(PublicKey key, String sigProvider) throws CertificateException,
		NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
		cert.verify(key, sigProvider);
	}

	public String toString() {
		return cert.toString();
	}

	/**
	 * Only RSA keys come back as IAIK key objects. Any other key is returned as the BouncyCastle
	 * object, where IAIK gives its own key classes.
	 */
	public PublicKey getPublicKey() {
		PublicKey key = cert.getPublicKey();
		if (key instanceof java.security.interfaces.RSAPublicKey) {
			java.security.interfaces.RSAPublicKey rsa = (java.security.interfaces.RSAPublicKey) key;
			return new iaik.security.rsa.RSAPublicKey(rsa.getModulus(), rsa.getPublicExponent());
		}
		return key;
	}

	public boolean hasUnsupportedCriticalExtension() {
		return cert.hasUnsupportedCriticalExtension();
	}

	public Set getCriticalExtensionOIDs() {
		return cert.getCriticalExtensionOIDs();
	}

	public Set getNonCriticalExtensionOIDs() {
		return cert.getNonCriticalExtensionOIDs();
	}

	public byte[] getExtensionValue(String oid) {
		return cert.getExtensionValue(oid);
	}
}
