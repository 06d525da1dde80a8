/*
 * Hosts playback in a SurfaceView. When its surface is created it takes a screen wake lock,
 * initialises the native libraries, builds a PlayerFFMpeg and a MediaController, and starts
 * playback. When the surface is destroyed it undoes these in reverse and drops the player. The
 * controller drives the player through an adapter that returns neutral values while no player
 * exists, and touching the view shows the controller.
 */
package com.bradatro.player;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.MediaController;

import java.util.Vector;

public class PlayerSurfaceView extends SurfaceView {
	Context context;
	private static final int MEDIA_CONTROL_SHOW_MSEC 	= 5000;
	private MediaController mediaController = null;
	private PlayerFFMpeg player = null;	
	String filename = "";
	private static final String TAG = "PlayerSurfaceView";
	private PowerManager.WakeLock wakeLock = null;
	
	public PlayerSurfaceView(Context context, String filename) {
		super(context);
		this.context = context;
		this.filename = filename;
		SurfaceHolder surfaceHolder = getHolder();
		surfaceHolder.addCallback(surfaceHolderCallback);
	}

	SurfaceHolder.Callback surfaceHolderCallback = new SurfaceHolder.Callback()	{
   	 public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
   		Log.d(TAG, "surfaceChanged(), format: " + Integer.toString(format) 
   				 + ", width: " + Integer.toString(width)
   				 + ", height: " + Integer.toString(height));
	}

	public void surfaceCreated(SurfaceHolder holder) {
   		startPlayer(holder);
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		stopPlayer(holder);
		}
	};
	
	/**
	 * Each surface creation builds a fresh player and controller. The wake lock is taken before
	 * init, so if init fails this returns -1 with the lock held until stopPlayer runs on surface
	 * destruction. The player is opened, given the view's current size, then started, and
	 * stopPlayer undoes these in reverse.
	 */
	private int startPlayer(SurfaceHolder surfaceHolder) {		
		int ret = 0;
		
		//acquire wake lock
		startWakeLock();
		
		ret = PlayerFFMpeg.init(context);
		if (ret == -1) {
			return -1;
		}
		
		player = new PlayerFFMpeg(filename);
		
		addMediaController(context);
		
		player.open();
		player.surfaceCreated(surfaceHolder, getWidth(), getHeight());
		player.start();
		
		return 0;
	}
	
	/**
	 * With no player, as after a failed init, this only hides the controller and releases the wake
	 * lock. Setting player to null makes the wrappers below return their defaults.
	 */
	private int stopPlayer(SurfaceHolder surfaceHolder) {
		if (player != null) {
			player.stop();
			player.surfaceDestroyed(surfaceHolder);
			player.close();
			player  = null;
		}
		
		if (mediaController != null) {
			if (mediaController.isShowing()) {
				mediaController.hide();
			}
		}
		
		stopWakeLock();
		
		return 0;
	}

	/**
	 * Returns the player's live vector, or null when no player exists; the other wrappers report
	 * -1 instead.
	 */
	public Vector<String> getVecSubtitle() {
		return (player == null) ? null : player.getVecSubtitle();
	}

	public int loadSubtitle(String filenameSubtitle) {
		return (player == null) ? -1 : player.loadSubtitle(filenameSubtitle);
	}
	
	public int setAudioChannel(int audioChannel) {
		return (player == null) ? -1 : player.setAudioChannel(audioChannel);
	}
	
	MediaController.MediaPlayerControl mediaPlayerControl = new MediaController.MediaPlayerControl() {

		public boolean canPause() {
			return true;
		}

		public boolean canSeekBackward() {
			return true;
		}

		public boolean canSeekForward() {
			return true;
		}

		public int getBufferPercentage() {
			return (player == null) ? 0 : player.getBufferPercentage();
		}

		public int getCurrentPosition() {
			return (player == null) ? 0 : player.getCurrentPosition();
		}

		public int getDuration() {
			return (player == null) ? 0 : player.getDuration();
		}

		public boolean isPlaying() {
			return (player == null) ? false : player.isPlaying();
		}

		// Pause and start map onto the native pause flag rather than stopping or restarting
		// playback.
		public
		void pause() {
			if (player != null) {
				player.setFlagPause(true);
			}
		}

		public void seekTo(int pos) {
			if (player != null) {
				player.seekTo(pos);
			}
		}

		public void start() {
			if (player != null) {
				player.setFlagPause(false);
			}
		}

		// The native player has no Android audio session.
		public int getAudioSessionId() {
			return 0;
		}
	
	};
	
	/**
	 * The controller anchors to the parent when that is a View, and otherwise to this view. The
	 * parent is read at surface creation, so a view not yet attached anchors to itself.
	 */
	private int addMediaController(Context context) {
		mediaController = new MediaController(context);
		View anchorView = (getParent() instanceof View) ? (View) getParent() : this;
		mediaController.setMediaPlayer(mediaPlayerControl);
		mediaController.setAnchorView(anchorView);
		mediaController.setEnabled(true);
		
		return 0;
	}
		
	/**
	 * Consumes every touch and shows the controller for 5000 ms only when it is hidden, so taps
	 * while it shows do not extend its timeout.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if (mediaController != null
				&& !mediaController.isShowing()) {
			mediaController.show(MEDIA_CONTROL_SHOW_MSEC);
		}
		return true;
	}
	
	/*
	 =============================================
	 	WakeLock
	 =============================================
	*/
	private int startWakeLock() {
		Log.d(TAG, "startWakeLock(), begin");
		
		// The null check stops a second surface creation from taking another lock. With reference
		// counting off, one release frees the lock however many acquires happened.
		if(wakeLock == null) {
			PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "bradatro_player");
			wakeLock.setReferenceCounted(false);
			wakeLock.acquire();
		}
	
		Log.d(TAG, "startWakeLock(), end");
		
		return 0;
	}

	private int stopWakeLock() {
		Log.d(TAG, "stopWakeLock(), begin");
				
		// Clearing the field lets the next startWakeLock create a new lock.
		if(wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
		
		Log.d(TAG, "stopWakeLock(), end");
		
		return 0;
	}
}
