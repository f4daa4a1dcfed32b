/*
 * Stand-in for the IAIK PKCS library: only what cryptoII calls, read and written through the
 * BouncyCastle PKCS12 key store.
 */
package iaik.pkcs.pkcs12;

import iaik.pkcs.PKCSException;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.jce.interfaces.PKCS12BagAttributeCarrier;

/**
 * A PKCS#12 store: its key bags and certificate bags. Friendly names and local key IDs are kept
 * as the store has them, so keys and certificates pair up by local key ID.
 */
public class PKCS12 {

	private byte[] encoded;
	private final List keyBags = new ArrayList();
	private final List certificateBags = new ArrayList();

	public PKCS12(InputStream is) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new iaik.utils.StreamCopier(is, bytes).copyStream();
		encoded = bytes.toByteArray();
	}

	/**
	 * A store of one key with its certificate chain; the first bag is the key's certificate.
	 */
	public PKCS12(KeyBag keyBag, CertificateBag[] certificateBags, boolean onlyKeyEncrypted) {
		// The onlyKeyEncrypted flag is ignored here, unlike the IAIK class, where true leaves the
		// certificate bags unencrypted and encrypts only the key bag. In this stub, encrypt writes
		// whatever encoding the BouncyCastle PKCS12 key store produces.
		keyBags.add(keyBag);
		this.certificateBags.addAll(Arrays.asList(certificateBags));
	}

	/**
	 * Opens the store with the password and reads its bags.
	 */
	public void decrypt(char[] password) throws PKCSException {
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
			ks.load(new ByteArrayInputStream(encoded), password);
			// Keys are rebuilt with an RSA key factory only, so a store holding another kind of
			// private key ends in a PKCSException here. The IAIK class reads key bags of any
			// algorithm.
			KeyFactory keyFactory = KeyFactory.getInstance("RSA", "BC");
			List seen = new ArrayList();
			for (Enumeration e = ks.aliases(); e.hasMoreElements();) {
				String alias = (String) e.nextElement();
				Certificate[] chain = ks.isKeyEntry(alias) ? ks.getCertificateChain(alias)
					: new Certificate[] { ks.getCertificate(alias) };
				if (ks.isKeyEntry(alias)) {
					PrivateKey key = (PrivateKey) ks.getKey(alias, password);
					// a copy without the bag attributes, so that a store it is put into sets them anew
					keyBags.add(new KeyBag(keyFactory.generatePrivate(new PKCS8EncodedKeySpec(key.getEncoded())),
						friendlyName(key), localKeyID(key)));
				}
				for (int i = 0; chain != null && i < chain.length; i++) {
					if (!seen.contains(chain[i])) {
						seen.add(chain[i]);
						certificateBags.add(new CertificateBag(new X509Certificate(chain[i].getEncoded()),
							friendlyName(chain[i]), localKeyID(chain[i])));
					}
				}
			}
		} catch (Exception e) {
			throw new PKCSException("Cannot open the PKCS#12: " + e.getMessage());
		}
	}

	static String friendlyName(Object bag) {
		DERBMPString name = (DERBMPString) ((PKCS12BagAttributeCarrier) bag)
			.getBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_friendlyName);
		return name == null ? null : name.getString();
	}

	static byte[] localKeyID(Object bag) {
		ASN1OctetString id = (ASN1OctetString) ((PKCS12BagAttributeCarrier) bag)
			.getBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId);
		return id == null ? null : id.getOctets();
	}

	static void setAttributes(Object bag, String friendlyName, byte[] localKeyID) {
		PKCS12BagAttributeCarrier carrier = (PKCS12BagAttributeCarrier) bag;
		carrier.setBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_friendlyName, new DERBMPString(friendlyName));
		if (localKeyID != null) {
			carrier.setBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, new DEROctetString(localKeyID));
		}
	}

	/**
	 * Builds the encoded store under the password.
	 */
	public void encrypt(char[] password) throws PKCSException {
		try {
			KeyBag keyBag = (KeyBag) keyBags.get(0);
			CertificateBag first = (CertificateBag) certificateBags.get(0);
			String name = first.getFriendlyName() != null ? first.getFriendlyName() : keyBag.getFriendlyName();
			KeyFactory keyFactory = KeyFactory.getInstance("RSA", "BC");
			CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509", "BC");
			PrivateKey key = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(keyBag.getPrivateKey().getEncoded()));
			setAttributes(key, name, keyBag.getLocalKeyID());
			Certificate[] chain = new Certificate[certificateBags.size()];
			for (int i = 0; i < chain.length; i++) {
				chain[i] = certificateFactory.generateCertificate(new ByteArrayInputStream(
					((CertificateBag) certificateBags.get(i)).getCertificate().getEncoded()));
			}
			setAttributes(chain[0], name, first.getLocalKeyID());
			KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
			ks.load(null, password);
			ks.setKeyEntry(name, key, password, chain);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ks.store(bytes, password);
			encoded = bytes.toByteArray();
		} catch (Exception e) {
			throw new PKCSException("Cannot build the PKCS#12: " + e.getMessage());
		}
	}

	public void writeTo(OutputStream os) throws IOException {
		os.write(encoded);
	}

	public KeyBag[] getKeyBags() {
		return (KeyBag[]) keyBags.toArray(new KeyBag[keyBags.size()]);
	}

	/**
	 * The first key bag, or null.
	 */
	public KeyBag getKeyBag() {
		return keyBags.isEmpty() ? null : (KeyBag) keyBags.get(0);
	}

	public CertificateBag[] getCertificateBags() {
		return (CertificateBag[]) certificateBags.toArray(new CertificateBag[certificateBags.size()]);
	}
}
