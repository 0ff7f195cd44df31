package jp.welmerex.sdk;

/**
 * リクエストのエラーを示すクラス。
 */
public class SpError extends Exception
{
	/**
	 * Constructors without a code leave code at UNKNOWN (-1).
	 */
	private static final long serialVersionUID = -1447063197869514155L;

	/** デフォルトのエラー理由コード。 */
	public static final int UNKNOWN = -1;

	/** エラー理由コード。 */
	public int code = UNKNOWN;

	/**
	 * 新しい {@link SpError } のインスタンスを構築します。
	 */
	public SpError()
	{
		super();
	}

	/**
	 * 指定されたエラー理由を持つ新しい {@link SpError } のインスタンスを構築します。
	 *
	 * @param message 文字列形式のエラー理由。
	 */
	public SpError(String message)
	{
		this(message, UNKNOWN);
	}

	/**
	 * 指定されたエラー理由およびエラー理由コードを持つ新しい {@link SpError } のインスタンスを構築します。
	 *
	 * @param message 文字列形式のエラー理由。
	 * @param code エラー理由コード。
	 */
	public SpError(String message, int code)
	{
		super(message);
		this.code = code;
	}

	/**
	 * 指定されたエラー理由と原因の例外を持つ新しい {@link SpError } のインスタンスを構築します。
	 *
	 * @param message 文字列形式のエラー理由。
	 * @param cause 原因の例外。
	 */
	public SpError(String message, Throwable cause)
	{
		this(message, cause, UNKNOWN);
	}

	/**
	 * 指定されたエラー理由、原因の例外、エラー理由コードを持つ新しい {@link SpError } のインスタンスを構築します。
	 *
	 * @param message 文字列形式のエラー理由。
	 * @param cause 原因の例外。
	 * @param code エラー理由コード。
	 */
	public SpError(String message, Throwable cause, int code)
	{
		super(message, cause);
		this.code = code;
	}

	/**
	 * 指定された原因の例外を持つ新しい {@link SpError } のインスタンスを構築します。
	 *
	 * @param cause 原因の例外。
	 */
	public SpError(Throwable cause)
	{
		this(cause, UNKNOWN);
	}

	/**
	 * 指定された原因の例外およびエラー理由コードを持つ新しい {@link SpError } のインスタンスを構築します。
	 *
	 * @param cause 原因の例外。
	 * @param code エラー理由コード。
	 */
	public SpError(Throwable cause, int code)
	{
		super(cause);
		this.code = code;
	}

	/**
	 * 指定されたエラー理由コードを持つ新しいインスタンスを構築します。
	 * @param code エラー理由コード。
	 */
	public SpError(int code)
	{
		super();
		this.code = code;
	}

	/**
	 * 文字列形式のエラー理由を返します。
	 */
	@Override
	public String getMessage()
	{
		// The code is always appended, so a message of "x" with code 3 reads "x[3]", and a null
		// message reads "null[3]".
		return super.getMessage() + "[" + code + "]";
	}
}
