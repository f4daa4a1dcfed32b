/*
 * Wraps IAIK CMS and S/MIME calls in helpers that turn a byte stream into an implicitly signed or
 * enveloped CMS structure and back, and that pack two streams into a two-part MIME message or
 * unpack them. Every signing or encrypting path first picks a certificate from a PKCS12 store,
 * builds its chain through REPKeyStore and checks it with ChainVerifier at the caller's level
 * before any output is written. Verification is the only instance method: it streams the signed
 * content to the caller, checks each signer, and leaves signing dates, chains and timestamp
 * details in public fields for the caller to read afterwards. Failures are logged and rethrown as
 * CryptoIIException with a code naming the failing step.
 */
package cz.i.rep.cryptoII;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.asn1.structures.Name;
import iaik.cms.ContentInfoStream;
import iaik.cms.EnvelopedDataStream;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.KeyTransRecipientInfo;
import iaik.cms.RecipientInfo;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.pkcs.pkcs12.CertificateBag;
import iaik.pkcs.pkcs12.KeyBag;
import iaik.smime.SMimeBodyPart;
import iaik.smime.SMimeMultipart;
import iaik.smime.SignedContent;
import iaik.smime.attributes.SignatureTimeStampToken;
import iaik.tsp.MessageImprint;
import iaik.tsp.TSTInfo;
import iaik.tsp.TimeStampToken;
import iaik.tsp.TspException;
import iaik.utils.StreamCopier;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;

/**
 * General parcel container for handling MIME message and their cryptographic 
 * processing.
 * 
 */
public class Parcel {
    /**
     * Shared by all static and instance methods; every failure path logs here before it throws.
     */
    static Logger log = Logger.getLogger(Parcel.class);
    
    static {
        // Runs once when the class is loaded, so it has finished before any method here is first
        // called.
        new InitCryptoII().init();
    }
    
    /** Signing times of the signers after verification of signature chain. */
    public Date[] signDate = null;
    /** Generation time of timestamp if present after verification of signature chain. */
    public Date timeStampDate = null;
    /** Value of signer common name of timestamp if present after verification of signature chain. */
    public String signerCN = null;
    /** Certificate chains of the signers after verification of signature chain. */
    public X509Certificate[][] signCert = null;

    /**
     * Signs binary file with given key from PKCS12 and store it to destination. 
     * Signed file can be verified by public key which is stored in the signature.
     * 
     * @param is original file
     * @param os destination signed file
     * @param pkcs12 PKCS12 stream
     * @param passPhrase PKCS12 passphrase
     * @param selectKey key selecting strategy (see {@link PKCS12})
     * @param serial certificate serial number used by serial-based key selection
     * @param levelCheckValidity level of Parcel trust (see {@link ChainVerifier})
     * @return sign certificate if signed document was produced
     * @throws CryptoIIException 
     */
    public static X509Certificate sign(InputStream is, OutputStream os, byte[] pkcs12, String passPhrase, int selectKey, BigInteger serial, int levelCheckValidity) throws CryptoIIException {
        // Delegates with stamping off, so the result carries only the two signed attributes and no
        // timestamp token.
        return sign(is, os, pkcs12, passPhrase, selectKey, serial, levelCheckValidity, false);
    }
    
    /**
     * Signs binary file with given key from PKCS12, adds a timestamp and store 
     * it to destination. 
     * Signed file can be verified by public key which is stored in the signature.
     * 
     * @param is original file
     * @param os destination signed file
     * @param pkcs12 PKCS12 stream
     * @param passPhrase PKCS12 passphrase
     * @param selectKey key selecting strategy (see {@link PKCS12})
     * @param serial certificate serial number used by serial-based key selection
     * @param levelCheckValidity level of Parcel trust (see {@link ChainVerifier})
     * @return sign certificate if signed document was produced
     * @throws CryptoIIException 
     */
    public static X509Certificate stamp(InputStream is, OutputStream os, byte[] pkcs12, String passPhrase, int selectKey, BigInteger serial, int levelCheckValidity) throws CryptoIIException {
        // Same path as sign, with stamp set so a timestamp listener is attached before the output
        // is encoded.
        return sign(is, os, pkcs12, passPhrase, selectKey, serial, levelCheckValidity, true);
    }
    
