/*
 * Drives the FileBrowser activity under Robolectric against real folders made in the emulated
 * external storage, so each test sees what the app reads from disk. The static helpers build that
 * storage: folder and file make empty entries, clip copies the committed video, and configure
 * writes the app's ini so that openFileBrowserAt can make the browser start in a chosen folder;
 * PlayerActivityTest and WebServiceTest reuse folder and clip. Tests then act through shadows (row
 * clicks, the back key, menu items, dialog buttons, activity results) and check the list rows, the
 * dialogs shown and the services and activities the browser starts.
 */
package com.bradatro.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bradatro.playerarm7n.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {

	/**
	 * Creates the folder and any missing parents under external storage, so "videos/b_folder"
	 * works before "videos" exists; the result of mkdirs is ignored, so calling it again for an
	 * existing folder just returns it.
	 */
	static File folder(String name) {
		File folder = new File(Environment.getExternalStorageDirectory(), name);
		folder.mkdirs();
		return folder;
	}

	/**
	 * Makes an empty file; createNewFile leaves an existing file as it is, so these rows carry a
	 * name and no content.
	 */
	static File file(File folder, String name) throws IOException {
		File file = new File(folder, name);
		file.createNewFile();
		return file;
	}

	/** Copies the committed clip (160x120, 2 s, picture and stereo sound) into folder. */
	static File clip(File folder, String name) throws IOException {
		// REPLACE_EXISTING lets several tests copy the clip to the same name; the clip is read
		// from the test classpath.
		File clip = new File(folder, name);
		try (InputStream in = FileBrowserTest.class.getResourceAsStream("/media/clip.mp4")) {
			Files.copy(in, clip.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return clip;
	}

	/** Writes the app's own configure file, as an earlier run of the app leaves it. */
	static void configure(String key, String value) {
		// Writes one key=value line ending in CRLF; Configure reads it back, as openFileBrowserAt
		// relies on for VIDEO_PATH_LAST and the URL test for VIDEO_URL_LAST.
		Util.writeFile(Environment.getExternalStorageDirectory() + "/BradaTroPlayer/rapfoxplayer.ini",
				key + "=" + value + "\r\n");
	}

	/**
	 * The configure file must be written before buildActivity, because setup() takes the activity
	 * through create, start and resume, and that is when the browser picks its starting folder.
	 */
	static FileBrowser openFileBrowserAt(File folder) {
		configure(Configure.VIDEO_PATH_LAST, folder.getAbsolutePath());
		return Robolectric.buildActivity(FileBrowser.class).setup().get();
	}

	/**
	 * Asks the adapter for a fresh row view with a null convertView rather than reading the
	 * ListView's children, so any position can be read whether or not it is laid out on screen.
	 */
	static String rowName(FileBrowser browser, int position) {
		ListView list = browser.getListView();
		TextView name = (TextView) list.getAdapter().getView(position, null, list)
				.findViewById(R.id.TextViewFileBrowserRowFilename);
		return name.getText().toString();
	}

	/**
	 * Looks through every dialog shown so far in the test, not only the latest, and compares only
	 * AlertDialog messages, which must match exactly.
	 */
	static boolean messageShown(String message) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && message.equals(shadowOf((AlertDialog) dialog).getMessage().toString()))
				return true;
		}
		return false;
	}

	@Test
	public void browseShowsTheLastFolderSortedAndClimbsBack() throws IOException {
		// Two folders, a hidden file and five visible files: the hidden one is left out, so the
		// list has 8 rows, the parent path first, then the two folders, then the five files.
		File root = folder("videos");
		folder("videos/b_folder");
		File aFolder = folder("videos/a_folder");
		file(aFolder, "inside.txt");
		file(root, ".hidden");
		file(root, "notes.txt");
		file(root, "readme");
		file(root, "setup.exe");
		file(root, "b_song.mp3");
		file(root, "a_song.mp3");

		FileBrowser browser = openFileBrowserAt(root);

		// Opening the browser also starts WebService, and it is the first service started.
		Intent service = shadowOf(browser).getNextStartedService();
		assertEquals(WebService.class.getName(), service.getComponent().getClassName());
		TextView path = (TextView) browser.findViewById(R.id.TextViewPath);
		assertEquals(browser.getString(R.string.current_folder) + " " + root.getAbsolutePath(), path.getText().toString());
		ListView list = browser.getListView();
		// Non-zero heights show that setup() laid out both the path line and the list.
		assertTrue(path.getHeight() > 0);
		assertTrue(list.getHeight() > 0);
		assertEquals(8, list.getAdapter().getCount());
		// The order the browser must keep: folders by name, then the songs, notes.txt and
		// setup.exe, with the extensionless readme last.
		String[] expected = { root.getParent(), "a_folder", "b_folder", "a_song.mp3", "b_song.mp3", "notes.txt", "setup.exe", "readme" };
		for (int i = 0; i < expected.length; i++)
			assertEquals(expected[i], rowName(browser, i));
		// Row 6 is setup.exe, which gets the binary icon.
		ImageView program = (ImageView) list.getAdapter().getView(6, null, list).findViewById(R.id.ImageViewFileBrowserRow);
		assertEquals(R.drawable.binary, shadowOf(program.getDrawable()).getCreatedFromResId());

		// Row 1 is a_folder; clicking it enters it, and there row 0 is again the parent, so
		// inside.txt is row 1.
		shadowOf(list).performItemClick(1);
		assertEquals(browser.getString(R.string.current_folder) + " " + aFolder.getAbsolutePath(), path.getText().toString());
		assertEquals("inside.txt", rowName(browser, 1));

		// Back climbs one level to the parent folder.
		browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(browser.getString(R.string.current_folder) + " " + root.getAbsolutePath(), path.getText().toString());

		// An empty folder shows only its parent, and back leaves it.
		shadowOf(list).performItemClick(2);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(root.getAbsolutePath(), rowName(browser, 0));
		browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(browser.getString(R.string.current_folder) + " " + root.getAbsolutePath(), path.getText().toString());
		assertEquals(8, list.getAdapter().getCount());
	}

	// With no last folder the browser falls back to /sdcard, which this host does not have.
	@Test
	public void browseTellsWhenAFolderCannotBeRead() {
		FileBrowser browser = Robolectric.buildActivity(FileBrowser.class).setup().get();

		// The message is folder_cannot_read filled in with PATH_DEFAULT, the folder the browser
		// tried.
		assertTrue(messageShown(browser.getString(R.string.folder_cannot_read, FileBrowser.PATH_DEFAULT)));
	}

	@Test
	public void openUrlOffersTheLastUrlAndPlaysTheNewOne() {
		// Stores an earlier address so the dialog's text field starts with it.
		configure(Configure.VIDEO_URL_LAST, "http://localhost/old.mp4");
		FileBrowser browser = Robolectric.buildActivity(FileBrowser.class).setup().get();

		assertTrue(shadowOf(browser).clickMenuItem(R.id.main_open_url));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText url = (EditText) shadowOf(dialog).getView();
		assertEquals("http://localhost/old.mp4", url.getText().toString());

		url.setText("http://localhost/new.mp4");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs anything the button posted before the results are checked.
		shadowOf(Looper.getMainLooper()).idle();

		// The new address replaces the old one in the configure file and is handed to
		// PlayerActivity as its filename extra.
		assertEquals("http://localhost/new.mp4", new Configure().getItem(Configure.VIDEO_URL_LAST));
		Intent started = shadowOf(browser).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("http://localhost/new.mp4", started.getStringExtra("filename"));
	}

	@Test
	public void thumbnailsAreMadeForTheVideosOfTheFolder() throws Exception {
		// Three entries: a real clip, a file with a video extension but plain text inside, and a
		// non-video.
		File root = folder("videos");
		File clip = clip(root, "clip.mp4");
		Util.writeFile(new File(root, "broken.avi").getAbsolutePath(), "not a video");
		file(root, "notes.txt");
		// The card has 40 MB free.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 20000, 10000, 10000);

		FileBrowser browser = openFileBrowserAt(root);
		Dialog progress = ShadowDialog.getLatestDialog();
		// Polls for up to 500 rounds of 20 ms, idling the main looper each time so the thumbnail
		// work's results reach the UI and the progress dialog can close.
		for (int i = 0; i < 500 && progress.isShowing(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(progress.isShowing());

		Bitmap thumbnail;
		// getFilenameMd5 gives the path prefix of a video's thumbnail files; the PNG keeps the
		// clip's own 160x120 size.
		try (InputStream png = new FileInputStream(FileBrowser.getFilenameMd5(clip.getAbsolutePath()) + ".png")) {
			thumbnail = BitmapFactory.decodeStream(png);
		}
		assertEquals(160, thumbnail.getWidth());
		assertEquals(120, thumbnail.getHeight());
		// No file with the RGB thumbnail extension is left beside the PNG.
		assertFalse(new File(FileBrowser.getFilenameMd5(clip.getAbsolutePath()) + FileBrowser.FILE_THUMBNAIL_RGB_EXTENSTION).exists());

		ListView list = browser.getListView();
		// Row 2 is clip.mp4, after the parent and broken.avi.
		View clipRow = list.getAdapter().getView(2, null, list);
		ImageView clipImage = (ImageView) clipRow.findViewById(R.id.ImageViewFileBrowserRow);
		assertEquals(156, ((BitmapDrawable) clipImage.getDrawable()).getBitmap().getWidth());
		TextView clipInfo = (TextView) clipRow.findViewById(R.id.TextViewFileBrowserRowInfo);
		// The info line joins the file size, the duration as h:m:s and the picture size, separated
		// by spaces.
		assertEquals("11.19 K     0:0:2     160x120", clipInfo.getText().toString());

		// A file that only looks like a video gets no thumbnail and keeps the video icon.
		assertFalse(new File(FileBrowser.getFilenameMd5(new File(root, "broken.avi").getAbsolutePath()) + ".png").exists());
		View brokenRow = list.getAdapter().getView(1, null, list);
		assertEquals("", ((TextView) brokenRow.findViewById(R.id.TextViewFileBrowserRowInfo)).getText().toString());
		assertEquals(R.drawable.video, shadowOf(((ImageView) brokenRow.findViewById(R.id.ImageViewFileBrowserRow)).getDrawable()).getCreatedFromResId());
	}

	static PlayerActivity2 tapFile(FileBrowser browser, int position) {
		// Tapping a video row starts PlayerActivity2 for a result; Robolectric only records that
		// intent, so the player is built from it here.
		shadowOf(browser.getListView()).performItemClick(position);
		ShadowActivity.IntentForResult forResult = shadowOf(browser).getNextStartedActivityForResult();
		assertEquals(PlayerActivity2.class.getName(), forResult.intent.getComponent().getClassName());
		PlayerActivity2 player2 = Robolectric.buildActivity(PlayerActivity2.class, forResult.intent).setup().get();
		// The system calls this once the surface exists.
		player2.surfaceHolderCallback.surfaceCreated(player2.surfaceHolder);
		return player2;
	}

	@Test
	public void tapAFilePlaysItWithTheSystemPlayer() throws IOException {
		File root = folder("videos");
		File clip = file(root, "clip.mp4");
		// Registering media info for the clip's path (5000 ms long, no preparation delay) is what
		// lets the shadowed system player prepare and play this empty file.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getAbsolutePath()),
				new ShadowMediaPlayer.MediaInfo(5000, 0));
		FileBrowser browser = openFileBrowserAt(root);

		PlayerActivity2 player2 = tapFile(browser, 1);

		assertNotNull(player2.player);
		assertTrue(player2.player.isPlaying());
		assertTrue(!player2.isFinishing());
		assertEquals(5000, player2.mediaPlayerControl.getDuration());
	}

	@Test
	public void tapAFileTheSystemCannotPlayOpensTheNativePlayer() throws IOException {
		File root = folder("videos");
		// Unlike the mp4 test, no media info is registered for this .mkv path.
		File clip = file(root, "clip.mkv");
		FileBrowser browser = openFileBrowserAt(root);
		// Like the device's, a player stopped before it was prepared throws.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));

		PlayerActivity2 player2 = tapFile(browser, 1);
		// The surface goes as the activity finishes.
		player2.surfaceHolderCallback.surfaceDestroyed(player2.surfaceHolder);

		assertTrue(player2.isFinishing());
		ShadowActivity shadowPlayer2 = shadowOf(player2);
		// PlayerActivity2 hands the file back to the browser: RESULT_OK with the path in the
		// filename extra.
		assertEquals(Activity.RESULT_OK, shadowPlayer2.getResultCode());
		Intent result = shadowPlayer2.getResultIntent();
		assertEquals(clip.getAbsolutePath(), result.getStringExtra("filename"));

		// Feeding that result back makes the browser open the same file in PlayerActivity, the
		// native player.
		shadowOf(browser).receiveResult(new Intent(browser, PlayerActivity2.class), Activity.RESULT_OK, result);
		Intent started = shadowOf(browser).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(clip.getAbsolutePath(), started.getStringExtra("filename"));
	}
}
