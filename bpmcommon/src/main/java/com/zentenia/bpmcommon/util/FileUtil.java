package com.zentenia.bpmcommon.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** File reading, writing, copying and placeholder replacement. */
public class FileUtil {

	/** One literal replacement: every occurrence of from becomes to. */
	public static class Convert {
		final String from;
		final String to;

		public Convert(String from, String to) {
			this.from = from;
			this.to = to;
		}
	}

	public static byte[] read(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.max(32, file.length()));
			transfer(in, out);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	public static void write(File file, String text, String charset, boolean append) throws IOException {
		write(file, text.getBytes(charset), append);
	}

	public static void write(File file, byte[] data) throws IOException {
		write(file, data, false);
	}

	public static void write(File file, byte[] data, boolean append) throws IOException {
		OutputStream out = new FileOutputStream(file, append);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	/** Copies src to dst; an existing dst is replaced only when overwrite is set. */
	public static void copyFile(File src, File dst, boolean overwrite) throws IOException {
		if (dst.exists() && !overwrite)
			return;
		File dir = dst.getAbsoluteFile().getParentFile();
		if (dir != null && !dir.exists())
			dir.mkdirs();
		if (overwrite)
			Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
		else
			Files.copy(src.toPath(), dst.toPath());
	}

	/**
	 * Copies the tree under src into dst. Files whose names are in exclude are skipped; when
	 * include is given only names in it are copied.
	 */
	public static void copyDirectory(File src, File dst, Set<String> include, Set<String> exclude, boolean overwrite) throws IOException {
		if (!dst.exists() && !dst.mkdirs())
			throw new IOException("could not create directory " + dst.getAbsolutePath());
		File[] files = src.listFiles();
		if (files == null)
			throw new IOException("could not list directory " + src.getAbsolutePath());
		for (File f : files) {
			File to = new File(dst, f.getName());
			if (f.isDirectory()) {
				// the target may lie inside the source: don't copy it into itself
				if (!f.getCanonicalFile().equals(dst.getCanonicalFile()))
					copyDirectory(f, to, include, exclude, overwrite);
			} else if ((exclude == null || !exclude.contains(f.getName())) && (include == null || include.contains(f.getName()))) {
				copyFile(f, to, overwrite);
			}
		}
	}

	/** Makes link a symbolic link to target; an existing link is replaced when overwrite is set. */
	public static void createSoftLink(File target, File link, boolean overwrite) throws IOException {
		if (overwrite)
			Files.deleteIfExists(link.toPath());
		Files.createSymbolicLink(link.toPath(), target.toPath());
	}

	/** Replaces every literal from of converts in the text of file and writes it back. */
	public static void replace(File file, Convert[] converts, String charset) throws IOException {
		String text = new String(read(file), charset);
		for (Convert c : converts) {
			if (c.from != null && c.to != null)
				text = text.replace(c.from, c.to);
		}
		write(file, text, charset, false);
	}

	/** Copies in to out until the end of in; closes neither. */
	public static void transfer(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1)
			out.write(buf, 0, n);
	}

	/** The text after the last '.' of the name, or null. */
	public static String getExtension(File file) {
		String name = file.getName();
		int i = name.lastIndexOf('.');
		return i < 0 ? null : name.substring(i + 1);
	}

	/** The files under dir, recursively; null when dir is no directory. */
	public static List<File> getFileList(File dir) throws IOException {
		if (!dir.isDirectory())
			return null;
		List<File> list = new ArrayList<File>();
		File[] files = dir.listFiles();
		if (files == null)
			throw new IOException("could not list directory " + dir.getAbsolutePath());
		for (File f : files) {
			if (f.isDirectory())
				list.addAll(getFileList(f));
			else
				list.add(f);
		}
		return list;
	}
}
