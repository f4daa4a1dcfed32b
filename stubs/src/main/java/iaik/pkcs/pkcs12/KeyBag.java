/*
 * Stand-in for the IAIK PKCS library: only what cryptoII calls.
 */
package iaik.pkcs.pkcs12;

import java.security.PrivateKey;

/**
 * A private key of a PKCS#12 store, with its friendly name and local key ID.
 */
public class KeyBag {

	private final PrivateKey key;
	private final String friendlyName;
	private final byte[] localKeyID;

	public KeyBag(PrivateKey key, String friendlyName, byte[] localKeyID) {
		this.key = key;
		this.friendlyName = friendlyName;
		this.localKeyID = localKeyID;
	}

	public PrivateKey getPrivateKey() {
		return key;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public byte[] getLocalKeyID() {
		return localKeyID;
	}
}
