/*
 * Shows a blocking screen while external storage is unavailable. It finishes as soon as onStart
 * finds storage mounted, or when a CLOSE_UMS_ACTIVITY_ACTION broadcast arrives while the activity
 * is started; back presses are only logged.
 */
package jp.co.cytenex.traxcore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;

import jp.co.cytenex.traxcore.ui.ActionBarActivity;

/**
 * Activity shown while external storage is unavailable; it finishes once storage is mounted
 * or a close broadcast is received.
 * <p>
 * UMS - USB Mass Storage
 */
public class UmsActivity extends ActionBarActivity {

    public static final String CLOSE_UMS_ACTIVITY_ACTION = "jp.co.cytenex.traxcore.UmsActivity.CLOSE_UMS_ACTIVITY_ACTION";
    private final Logger log = new Logger(UmsActivity.class.getSimpleName(), true);

    /**
     * Reacts only to CLOSE_UMS_ACTIVITY_ACTION, the single action in its filter.
     */
    private final BroadcastReceiver mMountReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            log.d("Storage mounted. Finishing UMS activity");
            finish();
        }
    };

    /**
     * Does not call super, so the back key cannot close this screen.
     */
    @Override
    public void onBackPressed() {
        log.d("Back pressed");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("App");
        setContentView(R.layout.activity_ums);
    }

    @Override
    protected void onStart() {
        super.onStart();
        final BroadcastReceiver mMountReceiver = this.mMountReceiver;
        // Registered before the mount check, so a close broadcast is caught from this point on.
        registerReceiverSave(mMountReceiver, new IntentFilter(CLOSE_UMS_ACTIVITY_ACTION));

        String mount = Environment.getExternalStorageState();
        if (mount.equals(Environment.MEDIA_MOUNTED)) {
            finish();
        }
    }

    @Override
    protected void onStop() {
        // Unregisters in onStop, pairing with the registration in onStart so each visible period
        // has exactly one registration.
        final BroadcastReceiver umsReceiver = this.mMountReceiver;
        unregisterReceiverSave(umsReceiver);
        super.onStop();
    }

}
