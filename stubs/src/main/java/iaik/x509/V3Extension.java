/*
 * Stand-in for the IAIK X.509 library: only what cryptoII calls, the work done by BouncyCastle.
 */
package iaik.x509;

import iaik.asn1.ObjectID;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.CRLDistributionPoints;
import iaik.x509.extensions.CRLNumber;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.SubjectAltName;
import iaik.x509.extensions.SubjectKeyIdentifier;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObject;

/**
 * An X.509 v3 extension.
 */
public abstract class V3Extension {

	protected boolean critical = false;

	public abstract ObjectID getObjectID();

	/**
	 * The BouncyCastle form of the extension value.
	 */
	public abstract DEREncodable toASN1Encodable();

	public boolean isCritical() {
		return critical;
	}

	/**
	 * The typed extension for an extension value as a certificate or CRL holds it, or null
	 * for a type not known here.
	 */
	static V3Extension decode(ObjectID oid, byte[] extensionValue) throws X509ExtensionInitException {
		if (extensionValue == null) {
			return null;
		}
		try {
			DERObject value = ASN1Object.fromByteArray(
				ASN1OctetString.getInstance(ASN1Object.fromByteArray(extensionValue)).getOctets());
			// Decoded extensions always report isCritical() false here, since critical is never
			// set from the encoding, unlike IAIK. Types not listed, subject directory attributes
			// included, give null, where IAIK returns an object.
			V3Extension[] known = {
				oid.equals(BasicConstraints.oid) ? new BasicConstraints(value) : null,
				oid.equals(KeyUsage.oid) ? new KeyUsage(value) : null,
				oid.equals(SubjectKeyIdentifier.oid) ? new SubjectKeyIdentifier(value) : null,
				oid.equals(AuthorityKeyIdentifier.oid) ? new AuthorityKeyIdentifier(value) : null,
				oid.equals(SubjectAltName.oid) ? new SubjectAltName(value) : null,
				oid.equals(CRLDistributionPoints.oid) ? new CRLDistributionPoints(value) : null,
				oid.equals(CRLNumber.oid) ? new CRLNumber(value) : null };
			for (int i = 0; i < known.length; i++) {
				if (known[i] != null) {
					return known[i];
				}
			}
			return null;
		} catch (Exception e) {
			throw new X509ExtensionInitException("Cannot read extension " + oid + ": " + e.getMessage());
		}
	}
}
