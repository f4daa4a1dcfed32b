/*
 * Stand-in for the IAIK CMS library: only what cryptoII calls, the work done by BouncyCastle.
 */
package iaik.cms;

import iaik.asn1.ObjectID;
import iaik.utils.StreamCopier;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;

/**
 * A CMS content info around signed or enveloped data.
 */
public class ContentInfoStream {

	private final ObjectID contentType;
	private final Object content;

	public ContentInfoStream(SignedDataStream content) {
		this.contentType = ObjectID.cms_signedData;
		this.content = content;
	}

	public ContentInfoStream(EnvelopedDataStream content) {
		this.contentType = ObjectID.cms_envelopedData;
		this.content = content;
	}

	/**
	 * Reads a DER encoded content info.
	 */
	public ContentInfoStream(InputStream is) throws IOException, CMSException {
		// The whole stream is read into memory before parsing, while IAIK parses the content info
		// as it streams.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new StreamCopier(is, bytes).copyStream();
		byte[] encoded = bytes.toByteArray();
		ContentInfo info;
		try {
			info = ContentInfo.getInstance(new ASN1InputStream(encoded).readObject());
		} catch (RuntimeException e) {
			throw new CMSException("Not a content info: " + e.getMessage());
		}
		if (info == null) {
			throw new CMSException("Not a content info");
		}
		contentType = new ObjectID(info.getContentType().getId());
		try {
			content = contentType.equals(ObjectID.cms_signedData)
				? new SignedDataStream(SignedData.getInstance(info.getContent()))
				: contentType.equals(ObjectID.cms_envelopedData) ? (Object) new EnvelopedDataStream(encoded) : null;
		} catch (java.security.GeneralSecurityException | RuntimeException e) {
			throw new CMSException("Cannot read the content: " + e.getMessage());
		}
	}

	public ObjectID getContentType() {
		return contentType;
	}

	public Object getContent() {
		return content;
	}

	public void writeTo(OutputStream os) throws IOException, CMSException {
		os.write(content instanceof SignedDataStream ? ((SignedDataStream) content).encode()
			: ((EnvelopedDataStream) content).encode());
		os.flush();
	}
}
