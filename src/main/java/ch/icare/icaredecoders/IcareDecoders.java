/*
 * Defines the decoder's negative error codes, its turn commands and its code types. Each code type
 * is a single bit, and the *_ALL values are masks of several bits. From a code type or a combined
 * mask, the class derives a preferred region of interest as frame fractions, a UI target box and a
 * readable description.
 */
package ch.icare.icaredecoders;

public class IcareDecoders {

    /**
     * The error codes are negative, so they never clash with code types, which are positive bits
     * or masks. getDescription also handles them.
     */
    public static final int ERROR_NOTHING_TO_READ = -4;
    public static final int ERROR_UNSUPPORTED_TYPE_OF_CODE = -3;
    public static final int ERROR_UNKNOWN_TRUN_COMMAND = -2;
    public static final int ERROR_ROI_OUT_OF_BOUNDS = -1;

    // Turn commands passed to the decoder
    public static final int TURN_NOTURN = 1;
    public static final int TURN_LEFT90 = 2;
    public static final int TURN_RIGHT90 = 3;
    public static final int TURN_FLIPUPDOWN = 4;


    /**
     * **********************************************************
     * TYPES OF CODES: one bit each, the *_ALL values combine several
     * **********************************************************
     */
    public static final int CODE_NOTHING = 1 << 0;

    /**
     * Single code types each take one bit. Bit 0 is CODE_NOTHING, and bits 1 to 23 are used by the
     * types below.
     */
    public static final int CODE_AZTEC_CODES = 1 << 2;
    public static final int CODE_DOT_1_CODES = 1 << 10;
    public static final int CODE_QR_CODES = 1 << 19;
    public static final int CODE_SMS_4x10 = 1 << 20;
    public static final int CODE_SMS_5x12 = 1 << 21;

    public static final int CODE_PLATES = 1 << 1;

    public static final int CODE_OCR_B_DRV_LICENSES = 1 << 7;
    public static final int CODE_CFF_CARDS = 1 << 8;
    public static final int CODE_INSURANCE_CARDS = 1 << 9;
    public static final int CODE_SKI_CODES = 1 << 11;

    /**
     * 127 << 12 covers bits 12 to 18: data matrices (12), EAN-13 (13), EAN-8 (14), UPC-E (15),
     * Code-128 (16), Code-39 (17) and databars (18). 31 << 13 covers only the five barcode bits 13
     * to 17.
     */
    public static final int CODE_1D2D_ALL = (127 << 12);
    public static final int CODE_1D2D_BARCODES_ALL = (31 << 13);
    public static final int CODE_1D2D_DATABARS = (1 << 18);
    public static final int CODE_1D2D_DATA_MATRICES = (1 << 12);
    public static final int CODE_1D2D_BARCODES_CODE_128 = (1 << 16);
    public static final int CODE_1D2D_BARCODES_CODE_39 = (1 << 17);
    public static final int CODE_1D2D_BARCODES_EAN_13 = (1 << 13);
    public static final int CODE_1D2D_BARCODES_EAN_8 = (1 << 14);
    public static final int CODE_1D2D_BARCODES_UPC_E = (1 << 15);

    /**
     * 31 << 3 covers bits 3 to 7: Swiss IDs (3), passports (4), French IDs (5), BVR (6) and bit 7,
     * which is CODE_OCR_B_DRV_LICENSES. The Romanian IDs at bit 23 lie outside this mask.
     */
    public static final int CODE_OCR_B_ALL = (31 << 3);
    public static final int CODE_OCR_B_BVR = (1 << 6);
    public static final int CODE_OCR_B_FRENCH_IDS = (1 << 5);
    public static final int CODE_OCR_B_SWISS_IDS = (1 << 3);
    public static final int CODE_OCR_B_SWISS_PASSPORTS = (1 << 4);
    public static final int CODE_OCR_B_ROMANIAN_IDS = (1 << 23);

    public static final int CODE_OCR = (1 << 22);

