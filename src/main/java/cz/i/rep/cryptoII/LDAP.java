package cz.i.rep.cryptoII;

import iaik.x509.X509Certificate;

import java.util.Date;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.ldap.InitialLdapContext;

import org.apache.log4j.Logger;

/**
 * Loading of certificates from an LDAP directory.
 */
public class LDAP {

	static Logger log = Logger.getLogger(LDAP.class);

	/**
	 * Load certificate from host, port with the specified DN.
	 * 
	 * @param host - host
	 * @param port - port
	 * @param dn - DN
	 * @return certificate
	 * @throws CryptoIIException
	 */
	public static byte[] loadCertFromLDAP(String host, int port, String dn)
		throws CryptoIIException {
		InitialLdapContext initCtx = null;
		byte[] result = null;
		// Set up the environment for creating the initial context
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, "ldap://" + host + ":" + port);
		env.put(Context.SECURITY_AUTHENTICATION, "none");
		try {
			initCtx = new InitialLdapContext(env, null);
			Attributes att = initCtx.getAttributes(dn, new String[] {"userCertificate;binary"});
			Attribute certAttribute = att.get("userCertificate;binary");
			Date date = null;
			// Several certificate values may be present. Only those whose chain builds from the
			// REP CAs and verifies are considered, and the latest notBefore among them wins. With
			// no attribute or no verifying value, null is returned.
			for (int i = 0; certAttribute != null && i < certAttribute.size(); i++) {
				byte[] cert = (byte[])certAttribute.get(i);
				X509Certificate X509cert = null;
				try {
					X509cert = new X509Certificate(cert);
					X509Certificate[] chain = REPKeyStore.createX509CertificateChain(X509cert);
					ChainVerifier chainVerifier = new ChainVerifier(chain);
					chainVerifier.verify(ChainVerifier.CHK_STRONG);
				} catch (Exception e) {
					/* Certificates that cannot be verified are skipped. */
					continue;
				}
				// The comparison is strict, so when two certificates have equal notBefore dates
				// the first one found is kept.
				if ((date == null) || (date.before(X509cert.getNotBefore()))) {
					result = cert;
					date = X509cert.getNotBefore();
				}
			}
		} catch (NamingException e) {
			log.error("Cannot obtain a certificate from LDAP: " + e.getMessage());
			// Only directory errors become code 401; verification failures are skipped above.
			throw new CryptoIIException(CryptoIIException.CANT_READ_LDAP, e);
		} finally {
			// The context is closed on every path, and failures while closing are ignored.
			if (initCtx != null) {
				try {
					initCtx.close();
				} catch (NamingException e) { }
			}
		}
		return result;
	}
}
