/*
 * Stand-in for the IAIK X.509 library: only what cryptoII calls, the work done by BouncyCastle.
 */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObject;

/**
 * The basic constraints extension.
 */
public class BasicConstraints extends V3Extension {

	public static final ObjectID oid = new ObjectID("2.5.29.19");

	private final boolean ca;

	public BasicConstraints(boolean ca) {
		this.ca = ca;
		this.critical = true;
	}

	/**
	 * The path length constraint is dropped here; IAIK's class keeps it.
	 */
	public BasicConstraints(DERObject value) {
		this.ca = org.bouncycastle.asn1.x509.BasicConstraints.getInstance(value).isCA();
	}

	public boolean ca() {
		return ca;
	}

	public ObjectID getObjectID() {
		return oid;
	}

	public DEREncodable toASN1Encodable() {
		return new org.bouncycastle.asn1.x509.BasicConstraints(ca);
	}
}
