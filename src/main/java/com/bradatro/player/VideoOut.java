/*
 * Renders decoded frames onto a SurfaceHolder. open allocates an RGB_565 bitmap at the frame size
 * and must run before play. Each play call copies the raw pixel bytes into that bitmap, draws it
 * at the canvas origin and, when subtitle bytes are present, overlays them as white lines stacked
 * above the bottom edge. Subtitle sizing and placement use the width and height given to open.
 */
package com.bradatro.player;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.SurfaceHolder;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class VideoOut {
	private final static String TAG = "VideoOut";
	private static final double SUBTITLE_HEIGHT_RATIO = 0.08;
	private static final double SUBTITLE_SPACE_HEIGHT_RATIO = 0.03;

	private Bitmap bitmap = null;
	private SurfaceHolder holder = null;
	int width = 0;
	int height = 0;
	private int index = 0;
	
	public VideoOut(SurfaceHolder holder) {
		this.holder = holder;
	}
	
	public void open(int width, int height) {
		this.width = width;
		this.height = height;
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
	}

	public void close() {
		
	}
	
	/**
	 * blockVideo must hold at least width*height*2 bytes, two per RGB_565 pixel, for
	 * copyPixelsFromBuffer to fill the bitmap. Subtitle bytes are decoded with the platform
	 * default charset, and posVideoX and posVideoY act as the side and bottom margins for subtitle
	 * text.
	 */
	public void play(byte[] blockVideo, int blockVideoSize, 
			byte[] blockSubtitle, int blockSubtitleSize,
			int posVideoX, int posVideoY) {
		//bitmap <-- video
		ByteBuffer buffer = ByteBuffer.wrap(blockVideo, 0, blockVideoSize);
		buffer.position(0);
	    bitmap.copyPixelsFromBuffer(buffer);
		//subtitle
		String subtitle = "";
		if (blockSubtitleSize > 0) {
			subtitle = new String(blockSubtitle, 0, blockSubtitleSize);
		}
		if (holder != null) {
			Canvas canvas = holder.lockCanvas();
			canvas.drawBitmap(bitmap, 0, 0, null);
			if (!subtitle.equals("")) {
				drawSubtitle(canvas, subtitle, posVideoX, posVideoY);
			}
			holder.unlockCanvasAndPost(canvas);
		}
	}

	/**
	 * Works in two passes: the first finds one text size small enough for every line, and the
	 * second draws each line with that size, so all lines share it.
	 */
	private int drawSubtitle(Canvas canvas, String subtitle, int posVideoX, int posVideoY) {
		//get line list
		List<String> listLine = getVecLine(subtitle);
		//analysis first
		int textSizeSmall = (int)(height * SUBTITLE_HEIGHT_RATIO);
		for (int i = 0; i < listLine.size(); i++) {
			int textNum = listLine.get(i).length();
		    if (textNum != 0) {
		    	//mutibyte
		    	if (textNum > 2 && textNum > listLine.get(i).getBytes().length * 3 / 4) {
		    		textNum /= 2;
		    	}
		    	// The available width is split evenly across the counted characters and capped at
		    	// 8% of height: width 800, posVideoX 0 and a count of 5 give 160, which is capped
		    	// to 38 for a height of 480. textNum is never zero here.
		    	int textSize = (width - posVideoX * 2) / textNum;
		    	if (textSize > height * SUBTITLE_HEIGHT_RATIO) {
		    		textSize = (int)(height * SUBTITLE_HEIGHT_RATIO);
		    	}
		    	//smallest text size over all lines
		    	if (textSizeSmall > textSize) {
		    		textSizeSmall = textSize;
		    	}
		    }
		}
		//draw
		for (int i = 0; i < listLine.size(); i++) {
			int textNum = listLine.get(i).length();
		    if (textNum != 0) {
		    	//mutibyte
		    	if (textNum > 2 && textNum > listLine.get(i).getBytes().length * 3 / 4) {
		    		textNum /= 2;
		    	}
				Paint paint = new Paint();
				paint.setColor(Color.WHITE);
				paint.setTextSize(textSizeSmall);
				paint.setTextAlign(Paint.Align.LEFT);
				//text position
				int space = (int)(height * SUBTITLE_SPACE_HEIGHT_RATIO);
				// x centers the estimated line width. y stacks lines upward, so the last line's
				// baseline sits one text size plus space plus posVideoY above the bottom.
				int x = (width - textSizeSmall * textNum) / 2;
				int y = height - posVideoY - space - textSizeSmall * (listLine.size() - i);
				canvas.drawText(listLine.get(i), 0, listLine.get(i).length(), x, y, paint);
		    }
		}
		return 0;
	}
	
	/**
	 * Splits on "\n" and drops empty lines, so "a\n\nb\n" gives ["a", "b"]; a trailing "\r" stays
	 * part of its line.
	 */
	private List<String> getVecLine(String str) {
		List<String> listLine = new ArrayList<String>();
		int posB = 0;
		int posE = str.indexOf("\n", posB);
		while (posE != -1) {
		    String line = str.substring(posB, posE);
		    if (!line.equals("")) {
		    	 listLine.add(line);
		    }
		    posB = posE + "\n".length();
		    posE = str.indexOf("\n", posB);
		}
		//last line
	    String line = str.substring(posB, str.length());
	    if (!line.equals("")) {
	        listLine.add(line);
	    }
	    return listLine;
	}	
	
	private int savePNG(int index, Bitmap bitmap) {
		try {
			String path = "/sdcard/movie/java/";
			String filename = path + Integer.toString(index) + ".png";
			FileOutputStream fileOut = new FileOutputStream(filename);
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOut);
				fileOut.flush();
			} finally {
				fileOut.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

}
