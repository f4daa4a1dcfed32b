/*
 * Stand-in for the IAIK X.509 library: only what cryptoII calls, the work done by BouncyCastle.
 */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObject;

/**
 * The key usage extension. Bit i of the value is the key usage bit i of RFC 5280
 * (1 digitalSignature, 2 nonRepudiation, 4 keyEncipherment, ... 32 keyCertSign, 64 cRLSign).
 */
public class KeyUsage extends V3Extension {

	public static final ObjectID oid = new ObjectID("2.5.29.15");

	private final int usage;

	public KeyUsage(int usage) {
		this.usage = usage;
		this.critical = true;
	}

	public KeyUsage(DERObject value) {
		byte[] bits = DERBitString.getInstance(value).getBytes();
		int result = 0;
		for (int i = 0; i < 9 && i / 8 < bits.length; i++) {
			if ((bits[i / 8] & (0x80 >> (i % 8))) != 0) {
				result |= 1 << i;
			}
		}
		this.usage = result;
	}

	public int get() {
		return usage;
	}

	public ObjectID getObjectID() {
		return oid;
	}

	public DEREncodable toASN1Encodable() {
		int bits = 0;
		for (int i = 0; i < 9; i++) {
			if ((usage & (1 << i)) != 0) {
				bits |= i < 8 ? 0x80 >> i : 0x8000;
			}
		}
		return new org.bouncycastle.asn1.x509.KeyUsage(bits);
	}
}
