/*
 * Stand-in for the IAIK PKCS library: only what cryptoII calls.
 */
package iaik.pkcs.pkcs12;

import iaik.x509.X509Certificate;

/**
 * A certificate of a PKCS#12 store, with its friendly name and local key ID if it has them.
 */
public class CertificateBag {

	private final X509Certificate certificate;
	private final String friendlyName;
	private final byte[] localKeyID;

	public CertificateBag(X509Certificate certificate) {
		this(certificate, null, null);
	}

	public CertificateBag(X509Certificate certificate, String friendlyName, byte[] localKeyID) {
		this.certificate = certificate;
		this.friendlyName = friendlyName;
		this.localKeyID = localKeyID;
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public byte[] getLocalKeyID() {
		return localKeyID;
	}
}
