/*
 * Keeps string settings in a map that the constructor loads from a key=value file on external
 * storage, with CRLF line ends. addItem changes only the map, so write must be called to persist a
 * change. FileBrowser uses it for the last folder and the last opened URL.
 */
package com.bradatro.player;

import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Configure {

	public static final String VIDEO_URL_LAST = "VIDEO_URL_LAST";
	public static final String VIDEO_PATH_LAST = "VIDEO_PATH_LAST";
	
	public final String CONFIGURE_DEFAULT = "rapfoxplayer.ini";
	private Map<String, String> mapItem = new HashMap<String, String>();
	
	public Configure() {
		read();
	}
	
	public int read() {
		
		String filename = getConfigureFilename();
		String content = Util.readFileString(filename, "");
		
		int posB = 0;
		// A line is taken only when it ends in CRLF, so text after the final CRLF is never read.
		int posE = content.indexOf("\r\n", 0);
		String key, value;
		String line;
		int i;
		while (posE != -1) {
			line = content.substring(posB, posE);
			i = line.indexOf("=", 0);
			if (i != -1) {
				// The split is at the first '=', so "url=a=b" gives key "url" and value "a=b". A
				// repeated key overwrites the earlier value, and lines without '=' are skipped.
				key = line.substring(0, i);
				value = line.substring(i + 1, line.length());
				mapItem.put(key, value);
			}
			posB = posE + "\r\n".length();
			posE = content.indexOf("\r\n", posB);
		}
		
		return 0;
	}

	public int write() {

		String filename = getConfigureFilename();
		String content = "";
		
		for (String key : mapItem.keySet()) {
			// Every entry, including the last, ends in CRLF, so read finds them all again. The
			// order follows the HashMap's iteration order.
			content += key + "=" + mapItem.get(key) + "\r\n";
		}
		
		Util.writeFile(filename, content);
		
		return 0;
	}
	
	public int addItem(String key, String value) {
		mapItem.put(key, value);
		return 0;
	}

	public String getItem(String key) {

		// A missing key returns "" instead of null, so callers can test with equals("").
		String value = "";
		if (mapItem.containsKey(key))
			value = mapItem.get(key);
		
		return value;
	}

	private String getConfigureFilename() {
		
		File sdPath = Environment.getExternalStorageDirectory();
		String filenameConfigure = sdPath.getAbsolutePath() + "/" + FileBrowser.PATH_RAPFOXPLAYER_DEFAULT + "/" + CONFIGURE_DEFAULT;
		
		return filenameConfigure;
	}
}
