/*
 * Runs queued tasks one at a time on a background worker thread, and a subclass handles each task
 * in processTask. Each add puts a Task on a lazily created queue and starts a TaskThread if the
 * current one is missing or terminated. The thread polls until the queue stays empty for
 * POLL_TIMEOUT seconds, then calls onThreadTerminated, which either restarts a worker for late
 * arrivals or drops the queue and notifies the finish listener. One ReentrantLock is shared by
 * task processing and clearImmediate, so a clear waits for a running task and tasks polled during
 * a clear are skipped.
 */
package jp.co.cytenex.traxcore.common;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import jp.co.cytenex.traxcore.Logger;

/**
 * 処理タスクキューをもち、個別にバックグランドスレッドで処理を行う<br>
 * 
 * 
 */
public abstract class AsyncTaskManager<T> {

	private final Logger log = new Logger(AsyncTaskManager.class.getSimpleName(), true);

	/**
	 * Idle time in seconds the worker waits for a new task before it ends.
	 */
	public static final long POLL_TIMEOUT = 3; // sec.

	/**
	 * Equality uses only the id, so every task created without an id (id -1) equals every other
	 * such task; addExclusive relies on this to find queued duplicates.
	 */
	public static class Task<T> {

		private final T mCallback;

		private final Object mMonitor;

		private final int mId;

		public Task(T cb, Object monitor) {
			mCallback = cb;
			mMonitor = monitor;
			mId = -1;
		}

		public Task(T cb, Object monitor, int id) {
			mCallback = cb;
			mMonitor = monitor;
			mId = id;
		}

		@Override
		public boolean equals(Object o) {
			return (o instanceof Task) && (((Task<?>) o).mId == mId);
		}

		public Object getMonitor() {
			return mMonitor;
		}

		public T getTaskObject() {
			return mCallback;
		}
	}

	/**
	 * タスクの終了時に呼び出される
	 * 
	 */
	public static interface OnFinishListener {

		public void onFinish();
	}

	/**
	 * タスクキュー
	 * 
	 */
	protected BlockingQueue<Task<T>> mQueue = null;

	/**
	 * タスクを処理するスレッド
	 * 
	 */
	protected Thread mThread;

	/**
	 * スレッドロック制御用オブジェクト
	 * 
	 */
	private final ReentrantLock lock = new ReentrantLock();

	/**
	 * 終了通知用リスナ
	 * 
	 */
	private OnFinishListener mOnFinishListener = null;

	protected class TaskThread extends Thread {
		@Override
		public void run() {
			try {
				while (true) {
					// A null result means the wait timed out with nothing queued, which ends the
					// loop and the thread.
					Task<T> task = mQueue.poll(POLL_TIMEOUT, TimeUnit.SECONDS);
					if (task != null) {
						log.d("Task Polled");
						processTaskInner(task);
					} else {
						break;
					}
				}
			} catch (InterruptedException e) {
				// Interruption also leaves the loop, and the termination handling below still
				// runs.
				log.e(e);
			}

			log.d("Thread ending");
			onThreadTerminated();
		}
	}

	public synchronized void add(T cb) {
		add(cb, null);
	}

	/**
	 * 処理追加
	 * 
	 * @param cb
	 */
	protected synchronized void add(T cb, Object m) {
		log.d("Add addable");

		// The queue may have been set to null when the last worker ended, so it is recreated here.
		initQueue();
		try {
			mQueue.put(new Task<T>(cb, m));
		} catch (InterruptedException e) {
			log.e(e);
		}
		startThread();
	}

	public synchronized void add(List<T> list) {
		for (T t : list) {
			add(t, null);
		}
	}

	public synchronized void addExclusive(T cb, int id) {
		addExclusive(cb, null, id);
	}

	protected synchronized void addExclusive(T cb, Object m, int id) {
		log.d("Add addable");

		initQueue();
		try {
			// かぶりがあったら全部削除しておく
			Task<T> t = new Task<T>(cb, m, id);
			// Each remove takes out one equal task, so the loop repeats until none remain; e.g. a
			// queue holding ids 5, 7, 5 becomes 7 before the new id-5 task is appended.
			while (mQueue.remove(t)) {
			}
			mQueue.put(t);
		} catch (InterruptedException e) {
			log.e(e);
		}
		startThread();
	}

	public void clearProcess() {
	}

	public synchronized void clearImmediate() {
		log.d("clearImmediate");
		long now = System.currentTimeMillis();
		// Holding the lock makes a running processTaskInner finish first, and any task the worker
		// polls meanwhile fails tryLock and is dropped.
		lock.lock();
		try {
			if (mQueue != null) {
				log.d("Process queue has " + mQueue.size() + " before clear.");

				mQueue.clear();
				clearProcess();

				log.d("Process queue was cleared.");
			} else {
				clearProcess();
				log.d("Nothing to clear.");
			}
		} finally {
			log.d("cleared in time (" + (System.currentTimeMillis() - now) + " ms)");
			lock.unlock();
		}
	}

	/**
	 * キュー初期化
	 * 
	 */
	public void initQueue() {
		if (mQueue == null) {
			mQueue = new LinkedBlockingQueue<Task<T>>();
		}
	}

	/**
	 * スレッド初期化
	 * 
	 */
	public void initThread() {
		// A fresh Thread is built each time because a terminated Thread cannot be started again.
		mThread = new TaskThread();
		mThread.setPriority(Thread.NORM_PRIORITY - 2);
	}

	/**
	 * スレッドが動いていなければ動作させる
	 * 
	 */
	public void startThread() {
		if (mThread == null || mThread.getState().equals(Thread.State.TERMINATED)) {
			log.d("Thread starting...");
			initThread();
			mThread.start();
		}
	}

	/**
	 * 各スレッド終了時に呼び出される
	 * 
	 */
	public synchronized void onThreadTerminated() {
		// Tasks added after the last poll but before this point are picked up by a new thread;
		// otherwise the queue is nulled and the next add makes a new queue.
		mThread = null;
		if (mQueue != null && !mQueue.isEmpty()) {
			startThread();
			return;
		}
		mQueue = null;

		if (mOnFinishListener != null) {
			mOnFinishListener.onFinish();
		}
	}

	/**
	 * タスクスレッドから呼び出し<br>
	 * 処理を中断して良いか確認する。<br>
	 * 
	 * @param task
	 */
	public void processTaskInner(Task<T> task) {
		log.d("processTaskInner");
		// A failed tryLock means clearImmediate holds the lock; the task is discarded, not put
		// back on the queue.
		if (lock.tryLock()) {
			log.d("processTaskInner locked");
			try {
				processTask(task);
			} finally {
				log.d("processTaskInner unlock");
				lock.unlock();
			}
		} else {
			log.d("Process task was canceled");
		}
	}

	/**
	 * タスク処理
	 * 
	 * @param task
	 */
	public abstract void processTask(Task<T> task);

	/**
	 * 終了通知用リスナ設定
	 * 
	 * @param onFinishListener
	 */
	public void setOnFinishListener(OnFinishListener onFinishListener) {
		this.mOnFinishListener = onFinishListener;
	}
}