    /**
     * Signs binary file with given key from PKCS12 and store it to destination. 
     * Signed file can be verified by public key which is stored in the signature.
     * 
     * @param is original file
     * @param os destination signed file
     * @param pkcs12 PKCS12 stream
     * @param passPhrase PKCS12 passphrase
     * @param selectKey key selecting strategy (see {@link PKCS12})
     * @param serial certificate serial number used by serial-based key selection
     * @param levelCheckValidity level of Parcel trust (see {@link ChainVerifier})
     * @param stamp <code>true</code> to add a timestamp to the signature
     * @return sign certificate if signed document was produced
     * @throws CryptoIIException 
     */
    public static X509Certificate sign(InputStream is, OutputStream os, byte[] pkcs12, String passPhrase, int selectKey, BigInteger serial, int levelCheckValidity, boolean stamp) throws CryptoIIException {
        log.debug("Parcel signing file");
        PKCS12 store = new PKCS12(pkcs12, passPhrase);
        // The PKCS12 bytes are opened with the passphrase, then selectKey and serial pick one
        // certificate bag; a null result means no bag matched the strategy.
        CertificateBag signCert = store.getByStrategy(selectKey, serial);
        if (signCert == null) {
            log.error("The sign certificate not found.");
            throw new CryptoIIException(CryptoIIException.CANT_FIND_CERT, "parcel sign certificate");
        }
        // The private key is found through the certificate's local key ID, so a store whose key
        // and certificate bags carry different IDs ends here with CANT_FIND_PRIVATE_KEY.
        KeyBag keyBag = store.findKeyBagByLocalKeyID(signCert.getLocalKeyID());
        if (keyBag == null) {
            log.error("The sign keypair not found.");
            throw new CryptoIIException(CryptoIIException.CANT_FIND_PRIVATE_KEY, signCert.getFriendlyName());
        }
        PrivateKey privateKey = keyBag.getPrivateKey();
        // The chain starts with the signing certificate. chain[0] is used below for the signer
        // identifier, and the whole chain is embedded so a verifier can rebuild it from the output
        // alone.
        X509Certificate[] chain = REPKeyStore.createX509CertificateChain(signCert.getCertificate());
        ChainVerifier chainVerifier = new ChainVerifier(chain);
        // Checked before anything is read from is, so a rejected chain leaves the output stream
        // untouched.
        chainVerifier.verify(levelCheckValidity);
        // IMPLICIT embeds the content in the signed structure; the input is read while the output
        // is written, not here.
        SignedDataStream signedData = new SignedDataStream(is, SignedDataStream.IMPLICIT);
        signedData.setCertificates(chain);
        IssuerAndSerialNumber issuer = new IssuerAndSerialNumber(chain[0]);
        // SHA-256 is used for the digest and SHA-256 with RSA for the signature, so the key taken
        // from the store has to be an RSA key.
        SignerInfo signerInfo = new SignerInfo(issuer, AlgorithmID.sha256, AlgorithmID.sha256WithRSAEncryption, privateKey);
        // Exactly two signed attributes are set. The content type is required whenever signed
        // attributes are present, and the signing time is what verify later reads back into
        // signDate.
        Attribute[] attributes = new Attribute[2];
        attributes[0] = new Attribute(ObjectID.contentType, new ASN1Object[] { ObjectID.pkcs7_data });
        // The no-argument ChoiceOfTime takes the current time, so the signing time is the moment
        // this line runs, not when the output is written.
        attributes[1] = new Attribute(ObjectID.signingTime, new ASN1Object[] { new ChoiceOfTime().toASN1Object() });
        signerInfo.setSignedAttributes(attributes);
        try {
            signedData.addSignerInfo(signerInfo);
        } catch (Exception e) {
            log.error("Cannot sign data: " + e.getMessage());
            throw new CryptoIIException(CryptoIIException.CANT_SIGN, e);
        }
        if (stamp) {
            try {
                // Masking with CHK_OFFLINE keeps only that bit of the caller's level for the
                // timestamp; the keystore variant below passes the level unmasked.
                TimeStamp tsl = new TimeStamp(levelCheckValidity & ChainVerifier.CHK_OFFLINE);
                // The listener is registered on the signed data and so takes part in the encoding
                // done by writeTo below. Problems it meets then surface as CANT_SIGN, while this
                // catch only covers its construction.
                signedData.setSDSEncodeListener(tsl);
            } catch (Exception e) {
                log.error("Cannot obtain timestamp: " + e.getMessage());
                throw new CryptoIIException(CryptoIIException.CANT_STAMP, e);
            }
        }
        try {
            ContentInfoStream cis = new ContentInfoStream(signedData);
            // The whole input is read, digested and signed in this one call; neither is nor os is
            // closed here.
            cis.writeTo(os);
        } catch (Exception e) {
            log.error("Cannot sign data: " + e.getMessage());
            throw new CryptoIIException(CryptoIIException.CANT_SIGN, e);
        }
        log.debug("Parcel signed with certificate sn: " + signCert.getCertificate().getSerialNumber().toString());
        // Returns the end-entity certificate of the chosen bag, not the whole chain.
        return signCert.getCertificate();
    }
    
