/*
 * Song-list loader that differs from its parent only by targeting the PRERELEASES request.
 */
package jp.welmerex.sdk;

/**
 * 先行リリース楽曲一覧取得を行う
 */
final class SpPrereleasesLoader extends SpSongListLoader {

	@Override
	protected SpRestRequest getRequest() {
		return SpRestRequest.PRERELEASES;
	}

}
