package cz.i.rep.cryptoII;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.pkcs.PKCSException;
import iaik.pkcs.pkcs10.CertificateRequest;
import iaik.pkcs.pkcs12.CertificateBag;
import iaik.pkcs.pkcs12.KeyBag;
import iaik.pkcs.pkcs9.ExtensionRequest;
import iaik.security.rsa.RSAPrivateKey;
import iaik.security.rsa.RSAPublicKey;
import iaik.utils.Base64OutputStream;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.SubjectAltName;
import iaik.x509.extensions.SubjectDirectoryAttributes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Random;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.x509.RSAPublicKeyStructure;
import org.bouncycastle.crypto.digests.SHA1Digest;

/**
 * The manager PKCS#12 structure
 *
 */
public class PKCS12 {

  public static final int CERT_FIRST = 1;
  public static final int CERT_LONGEST = 2;
  public static final int CERT_CHOICE = 3;
  
  static Logger log = Logger.getLogger(PKCS12.class);
  // only for initialization
  static {
      // Runs once when the class is loaded, before any constructor or static method.
      new InitCryptoII().init();
  }
  
  private iaik.pkcs.pkcs12.PKCS12 pkcs12 = null;
  
  /**
   * the friendly name of result of operations
   * can be determined and can be changed
   */
  public String friendlyName = null;

  /**
   * This leaves pkcs12 null, so the lookup methods throw NullPointerException on such an instance.
   * createKey does not use that field.
   */
  public PKCS12() {
  }
  
  /**
   * Constructor inits object and open the keystore
   * by the default registred provider
   *
   */
  public PKCS12(byte[] input, String passPhrase)
    throws CryptoIIException {
     try {
       pkcs12 = new iaik.pkcs.pkcs12.PKCS12(new ByteArrayInputStream(input));
       // Bags are read from this object later; a wrong passphrase or a null one fails here with
       // code 1201.
       pkcs12.decrypt(passPhrase.toCharArray());
     } catch (Exception e) {
       log.error("The decrytion PKCS#12 failed: "+e.getMessage());
       throw new CryptoIIException(CryptoIIException.CANT_READ_PKCS12, e);
     }
     log.debug("The decrytion PKCS#12 succeeded.");
  }
  
  /**
   * Open the keystore by the BouncyCastle provider
   *
   * @param store the byte stream with keystore or null 
   */
  public static KeyStore openKeystoreByBC(byte[] store, String passPhrase)
    throws CryptoIIException {
      
    KeyStore ks = null;
    try {
       ks = KeyStore.getInstance("PKCS12","BC");
       // A null store gives a new empty keystore under the passphrase.
       if (store != null) {
            ByteArrayInputStream bais = null;
            try {
                bais = new ByteArrayInputStream(store);
                ks.load(bais, passPhrase.toCharArray());
            } finally {
                if (bais != null) bais.close();
            }
        } else {
            ks.load(null, passPhrase.toCharArray());
        }
    } catch (Exception e) {
       log.error("The decrytion PKCS#12 failed: "+e.getMessage());
       throw new CryptoIIException(CryptoIIException.CANT_READ_PKCS12, e);
    }
    log.debug("Keystore opened");
    return ks;
  }
  
  /**
   * Put keystore into the byte structure 
   * connected re-encrypted with new password if needed.
   */
  static byte[] closeKeystoreByBC(KeyStore ks, String passPhrase) 
    throws CryptoIIException {
    byte[] store = null;
    ByteArrayOutputStream baos = null;
    try {
        try {
            baos = new ByteArrayOutputStream();
            // The output is encrypted with this passphrase, which need not be the one used to open
            // the store.
            ks.store(baos, passPhrase.toCharArray());
            store = baos.toByteArray();
        } finally {
            if (baos != null) baos.close();
        }
    } catch (Exception e) {
        // exception create new Exception
        log.error("The save PKCS#12 operation failed: "+e.getMessage());
        throw new CryptoIIException(CryptoIIException.CANT_WRITE_PKCS12, e);
    }
    return store;
  }
  
  //***
  // PKCS#12 manager
  //***
  
  /**
   * Choice first certificate for SSL communication
   * first leaf gave from the stores (non self signed CAs).
   *
   */
  public CertificateBag getTheFirst() {

    CertificateBag[] certBags = pkcs12.getCertificateBags();
    X509Certificate cert = null;
    int index = -1;
    for(int i=0; i<certBags.length; i++) {

          // if the key is found choice this certificate
          if (    (certBags[i]).getLocalKeyID() != null
              && !(certBags[i]).getCertificate().getSubjectDN().equals((certBags[i]).getCertificate().getIssuerDN())) {
              index = i;
              break;
          }
    }
    if (certBags != null && index != -1) {
        cert = certBags[index].getCertificate();
        log.debug("PKCS#12 - the first certificate: "
                  +cert.getSubjectDN()+" [sn: "+cert.getSerialNumber()+"]");
        return certBags[index];
    } else {
        log.warn("PKCS#12 - the first certificate not found");
        return null;
    }
  }
  
