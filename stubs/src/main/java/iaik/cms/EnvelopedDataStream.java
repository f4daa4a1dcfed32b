/*
 * Stand-in for the IAIK CMS library: only what cryptoII calls, the work done by BouncyCastle.
 * The content is held in memory.
 */
package iaik.cms;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;
import iaik.utils.StreamCopier;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.KeyTransRecipientId;
import org.bouncycastle.cms.RecipientInformation;

/**
 * CMS EnvelopedData: the content encrypted for recipients, written or read back.
 */
public class EnvelopedDataStream {

	private InputStream in;
	private AlgorithmID contentEncryptionAlgorithm;
	private RecipientInfo[] recipientInfos = new RecipientInfo[0];
	private List recipients;
	private InputStream decrypted;

	public EnvelopedDataStream(InputStream in, AlgorithmID contentEncryptionAlgorithm)
		throws NoSuchAlgorithmException {
		this.in = in;
		this.contentEncryptionAlgorithm = contentEncryptionAlgorithm;
	}

	/**
	 * Reads an encoded content info of enveloped data.
	 */
	EnvelopedDataStream(byte[] encoded) throws CMSException, IOException {
		try {
			recipients = new ArrayList(new CMSEnvelopedData(encoded).getRecipientInfos().getRecipients());
		} catch (org.bouncycastle.cms.CMSException e) {
			throw new CMSException("Cannot read the enveloped data: " + e.getMessage());
		}
		recipientInfos = new RecipientInfo[recipients.size()];
		for (int i = 0; i < recipientInfos.length; i++) {
			// Only key transport recipients are read in this stub, while IAIK also reads the other
			// CMS recipient kinds, such as key agreement.
			KeyTransRecipientId id = (KeyTransRecipientId) ((RecipientInformation) recipients.get(i)).getRID();
			recipientInfos[i] = new KeyTransRecipientInfo(
				new IssuerAndSerialNumber(new Name(id.getIssuerAsBytes()), id.getSerialNumber()));
		}
	}

	public void setRecipientInfos(RecipientInfo[] recipientInfos) {
		this.recipientInfos = recipientInfos;
	}

	public RecipientInfo[] getRecipientInfos() {
		return recipientInfos;
	}

	/**
	 * Decrypts the content key of the recipient at the index with its private key.
	 */
	public void setupCipher(PrivateKey key, int index) throws CMSException {
		try {
			decrypted = new ByteArrayInputStream(((RecipientInformation) recipients.get(index)).getContent(key, "BC"));
		} catch (Exception e) {
			throw new CMSException("Cannot decrypt the content: " + e.getMessage());
		}
	}

	/**
	 * The decrypted content, once {@link #setupCipher} has run.
	 */
	public InputStream getInputStream() {
		return decrypted;
	}

	/**
	 * Reads the content, encrypts it for the recipients and gives the encoded content info.
	 */
	byte[] encode() throws IOException, CMSException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new StreamCopier(in, bytes).copyStream();
		CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
		try {
			for (int i = 0; i < recipientInfos.length; i++) {
				generator.addKeyTransRecipient(((KeyTransRecipientInfo) recipientInfos[i]).certificate);
			}
			return generator.generate(new CMSProcessableByteArray(bytes.toByteArray()),
				contentEncryptionAlgorithm.getAlgorithm().getID(), "BC").getEncoded();
		} catch (Exception e) {
			throw new CMSException("Cannot encrypt the content: " + e.getMessage());
		}
	}
}
