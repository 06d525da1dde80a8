/*
 * Plays raw 16-bit PCM through an Android AudioTrack in streaming mode, and can dump byte buffers
 * to files. open must run before play, because play uses the track that open creates. play writes
 * one chunk and then calls play on the track. close releases the track and nulls the field, so a
 * later open builds a fresh one. writeFile is static and does not touch the playback state.
 */
package com.bradatro.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class AudioOut {
	
	private AudioTrack mAudioTrack;
	private static final String TAG = "AudioOut";
	
	private int index1 = 0;
	
	public AudioOut() {
		
	}
	
	public void open(int sampleRateInHz, int channels, int frameSizeMax) {
		
		Log.d(TAG, "sampleRateInHz: " + Integer.toString(sampleRateInHz) + ", channels: " + Integer.toString(channels) + ", frameSizeMax: " + Integer.toString(frameSizeMax));
		// The track is set up for 16-bit stereo on the music stream. frameSizeMax is used as its
		// buffer size in bytes.
		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 
				sampleRateInHz, 
				AudioFormat.CHANNEL_CONFIGURATION_STEREO, 
				AudioFormat.ENCODING_PCM_16BIT, 
				frameSizeMax, 
				AudioTrack.MODE_STREAM);
		
	}
	
	public void close() {
		
		if (mAudioTrack != null)
			mAudioTrack.release();
		mAudioTrack = null;
		
	}
	
	public void play(byte[] audioSamples, int size) {
		
		
		// A short write is only logged, and play is still called. Any bytes the track did not
		// accept from this chunk are not retried.
		if (mAudioTrack.write(audioSamples, 0, size) != size)
			Log.w(TAG, "Could not write all the samples to the audio device");
		mAudioTrack.play();
		
		return;
	}
	
	private int savePCM(int index, byte[] buf, int size) {
		
		String path = "/sdcard/movie/java/";
		String filename = path + Integer.toString(index) + ".pcm";
		
		return writeFile(filename, buf, size);
	}
	
	/**
	 * Writes the first size bytes of content to filename, creating the parent folders first.
	 * Returns the byte count the channel reports, or -1 on IOException. The name must contain a
	 * '/', because the parent folder is cut at the last one.
	 */
	public static int writeFile(String filename, byte[] content, int size) {
		
		ByteBuffer buf = ByteBuffer.wrap(content, 0, size);
		
		int ret = -1;
		
		try {
			File path = new File(filename.substring(0, filename.lastIndexOf("/")));
			path.mkdirs();
			
			FileOutputStream out= new FileOutputStream(filename);
			FileChannel fc= out.getChannel();
			try {
				ret = fc.write(buf);
			} finally {
				fc.close();
			}
			
		} catch (IOException e) {
				e.printStackTrace();
				ret = -1;
		}
		
		return ret;
	}
	
}
