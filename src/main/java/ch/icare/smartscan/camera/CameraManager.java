/*
 * Opens the camera and sizes its preview in openDriver, then starts and stops the preview and arms
 * one-shot frame and autofocus callbacks that post to a caller's Handler. openDriver must run
 * before the preview, frame and region-in-preview calls, since it sets camera, previewSize and
 * screenResolution. The region of interest is kept in screen coordinates and mapped into the
 * landscape preview frame on request, using the static orientation that every instance shares.
 */
package ch.icare.smartscan.camera;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import ch.icare.smartscan.camera.open.OpenCameraInterface;
import ch.icare.smartscan.camera.open.OpenCameraManager;

import java.io.IOException;
import java.util.List;

/**
 * Owns the camera: opens it through OpenCameraManager, runs the preview, hands preview frames and
 * autofocus ends to a handler, and keeps the region of interest in screen and preview coordinates.
 */
public final class CameraManager {

	/**
	 * Code types the decoder looks for, read by the decode thread.
	 */
	public static int decodingType;

	// SmartScanner's orientation codes: 0 portrait, 1 landscape, 2 reverse portrait, 3 reverse
	// landscape
	private static int orientation = 1;

	private final Activity activity;
	private Camera camera;
	/**
	 * Guards startPreview and stopPreview so repeated calls do nothing, and frame or focus
	 * requests are only made while it is true.
	 */
	private boolean previewing;
	private final Point screenResolution = new Point();
	private Camera.Size previewSize;
	private Rect regionOfInterest;

	public CameraManager(Activity activity) {
		this.activity = activity;
	}

	public static int getOrientation() {
		return orientation;
	}

	/**
	 * Writes the shared static field, so it also changes what getOrientation returns for every
	 * instance; values must be 0 to 3 because openDriver and getRegionOfInterestInPreview choose
	 * by them.
	 */
	public void setOrientation(int orientation) {
		CameraManager.orientation = orientation;
	}

	public void setDecodingType(int decodingType) {
		CameraManager.decodingType = decodingType;
	}

	/**
	 * Opens the camera, shows its preview on the holder and picks the preview size closest to the
	 * screen. Throws IOException when no camera opens.
	 */
	public void openDriver(SurfaceHolder holder) throws IOException {
		// A camera already open is reused, so calling again after a surface change only rebinds
		// the holder and reselects the preview size.
		if (camera == null) {
			camera = ((OpenCameraInterface) new OpenCameraManager().createInstance()).open();
			if (camera == null) {
				throw new IOException("No camera could be opened");
			}
		}
		camera.setPreviewDisplay(holder);

		activity.getWindowManager().getDefaultDisplay().getSize(screenResolution);
		// Preview sizes are given in landscape, so the screen's long and short sides are compared
		// to width and height whatever the current rotation.
		int longSide = Math.max(screenResolution.x, screenResolution.y);
		int shortSide = Math.min(screenResolution.x, screenResolution.y);
		Camera.Parameters parameters = camera.getParameters();
		List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
		previewSize = sizes.get(0);
		// Keeps the size with the smallest sum of width and height differences, and on a tie the
		// earlier one stays. Example: for a 720x1280 screen, 1280x720 scores 0 and beats
		// 1920x1080, which scores 640 + 360 = 1000.
		for (Camera.Size size : sizes) {
			if (Math.abs(size.width - longSide) + Math.abs(size.height - shortSide)
					< Math.abs(previewSize.width - longSide) + Math.abs(previewSize.height - shortSide)) {
				previewSize = size;
			}
		}
		parameters.setPreviewSize(previewSize.width, previewSize.height);
		camera.setParameters(parameters);
		// Orientations 0 to 3 turn the preview by 90, 0, 270 and 180 degrees; any other value
		// throws ArrayIndexOutOfBoundsException.
		camera.setDisplayOrientation(new int[] { 90, 0, 270, 180 }[orientation]);
	}

	public boolean isOpen() {
		return camera != null;
	}

	public void closeDriver() {
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}

	public void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	public void stopPreview() {
		if (camera != null && previewing) {
			// Clearing the one-shot callback first keeps a frame requested before the stop from
			// reaching the handler afterwards.
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			previewing = false;
		}
	}

