/*
 * Covers Parcel end to end: CMS signing and verifying with and without a time stamp, encrypting to
 * several recipients and decrypting with either key, packing two files into a MIME parcel and
 * back, and a signed multipart mail. The sign and verify helpers fix the content, identity and
 * strategy, so each test varies only the check level and time stamping. verify asserts both the
 * returned flag and that the unwrapped content equals the signed bytes, then hands back the Parcel
 * with its results.
 */
package cz.i.rep.cryptoII;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.mail.smime.SMIMESigned;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tsa.TimeStampServer;

class ParcelTest {

	static final byte[] DATA = "The parcel's content.".getBytes();

	@TempDir
	Path dir;

	static byte[] user() throws Exception {
		return Pki.read("stubs/pki/user.p12");
	}

	/**
	 * The level is passed as the chain check for the signing identity, and stamp asks for a time
	 * stamp.
	 */
	static byte[] sign(byte[] p12, int level, boolean stamp) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Parcel.sign(new ByteArrayInputStream(DATA), out, p12, Pki.PASS, PKCS12.CERT_FIRST, null, level, stamp);
		return out.toByteArray();
	}

	static Parcel verify(byte[] parcel, boolean trusted) throws Exception {
		Parcel result = new Parcel();
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		// verify returns true when the chain does not verify, so the expected value is the
		// negation of trusted.
		assertEquals(!trusted, result.verify(new ByteArrayInputStream(parcel), content));
		assertArrayEquals(DATA, content.toByteArray());
		return result;
	}

	@Test
	void signedParcel() throws Exception {
		byte[] signed = sign(user(), ChainVerifier.CHK_OFFLINE, false);
		assertEquals(CMSSignedDataGenerator.DIGEST_SHA256, ((SignerInformation) new CMSSignedData(signed).getSignerInfos().getSigners().iterator().next())
			.getDigestAlgOID());
		assertTrue(Parcel.isSignedData(new ByteArrayInputStream(signed)));
		assertFalse(Parcel.isSignedData(new ByteArrayInputStream(DATA)));
		Parcel parcel = verify(signed, true);
		assertNotNull(parcel.signDate[0]);
		assertEquals(2, parcel.signCert[0].length);
		assertTrue(parcel.signCert[0][0].getSubjectDN().toString().contains("CN=Sample User"));
		assertNull(parcel.timeStampDate);

		byte[] store = PKCS12.importPKSC12FromFile(null, "pass", new File("stubs/pki/user.p12"), Pki.PASS);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Signing also works from a KeyStore opened by Bouncy Castle instead of PKCS#12 bytes and
		// a passphrase.
		Parcel.sign(new ByteArrayInputStream(DATA), out, PKCS12.openKeystoreByBC(store, "pass"), PKCS12.CERT_FIRST, null,
			ChainVerifier.CHK_OFFLINE, false);
		verify(out.toByteArray(), true);

		KeyPair kp = Pki.keyPair();
		// With -1 days the certificate ended one day ago. It can still sign at CHK_NONE, and its
		// parcel verifies with the flag returned as true.
		byte[] expired = Pki.p12(kp, Pki.issue(kp.getPublic(), "CN=Expired", -1, false, null));
		verify(sign(expired, ChainVerifier.CHK_NONE, false), false);

		String text = new String(signed, "ISO-8859-1");
		// Flipping the lowest bit of the byte where the text content first appears changes the
		// parcel, so verify must throw code 753 instead of returning a flag.
		signed[text.indexOf("content")] ^= 1;
		Pki.assertCode(753, () -> new Parcel().verify(new ByteArrayInputStream(signed), new ByteArrayOutputStream()));
	}

	@Test
	void timeStampedParcel() throws Exception {
		// Port 0 lets the time stamp server pick a free port, and the property points signing at
		// it. The server is stopped before verification.
		TimeStampServer tsa = new TimeStampServer(0);
		System.setProperty("cryptoII.tsaUrl", "http://127.0.0.1:" + tsa.getPort() + "/");
		byte[] stamped;
		try {
			stamped = sign(user(), ChainVerifier.CHK_OFFLINE, true);
		} finally {
			tsa.stop();
		}
		Parcel parcel = verify(stamped, true);
		assertNotNull(parcel.timeStampDate);
		// signerCN holds the common name of the time stamp's signer.
		assertEquals("REP Sample TSA", parcel.signerCN);

		// The property still names the stopped server, yet signing with a stamp requested succeeds
		// and the parcel simply has no time stamp.
		parcel = verify(sign(user(), ChainVerifier.CHK_OFFLINE, true), true);
		assertNull(parcel.timeStampDate);
	}

	@Test
	void encryptedParcel() throws Exception {
		KeyPair kp = Pki.keyPair();
		java.security.cert.X509Certificate other = Pki.issue(kp.getPublic(), "CN=Other", 30, false, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The sender's identity signs and a second certificate is a recipient. decrypt returns the
		// certificate that matches the key used: the sender's for the sender's store and the other
		// certificate for its own store.
		iaik.x509.X509Certificate sender = Parcel.encrypt(new ByteArrayInputStream(DATA), out,
			new byte[][] { other.getEncoded() }, user(), Pki.PASS, PKCS12.CERT_FIRST, null, ChainVerifier.CHK_OFFLINE);
		byte[] encrypted = out.toByteArray();
		// The plain text must not appear in the output, and the content cipher is AES-128 in CBC
		// mode.
		assertEquals(-1, new String(encrypted, "ISO-8859-1").indexOf("content"));
		assertEquals(CMSEnvelopedDataGenerator.AES128_CBC, new CMSEnvelopedData(encrypted).getEncryptionAlgOID());

		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		assertEquals(sender, Parcel.decrypt(new ByteArrayInputStream(encrypted), plain, user(), Pki.PASS));
		assertArrayEquals(DATA, plain.toByteArray());
		plain.reset();
		assertEquals(other, Parcel.decrypt(new ByteArrayInputStream(encrypted), plain, Pki.p12(kp, other), Pki.PASS));
		assertArrayEquals(DATA, plain.toByteArray());

		KeyPair stranger = Pki.keyPair();
		byte[] strangerP12 = Pki.p12(stranger, Pki.issue(stranger.getPublic(), "CN=Stranger", 30, false, null));
		// A key that is not among the recipients fails with code 752.
		Pki.assertCode(752, () -> Parcel.decrypt(new ByteArrayInputStream(encrypted), plain, strangerP12, Pki.PASS));
	}

	@Test
	void twoPartParcel() throws Exception {
		File one = Files.write(dir.resolve("one.bin"), DATA).toFile();
		File two = Files.write(dir.resolve("two.xml"), "<a>b</a>".getBytes()).toFile();
		File mime = dir.resolve("parcel.eml").toFile();
		File outOne = dir.resolve("out1").toFile();
		File outTwo = dir.resolve("out2").toFile();
		// The first file goes to the first part and the second to the second, and unwrapping
		// writes them back in that order. The swapped run from streams below confirms this.
		Parcel.createParcel(one, two, mime);
		Parcel.unwrapParcel(mime, outOne, outTwo);
		assertArrayEquals(DATA, Files.readAllBytes(outOne.toPath()));
		assertArrayEquals("<a>b</a>".getBytes(), Files.readAllBytes(outTwo.toPath()));

		try (FileOutputStream os = new FileOutputStream(mime)) {
			Parcel.createParcel(new FileInputStream(two), new FileInputStream(one), os);
		}
		Parcel.unwrapParcel(mime, outOne, outTwo);
		assertArrayEquals("<a>b</a>".getBytes(), Files.readAllBytes(outOne.toPath()));
		assertArrayEquals(DATA, Files.readAllBytes(outTwo.toPath()));

		// A message that is not multipart fails with code 302.
		File plain = Files.write(dir.resolve("plain.eml"), "Subject: x\r\n\r\nplain text\r\n".getBytes()).toFile();
		Pki.assertCode(302, () -> Parcel.unwrapParcel(plain, outOne, outTwo));
	}

	@Test
	void signedMail() throws Exception {
		File zip = Files.write(dir.resolve("data.zip"), DATA).toFile();
		// The returned message is serialized and parsed again, so the checks below see what a
		// receiver would read.
		MimeMessage message = Parcel.sendMultipart("127.0.0.1", new String[] { "office@example.com" }, "Parcel",
			"Hello", "<parcel>\u010d</parcel>", zip, "data.zip", user(), Pki.PASS, PKCS12.CERT_FIRST, null, ChainVerifier.CHK_OFFLINE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		message.writeTo(out);

		MimeMessage read = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(out.toByteArray()));
		assertTrue(read.getContentType().startsWith("multipart/signed"));
		// The From address equals the e-mail in the sample user's certificate.
		assertEquals(new InternetAddress("user@example.com"), read.getFrom()[0]);
		SMIMESigned signed = new SMIMESigned((MimeMultipart) read.getContent());
		SignerInformation signer = (SignerInformation) signed.getSignerInfos().getSigners().iterator().next();
		assertTrue(signer.verify(TrustTest.USER.getPublicKey(), "BC"));
		assertEquals(CMSSignedDataGenerator.DIGEST_SHA256, signer.getDigestAlgOID());
		// The signed body holds three parts: the text, the XML whose non-ASCII character must
		// survive encoding, and the attachment under the given file name.
		MimeMultipart parts = (MimeMultipart) signed.getContent().getContent();
		assertEquals(3, parts.getCount());
		assertEquals("<parcel>\u010d</parcel>", parts.getBodyPart(1).getContent());
		assertEquals("data.zip", parts.getBodyPart(2).getFileName());
	}
}
