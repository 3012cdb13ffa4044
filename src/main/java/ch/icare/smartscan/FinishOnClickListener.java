/*
 * A dialog button listener that finishes the scanner's activity. It is used for the OK button of
 * the camera error dialog.
 */
package ch.icare.smartscan;

import android.content.DialogInterface;

class FinishOnClickListener implements DialogInterface.OnClickListener {
	
	final SmartScanner scanner;
	
	FinishOnClickListener(SmartScanner scanner) {
		this.scanner = scanner;
	}
	
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        scanner.activity.finish();
    }
}
