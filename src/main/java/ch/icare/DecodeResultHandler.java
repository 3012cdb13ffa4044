/*
 * Runs on the decode thread's looper and decodes one camera preview frame per ID_DECODE message:
 * obj holds the frame bytes, arg1 the width and arg2 the height. decode packs the decoding type,
 * the region of interest and a turn command into an int array and passes it to the native Read.
 * Read writes its outcome back into that array. The returned bytes become a string, and a success
 * or failure message goes to the scanner's handler. ID_QUIT stops the looper.
 */
package ch.icare;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import ch.icare.icaredecoders.IcareDecoders;
import ch.icare.smartscan.DecodedResult;
import ch.icare.smartscan.SmartScanner;
import ch.icare.smartscan.camera.CameraManager;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

class DecodeResultHandler extends Handler {
	final ManagePreviewImageThread thread;

	DecodeResultHandler(ManagePreviewImageThread thread) {
		this.thread = thread;
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case SmartScanner.ID_DECODE:
			decode((byte[]) message.obj, message.arg1, message.arg2);
			break;
		case SmartScanner.ID_QUIT:
			// Quits the looper of the current thread, which ends Looper.loop in
			// ManagePreviewImageThread.run.
			Looper.myLooper().quit();
			break;
		}
	}

	private void decode(byte[] data, int width, int height) {
		Rect roi = thread.cameraManager.getRegionOfInterestInPreview();

		// [0] decoding type, [1] result flag, [2..5] region of interest, [6] turn command
		int detections[] = new int[7];
		detections[0] = CameraManager.decodingType;
		detections[1] = 0;
		detections[2] = roi.left;
		detections[3] = roi.top;
		detections[4] = roi.width();
		detections[5] = roi.height();
		// Orientation codes 0 to 3 each pick a turn command. Any other value leaves detections[6]
		// at 0, which equals none of the TURN_* constants.
		switch (CameraManager.getOrientation()) {
		case 0:
			detections[6] = IcareDecoders.TURN_RIGHT90;
			break;
		case 1:
			detections[6] = IcareDecoders.TURN_NOTURN;
			break;
		case 2:
			detections[6] = IcareDecoders.TURN_LEFT90;
			break;
		case 3:
			detections[6] = IcareDecoders.TURN_FLIPUPDOWN;
			break;
		default:
			break;
		}

		byte[] res = ManagePreviewImageThread.Read(thread.activity, width, height, data, detections, thread.filesDirHolder);

		// decode the result with UTF-8, then ISO-8859-1, else the platform charset
		String s = new String();
		// detections[0] and detections[1] are read back after Read. Code type CODE_NOTHING or lower,
		// or a zero flag, counts as no result.
		if (detections[0] > IcareDecoders.CODE_NOTHING && detections[1] != 0) {
			String charsetName[] = { "UTF-8", "ISO-8859-1" };
			// A decoder made by newDecoder throws on malformed input, so bytes that are not valid
			// UTF-8 fall through to ISO-8859-1. If res is null, ByteBuffer.wrap throws on both
			// tries and s stays empty.
			for (int i = 0; i < charsetName.length; i++) {
				try {
					CharsetDecoder aTranscoder = Charset.forName(charsetName[i]).newDecoder();
					ByteBuffer buffer = ByteBuffer.wrap(res);
					s = aTranscoder.decode(buffer).toString();
				} catch (Exception e) {
					Log.e("SmartScan", charsetName[i] + " DECODING ERROR : " + e.getMessage());
					continue;
				}
				break;
			}

			// An empty string after both tries falls back to the platform charset. A null res
			// gives an empty string.
			if (s.length() == 0) {
				if (res == null)
					s = new String();
				else
					s = new String(res);
			}
		}

		// When the scanner has no handler, for example after release, the result is dropped
		// without notice.
		if (thread.scanner.getHandler() != null) {
			if (detections[0] > IcareDecoders.CODE_NOTHING && detections[1] != 0) {
				DecodedResult decodedResult = new DecodedResult(data, width, height, res, s, detections[0]);
				Message message = Message.obtain(thread.scanner.getHandler(), SmartScanner.ID_DECODE_SUCCEEDED, decodedResult);
				message.sendToTarget();
			} else {
				Message message = Message.obtain(thread.scanner.getHandler(), SmartScanner.ID_DECODE_FAILED);
				message.sendToTarget();
			}
		}
	}
}
