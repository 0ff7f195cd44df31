/*
 * Receives a web link that opens the app, stores the session value it carries in the shared store
 * client, then starts the main start screen. The part of the link after "sessionparam=" is
 * percent-encoded again before parsing, so the value is read back unchanged. The store client is
 * only given the value when the service name is one of the two accepted names and the value is
 * non-empty. The start screen is opened only when the intent has a URI, but the initial sync is
 * resumed in every case.
 */
package com.valrovex.musicplayer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.valrovex.musicplayer.store.DiscasClient;

import java.net.URLEncoder;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.MediaMonkey;

public class LaunchFromWebActivity extends Activity
{
    private static final String TAG = LaunchFromWebActivity.class.getSimpleName();
    protected final Logger log;

    public LaunchFromWebActivity()
    {
        this.log = new Logger(LaunchFromWebActivity.class.getSimpleName(), true);
    }

    @Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The cast holds only if the application's store client is a DiscasClient, as
		// TangoApplication returns.
		final DiscasClient client = (DiscasClient) MediaMonkey.getStoreClient(this);

		Uri uri = this.getIntent().getData();
		if (uri != null)
		{
            String[] sessionparamSplit = uri.toString().split("sessionparam=");

            // Only a link with exactly one "sessionparam=" is rewritten; with none or several, the
            // URI is used as it arrived. Everything after the marker, later parameters included,
            // is taken as the value.
            if (sessionparamSplit != null && sessionparamSplit.length == 2)
            {
                // getQueryParameter decodes the value, so encoding it first keeps literal
                // characters: "a+b" becomes "a%2Bb" and is read back as "a+b", not "a b".
                String sessionparam = URLEncoder.encode(sessionparamSplit[1]);
                uri = Uri.parse(sessionparamSplit[0] + "sessionparam=" + sessionparam);
            }

			// The query carries the session parameter, so it is left out of the log
			log.d("launched from URI: " + uri.buildUpon().clearQuery().build());

			final String servicename = uri.getQueryParameter("servicename");
			if (servicename != null && (servicename.equals("DISCASmusic") || servicename.equals("TSUTAYAmusico")))
			{
				final String value = uri.getQueryParameter("sessionparam");
				if (value != null && !value.equals(""))
				{
					client.parseStoreUrlCookie(servicename, value);
					if (!client.isLoggedIn())
						log.d("no session cookie returned");
				}
			}

			// The extra tells the start screen the launch came from a web link.
			final Intent startIntent = new Intent(this, TangoStartActivity.class);
			startIntent.putExtra("launch_from_web", true);
			startActivity(startIntent);
		}

		// Runs even when the intent has no URI and no start screen was opened.
		MediaMonkey.resumeInitialSync(this);
	}
}
