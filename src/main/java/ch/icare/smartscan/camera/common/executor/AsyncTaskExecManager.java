/*
 * Chooses how AsyncTasks run: from Honeycomb up, createInstance loads the thread-pool variant, and
 * below that it returns the plain execute fallback.
 */
package ch.icare.smartscan.camera.common.executor;

import android.os.Build;

import ch.icare.smartscan.camera.common.PlatformManager;

public final class AsyncTaskExecManager extends PlatformManager {

	public AsyncTaskExecManager() {
		super(AsyncTaskExecInterface.class, new DefaultAsyncTaskExecInterface());
		// Enabled parallel executor on Honeycomb and newer
		addImplementation(
				Build.VERSION_CODES.HONEYCOMB,
				"ch.icare.smartscan.camera.common.executor.HoneycombAsyncTaskExecInterface");
	}

}
