/*
 * Serializes writes to the writable database behind a single shared instance, using a fair
 * reentrant lock, and holds back content change notifications until the outermost transaction
 * ends. begin takes the lock and opens a transaction, commit marks it successful, and
 * endTransaction closes it, lowers the depth and releases the lock, so each begin must be matched
 * by endTransaction on the same thread. notifyChange notifies six store URIs at once if no
 * transaction is open; otherwise it sets a flag that endTransaction acts on when the depth returns
 * to zero. doInBackground runs a callback inside this sequence on the calling thread.
 */
package jp.co.cytenex.traxcore.db;

import android.content.Context;
import android.net.Uri;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import jp.co.cytenex.traxcore.Logger;
import jp.co.cytenex.traxcore.db.store.AlbumsStore;
import jp.co.cytenex.traxcore.db.store.ArtistsStore;
import jp.co.cytenex.traxcore.db.store.ComposersStore;
import jp.co.cytenex.traxcore.db.store.GenresStore;
import jp.co.cytenex.traxcore.db.store.MediaStore;
import jp.co.cytenex.traxcore.db.store.PlaylistsStore;

public class TransactionManager {

  private static TransactionManager transactionManager;

  protected DatabaseHelper mDbHelper;
  /**
   * Fair, so waiting threads acquire it in arrival order; reentrant, so a nested begin on the same
   * thread does not block, but each begin needs its own unlock.
   */
  private final Lock mTransactionLock = new ReentrantLock(true);

  protected Context context;

  /**
   * Counts nested begin calls; pending notifications wait until it returns to zero.
   */
  private int transactionDepth = 0;
  private boolean mPendingNotify = false;
  private final Logger log = new Logger(TransactionManager.class.getSimpleName(), true);

  private TransactionManager(Context context, DatabaseHelper dbHelper) {
    this.mDbHelper = dbHelper;
    this.context = context;
  }

  /**
   * Synchronized, so concurrent first calls cannot create two instances. The application context
   * is kept so that the instance does not hold a short-lived caller context. A null context is
   * rejected only when no instance exists yet.
   */
  public synchronized static TransactionManager getInstance(Context context) {
    if (transactionManager == null) {
      Logger.warning(TransactionManager.class.getSimpleName(),
          "TransactionManager instance is null creating new one!!!");
      if (context == null) {
        throw new IllegalArgumentException("Can't create TransactionManager instace without context!!");
      }

      transactionManager = new TransactionManager(context.getApplicationContext(),
          DatabaseHelper.getInsatnce(context));
    }
    return transactionManager;
  }

  private void postNotify() {
    // The flag is cleared before the notifications are sent.
    mPendingNotify = false;
      context.getContentResolver().notifyChange(MediaStore.CONTENT_URI, null);
      context.getContentResolver().notifyChange(AlbumsStore.CONTENT_URI, null);
      context.getContentResolver().notifyChange(ArtistsStore.CONTENT_URI, null);
      context.getContentResolver().notifyChange(GenresStore.CONTENT_URI, null);
      context.getContentResolver().notifyChange(ComposersStore.CONTENT_URI, null);
      context.getContentResolver().notifyChange(PlaylistsStore.CONTENT_URI, null);
  }

  public void begin() {
    mTransactionLock.lock();
    transactionDepth++;
    try {
      mDbHelper.getWritableDatabase().beginTransaction();
    } catch (RuntimeException e) {
      transactionDepth--;
      mTransactionLock.unlock();
      throw e;
    }
  }

  public void commit() {
    // Only marks success; the transaction ends in endTransaction, and without this mark the
    // changes are rolled back there.
    mDbHelper.getWritableDatabase().setTransactionSuccessful();
  }

  public boolean dbInTransactionFlag() {
    return transactionDepth > 0;
  }

  public <T> T doInBackground(boolean async, TransactionCallback<T> callback) {
    if (async) {
      log.e("doInBackground() called with async=true");
    }

    begin();
    try {
      // If run throws, commit is skipped and the finally block ends the transaction without
      // success, so its changes roll back and the exception propagates.
      T retVal = callback.run();

      commit();
      return retVal;
    } finally {
      endTransaction();
    }
  }

  public void endTransaction() {
    // The check lets endTransaction run even when no transaction is open on the database.
    if (mDbHelper.getWritableDatabase().inTransaction()) {
      mDbHelper.getWritableDatabase().endTransaction();
    }
    transactionDepth--;
    mTransactionLock.unlock();

    // Only the end of the outermost transaction sends the pending notifications, once for all
    // nested changes.
    if (!dbInTransactionFlag() && mPendingNotify) {
      postNotify();
    }
  }

  public void notifyChange() {
    mPendingNotify = true;
    if (!dbInTransactionFlag()) {
      postNotify();
    }
  }

  /**
   * Work passed to doInBackground; run supplies the result, and a URI can be attached for callers
   * to read.
   */
  public static abstract class TransactionCallback<T> {

    protected Uri uriToNotify;

    public Uri getUriToNotify() {
      return uriToNotify;
    }

    protected void setUriToNotify(Uri uriToNotify) {
      this.uriToNotify = uriToNotify;
    }

    public abstract T run();
  }
}
