/*
 * Stand-in for the IAIK CMS library: only what cryptoII calls.
 */
package iaik.cms;

import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;

/**
 * A recipient whose public key encrypts the content key.
 */
public class KeyTransRecipientInfo extends RecipientInfo {

	private final IssuerAndSerialNumber recipient;
	X509Certificate certificate;

	/**
	 * Unlike IAIK, which encrypts the content key with keyEncryptionAlgorithm, this stub ignores
	 * it.
	 */
	public KeyTransRecipientInfo(X509Certificate certificate, AlgorithmID keyEncryptionAlgorithm) {
		this(new IssuerAndSerialNumber(certificate));
		this.certificate = certificate;
	}

	KeyTransRecipientInfo(IssuerAndSerialNumber recipient) {
		this.recipient = recipient;
	}

	public Object[] getRecipientIdentifiers() {
		return new Object[] { recipient };
	}
}