	/**
	 * The next preview frame goes to the handler as message: arg1 width, arg2 height, obj the
	 * frame.
	 */
	public void requestPreviewFrame(final Handler handler, final int message) {
		if (camera != null && previewing) {
			// The callback is one-shot, so each frame needs a fresh request; previewSize is read
			// when the frame arrives, not when it is requested.
			camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
				@Override
				public void onPreviewFrame(byte[] data, Camera camera) {
					handler.obtainMessage(message, previewSize.width, previewSize.height, data).sendToTarget();
				}
			});
		}
	}

	/**
	 * The handler gets the message once focusing ends.
	 */
	public void requestAutoFocus(final Handler handler, final int message) {
		if (camera != null && previewing) {
			camera.autoFocus(new Camera.AutoFocusCallback() {
				@Override
				public void onAutoFocus(boolean success, Camera camera) {
					// Sent 1.5 s later whether focus succeeded or not, which spaces out the
					// repeated focus requests that DecodeThreadHandler makes on this message.
					handler.sendEmptyMessageDelayed(message, 1500);
				}
			});
		}
	}

	public boolean isTorchAvailable() {
		if (camera == null) {
			return false;
		}
		List<String> modes = camera.getParameters().getSupportedFlashModes();
		return modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH);
	}

	public void setTorch(boolean on) {
		// Does nothing when the camera is closed or lacks torch mode, as isTorchAvailable checks
		// both.
		if (isTorchAvailable()) {
			Camera.Parameters parameters = camera.getParameters();
			parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
			camera.setParameters(parameters);
		}
	}

	public void setRegionOfInterest(Rect regionOfInterest) {
		this.regionOfInterest = regionOfInterest;
	}

	/**
	 * In screen coordinates.
	 */
	public Rect getRegionOfInterest() {
		return regionOfInterest;
	}

	/**
	 * Grows (or, with negative deltas, shrinks) the region by the deltas around its centre.
	 */
	public void adjustFramingRect(int deltaX, int deltaY) {
		// With no region set the call is ignored. A copy is changed, so a Rect handed out earlier
		// by getRegionOfInterest keeps its bounds. Example: deltas (100, 50) inset by (-50, -25),
		// turning (144, 424, 576, 856) into (94, 399, 626, 881); an odd delta loses a pixel, as -5
		// / 2 is -2.
		if (regionOfInterest != null) {
			regionOfInterest = new Rect(regionOfInterest);
			regionOfInterest.inset(-deltaX / 2, -deltaY / 2);
		}
	}

	/**
	 * The region of interest in the preview frame, which the camera delivers in landscape: the
	 * display turns the frame by 90, 0, 270 or 180 degrees for orientations 0 to 3.
	 */
	public Rect getRegionOfInterestInPreview() {
		// Needs a region set and openDriver run first; otherwise r or previewSize is null and this
		// throws NullPointerException.
		Rect r = regionOfInterest;
		int sw = screenResolution.x, sh = screenResolution.y;
		int pw = previewSize.width, ph = previewSize.height;
		// Example for orientation 0 with a 720x1280 screen and a 1280x720 preview: screen region
		// (144, 424, 576, 856) maps to (424, 144, 856, 576), screen y becoming preview x and the
		// mirrored screen x becoming preview y. Multiplying before dividing keeps integer rounding
		// within a pixel.
		switch (orientation) {
		case 0:
			return new Rect(r.top * pw / sh, (sw - r.right) * ph / sw, r.bottom * pw / sh, (sw - r.left) * ph / sw);
		case 2:
			return new Rect((sh - r.bottom) * pw / sh, r.left * ph / sw, (sh - r.top) * pw / sh, r.right * ph / sw);
		case 3:
			return new Rect((sw - r.right) * pw / sw, (sh - r.bottom) * ph / sh, (sw - r.left) * pw / sw, (sh - r.top) * ph / sh);
		default:
			// Orientation 1, and any other unmatched value, only scales each axis.
			return new Rect(r.left * pw / sw, r.top * ph / sh, r.right * pw / sw, r.bottom * ph / sh);
		}
	}
}
