/*
 * Stand-in for the IAIK TSP library: only what cryptoII calls, the work done by BouncyCastle.
 */
package iaik.tsp;

/**
 * The status of a time-stamp response.
 */
public class PKIStatus {

	public static final int GRANTED = 0;
	public static final int GRANTED_WITH_MODS = 1;

	private final int status;
	private final String text;

	public PKIStatus(int status, String text) {
		this.status = status;
		this.text = text;
	}

	public int getStatus() {
		return status;
	}

	public String toString() {
		return "status " + status + (text == null ? "" : ": " + text);
	}
}
