/*
 * Holds a whole payload in a byte array so that a JavaBeans Activation DataSource can give out
 * fresh readers over it any number of times. The stream constructor drains its input at
 * construction, and the array constructor keeps a reference to the given array.
 */
package cz.i.rep.cryptoII;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

public class ByteDataSource implements DataSource {

	String name = null;
	String contentType = null;
	byte[] array = null;
	
	public ByteDataSource(InputStream is, String name, String contentType)
		throws IOException {
		
		this.name = name;
		this.contentType = contentType;
		
		ByteArrayOutputStream baOS = new ByteArrayOutputStream();
		int ch;
		// Reads one byte at a time until -1 and never closes the stream, so the caller still owns
		// it.
		while ((ch = is.read()) != -1) {
			baOS.write(ch);
		}
		array = baOS.toByteArray();
	}
	
	public ByteDataSource(byte[] bytes, String name, String contentType) {
		this.array = bytes;
		this.name = name;
		this.contentType = contentType;
	}
	
	public InputStream getInputStream() throws IOException {
		// Each call returns a new stream that starts at the first byte, so readers never share a
		// position.
		return new ByteArrayInputStream(array);
	}
	
	public OutputStream getOutputStream() throws IOException {
		return null;
	}
	
	public String getName() {
		return name;
	}
	
	public String getContentType() {
		return contentType;
	}
}