  /**
   * Choice longest certificate for SSL communication
   * longest certificate in  gave from the stores (non self signed CAs).
   *
   */
  public CertificateBag getTheLongest() {

    CertificateBag[] certBags = pkcs12.getCertificateBags();
    CertificateBag certBag = null;
    X509Certificate cert = null;
    Date expire = null;
    for(int i=0; i<certBags.length; i++) {
        if (    (certBags[i]).getLocalKeyID() != null
                && !(certBags[i]).getCertificate().getSubjectDN().equals((certBags[i]).getCertificate().getIssuerDN())) {
            X509Certificate tmp = certBags[i].getCertificate();
            // The latest notAfter wins. On equal dates the earlier bag is kept, because after is
            // strict.
            if (tmp.getNotAfter() != null 
                && (expire == null
                    || tmp.getNotAfter().after(expire))) 
            {
                expire = tmp.getNotAfter();
                cert = tmp;
                certBag = certBags[i];
            }
        }
    }
    if (cert == null) {
        log.warn("PKCS#12 - the longest certificate not found");
    } else {
        log.debug("PKCS#12 - the longest certificate: "
                +cert.getSubjectDN()+" [sn: "+cert.getSerialNumber()+"]");
    }

    return certBag;
  }
  
  /**
   * Get the certificate bag by the specific strategies or 
   * by certificate serial number.
   * @param strategy find allocation
   * @param serial serial number of the certificate to be find
   */
  public CertificateBag getByStrategy(int strategy, BigInteger serial) {
    CertificateBag result = null;
    // serial is used only by CERT_CHOICE. An unknown strategy returns null.
    switch (strategy) {
       case CERT_FIRST:
         result = getTheFirst();
         break;    
       case CERT_LONGEST:
         result = getTheLongest();
         break;    
       case CERT_CHOICE:
         result = findCertBagBySN(serial);
         break;    
    }
    return result;
  }
  
  /**
   * Find certificate in keystore by the certificate serial number.
   * @param certNum certificate serial number, must be unique 
   * @return certificate bag has the key id as an object
   */
  
  CertificateBag findCertBagBySN(BigInteger certNum) {
    CertificateBag[] certBags = pkcs12.getCertificateBags();
    CertificateBag certBag = null;
    X509Certificate cert = null;
    // There is no break, so with duplicate serials the last matching bag is returned. It is null
    // when none matches.
    for(int i=0; i<certBags.length; i++) {
     X509Certificate tmp = certBags[i].getCertificate();
     BigInteger certNumRead = tmp.getSerialNumber();
     if (certNumRead != null && certNumRead.equals(certNum)) {
        log.debug("PKCS#12 - get certificate by sn: "+certNumRead.toString());
        certBag = certBags[i];
     }
    }
    return certBag;
  }
  
  /**
   * Find private key in PKCS#12 by the local key id.
   * KeyStore must have the only one private key connected to the local key id.
   * @param localKeyID the local key for certificate/key link
   * @return <code>KeyBag</code> private key
   */
  public KeyBag findKeyBagByLocalKeyID(byte[] localKeyID) {

    KeyBag[] keyBags = pkcs12.getKeyBags();
    KeyBag keyBag = null;

    for (int i=0; i<keyBags.length; i++) {
      // Arrays.equals treats two nulls as equal, so a null ID matches bags without a local key ID.
      // The last match is returned.
      if (Arrays.equals(localKeyID,keyBags[i].getLocalKeyID())) {
        log.debug("PKCS#12 - get key bag frienfly name: "+keyBags[i].getFriendlyName());
        keyBag = keyBags[i];
      }
    }

    return keyBag;
  }
  
  /**
   * Find private key in PKCS#12 by the friendly name of the key.
   * KeyStore should have only one private key connected to the local key id.
   * @param friendlyName the friendly name of the key
   * @return <code>KeyBag</code> private key
   */
  public KeyBag findKeyBagByFriendlyName(String friendlyName) {

    KeyBag[] keyBags = pkcs12.getKeyBags();
    KeyBag keyBag = null;

    for (int i=0; i<keyBags.length; i++) {
      // A null friendlyName throws NullPointerException; on duplicate names the last bag wins.
      if (friendlyName.equals(keyBags[i].getFriendlyName())) {
        log.debug("PKCS#12 - get key bag friendly name: "+keyBags[i].getFriendlyName());
        keyBag = keyBags[i];
      }
    }

    return keyBag;
  }
  
