/*
 * Stand-in for the IAIK TSP library: only what cryptoII calls, the work done by BouncyCastle.
 */
package iaik.tsp;

/**
 * The status and, on failure, the failure information of a time-stamp response.
 */
public class PKIStatusInfo {

	private final PKIStatus status;
	private final PKIFailureInfo failureInfo;

	public PKIStatusInfo(PKIStatus status, PKIFailureInfo failureInfo) {
		this.status = status;
		this.failureInfo = failureInfo;
	}

	public PKIStatus getPKIStatus() {
		return status;
	}

	public PKIFailureInfo getPKIFailureInfo() {
		return failureInfo;
	}
}
