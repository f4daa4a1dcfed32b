/*
 * Stand-in for the IAIK JCE provider: only what cryptoII calls, the work done by BouncyCastle.
 */
package iaik.security.rsa;

import java.math.BigInteger;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.RSAPublicKeyStructure;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * An RSA public key.
 */
public class RSAPublicKey implements java.security.interfaces.RSAPublicKey {

	private final BigInteger modulus;
	private final BigInteger publicExponent;

	public RSAPublicKey(BigInteger modulus, BigInteger publicExponent) {
		this.modulus = modulus;
		this.publicExponent = publicExponent;
	}

	public BigInteger getModulus() {
		return modulus;
	}

	public BigInteger getPublicExponent() {
		return publicExponent;
	}

	public String getAlgorithm() {
		return "RSA";
	}

	public String getFormat() {
		return "X.509";
	}

	public byte[] getEncoded() {
		return new SubjectPublicKeyInfo(
			new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
			new RSAPublicKeyStructure(modulus, publicExponent)).getDEREncoded();
	}
}
