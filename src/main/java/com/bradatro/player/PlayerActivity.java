/*
 * Hosts a PlayerSurfaceView for the file named in the "filename" intent extra and drives subtitle
 * and audio-channel choices from the options menu. Subtitle submenu items are created when the
 * menu opens, with ids offset from SUBTITLE_MENU_ITEM_ID_BASE, so a selected id maps back to an
 * index into the view's subtitle list. The chosen audio entry is remembered by its menu id and
 * turned into a channel constant when applied.
 */
package com.bradatro.player;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;

import com.bradatro.playerarm7n.R;

import java.util.Vector;

public class PlayerActivity extends Activity {
	private static final String TAG = "PlayerActivity";
	private static final int SUBTITLE_MENU_GROUP_ID_BASE = 20000;
	private static final int SUBTITLE_MENU_ITEM_ID_BASE = 10000;
	private static final int AUDIO_CHANNEL_TWO = 0;
	private static final int AUDIO_CHANNEL_LEFT = 1;
	private static final int AUDIO_CHANNEL_RIGHT = 2;
	
	private PlayerSurfaceView playerSurfaceView = null;
	private String filename = "";
	private int subtitleIndex = 0;
	/**
	 * Holds a menu item id, not a channel number. Two-channel is the starting choice.
	 */
	private int audioIndex = R.id.player_audio_two_channel;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle bundle = getIntent().getExtras();
		
		filename = bundle.getString("filename");
		// Without a file name there is nothing to play, so the activity closes instead of building
		// the view.
		if (filename == null) {
			Log.d(TAG, "filename == null");	
			finish();
		}
		else {
			playerSurfaceView = new PlayerSurfaceView(this, filename);
			
			setContentView(playerSurfaceView);
		} // if
	} // onCreate

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.playermenu, menu);
		
		return true;
	} // onCreateOptionsMenu
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		Vector<String> vecSubtitle = playerSurfaceView.getVecSubtitle();
		// Dynamic subtitle ids are checked first, as 10000 plus the index. With three subtitles,
		// ids 10000 to 10002 are accepted, and id 10001 selects index 1.
		if (vecSubtitle != null && item.getItemId() >= SUBTITLE_MENU_ITEM_ID_BASE && item.getItemId() < SUBTITLE_MENU_ITEM_ID_BASE + vecSubtitle.size()) {
			subtitleIndex = item.getItemId() - SUBTITLE_MENU_ITEM_ID_BASE;
			String filenameSubtitleSelected = vecSubtitle.get(subtitleIndex);
			playerSurfaceView.loadSubtitle(filenameSubtitleSelected);
			
		}
		else if ((item.getItemId() == R.id.player_audio_two_channel) ||
				(item.getItemId() == R.id.player_audio_left_channel) ||
				(item.getItemId() == R.id.player_audio_right_channel)) {
			setAudio(item.getItemId());
		}
		else {
			switch (item.getItemId()) {
			case R.id.player_subtitle:
			{
				// With an empty subtitle list, opening this menu leaves its submenu as it was
				// inflated.
				if (vecSubtitle.size() > 0) {
					showSubtitle(item, vecSubtitle);
				} // if
			} break;
			case R.id.player_audio:
			{
				showAudio(item);
			} break;
			default:
			{
				return super.onOptionsItemSelected(item);
			} 
			} // switch
		} // if
		
		return true;
	} // onOptionsItemSelected
	
	private int showSubtitle(MenuItem menuItem, Vector<String> vecSubtitle) {
		SubMenu subtitleSubMenu = menuItem.getSubMenu();
		// The submenu is cleared and rebuilt each time it opens, so it follows the current
		// subtitle list.
		subtitleSubMenu.clear();
		
		for (int index = 0; index < vecSubtitle.size(); index++) {
			String filenameItemFull = vecSubtitle.get(index);
			// Only the part after the last slash is shown, e.g. "/a/b/movie.srt" becomes
			// "movie.srt".
			String filenameItem = filenameItemFull.substring(filenameItemFull.lastIndexOf("/") + 1, filenameItemFull.length());
			MenuItem subMenuItem = subtitleSubMenu.add(SUBTITLE_MENU_GROUP_ID_BASE, 
					SUBTITLE_MENU_ITEM_ID_BASE + index, 
					Menu.NONE, 
					filenameItem);
			if (index == subtitleIndex) {
				subMenuItem.setChecked(true);
			}
		} // for
		
		// An exclusive checkable group makes the entries act as radio buttons, so only the current
		// subtitle shows as checked.
		subtitleSubMenu.setGroupCheckable(SUBTITLE_MENU_GROUP_ID_BASE, true, true);
		
		return 0;
	} // showSubtitle
	
	private int showAudio(MenuItem menuItem) {
		SubMenu audioSubMenu = menuItem.getSubMenu();
		
		for (int index = 0; index < audioSubMenu.size(); index++) {
			MenuItem menuItemItem = audioSubMenu.getItem(index);
			// Checks the entry whose id matches the last applied choice.
			if (audioIndex == menuItemItem.getItemId()) {
				menuItemItem.setChecked(true);
			}
		} // for
		
		return 0;
	} // showAudio

	private int setAudio(int id) {
		audioIndex = id;
		// Maps the menu id to the channel value the view expects. An unknown id changes only the
		// stored id.
		switch (audioIndex) {
		case R.id.player_audio_two_channel:
		{
			playerSurfaceView.setAudioChannel(AUDIO_CHANNEL_TWO);
		} break;
		case R.id.player_audio_left_channel:
		{
			playerSurfaceView.setAudioChannel(AUDIO_CHANNEL_LEFT);
		} break;
		case R.id.player_audio_right_channel:
		{
			playerSurfaceView.setAudioChannel(AUDIO_CHANNEL_RIGHT);
		} break;
		default:
		{
		} break;
		} // switch
		
		return 0;
	} // setAudio
}
