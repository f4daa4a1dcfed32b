/*
 * Stand-in for the IAIK TSP library: only what cryptoII calls, the work done by BouncyCastle.
 */
package iaik.tsp.transport.http;

import iaik.tsp.TimeStampResp;

/**
 * What a TSA answered over HTTP: a time-stamp response, or an error message.
 */
public class TspHttpResponse {

	private final TimeStampResp response;
	private final String errorMsg;

	public TspHttpResponse(TimeStampResp response, String errorMsg) {
		this.response = response;
		this.errorMsg = errorMsg;
	}

	public boolean isErrorResponse() {
		return errorMsg != null;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public TimeStampResp getTimeStampResp() {
		return response;
	}
}
