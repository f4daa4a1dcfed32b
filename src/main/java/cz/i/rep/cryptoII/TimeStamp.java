/*
 * Acts as a CMS encode listener that, once the first signer's signature is computed, checks that
 * signature and obtains a time-stamp protocol token over the SHA-1 digest of the signature value
 * from an HTTP time-stamping authority. It then attaches the token as an unsigned
 * signature-timestamp attribute. afterComputeSignature drives timeStamp, which builds and sends
 * the request, checks the reply through validateResponse and verify, and then adds the attribute.
 * The request and the accepted response are kept in fields, so later calls on the same instance
 * reuse the first response. Timestamp failures set failed, while a bad signature aborts encoding.
 */
package cz.i.rep.cryptoII;

import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.SDSEncodeListener;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.smime.attributes.SignatureTimeStampToken;
import iaik.tsp.MessageImprint;
import iaik.tsp.PKIFailureInfo;
import iaik.tsp.PKIStatus;
import iaik.tsp.PKIStatusInfo;
import iaik.tsp.TSTInfo;
import iaik.tsp.TimeStampReq;
import iaik.tsp.TimeStampResp;
import iaik.tsp.TimeStampToken;
import iaik.tsp.TspException;
import iaik.tsp.transport.http.TspHttpClient;
import iaik.tsp.transport.http.TspHttpResponse;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.Random;

import org.apache.log4j.Logger;

/**
 * Class implementing listener for cms signature.
 * After signed data are compute a timestamp is create and add to a signature.
 * 
 */
public class TimeStamp extends SDSEncodeListener {
	
	static Logger log = Logger.getLogger(TimeStamp.class);
	
	/**
	 * URL of the time stamping authority, set by the system property cryptoII.tsaUrl.
	 */
	private static final String tsaUrl = System.getProperty("cryptoII.tsaUrl", "http://time.trustport.cz:8000");
	
	/**
	 * Set when adding the timestamp failed.
	 */
	public boolean failed = false;
	/**
	 * Last request sent; validateResponse reads its imprint and nonce, so it must be assigned
	 * before any response is checked.
	 */
	private TimeStampReq request;
	/**
	 * Assigned only after a response passes validateResponse; while non-null, timeStamp skips the
	 * network round trip and attaches this response's token.
	 */
	private TimeStampResp response;
	/**
	 * Passed unchanged to ChainVerifier.verify when the TSA certificate chain is checked.
	 */
	private int levelCheckValidity;
	
	/**
	 * Constructor with necessary parameter.
	 * 
	 * @param levelCheckValidity for inner ChainVerifier
	 */
	public TimeStamp(int levelCheckValidity) {
		this.levelCheckValidity = levelCheckValidity;
	}	

	/**
	 * Nothing has to happen before signing, because the timestamp needs the finished signature
	 * value.
	 */
	protected void beforeComputeSignature(SignedDataStream signedData)
	throws CMSException {
	}//beforeComputeSignature
	
	/**
	 * Method called after computation signature.
	 * It adds timestamp to a signature.
	 */
	protected void afterComputeSignature(SignedDataStream signedData) throws CMSException {
		/*
		 * The base SignedData object, obtained from signedData.getCMSObject()
		 * is no longer usable here, since we are in the middle of the
		 * encoding/writing process. Thus we have to use SignedDataStream
		 * here to change signer info.
		 */
		SignerInfo signerInfo = signedData.getSignerInfos()[0];
		// Only the first signer info is checked and timestamped; any further signers are left as
		// they are.
		try {
			log.debug("Verifing signature for add timestamp.");
			/*
			 * We can use signedDataStream.verify() since we are in the afterCompute-
			 * Signature method and the signer info contains already the signature values.
			 */
			signedData.verify(0); 
			// Reached only when verify succeeded, so a timestamp is never requested for a
			// signature that fails its own check.
			timeStamp(signerInfo); //add timestamp
		} catch (SignatureException e) {
			// A bad signature aborts the whole encoding by being rethrown as CMSException.
			log.error("Signature verification error from signer: " + signerInfo.getSignerIdentifier() + e.getMessage());
			throw new CMSException("Signature verification error from signer: " + signerInfo.getSignerIdentifier()
						+ e.getMessage());
		} catch (TspException e) {
			log.warn("Signature verification error from signer: " + signerInfo.getSignerIdentifier() + e.getMessage());
			// Timestamp problems do not abort encoding; callers learn that no timestamp was added
			// only by reading failed afterwards.
			failed = true;
		}
	}// afterComputeSignature
	
