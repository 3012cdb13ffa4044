/*
 * Stand-in for the device's part around the app under Robolectric: a back camera, media playback,
 * the user's answer to the camera permission request, the preview surface coming up and the
 * camera's preview frames.
 */
package device;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import static org.robolectric.Shadows.shadowOf;

public final class Device {

	/** A back camera, and sounds that play. */
	public static void install() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		info.orientation = 90;
		ShadowCamera.addCameraInfo(0, info);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));
	}

	/** The user answers the activity's last permission request with allow or deny. */
	public static void answerPermission(Activity activity, boolean allow) {
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		shadowOf(activity).getNextStartedActivity(); // the system's permission dialog
		if (allow) {
			shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		}
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
	}

	/** The surface of the activity's preview view is created. */
	public static void createSurface(Activity activity, int surfaceViewId) {
		ShadowSurfaceView.FakeSurfaceHolder holder =
				shadowOf((SurfaceView) activity.findViewById(surfaceViewId)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
		}
	}

	/** The open camera delivers a preview frame (NV21) if the app asked for one; tells whether it did. */
	public static boolean frame(byte[] nv21) {
		return ((DeviceCamera) Shadow.extract(DeviceCamera.opened)).deliver(nv21);
	}

	/** The open camera, as the device has it now. */
	public static Camera camera() {
		return DeviceCamera.opened;
	}
}
