/*
 * Stand-in for the IAIK S/MIME library: only what cryptoII calls.
 */
package iaik.smime.attributes;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AttributeValue;

/**
 * The signature time-stamp token attribute (RFC 3161, appendix A): a time-stamp token over the
 * signature value, an unsigned attribute of the signer info.
 */
public class SignatureTimeStampToken extends AttributeValue {

	public static final ObjectID oid = new ObjectID("1.2.840.113549.1.9.16.2.14");

	private final ASN1Object token;

	public SignatureTimeStampToken(ASN1Object token) {
		this.token = token;
	}

	public ObjectID getAttributeType() {
		return oid;
	}

	public ASN1Object toASN1Object() {
		return token;
	}
}
