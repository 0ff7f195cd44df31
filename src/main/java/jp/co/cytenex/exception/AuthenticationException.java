/*
 * Checked exception for failed OAuth authentication, always with a fixed message.
 */
package jp.co.cytenex.exception;

public class AuthenticationException extends Exception {
	private static final long serialVersionUID = -4578833778205303763L;

	public AuthenticationException() {
		super("OAuth authentication failed");
	}
}
