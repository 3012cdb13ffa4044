/*
 * Stand-in for the device's camera hardware: Robolectric's camera shadow, with the preview sizes
 * and the torch of a phone's back camera. It keeps the opened camera so that a run can feed it
 * preview frames; a one-shot preview callback gets one frame, as on a device.
 */
package device;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {

	static Camera opened;

	private Camera.PreviewCallback oneShot;

	@Implementation
	protected static Camera open(int cameraId) {
		opened = ShadowCamera.open(cameraId);
		Camera.Parameters parameters = opened.getParameters();
		// The preview sizes and flash modes are fixed to these lists here, where a real camera
		// reports those its hardware supports.
		parameters.set("preview-size-values", "320x240,640x480,1280x720");
		parameters.set("flash-mode-values", "off,torch");
		parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		opened.setParameters(parameters);
		return opened;
	}

	@Implementation
	protected void setOneShotPreviewCallback(Camera.PreviewCallback callback) {
		oneShot = callback;
	}

	/** Delivers the frame to the one-shot callback; false when the app asked for none. */
	boolean deliver(byte[] frame) {
		Camera.PreviewCallback callback = oneShot;
		oneShot = null;
		if (callback != null) {
			callback.onPreviewFrame(frame, opened);
		}
		return callback != null;
	}
}