    /**
     * Signs binary file with given key from the internal key store and store it 
     * to destination.  Signed file can be verified by public key which is stored 
     * in the signature.
     * 
     * @param is original file
     * @param os destination signed file
     * @param pkcs12 PKCS12 internal key store
     * @param selectKey key selecting strategy (see {@link PKCS12})
     * @param serial certificate serial number used by serial-based key selection
     * @param levelCheckValidity level of Parcel trust (see {@link ChainVerifier})
     * @param stamp <code>true</code> to add a timestamp to the signature
     * @return sign certificate if signed document was produced
     * @throws CryptoIIException 
     */
    public static X509Certificate sign(InputStream is, OutputStream os, KeyStore pkcs12, int selectKey, BigInteger serial, int levelCheckValidity, boolean stamp) throws CryptoIIException {
        log.debug("Parcel signing file from keystore");
        // The alias chosen by the strategy names both the key entry and its certificate in the
        // given KeyStore.
        String alias = PKCS12.getAliasByStrategy(pkcs12, selectKey, serial);
        if (alias == null) {
            log.error("The sign certificate not found.");
            throw new CryptoIIException(CryptoIIException.CANT_FIND_CERT, "parcel sign certificate");
        }
        PrivateKey privateKey = null;
        X509Certificate[] chain = null;
        try {
            // A null password is passed, so the key entry must be readable without one. A failure
            // here is reported as CANT_FIND_CERT, as is a failed certificate conversion.
            privateKey = (PrivateKey)pkcs12.getKey(alias, null);
            // The JCA certificate is re-encoded and parsed into the IAIK X509Certificate type that
            // REPKeyStore and IssuerAndSerialNumber take.
            chain = REPKeyStore.createX509CertificateChain(new X509Certificate(pkcs12.getCertificate(alias).getEncoded()));
        } catch (Exception e) {
            log.error("The sign key-pair not found: " + e.getMessage());
            throw new CryptoIIException(CryptoIIException.CANT_FIND_CERT, e);
        }
        ChainVerifier chainVerifier = new ChainVerifier(chain);
        chainVerifier.verify(levelCheckValidity);
        SignedDataStream signedData = new SignedDataStream(is, SignedDataStream.IMPLICIT);
        signedData.setCertificates(chain);
        IssuerAndSerialNumber issuer = new IssuerAndSerialNumber(chain[0]);
        // Only the digest algorithm is named here; the signature algorithm is left to the
        // SignerInfo constructor.
        SignerInfo signerInfo = new SignerInfo(issuer, AlgorithmID.sha256, privateKey);
        Attribute[] attributes = new Attribute[2];
        attributes[0] = new Attribute(ObjectID.contentType, new ASN1Object[] { ObjectID.pkcs7_data });
        attributes[1] = new Attribute(ObjectID.signingTime, new ASN1Object[] { new ChoiceOfTime().toASN1Object() });
        signerInfo.setSignedAttributes(attributes);
        try {
            signedData.addSignerInfo(signerInfo);
        } catch (Exception e) {
            log.error("Cannot sign data: " + e.getMessage());
            throw new CryptoIIException(CryptoIIException.CANT_SIGN, e);
        }
        if (stamp) {
            try {
                // The full validity level is passed to the timestamp here.
                TimeStamp tsl = new TimeStamp(levelCheckValidity);
                signedData.setSDSEncodeListener(tsl);
            } catch (Exception e) {
                log.error("Cannot obtain timestamp: " + e.getMessage());
                throw new CryptoIIException(CryptoIIException.CANT_STAMP, e);
            }
        }
        X509Certificate signCert = null;
        try {
            ContentInfoStream cis = new ContentInfoStream(signedData);
            cis.writeTo(os);
        } catch (Exception e) {
            log.error("Cannot sign data: " + e.getMessage());
            throw new CryptoIIException(CryptoIIException.CANT_SIGN, e);
        }
        try {
            // The certificate is read from the store a second time, after the output is written.
            // If this read throws, the signed bytes are already on os.
            signCert = new X509Certificate(pkcs12.getCertificate(alias).getEncoded());
        } catch (Exception e) {
            log.error("The sign certificate not found: " + e.getMessage());
            throw new CryptoIIException(CryptoIIException.CANT_FIND_CERT, e);
        }
        log.debug("Parcel signed from keystore with certificate sn: " + signCert.getSerialNumber().toString());
        return signCert;
    }
    
    /**
     * Returns <code>true</code> whether input stream plain binary file content 
     * is signed data file or not.
     * 
     * @param is tested input stream
     * @return <code>true</code>/<code>false</code>
     */
    public static boolean isSignedData(InputStream is) {
        try {
            // Only the outer content type is parsed. Reading advances the stream, so a caller who
            // wants to reuse it afterwards must be able to reset it.
            ContentInfoStream cis = new ContentInfoStream(is);
            // Any parse error, including non-CMS input, gives false rather than an exception.
            return cis.getContentType().equals(ObjectID.cms_signedData);
        } catch (Exception e) {
            // this is not a signed container
            return false;
        }
    }
    
