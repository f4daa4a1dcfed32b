/*
 * Stand-in for the IAIK PKCS library: only what cryptoII calls, the work done by BouncyCastle.
 */
package iaik.pkcs.pkcs10;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.Name;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.jce.PKCS10CertificationRequest;

/**
 * A PKCS#10 certificate request.
 */
public class CertificateRequest {

	private final PublicKey publicKey;
	private final Name subject;
	private Attribute[] attributes = new Attribute[0];
	private PKCS10CertificationRequest request;

	public CertificateRequest(PublicKey publicKey, Name subject) {
		this.publicKey = publicKey;
		this.subject = subject;
	}

	public void setAttributes(Attribute[] attributes) {
		this.attributes = attributes;
	}

	public void sign(AlgorithmID algorithm, PrivateKey key) throws GeneralSecurityException {
		request = new PKCS10CertificationRequest(algorithm.getName(), subject.toX509Name(), publicKey,
			new DERSet(Attribute.toVector(attributes)), key, "BC");
	}

	/**
	 * Writes the DER encoding of the signed request.
	 */
	public void writeTo(OutputStream os) throws IOException {
		os.write(request.getEncoded());
	}
}
