/*
 * Stand-in for the IAIK PKCS library: only what cryptoII calls.
 */
package iaik.pkcs;

/**
 * A PKCS structure could not be built or read.
 */
public class PKCSException extends Exception {

	public PKCSException(String message) {
		super(message);
	}
}