    /**
     * Verifies signed binary file. You can obtain signature timestamp, signer 
     * certificate and others signature atributes from instance values.
     * 
     * @param is original signed file
     * @param os destination file for signed plain data
     * @return <code>true</code> if the certification chain of a signer failed 
     *      verification, <code>false</code> if all chains are valid
     * @throws CryptoIIException if a signature cannot be verified
     */
    public boolean verify(InputStream is, OutputStream os) throws CryptoIIException {
        log.debug("Parcel verify file");
        SignerInfo[] signerInfos = null;
        SignedDataStream signedData = null;
        try {
            ContentInfoStream cis = new ContentInfoStream(is);
            // The cast throws ClassCastException for an enveloped or other non-signed structure,
            // which is wrapped as CANT_VERIFY like any parse error.
            signedData = (SignedDataStream)cis.getContent();
            InputStream data = signedData.getInputStream();
            StreamCopier sc = new StreamCopier(data, os);
            // In the streaming API the content has to be read to the end before signer infos and
            // digests are available. That is why the copy comes before getSignerInfos and the
            // per-signer checks.
            sc.copyStream();
            signerInfos = signedData.getSignerInfos();
        } catch (Exception e) {
            throw new CryptoIIException(CryptoIIException.CANT_VERIFY, e);
        }
        // All four result fields are reset at the start of each call, so values from an earlier
        // verify on this instance never carry over. Entries of signDate stay null for signers
        // without a signing-time attribute.
        signDate = new Date[signerInfos.length];
        timeStampDate = null;
        signerCN = "";
        signCert = new X509Certificate[signerInfos.length][];
        // check all signer info for verify, collect info, exit if certificate 
        // verification fail or exception occure
        log.debug("Signer info length: " + signerInfos.length);
        for (int i=0; i<signerInfos.length; i++) {
            X509Certificate signerCert = null;
            try {
                // Checks signer i against the digest of the copied content and returns the
                // certificate it verified with. A bad signature throws and ends the whole call.
                signerCert = signedData.verify(i);
                Attribute signingTime = signerInfos[i].getSignedAttribute(ObjectID.signingTime);
                if (signingTime != null) {
                    ChoiceOfTime cot = new ChoiceOfTime(signingTime.getValue()[0]);
                    signDate[i] = cot.getDate();
                }
                // The timestamp is an unsigned attribute, so it is not covered by the signer's own
                // signature and is checked separately below.
                Attribute timestamp = signerInfos[i].getUnsignedAttribute(SignatureTimeStampToken.oid);
                if (timestamp != null) {
                    try {
                        TimeStampToken tst = new TimeStampToken(timestamp.getValue()[0]);
                        // Timestamp tokens are always checked at the offline level, whatever level
                        // was used at signing time.
                        TimeStamp ts = new TimeStamp(ChainVerifier.CHK_OFFLINE);
                        ts.verify(tst);
                        TSTInfo tstInfo = tst.getTSTInfo();
                        byte[] signatureValue = signerInfos[i].getSignatureValue();
                        AlgorithmID hashAlg = tst.getHashAlgorithm();
                        MessageDigest md = null;
                        try {
                            md = hashAlg.getMessageDigestInstance();
                        } catch (NoSuchAlgorithmException ex) {
                            throw new TspException("Cannot calculate MessageImprint! Algorithm " +
                                hashAlg.getName() + " not supported!");
                        }
                        // The token must cover this signer's signature value, not the content. For
                        // example, with a SHA-256 token the 32-byte digest of the signature bytes
                        // must equal the imprint inside TSTInfo, or the token belongs to another
                        // signature.
                        byte[] hash = md.digest(signatureValue); 
                        MessageImprint imprint = new MessageImprint(hashAlg, hash);
                        MessageImprint mi = tstInfo.getMessageImprint(); 
                        if (!mi.equals(imprint)) {
                            log.debug("Response MessageImprint does not match to request imprint!");
                            throw new TspException("Response MessageImprint does not match to request imprint!");
                        }
                        log.debug("MessageImprint ok.");
                        // Set only after the imprint matches. With several timestamped signers the
                        // last valid one wins, since each overwrites timeStampDate and signerCN.
                        timeStampDate = tstInfo.getGenTime();
                        Name signerName = (Name)tst.getSigningCertificate().getSubjectDN();
                        // Only the common-name part of the timestamp signer's subject is kept.
                        signerCN = signerName.getRDN(ObjectID.commonName);
                        log.debug("Timestamp: " + signerCN + " - " + timeStampDate);
                    } catch (Exception e) {
                        // an invalid timestamp is logged and ignored
                        log.error("Error in timestamp at index: " + i);
                    }
                }
            } catch (Exception e) {
                // Reached when the signature itself or the signing-time parse fails. Unlike a bad
                // timestamp, this aborts verification with CANT_VERIFY.
                log.error("Cannot verify a signature at index: " + i);
                throw new CryptoIIException(CryptoIIException.CANT_VERIFY, e);
            }
            // certificate chain
            X509Certificate[] chain = REPKeyStore.createX509CertificateChain(signerCert);
            signCert[i] = chain;
            log.debug("Signer info index: " + i + " with certificate DN: " + signerCert.getSubjectDN() + " [sn: " + signerCert.getSerialNumber() + "] at " + signDate[i]);
            ChainVerifier chainVerifier = new ChainVerifier(chain);
            try {
                // Signer chains are always checked at CHK_STRONG, independent of any level used at
                // signing time.
                chainVerifier.verify(ChainVerifier.CHK_STRONG);
            } catch (CryptoIIException e) {
                log.error("Failed verify certificate DN: " + signerCert.getSubjectDN() + " [sn: " + signerCert.getSerialNumber() + "] at " + signDate[i]);
                // A chain failure returns true at once, so later signers are neither checked nor
                // recorded. For example, with three signers and a bad chain at index 1,
                // signCert[2] and signDate[2] stay null.
                return true;
            }
        }
        // False is reached only after every signer's signature and chain passed.
        return false;
    }
    
