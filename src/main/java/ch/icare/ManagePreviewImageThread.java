/*
 * A background thread that runs a Looper and owns the DecodeResultHandler. getHandler returns null
 * until run has created that handler. The static block loads the native decoder library before
 * either native method can be called.
 */
package ch.icare;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import ch.icare.smartscan.SmartScanner;
import ch.icare.smartscan.camera.CameraManager;

@SuppressLint("HandlerLeak")
public class ManagePreviewImageThread extends Thread {

	final Activity activity;
	final SmartScanner scanner;
	final CameraManager cameraManager;

	/**
	 * A one-element array, passed to native Read as files_dir, that holds the app's files
	 * directory path.
	 */
	final Object[] filesDirHolder = new Object[1];

	private Handler handler;

	public native String getIcareDecodersSDKDescription(Activity activity);	

	public ManagePreviewImageThread(SmartScanner scanner, Activity activity) {

		Log.i("SmartScan", getIcareDecodersSDKDescription(activity));

		this.activity = activity;
		cameraManager = scanner.getCameraManager();
		this.scanner = scanner;

		// The native decoders get the app's files directory with a trailing slash.
		filesDirHolder[0] = activity.getFilesDir().getAbsolutePath() + "/";
	}

	public Handler getHandler() {
		return handler;
	}

	@Override
	public void run() {
		// The looper must be prepared first, because a new Handler binds to the looper of the
		// current thread.
		Looper.prepare();
		handler = new DecodeResultHandler(this);
		Looper.loop();
	}

	static native byte[] Read(Activity appCtx, int width, int height, byte[] data, int[] detections, Object[] files_dir);

	static {
		System.loadLibrary("icaredecoders");
	}
}
