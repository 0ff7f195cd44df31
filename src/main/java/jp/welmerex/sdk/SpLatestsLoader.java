/*
 * Song list loader that differs only in asking for the LATESTS request.
 */
package jp.welmerex.sdk;

/**
 * 最新曲リストAPIクライアント。
 */
final class SpLatestsLoader extends SpSongListLoader
{
	@Override
	protected SpRestRequest getRequest()
	{
		return SpRestRequest.LATESTS;
	}
}