    /**
     * Encrypt binary file with certificate from PKCS12 container and store it 
     * to destination as Cryptographic Message Syntax binary file. Encrypted 
     * file can be decrypted by any of the recipients, including the owner of 
     * the certificate from PKCS12.
     * 
     * @param is original file
     * @param os destination encrypted file
     * @param certs new recepients certificates (in plain binary der format)
     * @param pkcs12 PKCS12 stream
     * @param passPhrase PKCS12 passphrase
     * @param selectKey key selecting strategy (see {@link PKCS12})
     * @param serial certificate serial number used by serial-based key selection
     * @param levelCheckValidity level of Parcel trust (see {@link ChainVerifier})
     * @return certificate used for encrypting
     * @throws CryptoIIException 
     */
    public static X509Certificate encrypt(InputStream is, OutputStream os, byte[][] certs, byte[] pkcs12, String passPhrase, int selectKey, BigInteger serial, int levelCheckValidity) throws CryptoIIException {
        log.debug("Parcel encrypt file");
        PKCS12 store = new PKCS12(pkcs12, passPhrase);
        // Picks the owner's certificate from the PKCS12 store; encrypting needs no private key, so
        // no key bag is looked up.
        CertificateBag encryptCert = store.getByStrategy(selectKey, serial);
        if (encryptCert == null) {
            log.error("The encrypt certificate not found.");
            throw new CryptoIIException(CryptoIIException.CANT_FIND_CERT, "parcel encrypt certificate");
        }
        X509Certificate[] chain = REPKeyStore.createX509CertificateChain(encryptCert.getCertificate());
        ChainVerifier chainVerifier = new ChainVerifier(chain);
        // Only the owner's chain is checked; certificates in certs are parsed but not
        // chain-verified.
        chainVerifier.verify(levelCheckValidity);
        EnvelopedDataStream envelopedData = null;
        try {
            // The algorithm constant is cloned, so the enveloped data works on its own AlgorithmID
            // rather than the shared static one.
            envelopedData = new EnvelopedDataStream(is, (AlgorithmID)AlgorithmID.aes128_CBC.clone());
        } catch (NoSuchAlgorithmException e) {
            log.error("Cannot encrypt data: " + e.getMessage());
            throw new CryptoIIException(CryptoIIException.CANT_ENCRYPT, e);
        }
        // One slot per extra recipient plus one for the owner. For example, two certificates give
        // an array of three: indexes 0 and 1 for certs and 2 for the owner, so the owner can
        // always decrypt. With an empty certs the owner is the only recipient.
        KeyTransRecipientInfo[] recipients = new KeyTransRecipientInfo[certs.length + 1];
        for (int i=0; i < certs.length; i++) {
            X509Certificate certificate = null;
            try {
                certificate = new X509Certificate(certs[i]);
            } catch (Exception e) {
                log.error("Cannot parse certificate: " + e.getMessage());
                throw new CryptoIIException(CryptoIIException.CANT_PARSE_CERT, e);
            }
            // Each content key is wrapped with the recipient's RSA key, so every certificate here
            // needs an RSA public key.
            recipients[i] = new KeyTransRecipientInfo(certificate, AlgorithmID.rsaEncryption);
        }
        recipients[certs.length] = new KeyTransRecipientInfo(encryptCert.getCertificate(), AlgorithmID.rsaEncryption);
        envelopedData.setRecipientInfos(recipients);
        ContentInfoStream cis = new ContentInfoStream(envelopedData);
        try {
            // Reading is, encrypting and writing all happen in writeTo; neither stream is closed.
            cis.writeTo(os);
        } catch (Exception e) {
            log.error("Cannot encrypt data: " + e.getMessage());
            throw new CryptoIIException(CryptoIIException.CANT_ENCRYPT, e);
        }
        return encryptCert.getCertificate();
    }
    
