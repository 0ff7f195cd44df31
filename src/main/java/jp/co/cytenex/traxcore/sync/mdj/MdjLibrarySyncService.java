package jp.co.cytenex.traxcore.sync.mdj;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import jp.co.cytenex.exception.AuthenticationException;
import jp.co.cytenex.traxcore.MediaMonkey;

/**
 * Runs the MDJ library sync on a background thread
 */
public class MdjLibrarySyncService extends Service {

	private static final String TAG = MdjLibrarySyncService.class.getSimpleName();
	public static final String ACTION_MDJ_LIBRARY_SYNC_AUTHERROR = MdjLibrarySyncService.class.getSimpleName() + ".Library_Sync_Autherror";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Starts the sync thread; it stops the service and broadcasts the result count when done.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		new Thread() {
			@Override
			public void run() {
				final int syncTaskCount = doSync();
				
				// The service stops itself once this single sync finishes, before the result is
				// broadcast.
				stopSelf();
				
				// This action string must match what the receiver registers for; the extra carries
				// the downloadable track count, or -1.
				Intent syncStoppedBroadcast = new Intent("jp.co.cytenex.traxcore.sync.ContentService.SYNC_TASK_STOPPED_ACTION");
				syncStoppedBroadcast.putExtra("SyncResultCount", syncTaskCount);
				LocalBroadcastManager.getInstance(MdjLibrarySyncService.this).sendBroadcast(syncStoppedBroadcast);
			}	
		}.start();
		
		// START_STICKY lets the system restart the service after it is killed, which starts
		// another sync thread.
		return START_STICKY;
	}
	
	/**
	 * Do the sync as a single background task.
	 * 
	 * @return Number of downloadable items, or -1 if the library was not loaded
	 */
	private int doSync() {
		MdjLibrarySync sync = new MdjLibrarySync(this, getContentResolver());
		try {
			sync.sync();
		} catch (AuthenticationException e) {
			Log.e(TAG, "MDJ library sync failed", e);
			// An authentication failure drops the stored token and broadcasts a separate action so
			// the UI can ask for a new login.
			MediaMonkey.getStoreClient(this).clearAccessToken();
			LocalBroadcastManager.getInstance(MdjLibrarySyncService.this).sendBroadcast(
					new Intent(ACTION_MDJ_LIBRARY_SYNC_AUTHERROR));
		} catch (Exception e) {
			Log.e(TAG, "MDJ library sync failed", e);
		}
		// Runs after any caught exception too, so a failed load still reports -1.
		return sync.getMdjLibraryCount();
	}
}
