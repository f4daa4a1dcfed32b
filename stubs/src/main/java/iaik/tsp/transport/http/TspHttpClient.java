/*
 * Stand-in for the IAIK TSP library: only what cryptoII calls, the work done by BouncyCastle.
 */
package iaik.tsp.transport.http;

import iaik.asn1.CodingException;
import iaik.tsp.TimeStampReq;
import iaik.tsp.TimeStampResp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.bouncycastle.tsp.TimeStampResponse;

/**
 * Sends a time-stamp request to a TSA by HTTP POST, as RFC 3161 describes.
 */
public class TspHttpClient {

	private final URL url;

	public TspHttpClient(URL url) {
		this.url = url;
	}

	public TspHttpResponse sendRequest(TimeStampReq request) throws IOException, CodingException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "application/timestamp-query");
		OutputStream os = connection.getOutputStream();
		try {
			os.write(request.getEncoded());
		} finally {
			os.close();
		}
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			return new TspHttpResponse(null, connection.getResponseCode() + " " + connection.getResponseMessage());
		}
		InputStream is = connection.getInputStream();
		try {
			return new TspHttpResponse(new TimeStampResp(new TimeStampResponse(is)), null);
		} catch (org.bouncycastle.tsp.TSPException e) {
			throw new CodingException("Cannot read the time-stamp response: " + e.getMessage());
		} finally {
			is.close();
		}
	}
}
