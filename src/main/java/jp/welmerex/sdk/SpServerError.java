package jp.welmerex.sdk;

/**
 * SyncPowerサーバーエラークラスです。
 *
 * <p>
 * Javadocではコード定数の説明のみ行います。
 * </p>
 */
public class SpServerError extends SpError {

	private static final long serialVersionUID = -7128865138151558879L;
	/**
	 * Server error codes share the 0x2_0000 prefix, so LICENSE is 131073 and each following
	 * constant adds one; keep new codes in this block and unique.
	 */
	public static final int LICENSE = 0x2_0001;
    public static final int PARAMETERS = 0x2_0002;
    public static final int DATABASE = 0x2_0003;
    public static final int MAINTENANCE = 0x2_0004;
    public static final int DUPLICATE = 0x2_0005;
    public static final int ALREADY_EXISTS = 0x2_0006;


    /**
     * コンストラクタです。
     */
    public SpServerError() {
        // Every constructor only forwards to SpError, so the code, message and cause are stored
        // and read there, not in this class.
        super();
    }


    /**
     * コンストラクタです。
     *
     * @param message
     *          エラーメッセージ
     */
    public SpServerError(String message) {
        super(message);
    }


    /**
     * コンストラクタです。
     *
     * @param cause
     *          発生させた例外
     */
    public SpServerError(Throwable cause) {
        super(cause);
    }


    /**
     * コンストラクタです。
     *
     * @param code
     *          エラーコード
     */
    public SpServerError(int code) {
        super(code);
    }


    /**
     * コンストラクタです。
     *
     * @param message
     *          エラーメッセージ
     * @param code
     *          エラーコード
     */
    public SpServerError(String message, int code) {
        super(message, code);
    }


    /**
     * コンストラクタです。
     *
     * @param cause
     *          発生させた例外
     * @param code
     *          エラーコード
     */
    public SpServerError(Throwable cause, int code) {
        super(cause, code);
    }


    /**
     * コンストラクタです。
     *
     * @param message
     *          エラーメッセージ
     * @param cause
     *          発生させた例外
     */
    public SpServerError(String message, Throwable cause) {
        super(message, cause);
    }


    /**
     * コンストラクタです。
     *
     * @param message
     *          エラーメッセージ
     * @param cause
     *          発生させた例外
     * @param code
     *          エラーコード
     */
    public SpServerError(String message, Throwable cause, int code) {
        super(message, cause, code);
    }

}
