package jp.welmerex.sdk;

import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * 歌詞を楽曲情報と共に取得するClient
 */
final class SpLyricsLoader extends SpSongListLoader {

	private static final String KEY_COPYRIGHT_LOG_FLAG = "logFlag";

	private final WeakReference<SpLyricsView> mViewRef;

	/**
	 * コンストラクタ
	 *
	 * @param view 歌詞を表示するView
	 */
	SpLyricsLoader(SpLyricsView view) {
		mViewRef = new WeakReference<>(view);
	}

	@Override
	public void execute(Bundle param, final SpRestListener listener) {
		if (param == null) {
			param = new Bundle();
		}

		// Written after the null check, so any value the caller put under this key is replaced and
		// the request always sends "0".
		param.putString(KEY_COPYRIGHT_LOG_FLAG, "0");

		super.execute(param, new SpRestListener() {
			@Override
			public void onCancelled() {
				if (listener != null) {
					listener.onCancelled();
				}
			}

			@Override
			public void onCompleted(Object obj) {
				SpSongList list = (SpSongList) obj;
				// On an empty list the view is left untouched, but the caller's listener is still
				// notified below.
				if (list.size() > 0) {
					SpSong song = list.get(0);
					// 歌詞が取得できていて、Viewが生存している場合には、Songを投げる
					if (song.getLyrics() != null && mViewRef != null) {
						SpLyricsView view = mViewRef.get();
						if (view != null) {
							view.setSong(song);
						}
					}
				}

				if (listener != null) {
					listener.onCompleted(obj);
				}
			}

			@Override
			public void onDataError(SpDataError error) {
				if (listener != null) {
					listener.onDataError(error);
				}
			}

			@Override
			public void onNetworkError(SpNetworkError error) {
				if (listener != null) {
					listener.onNetworkError(error);
				}
			}

			@Override
			public void onServerError(SpServerError error) {
				if (listener != null) {
					listener.onServerError(error);
				}
			}
		});
	}

	@Override
	protected SpRestRequest getRequest() {
		return SpRestRequest.LYRICS;
	}

}
