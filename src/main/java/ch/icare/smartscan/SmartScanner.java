/*
 * Drives camera scanning for an activity. Window options must be requested before setContentView,
 * and setSurfaceView and setCanvasDrawer only work after it. init creates the CameraManager and
 * opens it at once if the surface exists, or else from surfaceCreated. release quits the decode
 * handler and closes the camera. Orientation, decoding type, region and torch are kept in fields
 * and pushed to the camera manager in initCamera.
 */
package ch.icare.smartscan;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;

import ch.icare.icaredecoders.IcareDecoders;
import ch.icare.icaredecoders.RegionRatios;
import ch.icare.smartscan.camera.CameraManager;
import ch.icare.smartscan.camera.FeedbackManager;
import ch.icare.smartscan.camera.DecodeThreadHandler;

import java.io.IOException;

public class SmartScanner implements SurfaceHolder.Callback
{
	public static final boolean DEBUG = false;
	
    /**
     * ID_DECODE and ID_QUIT are also read by DecodeResultHandler, which answers with
     * ID_DECODE_SUCCEEDED or ID_DECODE_FAILED.
     */
    public static final int ID_AUTO_FOCUS = 1;
    public static final int ID_DECODE = 2;
    public static final int ID_DECODE_FAILED = 3;
    public static final int ID_DECODE_SUCCEEDED = 4;
    public static final int ID_LAUNCH_PRODUCT_QUERY = 5;
    public static final int ID_QUIT = 6;
    public static final int ID_RESUME_DECODING = 7;
    public static final int ID_RETURN_SCAN_RESULT = 8;
    public static final int ID_PAUSE_DECODING = 9;

	private CameraManager mCameraManager;

	private DecodeThreadHandler handler;

	private FeedbackManager feedbackManager;

	private Rect regionOfInterest;

	// Orientation code for the camera manager: 0 portrait, 1 landscape,
	// 2 reverse portrait, 3 reverse landscape
	private int orientation = 1;

	private CanvasDrawer canvasDrawer;

	private boolean torchEnabled;

	private boolean surfaceAvailable;

	private boolean contentViewSet;

	protected SurfaceView mSurfaceView;

	private int cameraBugTitleRes;

	private int cameraBugMessageRes;

	/**
	 * regionOfInterest stays null until setDecodingType or setRegionOfInterest is called.
	 */
	private int decodingType = IcareDecoders.CODE_1D2D_ALL;
    
    private boolean continuousDecoding;

    Activity activity;

	public SmartScanner(Activity activity)
	{
		this.activity = activity;
		handler = null;
		feedbackManager = new FeedbackManager(activity);
	}

	private void initCamera(SurfaceHolder surfaceHolder)
	{
		// These fields are copied on every initialization, so changes made before init take effect
		// here.
		mCameraManager.setOrientation(orientation);
		mCameraManager.setDecodingType(decodingType);
		mCameraManager.setRegionOfInterest(regionOfInterest);

		if (surfaceHolder == null)
		{
			throw new IllegalStateException("No surfaceholder provided.");
		}
		if (mCameraManager.isOpen())
		{
			Log.w("SmartScanner",  "initialize camera while already open.");
		}
		else
		{
			try
			{
				mCameraManager.openDriver(surfaceHolder);
				// The handler is created only after openDriver succeeds. On failure it stays null
				// and the error dialog is shown, yet onDecoderLoaded below still runs.
				if (handler == null)
				{
					handler = new DecodeThreadHandler(this, activity, mCameraManager);
				}
			}
			catch (IOException ioex) {
				Log.w("SmartScanner", ioex);
				showCameraErrorDialog();
			}
			catch (RuntimeException rte)
			{
				Log.e("SmartScanner", "RTE:" + rte.toString());
				showCameraErrorDialog();
			}

			if (activity instanceof OnDecoderLoadedListener)
			{
				((OnDecoderLoadedListener) activity).onDecoderLoaded();
			}

			if (torchEnabled)
			{
				mCameraManager.setTorch(torchEnabled);
			}
		}
	}

	/**
	 * Window features must be requested before setContentView. Once setContentView has been
	 * called, this logs and returns true so callers skip the request.
	 */
	private boolean isContentViewLocked()
	{
		if (contentViewSet)
		{
			Log.e("SmartScanner", "ContentView already set. Unable to set parameter.");
			return true;
		}

		return false;
	}

