/*
 * Stand-in for the IAIK X.509 library: only what cryptoII calls, the work done by BouncyCastle.
 */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;

/**
 * The subject key identifier extension.
 */
public class SubjectKeyIdentifier extends V3Extension {

	public static final ObjectID oid = new ObjectID("2.5.29.14");

	private final byte[] id;

	public SubjectKeyIdentifier(DERObject value) {
		this.id = ASN1OctetString.getInstance(value).getOctets();
	}

	public byte[] get() {
		return id;
	}

	public ObjectID getObjectID() {
		return oid;
	}

	public DEREncodable toASN1Encodable() {
		return new DEROctetString(id);
	}
}