	/**
	 * Verify signed timestampToken and checking the certificate of certification authority.
	 * 
	 * @param token timestamp to verify
	 * @throws TspException if a verification fails
	 */
	void verify(TimeStampToken token) throws TspException {
		
		// Because timeStamp sets certReq, the reply should carry the TSA certificate; a missing
		// one is treated as an invalid response.
		X509Certificate tsaCert = token.getSigningCertificate();
		if (tsaCert == null) {
			log.error("Invalid response: does not contain the requested TSA certificate!");
			throw new TspException(
				"Invalid response: does not contain the requested TSA certificate!");
		}
		/*
		 * verify the token signature with the responded certificate
		 */
		token.verifyTimeStampToken(tsaCert);

		// The signature check only proves the token matches the embedded certificate; the chain
		// built by REPKeyStore ties that certificate to a trusted CA, with levelCheckValidity
		// choosing how strictly ChainVerifier checks it.
		try {
			//verify certification authority certificate from requester cacerts
			X509Certificate[] chain = REPKeyStore.createX509CertificateChainTSA(tsaCert);
			ChainVerifier chainVerifier = new ChainVerifier(chain);
			chainVerifier.verify(levelCheckValidity);
		} catch (CryptoIIException e) {
			log.error("Invalid response: not trusted TSA certificate (" + e.getMessage() + ")");
			// Chain failures become TspException, so afterComputeSignature handles them like any
			// other timestamp failure and sets failed.
			throw new TspException(
				"Invalid response:  not trusted TSA certificate (" + e.getMessage() + ")");
		}
		log.debug("TSA signature ok.");
	}//verify
	
	/**
	 * Method for creating timestamp.
	 * 
	 * @param signerInfo signer info the timestamp is added to
	 * @throws TspException if obtaining or adding the timestamp fails
	 */
	private void timeStamp(SignerInfo signerInfo) throws TspException {
		// Only the first call on an instance contacts the TSA; later calls go straight to
		// attaching the token from the stored response.
		if (response == null) {
			
			// The imprint is taken over the signature value rather than the signed content, which
			// is what a signature timestamp covers.
			byte[] signatureValue = signerInfo.getSignatureValue();
			
			/*
			 * create a message-imprint from signature value
			 */
			AlgorithmID hashAlg = AlgorithmID.sha1;
			
			MessageDigest md = null;
			
			try {
				md = hashAlg.getMessageDigestInstance();
			} catch (NoSuchAlgorithmException ex) {
				throw new TspException("Cannot calculate MessageImprint! Algorithm SHA-1 not supported!");
			}
			
			// Whatever the signature length, for example 256 bytes, SHA-1 yields a 20-byte digest,
			// which the TSA echoes back inside the token's TSTInfo.
			byte[] toBeTimeStamped = md.digest(signatureValue);
			
			/*
			 * create a message imprint object
			 */
			MessageImprint imprint =
				new MessageImprint(hashAlg, toBeTimeStamped);
			
			/*
			 * create the timestamp request
			 */
			log.debug("Create TimeStamp request");
			request = new TimeStampReq();
			
			request.setMessageImprint(imprint);
			
			/*
			 * set the cert request field to true, in order
			 * to receive the certificate needed to verify
			 * the timestampToken from the TSU
			 */
			request.setCertReq(true);
			
			/*
			 * generate a nonce
			 */
			BigInteger nonce = new BigInteger(64, new Random());
			// A random 64-bit nonce, from 0 to 2^64-1, lets validateResponse reject a reply that
			// was not produced for this request.
			request.setNonce(nonce);
			
			
			/*
			 * now send the request to the TSA
			 */
			try {
				
				log.debug("Send request to " + tsaUrl + "...");
				TspHttpClient tspHttpClient = new TspHttpClient(new URL(tsaUrl));
				TspHttpResponse tspHttpResponse =
					tspHttpClient.sendRequest(request);
				
				// A transport-level error carries no TimeStampResp to inspect, so it fails here,
				// before any validation.
				if (tspHttpResponse.isErrorResponse()) {
					// some HTTP transport error occurred
					
					// get Error msg
					String errorMsg = tspHttpResponse.getErrorMsg();
					log.warn("Error connecting to TSA: " + errorMsg);
					throw new TspException("Error connecting to TSA: " + errorMsg);
				}
				
				// get response, kept only once it is valid
				TimeStampResp resp = tspHttpResponse.getTimeStampResp();
				
				validateResponse(resp);
				response = resp;
				
			} catch (IOException e) {
				// IOException covers a malformed tsaUrl as well as connection failures; both
				// become TspException.
				log.error("Error connecting to TSA: " + e.toString());
				throw new TspException("Error connecting to TSA: " + e.toString());
			} catch (CodingException e) {
				log.error("Error encoding tsp request: " + e.toString());
				throw new TspException("Error encoding tsp request: " + e.getMessage());
			}
		}
		
		try {
			// response is non-null here, either just validated or kept from an earlier call.
			TimeStampToken tst = response.getTimeStampToken();
			// The token is re-wrapped from its ASN.1 form into the CMS signature-timestamp
			// attribute type.
			SignatureTimeStampToken stst = new SignatureTimeStampToken(tst.toASN1Object());
			Attribute[] unsignedAttributes = { new Attribute(stst) };
			// Changing the signer info during encoding is possible because unsigned attributes are
			// not covered by the signature value.
			signerInfo.addUnsignedAttributes(unsignedAttributes);
			
		} catch (CodingException e) {
			log.error("Error encoding TimeStampToken attribute: " + e.getMessage());
			throw new TspException("Error encoding TimeStampToken attribute: " + e.getMessage());
		} catch (CMSException e) {
			log.error("Error adding SignatureTimeStampToken attribute: " + e.getMessage());
			throw new TspException("Error adding SignatureTimeStampToken attribute: " + e.getMessage());
		}
	}//timeStamp
	
