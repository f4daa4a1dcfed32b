/*
 * Stand-in for the IAIK CMS library: only what cryptoII calls.
 */
package iaik.cms;

/**
 * A recipient of enveloped data.
 */
public abstract class RecipientInfo {

	/**
	 * How the recipient's certificate is named: an {@link IssuerAndSerialNumber} here.
	 */
	public abstract Object[] getRecipientIdentifiers();
}
