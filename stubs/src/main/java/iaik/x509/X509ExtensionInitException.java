/*
 * Stand-in for the IAIK X.509 library: only what cryptoII calls.
 */
package iaik.x509;

/**
 * An extension could not be read.
 */
public class X509ExtensionInitException extends java.security.GeneralSecurityException {

	public X509ExtensionInitException(String message) {
		super(message);
	}
}
