/*
 * Stand-in for a time-stamping authority: a small RFC 3161 server over HTTP on 127.0.0.1,
 * signing with the sample TSA identity stubs/pki/tsa.p12 through BouncyCastle's time-stamp
 * generator. The time of a token is this machine's clock.
 */
package tsa;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

/**
 * Answers POSTed time-stamp queries with time-stamp replies.
 */
public class TimeStampServer implements HttpHandler {

	public static final String IDENTITY = "stubs/pki/tsa.p12";
	public static final String PASSWORD = "1234";
	static final String POLICY = "1.3.6.1.4.1.0.1";

	private final TimeStampTokenGenerator generator;
	private final HttpServer server;
	private BigInteger serialNumber = BigInteger.ZERO;

	/**
	 * Starts the server on the port of 127.0.0.1, 0 for a free one.
	 */
	public TimeStampServer(int port) throws Exception {
		java.security.Security.addProvider(new BouncyCastleProvider());
		KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
		InputStream is = new FileInputStream(IDENTITY);
		try {
			ks.load(is, PASSWORD.toCharArray());
		} finally {
			is.close();
		}
		String alias = ks.aliases().nextElement();
		Certificate[] chain = ks.getCertificateChain(alias);
		generator = new TimeStampTokenGenerator((PrivateKey) ks.getKey(alias, PASSWORD.toCharArray()),
			(X509Certificate) chain[0], TSPAlgorithms.SHA1, POLICY);
		generator.setCertificatesAndCRLs(CertStore.getInstance("Collection",
			new CollectionCertStoreParameters(Arrays.asList(chain)), "BC"));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		try {
			TimeStampRequest request = new TimeStampRequest(exchange.getRequestBody());
			byte[] reply;
			synchronized (this) {
				// Serial numbers count up from 1 for each server object, so tokens from separate
				// runs can share a serial. RFC 3161 asks a TSA for a serial that is unique over
				// all the tokens it issues.
				serialNumber = serialNumber.add(BigInteger.ONE);
				reply = new TimeStampResponseGenerator(generator, TSPAlgorithms.ALLOWED)
					.generate(request, serialNumber, new Date(), "BC").getEncoded();
			}
			exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
			exchange.sendResponseHeaders(200, reply.length);
			OutputStream os = exchange.getResponseBody();
			os.write(reply);
			os.close();
		} catch (Exception e) {
			exchange.sendResponseHeaders(400, -1);
		} finally {
			exchange.close();
		}
	}

	/**
	 * Runs the server on the port given, from the project's root.
	 */
	public static void main(String[] args) throws Exception {
		TimeStampServer server = new TimeStampServer(Integer.parseInt(args[0]));
		System.out.println("Time-stamping authority at http://127.0.0.1:" + server.getPort() + "/");
	}
}
