/*
 * Shows the store's login page in a WebView and returns the result to the caller. onCreate shows
 * an empty white screen and starts the default login, which fetches the login and success URLs
 * from the shared store client, sets up the WebView, clears cookies and loads the login page. When
 * a loaded page matches the success URL or carries the finish markers, the client saves the
 * WebView's cookies and the activity finishes with OK only if the client then reports a logged-in
 * state, otherwise CANCELED. HTTP auth and SSL error callbacks are passed to the store client.
 */
package com.valrovex.musicplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.valrovex.musicplayer.store.DiscasClient;

import jp.co.cytenex.backport.app.ThemableAlertDialog;
import jp.co.cytenex.traxcore.MediaMonkey;

@SuppressLint("SetJavaScriptEnabled")
public class TangoLoginActivity extends Activity
{
	private static final String TAG = TangoLoginActivity.class.getSimpleName();

	private ThemableAlertDialog mMusicoSelectionDialog;
	private ThemableAlertDialog mClientSelectionDialog;

	private DiscasClient mStoreClient;

	private WebView wv;

	private void exit()
	{
		setResult(RESULT_CANCELED);
		finish();
	}

	@SuppressWarnings("deprecation")
	private void showLoginPage(final DiscasClient.StoreType storeType, final DiscasClient.LoginType loginType)
	{
		// Same shared instance as the application returns, so saved cookies are visible to the
		// rest of the app.
		mStoreClient = (DiscasClient) MediaMonkey.getStoreClient( this );

		final String loginOk = mStoreClient.getLoginSuccessUrl(storeType, loginType);
		final String loginUrl = mStoreClient.getLoginUrl(storeType, loginType);
		final WebView view = new WebView( this );
		view.setScrollBarStyle( View.SCROLLBARS_INSIDE_OVERLAY );
		view.getSettings().setJavaScriptEnabled( true );

		view.requestFocus( View.FOCUS_DOWN );

		view.setWebViewClient( new WebViewClient()
		{

			@Override
			public void onPageFinished(WebView view, String url)
			{
				// Success is either the configured success URL at the end of the address, or a URL
				// containing all three finish markers.
				if (url.endsWith(loginOk) ||
						(url.contains("login_finish") && url.contains("check_sum") && url.contains("login_no"))) {
					mStoreClient.saveCookieFromWebView();
					// Finishes even when no session resulted, reporting CANCELED in that case.
					setResult(mStoreClient.isLoggedIn() ? RESULT_OK : RESULT_CANCELED);
					finish();
				}
			}

			@Override
			public void onReceivedHttpAuthRequest( WebView view,
					HttpAuthHandler handler,
					String host,
					String realm )
			{
				// The store client decides whether to proceed with credentials or cancel.
				mStoreClient.handleHttpAuthRequest(handler, host, realm);
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
			{
				mStoreClient.handleSslError(handler, error);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// ID setting links are handed to an external app
				if (url.startsWith("control-auoneidsetting"))
				{
					try
					{
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
						startActivity(intent);
						return true;
					}
					catch ( Exception e )
					{
 						// If no app can open the link, the WebView falls back to its default
 						// handling.
 						return super.shouldOverrideUrlLoading( view, url );
					}


				}
				return super.shouldOverrideUrlLoading( view, url );
			}
		} );

		// Replaces the white frame set in onCreate.
		setContentView(view);

		// Cleared before loading so an old session cannot satisfy the success check.
		CookieManager.getInstance().removeAllCookie();
		view.loadUrl(loginUrl);
		wv = view;

	}

	private void startLogin(final DiscasClient.StoreType storeType, final DiscasClient.LoginType loginType)
	{
		showLoginPage(storeType, loginType);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate( savedInstanceState );

		FrameLayout frameLayout = new FrameLayout(this);
		frameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		frameLayout.setBackgroundColor(0xFFFFFFFF);

		setContentView(frameLayout);

		LayoutInflater inflater = getLayoutInflater();
		inflater.inflate(R.layout.dialog_select_client, null);

		startLogin( DiscasClient.StoreType.MUSICO, DiscasClient.LoginType.DEFAULT_LOGIN );
	}

}
