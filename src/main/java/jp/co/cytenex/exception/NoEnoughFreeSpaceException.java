/*
 * IOException subtype signalling too little free space, carrying the caller's message unchanged.
 */
package jp.co.cytenex.exception;

import java.io.IOException;

public class NoEnoughFreeSpaceException extends IOException {
	private static final long serialVersionUID = 4916810415421147813L;

	public NoEnoughFreeSpaceException(String message) {
		super(message);
	}
}
