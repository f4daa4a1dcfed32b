/*
 * Stand-in for the IAIK JCE provider: only what cryptoII calls.
 */
package iaik.security.spec;

import javax.crypto.spec.PBEParameterSpec;

/**
 * The salt and iteration count of password based encryption.
 */
public class IaikPBEParameterSpec extends PBEParameterSpec {

	public IaikPBEParameterSpec(byte[] salt, int iterationCount) {
		super(salt, iterationCount);
	}
}
