/*
 * Stand-in for the IAIK CMS library: only what cryptoII calls.
 */
package iaik.cms;

/**
 * A CMS structure could not be built, read or checked.
 */
public class CMSException extends Exception {

	public CMSException(String message) {
		super(message);
	}
}
