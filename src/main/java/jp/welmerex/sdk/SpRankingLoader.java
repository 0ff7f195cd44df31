/*
 * Song-list loader that differs from its parent only by targeting the RANKING request.
 */
package jp.welmerex.sdk;

/**
 * ランキング一覧取得を行うClient
 */
final class SpRankingLoader extends SpSongListLoader {

	@Override
	protected SpRestRequest getRequest() {
		return SpRestRequest.RANKING;
	}

}
