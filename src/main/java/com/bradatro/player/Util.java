/*
 * Static helpers for file size, deletion, writing and reading, pulling a field out of
 * CRLF-separated text, MD5 hex strings, a simple alert dialog, sleeping, opening a buffered
 * stream, scaling a bitmap to fit a box, free external-storage space and an API-level check. Where
 * a checked exception can occur, it is caught, printed and turned into a marker value such as -1,
 * null or an empty string. readFileString builds on readFileBuffer, which builds on getFilesize,
 * so a missing or empty file ends up as an empty string.
 */
package com.bradatro.player;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Util {
    /**
     * get filesize
     * 
     * @param filename 
     * @return filesize, or 0 if not a regular file
     */
	public static long getFilesize(String filename) {
	    File file = new File(filename);
	    long filesize = 0;
	    
	    // Directories and missing paths both report 0, so this value cannot tell an empty file
	    // from an absent one.
	    if (file.exists() && file.isFile()) {
	    	filesize = file.length();
	    }
		return filesize;
	}
	
    /**
     * delete file
     * 
     * @param filename
     * @return success(0) or fail(-1)
     */
	public static int deleteFile(String filename) {
	    File file = new File(filename);
	    // File.delete signals failure by returning false rather than throwing; that is mapped to
	    // -1, which also covers deleting a file that does not exist.
	    if (!file.delete()) {
	    	return -1;
	    }
	    return 0;
	}
	
    /**
     * write file
     * 
     * @param filename
     * @param content
     * @return write successful number
     */
	public static int writeFile(String filename, String content) {
		// String.getBytes uses the platform default charset, so the bytes written depend on it.
		return writeFile(filename, content.getBytes());
	}
	
    /**
     * write file
     * 
     * @param filename
     * @param content 
     * @return write successful number
     */
	public static int writeFile(String filename, byte[] content) {
		// Returns the byte count reported by a single channel write, or -1 if creating or writing
		// the file failed.
		ByteBuffer bytebuffer = ByteBuffer.wrap(content);
    	int ret = 0;
    	try {
    		//create: not include last name
    		File file = new File(filename.substring(0, filename.lastIndexOf("/")));
    		file.mkdirs();
    		//open
    		FileOutputStream fileStream = new FileOutputStream(filename);
    		FileChannel fileChannel = fileStream.getChannel();
    		//write
    		try {
    			ret = fileChannel.write(bytebuffer);
    		} finally {
    			//close
    			fileChannel.close();
    		}
		} catch (IOException e) {
			e.printStackTrace();
			ret = -1;
		}
        return ret;
	}
	
    /**
     * read file as buffer
     * 
     * @param filename
     * @return ByteBuffer
     */
	public static ByteBuffer readFileBuffer(String filename) {	
		ByteBuffer buffer = null;
    	try {
    		//filename and filesize
			int filesize = (int)getFilesize(filename);
    		if (filesize > 0) {
    			// One byte more than the file size is allocated so that a zero can be stored right
    			// after the data; the wrapped view's limit of filesize keeps the read from filling
    			// that extra slot.
    			byte[] block = new byte[filesize + 1];
        		buffer = ByteBuffer.wrap(block, 0, filesize);
        		buffer.position(0);
        		//open
        		FileInputStream fileStream = new FileInputStream(filename);
        		FileChannel fileChannel = fileStream.getChannel();
        		//read
        		try {
        			int blockSize = fileChannel.read(buffer);
        			block[blockSize] = 0;		//terminating zero after the data
        		} finally {
        			//close
        			fileChannel.close();
        		}
            	// flip sets the limit to the number of bytes read and moves the position back to
            	// 0, so callers see exactly the file content; a 10-byte file gives position 0 and
            	// limit 10.
            	buffer.flip();
    		}
		} catch (IOException e) {
			e.printStackTrace();
			buffer = null;
		}
        return buffer;
	}
	
    /**
     * read file as string
     * 
     * @param filename
     * @param encoding
     * @return String
     */
	public static String readFileString(String filename, String encoding) {
		ByteBuffer buffer = readFileBuffer(filename);
		String ret = "";
		if (buffer == null) {
		    ret = "";
		} else {
			try {
				// An empty encoding decodes with the platform default charset; the backing array
				// starts at the data because the buffer was wrapped at offset 0, and remaining
				// gives its length. An unknown charset name throws, which is caught and yields an
				// empty string.
				if (encoding.equals("")) {
					ret = new String(buffer.array(), 0, buffer.remaining());
				} else {
					Charset charset = Charset.forName(encoding);
					CharBuffer charbuffer = charset.decode(buffer);
					ret = charbuffer.toString();
				}
			} catch (Exception e) {
				e.printStackTrace();
				ret = "";
			}
		}
        return ret;
	}

    /**
     * Returns the text between the first occurrence of item and the next CRLF. For example, str
     * "Name: Foo\r\nSize: 3\r\n" with item "Size: " gives "3". It returns an empty string when
     * item is absent or when no CRLF follows it.
     */
    public static String readItem(final String str, String item) {
	    int posB = str.indexOf(item, 0);
		String s;
	    if (posB == -1) {
	    	s = "";
	    }
	    else {
	    	posB += item.length();
		    int posE = str.indexOf("\r\n", posB);
		    if (posE == -1) {
		        s = "";
		    }
		    else {
		    	s = str.substring(posB, posE);
		    }
	    }
	    return s;
	}
	
    /**
     * Hashes the platform-default-encoded bytes and writes each byte as two hex digits.
     */
    public static String getMD5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // OR-ing with 0x100 always yields three hex digits, and dropping the first one
                // keeps any leading zero: byte 0x0a becomes "10a", then "0a".
                hexString.append(Integer.toHexString(0x100 | (0xFF & messageDigest[i])).substring(1));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

	public static int showMessage(Context context, String title, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setCancelable(true);
		builder.setPositiveButton("OK",null);
		builder.show();		
		return 0;
	}	
	
	public static void sleep(int ms) {
        try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null when the file cannot be opened; otherwise the caller owns the stream and must
	 * close it.
	 */
	public static InputStream getInputStream(String filename) {
		File file = new File(filename);
		InputStream in = null;
        try {
			in = new BufferedInputStream(new FileInputStream(file));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return in;
	}
	
	public static Bitmap zoomBitmap(Bitmap bitmap, int width_new, int height_new) {
	    if (bitmap == null) {
	    	return null;
	    }
	    
	    int width = bitmap.getWidth();
	    int height = bitmap.getHeight();
	    
	    Matrix matrix = new Matrix();
	    // The smaller of the two ratios is applied to both axes, so the whole picture fits inside
	    // the requested box. For example, 200x100 into 100x100 gives ratios 0.5 and 1.0, so 0.5 is
	    // used and the result is 100x50.
	    float scale = (float) width_new / width;
	    float scale2 = (float) height_new / height;
	    
	    if (scale < scale2)
	    	scale2 = scale;
	    
	    // 保证图片不变形.
	    matrix.postScale(scale2, scale2);
	    // w,h是原图的属性.
	    return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
	}
	
	public static long getSDCardAvailableSize() {
		File file = Environment.getExternalStorageDirectory();
		StatFs statFs = new StatFs(file.getAbsolutePath());
        // Free bytes are available blocks times block size; both values are held as long before
        // multiplying, so large volumes do not overflow int.
        long blockNum = statFs.getAvailableBlocks();
        long blockSize = statFs.getBlockSize();
		return blockNum * blockSize;
	}
	
	public static boolean useNativePlayer() {
		boolean bNativePlayer = false;
		// True on Gingerbread or any later Android release, false before it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			bNativePlayer = true;
		}
		return bNativePlayer;
	}
	
}
