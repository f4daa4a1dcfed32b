/*
 * Stand-in for the IAIK TSP library: only what cryptoII calls, the work done by BouncyCastle.
 */
package iaik.tsp;

/**
 * A time-stamp could not be obtained or checked.
 */
public class TspException extends Exception {

	public TspException(String message) {
		super(message);
	}
}
