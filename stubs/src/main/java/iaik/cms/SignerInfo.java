/*
 * Stand-in for the IAIK CMS library: only what cryptoII calls, the work done by BouncyCastle.
 */
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.SignerIdentifier;

/**
 * The signature of one signer: its signed attributes, which include the message digest of the
 * content, the signature over them, and unsigned attributes.
 */
public class SignerInfo {

	private final IssuerAndSerialNumber signerIdentifier;
	private final AlgorithmID digestAlgorithm;
	private final AlgorithmID signatureAlgorithm;
	private PrivateKey key;
	private Attribute[] signedAttributes = new Attribute[0];
	private final List unsignedAttributes = new ArrayList();
	private byte[] signedAttributesEncoded;
	private byte[] signatureValue;

	public SignerInfo(IssuerAndSerialNumber signerIdentifier, AlgorithmID digestAlgorithm,
		AlgorithmID signatureAlgorithm, PrivateKey key) {
		this.signerIdentifier = signerIdentifier;
		this.digestAlgorithm = digestAlgorithm;
		this.signatureAlgorithm = signatureAlgorithm;
		this.key = key;
	}

	public SignerInfo(IssuerAndSerialNumber signerIdentifier, AlgorithmID digestAlgorithm, PrivateKey key) {
		this(signerIdentifier, digestAlgorithm, AlgorithmID.rsaEncryption, key);
	}

	/**
	 * Reads a BouncyCastle signer info.
	 */
	SignerInfo(org.bouncycastle.asn1.cms.SignerInfo info) throws IOException {
		// Only issuer-and-serial-number signer identifiers are read in this stub, while IAIK also
		// accepts subject key identifiers.
		this(new IssuerAndSerialNumber(org.bouncycastle.asn1.cms.IssuerAndSerialNumber.getInstance(
			info.getSID().getId())), AlgorithmID.of(info.getDigestAlgorithm()),
			AlgorithmID.of(info.getDigestEncryptionAlgorithm()), null);
		signedAttributes = attributes(info.getAuthenticatedAttributes());
		unsignedAttributes.addAll(Arrays.asList(attributes(info.getUnauthenticatedAttributes())));
		signedAttributesEncoded = info.getAuthenticatedAttributes().getDEREncoded();
		signatureValue = info.getEncryptedDigest().getOctets();
	}

	private static Attribute[] attributes(ASN1Set set) {
		Attribute[] result = new Attribute[set == null ? 0 : set.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = new Attribute(org.bouncycastle.asn1.cms.Attribute.getInstance(set.getObjectAt(i)));
		}
		return result;
	}

	private static ASN1Set toSet(Attribute[] attributes) {
		return new DERSet(Attribute.toVector(attributes));
	}

	public void setSignedAttributes(Attribute[] attributes) {
		this.signedAttributes = attributes;
	}

	public Attribute getSignedAttribute(ObjectID type) {
		return find(signedAttributes, type);
	}

	public Attribute getUnsignedAttribute(ObjectID type) {
		return find((Attribute[]) unsignedAttributes.toArray(new Attribute[0]), type);
	}

	private static Attribute find(Attribute[] attributes, ObjectID type) {
		for (int i = 0; i < attributes.length; i++) {
			if (attributes[i].getType().equals(type)) {
				return attributes[i];
			}
		}
		return null;
	}

	public void addUnsignedAttributes(Attribute[] attributes) throws CMSException {
		unsignedAttributes.addAll(Arrays.asList(attributes));
	}

	public IssuerAndSerialNumber getSignerIdentifier() {
		return signerIdentifier;
	}

	AlgorithmID getDigestAlgorithm() {
		return digestAlgorithm;
	}

	public byte[] getSignatureValue() {
		return signatureValue;
	}

	/**
	 * The signature algorithm is built from the digest name alone, so SHA-256 gives SHA256withRSA
	 * and signatureAlgorithm only goes into the encoding, while IAIK signs with the signature
	 * algorithm it is given.
	 */
	private String signatureName() {
		return digestAlgorithm.getName().replace("-", "") + "withRSA";
	}

	/**
	 * Signs the signed attributes with the message digest of the content added.
	 */
	void sign(byte[] digest) throws GeneralSecurityException {
		Attribute[] all = Arrays.copyOf(signedAttributes, signedAttributes.length + 1);
		all[signedAttributes.length] = new Attribute(ObjectID.messageDigest,
			new ASN1Object[] { new ASN1Object(new DEROctetString(digest)) });
		signedAttributes = all;
		signedAttributesEncoded = toSet(all).getDEREncoded();
		Signature signature = Signature.getInstance(signatureName());
		signature.initSign(key);
		signature.update(signedAttributesEncoded);
		signatureValue = signature.sign();
	}

	/**
	 * Checks the message digest attribute against the digest of the content, and the signature.
	 */
	void verify(byte[] content, PublicKey publicKey) throws GeneralSecurityException {
		byte[] digest = digestAlgorithm.getMessageDigestInstance().digest(content);
		// A signer info without a messageDigest attribute always fails here, while CMS, and IAIK
		// with it, then verify the signature over the content digest itself.
		Attribute messageDigest = getSignedAttribute(ObjectID.messageDigest);
		if (messageDigest == null || !Arrays.equals(digest,
			DEROctetString.getInstance(messageDigest.getValue()[0].toDERObject()).getOctets())) {
			throw new java.security.SignatureException("The message digest does not match the content");
		}
		Signature signature = Signature.getInstance(signatureName());
		signature.initVerify(publicKey);
		signature.update(signedAttributesEncoded);
		if (!signature.verify(signatureValue)) {
			throw new java.security.SignatureException("The signature is not valid");
		}
	}

	org.bouncycastle.asn1.cms.SignerInfo toASN1() {
		Attribute[] unsigned = (Attribute[]) unsignedAttributes.toArray(new Attribute[0]);
		return new org.bouncycastle.asn1.cms.SignerInfo(new SignerIdentifier(signerIdentifier.toASN1()),
			digestAlgorithm.toAlgorithmIdentifier(), toSet(signedAttributes),
			signatureAlgorithm.toAlgorithmIdentifier(), new DEROctetString(signatureValue),
			unsigned.length == 0 ? null : toSet(unsigned));
	}
}
