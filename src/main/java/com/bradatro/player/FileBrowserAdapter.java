/*
 * Supplies list rows for a file browser from an array of File objects, one row per entry, each
 * with an icon, a name and an info line. getView recycles row views by keeping their child views
 * in a ViewItem stored as the view's tag, then setRowItem fills in the row. Entry 0 is drawn as
 * the current location with its absolute path unless flagTop is set. Folders and files get icons
 * by type. Video rows use a cached thumbnail and a cached info file, both named from
 * FileBrowser.getFilenameMd5, and show the info line only when the thumbnail exists.
 */
package com.bradatro.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradatro.playerarm7n.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;

public class FileBrowserAdapter extends BaseAdapter {
	
	private Context context = null;
	/**
	 * Backing array shared with the caller. Positions index it directly, so rows follow its order
	 * and it must not be null.
	 */
	File[] vecFile = null;
	/**
	 * When false, the entry at position 0 is drawn as the top row (the current path) instead of as
	 * a normal file.
	 */
	private boolean flagTop = false;
	
	private LayoutInflater inflater = null;

	public FileBrowserAdapter(Context context, File[] vec, boolean flagTop) {
		super();
		
		this.context = context;
		this.vecFile = vec;
		this.flagTop = flagTop;
		
		inflater = LayoutInflater.from(context);
	}

	/**
	 * View holder kept in the row's tag, so findViewById runs once per inflated row rather than on
	 * every bind.
	 */
	public class ViewItem {
		ImageView imageView;
		TextView textViewFilename;
		TextView textViewInfo;
	}
	
	public int getCount() {
		return vecFile.length;
	} // getCount

	public Object getItem(int position) {
		return vecFile[position];
	} // getItem

	public long getItemId(int position) {
		return position;
	} // getItemId

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewItem viewItem;
		
		// A null convertView means no row is free for reuse, so a new one is inflated and its
		// holder attached. Otherwise the holder stored at the earlier inflate is reused.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.file_browser_row, null);
			
			viewItem = new ViewItem();
			viewItem.imageView = (ImageView)convertView.findViewById(com.bradatro.playerarm7n.R.id.ImageViewFileBrowserRow);
			viewItem.textViewFilename = (TextView)convertView.findViewById(com.bradatro.playerarm7n.R.id.TextViewFileBrowserRowFilename);
			viewItem.textViewInfo = (TextView)convertView.findViewById(com.bradatro.playerarm7n.R.id.TextViewFileBrowserRowInfo);
			
