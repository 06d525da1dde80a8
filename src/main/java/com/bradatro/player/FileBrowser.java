/*
 * Lists a storage folder as the app's main screen and opens the chosen file in a player. showPath
 * lists the folder, drops hidden entries, sorts the rest with ComparatorFile, and puts a
 * parent-folder row at index 0 everywhere except /sdcard. Navigating also starts a background
 * thread that makes PNG thumbnails for video files. After each file, that thread messages handler,
 * which reshows the same folder without starting another pass. The Back key and list clicks rely
 * on vecFile matching the shown rows. PlayerActivity2 can hand a file back to be reopened in
 * PlayerActivity.
 */
package com.bradatro.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.bradatro.playerarm7n.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class FileBrowser extends ListActivity {

	/**
	 * This folder name under external storage is also used by Configure for its settings file and
	 * by getFilenameMd5 for the thumbnail cache.
	 */
	public static final String PATH_RAPFOXPLAYER_DEFAULT = "BradaTroPlayer";
	public static final String PATH_DEFAULT = "/sdcard";
	public static final String FILE_THUMBNAIL_RGB_EXTENSTION = ".rgb";
	public static final String PATH_INFO_DEFAULT = "info";
	public static final String FILE_INFO_EXTENSTION = ".info";

	public static final int THUMNAIL_WIDTH = 156;
	/**
	 * Equals 156, the same as the width.
	 */
	public static final int THUMNAIL_HEIGHT = 78 * 2;
	public static final int THUMNAIL_MSEC = 1000;

	private final int REQUEST_CODE_PLAYER2 = 0;

	/**
	 * A thumbnail is made only when more than 10 MiB (10485760 bytes) of card space is free.
	 */
	public static final long THUMBNAIL_SIZE_MAX = 10 * 1024 * 1024;

	/**
	 * Holds the rows the adapter shows, so a list position indexes it directly. Outside
	 * PATH_DEFAULT, slot 0 is the parent folder.
	 */
	private File[] vecFile = null;
	private String currentPath = "";

	private TextView textViewPath;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Init view
		textViewPath = (TextView) findViewById(com.bradatro.playerarm7n.R.id.TextViewPath);

		// Get path from configure file
		Configure configure = new Configure();
		String path = configure.getItem(Configure.VIDEO_PATH_LAST);
		File filePath = new File(path);
		// Falls back to /sdcard when no folder was saved or the saved one is no longer a
		// directory.
		if (path.equals("") || filePath == null || !filePath.isDirectory())
			path = PATH_DEFAULT;

		// Show path
		showPath(path, true);

		// Show admob
		showAdmob();

		// Init lib
		if (initLib() == 0)
			startWebService();

	}

	private int initLib() {
		int ret = PlayerFFMpeg.init(this);
		if (ret == -1)
			return -1;

		return 0;
	}

	private int startWebService() {
		
		Intent intent = new Intent(this, WebService.class);
		startService(intent);
		
		return 0;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.bradatro.playerarm7n.R.menu.mainmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean ret = true;

		switch (item.getItemId()) {
		case com.bradatro.playerarm7n.R.id.main_open_url:

			String title = getString(com.bradatro.playerarm7n.R.string.app_name);
			String message = getString(com.bradatro.playerarm7n.R.string.main_open_url_message);
			String stringButtonYes = getString(com.bradatro.playerarm7n.R.string.ok);
			String stringButtonNo = getString(com.bradatro.playerarm7n.R.string.cancel);

			showOpenUrlDialog(this, title, message, stringButtonYes,
					stringButtonNo);
			break;

		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}

		return ret;
	}

	private AlertDialog showOpenUrlDialog(Activity activity, String stringTitle,
			String stringMessage, String stringButtonYes, String stringButtonNo) {

		final EditText editUrl = new EditText(activity);

		Configure configure = new Configure();
		String strUrl = configure.getItem(Configure.VIDEO_URL_LAST);
		editUrl.setText(strUrl);

		AlertDialog.Builder openUrlDialog = new AlertDialog.Builder(activity);
		openUrlDialog.setTitle(stringTitle);
		openUrlDialog.setMessage(stringMessage);
		openUrlDialog.setView(editUrl);
		openUrlDialog.setPositiveButton(stringButtonYes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {

						String strUrl = editUrl.getText().toString();

						Configure configure = new Configure();
						configure.addItem(Configure.VIDEO_URL_LAST, strUrl);
						configure.write();

						showPlayer(strUrl);
					}
				});
		openUrlDialog.setNegativeButton(stringButtonNo,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
					}
				});
		return openUrlDialog.show();
	}

	/**
	 * Returns -1 when the folder cannot be listed; the list then keeps its previous contents. A
	 * folder holding only hidden files is shown empty.
	 */
	private int showPath(String path, boolean flagThumbnail) {

		int result = -1;

		// The label and currentPath change before the listing is tried. So after a failed listing,
		// Back and handler refreshes work from the new path while the old rows stay on screen.
		String strCurrentFolder = getString(com.bradatro.playerarm7n.R.string.current_folder);
		textViewPath.setText(strCurrentFolder + " " + path);
		currentPath = path;

		File filePath = new File(path);
		File[] vecListFileAll = filePath.listFiles();
		if (vecListFileAll == null) {
			Util.showMessage(this, getString(com.bradatro.playerarm7n.R.string.app_name),
					getString(com.bradatro.playerarm7n.R.string.folder_cannot_read, path));
			return result;
		}

		File[] vecListFile = removeHiddenFile(vecListFileAll);
		// removeHiddenFile returns null when nothing visible remains, so an empty array keeps the
		// sorting and adapter code free of null checks.
		if (vecListFile == null) {
			vecListFile = new File[0];
		}

		Arrays.sort(vecListFile, new ComparatorFile());

		// handler refreshes pass false here. Without that, each refresh would start another
		// thumbnail thread, which would trigger further refreshes.
		if (flagThumbnail == true)
			thumbnail(vecListFile);

		if (path.equals(PATH_DEFAULT)) {

			vecFile = vecListFile;
			FileBrowserAdapter adapter = new FileBrowserAdapter(this, vecFile,
					true);
			setListAdapter(adapter);
		} else {

			// For example, 3 entries become a 4-slot array: the entries go into slots 1 to 3 and
			// the parent goes into slot 0.
			vecFile = new File[vecListFile.length + 1];
			System.arraycopy(vecListFile, 0, vecFile, 1, vecListFile.length);
			vecFile[0] = new File(filePath.getParent());

			FileBrowserAdapter adapter = new FileBrowserAdapter(this, vecFile,
					false);
			setListAdapter(adapter);
		}

		result = 0;

		return result;
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {

		// The position counts the parent row too, so it matches vecFile one to one.
		File file = vecFile[position];
		if (file.isDirectory()) {

			// Unreadable folders are refused here, before showPath would fail on the listing.
			if (file.canRead()) {
				showPath(file.getAbsolutePath(), true);
			} else {
				Util.showMessage(this, getString(com.bradatro.playerarm7n.R.string.app_name),
						getString(com.bradatro.playerarm7n.R.string.folder_cannot_read, file.getName()));
			}
			return;
		}

		if (Util.useNativePlayer() == true)
			showPlayer2(file.getAbsolutePath());
		else
			showPlayer(file.getAbsolutePath());

	}

	private int showPlayer(String filename) {

		Bundle b = new Bundle();
		b.putString("filename", filename);

		Intent i = new Intent(this, PlayerActivity.class);
		i.putExtras(b);
		startActivity(i);
		return 0;
	}

	private int showPlayer2(String filename) {

		Bundle b = new Bundle();
		b.putString("filename", filename);

		Intent i = new Intent(this, PlayerActivity2.class);
		i.putExtras(b);
		// Started for a result so that onActivityResult can route the file on to PlayerActivity.
		startActivityForResult(i, REQUEST_CODE_PLAYER2);
		return 0;
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent resultIntent) {
		super.onActivityResult(requestCode, resultCode, resultIntent);

		switch (requestCode) {
		case REQUEST_CODE_PLAYER2:
			// On RESULT_OK, PlayerActivity2 returns a filename, which is then opened in
			// PlayerActivity. Any other result leaves the browser as it is.
			if (resultCode == Activity.RESULT_OK) {
				Bundle extra = resultIntent.getExtras();
				String filename = extra.getString("filename");
				showPlayer(filename);
			}
			break;
		}

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean ret = true;

		// Back climbs to vecFile[0], the parent row, while away from /sdcard. Key repeats are
		// ignored, so holding Back moves up only one level. At /sdcard the default handling
		// applies.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0
				&& (!currentPath.equals(PATH_DEFAULT) && vecFile != null)) {

			File file = vecFile[0];
			showPath(file.getAbsolutePath(), true);
		} else {

			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}

	/**
	 * The Handler is built while the activity is constructed, so its messages run on that thread.
	 * This lets the thumbnail thread get the list redrawn without touching views itself.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			showPath(currentPath, false);
		}
	};

	private int thumbnail(File[] vecListFileAll) {

		// With no video files, the method returns -1 before any dialog is shown.
		final File[] vecListFile = getVideoFile(vecListFileAll);
		if (vecListFile == null)
			return -1;

		String title = getString(com.bradatro.playerarm7n.R.string.app_name);
		String msg = getString(com.bradatro.playerarm7n.R.string.generate_thumbnail);

		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle(title);
		progressDialog.setMessage(msg);
		// The bar's maximum is the video count, and each loop step adds one, so it is full exactly
		// when the loop ends.
		progressDialog.setMax(vecListFile.length);
		progressDialog.show();

		Thread threadThumbnail = new Thread(new Runnable() {
			public void run() {

				for (int i = 0; i < vecListFile.length; i++) {

					// Check video file type
					BradaTroFileType rpFiletype = new BradaTroFileType();
					BradaTroFileType.FileType filetype = rpFiletype.getFileType(vecListFile[i]
							.getName());
					if (filetype == BradaTroFileType.FileType.FILETYPE_VIDEO)
						thumbnail(vecListFile[i].getAbsolutePath());

					progressDialog.incrementProgressBy(1);
					// Sent after every file so that each new thumbnail shows up without waiting
					// for the whole pass to finish.
					FileBrowser.this.handler.sendEmptyMessage(0);
				}

				progressDialog.dismiss();
			}
		});
		threadThumbnail.start();

		return 0;
	}

	/**
	 * Builds <base>.png, where base comes from getFilenameMd5. PlayerFFMpeg.thumbnail writes raw
	 * pixels to <base>.rgb and the video size to <base>.info. Those pixels are wrapped in an
	 * RGB_565 bitmap and saved as the PNG. Afterwards the .rgb file is deleted and the .info file
	 * is kept. The method returns 0 whether or not a PNG came out, and -1 only when init or the
	 * frame grab fails or the pixel buffer cannot be read. It does nothing when the PNG already
	 * has a nonzero size or free space is at most THUMBNAIL_SIZE_MAX.
	 */
	private int thumbnail(String filename) {
		
		int ret = -1;
		
		String filenameMd5 = FileBrowser.getFilenameMd5(filename);

		String filenameThumbnail;
		filenameThumbnail = filenameMd5 + ".png";
		if (Util.getFilesize(filenameThumbnail) == 0
				&& Util.getSDCardAvailableSize() > THUMBNAIL_SIZE_MAX) {
			
			// Generate thumbnail
			ret = PlayerFFMpeg.init( this );
			if (ret == -1)
				return -1;
			
			// THUMNAIL_MSEC asks for the frame at 1000 ms into the video.
			ret = PlayerFFMpeg.thumbnail(filename, filenameMd5, THUMNAIL_MSEC);
			if (ret == -1)
				return -1;
			
			// Read rgb file
			String filenameRgb = filenameMd5 + FILE_THUMBNAIL_RGB_EXTENSTION;
			String filenameInfo = filenameMd5 + FILE_INFO_EXTENSTION;
			String strInfo = "";
			if (Util.getFilesize(filenameRgb) > 0 && Util.getFilesize(filenameInfo) > 0) {

				strInfo = Util.readFileString(filenameInfo, "");
				
				// Get width, height
				String strVideoWidth = Util.readItem(strInfo, "video_width=");
				String strVideoHeight = Util.readItem(strInfo, "video_height=");
				int w = Integer.valueOf(strVideoWidth);
				int h = Integer.valueOf(strVideoHeight);
				
				// Read rgb file
				int size = (int) Util.getFilesize(filenameRgb);
				if (size > 0) {
	
					try {

						ByteBuffer buf = Util.readFileBuffer(filenameRgb);
						if (buf == null)
							return -1; 
						
						// RGB_565 uses 2 bytes per pixel, so the buffer must hold w * h * 2 bytes.
						// For a 156 x 156 frame that is 48672 bytes. A shorter buffer makes
						// copyPixelsFromBuffer throw, and the catch below only prints that.
						Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
						bmp.copyPixelsFromBuffer(buf);

						FileOutputStream fileOut = new FileOutputStream(
								filenameThumbnail);
						try {
							// PNG is lossless, so the quality value of 100 has no effect on the
							// result.
							bmp.compress(Bitmap.CompressFormat.PNG, 100, fileOut);
							fileOut.flush();
						} finally {
							fileOut.close();
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

				}
				
				// Delete temp file
				Util.deleteFile(filenameRgb);
			}
			
		}
		return 0;
		
	}

	/**
	 * Maps a video path to a cache base name: <external storage>/BradaTroPlayer/info/<first two
	 * characters of the MD5>/<MD5>. For example, a hash starting "ab" lands in info/ab/. The
	 * two-character subfolder spreads the files out and is created if missing. Callers append
	 * .png, .rgb or .info to the result.
	 */
	public static String getFilenameMd5(String filename) {

		File sdPath = Environment.getExternalStorageDirectory();
		String strPath = sdPath.getAbsolutePath()
				+ "/"
				+ PATH_RAPFOXPLAYER_DEFAULT
				+ "/"
				+ PATH_INFO_DEFAULT;

		// Get md5
		String strMd5 = Util.getMD5(filename);
		if (strMd5.length() > 0)
			strPath += "/" + strMd5.substring(0, 2);

		// Check folder
		File path = new File(strPath);
		if (!path.exists())
			path.mkdirs();

		// File to be cached
		return strPath + "/" + strMd5;
	}

	/**
	 * Makes two passes over the array: the first counts the visible entries to size the result,
	 * and the second copies them in their original order.
	 */
	private File[] removeHiddenFile(File[] vecListFileAll) {

		int num = 0;
		for (int i = 0; i < vecListFileAll.length; i++) {

			if (vecListFileAll[i].isHidden())
				continue;

			num++;
		}

		File[] vecListFile;
		if (num == 0)
			vecListFile = null;
		else {
			vecListFile = new File[num];
			int index = 0;
			for (int i = 0; i < vecListFileAll.length; i++) {

				if (vecListFileAll[i].isHidden())
					continue;

				vecListFile[index] = vecListFileAll[i];
				index++;
			}
		}

		return vecListFile;
	}

	/**
	 * Uses the same count-then-copy scheme as removeHiddenFile, keeping only names that
	 * BradaTroFileType classes as video. Returns null when there are none.
	 */
	private File[] getVideoFile(File[] vecListFileAll) {

		int num = 0;
		for (int i = 0; i < vecListFileAll.length; i++) {

			// Check video file type
			BradaTroFileType rpFiletype = new BradaTroFileType();
			BradaTroFileType.FileType filetype = rpFiletype.getFileType(vecListFileAll[i]
					.getName());
			if (filetype == BradaTroFileType.FileType.FILETYPE_VIDEO) {
				num++;
			}
		}

		File[] vecListFile;
		if (num == 0)
			vecListFile = null;
		else {
			vecListFile = new File[num];
			int index = 0;
			for (int i = 0; i < vecListFileAll.length; i++) {

				// Check video file type
				BradaTroFileType rpFiletype = new BradaTroFileType();
				BradaTroFileType.FileType filetype = rpFiletype.getFileType(vecListFileAll[i]
						.getName());
				if (filetype != BradaTroFileType.FileType.FILETYPE_VIDEO) {
					continue;
				}

				vecListFile[index] = vecListFileAll[i];
				index++;
			}
		}

		return vecListFile;
	}

	private int showAdmob() {

		LinearLayout layout = (LinearLayout) findViewById(com.bradatro.playerarm7n.R.id.LinearLayoutAdmob);
		// Put in your ad unit id here
		String MY_BANNER_UNIT_ID = "YOUR_AD_UNIT_ID";
		// The banner is added to the LinearLayoutAdmob container under the given unit id.
		AdView adView = new AdView(this, AdSize.BANNER, MY_BANNER_UNIT_ID);
		layout.addView(adView);

		AdRequest request = new AdRequest();
		// Marks the request as a test request, so the banner asks for test ads.
		request.setTesting(true);
		adView.loadAd(request);

		return 0;
	}
}