      /**
       * Returns left, top, width and height as fractions of the frame. An exact match on a single
       * type or a listed mask returns fixed ratios. Any other value falls to the default branch
       * and is treated as a combination of bits.
       */
      public static RegionRatios getPreferredRegionOfInterestRatios(int format)
    {
        switch (format)
        {
            case CODE_NOTHING:
                return new RegionRatios(0.0, 0.0, 1.0, 1.0);
            case CODE_DOT_1_CODES:
            case CODE_PLATES:
            case CODE_OCR:
                return new RegionRatios(0.25, 0.25, 0.5, 0.5);
            case CODE_AZTEC_CODES:
            case CODE_QR_CODES:
            case CODE_SMS_4x10:
            case CODE_SMS_5x12:
                return new RegionRatios(0.15, 0.15, 0.7, 0.7);
            case CODE_OCR_B_ALL:
                return new RegionRatios(0.05, 0.2, 0.9, 0.6);
            case CODE_OCR_B_SWISS_IDS:
            case CODE_OCR_B_SWISS_PASSPORTS:
            case CODE_OCR_B_FRENCH_IDS:
            case CODE_OCR_B_DRV_LICENSES:
            case CODE_CFF_CARDS:
            case CODE_OCR_B_ROMANIAN_IDS:
                return new RegionRatios(0.05, 0.25, 0.9, 0.5);
            case CODE_OCR_B_BVR:
                return new RegionRatios(0.05, 0.3, 0.9, 0.4);
            case CODE_INSURANCE_CARDS:
                return new RegionRatios(0.1, 0.25, 0.8, 0.5);
            case CODE_SKI_CODES:
                return new RegionRatios(0.2, 0.25, 0.6, 0.5);
            case CODE_1D2D_DATA_MATRICES:
            case CODE_1D2D_DATABARS:
            case CODE_1D2D_ALL:
            case CODE_1D2D_BARCODES_ALL:
            case CODE_1D2D_BARCODES_EAN_8:
            case CODE_1D2D_BARCODES_EAN_13:
            case CODE_1D2D_BARCODES_CODE_128:
            case CODE_1D2D_BARCODES_CODE_39:
            case CODE_1D2D_BARCODES_UPC_E:
                return new RegionRatios(0.1, 0.25, 0.8, 0.5);
            default:
            {
                // Combined types: keep the widest and the tallest region of the single types set
                RegionRatios rr = new RegionRatios(0.0, 0.0, 0.0, 0.0);
                // The loop probes the powers of two from bit 1 upward and stops at the first one
                // isKnownCodeType rejects. Bits 1 to 23 are all known, so the loop ends at bit 24,
                // and bit 0 is never probed. Each probed bit hits an exact case, so the recursion
                // is one level deep.
                for(int i=1; isKnownCodeType((int)Math.pow(2.0, i)); i++) {
                    int code_type = (int)Math.pow(2.0, i);

                    if( (code_type & format) > 0 ) {
                        RegionRatios current_rr = getPreferredRegionOfInterestRatios(code_type);

                        // Width and height are chosen separately. The widest width brings its
                        // left, and the tallest height brings its top. For QR | BVR, BVR (0.05,
                        // 0.3, 0.9, 0.4) comes first. Then QR (0.15, 0.15, 0.7, 0.7) raises only
                        // the height. The result is (0.05, 0.15, 0.9, 0.7). Because the comparison
                        // is strict, a tie keeps the lower bit's values.
                        if( rr.width < current_rr.width ) {
                            rr.width = current_rr.width;
                            rr.left = current_rr.left;
                        }

                        if( rr.height < current_rr.height ) {
                            rr.height = current_rr.height;
                            rr.top = current_rr.top;
                        }
                    }
                }

                // If no bit in 1 to 23 matched, for example format 0, width and height become 1.0
                // while left and top stay 0, which gives the full frame.
                rr.height = (rr.height > 0.0) ? rr.height : 1.0;
                rr.width = (rr.width > 0.0) ? rr.width : 1.0;

                return rr;
            }
        }
    }

    /**
     * Exact match only. Dot codes, plates and ski codes get a box, and every other value,
     * combinations included, gets all zeros.
     */
    public static RegionRatios getPreferredUITargetRatios(int format)
    {
        switch (format)
        {
            case CODE_DOT_1_CODES:
            case CODE_PLATES:
                return new RegionRatios( 0.35, 0.4, 0.3, 0.2);
            case CODE_SKI_CODES:
                return new RegionRatios(0.25, 0.45, 0.5, 0.1);
            default:
                return new RegionRatios(0.0, 0.0, 0.0, 0.0);
        }
    }

