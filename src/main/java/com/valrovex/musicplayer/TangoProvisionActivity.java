/*
 * Shows the provisioning screen before first use. Opened from settings, it only shows content with
 * the OK button hidden. Otherwise tapping OK waits two seconds, records in the info table that the
 * app is provisioned with the time in seconds, and opens the start activity, passing on whether
 * the launch came from a web link.
 */
package com.valrovex.musicplayer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import jp.co.cytenex.traxcore.db.dao.InfoDao;
import jp.co.cytenex.traxcore.db.domain.Info;

public class TangoProvisionActivity extends FragmentActivity
{
	public final static String LAUNCH_FROM_SETTING = "launch_from_setting";

    /**
     * Delay in milliseconds between tapping OK and moving on.
     */
    private final int SPLASH_DISPLAY_LENGTH = 2000;
    private Button btnPOk;

    private boolean isLaunchedFromSetting()
    {
        // False when the intent is missing or lacks the extra.
        return getIntent() != null && getIntent().getBooleanExtra( LAUNCH_FROM_SETTING, false );
    }

    private boolean isLaunchedFromWeb()
    {
        return getIntent() != null && getIntent().getBooleanExtra("launch_from_web", false);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature( Window.FEATURE_NO_TITLE );

        setContentView(R.layout.activity_provision_start);

        btnPOk = (Button) findViewById( R.id.btn_provision_ok );

        if(isLaunchedFromSetting()){
        	btnPOk.setVisibility( View.GONE );
        } else {
	        btnPOk.setOnClickListener( new View.OnClickListener()
	        {
	            @Override
	            public void onClick(View view)
	            {
	                // The Handler posts to the thread that created it, here the main thread, so
	                // the database write and activity start run there.
	                new Handler().postDelayed( new Runnable()
	                {

	                    @Override
	                    public void run()
	                    {
	                        Info info = new Info();
	                        // Stored in whole seconds since the epoch, not milliseconds.
	                        info.setLastTimeChange( System.currentTimeMillis() / 1000 );
	                        info.setAppProvision( 1 );
	                        InfoDao.insertOrUpdateAppProvision( TangoProvisionActivity.this, info );
	                        final Intent mainIntent = new Intent( TangoProvisionActivity.this, TangoStartActivity.class );
	                        // Keeps the web-launch flag so the start activity still knows how the
	                        // app was opened.
	                        if (isLaunchedFromWeb())
	                            mainIntent.putExtra( "launch_from_web", true );
	                        startActivity( mainIntent );
	                    }
	                }, SPLASH_DISPLAY_LENGTH );
	            }
	        } );
        }

    }

}
