/*
 * Base for REST clients: execute stamps app and device identity into the parameter bundle, cancels
 * any running request and starts an AsyncTask that posts to the base URL plus the request's path.
 * The background step fetches XML, lets the subclass's parser extract the status and result, and
 * turns a non-success status into a server error; the UI-thread step then makes one listener
 * callback. Setters store identity fields with null turned into an empty string, and changing the
 * application id drops the cached base URL so it is rebuilt.
 */
package jp.welmerex.sdk;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

abstract class SpRestAbstractClient implements SpRestClient {

	private static final String DOMAIN = "petitlyrics.com";
	private static final String SCHEME = "https";

	/**
	 * System property that, when set, replaces the service's base URL (it must end in "/").
	 */
	static final String BASE_URL_PROPERTY = "jp.welmerex.sdk.baseUrl";

	// 正常ステータス
	private static final String SERVER_NO_ERROR = "000";

	// 入力エラーステータス
	private static final String SERVER_PARAM_ERROR = "001";

	// ライセンスエラーステータス
	private static final String SERVER_LICENSE_ERROR = "003";

	// DBエラー
	private static final String SERVER_DB_ERROR = "019";

	// メンテナンス中に返るステータス
	private static final String SERVER_MAINTENANCE_ERROR = "fff";

	/**
	 * Statuses "110" and "112" also end as failures, each with its own error code.
	 */
	private static final String SERVER_DUPLICATE_ERROR = "110";

	private static final String SERVER_ALREADY_EXISTS_ERROR = "112";

	// メンバー変数
	private String mUserId = "";

	private String mCarrierCode = "";

	private String mApplicationId = "";

	private String mPackageName = "";

	private String mApplicationName = "";

	private String mVersionName = "";

	private String mVersionCode = "";

	private boolean mUseTestServer = false;

	/**
	 * Reused buffer for the base URL; its length is reset to zero before each build.
	 */
	private StringBuilder mBaseUrlBuilder = new StringBuilder();

	/**
	 * Cached result of getBaseUrl; null until first built and cleared again by setApplicationId.
	 */
	private String mBaseUrl;

	/**
	 * The newest task; execute cancels the previous one before replacing it, so only the newest
	 * task reports a result to its listener.
	 */
	private RestTask mTask;

	/**
	 * Called once per task, so each request parses with a fresh parser whose getResult becomes the
	 * object passed to onCompleted.
	 */
	protected abstract SpRestParser newParser();

	/**
	 * Supplies the endpoint path and HTTP method read by every task.
	 */
	protected abstract SpRestRequest getRequest();

	/**
	 * REST APIの成否判定
	 *
	 * @param status RESP要素のstatus属性
	 * @throws SpServerError サーバーエラーの場合
	 */
	private static synchronized void checkServerResponse(String status) throws SpServerError {
		String msg = null;
		// Stays -1 for unrecognised codes, so those server errors carry no specific code.
		int error = -1;
		boolean success = false;

		// The status must hold at least 8 characters; characters 5 to 7 are the result code, so
		// "abcde001" yields "001", a parameter error with code 131074. A null, empty or shorter
		// status is reported as unexpected.
		if (!SpUtils.isEmptyString(status) && status.length() >= 8) {
			final String code = status.substring(5, 8);
			if (SERVER_NO_ERROR.equals(code)) {
				success = true;
			} else if (SERVER_PARAM_ERROR.equals(code)) {
				msg = "Check your parameters.";
				error = 131074;
			} else if (SERVER_LICENSE_ERROR.equals(code)) {
				msg = "Check your AppCode in the AndroidManifest.xml or you have requested unauthorized service.";
				error = 131073;
			} else if (SERVER_DB_ERROR.equals(code)) {
				msg = "Your request resulted in database error.";
				error = 131075;
			} else if (SERVER_MAINTENANCE_ERROR.equals(code)) {
				msg = "WelmeRex server has been under maintenance.";
				error = 131076;
			} else if (SERVER_DUPLICATE_ERROR.equals(code)) {
				msg = "The request you sent has been accepted.";
				error = 131077;
			} else if (SERVER_ALREADY_EXISTS_ERROR.equals(code)) {
				msg = "The lyrics you requested already exists.";
				error = 131078;
			} else {
				msg = "WelmeRex returned unexpected status.";
			}
		} else {
			msg = "WelmeRex returned unexpected status.";
		}

		if (!success) {
			throw new SpServerError(msg, error);
		}
	}