  /**
   * @return the list of local key ids for searching and getting
   * certificates
   */
  public byte[][] getLocalKeyIDs() {
    KeyBag[] keyBags = pkcs12.getKeyBags();
    byte[][] result = new byte[keyBags.length][];
    for (int i=0; i<keyBags.length; i++) {
      // Entries are null for key bags without a local key ID.
      result[i] = keyBags[i].getLocalKeyID();
    }
    return result;
  }

  /**
   * @return the certificate bags belonging to the local key ids
   * of the private keys
   */
  public CertificateBag[] getCertificateWithKeyPair() {
    byte[][] keyPairsId = getLocalKeyIDs();
    CertificateBag[] result = new CertificateBag[keyPairsId.length];
    for (int i=0; i<keyPairsId.length; i++) {
      // An entry is null where no certificate bag has that key ID.
      result[i] = getCertificateBag(keyPairsId[i]);
    }
    return result;
  }

  /**
   * Get the certificate for the specific local key id
   * used to extract the user certificate. 
   * KeyStore should have only one certificate connected to the local key id.
   * @param localKeyID the local key for certificate/key link
   * @return <code>X509Certificate</code> the certificate for the key id
   */
  public X509Certificate getCertificate(byte[] localKeyID)
  {
    CertificateBag[] certBags = pkcs12.getCertificateBags();

    // Unlike the key-bag lookups, the first matching bag is returned.
    for(int i=0; i<certBags.length; i++) {
      if (Arrays.equals(localKeyID,certBags[i].getLocalKeyID())) {
         return certBags[i].getCertificate();
      }
    }

    return null;
  }

  /**
   * Get the certificate bag for the specific local key id
   * used to extract the user certificate. 
   * KeyStore should have only one certificate connected to the local key id.
   * @param localKeyID the local key for certificate/key link
   * @return <code>CertificateBag</code> the certificate bag for the key id
   */
  CertificateBag getCertificateBag(byte[] localKeyID)
  {
    CertificateBag[] certBags = pkcs12.getCertificateBags();

    for(int i=0; i<certBags.length; i++) {
      if (Arrays.equals(localKeyID,certBags[i].getLocalKeyID())) {
         return certBags[i];
      }
    }

    return null;
  }

  /**
   * Get the friendly name for the specific local key id.
   * KeyStore should have only one certificate connected to the local key id.
   * @param localKeyID the local key for certificate/key link
   * @return <code>String</code> the friendly name for local key
   */
  public String getFriendlyName(byte[] localKeyID)
  {
    CertificateBag[] certBags = pkcs12.getCertificateBags();

    for(int i=0; i<certBags.length; i++) {
      if (Arrays.equals(localKeyID,certBags[i].getLocalKeyID())) {
         return certBags[i].getFriendlyName();
      }
    }

    return null;
  }
  
  //***
  // import/export operations
  //***
  /**
   * Get the certificate by the certificate serial number form the source keystore and
   * put it to the output file in the DER format.
   * @param sourceFile source PKCS#12 store
   * @param passPhrase passphrase for source PKCS#12 store
   * @param certNum certificate serial number
   * @param fileName output file for DER encoded certificate
   */
  
  public static void exportCertToFile(byte[] sourceFile, String passPhrase, BigInteger certNum, String fileName) 
    throws CryptoIIException {
    
    log.info("Exporting certificate sn: "+certNum.toString()+" into file: "+fileName);
    
    PKCS12 pkcs12 = new PKCS12(sourceFile, passPhrase);
    
    // read cert and key bag for public key
    CertificateBag certBag = pkcs12.findCertBagBySN(certNum);
    // A missing serial gives code 701 before any file is created.
    X509Certificate cert = certBag == null ? null : certBag.getCertificate();
    if (cert == null) {
       log.error("The certificate was not been found in PKCS#12");
       throw new CryptoIIException(CryptoIIException.INV_CERT_NUMBER, certNum.toString());
    }

    try {
        FileOutputStream fos = null;
        try {
          // An existing file is overwritten.
          fos = new FileOutputStream(fileName);
          cert.writeTo(fos);
        } finally {
          if (fos != null) fos.close();
        }
    } catch (IOException e) {
       log.error("The save PKCS#12 operation failed: "+e.getMessage());
       throw new CryptoIIException(CryptoIIException.CANT_WRITE_CERT, e);
    }
    log.info("The certificate export from PKCS#12 succeeded.");
  }

