/*
 * Stand-in for the IAIK ASN.1 library: only what cryptoII calls, the work done by BouncyCastle.
 */
package iaik.asn1.structures;

import org.bouncycastle.asn1.DERString;

/**
 * A general name: an e-mail address or a URI here, of the tags of RFC 5280.
 */
public class GeneralName {

	public static final int rfc822Name = 1;
	public static final int uniformResourceIdentifier = 6;

	private final int type;
	private final Object name;

	public GeneralName(int type, Object name) {
		this.type = type;
		this.name = name;
	}

	/**
	 * Reads a BouncyCastle general name; string forms become strings.
	 */
	GeneralName(org.bouncycastle.asn1.x509.GeneralName name) {
		this.type = name.getTagNo();
		this.name = name.getName() instanceof DERString
			? ((DERString) name.getName()).getString() : name.getName();
	}

	public int getType() {
		return type;
	}

	public Object getName() {
		return name;
	}

	org.bouncycastle.asn1.x509.GeneralName toGeneralName() {
		return new org.bouncycastle.asn1.x509.GeneralName(type, name.toString());
	}
}
