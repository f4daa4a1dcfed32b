/*
 * Stand-in for the IAIK PKCS library: only what cryptoII calls, the work done by BouncyCastle.
 */
package iaik.pkcs.pkcs9;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AttributeValue;
import iaik.x509.V3Extension;

import java.util.Vector;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;

/**
 * The PKCS#9 extension request attribute of a certificate request.
 */
public class ExtensionRequest extends AttributeValue {

	public static final ObjectID oid = new ObjectID("1.2.840.113549.1.9.14");

	private final Vector oids = new Vector();
	private final Vector extensions = new Vector();

	public void addExtension(V3Extension extension) {
		oids.addElement(new ASN1ObjectIdentifier(extension.getObjectID().getID()));
		extensions.addElement(new X509Extension(extension.isCritical(),
			new DEROctetString(extension.toASN1Encodable().getDERObject().getDEREncoded())));
	}

	public ObjectID getAttributeType() {
		return oid;
	}

	public ASN1Object toASN1Object() {
		return new ASN1Object(new X509Extensions(oids, extensions));
	}
}
