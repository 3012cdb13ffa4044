/*
 * Fallback that starts the task with AsyncTask.execute, passing the arguments unchanged.
 */
package ch.icare.smartscan.camera.common.executor;

import android.os.AsyncTask;

public final class DefaultAsyncTaskExecInterface implements
		AsyncTaskExecInterface {

	@SuppressWarnings("unchecked")
	@Override
	public void execute(AsyncTask task, Object... args) {
		task.execute(args);
	}

}
