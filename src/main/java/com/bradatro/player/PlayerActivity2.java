/*
 * Plays the file named in the "filename" extra with MediaPlayer on a SurfaceView, starting once
 * the surface is created and releasing the player when the surface is destroyed. startPlayer
 * builds the source either from the path itself or from an HTTP address on a local port. It then
 * sizes the surface to fit the screen and attaches a MediaController that reaches the player
 * through mediaPlayerControl. In HTTP mode with a known duration, seeking restarts the stream at a
 * new start time, and reported positions are shifted by that offset. If playback cannot start, the
 * activity returns the file name as its result and finishes.
 */
package com.bradatro.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import com.bradatro.playerarm7n.R;

public class PlayerActivity2 extends Activity {
	private static final String TAG = "PlayerActivity2";
	private static final int MEDIA_CONTROL_SHOW_MSEC = 5000;
	
	private static final int CODEC_ID_AAC = 86018;
	private static final int CODEC_ID_H264 = 28;
	
	private String filename = "";
	MediaPlayer player = null;
	SurfaceView surfaceView = null;
	SurfaceHolder surfaceHolder = null;
	private MediaController mediaController = null;
	/**
	 * Last source handed to the player.
	 */
	String url = "";
	/**
	 * Start offset, in seconds, of the current HTTP stream. getCurrentPosition adds it back.
	 */
	private int starttime = 0;
	/**
	 * Length in seconds, used in HTTP mode when greater than zero. Otherwise the player's own
	 * duration is reported.
	 */
	private int duration = 0;
	private boolean withHttp = false;

	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.player2);
        
		surfaceView = (SurfaceView)findViewById(com.bradatro.playerarm7n.R.id.surfaceViewPlayer2Video);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		Bundle bundle = getIntent().getExtras();
		filename = bundle.getString("filename");
		if (filename == null) {
			Log.d(TAG, "filename == null");	
			finish();			
		}
		else {
			// Playback waits for the surface, because the player needs a display surface before it
			// is prepared.
			surfaceHolder.addCallback(surfaceHolderCallback);
		}
    }

	SurfaceHolder.Callback surfaceHolderCallback = new SurfaceHolder.Callback() {

		public void surfaceChanged(	SurfaceHolder holder, 
									int format,
									int width, 
									int height) {
			Log.d(TAG, 
				  "surfaceChanged(), " +
				  "format: " + Integer.toString(format) + ", " +
				  "width: " + Integer.toString(width) + ", " +
				  "height: " + Integer.toString(height));
		} // surfaceChanged
		
		public void surfaceCreated(SurfaceHolder holder) {
			// The first start always plays the path directly, without HTTP and from the beginning.
			if (startPlayer(holder, false, 0) == -1) {
				Bundle bundle = new Bundle();
				bundle.putString("filename", filename);
				
				Intent intentResult = new Intent();
				intentResult.putExtras(bundle);
				
				// Failure is reported with RESULT_OK and the file name in the extras, so the
				// caller reads the extras, not the result code, to learn which file failed.
				setResult(RESULT_OK, intentResult);
				
				finish();
			} // if
		} // surfaceCreated
		
		public void surfaceDestroyed(SurfaceHolder holder) {
			stopPlayer(holder);
		} // surfaceDestroyed
	};

	private int startPlayer(SurfaceHolder surfaceHolder, boolean withHttp, int starttime) {
		// A new controller is created on every start, including restarts from seekTo.
		addMediaController(this);
		
		this.withHttp = withHttp;
		try {			
			if (withHttp == false) {
				url = filename;
			}
			else {
				if (starttime > 0) {
					// The path plus ".ts" is appended to the local address, and a positive start
					// time is passed as the starttime query value in seconds.
					url = "http://127.0.0.1:50000" + filename + ".ts?cmd=lft&starttime=" + String.valueOf(starttime);
				}
				else {
					url = "http://127.0.0.1:50000" + filename + ".ts?cmd=lft";
				} // if
			} // if
			player = new MediaPlayer();
	        player.setDataSource(url);
	        
	        player.setDisplay(surfaceHolder);
	        // prepare blocks until the source is ready, so the video size is known for the layout
	        // below.
	        player.prepare();

			int videoWidth = player.getVideoWidth();
			int videoHeight = player.getVideoHeight();
			if (videoWidth > 0 && videoHeight > 0) {
				Display display = getWindowManager().getDefaultDisplay();

				float wRatio = (float)videoWidth / display.getWidth();
				float hRatio = (float)videoHeight / display.getHeight();
				// The larger ratio makes both sides fit the display while keeping the aspect
				// ratio. For 1280x720 on 640x480 the ratios are 2.0 and 1.5, giving 640x360 with a
				// top margin of 60 and a left margin of 0.
				float fRatio = Math.max(wRatio, hRatio);

				videoWidth =  (int)Math.ceil(videoWidth / fRatio);
				videoHeight = (int)Math.ceil(videoHeight / fRatio);
				
				RelativeLayout.LayoutParams lp = 
						(RelativeLayout.LayoutParams)surfaceView.getLayoutParams();
				lp.width = videoWidth;
				lp.height = videoHeight;
				lp.leftMargin = (display.getWidth() - videoWidth) / 2;
				lp.topMargin = (display.getHeight() - videoHeight) / 2;	
				
				surfaceView.setLayoutParams(lp);
			} // if
			player.start();
		} // try
		catch (Exception exception) {
			exception.printStackTrace();
			// A player that failed cannot be stopped later, so it is released here.
			player.release();
			player = null;
			return -1;
		} // catch
		
		return 0;
	} // startPlayer
	
	private int stopPlayer(SurfaceHolder surfaceHolder) {
		// The null check makes repeated calls harmless, e.g. surfaceDestroyed after a failed start
		// has already cleared the player.
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		} // if
		
		return 0;
	} // stopPlayer	
	
	private int addMediaController(Context context) {
		mediaController = new MediaController(context);
		mediaController.setMediaPlayer(mediaPlayerControl);
		mediaController.setAnchorView(surfaceView);
		mediaController.setEnabled(true);
		
		return 0;
	} // addMediaController
	
	MediaController.MediaPlayerControl mediaPlayerControl = new MediaController.MediaPlayerControl() {		
		public void seekTo(int pos) {
			if (player != null) {
				// In HTTP mode the stream is restarted at the target second instead of seeking. A
				// seek to 90500 ms restarts at 90 s, dropping the extra 500 ms.
				if (withHttp == true && duration > 0) {
					starttime = pos / 1000;
					stopPlayer(surfaceHolder);
					startPlayer(surfaceHolder, true, starttime);
				}
				else {
					player.seekTo(pos);
				}
			} // if
		} // seekTo
		
		public void pause() {
			if (player != null) {
				player.pause();
			} // if
		} // pause
		
		public boolean isPlaying() {
			boolean playing = false;
			if (player == null) {
				playing = false;
			}
			else {
				playing = player.isPlaying();
			} // if
				
			return playing;
		} // isPlaying
		
		public int getDuration() {
			int msecDuration = 0;
			if (player == null) {
				msecDuration = 0;
			}
			else {
				if (withHttp == true && duration > 0) {
					msecDuration = duration * 1000;
				}
				else {
					msecDuration = player.getDuration();
				}
			} // if
			
			return msecDuration;
		} // getDuration
		
		public int getCurrentPosition() {
			int msecCurrentPosition = 0;
			
			if (player == null) {
				msecCurrentPosition = 0;
			}
			else {
				msecCurrentPosition = player.getCurrentPosition();
				if (withHttp == true && starttime > 0) {
					// Adds the stream's start offset so the controller shows the position within
					// the whole file. For example, 5000 ms into a stream started at 90 s reports
					// 95000.
					msecCurrentPosition += starttime * 1000;
				} // if
			} // if
			
			return msecCurrentPosition;
		} // getCurrentPosition
		
		public int getBufferPercentage() {
			int percentage = 0;
			
			if (player == null) {
				percentage = 0;
			}
			else {
				// Full buffering is reported whenever a player exists.
				percentage = 100;
			} // if
			
			return percentage;
		} // getBufferPercentage
		
		public boolean canSeekForward() {
			return true;
		} // canSeekForward
		
		public boolean canSeekBackward() {
			return true;
		} // canSeekBackward
		public boolean canPause() {
			return true;
		} // canPause

		public void start() {
			if (player != null) {
				player.start();
			} // if
		}

		public int getAudioSessionId() {
			return (player == null) ? 0 : player.getAudioSessionId();
		}
	}; // MediaPlayerControl

	public boolean onTouchEvent(MotionEvent motionEvent) {
		// A touch shows the controller for five seconds. Touches while it is already visible do
		// not extend that time.
		if (mediaController != null && 
				mediaController.isShowing() == false) {
			mediaController.show(MEDIA_CONTROL_SHOW_MSEC);
		} // if		
	
		return true;
	} // onTouchEvent
} // class
