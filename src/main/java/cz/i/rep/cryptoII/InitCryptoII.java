/*
 * Registers the Bouncy Castle and IAIK providers, then starts extensions, key stores and CRLs in
 * that order. A class-wide lock and a flag make sure only the first call does any work.
 */
package cz.i.rep.cryptoII;

import iaik.security.provider.IAIK;

import java.security.Security;

import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Starts the library once per JVM: registers the providers, then reads the extension names,
 * the REP trusted key stores and the local CRL database.
 */
public class InitCryptoII {

	static Logger log = Logger.getLogger(InitCryptoII.class);

	/**
	 * Set on the first call, so that a call from a class being started returns at once.
	 */
	static boolean started = false;

	/**
	 * Initialize the library; later calls do nothing.
	 */
	public void init() {
		synchronized (InitCryptoII.class) {
			if (started) {
				return;
			}
			// The flag is set before the steps below, so a CryptoIIException from them is only
			// logged and the library stays marked as started.
			started = true;
			Security.addProvider(new BouncyCastleProvider());
			Security.addProvider(new IAIK());
			try {
				CertExtension.init();
				REPKeyStore.init();
				CRL.init();
				log.debug("cryptoII initialized");
			} catch (CryptoIIException e) {
				log.error("Cannot initialize cryptoII: " + e.getMessage());
			}
		}
	}
}
