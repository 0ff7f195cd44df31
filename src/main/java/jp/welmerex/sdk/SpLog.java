package jp.welmerex.sdk;

/**
 * ログ出力用のスタティックなクラス。いずれのメソッドも何も出力しない。
 */
final class SpLog
{
	/**
	 * インスタンスを構築できないようにするためのプライベートコンストラクタ。
	 */
	private SpLog()
	{
	}

	/**
	 * デバッグログ用（何もしない）。
	 *
	 * @param tag ログのタグ
	 * @param message メッセージ
	 */
	public static void d(String tag, String message)
	{
	}

	/**
	 * 例外付きデバッグログ用（何もしない）。
	 *
	 * @param tag ログのタグ
	 * @param message メッセージ
	 * @param tr 例外
	 */
	public static void d(String tag, String message, Throwable tr)
	{
	}

	/**
	 * エラーログ用（何もしない）。
	 *
	 * @param tag ログのタグ
	 * @param message メッセージ
	 */
	public static void e(String tag, String message)
	{
	}

	/**
	 * 例外付きエラーログ用（何もしない）。
	 *
	 * @param tag ログのタグ
	 * @param message メッセージ
	 * @param tr 例外
	 */
	public static void e(String tag, String message, Throwable tr)
	{
	}

	/**
	 * 情報ログ用（何もしない）。
	 *
	 * @param tag ログのタグ
	 * @param message メッセージ
	 */
	public static void i(String tag, String message)
	{
	}

	/**
	 * 例外付き情報ログ用（何もしない）。
	 *
	 * @param tag ログのタグ
	 * @param message メッセージ
	 * @param tr 例外
	 */
	public static void i(String tag, String message, Throwable tr)
	{
	}

	/**
	 * バーボーズログ用（何もしない）。
	 *
	 * @param tag ログのタグ
	 * @param message メッセージ
	 */
	public static void v(String tag, String message)
	{
	}

	/**
	 * 例外付きバーボーズログ用（何もしない）。
	 *
	 * @param tag ログのタグ
	 * @param message メッセージ
	 * @param tr 例外
	 */
	public static void v(String tag, String message, Throwable tr)
	{
	}

	/**
	 * 警告ログ用（何もしない）。
	 *
	 * @param tag ログのタグ
	 * @param message メッセージ
	 */
	public static void w(String tag, String message)
	{
	}

	/**
	 * 例外付き警告ログ用（何もしない）。
	 *
	 * @param tag ログのタグ
	 * @param message メッセージ
	 * @param tr 例外
	 */
	public static void w(String tag, String message, Throwable tr)
	{
	}

	/**
	 * 例外の警告ログ用（何もしない）。
	 *
	 * @param tag ログのタグ
	 * @param tr 例外
	 */
	public static void w(String tag, Throwable tr)
	{
	}
}
