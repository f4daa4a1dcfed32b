/*
 * Signs the file named by the first argument with a sample PKCS#12 identity into an in-memory
 * parcel, then verifies that parcel into a second buffer and compares the recovered content with
 * the file on disk. The Parcel filled by verify holds the results read afterwards: signCert has
 * one chain per signer with the signer's certificate first, and signDate has one time per signer.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import cz.i.rep.cryptoII.ChainVerifier;
import cz.i.rep.cryptoII.PKCS12;
import cz.i.rep.cryptoII.Parcel;

/**
 * Signs the file named on the command line with the sample identity stubs/pki/user.p12
 * (passphrase 1234), verifies the signed parcel and prints the signer and the signing time.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		byte[] identity = Files.readAllBytes(Paths.get("stubs/pki/user.p12"));
		ByteArrayOutputStream signed = new ByteArrayOutputStream();
		Parcel.sign(new FileInputStream(args[0]), signed, identity, "1234", PKCS12.CERT_FIRST, null,
			ChainVerifier.CHK_OFFLINE);
		System.out.println("Signed " + args[0] + " into a parcel of " + signed.size() + " bytes");

		Parcel parcel = new Parcel();
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		// verify returns true when the signer's chain does not verify, so the last line of output
		// reads the flag inverted.
		boolean untrusted = parcel.verify(new ByteArrayInputStream(signed.toByteArray()), content);
		System.out.println("Signer: " + parcel.signCert[0][0].getSubjectDN());
		System.out.println("Issuer: " + parcel.signCert[0][1].getSubjectDN());
		System.out.println("Signing time: " + parcel.signDate[0]);
		System.out.println("Content unchanged: "
			+ java.util.Arrays.equals(content.toByteArray(), Files.readAllBytes(Paths.get(args[0]))));
		System.out.println("Signer's chain " + (untrusted ? "does not verify" : "verifies"));
	}
}
