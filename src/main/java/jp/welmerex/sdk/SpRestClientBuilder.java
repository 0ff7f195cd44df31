/*
 * Builds a configured REST client: create picks the loader class for the chosen request, applies
 * any app-code or test-mode override to the app info read from the context, then copies the
 * identity fields and test flag into the client. A request and a context must both be set before
 * create, or it throws IllegalStateException. Setting a new context discards earlier overrides, so
 * setAppCode and setTestMode take effect only when called after setContext.
 */
package jp.welmerex.sdk;

import android.content.Context;

/**
 * {@link SpRestClient}を生成するクラス。<br/>
 * <pre>
 *  (例)
 *  SpRestClientBuilder builder = new SpRestClientBuilder(context, SpRestRequest.LYRICS);
 *  SpRestClient client = builder.create();
 *  client.execute(bundle, listener);
 * </pre>
 */
public final class SpRestClientBuilder {

	private SpAppInfo mAppInfo;

	private SpRestRequest mRequest;

	/**
	 * Used only for LYRICS, where the loader hands songs with lyrics to it; it may be null.
	 */
	private SpLyricsView mView;

	private String mAppCode;

	/**
	 * A separate flag lets a null app code or a false test mode still be applied on purpose.
	 */
	private boolean mShouldOverrideAppCode;

	private boolean mTestMode;

	private boolean mShouldOverrideTestMode;

	/**
	 * コンストラクタ
	 */
	public SpRestClientBuilder() {
	}

	/**
	 * コンストラクタ
	 *
	 * @param context Context
	 * @param request リクエスト
	 */
	public SpRestClientBuilder(Context context, SpRestRequest request) {
		setContext(context);
		setRequest(request);
	}

	/**
	 * SpRestClientのインスタンスの生成します。
	 *
	 * @return 設定された通信先のClient
	 */
	public SpRestClient create() {
		if (mRequest == null) {
			throw new IllegalStateException("Request is not specified");
		}
		if (mAppInfo == null) {
			throw new IllegalStateException("Context is not specified");
		}

		SpRestAbstractClient client = null;
		switch (mRequest) {
			case LYRICS:
				client = new SpLyricsLoader(mView);
				break;

			case RANKING:
				client = new SpRankingLoader();
				break;

			case LATESTS:
				client = new SpLatestsLoader();
				break;

			case PRERELEASES:
				client = new SpPrereleasesLoader();
				break;

			case WISH:
				client = new SpWishSender();
				break;

			case ARTISTS:
				// ARTISTS gets an anonymous artist-list loader that supplies its own request
				// value.
				client = new SpArtistListLoader() {
					@Override
					protected SpRestRequest getRequest() {
						return SpRestRequest.ARTISTS;
					}
				};
				break;

			default:
				client = null;
				break;
		}

		// Overrides change the builder's app info object itself, so they stay in effect for later
		// create calls until a new context is set.
		if (mShouldOverrideAppCode) {
			mAppInfo.overrideAppCode(mAppCode);
		}
		if (mShouldOverrideTestMode) {
			mAppInfo.overrideTestMode(mTestMode);
		}

		client.setApplicationId(mAppInfo.getApplicationId());
		client.setUserId(mAppInfo.getUUID());
		client.setCarrierCode(mAppInfo.getCarrierCode());
		client.setPackageName(mAppInfo.getPackageName());
		client.setVersionName(mAppInfo.getVersionName());
		client.setVersionCode(mAppInfo.getVersionCode());
		client.setApplicationName(mAppInfo.getApplicationName());
		client.setUseTestServer(mAppInfo.testModeEnabled());

		return client;
	}

	/**
	 * 設定されたAppCodeをセットします。
	 * 省略した場合、ManifestからAppCodeを取得します。
	 *
	 * @param code AppCode
	 */
	public void setAppCode(String code) {
		mAppCode = code;
		mShouldOverrideAppCode = true;
	}

	/**
	 * Contextから動作端末情報を生成してセットします。
	 * AppCodeとテストモードの上書き指定は解除されます。
	 *
	 * @param context 動作端末の設定情報
	 */
	public void setContext(Context context) {
		mAppInfo = (context == null) ? null : new SpAppInfo(context);
		// A null context clears the app info but leaves the override flags as they were.
		if (null != mAppInfo) {
			mShouldOverrideAppCode = mShouldOverrideTestMode = false;
		}
	}

	/**
	 * 歌詞を表示するViewを指定します。
	 *
	 * @param view 歌詞を表示するView
	 */
	public void setLyricsView(SpLyricsView view) {
		mView = view;
	}

	/**
	 * 生成するRequestを指定します。
	 *
	 * @param request リクエスト
	 */
	public void setRequest(SpRestRequest request) {
		mRequest = request;
	}

	/**
	 * テストモード状態をセットします。
	 *
	 * @param testModeFlag true:テストサーバー false:通常サーバー
	 */
	public void setTestMode(boolean testModeFlag) {
		mTestMode = testModeFlag;
		mShouldOverrideTestMode = true;
	}

}