    /**
     * Decrypt Cryptographic Message Syntax binary file which was encrypted for 
     * one of the private keys from PKCS12. Decrypted data are written to the 
     * destination stream.
     * 
     * @param is original encrypted file
     * @param os destination decrypted file
     * @param pkcs12 PKCS12 stream
     * @param passPhrase PKCS12 pass
     * @return certificate used for decrypting
     * @throws CryptoIIException 
     */
    public static X509Certificate decrypt(InputStream is, OutputStream os, byte[] pkcs12, String passPhrase) throws CryptoIIException {
        log.debug("Parcel decrypt file");
        X509Certificate result = null;
        CertificateBag certBag = null;
        int recipientInfoIndex = 0;
        PKCS12 store = new PKCS12(pkcs12, passPhrase);
        // Only certificates that have a matching key pair in the store are candidates.
        CertificateBag[] certsBag = store.getCertificateWithKeyPair();
        try {
            ContentInfoStream cis = new ContentInfoStream(is);
            EnvelopedDataStream envelopedData = (EnvelopedDataStream)cis.getContent();
            RecipientInfo[] recipients = envelopedData.getRecipientInfos();
            RECIPIENTS_LOOP: for (int i=0; i < recipients.length; i++) {
                // Only the first identifier of each recipient is read, and it must be
                // issuer-and-serial. A recipient identified otherwise makes the cast throw, and
                // the call ends with CANT_DECRYPT.
                IssuerAndSerialNumber iasn = (IssuerAndSerialNumber)recipients[i].getRecipientIdentifiers()[0];
                for (int j=0; j < certsBag.length; j++) {
                    // Issuers are compared by their string form and serials by value. The outer
                    // loop follows the message's recipient order, so the first recipient the store
                    // can serve is chosen: recipients [A, B] with only B's key in the store give
                    // recipientInfoIndex 1.
                    if (iasn.getIssuer().toString().equals(certsBag[j].getCertificate().getIssuerDN().toString()) &&
                        iasn.getSerialNumber().equals(certsBag[j].getCertificate().getSerialNumber())) {
                        certBag = certsBag[j];
                        result = certBag.getCertificate();
                        recipientInfoIndex = i;
                        // The labelled break leaves both loops at the first match.
                        break RECIPIENTS_LOOP;
                    }
                }
            }
            if (result == null) {
                // private key not found
                log.debug("Cannot find private key for parcel decrypt.");
                // Thrown inside the try, so the catch below rewraps it with CANT_DECRYPT.
                throw new CryptoIIException(CryptoIIException.CANT_FIND_PRIVATE_KEY, "missing decrypt key");
            }
            log.debug("The certificate used for decrypt: " + result.getSubjectDN() + " [" + result.getSerialNumber().toString() + "]");
            PrivateKey privateKey = store.findKeyBagByLocalKeyID(certBag.getLocalKeyID()).getPrivateKey();
            // The cipher must be set up with the key and the matching recipient index before
            // getInputStream yields plaintext.
            envelopedData.setupCipher(privateKey, recipientInfoIndex);
            InputStream decrypted = envelopedData.getInputStream();
            StreamCopier sc = new StreamCopier(decrypted, os);
            sc.copyStream();
            decrypted.close();
        } catch (Exception e) {
            throw new CryptoIIException(CryptoIIException.CANT_DECRYPT, e);
        }
        return result;
    }
    
