/*
 * Stand-in for the IAIK S/MIME library: only what cryptoII calls, the signature made by
 * BouncyCastle's S/MIME generator.
 */
package iaik.smime;

import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;

import java.security.PrivateKey;
import java.util.Arrays;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;

import org.bouncycastle.mail.smime.SMIMESignedGenerator;

/**
 * A multipart/signed content: the data handler's content as the first part, the detached CMS
 * signature over it as the second. Being a Multipart, it is set as a message's content as it is.
 */
public class SignedContent extends MimeMultipart {

	private final SMIMESignedGenerator generator = new SMIMESignedGenerator();
	private DataHandler dataHandler;

	/**
	 * @param implicit whether the content goes inside the signature; only the detached form,
	 * false, is made here
	 */
	public SignedContent(boolean implicit) {
		// The implicit flag is ignored, and the result is always multipart/signed with a detached
		// signature. In the IAIK class, true builds an application/pkcs7-mime message that carries
		// the content inside the signed data.
		super("signed");
	}

	public void setDataHandler(DataHandler dataHandler) {
		this.dataHandler = dataHandler;
	}

	public void setCertificates(X509Certificate[] certificates) throws Exception {
		generator.addCertificatesAndCRLs(CertStore.getInstance("Collection",
			new CollectionCertStoreParameters(Arrays.asList(certificates)), "BC"));
	}

	/**
	 * Signs the content with the digest and signature algorithms, and takes the parts of the
	 * signed multipart.
	 */
	public void addSigner(PrivateKey key, X509Certificate certificate, AlgorithmID digestAlgorithm,
		AlgorithmID signatureAlgorithm) throws Exception {
		generator.addSigner(key, certificate, signatureAlgorithm.getAlgorithm().getID(),
			digestAlgorithm.getAlgorithm().getID());
		MimeBodyPart content = new MimeBodyPart();
		Object data = dataHandler.getContent();
		if (data instanceof Multipart) {
			content.setContent((Multipart) data);
		} else {
			content.setDataHandler(dataHandler);
		}
		MimeMultipart signed = generator.generate(content, "BC");
		for (int i = 0; i < signed.getCount(); i++) {
			addBodyPart(signed.getBodyPart(i));
		}
		contentType = signed.getContentType();
	}

	/**
	 * Sets the message's content type to this multipart/signed.
	 */
	public void setHeaders(MimeMessage message) {
		try {
			message.setHeader("Content-Type", getContentType());
		} catch (MessagingException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}
}
