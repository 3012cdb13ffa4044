/*
 * Contract for opening a camera, returned as an android.hardware.Camera.
 */
package ch.icare.smartscan.camera.open;

import android.hardware.Camera;

public interface OpenCameraInterface {

	Camera open();

}
