/*
 * Network-failure error that carries one of three numeric codes separating I/O failures, malformed
 * URLs and bad responses; every constructor passes straight to the SpError superclass.
 */
package jp.welmerex.sdk;

/**
 * These codes share the high half 0x0001, which keeps them apart from the server-status codes
 * 131073 to 131078 (0x00020001 to 0x00020006) raised by the REST client.
 */
public class SpNetworkError extends SpError {

	/**
	 * IOException
	 */
	public static final int IO = 0x00010001;

	/**
	 * MalformedURLException
	 */
	public static final int MALFORMED_URL = 0x00010002;

	/**
	 * レスポンスエラー
	 */
	public static final int RESPONSE = 0x00010003;

	private static final long serialVersionUID = -5431869530343928172L;

	public SpNetworkError() {
		super();
	}

	public SpNetworkError(int error) {
		super(error);
	}

	public SpNetworkError(String message) {
		super(message);
	}

	public SpNetworkError(String message, int error) {
		super(message, error);
	}

	public SpNetworkError(String message, Throwable throwable) {
		super(message, throwable);
	}

	public SpNetworkError(String message, Throwable throwable, int error) {
		super(message, throwable, error);
	}

	public SpNetworkError(Throwable throwable) {
		super(throwable);
	}

	public SpNetworkError(Throwable throwable, int error) {
		super(throwable, error);
	}

}
