/*
 * Stand-in for the IAIK X.509 library: only what cryptoII calls, the work done by BouncyCastle.
 */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.DistributionPoint;
import iaik.asn1.structures.GeneralNames;
import iaik.x509.V3Extension;

import java.util.Enumeration;
import java.util.Vector;

import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;

/**
 * The CRL distribution points extension; points with a full name are kept.
 */
public class CRLDistributionPoints extends V3Extension {

	public static final ObjectID oid = new ObjectID("2.5.29.31");

	private final CRLDistPoint points;

	public CRLDistributionPoints(DERObject value) {
		this.points = CRLDistPoint.getInstance(value);
	}

	public Enumeration getDistributionPoints() {
		Vector result = new Vector();
		org.bouncycastle.asn1.x509.DistributionPoint[] all = points.getDistributionPoints();
		for (int i = 0; i < all.length; i++) {
			DistributionPointName name = all[i].getDistributionPoint();
			// Points with a relative name or no name are skipped here; IAIK returns every point.
			if (name != null && name.getType() == DistributionPointName.FULL_NAME) {
				result.addElement(new DistributionPoint(new GeneralNames(
					org.bouncycastle.asn1.x509.GeneralNames.getInstance(name.getName()))));
			}
		}
		return result.elements();
	}

	public ObjectID getObjectID() {
		return oid;
	}

	public DEREncodable toASN1Encodable() {
		return points;
	}
}
