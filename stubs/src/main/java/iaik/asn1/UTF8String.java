/*
 * Stand-in for the IAIK ASN.1 library: only what cryptoII calls, the work done by BouncyCastle.
 */
package iaik.asn1;

import org.bouncycastle.asn1.DERUTF8String;

/**
 * An ASN.1 UTF8String.
 */
public class UTF8String extends ASN1Object {

	public UTF8String(String s) {
		super(new DERUTF8String(s));
	}
}
