/*
 * Stand-in for the IAIK CMS library: only what cryptoII calls, the work done by BouncyCastle.
 * The content is held in memory.
 */
package iaik.cms;

import iaik.asn1.ObjectID;
import iaik.utils.StreamCopier;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;

/**
 * CMS SignedData: written with the content inside in mode {@link #IMPLICIT}, or read back.
 */
public class SignedDataStream {

	public static final int IMPLICIT = 1;
	public static final int EXPLICIT = 2;

	private InputStream in;
	private byte[] content;
	private final int mode;
	private X509Certificate[] certificates = new X509Certificate[0];
	private final List signerInfos = new ArrayList();
	private SDSEncodeListener listener;

	public SignedDataStream(InputStream in, int mode) {
		this.in = in;
		this.mode = mode;
	}

	/**
	 * Reads a BouncyCastle SignedData.
	 */
	SignedDataStream(SignedData signedData) throws IOException, GeneralSecurityException {
		// Content that is not encapsulated comes out empty and the mode is always IMPLICIT here,
		// so detached signed data cannot be verified, while IAIK accepts the detached content from
		// the caller.
		this.mode = IMPLICIT;
		ASN1OctetString data = (ASN1OctetString) signedData.getEncapContentInfo().getContent();
		content = data == null ? new byte[0] : data.getOctets();
		ASN1Set certs = signedData.getCertificates();
		certificates = new X509Certificate[certs == null ? 0 : certs.size()];
		for (int i = 0; i < certificates.length; i++) {
			certificates[i] = new X509Certificate(certs.getObjectAt(i).getDERObject().getDEREncoded());
		}
		ASN1Set infos = signedData.getSignerInfos();
		for (int i = 0; i < infos.size(); i++) {
			signerInfos.add(new SignerInfo(org.bouncycastle.asn1.cms.SignerInfo.getInstance(infos.getObjectAt(i))));
		}
	}

	public void setCertificates(X509Certificate[] certificates) {
		this.certificates = certificates;
	}

	public void addSignerInfo(SignerInfo signerInfo) {
		signerInfos.add(signerInfo);
	}

	public void setSDSEncodeListener(SDSEncodeListener listener) {
		this.listener = listener;
	}

	public SignerInfo[] getSignerInfos() {
		return (SignerInfo[]) signerInfos.toArray(new SignerInfo[signerInfos.size()]);
	}

	/**
	 * The content is already in memory, so verify works without reading this stream first; with
	 * IAIK the stream must be read to its end before verify, so callers keep that order.
	 */
	public InputStream getInputStream() {
		return new ByteArrayInputStream(content);
	}

	/**
	 * Verifies the signature of the signer at the index with the certificate it names, which
	 * is returned.
	 */
	public X509Certificate verify(int index) throws SignatureException, CMSException {
		SignerInfo signerInfo = (SignerInfo) signerInfos.get(index);
		for (int i = 0; i < certificates.length; i++) {
			if (signerInfo.getSignerIdentifier().isIssuerOf(certificates[i])) {
				try {
					signerInfo.verify(content, certificates[i].getPublicKey());
				} catch (SignatureException e) {
					throw e;
				} catch (GeneralSecurityException e) {
					throw new CMSException("Cannot verify the signature: " + e.getMessage());
				}
				return certificates[i];
			}
		}
		throw new CMSException("The certificate of the signer is not included: "
			+ signerInfo.getSignerIdentifier());
	}

	/**
	 * Reads the content, signs it for every signer and gives the encoded content info.
	 */
	byte[] encode() throws IOException, CMSException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new StreamCopier(in, bytes).copyStream();
		content = bytes.toByteArray();
		if (listener != null) {
			listener.beforeComputeSignature(this);
		}
		ASN1EncodableVector digestAlgorithms = new ASN1EncodableVector();
		ASN1EncodableVector certs = new ASN1EncodableVector();
		try {
			for (int i = 0; i < signerInfos.size(); i++) {
				SignerInfo signerInfo = (SignerInfo) signerInfos.get(i);
				signerInfo.sign(signerInfo.getDigestAlgorithm().getMessageDigestInstance().digest(content));
				digestAlgorithms.add(signerInfo.getDigestAlgorithm().toAlgorithmIdentifier());
			}
			for (int i = 0; i < certificates.length; i++) {
				certs.add(ASN1Object.fromByteArray(certificates[i].getEncoded()));
			}
		} catch (GeneralSecurityException e) {
			throw new CMSException("Cannot sign the content: " + e.getMessage());
		}
		if (listener != null) {
			listener.afterComputeSignature(this);
		}
		ASN1EncodableVector infos = new ASN1EncodableVector();
		for (int i = 0; i < signerInfos.size(); i++) {
			infos.add(((SignerInfo) signerInfos.get(i)).toASN1());
		}
		ContentInfo data = new ContentInfo(new ASN1ObjectIdentifier(ObjectID.pkcs7_data.getID()),
			mode == IMPLICIT ? new DEROctetString(content) : null);
		SignedData signedData = new SignedData(new DERSet(digestAlgorithms), data, new DERSet(certs), null,
			new DERSet(infos));
		return new ContentInfo(new ASN1ObjectIdentifier(ObjectID.cms_signedData.getID()), signedData).getDEREncoded();
	}
}
