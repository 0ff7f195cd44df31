package jp.welmerex.sdk;

/**
 * SpLyricsのデコーダー
 */
final class SpLyricsDecoder {

	private SpLyricsDecoder() {
	}

	/**
	 * BASE64エンコードされたデータをデコードし、SpLyricsを生成します。
	 *
	 * @param type    歌詞のタイプ
	 * @param encoded BASE64エンコードされたデータ
	 * @return SpLyrics
	 * @throws SpDataError データの形式が正しくない場合
	 */
	public static SpLyrics decode(SpLyricsType type, String encoded) throws SpDataError {
		// The Base64 text is decoded with flag 0 and then handed to the byte overload, so both
		// paths share the same per-type dispatch.
		return decode(type, SpBase64.decode(encoded, 0));
	}

	/**
	 * デコードされたデータから、SpLyricsを生成します。
	 *
	 * @param type 歌詞のタイプ
	 * @param data デコードされたデータ
	 * @return SpLyrics
	 * @throws SpDataError データの形式が正しくない場合
	 */
	public static SpLyrics decode(SpLyricsType type, byte[] data) throws SpDataError {
		// Each supported type has its own decoder. UNDEFINED, or any type with no case here, is
		// rejected with SpDataError instead of returning null.
		switch (type) {
			case TXT:
				return SpTxtDecoder.decode(data);
			case LSY:
				return SpLsyDecoder.decode(data);
			case WSY:
				return SpWsyDecoder.decode(data);
			case UNDEFINED:
			default:
				throw new SpDataError("Unsupported lyircs type: " + type);
		}
	}

}
