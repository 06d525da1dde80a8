/*
 * Classifies a file by its name: the text after the last dot is lowercased and looked up in a
 * static extension table, giving one of the FileType categories, or FILETYPE_ANY for anything not
 * listed. The table is shared by every instance and is filled by the constructor through
 * initMapFileType, which adds entries only while the table is empty, so later constructions leave
 * it as it is. An instance must therefore be constructed before getFileType can return anything
 * other than FILETYPE_ANY. getFileType only reads the table and never changes it.
 */
package com.bradatro.player;

import java.util.HashMap;
import java.util.Map;

/**
 * Callers create an instance mainly to trigger the one-time table fill; the instance holds no
 * state of its own, since the only field is static.
 */
public class BradaTroFileType {
	/**
	 * Stays empty until the first BradaTroFileType is constructed. Lookups made before that return
	 * FILETYPE_ANY for every name.
	 */
	private static Map<String, FileType> mapFileType = new HashMap<String, FileType>();

	/**
	 * FILETYPE_ANY is never stored as a value in the table; getFileType returns it only as the
	 * fallback for names with no dot or with an unlisted extension.
	 */
	public enum FileType {
		//video
		FILETYPE_VIDEO,
		//audio
		FILETYPE_AUDIO,
		//cdimage
		FILETYPE_CDIMAGE,
		//image
		FILETYPE_IMAGE, 
		//document
		FILETYPE_DOCUMENT,
		//archive
		FILETYPE_ARCHIVE,
		//program
		FILETYPE_PROGRAM,
		//any
		FILETYPE_ANY,
	}
	
	/**
	 * Constructing further instances does no extra work, because initMapFileType checks the table
	 * size before adding anything.
	 */
	public BradaTroFileType() {
		initMapFileType();
	}
	
