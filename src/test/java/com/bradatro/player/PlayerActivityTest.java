/*
 * Plays the committed clip through PlayerActivity without a device: Screen implements the surface
 * holder the player draws to and records each bitmap and text drawn, while an AudioTrack listener
 * collects every buffer of sound. play() must come first in each test; it starts the activity with
 * a filename extra, hands Screen to the view's surface callback and waits for the first frame and
 * sound. surfaceGoes then destroys the surface and removes the listener after each test. Tests
 * check picture, subtitles, pause and resume, the subtitle and audio channel menus, charset
 * re-saving and playing from the app's web server.
 */
package com.bradatro.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;
import android.os.PowerManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.MediaController;

import com.android.internal.view.menu.MenuBuilder;
import com.bradatro.playerarm7n.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

	/** The system's side of the surface: a canvas on a bitmap that remembers what was drawn. */
	static class Screen implements SurfaceHolder {
		/**
		 * Filled from the thread that draws while the test thread reads, hence the synchronized
		 * list and the volatile fields.
		 */
		final List<String> texts = Collections.synchronizedList(new ArrayList<String>());
		volatile Bitmap frame;
		volatile int frames;
		/**
		 * One fixed 1000x1000 canvas is reused for every frame; only these drawBitmap and drawText
		 * overloads are recorded, so drawing through other overloads would not show up in frame or
		 * texts.
		 */
		private final Canvas canvas = new Canvas(Bitmap.createBitmap(1000, 1000, Bitmap.Config.RGB_565)) {
			@Override
			public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
				frame = bitmap;
				super.drawBitmap(bitmap, left, top, paint);
			}

			@Override
			public void drawText(String text, int start, int end, float x, float y, Paint paint) {
				texts.add(text.substring(start, end));
				super.drawText(text, start, end, x, y, paint);
			}
		};

		public Canvas lockCanvas() { return canvas; }
		public Canvas lockCanvas(Rect dirty) { return canvas; }
		/**
		 * Each posted frame is counted, which is what play() waits on.
		 */
		public void unlockCanvasAndPost(Canvas canvas) { frames++; }
		public void addCallback(Callback callback) {}
		public void removeCallback(Callback callback) {}
		public boolean isCreating() { return false; }
		public void setType(int type) {}
		public void setFixedSize(int width, int height) {}
		public void setSizeFromLayout() {}
		public void setFormat(int format) {}
		public void setKeepScreenOn(boolean screenOn) {}
		public Rect getSurfaceFrame() { return new Rect(0, 0, 1000, 1000); }
		/**
		 * No real Surface exists here, so getSurface answers null.
		 */
		public Surface getSurface() { return null; }
	}

	final Screen screen = new Screen();
	final List<byte[]> samples = Collections.synchronizedList(new ArrayList<byte[]>());
	/**
	 * Keeps every buffer written to any AudioTrack, in order.
	 */
	final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> samples.add(data);
	PlayerActivity activity;
	PlayerSurfaceView view;

	/**
	 * Polls about every 10 ms for up to 500 tries, roughly 5 s, then asserts the condition once
	 * more so a timeout fails the test.
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500 && !condition.call(); i++)
			Thread.sleep(10);
		assertTrue(condition.call());
	}

	/** Starts PlayerActivity as FileBrowser does, and lets the surface appear. */
	MediaController.MediaPlayerControl play(String filename) throws Exception {
		// The listener goes on before the activity starts, so the first buffers are not missed.
		ShadowAudioTrack.addAudioDataListener(listener);
		Intent intent = new Intent().putExtra("filename", filename);
		activity = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
		// The view is the content's first child; its surface callback is then called directly, as
		// the system would once the surface exists.
		view = (PlayerSurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		view.surfaceHolderCallback.surfaceCreated(screen);
		waitFor(() -> screen.frames > 0 && samples.size() > 0);
		return view.mediaPlayerControl;
	}

	@After
	public void surfaceGoes() {
		if (view != null)
			view.surfaceHolderCallback.surfaceDestroyed(screen);
		ShadowAudioTrack.removeAudioDataListener(listener);
	}

	static File folderWithClip() throws Exception {
		File root = FileBrowserTest.folder("videos");
		FileBrowserTest.clip(root, "clip.mp4");
		return root;
	}

	/**
	 * One cue from 0 to 5 s, longer than the 2 s clip, so the text stays up for the whole play;
	 * the charset decides the bytes on disk.
	 */
	static void srt(File file, String text, String charset) {
		Util.writeFile(file.getAbsolutePath(), ("1\r\n00:00:00,000 --> 00:00:05,000\r\n" + text + "\r\n\r\n").getBytes(java.nio.charset.Charset.forName(charset)));
	}

	@Test
	public void playShowsPictureSubtitleAndSoundUnderControl() throws Exception {
		File root = folderWithClip();
		srt(new File(root, "clip.srt"), "Hello <i>subtitle</i>", "UTF-8");

		MediaController.MediaPlayerControl control = play(root + "/clip.mp4");

		// Playing records the video's folder as the last path.
		assertEquals(root.getAbsolutePath(), new Configure().getItem(Configure.VIDEO_PATH_LAST));
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(wakeLock.isHeld());
		// 2000 ms is the clip's 2 s length.
		assertEquals(2000, control.getDuration());

		// The picture is the clip's, fitted and centred on black.
		Bitmap frame = screen.frame;
		// More than five colours sampled along the middle row shows a decoded picture, not a plain
		// fill.
		Set<Integer> colours = new HashSet<Integer>();
		for (int x = 0; x < frame.getWidth(); x += 4)
			colours.add(frame.getPixel(x, frame.getHeight() / 2));
		assertTrue(colours.size() > 5);
		// The <i> tags are dropped from the drawn text.
		assertTrue(screen.texts.contains("Hello subtitle"));
		assertTrue(samples.get(0).length > 0);

		waitFor(() -> control.getCurrentPosition() > 0);
		assertTrue(control.isPlaying());
		control.pause();
		// The first wait lets the pause settle; the position must then hold still for 400 ms.
		Thread.sleep(100);
		int paused = control.getCurrentPosition();
		Thread.sleep(400);
		assertEquals(paused, control.getCurrentPosition());
		assertFalse(control.isPlaying());
		control.start();
		waitFor(() -> control.getCurrentPosition() > paused);

		view.surfaceHolderCallback.surfaceDestroyed(screen);
		view = null;
		// Destroying the surface releases the wake lock taken while playing.
		assertFalse(wakeLock.isHeld());
	}

	MenuItem menuItem(Menu menu, int id) {
		// Fills the given menu the way the activity does and picks the item by id.
		activity.onCreateOptionsMenu(menu);
		return menu.findItem(id);
	}

	// The video's own name holds "ass", and it is no subtitle.
	@Test
	public void subtitleMenuListsTheSubtitlesAndSwitches() throws Exception {
		File root = FileBrowserTest.folder("videos");
		FileBrowserTest.clip(root, "classic.mp4");
		srt(new File(root, "classic.srt"), "From srt", "UTF-8");
		Util.writeFile(new File(root, "classic.ass").getAbsolutePath(), "[Script Info]\r\nScriptType: v4.00+\r\n\r\n[Events]\r\n"
				+ "Format: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text\r\n"
				+ "Dialogue: 0,0:00:00.00,0:00:05.00,Default,,0,0,0,,{\\b1}From{\\b0} ass\\Nsecond line\r\n");
		MediaController.MediaPlayerControl control = play(root + "/classic.mp4");

		Menu menu = new MenuBuilder(activity);
		MenuItem subtitle = menuItem(menu, R.id.player_subtitle);
		assertTrue(activity.onOptionsItemSelected(subtitle));
		Menu list = subtitle.getSubMenu();
		assertEquals(2, list.size());
		// The first listed subtitle is checked and is the one on screen; which file comes first is
		// not fixed, so the expected text is worked out from the titles.
		assertTrue(list.getItem(0).isChecked());
		String first = list.getItem(0).getTitle().toString();
		String other = list.getItem(1).getTitle().toString();
		assertEquals(new HashSet<String>(java.util.Arrays.asList("classic.srt", "classic.ass")), new HashSet<String>(java.util.Arrays.asList(first, other)));
		String shown = first.equals("classic.srt") ? "From srt" : "From ass";
		assertTrue(screen.texts.contains(shown));

		// Choosing the other subtitle and seeking back to 0 re-shows the 0 to 5 s cue from the
		// newly chosen file.
		assertTrue(activity.onOptionsItemSelected(list.getItem(1)));
		screen.texts.clear();
		control.seekTo(0);
		String chosen = other.equals("classic.srt") ? "From srt" : "From ass";
		waitFor(() -> screen.texts.contains(chosen));
		// The ASS \N break draws as a separate line, and the {\b1} style codes are dropped from
		// the text.
		if (chosen.equals("From ass"))
			assertTrue(screen.texts.contains("second line"));
	}

	/** Zero crossings of the left and right channels of the last samples written. */
	int[] crossings() {
		// Samples are 16-bit little-endian stereo: 4 bytes a frame, channel c at offset 2c, and
		// only the last buffer is read. Starting at 4 + 2c compares each sample with the same
		// channel's sample one frame earlier and counts sign changes; for example a 440 Hz tone
		// crosses about 880 times a second and a 1320 Hz tone about 2640.
		byte[] last = samples.get(samples.size() - 1);
		int[] crossings = new int[2];
		for (int c = 0; c < 2; c++)
			for (int i = 4 + c * 2; i < last.length; i += 4) {
				short now = (short) ((last[i] & 0xff) | (last[i + 1] << 8));
				short before = (short) ((last[i - 4] & 0xff) | (last[i - 3] << 8));
				if ((now < 0) != (before < 0))
					crossings[c]++;
			}
		return crossings;
	}

	/** Chooses an audio channel item, plays from the start and counts the crossings. */
	int[] crossingsWith(int id, MediaController.MediaPlayerControl control) throws Exception {
		// Samples are cleared after the choice so only buffers played with it are counted.
		activity.onOptionsItemSelected(menuItem(new MenuBuilder(activity), id));
		samples.clear();
		control.seekTo(0);
		waitFor(() -> samples.size() > 2);
		return crossings();
	}

	// The clip's left channel is 440 Hz and its right 1320 Hz.
	@Test
	public void audioChannelMenuChoosesWhatBothChannelsPlay() throws Exception {
		MediaController.MediaPlayerControl control = play(folderWithClip() + "/clip.mp4");
		waitFor(() -> samples.size() > 2);
		int[] both = crossings();
		// Right's 1320 Hz crosses zero three times as often as left's 440 Hz, so asserting more
		// than twice leaves room.
		assertTrue(both[1] > 2 * both[0]);

		int[] left = crossingsWith(R.id.player_audio_left_channel, control);
		// With the left channel chosen both outputs carry the left tone and cross alike; the right
		// channel then gives equal counts that are again more than twice the left's.
		assertEquals(left[0], left[1]);

		int[] right = crossingsWith(R.id.player_audio_right_channel, control);
		assertEquals(right[0], right[1]);
		assertTrue(right[0] > 2 * left[0]);
	}

	@Test
	public void aSubtitleInAnotherCharsetIsResavedAsUtf8() throws Exception {
		File root = folderWithClip();
		// Index 2 of the CRLF split is the first cue's text line, after its number and times.
		String line = PlayerFFMpegTest.CHINESE.split("\r\n")[2];
		srt(new File(root, "clip.srt"), line, "GB18030");

		play(root + "/clip.mp4");

		assertTrue(screen.texts.contains(line));
		// The re-saved UTF-8 copy lands in a single subfolder of BradaTroPlayer/subtitle.
		File[] buckets = new File(Environment.getExternalStorageDirectory(), "BradaTroPlayer/subtitle").listFiles();
		assertEquals(1, buckets.length);
		File resaved = buckets[0].listFiles()[0];
		// The MD5 of the re-saved text, two hex digits a byte (its last byte is 06).
		assertEquals("f51fea60d423cfbdb91633e5dc377c06.subtitle", resaved.getName());
		assertTrue(Util.readFileString(resaved.getAbsolutePath(), "UTF-8").contains(line));
	}

	// Open URL hands PlayerActivity the address as its filename: here the app's own web server.
	@Test
	public void playsAUrl() throws Exception {
		File clip = new File(folderWithClip(), "clip.mp4");
		// The native libraries are loaded here because the service is built directly rather than
		// started by FileBrowser.
		PlayerFFMpeg.init(RuntimeEnvironment.getApplication());
		int port = Robolectric.buildService(WebService.class).create().get().webServer.port;

		// The address is the clip's absolute path plus .ts with cmd=lft, the form WebService
		// serves as MPEG-TS.
		MediaController.MediaPlayerControl control = play("http://127.0.0.1:" + port + clip + ".ts?cmd=lft");

		// A non-black centre pixel shows a frame was decoded from the stream.
		assertNotEquals(Color.BLACK, screen.frame.getPixel(screen.frame.getWidth() / 2, screen.frame.getHeight() / 2));
		waitFor(() -> control.getCurrentPosition() > 0);
	}
}