  /**
   * Get the private key and certificate chain by the certificate serial number from 
   * the source keystore and put them to the output file as a new PKCS#12
   * encrypted with the destination passphrase.
   * @param sourceFile source PKCS#12 store
   * @param srcPassPhrase passphrase for source PKCS#12 store
   * @param certNum certificate serial number
   * @param file output PKCS#12 file
   * @param dstPassPhrase passphrase for output PKCS#12 file
   */
  public static void exportPKSC12ToFile(byte[] sourceFile, String srcPassPhrase, 
                                        BigInteger certNum, File file, String dstPassPhrase)
    throws CryptoIIException {
     
     log.info("Exporting PKCS#12 with certificate sn: "+certNum.toString()+" into file: "+file.getAbsolutePath());
     
     PKCS12 pkcs12 = new PKCS12(sourceFile, srcPassPhrase);
     CertificateBag leafCertBag = pkcs12.findCertBagBySN(certNum);
     // A missing serial gives code 701 before any file is created.
     if (leafCertBag == null) {
        log.error("The certificate was not been found in PKCS#12");
        throw new CryptoIIException(CryptoIIException.INV_CERT_NUMBER, certNum.toString());
     }
     KeyBag keyBag = pkcs12.findKeyBagByLocalKeyID(leafCertBag.getLocalKeyID());
     CertificateBag[] certBags = 
       REPKeyStore.createCertificateBagChain(leafCertBag.getCertificate(),
         leafCertBag.getFriendlyName(),leafCertBag.getLocalKeyID());
     
     iaik.pkcs.pkcs12.PKCS12 outPKCS12 = null;
     try {
       outPKCS12 = new iaik.pkcs.pkcs12.PKCS12(keyBag, certBags, false);
       outPKCS12.encrypt(dstPassPhrase.toCharArray());
     } catch (PKCSException e) {
        log.error("The construct PKCS#12 operation failed: "+e.getMessage());
        throw new CryptoIIException(CryptoIIException.CANT_WRITE_PKCS12, e);
     }

     FileOutputStream fos = null;
     try {
        try {
            fos = new FileOutputStream(file);
            outPKCS12.writeTo(fos);
        } finally {
           if (fos != null) fos.close();
        }
     } catch (IOException e) {
        log.error("The save PKCS#12 operation failed: "+e.getMessage());
        throw new CryptoIIException(CryptoIIException.CANT_WRITE_PKCS12, e);
     }
     log.info("The PKCS#12 export succeeded.");
   }
   
