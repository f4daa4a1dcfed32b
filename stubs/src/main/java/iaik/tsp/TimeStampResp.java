/*
 * Stand-in for the IAIK TSP library: only what cryptoII calls, the work done by BouncyCastle.
 */
package iaik.tsp;

import org.bouncycastle.tsp.TimeStampResponse;

/**
 * An RFC 3161 time-stamp response.
 */
public class TimeStampResp {

	private final TimeStampResponse response;

	public TimeStampResp(TimeStampResponse response) {
		this.response = response;
	}

	public PKIStatusInfo getPKIStatusInfo() {
		org.bouncycastle.asn1.cmp.PKIFailureInfo failure = response.getFailInfo();
		return new PKIStatusInfo(new PKIStatus(response.getStatus(), response.getStatusString()),
			failure == null ? null : new PKIFailureInfo(failure.intValue()));
	}

	/**
	 * The token, or null if the TSA sent none.
	 */
	public TimeStampToken getTimeStampToken() {
		return response.getTimeStampToken() == null ? null : new TimeStampToken(response.getTimeStampToken());
	}
}
