/*
 * Stand-in for the IAIK ASN.1 library: only what cryptoII calls, the work done by BouncyCastle.
 */
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * An algorithm identifier with the JCA name of the algorithm.
 */
public class AlgorithmID implements Cloneable {

	public static final AlgorithmID sha1 = new AlgorithmID("1.3.14.3.2.26", "SHA-1");
	public static final AlgorithmID rsaEncryption = new AlgorithmID("1.2.840.113549.1.1.1", "RSA");
	public static final AlgorithmID sha1WithRSAEncryption =
		new AlgorithmID("1.2.840.113549.1.1.5", "SHA1withRSA");
	public static final AlgorithmID sha256 = new AlgorithmID("2.16.840.1.101.3.4.2.1", "SHA-256");
	public static final AlgorithmID sha256WithRSAEncryption =
		new AlgorithmID("1.2.840.113549.1.1.11", "SHA256withRSA");
	public static final AlgorithmID aes128_CBC = new AlgorithmID("2.16.840.1.101.3.4.1.2", "AES");

	private final ObjectID algorithm;
	private final String name;

	public AlgorithmID(String oid, String name) {
		this.algorithm = new ObjectID(oid);
		this.name = name;
	}

	/**
	 * The algorithm of a BouncyCastle identifier, named by the known constants.
	 */
	public static AlgorithmID of(AlgorithmIdentifier id) {
		// Only these five algorithms get a JCA name in this stub, and aes128_CBC is not among
		// them; any other OID becomes its own name, so 1.2.3 is named 1.2.3, while IAIK has named
		// constants for many more algorithms.
		AlgorithmID[] known = { sha1, rsaEncryption, sha1WithRSAEncryption, sha256, sha256WithRSAEncryption };
		String oid = id.getObjectId().getId();
		for (int i = 0; i < known.length; i++) {
			if (known[i].algorithm.getID().equals(oid)) {
				return known[i];
			}
		}
		return new AlgorithmID(oid, oid);
	}

	public ObjectID getAlgorithm() {
		return algorithm;
	}

	public String getName() {
		return name;
	}

	public MessageDigest getMessageDigestInstance() throws NoSuchAlgorithmException {
		return MessageDigest.getInstance(name);
	}

	public AlgorithmIdentifier toAlgorithmIdentifier() {
		return new AlgorithmIdentifier(new ASN1ObjectIdentifier(algorithm.getID()), DERNull.INSTANCE);
	}

	public Object clone() {
		return new AlgorithmID(algorithm.getID(), name);
	}

	public boolean equals(Object o) {
		return o instanceof AlgorithmID && algorithm.equals(((AlgorithmID) o).algorithm);
	}

	public int hashCode() {
		return algorithm.hashCode();
	}

	public String toString() {
		return name;
	}
}
