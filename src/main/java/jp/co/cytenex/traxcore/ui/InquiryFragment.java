package jp.co.cytenex.traxcore.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import jp.co.cytenex.traxcore.Logger;

/**
 * Shows the inquiry (support contact) web page. Its address is the "inquiry_url" setting, which
 * runs point at a server on this machine.
 */
public class InquiryFragment extends Fragment {
    private final Logger log = new Logger(InquiryFragment.class.getSimpleName(), true);

    /**
     * Setting holding the address of the inquiry page.
     */
    public static final String PREF_INQUIRY_URL = "inquiry_url";
    /**
     * Used when the setting is absent.
     */
    private static final String DEFAULT_INQUIRY_URL = "http://localhost/inquiry/";

    private WebView mWebView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mWebView = new WebView(getActivity());
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Links of the page open inside this view rather than in a browser.
        mWebView.setWebViewClient(new WebViewClient());

        // Read each time the view is created, so a changed setting takes effect the next time the
        // fragment builds its view.
        final String url = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString(PREF_INQUIRY_URL, DEFAULT_INQUIRY_URL);
        log.d("Loading " + url);
        mWebView.loadUrl(url);
        return mWebView;
    }

    /**
     * Back steps through the page history first; returns false when the key is left to the
     * activity.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // mWebView is null after onDestroy, so a late key event falls through to the activity
        // instead of failing.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        // False lets the activity handle the key itself, e.g. close on back.
        return false;
    }

    /**
     * InquiryActivity calls this itself before the framework does, so the second run finds the
     * view already released.
     */
    @Override
    public void onDestroy() {
        if (mWebView != null) {
            mWebView.destroy();
            // Cleared so the second onDestroy skips destroy() and onKeyDown leaves back to the
            // activity.
            mWebView = null;
        }
        super.onDestroy();
    }
}
