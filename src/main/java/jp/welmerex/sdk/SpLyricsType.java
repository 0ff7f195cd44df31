/*
 * Lyrics format tags keyed by the server's string codes; getInstance maps "1", "2" and "3" to TXT,
 * LSY and WSY, and anything else, including null and "0", to UNDEFINED, which the decoder rejects.
 */
package jp.welmerex.sdk;

/**
 * 歌詞のタイプを表す
 */
public enum SpLyricsType {

	/**
	 * 未定義
	 */
	UNDEFINED("0"),

	/**
	 * 1 - プレーンテキスト(TXT)
	 */
	TXT("1"),

	/**
	 * 2 - LSY形式
	 */
	LSY("2"),

	/**
	 * 3 - WSY形式
	 */
	WSY("3");

	private String mValue;

	private SpLyricsType(String value) {
		mValue = value;
	}

	/**
	 * 文字列を渡すと、対応するインスタンスを返します。
	 *
	 * @param value タイプを表す文字列値
	 *
	 * @return 該当するものがない場合UNDEFINED
	 */
	public static SpLyricsType getInstance(String value) {
		if ("1".equals(value)) {
			return TXT;
		} else if ("2".equals(value)) {
			return LSY;
		} else if ("3".equals(value)) {
			return WSY;
		} else {
			return UNDEFINED;
		}
	}

	public String getValue() {
		return mValue;
	}

}