	private String getApplicationId() {
		return mApplicationId;
	}

	private String getApplicationName() {
		return mApplicationName;
	}

	private String getCarrierCode() {
		return mCarrierCode;
	}

	private String getPackageName() {
		return mPackageName;
	}

	private String getUserId() {
		return mUserId;
	}

	private String getVersionCode() {
		return mVersionCode;
	}

	private String getVersionName() {
		return mVersionName;
	}

	@Override
	public void cancel() {
		if (mTask != null) {
			// Only pending or running tasks are cancelled; with cancel(true) AsyncTask calls
			// onCancelled instead of onPostExecute, so the listener gets onCancelled rather than a
			// result.
			switch (mTask.getStatus()) {
				case PENDING:
				case RUNNING:
					mTask.cancel(true);
					break;

				default:
					break;
			}
			// Cleared in every case, so a second cancel does nothing until the next execute.
			mTask = null;
		}
	}

	@Override
	public void execute(Bundle param, SpRestListener listener) {
		if (param == null) {
			param = new Bundle();
		}

		// These keys are written into the caller's bundle after its own values, so caller entries
		// with the same names are replaced.
		param.putString("clientAppId", getApplicationId());
		param.putString("userId", getUserId());
		param.putString("terminalType", getCarrierCode());
		param.putString("pkgName", getPackageName());
		param.putString("verName", getVersionName());
		param.putString("verCode", getVersionCode());
		param.putString("appName", getApplicationName());
		param.putString("sdkVer", SpSdk.version);

		// A still pending or running earlier request is stopped before the new task is created and
		// started.
		cancel();
		mTask = new RestTask(param, listener);
		mTask.execute();
	}

	/**
	 * Resolves in order: the system property, the cached URL, then a newly built one made of the
	 * https scheme, a host of the two-letter prefix, a dot and the domain, and a trailing slash.
	 * For an id beginning "ab" the host starts "ab.", or "ab.t." in test mode.
	 */
	String getBaseUrl() {
		final String baseUrl = System.getProperty(BASE_URL_PROPERTY);
		if (!SpUtils.isEmptyString(baseUrl)) {
			return baseUrl;
		}

		if (!SpUtils.isEmptyString(mBaseUrl)) {
			return mBaseUrl;
		}

		// アプリケーションIDの先頭2文字をサブドメインに使う
		String lc2 = "ea";
		// An id shorter than two characters throws here and keeps the default "ea"; the finally
		// check also forces "ea" if the prefix is empty or not two characters.
		try {
			lc2 = getApplicationId().substring(0, 2);
		} catch (IndexOutOfBoundsException e) {
			; // Ignore
		} catch (NullPointerException e) {
			; // Ignore
		} finally {
			if (TextUtils.isEmpty(lc2) || lc2.length() != 2) {
				lc2 = "ea";
			}
		}

		// The test flag is read only while building, and the result is cached, so changing test
		// mode later has no effect on the URL until the application id is set again.
		if (useTestServer()) {
			lc2 = lc2 + ".t";
		}

		mBaseUrlBuilder.setLength(0);
		return (mBaseUrl = mBaseUrlBuilder.append(SCHEME).append("://").append(lc2).append(".").append(DOMAIN)
				.append("/").toString());
	}

	void setApplicationId(String applicationId) {
		mApplicationId = (applicationId == null) ? "" : applicationId;
		// Dropping the cache makes the next getBaseUrl rebuild the host from the new id.
		mBaseUrl = null;
	}

