/*
 * Orders File objects for the browser list: folders come before files and are sorted by path among
 * themselves. Files are grouped by the declaration order of their BradaTroFileType.FileType, then
 * sorted by path within a group. Both arguments are cast to File.
 */
package com.bradatro.player;

import java.io.File;
import java.util.Comparator;

public class ComparatorFile implements Comparator<Object> {

	/**
	 * One BradaTroFileType is created lazily on the first file-to-file comparison and shared by
	 * all instances afterwards.
	 */
	static BradaTroFileType rpFiletype = null;
	
	public int compare(Object obj1, Object obj2) {

        int ret = 0;
		
		File file1 = (File) obj1;
		File file2 = (File) obj2;

		if (file1.isDirectory() && !file2.isDirectory())
            ret = -1;
        else if (!file1.isDirectory() && file2.isDirectory())
            ret = 1;
        else if (file1.isDirectory() && file2.isDirectory())
            ret = file1.compareTo(file2);
        else if (!file1.isDirectory() && !file2.isDirectory()) {

        	if (rpFiletype == null)
        		rpFiletype = new BradaTroFileType();
            BradaTroFileType.FileType filetype1 = rpFiletype.getFileType(file1.getName());
            BradaTroFileType.FileType filetype2 = rpFiletype.getFileType(file2.getName());
            if (filetype1 == filetype2)
                ret = file1.compareTo(file2);
            else
                ret = filetype1.compareTo(filetype2);

        }

        return ret;
		
	}
}
