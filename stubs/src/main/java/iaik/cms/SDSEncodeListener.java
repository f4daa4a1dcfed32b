/*
 * Stand-in for the IAIK CMS library: only what cryptoII calls.
 */
package iaik.cms;

/**
 * Called by a {@link SignedDataStream} while it is written: before the signature values are
 * computed, and after, before the signer infos are written.
 */
public abstract class SDSEncodeListener {

	protected abstract void beforeComputeSignature(SignedDataStream signedData) throws CMSException;

	protected abstract void afterComputeSignature(SignedDataStream signedData) throws CMSException;
}
