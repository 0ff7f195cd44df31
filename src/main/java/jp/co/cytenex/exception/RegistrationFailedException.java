/*
 * Checked exception for failed device registration; both constructors use the same fixed message,
 * and one also records the cause.
 */
package jp.co.cytenex.exception;

public class RegistrationFailedException extends Exception {
	private static final long serialVersionUID = -2594465863303345811L;

	public RegistrationFailedException() {
		super("Device registration failed");
	}

	public RegistrationFailedException(Throwable cause) {
		super("Device registration failed", cause);
	}
}
