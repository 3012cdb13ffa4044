/*
 * Chooses the camera opener: from Gingerbread up the back-camera search, otherwise the plain
 * Camera.open fallback.
 */
package ch.icare.smartscan.camera.open;

import android.os.Build;

import ch.icare.smartscan.camera.common.PlatformManager;

public final class OpenCameraManager extends PlatformManager {

	public OpenCameraManager() {
		super(OpenCameraInterface.class, new DefaultOpenCameraInterface());
		addImplementation(Build.VERSION_CODES.GINGERBREAD,
				"ch.icare.smartscan.camera.open.GingerbreadOpenCameraInterface");
	}

}
