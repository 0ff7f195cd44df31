package jp.welmerex.sdk;

import android.os.Bundle;

/**
 * PetitLyricsのAPIアクセスを行う第1層のクライアント
 */
public interface SpRestClient {

	/**
	 * 処理をキャンセルします。
	 */
	public void cancel();

	/**
	 * 非同期でAPIへ接続するタスクを実行します。
	 *
	 * @param params   クライアントのパラメータ
	 * @param listener 結果を受け取るリスナー
	 */
	public void execute(Bundle params, SpRestListener listener);

}
