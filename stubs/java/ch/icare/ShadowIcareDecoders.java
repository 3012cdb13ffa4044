/*
 * Stand-in for the native decoder library "icaredecoders" (the scanner maker's, not to be had):
 * a Robolectric shadow serving ManagePreviewImageThread's native methods, which hands the
 * decoding to ZXing. It crops the region of interest from the NV21 frame's luminance, turns it
 * as the turn command says and decodes the enabled code types that ZXing reads.
 */
package ch.icare;

import android.app.Activity;

import ch.icare.icaredecoders.IcareDecoders;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ManagePreviewImageThread.class)
public class ShadowIcareDecoders {

	// Code type bits and the ZXing formats that read them.
	private static final int[] TYPES = { IcareDecoders.CODE_QR_CODES, IcareDecoders.CODE_AZTEC_CODES,
			IcareDecoders.CODE_1D2D_DATA_MATRICES, IcareDecoders.CODE_1D2D_BARCODES_EAN_13,
			IcareDecoders.CODE_1D2D_BARCODES_EAN_8, IcareDecoders.CODE_1D2D_BARCODES_UPC_E,
			IcareDecoders.CODE_1D2D_BARCODES_CODE_128, IcareDecoders.CODE_1D2D_BARCODES_CODE_39,
			IcareDecoders.CODE_1D2D_DATABARS };
	private static final BarcodeFormat[] FORMATS = { BarcodeFormat.QR_CODE, BarcodeFormat.AZTEC,
			BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_E,
			BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.RSS_14 };

	@Implementation
	protected String getIcareDecodersSDKDescription(Activity activity) {
		return "Decoder stand-in on ZXing core";
	}

	@Implementation
	protected static byte[] Read(Activity appCtx, int width, int height, byte[] data, int[] detections, Object[] filesDir) {
		int left = detections[2], top = detections[3], w = detections[4], h = detections[5];
		if (left < 0 || top < 0 || w <= 0 || h <= 0 || left + w > width || top + h > height) {
			detections[0] = IcareDecoders.ERROR_ROI_OUT_OF_BOUNDS;
			return null;
		}
		List<BarcodeFormat> formats = new ArrayList<>();
		for (int i = 0; i < TYPES.length; i++) {
			if ((detections[0] & TYPES[i]) != 0) {
				formats.add(FORMATS[i]);
			}
		}
		if (formats.isEmpty()) {
			detections[0] = IcareDecoders.ERROR_UNSUPPORTED_TYPE_OF_CODE;
			return null;
		}
		int turn = detections[6];
		boolean sideways = turn == IcareDecoders.TURN_RIGHT90 || turn == IcareDecoders.TURN_LEFT90;
		int outW = sideways ? h : w, outH = sideways ? w : h;
		byte[] out = new byte[outW * outH];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int tx, ty;
				if (turn == IcareDecoders.TURN_RIGHT90) {
					tx = h - 1 - y;
					ty = x;
				} else if (turn == IcareDecoders.TURN_LEFT90) {
					tx = y;
					ty = w - 1 - x;
				} else if (turn == IcareDecoders.TURN_FLIPUPDOWN) {
					tx = w - 1 - x;
					ty = h - 1 - y;
				} else if (turn == IcareDecoders.TURN_NOTURN) {
					tx = x;
					ty = y;
				} else {
					detections[0] = IcareDecoders.ERROR_UNKNOWN_TRUN_COMMAND;
					return null;
				}
				out[ty * outW + tx] = data[(top + y) * width + left + x];
			}
		}
		Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
		try {
			Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
					new PlanarYUVLuminanceSource(out, outW, outH, 0, 0, outW, outH, false))), hints);
			detections[0] = TYPES[Arrays.asList(FORMATS).indexOf(result.getBarcodeFormat())];
			detections[1] = 1;
			return result.getText().getBytes(StandardCharsets.UTF_8);
		} catch (NotFoundException e) {
			return null;
		}
	}
}