	void setApplicationName(String applicationName) {
		mApplicationName = (applicationName == null) ? "" : applicationName;
	}

	void setCarrierCode(String carrierCode) {
		mCarrierCode = (carrierCode == null) ? "" : carrierCode;
	}

	void setPackageName(String packageName) {
		mPackageName = (packageName == null) ? "" : packageName;
	}

	void setUseTestServer(boolean useTestServer) {
		mUseTestServer = useTestServer;
	}

	void setUserId(String userId) {
		mUserId = (userId == null) ? "" : userId;
	}

	void setVersionCode(String versionCode) {
		mVersionCode = (versionCode == null) ? "" : versionCode;
	}

	void setVersionName(String versionName) {
		mVersionName = (versionName == null) ? "" : versionName;
	}

	boolean useTestServer() {
		return mUseTestServer;
	}

	/**
	 * The URL, method and parser are fixed when the task is constructed inside execute, so setter
	 * calls made afterwards only affect the next execute.
	 */
	private class RestTask extends AsyncTask<Void, Void, Object> {

		final SpHttpClient mClient = new SpHttpClient();
		final SpRestParser mParser = SpRestAbstractClient.this.newParser();
		final String mUrl = getBaseUrl() + getRequest().getPath();
		final SpHttpMethod mMethod = getRequest().getMethod();
		final Bundle mParams;
		final SpRestListener mListener;

		SpError mError;

		RestTask(Bundle params, SpRestListener listener) {
			mParams = params;
			mListener = listener;

			SpLog.i(SpSdk.LOG_TAG, "** Client Properties");
			SpLog.i(SpSdk.LOG_TAG, "Use Test Server: " + SpRestAbstractClient.this.useTestServer());
			SpLog.i(SpSdk.LOG_TAG, "Synthesized URL: " + mUrl);
			SpLog.i(SpSdk.LOG_TAG, "Method: " + mMethod);
			SpLog.i(SpSdk.LOG_TAG, "Params: " + mParams);
		}

		@Override
		protected Object doInBackground(Void... params) {
			// obj stays null if any step throws; the caught error is stored for onPostExecute
			// instead of being thrown across threads.
			Object obj = null;
			try {
				String xml = mClient.execute(mMethod, mUrl, mParams);
				mParser.parse(xml);
				String status = mParser.getStatus();
				SpLog.i(SpSdk.LOG_TAG, "Status: " + status);
				// Checked before getResult, so a failure status never reaches onCompleted.
				SpRestAbstractClient.checkServerResponse(status);
				obj = mParser.getResult();
			} catch (SpNetworkError e) {
				SpLog.w(SpSdk.LOG_TAG, e);
				mError = e;
			} catch (SpDataError e) {
				SpLog.w(SpSdk.LOG_TAG, e);
				mError = e;
			} catch (SpServerError e) {
				SpLog.w(SpSdk.LOG_TAG, e);
				mError = e;
			}
			return obj;
		}

		@Override
		protected void onCancelled() {
			// Runs on the UI thread after a cancel; it also cancels the HTTP client and then
			// notifies the listener.
			mClient.cancel();

			if (mListener != null) {
				mListener.onCancelled();
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			if (mListener == null) {
				return;
			}

			// Only three error types are ever stored, so one matching error callback fires;
			// otherwise onCompleted receives the parser's result, which may be null.
			if (mError != null) {
				if (mError instanceof SpNetworkError) {
					mListener.onNetworkError((SpNetworkError) mError);
				} else if (mError instanceof SpDataError) {
					mListener.onDataError((SpDataError) mError);
				} else if (mError instanceof SpServerError) {
					mListener.onServerError((SpServerError) mError);
				}
			} else {
				mListener.onCompleted(result);
			}
		}

		@Override
		protected void onPreExecute() {
		}

	}

}
