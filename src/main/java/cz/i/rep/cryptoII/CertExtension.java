/*
 * Maps certificate extension OIDs to readable names loaded from a classpath properties resource.
 * init must fill resource before getName is useful. getName looks up the trimmed OID and returns
 * the original, untrimmed argument when no name is listed.
 */
package cz.i.rep.cryptoII;

import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class CertExtension {

	static final String extensionNameFile =
		"/cz/i/rep/cryptoII/extension.properties";
	/**
	 * Logs under the InitCryptoII category, not under this class.
	 */
	static Logger log = Logger.getLogger(InitCryptoII.class);
	static Properties resource = new Properties();

	static {
		new InitCryptoII().init();
	}

	static void init() throws CryptoIIException {

		log.debug("Loading resource with extension names:" + extensionNameFile);

		try {
			InputStream is = CertExtension.class.getResourceAsStream(extensionNameFile);
			try {
				resource.load(is);
			} finally {
				// If the resource is missing, is is null and the resulting NullPointerException is
				// caught below and reported as CANT_READ_EXTENSION_FILE.
				is.close();
			}
		} catch (Exception e) {
			throw new CryptoIIException(CryptoIIException.CANT_READ_EXTENSION_FILE, e);
		}
	}

	public static String getName(String oid) {

		String result = (String)resource.get(oid.trim());
		if(result == null) {
			result = oid;
		}

		return result;
	}
}