	/**
	 * Check validity of the time stamp response.
	 * 
	 * @param response received response
	 * @throws TspException if a response isn't valid
	 */
	private void validateResponse(TimeStampResp response) throws TspException {
		
		// get PKIStatusInfo
		PKIStatusInfo statusInfo = response.getPKIStatusInfo();
		PKIStatus status = statusInfo.getPKIStatus();
		int statusCode = status.getStatus();
		
		// Both granted statuses are accepted; every other status code falls to the rejection
		// branch.
		if ((statusCode == PKIStatus.GRANTED) || (statusCode == PKIStatus.GRANTED_WITH_MODS)) {
			// take timestamp token
			TimeStampToken token = response.getTimeStampToken();
			if (token == null) {
				log.error("Got invalid response from TSA: TimeStampToken is missing");
				throw new TspException("Got invalid response from TSA: TimeStampToken is missing");
			}
			
			// verify TimeStampToken
			verify(token);
			
			TSTInfo tstInfo = token.getTSTInfo();
			
			// check if the responded MessageImprint equals the request
			MessageImprint mi = tstInfo.getMessageImprint();
			// Compares with the imprint stored in request, so request must still hold the request
			// that produced this response.
			if (!mi.equals(request.getMessageImprint()) ) {
				log.debug("Response MessageImprint does not match to request imprint!");
				
				throw new TspException("Response MessageImprint does not match to request imprint!");
			}
			
			log.debug("MessageImprint ok.");
			
			// if nonce was transmitted, check if it equals
			BigInteger requestNonce = request.getNonce();
			// timeStamp always sets a nonce before validateResponse is called, so in practice this
			// check always runs.
			if (requestNonce != null) {
				BigInteger responseNonce = tstInfo.getNonce();
				
				if (responseNonce == null) {
					log.debug("Invalid Response! Does not contain nonce!");
					throw new TspException("Invalid Response! Does not contain nonce!");
				}
				
				if (!requestNonce.equals(responseNonce)) {
					log.debug("Response nonce does not match to request nonce!");
					throw new TspException("Response nonce does not match to request nonce!");
				}
				
				log.debug("Nonce ok.");
			}
			
		}
		 else {
			// TimeStampReq was rejected
			PKIFailureInfo failureInfo = statusInfo.getPKIFailureInfo();
			
			// failureInfo is optional in the reply, so it is appended in parentheses only when
			// present, giving for example "TSA reported failure: <status>(<info>)".
			log.error("TSA reported failure: " + status
							+ ((failureInfo == null) ? "" : "(" + failureInfo + ")"));
			
			throw new TspException("TSA reported failure: " + status
							+ ((failureInfo == null) ? "" : "(" + failureInfo + ")"));
		}
	}// validateResponse
	
}//TimeStamp class
