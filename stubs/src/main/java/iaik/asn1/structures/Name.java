/*
 * Stand-in for the IAIK ASN.1 library: only what cryptoII calls, the work done by BouncyCastle.
 */
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

import java.io.IOException;
import java.security.Principal;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.X509Name;

/**
 * A distinguished name. Two names are equal when their RFC 2253 canonical forms are, which is
 * also how the JDK compares its own principals, so a Name finds a JDK principal of the same DN
 * in a map.
 */
public class Name implements Principal {

	private final Vector oids = new Vector();
	private final Vector values = new Vector();
	private X509Name parsed;

	public Name() {
	}

	/**
	 * Reads a DER encoded name.
	 */
	public Name(byte[] encoded) throws IOException {
		X509Name name = X509Name.getInstance(ASN1Object.fromByteArray(encoded));
		oids.addAll(name.getOIDs());
		values.addAll(name.getValues());
		this.parsed = name;
	}

	public void addRDN(ObjectID type, String value) {
		oids.addElement(new ASN1ObjectIdentifier(type.getID()));
		values.addElement(value);
		parsed = null;
	}

	/**
	 * The value of the first RDN of the given type, or null.
	 */
	public String getRDN(ObjectID type) {
		int i = oids.indexOf(new ASN1ObjectIdentifier(type.getID()));
		return i < 0 ? null : (String) values.elementAt(i);
	}

	public X509Name toX509Name() {
		return parsed != null ? parsed : new X509Name(oids, values);
	}

	/**
	 * The DER encoding: as read, or built from the RDNs added.
	 */
	public byte[] getEncoded() {
		return toX509Name().getDEREncoded();
	}

	public String getName() {
		return toString();
	}

	public String toString() {
		return toX509Name().toString();
	}

	static String canonical(Principal p) {
		X500Principal x = p instanceof X500Principal ? (X500Principal) p
			: p instanceof Name ? new X500Principal(((Name) p).getEncoded()) : new X500Principal(p.getName());
		return x.getName(X500Principal.CANONICAL);
	}

	public boolean equals(Object o) {
		return o instanceof Principal && canonical(this).equals(canonical((Principal) o));
	}

	public int hashCode() {
		return canonical(this).hashCode();
	}
}