   /**
    * Import certificate with key pair from the keystore represented
    * by the PKCS#12 and add it to the existed keystore represented by the
    * byte array. If the destination keystore doesn't exist so the
    * new keystore will be created.
    * @param store destination PKCS#12 keystore or null
    * @param storePassPhrase passphrase for destination PKCS#12 keystore
    * @param file source PKCS#12 file
    * @param filePassPhrase passphrase for source PKCS#12 file
    * @return byte[] destination keystore represented by the byte array
    */
    public static byte[] importPKSC12FromFile(byte[] store, String storePassPhrase, File file, String filePassPhrase)
      throws CryptoIIException {

      log.info("Importing PKCS#12 file: "+file.getAbsolutePath());

      KeyStore ks = null;
      try {
        ks = KeyStore.getInstance("PKCS12","BC");
        if (store != null) {
            ByteArrayInputStream bais = null;
            try {
                bais = new ByteArrayInputStream(store);
                ks.load(bais, storePassPhrase.toCharArray());
            } finally {
                if (bais != null) bais.close();
            }
        } else {
            ks.load(null, storePassPhrase.toCharArray());
        }
      } catch (Exception e) {
        log.error("The import PKCS#12 operation failed: "+e.getMessage());
        throw new CryptoIIException(CryptoIIException.CANT_READ_PKCS12, e);
      }
      log.debug("Keystore opened");

      X509Certificate cert = null;
      KeyBag keyBag = null;

      try {
          FileInputStream fis = null;
          iaik.pkcs.pkcs12.PKCS12 inPKCS12 = null;
          try {
            fis = new FileInputStream(file);
            inPKCS12 = new iaik.pkcs.pkcs12.PKCS12(fis);
            inPKCS12.decrypt(filePassPhrase.toCharArray());
            // Only the one key bag returned here is imported. Its certificate is the last bag
            // whose local key ID equals the key's; a null key ID matches bags that have none.
            keyBag = inPKCS12.getKeyBag();
            byte[] localKeyID = keyBag.getLocalKeyID();
            CertificateBag[] certBags = inPKCS12.getCertificateBags();
            for(int i=0; i<certBags.length; i++) {
              if (Arrays.equals(localKeyID,certBags[i].getLocalKeyID())) {
                 cert = certBags[i].getCertificate();
              }
            }
            if (cert == null) {
               log.error("The certificate for this private key is not found.");
               // This exception is thrown inside the try, so the outer catch rewraps it with code
               // 1201.
               throw new CryptoIIException(CryptoIIException.CANT_FIND_CERT, "The certificate for this private key is not found.");
            }
          } finally {
            if (fis != null) fis.close();
          }
      } catch (Exception e) {
          log.error("The import PKCS#12 operation failed: "+e.getMessage());
          throw new CryptoIIException(CryptoIIException.CANT_READ_PKCS12, e);
      }

      //***
      // Certificate verification 
      //***
      X509Certificate[] chain = REPKeyStore.createX509CertificateChain(cert);
      // The chain is verified before the destination store is changed, so a failed check leaves
      // the store as it was.
      ChainVerifier chainVerifier = new ChainVerifier(chain);
      chainVerifier.verify(ChainVerifier.CHK_OFFLINE);

      try {
          int lastKey = 0;
          for (Enumeration e = ks.aliases(); e.hasMoreElements();) {
            String alias = (String) e.nextElement();
            if (!alias.startsWith("key#"))
              continue;
            alias = alias.substring(4);
            int index = Integer.parseInt(alias);
            if (index > lastKey) lastKey = index;
          }
          // Only the leaf certificate is stored with the key, not the verified chain. The key is
          // protected with the store passphrase.
          ks.setKeyEntry("key#"+(++lastKey),
            keyBag.getPrivateKey(), storePassPhrase.toCharArray(),
            new Certificate[] { cert });
      } catch (Exception e) {
         log.error("The keystore save operation failed: "+e.getMessage());
         throw new CryptoIIException(CryptoIIException.CANT_WRITE_JKS, e);
      }
      
      store = PKCS12.closeKeystoreByBC(ks, storePassPhrase);
      log.info("The PKCS#12 import succeeded.");
      return store;
    }

    /**
     * Remove the certificate and private key from the PKCS#12.
     * @param store PKCS#12 keystore
     * @param passPhrase passphrase for PKCS#12 keystore
     * @param friendlyName alias of the entry to be removed
     * @return byte[] modified keystore or null if the last entry was removed
     */
    public static byte[] removeCertificatesFromPCKS12(byte[] store, 
            String passPhrase, String friendlyName) 
              throws CryptoIIException {
        log.info("The certificate is removed from the keystore: "+friendlyName);
        
        KeyStore ks = openKeystoreByBC(store, passPhrase);
        
        try {
            ks.deleteEntry(friendlyName);
            // An empty store gives null instead of serialized bytes, so callers must treat null as
            // "no keystore left".
            if (ks.size() == 0) {
                log.info("The last certificate is removed from the keystore.");
                return null;
            }
        } catch (Exception e) {
            // exception create new Exception
            log.error("The remove operation PKCS#12 failed: "+e.getMessage());
            throw new CryptoIIException(CryptoIIException.CANT_WRITE_PKCS12, e);
        }
        store = PKCS12.closeKeystoreByBC(ks, passPhrase);
        log.info("The certificate is removed from the keystore.");
        return store;
    }

     /**
     * Change the password for the keystore.
     * @param store PKCS#12 store
     * @param passPhraseOld current password 
     * @param passPhraseNew new password
     */
    
    public static byte[] changePCKS12Passphrase(byte[] store, 
            String passPhraseOld, String passPhraseNew) 
              throws CryptoIIException {
      log.info("The PKCS#12 password will be changed.");
      KeyStore ks = openKeystoreByBC(store, passPhraseOld);
      // Reading with the old passphrase and writing with the new one is the whole change.
      // closeKeystoreByBC encrypts with whatever passphrase it is given.
      store = closeKeystoreByBC(ks, passPhraseNew);
      log.info("The PKCS#12 password will be changed.");
        
      return store;
    }
    
