/*
 * Stand-in for the IAIK ASN.1 library: only what cryptoII calls, the work done by BouncyCastle.
 */
package iaik.asn1;

import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObject;

/**
 * An ASN.1 value, held as the BouncyCastle object it encodes to.
 */
public class ASN1Object {

	protected DEREncodable value;

	public ASN1Object(DEREncodable value) {
		this.value = value;
	}

	/**
	 * The BouncyCastle form of this value.
	 */
	public DERObject toDERObject() {
		return value.getDERObject();
	}
}
