/*
 * Stand-in for the IAIK TSP library: only what cryptoII calls, the work done by BouncyCastle.
 */
package iaik.tsp;

/**
 * The failure bits of a rejected time-stamp request.
 */
public class PKIFailureInfo {

	private final int bits;

	public PKIFailureInfo(int bits) {
		this.bits = bits;
	}

	public String toString() {
		return "failure info 0x" + Integer.toHexString(bits);
	}
}
