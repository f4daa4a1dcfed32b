/*
 * Stand-in for the IAIK CMS library: only what cryptoII calls, the work done by BouncyCastle.
 */
package iaik.cms;

import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.x509.X509Name;

/**
 * The issuer and serial number that identify a certificate.
 */
public class IssuerAndSerialNumber {

	private final Name issuer;
	private final BigInteger serialNumber;

	public IssuerAndSerialNumber(X509Certificate cert) {
		this((Name) cert.getIssuerDN(), cert.getSerialNumber());
	}

	public IssuerAndSerialNumber(Name issuer, BigInteger serialNumber) {
		this.issuer = issuer;
		this.serialNumber = serialNumber;
	}

	IssuerAndSerialNumber(org.bouncycastle.asn1.cms.IssuerAndSerialNumber id) throws IOException {
		this(new Name(id.getName().getDEREncoded()), id.getSerialNumber().getValue());
	}

	public Name getIssuer() {
		return issuer;
	}

	public BigInteger getSerialNumber() {
		return serialNumber;
	}

	/**
	 * Whether this identifies the certificate.
	 */
	public boolean isIssuerOf(X509Certificate cert) {
		return serialNumber.equals(cert.getSerialNumber()) && issuer.equals(cert.getIssuerDN());
	}

	org.bouncycastle.asn1.cms.IssuerAndSerialNumber toASN1() {
		return new org.bouncycastle.asn1.cms.IssuerAndSerialNumber(
			X509Name.getInstance(issuer.toX509Name().getDERObject()), serialNumber);
	}

	public String toString() {
		return issuer + " [sn: " + serialNumber + "]";
	}
}
