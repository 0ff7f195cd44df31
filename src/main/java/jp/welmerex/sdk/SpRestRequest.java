/*
 * Each API endpoint paired with its HTTP method and a path relative to the base URL; the client
 * appends the path to a base URL that ends in "/", so paths carry no leading slash. All six use
 * POST.
 */
package jp.welmerex.sdk;

/**
 * ServerAPIのRequestを表します。
 *
 */
public enum SpRestRequest {

	LYRICS(SpHttpMethod.POST, "api/GetPetitLyricsData.php"),

	/**
	 * ランキング取得API
	 */
	RANKING(SpHttpMethod.POST, "api/GetRankingData.php"),

	/**
	 * 最新登録歌詞の取得API
	 */
	LATESTS(SpHttpMethod.POST, "api/GetNewLyricsList.php"),

	/**
	 * 先行リリース楽曲一覧取得
	 */
	PRERELEASES(SpHttpMethod.POST, "api/GetEarlyReleaseList.php"),

	/**
	 * 歌詞リクエスト登録
	 */
	WISH(SpHttpMethod.POST, "api/InsertLyricsRequest.php"),

	/**
	 * アーティスト一覧取得
	 */
	ARTISTS(SpHttpMethod.POST, "api/GetArtistList.php"),

	;

	private SpHttpMethod mMethod;

	private String mPath;

	private SpRestRequest(SpHttpMethod method, String path) {
		mMethod = method;
		mPath = path;
	}

	SpHttpMethod getMethod() {
		return mMethod;
	}

	String getPath() {
		return mPath;
	}

}