    /**
     * Creates MIME file with two multipart section from two local files. 
     * 
     * @param partOne first multipart file
     * @param partTwo second multipart file
     * @param targetMime MIME file with multipart sections
     * @throws CryptoIIException 
     */
    public static void createParcel(File partOne, File partTwo, File targetMime) throws CryptoIIException {
        Properties props = new Properties();
        Session s = Session.getDefaultInstance(props,null);
        Message m = new MimeMessage(s);
        Multipart mp = new MimeMultipart();
        MimeBodyPart firstBodyPart = new MimeBodyPart();
        MimeBodyPart secondBodyPart = new MimeBodyPart();
        // Each part's content type is derived from its file by FileDataSource. The message is only
        // written to targetMime, never sent.
        DataSource dSOne = new FileDataSource(partOne);
        DataSource dSTwo = new FileDataSource(partTwo);
        DataHandler dHOne = new DataHandler(dSOne);
        DataHandler dHTwo = new DataHandler(dSTwo);
        try {
            firstBodyPart.setDataHandler(dHOne);
            secondBodyPart.setDataHandler(dHTwo);
            mp.addBodyPart(firstBodyPart);
            mp.addBodyPart(secondBodyPart);
            m.setContent(mp);
            // saveChanges updates the message headers from the content before it is written.
            m.saveChanges();
            FileOutputStream fos = new FileOutputStream(targetMime);
            // The file is closed even when writing throws; opening and writing errors are wrapped
            // as CANT_CREATE_MIME.
            try {
                m.writeTo(fos);
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            throw new CryptoIIException(CryptoIIException.CANT_CREATE_MIME, e);
        }
    }
    
    /**
     * Creates MIME file with two multipart section from two input streams. 
     * 
     * @param partOne first multipart stream
     * @param partTwo second multipart stream
     * @param targetMime MIME file with multipart sections
     * @throws CryptoIIException 
     */
    public static void createParcel(InputStream partOne, InputStream partTwo, OutputStream targetMime) throws CryptoIIException {
        log.debug("createParcel");
        Properties props = new Properties();
        Session s = Session.getDefaultInstance(props,null);
        Message m = new MimeMessage(s);
        Multipart mp = new MimeMultipart();
        MimeBodyPart firstBodyPart = new MimeBodyPart();
        MimeBodyPart secondBodyPart = new MimeBodyPart();
        try {
            // Both parts get the fixed names file1 and file2 and a generic binary type, so no
            // source names are kept.
            DataSource dSOne = new ByteDataSource(partOne, "file1", "application/octet-stream");
            DataSource dSTwo = new ByteDataSource(partTwo, "file2", "application/octet-stream");
            DataHandler dHOne = new DataHandler(dSOne);
            DataHandler dHTwo = new DataHandler(dSTwo);
            firstBodyPart.setDataHandler(dHOne);
            secondBodyPart.setDataHandler(dHTwo);
            mp.addBodyPart(firstBodyPart);
            mp.addBodyPart(secondBodyPart);
            m.setContent(mp);
            m.saveChanges();
            // targetMime is written but not closed; closing it and the two input streams is left
            // to the caller.
            m.writeTo(targetMime);
        } catch (Exception e) {
            throw new CryptoIIException(CryptoIIException.CANT_CREATE_MIME, e);
        }
        log.debug("createParcel -- end");
    }
    
    /**
     * Extracts two multipart streams from MIME down to local files.
     * 
     * @param sourceMime MIME file with two multipart sections
     * @param partOne local file for first multipart section from MIME
     * @param partTwo local file for sencond multipart section from MIME
     * @throws CryptoIIException 
     */
    public static void unwrapParcel(File sourceMime, File partOne, File partTwo) throws CryptoIIException {
        Properties props = new Properties();
        Session s = Session.getDefaultInstance(props,null);
        InputStream streamInOne = null;
        FileOutputStream streamOutOne = null;
        InputStream streamInTwo = null;
        FileOutputStream streamOutTwo = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(sourceMime);
            MimeMessage m = new MimeMessage(s, fis);
            DataHandler dH = m.getDataHandler();
            Object content = dH.getContent();
            if (!(content instanceof Multipart)) {
                // Thrown inside the try, so the catch below rewraps it as CANT_WRONG_MIME with
                // this exception as cause.
                throw new CryptoIIException(CryptoIIException.CANT_WRONG_MIME, "the content is not multipart");
            }
            MimeMultipart mP = (MimeMultipart)content;
            MimeBodyPart bPOne = (MimeBodyPart)mP.getBodyPart(0);
            // At least two body parts are required; getBodyPart throws for fewer, and any parts
            // after the second are ignored.
            MimeBodyPart bPTwo = (MimeBodyPart)mP.getBodyPart(1);
            bPOne.getContent();
            // getInputStream returns the decoded part content, so the files receive the data
            // without its transfer encoding.
            streamInOne = bPOne.getInputStream();
            streamOutOne = new FileOutputStream(partOne);
            StreamCopier sc = new StreamCopier(streamInOne, streamOutOne);
            sc.copyStream();
            bPTwo.getContent();
            streamInTwo = bPTwo.getInputStream();
            streamOutTwo = new FileOutputStream(partTwo);
            sc = new StreamCopier(streamInTwo, streamOutTwo);
            sc.copyStream();
        } catch (Exception e) {
            throw new CryptoIIException(CryptoIIException.CANT_WRONG_MIME, e);
        } finally {
            // Each close is guarded on its own so one failure does not keep the others open; close
            // errors are dropped.
            try { if (streamInOne!=null)    streamInOne.close(); } catch (Exception e) {}
            try { if (streamOutOne!=null)   streamOutOne.close(); } catch (Exception e) {}
            try { if (streamInTwo!=null)    streamInTwo.close(); } catch (Exception e) {}
            try { if (streamOutTwo!=null)   streamOutTwo.close(); } catch (Exception e) {}
            try { if (fis!=null)            fis.close(); } catch (Exception e) {}
        }
    }
    
