/*
 * Checks PlayerFFMpeg.detectCharset on subtitle files written in known charsets: it must name
 * GB18030 for GB18030 bytes and return an empty string both for UTF-8 text and for a file that
 * does not exist. The native libraries are loaded before each test, and init must return 0.
 */
package com.bradatro.player;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.Charset;

@RunWith(RobolectricTestRunner.class)
public class PlayerFFMpegTest {

	/**
	 * Two cues of CRLF-separated SRT; PlayerActivityTest reuses the first cue's text line.
	 */
	static final String CHINESE = "1\r\n00:00:00,000 --> 00:00:01,500\r\n"
			+ "我们今天晚上一起去看电影吧，这部电影讲的是一个普通人的故事。\r\n\r\n"
			+ "2\r\n00:00:01,500 --> 00:00:03,000\r\n"
			+ "他每天早上很早起床，坐公共汽车去工作，晚上回家做饭。\r\n\r\n";

	static File subtitle(String name, String text, String charset) {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		Util.writeFile(file.getAbsolutePath(), text.getBytes(Charset.forName(charset)));
		return file;
	}

	@Before
	public void loadNativeLibraries() {
		assertEquals(0, PlayerFFMpeg.init(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void detectCharsetNamesWhatIsNotUtf8() {
		assertEquals("GB18030", PlayerFFMpeg.detectCharset(subtitle("gb.srt", CHINESE, "GB18030").getAbsolutePath()));
		assertEquals("", PlayerFFMpeg.detectCharset(subtitle("utf8.srt", CHINESE, "UTF-8").getAbsolutePath()));
		assertEquals("", PlayerFFMpeg.detectCharset(new File(Environment.getExternalStorageDirectory(), "missing.srt").getAbsolutePath()));
	}
}
