/*
 * Stand-in for the IAIK ASN.1 library: only what cryptoII calls.
 */
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

/**
 * The value of an attribute that knows its own type.
 */
public abstract class AttributeValue {

	public abstract ObjectID getAttributeType();

	public abstract ASN1Object toASN1Object() throws CodingException;
}
