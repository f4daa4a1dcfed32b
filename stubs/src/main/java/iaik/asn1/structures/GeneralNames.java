/*
 * Stand-in for the IAIK ASN.1 library: only what cryptoII calls, the work done by BouncyCastle.
 */
package iaik.asn1.structures;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A sequence of general names.
 */
public class GeneralNames {

	private final Vector names = new Vector();

	public GeneralNames() {
	}

	/**
	 * Reads BouncyCastle general names.
	 */
	public GeneralNames(org.bouncycastle.asn1.x509.GeneralNames names) {
		org.bouncycastle.asn1.x509.GeneralName[] all = names.getNames();
		for (int i = 0; i < all.length; i++) {
			addName(new GeneralName(all[i]));
		}
	}

	public void addName(GeneralName name) {
		names.addElement(name);
	}

	public Enumeration getNames() {
		return names.elements();
	}

	/**
	 * The BouncyCastle form of these names.
	 */
	public org.bouncycastle.asn1.x509.GeneralNames toGeneralNames() {
		org.bouncycastle.asn1.ASN1EncodableVector v = new org.bouncycastle.asn1.ASN1EncodableVector();
		for (int i = 0; i < names.size(); i++) {
			v.add(((GeneralName) names.elementAt(i)).toGeneralName());
		}
		return new org.bouncycastle.asn1.x509.GeneralNames(new org.bouncycastle.asn1.DERSequence(v));
	}
}