			convertView.setTag(viewItem);
		} else {
			viewItem = (ViewItem)convertView.getTag();
		} // if (convertView == null)
		
		setRowItem(viewItem, position);
		
		return convertView;
	} // getView
	
	private int setRowItem(ViewItem viewItem, int position) {
		File file = vecFile[position];
		viewItem.textViewFilename.setText(file.getName());
		// Cleared first because a recycled row may still show the info of a video it displayed
		// before. Every branch below also sets the icon, for the same reason.
		viewItem.textViewInfo.setText("");
		
		BradaTroFileType rpFiletype = new BradaTroFileType();
		BradaTroFileType.FileType filetype = rpFiletype.getFileType(file.getName());

		// The top check comes before the directory check, so entry 0 gets the top icon and its
		// full path even when it is a directory.
		if (position == 0 && flagTop == false) {
			viewItem.imageView.setImageDrawable(context.getResources().getDrawable(com.bradatro.playerarm7n.R.drawable.top));
			viewItem.textViewFilename.setText(file.getAbsolutePath());
		} // top
		else if (file.isDirectory() == true) {
			viewItem.imageView.setImageDrawable(context.getResources().getDrawable(com.bradatro.playerarm7n.R.drawable.folder));
		} // folder
		else {
			switch (filetype) {
			case FILETYPE_VIDEO:
			{
				// The thumbnail doubles as the sign that cached data exists. Without a PNG the row
				// falls back to the generic video icon and leaves the info line empty.
				Bitmap bmp = getBitmap(file.getAbsolutePath());
				if (bmp != null) {
					viewItem.imageView.setImageBitmap(bmp);
					String info = getInfoVideo(file.getAbsolutePath());
					viewItem.textViewInfo.setText(info);
				}
				else {
					viewItem.imageView.setImageDrawable(context.getResources().getDrawable(com.bradatro.playerarm7n.R.drawable.video));
				} // if
			} break;
			case FILETYPE_AUDIO:
			{
				viewItem.imageView.setImageDrawable(context.getResources().getDrawable(com.bradatro.playerarm7n.R.drawable.midi));
			} break;
			case FILETYPE_CDIMAGE:
			{
				viewItem.imageView.setImageDrawable(context.getResources().getDrawable(com.bradatro.playerarm7n.R.drawable.image));
			} break;
			case FILETYPE_IMAGE:
			{
				viewItem.imageView.setImageDrawable(context.getResources().getDrawable(com.bradatro.playerarm7n.R.drawable.image));
			} break;
			case FILETYPE_DOCUMENT:
			{
				viewItem.imageView.setImageDrawable(context.getResources().getDrawable(com.bradatro.playerarm7n.R.drawable.document));
			} break;
			case FILETYPE_ARCHIVE:
			{	
				viewItem.imageView.setImageDrawable(context.getResources().getDrawable(com.bradatro.playerarm7n.R.drawable.zip));
			} break;
			case FILETYPE_PROGRAM:
			{
				viewItem.imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.binary));
			} break;
			default:
			{
				viewItem.imageView.setImageDrawable(context.getResources().getDrawable(com.bradatro.playerarm7n.R.drawable.unknown));
			} break;
			} // switch
		} // else

		return 0;
	} // setRowItem
	
	private String getInfoVideo(String filename) {
		String line = null;
		
		String filenameMd5 = FileBrowser.getFilenameMd5(filename);
		
		// Each item is found by its key prefix in the text of the cached info file.
		String infoString = Util.readFileString(filenameMd5 + ".info", "");
		String video_width = Util.readItem(infoString, "video_width=");
		String video_height = Util.readItem(infoString, "video_height=");
		String duration = Util.readItem(infoString, "duration=");
		String filesize = Util.readItem(infoString, "filesize=");

		String timeDisplay = getTimeDisplay(duration);
		
		String filesizeDisplay = getFilesizeDisplay(filesize);
		
		// Joins size, duration and dimensions with five spaces between them, e.g. "2.5 K     1:2:5
		// 640x360".
		line = filesizeDisplay + "     " + timeDisplay + "     " + video_width + "x" + video_height;
					
		return line;
	}
	
	private String getFilesizeDisplay(String filesizeString) {
		String filesizeDisplay = "";
		
		// The string must parse as a long. Units step by 1000, not 1024.
		long filesize = Long.valueOf(filesizeString);
		
		if (filesize < 1000) {
			filesizeDisplay = Long.toString(filesize) + " B";
		}
		else if (filesize >= 1000 && filesize < 1000000) {
			// "###.##" keeps at most two decimals and drops trailing zeros, so 2500 bytes gives
			// 2.5 and then "2.5 K".
			DecimalFormat df = new DecimalFormat("###.##");
			filesizeDisplay = df.format(filesize / 1000.0f) + " K";
		}
		else if (filesize >= 1000000 && filesize < 1000000000) {
			DecimalFormat df = new DecimalFormat("###.##");
			filesizeDisplay = df.format(filesize / 1000000.0f) + " M";
		}
		else if (filesize >= 1000000000 && filesize < 1000000000000l) {
			DecimalFormat df = new DecimalFormat("###.##");
			filesizeDisplay = df.format(filesize / 1000000000.0f) + " G";
		}
		else {
			DecimalFormat df = new DecimalFormat("###.##");
			filesizeDisplay = df.format(filesize / 1000000000000.0f) + " T";
		}
		
		return filesizeDisplay;
	} // getFilesizeDisplay
	
	private String getTimeDisplay(String durationString) {
		String timeDisplay = "";

		// The value is split as a count of seconds: 93784 gives 1 day, 2 hours, 3 minutes and 4
		// seconds, shown as "1 2:3:4". The fields are not zero-padded.
		long ms = Long.valueOf(durationString);
		int second = (int)((ms / 1) % 60);
		int minute = (int)((ms / 60) % 60);
		int hour = (int)((ms / 3600) % 24);
		int day = (int)(ms / (3600 * 24));

		// Days are capped at 30, so any longer duration shows as 30 days.
		if (day > 30) {
			day = 30;
		}
		if (day > 0) {
			timeDisplay = Integer.toString(day) + " " + hour + ":" + minute + ":" + second;
		}
		else {
			timeDisplay = Integer.toString(hour) + ":" + minute + ":" + second;
		}

		return timeDisplay;
	} // getTimeDisplay

	private Bitmap getBitmap(String filename) {
		Bitmap bmp = null;

		int wDisplay = FileBrowser.THUMNAIL_WIDTH;
		int hDisplay = FileBrowser.THUMNAIL_HEIGHT;
		
		String filenameMd5 = FileBrowser.getFilenameMd5(filename);
		String filenamePng = filenameMd5 + ".png";

		// Only a non-empty cached PNG is decoded. Otherwise the null result tells the caller to
		// use the default video icon.
		if (Util.getFilesize(filenamePng) > 0) {
			InputStream is = Util.getInputStream(filenamePng);
			// The decoded image is scaled to FileBrowser's thumbnail size before the stream is
			// closed.
			bmp = Util.zoomBitmap(BitmapFactory.decodeStream(is), wDisplay, hDisplay);
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} // if
		
		return bmp;
	} // getBitmap
} // class FileBrowserAdapter
