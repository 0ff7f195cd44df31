package com.valrovex.musicplayer;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.StrictMode;

import androidx.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;
import com.valrovex.musicplayer.store.DiscasClient;

import io.fabric.sdk.android.Fabric;

import java.lang.reflect.Method;

import jp.co.cytenex.traxcore.MediaMonkey;
import jp.co.cytenex.traxcore.MenuDelegate;
import jp.co.cytenex.traxcore.StoreClient;

public class TangoApplication extends MediaMonkey
{
	private DiscasClient mClient;

	@Override
	protected void attachBaseContext(Context base)
	{
		super.attachBaseContext(base);
		// Installed right after the base context is attached, before other classes load, so code
		// in secondary dex files can be found.
		MultiDex.install(this);
	}

	@Override
	public Intent getIntentToLaunchApp()
	{
		return new Intent(this, TangoStartActivity.class);
	}

	@Override
	public MenuDelegate getMainMenuDelegate()
	{
		return new TangoMenuDelegate();
	}

	@Override
	public StoreClient getStoreClient()
	{
		// Lazy creation gives every caller the same instance, so login state and cookies are
		// shared.
		if (mClient == null)
			mClient = new DiscasClient(this);

		return mClient;
	}

	@Override
	public void onCreate()
	{
	    // Turn lyrics off when the resource asks for it, before the base class starts up
	    if (getResources().getBoolean(R.bool.lyrics_default_off)) {
	        // Written synchronously with commit, since the base class's startup in super.onCreate
	        // reads this setting right after.
	        getSharedPreferences("NowPlayingFragment", 0).edit().putInt("mdj_lyrics_mode", 1).commit();
        }
		super.onCreate();

		Fabric.with(this, new Crashlytics());

		if (Build.VERSION.SDK_INT >= 24) {
		    try {
		        // Called by reflection; any failure is printed and startup carries on.
		        Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
		        m.invoke(null);
		    } catch(Exception e) {
		        e.printStackTrace();
		    }
        }

	}

}
