/*
 * Registers the REP provider, sets the store it serves and checks two things. First, the REPDB key
 * store does not list a key whose self-signed certificate has no known chain. Second, the default
 * SSL context presents the sample user's key with its two-certificate chain. A loopback TLS server
 * on a free port sends one line, which the client reads before inspecting the peer certificates.
 */
package cz.i.rep.cryptoII;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;

class REPProviderTest {

	@Test
	void defaultContextPresentsVerifiedIdentity() throws Exception {
		REPProvider.register();
		Name dn = new Name();
		dn.addRDN(ObjectID.commonName, "Self Signed");
		REPDBKeyStore.setKeystore(new PKCS12().createKey(dn, 1024, null, "pass"), "pass", "key#1");
		KeyStore untrusted = KeyStore.getInstance("REPDB");
		untrusted.load(null, null);
		List aliases = Collections.list(untrusted.aliases());
		// The self-signed key is left out of the aliases, while repca is still listed.
		assertFalse(aliases.contains("key#1"));
		assertTrue(aliases.contains("repca"));

		byte[] store = PKCS12.importPKSC12FromFile(null, "pass", new File("stubs/pki/user.p12"), Pki.PASS);
		REPDBKeyStore.setKeystore(store, "pass", "key#1");
		SSLContext context = SSLContext.getDefault();
		InetAddress local = InetAddress.getByName("127.0.0.1");
		// Port 0 picks a free port, with a backlog of one on the loopback address.
		try (SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 1, local)) {
			Thread serve = new Thread(() -> {
				try (SSLSocket socket = (SSLSocket) server.accept()) {
					new PrintWriter(socket.getOutputStream(), true).println("hello");
				} catch (Exception e) {
				}
			});
			serve.start();
			try (SSLSocket client = (SSLSocket) context.getSocketFactory().createSocket(local, server.getLocalPort())) {
				assertEquals("hello", new BufferedReader(new InputStreamReader(client.getInputStream())).readLine());
				java.security.cert.Certificate[] chain = client.getSession().getPeerCertificates();
				assertEquals(2, chain.length);
				assertTrue(chain[0].toString().contains("Sample User"));
			}
			// Waits for the server thread before the server socket is closed.
			serve.join();
		}
	}
}
