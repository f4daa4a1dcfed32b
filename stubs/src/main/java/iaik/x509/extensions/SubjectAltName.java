/*
 * Stand-in for the IAIK X.509 library: only what cryptoII calls, the work done by BouncyCastle.
 */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralNames;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObject;

/**
 * The subject alternative name extension.
 */
public class SubjectAltName extends V3Extension {

	public static final ObjectID oid = new ObjectID("2.5.29.17");

	private final GeneralNames names;

	public SubjectAltName(GeneralNames names) {
		this.names = names;
	}

	public SubjectAltName(DERObject value) {
		this.names = new GeneralNames(org.bouncycastle.asn1.x509.GeneralNames.getInstance(value));
	}

	public GeneralNames getGeneralNames() {
		return names;
	}

	public ObjectID getObjectID() {
		return oid;
	}

	public DEREncodable toASN1Encodable() {
		return names.toGeneralNames();
	}
}
