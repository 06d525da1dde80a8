/*
 * Wraps a native media player reached through JNI. The static init loads three native libraries
 * once per process and runs native setup. After that, an instance is driven through open,
 * surfaceCreated, start, the playback calls, stop, surfaceDestroyed and close. Before playing,
 * start records the video's folder in the configuration, collects subtitle files with matching
 * names from that folder and loads the first one, re-encoding it to a cached copy when a charset
 * is detected. The CPU core count, read from /proc/cpuinfo, is kept in a static field and passed
 * to the native side as its thread count.
 */
package com.bradatro.player;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.bradatro.playerarm7n.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class PlayerFFMpeg {  
	private String filename = "";
	/**
	 * Filled by getSubtitle and handed out live through getVecSubtitle, so callers see entries
	 * added later.
	 */
	private Vector<String> vecSubtitle = new Vector<String>(); 
	Surface mSurface;
	SurfaceHolder videoSurfaceHolder;
	VideoOut	videoOut;
	AudioOut	audioOut;
	private static final String TAG = "PlayerFFMpeg";
	private static final String PATH_SUBTITLE_DEFAULT = "subtitle";
	/**
	 * Set by loadLibplayer to the library name so that the failure message in init can name it.
	 */
	private static String filenameLibPlayer 		= "";
	private static String filenameLibFFmpeg 		= "";  
	/**
	 * Set only after all three libraries and the native setup succeed, so a failed init is retried
	 * in full on the next call.
	 */
	private static boolean flagInit 			= false;
	/**
	 * These two flags make each of these library failure messages show at most once per process,
	 * while an rpdet failure is reported on every call.
	 */
	private static boolean flagShowCannotloadLibPlayer 	= false;
	private static boolean flagShowCannotloadLibFFMpeg 	= false;
	
	/**
	 * Shared by all instances; each constructor re-reads /proc/cpuinfo and overwrites it before
	 * start passes it on.
	 */
	private static int cpuNum = 1;
	
	public PlayerFFMpeg(String filename) {
		this.filename 	= filename;
		cpuNum 			= getCPUNum();
	}	
	
	public Vector<String> getVecSubtitle() {
		return vecSubtitle;
	}
	
	/**
	 * Returns 0 on success or when already initialised, and -1 at the first failing step. The
	 * steps run in order: rpdet, then ffmpeg, then player, then the native _init once the
	 * libraries are loaded.
	 */
	public static int init(Context context) {
		int ret = 0;
		
		if (flagInit) {
			return 0;
		}
		
		//load rpdet
		String libStr = "rpdet";
		ret = loadLibJni(libStr);
		if(ret == -1) {
			//hint failed!!!
			Util.showMessage(context, 
							 context.getString(R.string.app_name), 
							 context.getString(R.string.lib_cannot_load, libStr) 
							 + "\n" 
							 + context.getString(R.string.contact_us));
			return -1;
		}
		
		//load ffmpeg
		ret = loadLibFFmpeg();
		if (ret == -1) {
			if (!flagShowCannotloadLibFFMpeg) {
				Util.showMessage(context,
								 context.getString(R.string.app_name),
								 context.getString(R.string.lib_cannot_load, "ffmpeg.so") 
								 + "\n" 
								 + context.getString(R.string.contact_us));
				flagShowCannotloadLibFFMpeg = true;
			}
			//hint failed!!!
			return -1;
		}
		
		//load player
		ret = loadLibplayer();
		if (ret == -1) {
			if (!flagShowCannotloadLibPlayer) {
				Util.showMessage(context, 
								 context.getString(R.string.app_name), 
								 context.getString(R.string.lib_cannot_load, filenameLibPlayer) 
								 + "\n" 
								 + context.getString(R.string.contact_us));
				flagShowCannotloadLibPlayer = true;
			}
			//hint failed!!!
			return -1;
		}
		
		//native initialization
		ret = _init();
		if (ret == -1) {
			return -1;
		}
		
		flagInit = true;
		
		return 0;
	}
	
	/**
	 * Returns 0 whatever the native call reports; close and stop do the same.
	 */
	public int open() {
		_open();
		return 0;
	}
	
	public int close() {
		_close();
		return 0;
	}
	
    /**
     * Returns "7n", "7v3", "7v", "6v" or "6" from the first branch whose tests pass, checking
     * ARMv7 with neon, then vfpv3, then vfp, before ARMv6 with vfp. Each word must have a space on
     * both sides to match, and if the file cannot be read the result is "6".
     */
    public static String getCPUName() {  
        String name = "";  
        
        String result = runCmd("/system/bin/cat", "/proc/cpuinfo");
        
         String strProcess = readItem(result, "Processor");
         String strFeatures = readItem(result, "Features");

        if (strProcess.indexOf(" ARMv7 ", 0) != -1 && strFeatures.indexOf(" neon ", 0) != -1) {
            name = "7n";
        }
        else if (strProcess.indexOf(" ARMv7 ", 0) != -1 && strFeatures.indexOf(" vfpv3 ", 0) != -1) {
        	name = "7v3";
        }
        else if (strProcess.indexOf(" ARMv7 ", 0) != -1 && strFeatures.indexOf(" vfp ", 0) != -1) {
        	name = "7v";
        }
        else if (strProcess.indexOf(" ARMv6 ", 0) != -1 && strFeatures.indexOf(" vfp ", 0) != -1) {
        	name = "6v";
        }
        else {
        	name = "6";
        }
    
        return name;  
    }
    
    /**
     * Takes one less than the number of pieces left by splitting on "processor" or on "BogoMIPS",
     * whichever gives fewer. For example, four entries of each give 5 pieces, so 4. The split is
     * case-sensitive, so "Processor" lines are not counted, and a result of 0 or less becomes 1.
     */
    private static int getCPUNum() {
    	int num = 1;
    	String result 	= runCmd("/system/bin/cat", "/proc/cpuinfo");
        String[] items  = result.split("processor");
        String[] items2 = result.split("BogoMIPS");
        
        if (items.length >= items2.length) {
        	num  = items2.length - 1; 
        }
        else {
        	num  = items.length - 1; 
        }
        
        if (num <= 0) {
        	num = 1;
        }
        
    	return num;    	
    }
    
    /**
     * Returns the text from just after the first occurrence of item up to the next "\r\n", or the
     * next "\n" if there is none, keeping separators such as ": ". For "Processor\t: ARMv7 rev
     * 2\n" and item "Processor" the result is "\t: ARMv7 rev 2"; a missing item or line end gives
     * "".
     */
    public static String readItem(String result, String item) {
		String ret = "";
		
		int posStart = result.indexOf(item, 0);
		if (posStart == -1) {
			return ret;
		}
		
		posStart += item.length();
		
		int posEnd = result.indexOf("\r\n", posStart);
		if (posEnd == -1) {
			posEnd  	= result.indexOf("\n", posStart);
			if (posEnd == -1) {
				return ret;
			}
		}
		
		ret = result.substring(posStart, posEnd);
		
		return ret;
	}
    
    /**
     * Starts the command with filename as its single argument and returns its standard output as
     * text, read in 1024-byte chunks.
     */
    private static String runCmd(String cmd, String filename) {
    	String ret 	= "";
    	String[] tmp = {cmd, filename};  
       
        ProcessBuilder process = new ProcessBuilder(tmp);  
        Process cmdProcess;  
        
        try {  
            cmdProcess = process.start();  
            InputStream inStream = cmdProcess.getInputStream();
            byte[] buffer = new byte[1024];
            int count;
            
            // Only the bytes of each read are turned into a string. On IOException the text read
            // so far is returned, possibly "".
            try {
                while((count = inStream.read(buffer)) != -1) {
                    String str = new String(buffer, 0, count);  
                    ret += str;  
                }
            } finally {
                inStream.close();
            }
        } 
        catch(IOException e) {  
            e.printStackTrace();  
        }  
        
		return ret;
	}

    private static int loadLibJni(String lib) {
    	int ret = 0;
    	
    	try {
        	System.loadLibrary(lib);
		}
		catch(java.lang.UnsatisfiedLinkError e) {
			ret = -1;
			Log.d(TAG, "loadLibJni(), cannot load: " + lib + ", " + e.getMessage());
		}
		
        return ret;
    }
    
    private static int loadLibplayer() {
    	String libStr = "player";
    	int ret = loadLibJni(libStr);
    	filenameLibPlayer 	= libStr;
    	
		return ret;
	}
    
    private static int loadLibFFmpeg() {
    	String libStr = "ffmpeg";
    	int ret = loadLibJni(libStr);
    	filenameLibFFmpeg 	= libStr;
    	
		return ret;
	}
    
    /**
     * Stores the holder and its surface, then sets up native video output before audio. The result
     * is that of _audioCreated, and a null holder passes a null surface on.
     */
    public int surfaceCreated(SurfaceHolder videoSurfaceHolder, int width, int height) {
		this.videoSurfaceHolder = videoSurfaceHolder;
		
		if (videoSurfaceHolder != null) {
			mSurface = videoSurfaceHolder.getSurface();
		}
		else {
			mSurface = null;
		}

		videoOut 	= new VideoOut(videoSurfaceHolder);

		_surfaceCreated(mSurface, videoOut, width, height);
		audioOut 	= new AudioOut();
		return _audioCreated(audioOut);
	}

	/**
	 * Tears down with the surface and VideoOut saved by surfaceCreated, not the holder passed in,
	 * so it must follow surfaceCreated; the result is that of _audioDestroyed.
	 */
	public int surfaceDestroyed(SurfaceHolder videoSurfaceHolder) {		
		_surfaceDestroyed(mSurface, videoOut);		
		return _audioDestroyed(audioOut);
	}
	
	/**
	 * Needs a filename with at least one "/": for "/sdcard/movies/a.mkv" the folder is
	 * "/sdcard/movies". The folder is saved and subtitles are searched only when it exists as a
	 * directory. The native filename and thread count are set before _start.
	 */
	public int start() {
		//write configure to disk
		String strFilepath = filename.substring(0, filename.lastIndexOf("/"));
		File filePath = new File(strFilepath);
		if (filePath != null && filePath.isDirectory()) {
			Configure configure	= new Configure();
			configure.addItem(Configure.VIDEO_PATH_LAST, strFilepath);
			configure.write();	
			
			//check whether .srt, .ssa and .ass
			String filenameSubtitle = getSubtitle(filename);
			// Called even when no subtitle was found, in which case the name passed is "".
			loadSubtitle(filenameSubtitle);

		} 
		
		_setFilename(filename);
		_setThreadCount(cpuNum);
		_start();
		return 0;
	}
	
	/**
	 * Adds every file in the folder whose name contains the base name and ends with ".srt", ".ssa"
	 * or ".ass", and returns the first match or "". Matches are added to vecSubtitle and never
	 * removed. A folder that cannot be listed gives none.
	 */
	private String getSubtitle(String filename) {
		String strPath = filename.substring(0, filename.lastIndexOf("/"));
		String strFile = "";
		String strSubtitle = "";
		
		// For "/sdcard/m/movie.part1.mkv" the base name is "movie.part1"; a name with no dot keeps
		// its whole last segment.
		if (filename.lastIndexOf(".") > 0) {
			strFile = filename.substring(filename.lastIndexOf("/") + 1, filename.lastIndexOf("."));
		}
		else {
			strFile = filename.substring(filename.lastIndexOf("/") + 1, filename.length());
		}
		
		File filePath = new File(strPath);
		File[] vecFile = filePath.listFiles();
		for(int i=0; vecFile != null && i<vecFile.length; i++) {
			File file = vecFile[i];
			String strName = file.getName();
			// This is a plain substring test, so base name "a" accepts "banana.srt".
			if (strName.indexOf(strFile) != -1 && (strName.endsWith(".srt") || strName.endsWith(".ssa") || strName.endsWith(".ass"))) {
				vecSubtitle.add(file.getAbsolutePath());
			}
		}
		if (vecSubtitle.size() > 0) {
			strSubtitle = vecSubtitle.get(0);
		}
		return strSubtitle;
	}
	
	public int stop() {
		_stop();
		return 0;
	}
	
	public void setFlagPause(boolean flagPause) {
		_setFlagPause(flagPause);
	}
	
	public void seekTo(int msec) {
		_seekTo(msec);
	}
	
	public int getBufferPercentage() {
		return _getBufferPercentage();
	}
	
	public int getCurrentPosition() {
		return _getCurrentPosition();
	}
	
	public int getDuration() {
		return _getDuration();
	}
	
	public boolean isPlaying() {
		return _isPlaying();
	}
	
	/**
	 * Static, so it can be used without a player instance, but only after init has loaded the
	 * native libraries.
	 */
	public static int thumbnail(String inFilename, String outFilename, int msec) {
		return _thumbnail(inFilename, outFilename, msec);
	}

	public static String detectCharset(String filenameSubtitle) {
		String charset =  _detectCharset(filenameSubtitle);
		System.out.println("detectCharset(), charset: " + charset);
		return charset;
	}

	/**
	 * With no detected charset, the file goes to the native loader as it is. Otherwise its text is
	 * read in that charset and written under the subtitle folder on external storage, named by its
	 * MD5 with the first two characters as a subfolder. For example, MD5 "3f9c..." gives
	 * ".../subtitle/3f/3f9c....subtitle", so identical content reuses one path, and the native
	 * loader gets that copy.
	 */
	public int loadSubtitle(String filenameSubtitle) {
		//detect charset
		String charset = detectCharset(filenameSubtitle);
		int ret = 0;
		
		if (charset.equals("")) {
			ret = _loadSubtitle(filenameSubtitle);
		}
		else {
			//re-save the decoded content to a new file
			String str = Util.readFileString(filenameSubtitle, charset);
			String strMD5 = Util.getMD5(str);
			
			File sdcard = Environment.getExternalStorageDirectory();						
			String strPathSubtitle = sdcard.getAbsolutePath() + "/" + FileBrowser.PATH_RAPFOXPLAYER_DEFAULT + "/" + PATH_SUBTITLE_DEFAULT;
			
			String filenameSubtitleNew = strPathSubtitle + "/" + strMD5.substring(0, 2) + "/" + strMD5 + ".subtitle";
			Util.writeFile(filenameSubtitleNew, str);
			
			ret = _loadSubtitle(filenameSubtitleNew);
			System.out.println("loadSubtitle(), ret: " + ret);
		}
		
		return ret;
	}
	
	public int setAudioChannel(int audioChannel) {
		_setAudioChannel(audioChannel);
		System.out.println("setAudioChannel(), audioChannel: " + audioChannel);
		
		return 0;
	}

	/**
	 * The bodies live in the libraries loaded by init; calling any of these before those libraries
	 * load throws UnsatisfiedLinkError. The static ones can be called without an instance.
	 */
	private static native int 	_init();
	private native int			_open();
	private native int			_close();
	private native int 			_setFilename(String filename);
	private native int			_setThreadCount(int threadCount);
	private native int 			_surfaceCreated(Surface mSurface, VideoOut videoOut, int width, int height);
    private native int 			_surfaceDestroyed(Surface mSurface, VideoOut videoOut);
    private native int 			_audioCreated(AudioOut audioOut);
    private native int 			_audioDestroyed(AudioOut audioOut);
    private native int			_start();
    private native int			_stop();
    private native int			_setFlagPause(boolean flagPause);
    private native int 			_seekTo(int msec);
    private native int 			_getBufferPercentage();
    private native int			_getCurrentPosition();
    private native int			_getDuration();
    private native boolean		_isPlaying();
    private static native int	_thumbnail(String inFilename, String outFilename, int msec);
	private static native String _detectCharset(String filenameSubtitle);
	private static native int   _loadSubtitle(String filenameSubtitle);
	private native int			_setAudioChannel(int audioChannel);
	
	
}