    /**
     * Create a PKCS#10 request for the key with the given friendly name,
     * write it Base64 encoded to the output stream and return
     * the SHA-1 fingerprint of the public key.
     */
    public static byte[] issueRequest(Name dn, byte[] store, 
            String passPhrase, String friendlyName, OutputStream request,
            String title, String email) throws CryptoIIException {
        log.info("The PKCS#10 request for DN will be issued: "+dn);
        byte[] fingerprint = null;
        
        PKCS12 pkcs12 = new PKCS12(store, passPhrase);
        // If no key has this friendly name, keyBag is null and the request fails below with code
        // 1001.
        KeyBag keyBag = pkcs12.findKeyBagByFriendlyName(friendlyName);

        CertificateRequest certRequest = null;
        RSAPrivateKey privateKey = null;
        
        try {
            // create and sign request
            privateKey = new RSAPrivateKey(keyBag.getPrivateKey().getEncoded());
            certRequest = new CertificateRequest(privateKey.getPublicKey(), dn);
            // Extension request with requested attributes
            Attribute[] attributes = new Attribute[1];      
            ExtensionRequest extensionRequest = new ExtensionRequest();
            // add SubjectDirectoryAttributes to extension request
            Attribute[] attribute = null;
            if (title != null) {
                attribute = new Attribute[1];
                UTF8String titleStr = new UTF8String(title);
                // The title is stored as a UTF8String under the attribute OID given here, inside a
                // SubjectDirectoryAttributes extension.
                attribute[0] = new Attribute(new ObjectID("2.5.4.12"),
                    new ASN1Object[] { titleStr });
                SubjectDirectoryAttributes sda = new SubjectDirectoryAttributes(attribute);
                extensionRequest.addExtension(sda);
            }
            // add SubjectAltName to extension request
            if (email != null) {
                GeneralNames generalNames = new GeneralNames();
                generalNames.addName(new GeneralName(GeneralName.rfc822Name, 
                        email));
                SubjectAltName subAltName = new SubjectAltName(generalNames);
                extensionRequest.addExtension(subAltName);
            }
            // add extension request to attributes
            if (title != null || email != null) {
                attributes[0] = new Attribute(extensionRequest);
                certRequest.setAttributes(attributes);
            }
            // sign the request
            certRequest.sign(AlgorithmID.sha1WithRSAEncryption, privateKey);
        } catch (Exception e) {
            log.error("The create PKCS#10 operation failed: "+e.getMessage());
            throw new CryptoIIException(CryptoIIException.CANT_ISSUE_PKCS10, e);
        }
        
        try {
            // The fingerprint comes from the same key that signed the request, so it identifies
            // the requested key.
            fingerprint = PKCS12.getPublicKeyFingerprint(privateKey.getPublicKey());

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Base64OutputStream base64 = new Base64OutputStream(baos);
            certRequest.writeTo(base64);
            base64.flush();
            base64.close();
            byte[] pem = baos.toByteArray();
            // The Base64 body is framed by these header and footer lines with CRLF line breaks.
            request.write("-----BEGIN NEW CERTIFICATE REQUEST-----\r\n".getBytes());
            request.write(pem);
            request.write("\r\n-----END NEW CERTIFICATE REQUEST-----".getBytes());
        } catch (IOException e) {
            log.error("The write PKCS#10 operation failed: "+e.getMessage());
            throw new CryptoIIException(CryptoIIException.CANT_WRITE_PKCS10, e);
        }
          
        log.info("The PKCS#10 request for DN was successfully issued: "+dn);
        
        return fingerprint;
    }
    
    /**
     * Add certificate from the DER format into the PKCS#12 store
     * if it has appropriate public key.
     * The self signed certificate is changed with this new one.
     * @param store PKCS#12 keystore
     * @param passPhrase passphrase for PKCS#12 keystore
     * @param certFile certificate file in DER format 
     * @return byte[] modified PKCS#12 keystore
     */
    public static byte[] addCertificatesToPCKS12(byte[] store, String passPhrase, String certFile) 
              throws CryptoIIException {
        log.info("Adding certificate to PKCS#12 keystore.");
        KeyStore ks = openKeystoreByBC(store, passPhrase);

        InputStream is = null;
        X509Certificate cert = null;
        try {
            is = new FileInputStream(certFile);
            cert = new X509Certificate(is);
        } catch (Exception e) {
            log.error("The certificate is invalid: "+e.getMessage());
            throw new CryptoIIException(CryptoIIException.CANT_PARSE_CERT, e);
        } finally {
            try {
                if (is != null) is.close();
            } catch (Exception e) {
            }
        }
        
        byte [] pubKey = cert.getPublicKey().getEncoded();

        try {
            for (Enumeration e = ks.aliases(); e.hasMoreElements();) {
                String alias = (String) e.nextElement();
                Certificate storeCert = ks.getCertificate(alias);
                if (storeCert == null)
                    continue;
                // Entries are matched by their encoded public key. Every alias that holds this key
                // gets the new certificate, and its old chain is replaced by this single
                // certificate.
                if (Arrays.equals(pubKey, storeCert.getPublicKey().getEncoded())) {
                    log.debug("The public key match on alias: "+alias);
                    // The entry's key is read with the store passphrase, so it must equal the key
                    // password. Delete and re-add keep the same alias.
                    Key key = ks.getKey(alias, passPhrase.toCharArray());
                    ks.deleteEntry(alias);
                    ks.setKeyEntry(alias, key, passPhrase.toCharArray(),
                      new Certificate[] { cert });
                }
            }
        } catch (Exception e) {
            // exception create new Exception
            log.error("Can't replace self signed certificate: "+e.getMessage());
            throw new CryptoIIException(CryptoIIException.CANT_WRITE_PKCS12, e);
        }
        
        // If no entry matched, the store is written back with its content unchanged.
        store = closeKeystoreByBC(ks, passPhrase);
        
        log.info("The certificate was been added to PKCS#12.");
        return store;
    }
    
