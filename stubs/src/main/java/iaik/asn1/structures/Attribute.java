/*
 * Stand-in for the IAIK ASN.1 library: only what cryptoII calls, the work done by BouncyCastle.
 */
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;

/**
 * An attribute: a type and its values.
 */
public class Attribute {

	private final ObjectID type;
	private final ASN1Object[] values;

	public Attribute(ObjectID type, ASN1Object[] values) {
		this.type = type;
		this.values = values;
	}

	public Attribute(AttributeValue value) throws CodingException {
		this(value.getAttributeType(), new ASN1Object[] { value.toASN1Object() });
	}

	/**
	 * Reads a BouncyCastle attribute.
	 */
	public Attribute(org.bouncycastle.asn1.cms.Attribute attribute) {
		this.type = new ObjectID(attribute.getAttrType().getId());
		ASN1Set set = attribute.getAttrValues();
		this.values = new ASN1Object[set.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = new ASN1Object(set.getObjectAt(i));
		}
	}

	public ObjectID getType() {
		return type;
	}

	public ASN1Object[] getValue() {
		return values;
	}

	/**
	 * The BouncyCastle form of this attribute.
	 */
	public org.bouncycastle.asn1.cms.Attribute toAttribute() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (int i = 0; i < values.length; i++) {
			v.add(values[i].toDERObject());
		}
		return new org.bouncycastle.asn1.cms.Attribute(new ASN1ObjectIdentifier(type.getID()), new DERSet(v));
	}

	/**
	 * The BouncyCastle forms of the attributes, in order.
	 */
	public static ASN1EncodableVector toVector(Attribute[] attributes) {
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (int i = 0; i < attributes.length; i++) {
			v.add(attributes[i].toAttribute());
		}
		return v;
	}
}
