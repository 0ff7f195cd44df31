/*
 * Processes tasks on one dedicated Looper thread that is created on the first addTask. Each task
 * is sent as a Message whose what code lets clearTasks remove groups of tasks, and TaskHandler
 * hands the message back to processTask. The thread and handler reach the manager only through
 * weak references, so once the manager is collected the next message, or finalize, quits the
 * looper.
 */
package jp.co.cytenex.traxcore.common;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Looper と Handler を持つスレッドで、渡されたタスクを処理する非同期処理マネージャ
 */
public abstract class MdjAsyncTaskManager<Task> {

	private static class TaskHandler extends Handler {
		private final WeakReference<MdjAsyncTaskManager<?>> mManager;

		public TaskHandler(MdjAsyncTaskManager<?> manager) {
			mManager = new WeakReference<MdjAsyncTaskManager<?>>(manager);
		}

		@Override
		public void handleMessage(Message msg) {
			MdjAsyncTaskManager<?> manager = mManager.get();
			if (manager != null) {
				manager.handleMessage(msg);
			} else {
				getLooper().quit();
			}
		}
	}

	private Handler mHandler = null;

	@SuppressWarnings("unchecked")
	private void handleMessage(Message msg) {
		Task task = (Task)msg.obj;
		processTask(task);		
	}

	/**
	 * Blocks the caller until the new thread has prepared its Looper and set mHandler, using obj
	 * as a wait/notify handshake; the loop guards against spurious wakeups.
	 */
	private synchronized void startThread() {
		final Object obj = new Object();
		synchronized (obj) {
			new Thread(newLooperRunnable(new WeakReference<MdjAsyncTaskManager<?>>(this), obj)).start();
			while (mHandler == null) {
				try {
					obj.wait();
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}

	private static Runnable newLooperRunnable(final WeakReference<MdjAsyncTaskManager<?>> ref, final Object obj) {
		return new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				MdjAsyncTaskManager<?> manager = ref.get();
				synchronized (obj) {
					if (manager != null) {
						manager.mHandler = new TaskHandler(manager);
					}
					obj.notify();
				}
				// Drops the strong local reference before looping so this thread does not keep the
				// manager alive.
				manager = null;
				Looper.loop();
			}
		};
	}

	public void addTask(int what, Task task) {
		synchronized (this) {
			if (mHandler == null) {
				startThread();
			}
		}
		// Sent outside the lock; mHandler is already set once startThread has returned.
		mHandler.sendMessage(mHandler.obtainMessage(what, task));
	}

	public void addTask(Task task) {
		addTask(0, task);
	}
	
	public void clearTasks() {
		synchronized (this) {
			if (mHandler != null)
				mHandler.removeCallbacksAndMessages(null);
		}
	}
	
	public void clearTasks(int what){
		synchronized (this) {
			if (mHandler != null)
				mHandler.removeMessages(what);
		}
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			synchronized (this) {
				if (mHandler != null) {
					mHandler.getLooper().quit();
				}
			}
		} finally {
			super.finalize();
		}
	}

	/**
	 * タスク処理メゾット
	 * @param o
	 */
	protected abstract void processTask(Task o);



}
