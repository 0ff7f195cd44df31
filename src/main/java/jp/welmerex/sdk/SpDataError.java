package jp.welmerex.sdk;

/**
 * データエラーを示す {@link SpError } サブクラス。
 */
public class SpDataError extends SpError
{
	/** データ内容が存在しません。 */
	public static final int EMPTY = 196609;

	/** サーバから正しくないデータが返されました。 */
	public static final int INVALID = 196610;

	/** 歌詞情報が正常に取得されませんでした。 */
	public static final int INVALID_LYRICS = 196611;

	/**
	 * Error codes for data errors fall in the 196609 to 196611 range, kept apart from the network
	 * codes used by SpHttpClient.
	 */
	private static final long serialVersionUID = 6591100956008614522L;

	/**
	 * 新しい {@link SpDataError } のインスタンスを構築します。
	 */
	public SpDataError()
	{
		super();
	}

	/**
	 * 指定されたエラー理由を持つ新しい {@link SpDataError } のインスタンスを構築します。
	 *
	 * @param message 文字列形式のエラー理由。
	 */
	public SpDataError(String message)
	{
		super(message);
	}

	/**
	 * 指定されたエラー理由およびエラー理由コードを持つ新しい {@link SpDataError } のインスタンスを構築します。
	 *
	 * @param message 文字列形式のエラー理由。
	 * @param code エラー理由コード。
	 */
	public SpDataError(String message, int code)
	{
		super(message, code);
	}

	/**
	 * 指定されたエラー理由と原因の例外を持つ新しい {@link SpDataError } のインスタンスを構築します。
	 *
	 * @param message 文字列形式のエラー理由。
	 * @param cause 原因の例外。
	 */
	public SpDataError(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * 指定されたエラー理由、原因の例外、エラー理由コードを持つ新しい {@link SpDataError } のインスタンスを構築します。
	 *
	 * @param message 文字列形式のエラー理由。
	 * @param cause 原因の例外。
	 * @param code エラー理由コード。
	 */
	public SpDataError(String message, Throwable cause, int code)
	{
		super(message, cause, code);
	}

	/**
	 * 指定された原因の例外を持つ新しい {@link SpDataError } のインスタンスを構築します。
	 *
	 * @param cause 原因の例外。
	 */
	public SpDataError(Throwable cause)
	{
		super(cause);
	}

	/**
	 * 指定された原因の例外およびエラー理由コードを持つ新しい {@link SpDataError } のインスタンスを構築します。
	 *
	 * @param cause 原因の例外。
	 * @param code エラー理由コード。
	 */
	public SpDataError(Throwable cause, int code)
	{
		super(cause, code);
	}

	/**
	 * 指定されたエラー理由コードを持つ新しい {@link SpDataError } のインスタンスを構築します。
	 * @param code エラー理由コード。
	 */
	public SpDataError(int code)
	{
		super(code);
	}
}
