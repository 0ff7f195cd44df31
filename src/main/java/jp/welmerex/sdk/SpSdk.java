/*
 * Holds SDK constants: the version sent with each request as sdkVer, and the log tag.
 */
package jp.welmerex.sdk;

/**
* SDKの基本設定を定義するクラス
*/
public final class SpSdk {

	private SpSdk() {}

	public static final String version = "1.3.4";

	static final boolean debug = false;

	static final String LOG_TAG = "SP_SDK";

}
