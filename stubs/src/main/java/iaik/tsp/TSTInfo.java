/*
 * Stand-in for the IAIK TSP library: only what cryptoII calls, the work done by BouncyCastle.
 */
package iaik.tsp;

import iaik.asn1.structures.AlgorithmID;

import java.math.BigInteger;
import java.util.Date;

import org.bouncycastle.tsp.TimeStampTokenInfo;

/**
 * What a time-stamp token says: the imprint, the time and the nonce.
 */
public class TSTInfo {

	private final TimeStampTokenInfo info;

	TSTInfo(TimeStampTokenInfo info) {
		this.info = info;
	}

	public MessageImprint getMessageImprint() {
		return new MessageImprint(AlgorithmID.of(info.getHashAlgorithm()), info.getMessageImprintDigest());
	}

	public BigInteger getNonce() {
		return info.getNonce();
	}

	public Date getGenTime() {
		return info.getGenTime();
	}
}
