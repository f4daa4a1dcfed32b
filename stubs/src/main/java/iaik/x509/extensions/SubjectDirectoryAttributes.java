/*
 * Stand-in for the IAIK X.509 library: only what cryptoII calls, the work done by BouncyCastle.
 */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERSequence;

/**
 * The subject directory attributes extension.
 */
public class SubjectDirectoryAttributes extends V3Extension {

	public static final ObjectID oid = new ObjectID("2.5.29.9");

	private final Attribute[] attributes;

	public SubjectDirectoryAttributes(Attribute[] attributes) {
		this.attributes = attributes;
	}

	public ObjectID getObjectID() {
		return oid;
	}

	public DEREncodable toASN1Encodable() {
		return new DERSequence(Attribute.toVector(attributes));
	}
}
