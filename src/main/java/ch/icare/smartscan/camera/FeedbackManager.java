/*
 * setBeepResource must come before start(), which creates the player; a resource of 0 leaves it
 * null, so playFeedback then only vibrates if vibrate is set.
 */
package ch.icare.smartscan.camera;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

/**
 * Beeps and vibrates when a code is found. The beep is loaded by start() and freed by stop().
 */
public final class FeedbackManager {

	private static final long VIBRATE_DURATION = 200L;

	private final Activity activity;
	private int beepResource;
	private boolean vibrate;
	private MediaPlayer mediaPlayer;

	public FeedbackManager(Activity activity) {
		this.activity = activity;
	}

	public void setBeepResource(int beepResource) {
		this.beepResource = beepResource;
	}

	public void setVibrate(boolean vibrate) {
		this.vibrate = vibrate;
	}

	public void start() {
		if (beepResource != 0 && mediaPlayer == null) {
			// Routes the volume keys to the music stream the beep plays on while this activity is
			// in front.
			activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			// MediaPlayer.create returns null on failure, which playFeedback treats as no sound.
			mediaPlayer = MediaPlayer.create(activity, beepResource);
		}
	}

	public void stop() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	public void playFeedback() {
		if (mediaPlayer != null) {
			// Rewinds so a beep that already played starts again from its beginning.
			mediaPlayer.seekTo(0);
			mediaPlayer.start();
		}
		if (vibrate) {
			((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VIBRATE_DURATION);
		}
	}
}
