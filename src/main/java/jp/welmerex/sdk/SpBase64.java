package jp.welmerex.sdk;

import android.util.Base64;

/**
 * BASE64のデコーダー
 */
final class SpBase64 {

	private SpBase64() {
	}

	/**
	 * BASE64エンコードされた文字列をデコードします。
	 *
	 * @param str   BASE64エンコードされた文字列
	 * @param flags android.util.Base64のフラグ
	 * @return デコードされたデータ
	 * @throws SpDataError BASE64として正しくない場合
	 */
	static byte[] decode(String str, int flags) throws SpDataError {
		try {
			return Base64.decode(str, flags);
		} catch (IllegalArgumentException e) {
			// Every decode failure is reported as INVALID_LYRICS, whatever the data was meant for.
			throw new SpDataError("Invalid lyrics data.", e, SpDataError.INVALID_LYRICS);
		}
	}

}
