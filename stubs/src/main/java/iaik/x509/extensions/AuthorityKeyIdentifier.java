/*
 * Stand-in for the IAIK X.509 library: only what cryptoII calls, the work done by BouncyCastle.
 */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObject;

/**
 * The authority key identifier extension.
 */
public class AuthorityKeyIdentifier extends V3Extension {

	public static final ObjectID oid = new ObjectID("2.5.29.35");

	private final org.bouncycastle.asn1.x509.AuthorityKeyIdentifier aki;

	public AuthorityKeyIdentifier(DERObject value) {
		this.aki = org.bouncycastle.asn1.x509.AuthorityKeyIdentifier.getInstance(value);
	}

	public byte[] getKeyIdentifier() {
		return aki.getKeyIdentifier();
	}

	public ObjectID getObjectID() {
		return oid;
	}

	public DEREncodable toASN1Encodable() {
		return aki;
	}
}