     /**
      * Accepts the single bits 1 to 23 and three masks. Only powers of two are probed from the
      * loop above, so the masks make no difference there.
      */
     private static boolean isKnownCodeType(int code_type) {
        switch(code_type) {
            case CODE_AZTEC_CODES:
            case CODE_CFF_CARDS:
            case CODE_DOT_1_CODES:
            case CODE_INSURANCE_CARDS:
            case CODE_OCR_B_ALL:
            case CODE_OCR_B_BVR:
            case CODE_OCR_B_FRENCH_IDS:
            case CODE_OCR_B_SWISS_IDS:
            case CODE_OCR_B_SWISS_PASSPORTS:
            case CODE_OCR_B_DRV_LICENSES:
            case CODE_OCR_B_ROMANIAN_IDS:
            case CODE_OCR:
            case CODE_PLATES:
            case CODE_QR_CODES:
            case CODE_SKI_CODES:
            case CODE_SMS_4x10:
            case CODE_SMS_5x12:
            case CODE_1D2D_ALL:
            case CODE_1D2D_BARCODES_ALL:
            case CODE_1D2D_DATABARS:
            case CODE_1D2D_DATA_MATRICES:
            case CODE_1D2D_BARCODES_EAN_13:
            case CODE_1D2D_BARCODES_EAN_8:
            case CODE_1D2D_BARCODES_UPC_E:
            case CODE_1D2D_BARCODES_CODE_128:
            case CODE_1D2D_BARCODES_CODE_39:
                return true;
        }

        return false;
    }


    /**
     * Exact match only. Combinations other than the three listed masks return "Unknown". Negative
     * values give error messages.
     */
    public static String getDescription(int format)
    {
        switch (format)
        {
            case ERROR_UNSUPPORTED_TYPE_OF_CODE:
                return "The enabled decoding type don't match the current version of the library. Be sure to only enable code type that are enabled in the current library";
            case ERROR_UNKNOWN_TRUN_COMMAND:
                return "The current decoding orientation is not valid";
            case ERROR_ROI_OUT_OF_BOUNDS:
                return "The specified region of interest is not valid. Be sure to specify an ROI that is fully included in video stream dimensions";
            case CODE_1D2D_ALL:
                return "General 1D/2D Visual Codes";
            case CODE_1D2D_BARCODES_ALL:
                return "All supported Barcodes";
            case CODE_1D2D_DATABARS:
                return "Databars";
            case CODE_1D2D_DATA_MATRICES:
                return "DataMatrix";
            case CODE_1D2D_BARCODES_EAN_13:
                return "EAN-13";
            case CODE_1D2D_BARCODES_EAN_8:
                return "EAN-8";
            case CODE_1D2D_BARCODES_UPC_E:
                return "UPC-E";
            case CODE_1D2D_BARCODES_CODE_128:
                return "Code-128";
            case CODE_1D2D_BARCODES_CODE_39:
                return "Code-39";
            case CODE_NOTHING:
                return "Nothing";
            case CODE_PLATES:
                return "Swiss Car Plates";
            case CODE_AZTEC_CODES:
                return "Aztec Codes";
            case CODE_QR_CODES:
                return "QR Codes";
            case CODE_SMS_4x10:
                return "SMS Codes (4x10 format)";
            case CODE_SMS_5x12:
                return "SMS Codes (5x12 format)";
            case CODE_OCR_B_SWISS_IDS:
                return "Swiss ID Cards";
            case CODE_OCR_B_SWISS_PASSPORTS:
                return "Swiss Passports";
            case CODE_OCR_B_FRENCH_IDS:
                return "French ID Cards";
            case CODE_OCR_B_DRV_LICENSES:
                return "Swiss Driving Licenses";
            case CODE_CFF_CARDS:
                return "CFF Cards";
            case CODE_INSURANCE_CARDS:
                return "Swiss Insurance Cards";
            case CODE_DOT_1_CODES:
                return "Dot Matrix Printed Character Type 1 Codes";
            case CODE_SKI_CODES:
                return "Ski Cards Codes";
            case CODE_OCR:
                return "General OCR";
            case CODE_OCR_B_ROMANIAN_IDS:
                return "Romanian ID Cards";
            case CODE_OCR_B_ALL:
                return "General OCR-B";
            case CODE_OCR_B_BVR:
                return "Swiss Transfer Forms (BVR)";
            case ERROR_NOTHING_TO_READ:
                return "There is currently no valid code type selected. Be sure to set a valid type of code";
            default:
                return "Unknown";
        }
    }
}
