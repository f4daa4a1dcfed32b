/*
 * Stand-in for the IAIK TSP library: only what cryptoII calls, the work done by BouncyCastle.
 */
package iaik.tsp;

import iaik.asn1.structures.AlgorithmID;

import java.util.Arrays;

/**
 * The hash algorithm and the hash of what is time-stamped.
 */
public class MessageImprint {

	private final AlgorithmID hashAlgorithm;
	private final byte[] hashedMessage;

	public MessageImprint(AlgorithmID hashAlgorithm, byte[] hashedMessage) {
		this.hashAlgorithm = hashAlgorithm;
		this.hashedMessage = hashedMessage;
	}

	public AlgorithmID getHashAlgorithm() {
		return hashAlgorithm;
	}

	public byte[] getHashedMessage() {
		return hashedMessage;
	}

	public boolean equals(Object o) {
		return o instanceof MessageImprint && hashAlgorithm.equals(((MessageImprint) o).hashAlgorithm)
			&& Arrays.equals(hashedMessage, ((MessageImprint) o).hashedMessage);
	}

	public int hashCode() {
		return Arrays.hashCode(hashedMessage);
	}
}
