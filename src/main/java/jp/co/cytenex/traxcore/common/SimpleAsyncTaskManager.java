package jp.co.cytenex.traxcore.common;

/**
 * Runnableを単にバックグランドで実行する場合のサブクラス<br>
 * <pre><code>
 * SimpleAsyncTaskManager stm = new SimpleAsyncTaskManager();
 * stm.add(new Runnable(){
 * public void run(){
 * // do something
 * };
 * });
 * </code></pre>
 * 
 * 
 */
public class SimpleAsyncTaskManager extends AsyncTaskManager<Runnable> {

	@Override
	public void processTask(Task<Runnable> task) {
		// Runs the Runnable on the worker thread; an exception it throws ends the loop.
		task.getTaskObject().run();
	}
}