    /**
     * Add a new key pair for the given distinguished name and length of the key.
     * The self signed certificate is generated as a X509 V3 structure with
     * <code>KeyUsage</code> extension. 
     */
    public byte[] createKey(Name dn, int keyLength, byte[] store, String passPhrase) 
              throws CryptoIIException {
      // Cleared first, so after a failure the field does not still hold the alias from an earlier
      // call. It is set to the new alias only once the entry has been added.
      friendlyName = null;
      log.info("The key generation started with key length: "+keyLength);
      KeyStore ks = openKeystoreByBC(store, passPhrase);
      KeyPairGenerator generator = null;
      
      //***
      // KeyPair generator
      //***
      try {
          generator = KeyPairGenerator.getInstance("RSA", "IAIK");
      } catch (Exception e) {
          log.error("Cannot generate key pair: "+e.getMessage());
          throw new CryptoIIException(CryptoIIException.CANT_GEN_KEY, e);
      }
      generator.initialize(keyLength);
      KeyPair kp = generator.generateKeyPair();

      //***
      // create X509 v3 certificate
      //***
      X509Certificate cert = new X509Certificate();
      try {
          // The serial is a random value in 0..1048575 (2^20 - 1). Different generated keys can
          // get the same serial.
          cert.setSerialNumber(new BigInteger(20,new Random()));
          cert.setSubjectDN(dn);
          cert.setPublicKey(kp.getPublic());
          // Subject and issuer are both dn, so this certificate is self-signed. getTheFirst,
          // getTheLongest and getAliasByStrategy skip it until addCertificatesToPCKS12 replaces it
          // with an issued certificate.
          cert.setIssuerDN(dn);
          GregorianCalendar date = new GregorianCalendar();
          cert.setValidNotBefore(date.getTime());
          // The validity ends twelve months after the moment of creation, to the same day and time
          // of day.
          date.add(GregorianCalendar.MONTH,12);
          cert.setValidNotAfter(date.getTime());
          // basic extensions
          // certificate should have the basic constraints
          cert.addExtension(new BasicConstraints(true));
          // key usage flags for the self signed certificate
          cert.addExtension(new KeyUsage(97));
          // sign the certificate by the generated private key
          cert.sign(AlgorithmID.sha1WithRSAEncryption, kp.getPrivate());
      } catch (Exception e) {
          log.error("Cannot self sign certificate: "+e.getMessage());
          throw new CryptoIIException(CryptoIIException.CANT_GEN_KEY, e);
      }

      //***
      // store key and certificate into PKCS#12
      //***
      try {
          // find the last key number
          int lastKey = 0;
          for (Enumeration e = ks.aliases(); e.hasMoreElements();) {
            String alias = (String) e.nextElement();
            if (!alias.startsWith("key#"))
              continue;
            alias = alias.substring(4);
            int index = Integer.parseInt(alias);
            if (index > lastKey) lastKey = index;
          }
          // Aliases follow the pattern key#N and the new one is the highest N plus one, so key#1
          // and key#4 give key#5; gaps are never reused. An alias like key#x makes parseInt throw,
          // which fails the whole call with code 6.
          friendlyName = "key#"+(++lastKey);
          // The key entry uses the store passphrase as its own password. addCertificatesToPCKS12
          // and importPKSC12FromFile rely on that when they read or write keys with the same
          // passphrase.
          ks.setKeyEntry(friendlyName, kp.getPrivate(), passPhrase.toCharArray(),
            new Certificate[] { cert });
      } catch (Exception e) {
         log.error("The keystore save operation failed: "+e.getMessage());
         throw new CryptoIIException(CryptoIIException.CANT_WRITE_JKS, e);
      }
      
      store = closeKeystoreByBC(ks, passPhrase);
      log.info("The key generated with friendly name: "+friendlyName);
      return store;
     }
    
