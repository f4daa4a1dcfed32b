/*
 * Carries a numeric failure code whose fixed English text, looked up in texts, prefixes the
 * message, so callers report errors in one form. formatException renders a whole cause chain into
 * one string and keeps only the stack frames of classes under packageName.
 */
package cz.i.rep.cryptoII;

import java.util.HashMap;
import java.util.Map;

public class CryptoIIException extends Exception {

	/**
	 * Codes are grouped by hundreds per area, such as 2xx for CRL and 12xx for PKCS#12; they are
	 * keys into texts, not bit flags.
	 */
	public static final int CANT_READ_JKS =  1;
	public static final int CANT_PARSE_CERT = 2;
	public static final int CANT_READ_EXTENSION_FILE = 3;
	public static final int CANT_ENCRYPT_PASS = 4;
	public static final int CANT_DECRYPT_PASS = 5;
	public static final int CANT_WRITE_JKS =  6;
	public static final int CANT_GEN_KEY =  7;

	public static final int CANT_FIND_CRL =  201;
	public static final int CERT_IS_REVOKED =  202;
		
	public static final int CANT_CREATE_MIME =  301;
	public static final int CANT_WRONG_MIME =  302;

	public static final int CANT_READ_LDAP =  401;

	public static final int INV_CERT_NUMBER =  701;
	public static final int CANT_WRITE_CERT =  702;
	public static final int CANT_FIND_CERT =  703;
	public static final int CANT_BUILD_CHAIN =  704;
	public static final int CERT_EXPIRED =  730;
	public static final int CANT_BAS_CONSTR =  731;
	public static final int NOT_CA_CERT =  732;
	
	public static final int CANT_SIGN =  750;
	public static final int CANT_ENCRYPT =  751;
	public static final int CANT_DECRYPT =  752;
	public static final int CANT_VERIFY =  753;
	public static final int CANT_STAMP =  754;
	
	public static final int CANT_ISSUE_PKCS10 =  1001;
	public static final int CANT_WRITE_PKCS10 =  1002;
	
	public static final int CANT_READ_PKCS12 =  1201;
	public static final int CANT_WRITE_PKCS12 =  1202;
	public static final int CANT_FIND_PRIVATE_KEY =  1203;

	/**
	 * Keyed by boxed Integer; lookups with a new Integer work because Integer equality compares
	 * values.
	 */
	private static Map texts = new HashMap();
	/**
	 * Prefix that selects which stack frames formatException keeps.
	 */
	static final String packageName = "cz.i.rep";

	static {
		texts.put(new Integer(CANT_READ_JKS), "Can't read key store");
		texts.put(new Integer(CANT_WRITE_JKS), "Can't write key store");
		texts.put(new Integer(CANT_GEN_KEY), "Can't generate key pair");
		texts.put(new Integer(CANT_PARSE_CERT), "Can't parse certifacate");
		texts.put(new Integer(CANT_READ_EXTENSION_FILE),
			"Can't read a property file with extension names");
		texts.put(new Integer(CANT_ENCRYPT_PASS), "Can't encrypt a password.");
		texts.put(new Integer(CANT_DECRYPT_PASS), "Can't decrypt a password.");

		texts.put(new Integer(CANT_FIND_CRL), "Can't find the valid CRL");
		texts.put(new Integer(CERT_IS_REVOKED), "The certificate is revoked");

		texts.put(new Integer(CANT_CREATE_MIME), "Cannot create a mime message with the parcel");
		
		texts.put(new Integer(CANT_WRONG_MIME), "Cannot read a mime message with the parcel");

		texts.put(new Integer(CANT_READ_LDAP), "Cannot obtain a certificate from LDAP");
		
		texts.put(new Integer(INV_CERT_NUMBER), "Wrong certificate number suplied");
		texts.put(new Integer(CANT_WRITE_CERT), "Can't write the certificate into a file");
		texts.put(new Integer(CANT_FIND_CERT), "Can't find the certificate");
		texts.put(new Integer(CANT_BUILD_CHAIN), "Can't build the certificate chain");
		texts.put(new Integer(CERT_EXPIRED), "The certificate is expired or not valid now");
		texts.put(new Integer(CANT_BAS_CONSTR), "Can't find basic constraints in the certificate");
		texts.put(new Integer(NOT_CA_CERT), "The certificate is not a certificate CA");
		
		texts.put(new Integer(CANT_SIGN), "Can't sign data");
		texts.put(new Integer(CANT_ENCRYPT), "Can't encrypt data");
		texts.put(new Integer(CANT_DECRYPT), "Can't decrypt data");
		texts.put(new Integer(CANT_VERIFY), "Can't verify data");
		texts.put(new Integer(CANT_STAMP), "Can't stamp data");
		
		texts.put(new Integer(CANT_ISSUE_PKCS10), "Can't issue PKCS#10 request");
		texts.put(new Integer(CANT_WRITE_PKCS10), "Can't write PKCS#10 request");
		
		texts.put(new Integer(CANT_READ_PKCS12), "Can't read PKCS#12");
		texts.put(new Integer(CANT_WRITE_PKCS12), "Can't write PKCS#12");
		texts.put(new Integer(CANT_FIND_PRIVATE_KEY), "Can't find private key in PKCS#12");
	}

	/**
	 * The cause is attached, so formatException can reach it through getCause.
	 */
	public CryptoIIException(int code, Throwable e) {
		// An unknown code gives the text "null"; for example, code 999 produces "null: " plus the
		// cause's message, which is itself "null" when the cause has none.
		super(texts.get(new Integer(code)) + ": " + e.getMessage(), e);
	}

	/**
	 * No cause is attached here, so formatException stops after this exception.
	 */
	public CryptoIIException(int code, String message) {
		super(texts.get(new Integer(code)) + ": " + message);
	}
	
	/**
	 * Passing null throws NullPointerException at the first toString.
	 */
	public static String formatException(Throwable e, String separator) {
		StringBuffer result = new StringBuffer();

		Throwable nextException;
		Throwable exception = e;
		// Each exception in the chain adds its toString, "(", the separator, every kept frame
		// indented two spaces and followed by the separator, then ")|". For example, with
		// separator "\n" and one kept frame it adds "X: msg(\n  frame\n)|".
		do {
			result.append(exception.toString());
			result.append("(");
			result.append(separator);
			nextException = exception;

			StackTraceElement[] stack = nextException.getStackTrace();
			for(int i = 0; i < stack.length; i++) {
				if(stack[i].getClassName().startsWith(CryptoIIException.packageName)) {
					result.append("  ");
					result.append(stack[i].toString());
					result.append(separator);
				}
			}
			result.append(")|");
		} while((exception = exception.getCause()) != null);

		return result.toString();
	}
}
