/*
 * Stand-in for the IAIK X.509 library: only what cryptoII calls, the work done by BouncyCastle.
 */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import java.math.BigInteger;

import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;

/**
 * The CRL number extension.
 */
public class CRLNumber extends V3Extension {

	public static final ObjectID oid = new ObjectID("2.5.29.20");

	private final BigInteger number;

	public CRLNumber(DERObject value) {
		this.number = DERInteger.getInstance(value).getValue();
	}

	public BigInteger getCRLNumber() {
		return number;
	}

	public ObjectID getObjectID() {
		return oid;
	}

	public DEREncodable toASN1Encodable() {
		return new DERInteger(number);
	}
}