	/**
	 * Uses the resource ids given to setCameraBugResources. The OK button finishes the activity
	 * through FinishOnClickListener.
	 */
	private void showCameraErrorDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getString(cameraBugTitleRes));
		builder.setMessage(activity.getString(cameraBugMessageRes));
		builder.setPositiveButton(activity.getString(android.R.string.ok), new FinishOnClickListener(this));
		builder.show();
	}

	public static final String getVersion()
	{
		return "SmartScan Android v1.2.1";
	}

	public void adjustRegionOfInterest(int deltaX, int deltaY)
	{
		if (mCameraManager != null)
		{
			mCameraManager.adjustFramingRect(deltaX, deltaY);
		}
	}

	public CameraManager getCameraManager()
	{
		return mCameraManager;
	}

	public DecodeThreadHandler getHandler()
	{
		return handler;
	}

	public String getIcareDecodersSDKDescription()
	{
		if(handler != null)
			return handler.getSDKDescription();
		else
			return "ERROR : IcareDecoders not initialized";
	}
	
	public Rect getPreferredRegionOfInterest()
	{
		return getPreferredRegionOfInterest(IcareDecoders.CODE_NOTHING);
	}
	
	/**
	 * x is the short display side and y the long one. Width is y times the width ratio and height
	 * is x times the height ratio, each at least 220 px. Portrait orientations clamp them, and the
	 * box is centered, so the ratio's left and top are ignored. For 1080x1920 with ratios (0.1,
	 * 0.25, 0.8, 0.5): in landscape the size is 1536x540 at (192, 270). In portrait the width
	 * clamps to 1080, giving (0, 690, 1080, 1230).
	 */
	public Rect getPreferredRegionOfInterest( int codeType)
	{
		RegionRatios ratios;

		WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		int x, y;

		if (display.getWidth() < display.getHeight())
		{
			x = display.getWidth();
			y = display.getHeight();
		}
		else
		{
			x = display.getHeight();
			y = display.getWidth();
		}

		// CODE_NOTHING means "use the current decodingType", so its full-frame ratios cannot be
		// requested through this parameter.
		if( codeType == IcareDecoders.CODE_NOTHING )
			ratios = IcareDecoders.getPreferredRegionOfInterestRatios(decodingType);
		else
			ratios = IcareDecoders.getPreferredRegionOfInterestRatios(codeType);

		int qrSizeWidth = Math.max(220, (int) (y * ratios.width));
		int qrSizeHeight = Math.max(220, (int) (x * ratios.height));

		if (this.orientation == 0
		 || this.orientation == 2)
		{
			qrSizeWidth = Math.min(qrSizeWidth, x);
			qrSizeHeight = Math.min(qrSizeHeight, y);
		}

		int topOffset = (int) (Math.floor((orientation == 0
										|| orientation == 2) ? (y - qrSizeHeight) / 2
										: (x - qrSizeHeight) / 2));

		int leftOffset = (int) (Math.floor((orientation == 0
										|| orientation == 2) ? (x - qrSizeWidth) / 2
										: (y - qrSizeWidth) / 2));

		return new Rect(leftOffset, topOffset, leftOffset + qrSizeWidth, topOffset + qrSizeHeight);
	}

	public Rect getRegionOfInterest()
	{
		if (mCameraManager != null)
		{
			return mCameraManager.getRegionOfInterest();
		}

		return null;
	}

	/**
	 * Plays the feedback first and then notifies the activity. In continuous mode it sends
	 * ID_RESUME_DECODING.
	 */
	public void handleDecoderResult(DecodedResult decodedResult)
	{
		feedbackManager.playFeedback();
		
		if (activity instanceof OnDecoderResultFoundListener)
		{
			((OnDecoderResultFoundListener) activity).onResultFound(decodedResult);
		}

		if (continuousDecoding)
		{
			restartDecoding();
		}
	}

	/**
	 * Needs setSurfaceView to have found the view. Each call makes a new CameraManager and clears
	 * handler, so initCamera builds a new DecodeThreadHandler.
	 */
	public void init()
	{
		mCameraManager = new CameraManager(activity);
		handler = null;
		SurfaceHolder holder = mSurfaceView.getHolder();

		if (surfaceAvailable)
		{
			initCamera(holder);
		}
		else
		{
			holder.addCallback(this);
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		feedbackManager.start();
		
		if (canvasDrawer != null)
		{
			canvasDrawer.setCameraManager(mCameraManager);
		}
	}

	public boolean isFlashAvailable()
	{
		if (mCameraManager != null)
		{
			return mCameraManager.isTorchAvailable();
		}

		return false;
	}
	
	public void pauseDecoding()
	{
		if (handler != null)
		{
			handler.sendEmptyMessage(ID_PAUSE_DECODING);
		}
	}

	/**
	 * Needs init to have run first, because closeDriver is called on mCameraManager without a null
	 * check.
	 */
	public void release()
	{
		if (handler != null)
		{
			handler.quit();
			handler = null;
		}
		
		mCameraManager.closeDriver();
		
		if (!surfaceAvailable)
		{
			mSurfaceView.getHolder().removeCallback(this);
		}
		
		feedbackManager.stop();

		if (canvasDrawer != null)
		{
			canvasDrawer.setCameraManager(null);
		}
	}

	public void restartDecoding()
	{
		if (handler != null)
		{
			handler.sendEmptyMessage(ID_RESUME_DECODING);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setActionBar()
	{
		if (!isContentViewLocked())
		{
			activity.requestWindowFeature(Window.FEATURE_ACTION_BAR);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setActionBarOverlay()
	{
		if (!isContentViewLocked())
		{
			activity.requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		}
	}

	public void setBeepOn(int rawResId)
	{
		feedbackManager.setBeepResource(rawResId);
	}

	public void setCameraBugResources(int titleResource, int messageResource)
	{
		cameraBugTitleRes = titleResource;
		cameraBugMessageRes = messageResource;
	}

	/**
	 * Must follow setContentView so that findViewById can find the view.
	 */
	public void setCanvasDrawer(int canvasDrawerID)
	{
		if (contentViewSet)
		{
			canvasDrawer = (CanvasDrawer) activity.findViewById(canvasDrawerID);
		}
		else
		{
			Log.e("SmartScanner", "ContentView not set yet. Set it first");
		}
	}

	public void setContentView(int resLayoutId)
	{
		contentViewSet = true;
		activity.setContentView(resLayoutId);
	}

    public void setContinuousDecoding(boolean enabled)
    {
    	continuousDecoding = enabled;
    }
    
	/**
	 * The region is recomputed from the current orientation, so call setOrientation first. The
	 * camera manager only gets the new type and region at the next initCamera.
	 */
	public void setDecodingType(int codeType)
	{
		decodingType = codeType;
		regionOfInterest = getPreferredRegionOfInterest();
	}
	
	/**
	 * The stored state is applied now if a camera manager exists, and again after the camera
	 * opens.
	 */
	public boolean setFlashEnabled(boolean enabled)
	{
		torchEnabled = enabled;
		if (mCameraManager != null)
		{
			mCameraManager.setTorch(torchEnabled);
		}

		return torchEnabled;
	}

	public void setFullscreen()
	{
		if (!isContentViewLocked())
		{
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	public void setNoTitle()
	{
		if (!isContentViewLocked())
		{
			activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
	}

	/**
	 * Maps ActivityInfo constants to the codes 0 to 3, with unknown values mapped to 1. The
	 * requested-orientation check compares the raw argument.
	 */
	public void setOrientation(int orientation)
	{
		switch (orientation)
		{
		    case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
			    this.orientation = 2;
			    break;
		    case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
			    this.orientation = 0;
			    break;
		    case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
			    this.orientation = 1;
			    break;
		    case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
			    this.orientation = 3;
			    break;
		    default:
			    this.orientation = 1;
		}

		if (activity.getRequestedOrientation() != orientation)
		{
			activity.setRequestedOrientation(orientation);
		}
	}

	/**
	 * The Rect is copied. It goes to the camera manager at once if one exists, and it is also kept
	 * for the next initCamera.
	 */
	public void setRegionOfInterest(Rect roi)
	{
		regionOfInterest = new Rect(roi);
		if (mCameraManager != null)
		{
			mCameraManager.setRegionOfInterest(regionOfInterest);
		}
	}

	public void setScreenOn()
	{
		if (!isContentViewLocked())
		{
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	public void setSurfaceView(int surfaceViewID)
	{
		if (contentViewSet)
		{
			mSurfaceView = (SurfaceView) activity.findViewById(surfaceViewID);
		}
		else
		{
			Log.e("SmartScanner", "ContentView not set yet. Set it first");
		}
	}

	public void setVibrateOn(boolean enabled)
	{
		feedbackManager.setVibrate(enabled);
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int arg1, int arg2, int arg3)
	{

	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder)
	{
		// A null holder is only logged here. initCamera then throws IllegalStateException.
		if (surfaceHolder == null)
		{
			Log.e("SmartScanner", "surfaceCreated() null holder");
		}
		// Only the first creation while no surface is available initializes the camera.
		// surfaceDestroyed resets the flag.
		if (!surfaceAvailable)
		{
			surfaceAvailable = true;
			initCamera(surfaceHolder);
		}
	}

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder)
    {
    	surfaceAvailable = false;
    }
}
