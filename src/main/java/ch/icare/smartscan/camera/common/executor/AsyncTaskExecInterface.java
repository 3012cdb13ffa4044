package ch.icare.smartscan.camera.common.executor;

import android.os.AsyncTask;

/**
 * Compatibility interface to run tasks in parallel on multicore devices.
 */
public interface AsyncTaskExecInterface {

	/**
	 * Starts the task with args. The unchecked suppression is needed because the raw AsyncTask
	 * type is used.
	 */
	@SuppressWarnings("unchecked")
	void execute(final AsyncTask task, Object... args);

}