    //***
    // LEGACY UTILITIES
    //***
    /**
     * Get the email for logging and the next operation.
     * The email address is taken from the subject name first,
     * then from the subject alternative name.
     * 
     * @param cert the certificate to be scanned
     */ 
    public static String getEmail(X509Certificate cert) {
        String result = null;
        
       Name name = (Name)cert.getSubjectDN();
       // The subject's emailAddress RDN takes precedence; the alt name is read only when it is
       // absent.
       result = name.getRDN(ObjectID.emailAddress);
       if (result == null) {
           SubjectAltName san = null;
           try {
               san = (SubjectAltName)cert.getExtension(SubjectAltName.oid);
           } catch (Exception e) {
               log.debug("Subject Alt Name not found");
               return null;
           }
           if (san == null) {
               log.debug("Subject Alt Name not found");
               return null;
           }
           GeneralNames generalNames = san.getGeneralNames();
           for (Enumeration e = generalNames.getNames(); e.hasMoreElements(); ) {
                GeneralName gn = (GeneralName) e.nextElement();
                // Only the first rfc822Name entry is used.
                if (gn.getType() == GeneralName.rfc822Name) {
                    result = (String)gn.getName();
                    break;
                }
            }
        }
        log.debug("Subject Alt Name: "+result);
        return result;
    }
    
    /**
     * SHA-1 hash of the DER encoded RSA public key structure.
     */
    public static byte[] getPublicKeyFingerprint(PublicKey key) throws IOException {
       
        // SHA-1 output is always 20 bytes.
        byte[] sha1buf = new byte[20];
        
        SHA1Digest sha1 = new SHA1Digest();
        // The key must be the IAIK RSA class; any other key type or class throws
        // ClassCastException here.
        RSAPublicKey rsaKey = (RSAPublicKey) key;
        // The hash covers only the DER of the bare modulus and exponent structure, not the full
        // subject public key info from getEncoded(). The two encodings give different
        // fingerprints.
        RSAPublicKeyStructure rsaKeyStruct = new RSAPublicKeyStructure(rsaKey.getModulus(),
             rsaKey.getPublicExponent());
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DEROutputStream derStream = new DEROutputStream(byteStream);
        derStream.writeObject(rsaKeyStruct.getDERObject());

        byte[] pubkder = byteStream.toByteArray();
        sha1.update(pubkder, 0, pubkder.length);
        sha1.doFinal(sha1buf, 0);
        return sha1buf;
    }
    
    /**
     * Get the alias of a key entry with a non self signed certificate
     * by the given strategy.
     */
    public static String getAliasByStrategy(KeyStore store, int strategy, 
            BigInteger serial) throws CryptoIIException {
          
      String result = null;
      String firstAlias = null;
      String choiceAlias = null;
      String longestAlias = null;
      Date expire = null;

      try {
          for (Enumeration e = store.aliases(); e.hasMoreElements();) {
            String alias = (String) e.nextElement();
            // Only key entries whose certificate is not self-signed are considered;
            // trusted-certificate entries and new self-signed keys are skipped.
            if (!store.isKeyEntry(alias) || store.getCertificate(alias) == null) {
                continue;
            }
            // The certificate is re-parsed into the IAIK class so its DN comparison and getters
            // match the bag-based methods.
            X509Certificate cert = new X509Certificate(store.getCertificate(alias).getEncoded());
            if (cert.getSubjectDN().equals(cert.getIssuerDN())) {
                continue;
            }
            // All three choices are collected in one pass. "First" follows the keystore's alias
            // order.
            if (firstAlias == null) {
                firstAlias = alias;
            }
            // If several entries share the serial, the last one enumerated wins.
            if (serial != null && serial.equals(cert.getSerialNumber())) {
                choiceAlias = alias;
            }
            // Uses a strict after, so on equal expiry the earlier alias is kept.
            if (expire == null || cert.getNotAfter().after(expire)) {
                longestAlias = alias;
                expire = cert.getNotAfter();
            }
          }
          
          // An unknown strategy leaves result null, as does finding no matching entry.
          switch (strategy) {
            case CERT_FIRST:
                result = firstAlias;
                break;
            case CERT_LONGEST:
                result = longestAlias;
                break;
            case CERT_CHOICE:
                result = choiceAlias;
                break;
            }
      } catch (Exception e) {
          log.error("Cannot get requested alias from keystore: "+e
                  .getMessage());
          throw new CryptoIIException(CryptoIIException.CANT_FIND_CERT, e);
      }
      
      return result;
    }
}
