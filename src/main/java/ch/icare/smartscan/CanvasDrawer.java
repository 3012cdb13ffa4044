/*
 * A view that dims everything outside the camera manager's region of interest with four filled
 * bands and then strokes the region itself. It draws nothing while no camera manager is attached
 * or while the region is null.
 */
package ch.icare.smartscan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import ch.icare.smartscan.camera.CameraManager;

public class CanvasDrawer extends View {
	private Paint targetPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint backgroundPaint;
	protected CameraManager mCameraManager;

	public CanvasDrawer(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);

		targetPaint.setStyle(Paint.Style.STROKE);
		targetPaint.setStrokeWidth(2.0f);
		targetPaint.setColor(Color.parseColor("#ff009ee0"));

		backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		backgroundPaint.setStyle(Paint.Style.FILL);
		backgroundPaint.setColor(Color.parseColor("#80ffffff"));
	}

	@Override
	public void onDraw(Canvas canvas) {
		if(mCameraManager != null) {
			Rect target = mCameraManager.getRegionOfInterest();
	
			if (target != null) {	
				int width = canvas.getWidth();
				int height = canvas.getHeight();
	
				// The left band ends at target.left and the top band ends at target.top. The right
				// and bottom bands start at right+1 and bottom+1. This leaves the region's edge
				// rows and columns undimmed.
				canvas.drawRect(0, 0, width, target.top, backgroundPaint);						// top rect		
				canvas.drawRect(0, target.top, target.left, target.bottom+1, backgroundPaint);// left rect				
				canvas.drawRect(target.right+1, target.top, width, target.bottom+1, backgroundPaint); // right rect				
				canvas.drawRect(0, target.bottom+1, width, height, backgroundPaint); 				// bottom rect			
				canvas.drawRect(target, targetPaint); 										// target rect
			}
		}
	}

	public void setBackgroundPaint(Paint paint) {
		backgroundPaint = paint;
	}

	/**
	 * SmartScanner sets this in init and clears it in release. Setting it does not call
	 * invalidate.
	 */
	protected void setCameraManager(CameraManager value) {
		mCameraManager = value; 
	}
	
	public void setTargetPaint(Paint paint) {
		targetPaint = paint;
	}
}
