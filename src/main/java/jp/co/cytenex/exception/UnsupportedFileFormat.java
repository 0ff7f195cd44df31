/*
 * IOException subtype for an unsupported file format, carrying the caller's message unchanged.
 */
package jp.co.cytenex.exception;

import java.io.IOException;

public class UnsupportedFileFormat extends IOException {
	private static final long serialVersionUID = 5169760697246176053L;

	public UnsupportedFileFormat(String message) {
		super(message);
	}
}
