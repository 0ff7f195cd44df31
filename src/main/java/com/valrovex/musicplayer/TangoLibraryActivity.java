/*
 * Hosts the music library screen on the sidebar activity, and decides whether the sidebar may show
 * from the launch intent's fragment arguments. onCreate registers a local broadcast receiver that
 * asks for login when library sync reports an auth error. It also caches the store client, which
 * each onResume uses to run a background force-update check. If the installed version name is in
 * the store's list, a non-cancelable dialog sends the user to the store page. onNewIntent swaps
 * the library view for reload or search-result intents, and onStart may start auto download for
 * the library fragment.
 */
package com.valrovex.musicplayer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valrovex.musicplayer.store.DiscasClient;
import com.valrovex.musicplayer.ui.sidebar.SidebarActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.co.cytenex.traxcore.MediaMonkey;
import jp.co.cytenex.traxcore.Utils;
import jp.co.cytenex.traxcore.db.MediaUriMatcher;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.library.LibraryActivity;
import jp.co.cytenex.traxcore.library.MdjLibraryFragment;
import jp.co.cytenex.traxcore.sync.mdj.MdjLibrarySyncService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TangoLibraryActivity extends SidebarActivity
{
	/**
	 * Boolean extra key; when it is true on a new intent, the library view is rebuilt from that
	 * intent's arguments.
	 */
	public static final String RELOAD_LIBRARY = "reload_library";

	private BroadcastReceiver mAuthErrorReceiver;
	private DiscasClient mStoreClient;

	private boolean needReloadLibrary(final Intent intent)
	{
		return intent != null && intent.getBooleanExtra(RELOAD_LIBRARY, false);
	}

	@Override
	protected boolean checkSidebarShowable()
	{
		// Reads the launch intent's fragment arguments; without a _uri entry the sidebar is never
		// shown. Album, media, artist and playlist URI codes all return true whatever the item
		// type, and any other code returns false.
		final Bundle arguments = Utils.intentToFragmentArguments( getIntent() );
		final Uri uri = arguments.getParcelable( "_uri" );
		if ( uri != null )
		{
			final MediaStore.ItemType type =
					MediaStore.ItemType.getType( arguments.getInt( "type" ) );
			switch ( MediaUriMatcher.getCode( uri ) )
			{
				case AUDIO_ALBUMS:
					if ( type != MediaStore.ItemType.PODCAST && type != MediaStore.ItemType.AUDIOBOOK )
						return true;
					// falls through
				case AUDIO_MEDIA:
					if ( type == MediaStore.ItemType.VIDEO )
						return true;
					return true;
				case AUDIO_ARTISTS:
				case AUDIO_PLAYLISTS:
					return true;
			}
		}
		return false;
	}

	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mAuthErrorReceiver = new BroadcastReceiver()
        {

            @Override
            public void onReceive(Context context, final Intent intent)
            {
            	// Either of the two auth error action names registered by the filter below
            	// triggers a login request.
            	if ( MdjLibrarySyncService.ACTION_MDJ_LIBRARY_SYNC_AUTHERROR.equals( intent.getAction() ) ||
            		"jp.co.cytenex.traxcore.sync.mdj.MdjSyncService.ACTION_MDJ_LIBRARY_SYNC_AUTHERROR".equals( intent.getAction() ) )
            	{
            		requestLogin();
            	}
            }
        };

        IntentFilter iF = new IntentFilter();
        iF.addAction("jp.co.cytenex.traxcore.sync.mdj.MdjSyncService.ACTION_MDJ_LIBRARY_SYNC_AUTHERROR");
        iF.addAction(MdjLibrarySyncService.ACTION_MDJ_LIBRARY_SYNC_AUTHERROR);
        // Uses the local broadcast manager, so only in-process broadcasts arrive; onDestroy
        // unregisters this same receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mAuthErrorReceiver, iF);
        // UpdateAsync reads this client, and it is set here before onResume can start that task.
        mStoreClient = (DiscasClient) MediaMonkey.getStoreClient(this);
    }

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mAuthErrorReceiver);
	}

	@Override
	protected void onNewIntent(final Intent intent)
	{
		// Only a reload request, or a search-load-result intent that carries data, changes the
		// view; any other new intent is ignored.
		if (needReloadLibrary(intent)) {

			changeLibraryView(Utils.intentToFragmentArguments(intent), LibraryActivity.SwitchFragment.AnimateIn);
		}
		else if (intent != null && intent.getData() != null)
		{
	        if (intent.getAction() != null && SearchableActivity.ACTION_SEARCH_LOAD_RESULT.equals(intent.getAction()))
			{
				changeLibraryView(Utils.intentToFragmentArguments(intent), LibraryActivity.SwitchFragment.AnimateIn);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Runs the force-update check on every resume, so the dialog can appear again each time
		// the activity returns.
		new UpdateAsync().execute();

	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Auto download is checked only when the current fragment is an MdjLibraryFragment and the
		// store client is logged in.
		if (getFragment() instanceof MdjLibraryFragment) {
			if (MediaMonkey.getStoreClient( this ).isLoggedIn())
				((MdjLibraryFragment) getFragment()).checkStartAutoDownload();
		}
	}

	/**
	 * Works out in the background whether the store lists the installed version; the UI step then
	 * shows the blocking dialog.
	 */
	public class UpdateAsync extends AsyncTask<Void, Void, Boolean>{

		@Override
		@SuppressLint("NewApi")
		protected Boolean doInBackground(Void... params) {
			boolean isForceUpdate = false;
			try {
				StringBuilder json = mStoreClient.getForceUpdate();

				// An empty response leaves the result false. An array element equal to versionName
				// sets it true: for the list ["1.2.0","1.3.1"] and installed "1.3.1", the result
				// is true. A JSON or other exception is logged, and the value reached so far is
				// returned.
				if (json.length() != 0) {
    				JSONObject obj = new JSONObject(json.toString());
    				JSONArray arr = obj.getJSONArray("android");
    				for(int i = 0; i < arr.length(); i++){
    					try {
    						PackageInfo packageInfo = getPackageManager().getPackageInfo(
    								getPackageName(), 0);
    						String versionName = packageInfo.versionName;
    						if(TextUtils.equals(arr.getString(i),versionName)){
    							isForceUpdate = true;
    						}
    					} catch (PackageManager.NameNotFoundException e) {
    						e.printStackTrace();
    					}
    				}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return isForceUpdate;
		}

		@Override
		protected void onPostExecute(Boolean isForceUpdate) {
			super.onPostExecute(isForceUpdate);

			// The isDestroyed check keeps the dialog from being shown for an activity that
			// finished while the task ran.
			if (isForceUpdate && !isDestroyed()) {
				AlertDialog.Builder builder = new AlertDialog.Builder( TangoLibraryActivity.this )
					.setTitle( getString( R.string.update_title ) )
					.setMessage( getString( R.string.update_text ) )
					.setPositiveButton( R.string.update_button, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick( DialogInterface dialog, int which )
						{
							final String packname = getPackageName();
							try
							{
								// The market scheme opens the store app; if no activity handles
								// it, the web store page is opened instead.
								startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( "market://details?id=" + packname ) ) );
							}
							catch ( ActivityNotFoundException e )
							{
								startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( "https://play.google.com/store/apps/details?id=" + packname ) ) );
							}
						}
					} );
				// Not cancelable, so the back key and taps outside don't dismiss it, and the
				// update button is the only action it offers.
				builder.setCancelable(false);
				builder.show();
			}

		}

		/**
		 * Reads the stream line by line, adding a newline after each line, and closes the stream
		 * in every case. Read errors are logged, and the text read so far is returned.
		 */
		private String convertStreamToString(InputStream is) {
	        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	        StringBuilder sb = new StringBuilder();
	        String line = null;
	        try {
	            while ((line = reader.readLine()) != null) {
	                sb.append(line).append('\n');
	            }
	        } catch (IOException e) {
	            e.printStackTrace();
	        } finally {
	            try {
	            	is.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
	        return sb.toString();
	    }
	}

}
