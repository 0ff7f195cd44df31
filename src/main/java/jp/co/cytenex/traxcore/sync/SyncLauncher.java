/*
 * Reacts to system media broadcasts and an app-foreground broadcast by refreshing storages,
 * starting StorageObserverService and asking ContentService to sync. All handling is skipped when
 * Utils.isOtherAppInstalled returns true. A mount triggers a REFRESH_DB_INFO sync.
 * Media-scanner-finished and app-foreground lead to a SYNC_MEDIASTORE sync, which foreground
 * requests only when the observer is not already running.
 */
package jp.co.cytenex.traxcore.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.Utils;
import jp.co.cytenex.traxcore.storage.Storage;
import jp.co.cytenex.traxcore.storage.StorageObserverService;

public class SyncLauncher extends BroadcastReceiver {
    private final Logger log = new Logger(SyncLauncher.class.getSimpleName(), true);

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Checked before the action is read, so when it returns true no action is handled at all.
        if (Utils.isOtherAppInstalled(ctx)) {
            log.d("Other application installed. Received intent ignored");
            return;
        }

        final String action = intent.getAction();

        if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
            log.d("Media mounted");
            Storage.refreshStorages(ctx.getApplicationContext());
            ContentService.startSync(ctx, "jp.co.cytenex.traxcore.sync.ContentService.REFRESH_DB_INFO_ACTION");
            ctx.startService(new Intent(ctx, StorageObserverService.class));
            LocalBroadcastManager.getInstance(ctx)
                    .sendBroadcast(new Intent("jp.co.cytenex.traxcore.UmsActivity.CLOSE_UMS_ACTIVITY_ACTION"));
            return;
        }

        if(Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
            log.d("Media unmounted");
            Storage.refreshStorages(ctx);
            return;
        }

        // Only logs here; control falls through to the SYNC_MEDIASTORE request at the end of the
        // method.
        if(Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
            log.d("Media scanner ends searching");
        } else if("jp.co.cytenex.traxcore.APP_GOES_TO_FOREGROUND".equals(action)) {

            log.d("Application goes to foreground");
            // With the observer already running, foreground arrival starts no sync.
            if(StorageObserverService.isStarted()) {
                //observer is already running
                return;
            }
            log.w("StorageObserverService was not running, start sync.");

            try {
                //start the observer and the sync after a short delay
                new Handler().postDelayed(new Runnable() {
                    public void run() {

                        ctx.startService(new Intent(ctx, StorageObserverService.class));
                        ContentService.startSync(ctx, "jp.co.cytenex.traxcore.sync.ContentService.SYNC_MEDIASTORE_ACTION");
                    }
                }, 200);
                // Returning stops the fall-through sync below, which would otherwise run a second
                // time alongside the delayed one.
                return;
            } catch (Exception e) {
                e.printStackTrace();

                ctx.startService(new Intent(ctx, StorageObserverService.class));
            }
        } else {
            // Any other action ends here without work.
            return;
        }

        // Reached only after media-scanner-finished, or after the foreground fallback in the catch
        // block.
        ContentService.startSync(ctx, "jp.co.cytenex.traxcore.sync.ContentService.SYNC_MEDIASTORE_ACTION");
    }

}
