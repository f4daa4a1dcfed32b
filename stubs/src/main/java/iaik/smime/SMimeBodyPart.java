/*
 * Stand-in for the IAIK S/MIME library: only what cryptoII calls, on javax.mail.
 */
package iaik.smime;

import javax.mail.internet.MimeBodyPart;

/**
 * A body part of an S/MIME message.
 */
public class SMimeBodyPart extends MimeBodyPart {
}
