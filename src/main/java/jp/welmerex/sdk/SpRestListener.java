package jp.welmerex.sdk;

/**
 * Callbacks for one REST call; the client calls one of them from AsyncTask's UI-thread callbacks,
 * passing the parser's result to onCompleted.
 */
public interface SpRestListener {

	/**
	 * 接続がキャンセルされた場合。
	 */
	public void onCancelled();

	/**
	 * 接続が成功した場合。
	 *
	 * @param obj 返却データ(クラスは依存)
	 */
	public void onCompleted(Object obj);

	/**
	 * 取得したデータにエラーがあった場合に呼び出されます。
	 */
	public void onDataError(SpDataError error);

	/**
	 * 接続時、なんらかのネットワークエラーがあった場合に呼び出されます。
	 */
	public void onNetworkError(SpNetworkError error);

	/**
	 * 接続時、SPサーバーサイドで何らかのエラーが発生した場合に呼び出されます。
	 */
	public void onServerError(SpServerError error);

}