    /**
     * Creates signed MIME multipart / mixed message for the given smtp server. 
     * 
     * @param SMTPserver smtp server address
     * @param recipients recipients addresses
     * @param subject subject of message
     * @param textPart text of message in plain text
     * @param xmlPart message in xml format
     * @param zipPartFilename file attachement 
     * @param zipFilename filename of attachement
     * @param pkcs12 PKCS12 stream for signing
     * @param passPhrase PKCS12 passphrase
     * @param selectKey key selecting strategy (see {@link PKCS12})
     * @param serial certificate serial number used by serial-based key selection
     * @param levelCheckValidity level of Parcel trust (see {@link ChainVerifier})
     * @return signed message
     * @throws CryptoIIException 
     */
    public static MimeMessage sendMultipart(String SMTPserver, String[] recipients, String subject, String textPart, String xmlPart, 
            File zipPartFilename, String zipFilename, byte[] pkcs12, String passPhrase, int selectKey, BigInteger serial, int levelCheckValidity) throws CryptoIIException {
        
        Properties props = new Properties();
        // The server name is only stored in the session properties; the message is built and
        // returned but not sent here.
        props.put("mail.smtp.host", SMTPserver);
        Session session = Session.getInstance(props, null);
        DataHandler multipart = null;
        try {
            MimeBodyPart mbp = new SMimeBodyPart();
            mbp.setText(textPart, "UTF-8");
            MimeBodyPart envelope = new SMimeBodyPart();
            // The three parts go in fixed order: plain text, the XML as text/xml, then the file
            // under zipFilename.
            envelope.setContent(xmlPart, "text/xml; charset=UTF-8");
            MimeBodyPart data = new SMimeBodyPart();
            data.setDataHandler(new DataHandler(new FileDataSource(zipPartFilename)));
            data.setFileName(zipFilename);
            Multipart mp = new SMimeMultipart();
            mp.addBodyPart(mbp);
            mp.addBodyPart(envelope);
            mp.addBodyPart(data);
            // The multipart is wrapped with its own content type so SignedContent can carry it as
            // the signed body.
            multipart = new DataHandler(mp, mp.getContentType());
        } catch (MessagingException e) {
            throw new CryptoIIException(CryptoIIException.CANT_CREATE_MIME, e);
        }
        
        PKCS12 store = new PKCS12(pkcs12, passPhrase);
        CertificateBag certBag = store.getByStrategy(selectKey, serial);
        if (certBag == null) {
            log.error("The sign certificate not found.");
            throw new CryptoIIException(CryptoIIException.CANT_FIND_CERT, "parcel sign certificate");
        }
        X509Certificate[] chain = REPKeyStore.createX509CertificateChain(certBag.getCertificate());
        ChainVerifier chainVerifier = new ChainVerifier(chain);
        chainVerifier.verify(levelCheckValidity);
        // The From address is taken from the signing certificate, so the chosen certificate must
        // carry an e-mail address.
        String from = PKCS12.getEmail(chain[0]);
        KeyBag keyBag = store.findKeyBagByLocalKeyID(certBag.getLocalKeyID());
        
        MimeMessage msg = new MimeMessage(session);
        try {
            msg.setFrom(new InternetAddress(from));
            for(int i=0; i<recipients.length; i++) {
                // Each string is passed as it is and parsed by javax.mail, so one entry may hold
                // several comma-separated addresses.
                msg.addRecipients(Message.RecipientType.TO, recipients[i]);
            }
            msg.setSentDate(new Date());    
            msg.setSubject(subject);
        } catch (MessagingException e) {
            throw new CryptoIIException(CryptoIIException.CANT_CREATE_MIME, e);
        }
            
        // false selects the explicit form: multipart/signed, where the content stays readable
        // beside a detached signature.
        SignedContent sc = new SignedContent(false);
        try {
            sc.setDataHandler(multipart);
            sc.setCertificates(chain);
            // Signs with SHA-256 and SHA-256 with RSA, like the PKCS12 sign path, and embeds the
            // full chain set above.
            sc.addSigner(keyBag.getPrivateKey(), chain[0], AlgorithmID.sha256, AlgorithmID.sha256WithRSAEncryption);
            msg.setContent(sc, sc.getContentType());
        } catch (Exception e) {
            throw new CryptoIIException(CryptoIIException.CANT_SIGN, e);
        }
        
        // Runs after setContent, so the headers prepared by SignedContent are copied onto the
        // message that is returned.
        sc.setHeaders(msg);
        return msg;
    }
    
}
