/*
 * Stand-in for the IAIK ASN.1 library: only what cryptoII calls, the work done by BouncyCastle.
 */
package iaik.asn1.structures;

/**
 * A CRL distribution point with a full name.
 */
public class DistributionPoint {

	private final GeneralNames name;

	public DistributionPoint(GeneralNames name) {
		this.name = name;
	}

	public Object getDistributionPointName() {
		return name;
	}
}
