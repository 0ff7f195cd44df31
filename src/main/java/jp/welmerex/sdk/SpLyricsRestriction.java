package jp.welmerex.sdk;

/**
 * Maps the server's restriction codes "0", "1" and "2" to constants; getInstance falls back to
 * NONE for any other or null code, so unknown values read as unrestricted.
 */
public enum SpLyricsRestriction {

	/**
	 * 制限なし
	 */
	NONE("0"),

	/**
	 * 著作権上の制限あり
	 */
	COPYRIGHT("1"),

	NOT_CLEAN("2");

	private String mCode;

	private SpLyricsRestriction(String code) {
		mCode = code;
	}

	static SpLyricsRestriction getInstance(String code) {
		if ("0".equals(code)) {
			return NONE;
		} else if ("1".equals(code)) {
			return COPYRIGHT;
		} else if ("2".equals(code)) {
			return NOT_CLEAN;
		} else {
			return NONE;
		}
	}

	String getCode() {
		return mCode;
	}

}
