/*
 * Drives a loop on the main thread: ask the camera for one frame and a focus, forward the frame to
 * the decode thread, and on a failed decode ask again. The decoding flag marks a request in
 * flight, while paused stops the loop at its next step without cancelling that request, so
 * resuming only asks for a frame when none is pending. The CameraManager must already be open when
 * the handler is built, since the constructor starts the preview.
 */
package ch.icare.smartscan.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import ch.icare.ManagePreviewImageThread;
import ch.icare.smartscan.DecodedResult;
import ch.icare.smartscan.SmartScanner;

/**
 * Runs on the main thread: starts the decode thread and the preview, passes each preview frame to
 * the decode thread and acts on what it reports. Decoding stops after a found code until
 * ID_RESUME_DECODING.
 */
@SuppressLint("HandlerLeak")
public final class DecodeThreadHandler extends Handler {

	private final SmartScanner scanner;
	private final Activity activity;
	private final CameraManager cameraManager;
	private final ManagePreviewImageThread decodeThread;
	// true while a frame is asked for or being decoded
	private boolean decoding;
	private boolean paused;

	public DecodeThreadHandler(SmartScanner scanner, Activity activity, CameraManager cameraManager) {
		this.scanner = scanner;
		this.activity = activity;
		this.cameraManager = cameraManager;
		decodeThread = new ManagePreviewImageThread(scanner, activity);
		decodeThread.start();
		// The preview starts before the first request because requestPreviewFrame and
		// requestAutoFocus do nothing unless previewing.
		cameraManager.startPreview();
		decodeNextFrame();
	}

	private void decodeNextFrame() {
		decoding = true;
		cameraManager.requestPreviewFrame(this, SmartScanner.ID_DECODE);
		cameraManager.requestAutoFocus(this, SmartScanner.ID_AUTO_FOCUS);
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case SmartScanner.ID_DECODE:
			// The decode thread's handler exists once its looper runs; until then the frame is
			// dropped and the next one asked for.
			Handler decoder = decodeThread.getHandler();
			// A frame arriving while paused, or after decoding stopped, is discarded and the flag
			// cleared so ID_RESUME_DECODING will ask for a new one.
			if (paused || !decoding) {
				decoding = false;
			} else if (decoder == null) {
				decodeNextFrame();
			} else {
				Message.obtain(decoder, SmartScanner.ID_DECODE, message.arg1, message.arg2, message.obj).sendToTarget();
			}
			break;
		case SmartScanner.ID_DECODE_SUCCEEDED:
			// No new frame is requested after a found code; the loop waits for ID_RESUME_DECODING.
			decoding = false;
			scanner.handleDecoderResult((DecodedResult) message.obj);
			break;
		case SmartScanner.ID_DECODE_FAILED:
			if (paused) {
				decoding = false;
			} else {
				decodeNextFrame();
			}
			break;
		case SmartScanner.ID_RESUME_DECODING:
			paused = false;
			// Skipping the request when one is pending keeps a single frame request and a single
			// focus cycle running.
			if (!decoding) {
				decodeNextFrame();
			}
			break;
		case SmartScanner.ID_PAUSE_DECODING:
			paused = true;
			break;
		case SmartScanner.ID_AUTO_FOCUS:
			// Focus is renewed 1.5 s after each focus ends while a frame is pending, and the chain
			// stops once decoding stops; decodeNextFrame starts it again.
			if (decoding) {
				cameraManager.requestAutoFocus(this, SmartScanner.ID_AUTO_FOCUS);
			}
			break;
		}
	}

	/**
	 * Stops the preview and the decode thread, and drops the results still on their way.
	 */
	public void quit() {
		cameraManager.stopPreview();
		try {
			// Waits for the decode thread's handler so ID_QUIT can reach it, but stops waiting if
			// the thread has died.
			while (decodeThread.getHandler() == null && decodeThread.isAlive()) {
				Thread.sleep(5);
			}
			Handler decoder = decodeThread.getHandler();
			if (decoder != null) {
				decoder.sendEmptyMessage(SmartScanner.ID_QUIT);
			}
			decodeThread.join(500);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		// Runs last so decode results and focus messages already queued to this handler are
		// dropped instead of handled after the quit.
		removeCallbacksAndMessages(null);
	}

	public String getSDKDescription() {
		return decodeThread.getIcareDecodersSDKDescription(activity);
	}
}
