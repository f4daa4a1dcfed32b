/*
 * Stand-in for the IAIK TSP library: only what cryptoII calls, the work done by BouncyCastle.
 */
package iaik.tsp;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.tsp.TimeStampRequestGenerator;

/**
 * An RFC 3161 time-stamp request.
 */
public class TimeStampReq {

	private MessageImprint messageImprint;
	private boolean certReq;
	private BigInteger nonce;

	public void setMessageImprint(MessageImprint messageImprint) {
		this.messageImprint = messageImprint;
	}

	public MessageImprint getMessageImprint() {
		return messageImprint;
	}

	public void setCertReq(boolean certReq) {
		this.certReq = certReq;
	}

	public void setNonce(BigInteger nonce) {
		this.nonce = nonce;
	}

	public BigInteger getNonce() {
		return nonce;
	}

	public byte[] getEncoded() throws IOException {
		TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
		generator.setCertReq(certReq);
		return generator.generate(messageImprint.getHashAlgorithm().getAlgorithm().getID(),
			messageImprint.getHashedMessage(), nonce).getEncoded();
	}
}
