/*
 * Runs the task on AsyncTask's shared thread pool, so several tasks can run at once rather than
 * one after another.
 */
package ch.icare.smartscan.camera.common.executor;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public final class HoneycombAsyncTaskExecInterface implements AsyncTaskExecInterface {

	@SuppressWarnings("unchecked")
	@Override
	public void execute(AsyncTask task, Object... args) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
	}

}
