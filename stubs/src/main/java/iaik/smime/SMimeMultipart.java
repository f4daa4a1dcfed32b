/*
 * Stand-in for the IAIK S/MIME library: only what cryptoII calls, on javax.mail.
 */
package iaik.smime;

import javax.mail.internet.MimeMultipart;

/**
 * A multipart/mixed content of an S/MIME message.
 */
public class SMimeMultipart extends MimeMultipart {
}
