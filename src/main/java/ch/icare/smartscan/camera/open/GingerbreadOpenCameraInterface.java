/*
 * Opens the first back-facing camera, checking indexes from 0; if no camera faces back it opens
 * camera 0, and with no cameras it logs a warning and returns null.
 */
package ch.icare.smartscan.camera.open;

import android.annotation.TargetApi;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public final class GingerbreadOpenCameraInterface implements OpenCameraInterface {

	@Override
	public Camera open() {
		int numberOfCameras = Camera.getNumberOfCameras();
		if (numberOfCameras == 0) {
			Log.w("Cam", "No camera");
			return null;
		}
		int index = 0;
		while (index < numberOfCameras) {
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			Camera.getCameraInfo(index, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				break;
			}
			index++;
		}

		Camera camera;
		// index reaches numberOfCameras only when the loop found no back camera.
		if (index < numberOfCameras) {
			camera = Camera.open(index);
		} else {
			camera = Camera.open(0);
		}
		return camera;
	}

}
