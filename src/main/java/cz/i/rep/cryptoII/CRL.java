/*
 * Finds, fetches, caches and checks certificate revocation lists. The constructor walks the
 * certificate's CRL distribution points and asks getCRL for each URI, which returns a cached or
 * freshly downloaded list. It keeps the first list whose issuer matches and whose signature
 * verifies. Fetched lists live in the static crls map keyed by URI and are mirrored to numbered
 * files in dbDirectory, with crlsDB mapping each URI to its file number. init loads that store and
 * so has to run before saveCRL to set dbDirectory and sequenceNumber.
 */
package cz.i.rep.cryptoII;

import iaik.asn1.structures.DistributionPoint;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.CRLDistributionPoints;
import iaik.x509.extensions.CRLNumber;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.Principal;
import java.security.cert.CRLException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class CRL {

	public static final String CERT_DB_DIRECTORY = "dbcrl";
	public static final String CERT_DB_INDEX = "CRL.dat";

	static Logger log = Logger.getLogger(CRL.class);

	/**
	 * Cache of parsed lists keyed by distribution point URI; getCRL reads and writes it only while
	 * holding the CRL class lock.
	 */
	static Map crls = new HashMap();
	/**
	 * Maps each distribution point URI to the decimal file number of its stored list and is
	 * persisted as CRL.dat.
	 */
	static Properties crlsDB = new Properties();

	/**
	 * Stays null when neither init nor rep.root set it, and then saveCRL's files resolve against
	 * the working directory.
	 */
	static File dbDirectory = null;
	/**
	 * Next file number to hand out; init sets it one past the highest stored number.
	 */
	static int sequenceNumber = 0;

	static {
		new InitCryptoII().init();
	}

	/**
	 * The list chosen by the constructor; it stays null without an exception when the certificate
	 * has no readable distribution point extension.
	 */
	X509CRL crl = null;

	/**
	 * Returns silently when the extension is absent or can't be read, but throws CANT_FIND_CRL
	 * when points exist and none of them yields a usable list.
	 */
	public CRL(X509Certificate cert, X509Certificate parent) throws CryptoIIException {

		log.debug("Obtaining CRL for the certificate: " + cert.getSubjectDN() + " [sn: " + cert.getSerialNumber() + "]");

		//Getting CRLs

		CRLDistributionPoints crlDS = null;
		try {
			crlDS = (CRLDistributionPoints) cert.
			getExtension(CRLDistributionPoints.oid);
		} catch (X509ExtensionInitException e) {
			log.warn("Can't get distribution points of the CRL: " + e.getMessage());
			return;
		}

		if(crlDS == null) {
			log.warn("In the certificate wasn't found distribution points of the CRL");
			return;
		}

		// cycle throught CRLDistributionPoints
		Enumeration e = crlDS.getDistributionPoints();
		cycle:while (e.hasMoreElements()) {
			DistributionPoint dp = (DistributionPoint) e.nextElement();
			GeneralNames gns = (GeneralNames) dp.getDistributionPointName();
			Enumeration eGNS = gns.getNames();
			while(eGNS.hasMoreElements()) {
				GeneralName gn = (GeneralName) eGNS.nextElement();
				// only URI distribution points are used
				if(gn.getType() != GeneralName.uniformResourceIdentifier) {
					continue;
				}

				// getCRL handles only HTTP URIs, so an LDAP or other scheme comes back null and is
				// skipped.
				X509CRL crl = getCRL(gn.getName().toString());
				if(crl == null) {
					continue;
				}

				// The CRL number is only logged and plays no part in choosing the list.
				CRLNumber crlNum = null;
				try {
					crlNum =
						(CRLNumber) crl.getExtension(CRLNumber.oid);
					if(crlNum != null) {
						log.debug("CRL version: " + crlNum.getCRLNumber());
					}
				} catch (X509ExtensionInitException ex) {
					log.warn("Can't get CRL number: " + ex.getMessage());
				}

				// verify CRL
				Principal issuer = crl.getIssuerDN();

				// The list must name the same issuer as the certificate, so a list from another
				// authority is skipped.
				if(!issuer.equals(cert.getIssuerDN())) {
					log.warn("Invalid CRL issuer: " + issuer);
					// Search another CRL
					continue;
				} else {
					try {
						// The signature is checked with the parent's key, or with the
						// certificate's own key when it is self-issued (subject equals issuer);
						// with neither, the list can't be checked.
						if(parent != null) {
							crl.verify(parent.getPublicKey());
						} else if(cert.getSubjectDN().equals(cert.getIssuerDN())) {
							crl.verify(cert.getPublicKey());
						} else {
							log.warn("Can't verify CRL signature: the issuer certificate is missing");
							// Search another CRL
							continue;
						}
					} catch (GeneralSecurityException ex) {
						log.warn("Invalid CRL signature: " + "GeneralSecurityException - " + ex.getMessage());
						// Search another CRL
						continue;
					}
				}

				this.crl = crl;

				// The first list that passes ends both loops, so later points are never fetched.
				break cycle;
			}
		}


		if(this.crl == null) {
			log.warn("No valid CRL found for HTTP distribution points.");
				
			throw new CryptoIIException(CryptoIIException.CANT_FIND_CRL, cert.getSubjectDN() + " [sn: " + cert.getSerialNumber() + "]");
		}
	}

	// returns CRL connected from the given HTTP distribution point
	// or null if there's any problem
	private static X509CRL getCRL(String distPoint) {

		X509CRL result = null;

		log.debug("Getting CRL: " + distPoint);

		// Case-insensitive prefix test; HTTPS and any other scheme fall through and the method
		// returns null.
		if(distPoint.toUpperCase().startsWith("HTTP://")) {
			InputStream is = null;
			// The lock covers only the map access; the download below runs outside it.
			synchronized(CRL.class) {
				result = (X509CRL) crls.get(distPoint);
			}
			// A cached list is reused until its nextUpdate has passed, and only then is it
			// downloaded again.
			if(result == null || result.getNextUpdate().before(new Date())) {
				// CRL not in the local database or new CRL is needed
				try {
					HttpURLConnection connection =
						(HttpURLConnection) new URL(distPoint).openConnection();
					connection.connect();
					is = connection.getInputStream();
					result = new X509CRL(is);
					synchronized(CRL.class) {
						// saveCRL changes the shared maps and sequenceNumber, so it runs under the
						// class lock.
						saveCRL(distPoint, result);
					}
				} catch (MalformedURLException e) {
					log.warn("Can't get valid CRL: " + "MalformedURLException - " + e.getMessage());
					return null;
				} catch (IOException e) {
					log.warn("Can't get valid CRL: " + "IOException - " + e.getMessage());
					return null;
				} catch (CRLException e) {
					log.warn("Can't get valid CRL: " + "CRLException - " + e.getMessage());
					return null;
				}
			}
		}

		// Even a fresh download can already be past its nextUpdate; it is then rejected here,
		// though it was already cached and written to disk.
		if(result != null && result.getNextUpdate().before(new Date())) {
			log.warn("Can't get valid or non expired CRL from distribution point: " + distPoint);

			return null;
		}


		return result;
	}

	/**
	 * Caches the list, writes it to <n>.crl and then rewrites the whole index file; callers hold
	 * the CRL class lock.
	 */
	static void saveCRL(String distPoint, X509CRL crl) {

		crls.put(distPoint, crl);

		int index = 0;
		String indexStr = (String) crlsDB.get(distPoint);
		if(indexStr != null) {
			index = Integer.parseInt(indexStr);
		}

		// A URI with no stored number gets the next one. For example, with sequenceNumber 3 the
		// list goes to 3.crl and the counter moves to 4.
		if(index == 0) {
			index = sequenceNumber++;
		}

		File fileName = new File(dbDirectory, index + ".crl");
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(fileName);
			crl.writeTo(os);
		} catch (Exception e) {
			log.error("Cannot store CRL into local database at index: " + index +
				" [" + distPoint + "]");
		} finally {
			try {
				if (os != null) {
					os.close();
				}
			} catch (IOException e) {
			}
		}

		// The whole Properties object is stored each time and replaces the previous index file.
		crlsDB.put(distPoint, Integer.toString(index));
		File indexFile = new File(dbDirectory, CRL.CERT_DB_INDEX);
		os = null;
		try {

			os = new FileOutputStream(indexFile);
			crlsDB.store(os, "The REP CRL local database index file");
			log.debug("The local CRL database updated");
		} catch (IOException e) {
			log.error("Cannot update the local CRL database");
		} finally {
			try {
				if (os != null) {
					os.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Reads the index and every stored list into crls. Without rep.root or a preset dbDirectory it
	 * loads nothing.
	 */
	static void init() throws CryptoIIException {

		String repRoot = System.getProperty("rep.root");

		if (dbDirectory == null && repRoot == null) {
			// There is not any configuration for local database
			return;
		}

		if(dbDirectory == null) {
			dbDirectory = new File(repRoot, CERT_DB_DIRECTORY);
		}
		if (!dbDirectory.exists()) {
			log.warn("The local CRL database not found - will be created");
			dbDirectory.mkdirs();
		}

		File indexFile = new File(dbDirectory, CERT_DB_INDEX);

		FileInputStream is = null;
		try {

			is = new FileInputStream(indexFile);
			crlsDB.load(is);
			log.info("The local CRL database readed");
		} catch (IOException e) {
			// A missing or unreadable index is treated as an empty store.
			log.info("The local CRL database created");
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
			}
		}

		// Iterate throught the local CRL database

		Iterator i = crlsDB.keySet().iterator();
		while(i.hasNext()) {

			String entry = (String)i.next();
			String indexStr = (String) crlsDB.get(entry);

			// This parse sits outside any try, so a non-numeric value throws NumberFormatException
			// out of init.
			int index = Integer.parseInt(indexStr);
			// Tracks the highest stored number. For example, stored numbers 1, 4 and 2 leave it at
			// 4, and the increment after the loop makes 5 the first free number.
			if(index > sequenceNumber) {
				sequenceNumber = index;
			}

			File crlFile = new File(dbDirectory, index + ".crl");

			is = null;

			try {
				is = new FileInputStream(crlFile);
				X509CRL crl = new X509CRL(is);
				crls.put(entry, crl);
			} catch (Exception e) {
				log.error("The local CRL database entry index is corupted: " + index +
					" [" + entry + "]");
				// Dropping the entry changes only the in-memory index; the index file changes only
				// on the next saveCRL.
				crlsDB.remove(entry);
			} finally {
				try {
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
				}
			}
		} // End iterate throught the local database

		// first free index
		sequenceNumber++;

		log.info("The local CRL database opened");
	}
}
