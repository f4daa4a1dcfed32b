/*
 * Checks a certificate chain ordered leaf first, each later entry being the issuer of the one
 * before, against a bit mask of checks. For each entry it tests validity dates. For every non-leaf
 * entry it also requires the CA flag in basic constraints and a valid signature over the previous
 * entry. CRL revocation checks are optional. The first failure throws CryptoIIException. The mask
 * given to verify is stored in level and ANDed with the cryptoII.maskLevel system property on
 * every read.
 */
package cz.i.rep.cryptoII;

import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.BasicConstraints;

import java.security.GeneralSecurityException;
import java.util.Date;

import org.apache.log4j.Logger;

public class ChainVerifier {
	
	/**
	 * Bits of the level mask: CHK_OFFLINE (0x7) combines the CA walk and both date checks, and
	 * CHK_STRONG (-1) sets every bit.
	 */
	public static final int CHK_CHAIN_CA      = 1 << 0;
	public static final int CHK_DATE_CERT     = 1 << 1;
	public static final int CHK_DATE_CHAIN    = 1 << 2;
	public static final int CHK_CRL_CERT      = 1 << 3;
	public static final int CHK_CRL_CHAIN     = 1 << 4;
	
	// No check at all
	public static final int CHK_NONE          =      0;
	// No check of CRL, can be tested off-line
	public static final int CHK_OFFLINE       = 0x7;
	// Check everything, including CRL
	public static final int CHK_STRONG        =  -1;
	
	static Logger log = Logger.getLogger(ChainVerifier.class);
	
	X509Certificate[] chain = null;
	/**
	 * Written by each verify call, so concurrent verify calls on one instance overwrite each
	 * other's mask.
	 */
	int level = 0;
	
	static {
		new InitCryptoII().init();
	}
	
	public ChainVerifier(X509Certificate[] chain) {
		this.chain = chain;
	}
	
	/**
	 * Re-reads the property on every call, and a missing or non-numeric value gives -1, which
	 * leaves level unchanged. For example, level CHK_STRONG with maskLevel 7 yields 7, which drops
	 * both CRL bits.
	 */
	int getLevel() {
		String maskStr = System.getProperty("cryptoII.maskLevel", "-1");
		int mask = -1;
		try {
			mask = Integer.parseInt(maskStr);
		} catch (NumberFormatException e) {
		}
		return level & mask;
	}
	
	boolean isExpired(X509Certificate cert, Date date) {
		// Both bounds count as valid: a date exactly equal to notBefore or notAfter is not
		// expired.
		return (date.before(cert.getNotBefore()) ||
			date.after(cert.getNotAfter()));
	}
	
	public void verify(int level) throws CryptoIIException {
		verify(level, new Date());
	}
	
	public void verify(int level, Date date) throws CryptoIIException {
		this.level = level;
		// An empty chain skips the loop and then fails on chain[0] in the final log line.
		for(int i = 0; i < chain.length; i++) {
			
			log.debug("Verifing certificate : " +
					chain[i].getSubjectDN() + " [sn: " + chain[i].getSerialNumber() + "]" +
					" with level: " + getLevel());

			// The leaf (i 0) uses CHK_DATE_CERT and every other entry uses CHK_DATE_CHAIN.
			if(((i == 0 && (getLevel() & CHK_DATE_CERT) != 0 ||
				i != 0 && (getLevel() & CHK_DATE_CHAIN) != 0) &&
				isExpired(chain[i], date))) {
				log.debug("The certificate is expired or not yet valid at time: " + date.toString() + " - " +
					chain[i].getSubjectDN() + " [sn: " + chain[i].getSerialNumber() + "]");
				throw new CryptoIIException(CryptoIIException.CERT_EXPIRED,
					chain[i].getSubjectDN() + " [sn: " + chain[i].getSerialNumber() + "]");
			}

			if(i != 0) {
				// check certificate CA
				BasicConstraints bc = null;
				try {
					bc = (BasicConstraints) chain[i].
					getExtension(BasicConstraints.oid);
				} catch (X509ExtensionInitException e) {
					log.warn(
						"Can't verify basic constraints: " + e.getMessage());
					throw new CryptoIIException(CryptoIIException.CANT_BAS_CONSTR, e);
				}

				// A missing basic constraints extension counts as not a CA.
				if(bc == null || !bc.ca()) {
					log.warn("Parent certificate in the chain is not a CA");
					throw new CryptoIIException(CryptoIIException.NOT_CA_CERT,
						chain[i].getSubjectDN() + " [sn: " + chain[i].getSerialNumber() + "]");
				}

				// check the parent issued and signed the previous certificate
				boolean issued = chain[i - 1].getIssuerDN().equals(chain[i].getSubjectDN());
				try {
					if(issued) {
						chain[i - 1].verify(chain[i].getPublicKey());
					}
				} catch (GeneralSecurityException e) {
					issued = false;
				}
				if(!issued) {
					log.warn("Certificate in the chain is not issued by its parent");
					throw new CryptoIIException(CryptoIIException.CANT_BUILD_CHAIN,
						chain[i - 1].getSubjectDN() + " [sn: " + chain[i - 1].getSerialNumber() + "]");
				}
			}
			

			// Check the certificate against its CRL
			if((i == 0 && (getLevel() & CHK_CRL_CERT) != 0 ||
				i != 0 && (getLevel() & CHK_CRL_CHAIN) != 0)) {
				
				X509Certificate parent = null;
				
				// The last entry has no parent, so CRL can verify its list only when that entry is
				// self-issued.
				if(i + 1 < chain.length) {
					parent = chain[i + 1];
				}
				CRL crl = new CRL(chain[i], parent);
				// crl.crl is null when the certificate has no distribution points, and then
				// revocation is not checked.
				if(crl.crl != null && crl.crl.isRevoked(chain[i])) {
					log.debug("The certificate is revoked: " + chain[i].getSubjectDN() +
						" [sn: " + chain[i].getSerialNumber() + "]");
					throw new CryptoIIException(CryptoIIException.CERT_IS_REVOKED,
						chain[i].getSubjectDN() + " [sn: " + chain[i].getSerialNumber() + "]");
				}
			}

			// Without CHK_CHAIN_CA only the leaf is examined. For example, with level 0x2 the
			// leaf's dates are checked and the loop stops after i 0.
			if((getLevel() & CHK_CHAIN_CA) == 0) {
				break;
			}
		}
		
		log.debug("The certificate chain verified: " +
				chain[0].getSubjectDN() + " [sn: " + chain[0].getSerialNumber() + "]" +
				" with level: " + getLevel());
	}
}
