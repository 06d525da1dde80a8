/*
 * Starts WebService under Robolectric and fetches the committed clip over HTTP as MPEG-TS from its
 * server. readBack saves each answer, checks the transport-stream packet framing and decodes the
 * saved file with the app's own native thumbnail code to read its picture size. The native
 * libraries must be loaded before the service is built.
 */
package com.bradatro.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {

	static HttpURLConnection get(int port, String target) throws Exception {
		return (HttpURLConnection) new URL("http://127.0.0.1:" + port + target).openConnection();
	}

	/** Saves the stream and reads it back with the app's own native code: {width, height}. */
	static String[] readBack(HttpURLConnection connection, File saved) throws Exception {
		// MPEG-TS is cut into 188-byte packets that each begin with the sync byte 0x47, so the
		// length must be a whole number of packets.
		assertEquals(200, connection.getResponseCode());
		assertEquals("video/mp2t", connection.getContentType());
		try (InputStream in = connection.getInputStream()) {
			Files.copy(in, saved.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		byte[] ts = Files.readAllBytes(saved.toPath());
		assertTrue(ts.length > 0 && ts.length % 188 == 0);
		for (int i = 0; i < ts.length; i += 188)
			assertEquals(0x47, ts[i]);
		String info = saved.getAbsolutePath() + ".thumbnail";
		// thumbnail must return 0 and leaves an info file at the prefix plus FILE_INFO_EXTENSTION,
		// from which the video_width= and video_height= values are read.
		assertEquals(0, PlayerFFMpeg.thumbnail(saved.getAbsolutePath(), info, 0));
		String text = Util.readFileString(info + FileBrowser.FILE_INFO_EXTENSTION, "");
		return new String[] { Util.readItem(text, "video_width="), Util.readItem(text, "video_height=") };
	}

	@Before
	public void loadNativeLibraries() {
		// FileBrowser loads the app's native libraries before it starts the service.
		assertEquals(0, PlayerFFMpeg.init(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void webServiceStreamsAFileAsMpegTs() throws Exception {
		File clip = FileBrowserTest.clip(FileBrowserTest.folder("videos"), "clip.mp4");
		WebService service = Robolectric.buildService(WebService.class).create().get();
		int port = service.webServer.port;
		// The server's port falls in 50000 to 50999.
		assertTrue(port >= 50000 && port < 51000);

		File whole = new File(Environment.getExternalStorageDirectory(), "whole.ts");
		String[] size = readBack(get(port, clip + ".ts?cmd=lft"), whole);
		assertEquals("160", size[0]);
		assertEquals("120", size[1]);

		File later = new File(Environment.getExternalStorageDirectory(), "later.ts");
		// starttime=1 gives a shorter stream of the same 160-wide picture.
		size = readBack(get(port, clip + ".ts?cmd=lft&starttime=1"), later);
		assertEquals("160", size[0]);
		assertTrue(later.length() < whole.length());

		// A missing source answers 404, and a path without the .ts suffix and cmd answers 400.
		assertEquals(404, get(port, clip.getParent() + "/missing.mp4.ts?cmd=lft").getResponseCode());
		assertEquals(400, get(port, clip.getAbsolutePath()).getResponseCode());
	}
}
