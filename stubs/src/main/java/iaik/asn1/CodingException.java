/*
 * Stand-in for the IAIK ASN.1 library: only what cryptoII calls.
 */
package iaik.asn1;

/**
 * An ASN.1 value could not be encoded or decoded.
 */
public class CodingException extends Exception {

	public CodingException(String message) {
		super(message);
	}
}
