/*
 * Stand-in for the IAIK utilities: only what cryptoII calls, the encoding done by BouncyCastle.
 */
package iaik.utils;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.bouncycastle.util.encoders.Base64;

/**
 * Writes what it is given Base64 encoded, in lines of 64 characters broken by CRLF. The
 * encoding is written out, padded, when the stream is flushed or closed.
 */
public class Base64OutputStream extends FilterOutputStream {

	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

	public Base64OutputStream(OutputStream out) {
		super(out);
	}

	public void write(int b) {
		pending.write(b);
	}

	public void write(byte[] b, int off, int len) {
		pending.write(b, off, len);
	}

	public void flush() throws IOException {
		if (pending.size() > 0) {
			byte[] encoded = Base64.encode(pending.toByteArray());
			pending.reset();
			for (int i = 0; i < encoded.length; i += 64) {
				if (i > 0) {
					out.write('\r');
					out.write('\n');
				}
				out.write(encoded, i, Math.min(64, encoded.length - i));
			}
		}
		out.flush();
	}
}