	/**
	 * Returns 0 on every call. Entries are added only while the map is empty, so the fill runs
	 * once for the life of the class no matter how many instances are built. Keys are lowercase
	 * and have no leading dot, which is the form getFileType produces before its lookup; a key
	 * added here in uppercase or with a dot could never match.
	 */
	private int initMapFileType() {
		if (mapFileType.size() <= 0) {
				// Audio group. Within the table each extension appears once, so the group it sits
				// in decides its category; if a key were put twice, the HashMap would keep
				// whichever category was put last.
				mapFileType.put("669", FileType.FILETYPE_AUDIO);
				mapFileType.put("aac", FileType.FILETYPE_AUDIO);
				mapFileType.put("aif", FileType.FILETYPE_AUDIO);
				mapFileType.put("aiff", FileType.FILETYPE_AUDIO);
				mapFileType.put("amf", FileType.FILETYPE_AUDIO);
				mapFileType.put("ams", FileType.FILETYPE_AUDIO);
				mapFileType.put("ape", FileType.FILETYPE_AUDIO);
				mapFileType.put("au", FileType.FILETYPE_AUDIO);
				mapFileType.put("dbm", FileType.FILETYPE_AUDIO);
				mapFileType.put("dmf", FileType.FILETYPE_AUDIO);
				mapFileType.put("dsm", FileType.FILETYPE_AUDIO);
				mapFileType.put("far", FileType.FILETYPE_AUDIO);
				mapFileType.put("flac", FileType.FILETYPE_AUDIO);
				mapFileType.put("it", FileType.FILETYPE_AUDIO);
				mapFileType.put("m4a", FileType.FILETYPE_AUDIO);
				mapFileType.put("mdl", FileType.FILETYPE_AUDIO);
				mapFileType.put("med", FileType.FILETYPE_AUDIO);
				mapFileType.put("mid", FileType.FILETYPE_AUDIO);
				mapFileType.put("midi", FileType.FILETYPE_AUDIO);
				mapFileType.put("mka", FileType.FILETYPE_AUDIO);
				mapFileType.put("mod", FileType.FILETYPE_AUDIO);
				mapFileType.put("mol", FileType.FILETYPE_AUDIO);
				mapFileType.put("mp1", FileType.FILETYPE_AUDIO);
				mapFileType.put("mp2", FileType.FILETYPE_AUDIO);
				mapFileType.put("mp3", FileType.FILETYPE_AUDIO);
				mapFileType.put("mpa", FileType.FILETYPE_AUDIO);
				mapFileType.put("mpc", FileType.FILETYPE_AUDIO);
				mapFileType.put("mpp", FileType.FILETYPE_AUDIO);
				mapFileType.put("mtm", FileType.FILETYPE_AUDIO);
				mapFileType.put("nst", FileType.FILETYPE_AUDIO);
				mapFileType.put("ogg", FileType.FILETYPE_AUDIO);
				mapFileType.put("okt", FileType.FILETYPE_AUDIO);
				mapFileType.put("psm", FileType.FILETYPE_AUDIO);
				mapFileType.put("ptm", FileType.FILETYPE_AUDIO);
				mapFileType.put("ra", FileType.FILETYPE_AUDIO);
				mapFileType.put("rmi", FileType.FILETYPE_AUDIO);
				mapFileType.put("s3m", FileType.FILETYPE_AUDIO);
				mapFileType.put("stm", FileType.FILETYPE_AUDIO);
				mapFileType.put("ult", FileType.FILETYPE_AUDIO);
				mapFileType.put("umx", FileType.FILETYPE_AUDIO);
				mapFileType.put("wav", FileType.FILETYPE_AUDIO);
				mapFileType.put("wma", FileType.FILETYPE_AUDIO);
				mapFileType.put("wow", FileType.FILETYPE_AUDIO);
				mapFileType.put("xm", FileType.FILETYPE_AUDIO);

			
				// Video group. A name such as "clip.MKV" reaches this table as "mkv" and returns
				// FILETYPE_VIDEO; short keys like "ts" or "wm" match only that exact extension,
				// not longer ones that begin with it.
				mapFileType.put("3g2", FileType.FILETYPE_VIDEO);
				mapFileType.put("3gp", FileType.FILETYPE_VIDEO);
				mapFileType.put("3gp2", FileType.FILETYPE_VIDEO);
				mapFileType.put("3gpp", FileType.FILETYPE_VIDEO);
				mapFileType.put("asf", FileType.FILETYPE_VIDEO);
				mapFileType.put("avi", FileType.FILETYPE_VIDEO);
				mapFileType.put("divx", FileType.FILETYPE_VIDEO);
				mapFileType.put("m1v", FileType.FILETYPE_VIDEO);
				mapFileType.put("m2v", FileType.FILETYPE_VIDEO);
				mapFileType.put("mkv", FileType.FILETYPE_VIDEO);
				mapFileType.put("mov", FileType.FILETYPE_VIDEO);
				mapFileType.put("mp1v", FileType.FILETYPE_VIDEO);
				mapFileType.put("mp2v", FileType.FILETYPE_VIDEO);
				mapFileType.put("mp4", FileType.FILETYPE_VIDEO);
				mapFileType.put("mpe", FileType.FILETYPE_VIDEO);
				mapFileType.put("mpeg", FileType.FILETYPE_VIDEO);
				mapFileType.put("mpg", FileType.FILETYPE_VIDEO);
				mapFileType.put("mps", FileType.FILETYPE_VIDEO);
				mapFileType.put("mpv", FileType.FILETYPE_VIDEO);
				mapFileType.put("mpv1", FileType.FILETYPE_VIDEO);
				mapFileType.put("mpv2", FileType.FILETYPE_VIDEO);
				mapFileType.put("ogm", FileType.FILETYPE_VIDEO);
				mapFileType.put("qt", FileType.FILETYPE_VIDEO);
				mapFileType.put("ram", FileType.FILETYPE_VIDEO);
				mapFileType.put("rm", FileType.FILETYPE_VIDEO);
				mapFileType.put("rv", FileType.FILETYPE_VIDEO);
				mapFileType.put("rv9", FileType.FILETYPE_VIDEO);
				mapFileType.put("swf", FileType.FILETYPE_VIDEO);
				mapFileType.put("ts", FileType.FILETYPE_VIDEO);
				mapFileType.put("vivo", FileType.FILETYPE_VIDEO);
				mapFileType.put("vob", FileType.FILETYPE_VIDEO);
				mapFileType.put("wmv", FileType.FILETYPE_VIDEO);
				mapFileType.put("xvid", FileType.FILETYPE_VIDEO);
				mapFileType.put("rmvb", FileType.FILETYPE_VIDEO);
				mapFileType.put("wm", FileType.FILETYPE_VIDEO);
				mapFileType.put("flv", FileType.FILETYPE_VIDEO);

			
				mapFileType.put("bmp", FileType.FILETYPE_IMAGE);
				mapFileType.put("dcx", FileType.FILETYPE_IMAGE);
				mapFileType.put("emf", FileType.FILETYPE_IMAGE);
				mapFileType.put("gif", FileType.FILETYPE_IMAGE);
				mapFileType.put("ico", FileType.FILETYPE_IMAGE);
				mapFileType.put("jpeg", FileType.FILETYPE_IMAGE);
				mapFileType.put("jpg", FileType.FILETYPE_IMAGE);
				mapFileType.put("pct", FileType.FILETYPE_IMAGE);
				mapFileType.put("pcx", FileType.FILETYPE_IMAGE);
				mapFileType.put("pic", FileType.FILETYPE_IMAGE);
				mapFileType.put("pict", FileType.FILETYPE_IMAGE);
				mapFileType.put("png", FileType.FILETYPE_IMAGE);
				mapFileType.put("psd", FileType.FILETYPE_IMAGE);
				mapFileType.put("psp", FileType.FILETYPE_IMAGE);
				mapFileType.put("tga", FileType.FILETYPE_IMAGE);
				mapFileType.put("tif", FileType.FILETYPE_IMAGE);
				mapFileType.put("tiff", FileType.FILETYPE_IMAGE);
				mapFileType.put("wmf", FileType.FILETYPE_IMAGE);
				mapFileType.put("xif", FileType.FILETYPE_IMAGE);

			
				// Archive group. Only the text after the last dot is looked up, so "a.tar.gz"
				// resolves through "gz" and "a.tgz" through "tgz"; both forms therefore need their
				// own key.
				mapFileType.put("7z", FileType.FILETYPE_ARCHIVE);
				mapFileType.put("ace", FileType.FILETYPE_ARCHIVE);
				mapFileType.put("alz", FileType.FILETYPE_ARCHIVE);
				mapFileType.put("arj", FileType.FILETYPE_ARCHIVE);
				mapFileType.put("bz2", FileType.FILETYPE_ARCHIVE);
				mapFileType.put("cab", FileType.FILETYPE_ARCHIVE);
				mapFileType.put("cbz", FileType.FILETYPE_ARCHIVE);
				mapFileType.put("cbr", FileType.FILETYPE_ARCHIVE);
				mapFileType.put("gz", FileType.FILETYPE_ARCHIVE);
				mapFileType.put("hqx", FileType.FILETYPE_ARCHIVE);
				mapFileType.put("lha", FileType.FILETYPE_ARCHIVE);
				mapFileType.put("lzh", FileType.FILETYPE_ARCHIVE);
				mapFileType.put("msi", FileType.FILETYPE_ARCHIVE);
				mapFileType.put("rar", FileType.FILETYPE_ARCHIVE);
				mapFileType.put("sea", FileType.FILETYPE_ARCHIVE);
				mapFileType.put("sit", FileType.FILETYPE_ARCHIVE);
				mapFileType.put("tar", FileType.FILETYPE_ARCHIVE);
				mapFileType.put("tgz", FileType.FILETYPE_ARCHIVE);
				mapFileType.put("uc2", FileType.FILETYPE_ARCHIVE);
				mapFileType.put("z", FileType.FILETYPE_ARCHIVE);
				mapFileType.put("zip", FileType.FILETYPE_ARCHIVE);

			
				// Program group; a name like "setup.exe" yields FILETYPE_PROGRAM.
				mapFileType.put("bat", FileType.FILETYPE_PROGRAM);
				mapFileType.put("cmd", FileType.FILETYPE_PROGRAM);
				mapFileType.put("com", FileType.FILETYPE_PROGRAM);
				mapFileType.put("exe", FileType.FILETYPE_PROGRAM);

			
				// CD-image group. Because "sub" is mapped here, every name ending in ".sub" is
				// classified as a disc image.
				mapFileType.put("bin", FileType.FILETYPE_CDIMAGE);
				mapFileType.put("bwa", FileType.FILETYPE_CDIMAGE);
				mapFileType.put("bwi", FileType.FILETYPE_CDIMAGE);
				mapFileType.put("bws", FileType.FILETYPE_CDIMAGE);
				mapFileType.put("bwt", FileType.FILETYPE_CDIMAGE);
				mapFileType.put("ccd", FileType.FILETYPE_CDIMAGE);
				mapFileType.put("cue", FileType.FILETYPE_CDIMAGE);
				mapFileType.put("dmg", FileType.FILETYPE_CDIMAGE);
				mapFileType.put("dmz", FileType.FILETYPE_CDIMAGE);
				mapFileType.put("img", FileType.FILETYPE_CDIMAGE);
				mapFileType.put("iso", FileType.FILETYPE_CDIMAGE);
				mapFileType.put("mdf", FileType.FILETYPE_CDIMAGE);
				mapFileType.put("mds", FileType.FILETYPE_CDIMAGE);
				mapFileType.put("nrg", FileType.FILETYPE_CDIMAGE);
				mapFileType.put("sub", FileType.FILETYPE_CDIMAGE);
				mapFileType.put("toast", FileType.FILETYPE_CDIMAGE);

			
				// Document group, which also takes markup, style-sheet and configuration text such
				// as "htm", "css" and "ini".
				mapFileType.put("chm", FileType.FILETYPE_DOCUMENT);
				mapFileType.put("css", FileType.FILETYPE_DOCUMENT);
				mapFileType.put("diz", FileType.FILETYPE_DOCUMENT);
				mapFileType.put("doc", FileType.FILETYPE_DOCUMENT);
				mapFileType.put("dot", FileType.FILETYPE_DOCUMENT);
				mapFileType.put("hlp", FileType.FILETYPE_DOCUMENT);
				mapFileType.put("htm", FileType.FILETYPE_DOCUMENT);
				mapFileType.put("html", FileType.FILETYPE_DOCUMENT);
				mapFileType.put("nfo", FileType.FILETYPE_DOCUMENT);
				mapFileType.put("pdf", FileType.FILETYPE_DOCUMENT);
				mapFileType.put("pps", FileType.FILETYPE_DOCUMENT);
				mapFileType.put("ppt", FileType.FILETYPE_DOCUMENT);
				mapFileType.put("ps", FileType.FILETYPE_DOCUMENT);
				mapFileType.put("rtf", FileType.FILETYPE_DOCUMENT);
				mapFileType.put("txt", FileType.FILETYPE_DOCUMENT);
				mapFileType.put("wri", FileType.FILETYPE_DOCUMENT);
				mapFileType.put("xls", FileType.FILETYPE_DOCUMENT);
				mapFileType.put("xml", FileType.FILETYPE_DOCUMENT);
				mapFileType.put("ini", FileType.FILETYPE_DOCUMENT);
		}
		return 0;		
	}
	
	/**
	 * filename must not be null, since lastIndexOf is called on it directly. Traces:
	 * "Movie.Part1.MKV" splits at the last dot to "MKV", is lowercased to "mkv" and returns
	 * FILETYPE_VIDEO; "README" has no dot and returns FILETYPE_ANY; "notes." gives an empty
	 * extension, which is not a key, so FILETYPE_ANY; ".mp3" has its dot at index 0 and still
	 * resolves to FILETYPE_AUDIO.
	 */
	FileType getFileType(String filename) {
		int pos = filename.lastIndexOf(".");
		if (pos != -1) {
			String fileExt = filename.substring(pos+1, filename.length());
			// Lowercasing is what lets "Song.MP3" match the lowercase key "mp3"; toLowerCase here
			// uses the default locale.
			fileExt = fileExt.toLowerCase();
			// An unlisted extension such as "xyz" falls through to FILETYPE_ANY instead of
			// yielding null, so callers always receive a category.
			if (mapFileType.containsKey(fileExt)) {
				return mapFileType.get(fileExt);
			}
		}
		return FileType.FILETYPE_ANY;
	}
	
}
