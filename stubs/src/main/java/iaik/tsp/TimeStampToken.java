/*
 * Stand-in for the IAIK TSP library: only what cryptoII calls, the work done by BouncyCastle.
 */
package iaik.tsp;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.util.Iterator;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cms.CMSSignedData;

/**
 * An RFC 3161 time-stamp token: CMS signed data of the TSA over a TSTInfo.
 */
public class TimeStampToken {

	private final org.bouncycastle.tsp.TimeStampToken token;

	TimeStampToken(org.bouncycastle.tsp.TimeStampToken token) {
		this.token = token;
	}

	public TimeStampToken(ASN1Object contentInfo) throws TspException {
		try {
			token = new org.bouncycastle.tsp.TimeStampToken(new CMSSignedData(
				ContentInfo.getInstance(contentInfo.toDERObject())));
		} catch (Exception e) {
			throw new TspException("Not a time-stamp token: " + e.getMessage());
		}
	}

	/**
	 * The certificate of the signer among those the token includes, or null.
	 */
	public X509Certificate getSigningCertificate() throws TspException {
		try {
			Iterator i = token.getCertificatesAndCRLs("Collection", "BC").getCertificates(token.getSID()).iterator();
			return i.hasNext() ? new X509Certificate(((java.security.cert.Certificate) i.next()).getEncoded()) : null;
		} catch (Exception e) {
			throw new TspException("Cannot read the certificates of the token: " + e.getMessage());
		}
	}

	/**
	 * Checks the signature of the token with the certificate, which must be a time-stamping
	 * certificate valid at the time of the token.
	 */
	public void verifyTimeStampToken(X509Certificate certificate) throws TspException {
		try {
			token.validate(certificate, "BC");
		} catch (Exception e) {
			throw new TspException("The time-stamp token is not valid: " + e.getMessage());
		}
	}

	public TSTInfo getTSTInfo() {
		return new TSTInfo(token.getTimeStampInfo());
	}

	public AlgorithmID getHashAlgorithm() {
		return AlgorithmID.of(token.getTimeStampInfo().getHashAlgorithm());
	}

	public ASN1Object toASN1Object() throws CodingException {
		try {
			return new ASN1Object(new ASN1InputStream(token.getEncoded()).readObject());
		} catch (IOException e) {
			throw new CodingException(e.getMessage());
		}
	}
}
