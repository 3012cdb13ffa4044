/*
 * Fallback that opens the default camera with the no-argument Camera.open.
 */
package ch.icare.smartscan.camera.open;

import android.hardware.Camera;

final class DefaultOpenCameraInterface implements OpenCameraInterface {

	public Camera open() {
		return Camera.open();
	}

}
