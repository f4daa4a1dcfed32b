package cz.i.rep.cryptoII;

import java.security.Provider;
import java.security.Security;

import org.apache.log4j.Logger;

/**
 * JSSE provider for managing REP keystore.
 */
public class REPProvider extends Provider {

	static Logger log = Logger.getLogger(REPProvider.class);

	/**
	 * The REP provider is specified as a keystore and truststore.
	 * REP CAs are inserted to the truststore and the local identity
	 * is inserted to the keystore.
	 */
	public REPProvider() {
		super("REP", 1.0, "REP keystore provider");
		// Maps the type name REPDB to the SPI class. It must match the property values set in
		// register().
		put("KeyStore.REPDB", REPDBKeyStore.class.getName());
	}

	/**
	 * Registers the REP provider.
	 */
	public static void register() {
		// This will force JSSE to use this provider
		System.setProperty("javax.net.ssl.keyStoreType", "REPDB");
		// Both the key store and the trust store resolve to REPDB, so one SPI serves the local
		// identity and the REP CAs.
		System.setProperty("javax.net.ssl.trustStoreType", "REPDB");

		// Security.addProvider appends the provider at the lowest priority and does nothing if a
		// provider named REP is already installed.
		Security.addProvider(new REPProvider());
	}

}
