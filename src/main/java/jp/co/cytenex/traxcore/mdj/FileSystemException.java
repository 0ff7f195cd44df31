/*
 * IOException subtype for file system errors that carries only a message.
 */
package jp.co.cytenex.traxcore.mdj;

import java.io.IOException;

public class FileSystemException extends IOException {
	private static final long serialVersionUID = 3071417080396470953L;

	public FileSystemException(String s) {
        super(s);
    }
}
