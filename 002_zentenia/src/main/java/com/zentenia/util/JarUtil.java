/*
 * Static helpers that read entry names from jar or zip archives and search a directory tree for
 * archives holding given entries. getEntryList merges names from several files, skipping files
 * that do not exist and turning backslashes into slashes; it returns null rather than an empty
 * array when no name was read. findLibrary recurses through subdirectories and tests each archive
 * with containFile, which reopens and lists the archive for every name it checks.
 */
package com.zentenia.util;

import com.zentenia.java.util.ArrayList;
import com.zentenia.java.util.HashMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class JarUtil {
	private JarUtil() {
	}
	//lists the entry names of the given jar file.
	public static String[] getEntryList(String file) {
		return getEntryList(new File[]{new File(file)});
	}
	public static String[] getEntryList(String[] files) {
		// A null array gives null; an empty one reaches the File[] overload, which also gives
		// null.
		if(files==null)
			return null;
		File[] list = new File[files.length];
        for (int cnt = 0; cnt < files.length; cnt++) {
            list[cnt] = new File(files[cnt]);
        }
        return getEntryList(list);
	}
	public static String[] getEntryList(File[] files) {
		String[] list=null;
		HashMap<String, String> entryNames=new HashMap<>();
		JarFile jarFile = null;
		for(int fileIdx = 0; fileIdx < files.length; fileIdx ++) {
			if (!files[fileIdx].exists())
				continue;
			// An archive that cannot be read is reported on standard error and skipped, so the
			// result holds names from the readable files only.
			try {
				jarFile = new JarFile(files[fileIdx]);
				Enumeration<JarEntry> entries = jarFile.entries();
				while (entries.hasMoreElements()) {
					JarEntry entry = entries.nextElement();
					String entryName = entry.getName().replace('\\', '/');
	                // Only the keys are used, so a name found in several archives appears once.
	                if(!entryNames.containsKey(entryName))
	                	entryNames.put(entryName, null);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (jarFile != null) {
					try {
						jarFile.close();
					} catch (IOException e) {
						;
					}
				}
			}
		}
		if(entryNames.size()>0) {
			list=new String[entryNames.size()];
			entryNames.keySet().toArray(list);
		}
		return list;
	}
    /**
     * Searches dir at any depth for .jar or .zip files, in any letter case, holding an entry equal
     * to one of the names; with a/B.class, an archive lib/x.JAR containing it is returned as
     * dir/lib/x.JAR. A dir that is a plain file gives null.
     */
    public static String[] findLibrary(String dir, String[] className) throws FileNotFoundException {
    	dir = dir.replace('\\', '/');
    	String[] rtnList=null;
    	File root = new File(dir);
    	if(!root.exists())
    		throw new FileNotFoundException("Directory not found ["+dir+"]");
    	else if(!root.isDirectory())
    		return rtnList;

    	ArrayList<String> fileList = new ArrayList<String>();
    	String[] childs = root.list();
    	for (int childIdx = 0; childs != null && childIdx < childs.length;
    			childIdx++) {
    		// The recursive call throws when a subdirectory holds no match; catching it lets the
    		// search continue with the remaining children.
    		if (new File(dir + "/" + childs[childIdx]).isDirectory()) {
    			try {
    				String[] files=findLibrary(dir + "/" + childs[childIdx],
    						className);
    				for(int fileIdx=0;
    						fileIdx<files.length;
    						fileIdx++)
    					(fileList).add(files[fileIdx]);
    			} catch (FileNotFoundException e) {}
    		} else {
    			try {
    				if(childs[childIdx].toUpperCase().endsWith(".JAR")
    						||childs[childIdx].toUpperCase().endsWith(".ZIP")) {
    					for(int nameIdx=0;
    							nameIdx<className.length;
    							nameIdx++) {
        					if(containFile(
        							dir + "/" + childs[childIdx],
        							className[nameIdx])) {
        						(fileList).add(dir + "/" + childs[childIdx]);
        						// One matching name is enough, so each archive is added once.
        						break;
    						}
    					}
    				}
    			} catch (Exception e) {}
    		}
    	}
    	if(fileList.size()>0) {
    		rtnList=new String[fileList.size()];
    		(fileList).toArray(rtnList);
    		return rtnList;
    	}
		// Names are joined with no separator, so a and b give Library not found [ab].
		StringBuffer cList=new StringBuffer();
		for(int cCount=0;
				cCount<className.length;
				cCount++)
			cList.append(className[cCount]);
		throw new FileNotFoundException("Library not found ["+cList+"]");
    }

    /**
     * Compares whole entry names exactly, with slashes as separators; a missing or unreadable
     * archive gives false.
     */
    public static boolean containFile(String jarFileName, String fileName) {
    	String[] list=getEntryList(jarFileName);
    	if(list==null)
    		return false;
    	for(int idx=0; idx< list.length; idx++) {
    		if(list[idx].equals(fileName))
    			return true;
    	}
    	return false;
    }
}
