/*
 * Stand-in for the IAIK ASN.1 library: only what cryptoII calls, the work done by BouncyCastle.
 */
package iaik.asn1;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * An object identifier.
 */
public class ObjectID extends ASN1Object {

	public static final ObjectID commonName = new ObjectID("2.5.4.3");
	public static final ObjectID country = new ObjectID("2.5.4.6");
	public static final ObjectID organization = new ObjectID("2.5.4.10");
	public static final ObjectID organizationalUnit = new ObjectID("2.5.4.11");
	public static final ObjectID emailAddress = new ObjectID("1.2.840.113549.1.9.1");
	public static final ObjectID contentType = new ObjectID("1.2.840.113549.1.9.3");
	public static final ObjectID messageDigest = new ObjectID("1.2.840.113549.1.9.4");
	public static final ObjectID signingTime = new ObjectID("1.2.840.113549.1.9.5");
	public static final ObjectID pkcs7_data = new ObjectID("1.2.840.113549.1.7.1");
	public static final ObjectID cms_signedData = new ObjectID("1.2.840.113549.1.7.2");
	public static final ObjectID cms_envelopedData = new ObjectID("1.2.840.113549.1.7.3");

	public ObjectID(String id) {
		super(new ASN1ObjectIdentifier(id));
	}

	public String getID() {
		return ((ASN1ObjectIdentifier) value).getId();
	}

	public boolean equals(Object o) {
		return o instanceof ObjectID && getID().equals(((ObjectID) o).getID());
	}

	public int hashCode() {
		return getID().hashCode();
	}

	public String toString() {
		return getID();
	}
}
