package com.zentenia.bpmcommon.jar;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.zentenia.bpmcommon.util.FileUtil;

/** Reads the entries of a jar, or gathers entries and packs them into a new jar. */
public class JarFile {

	public static class JarEntryElement {
		private final String name;
		private final byte[] data;
		private final long modified;
		private final long size;

		public JarEntryElement(String name, byte[] data) {
			this(name, data, System.currentTimeMillis(), data == null ? 0 : data.length);
		}

		JarEntryElement(String name, byte[] data, long modified, long size) {
			this.name = name;
			this.data = data;
			this.modified = modified;
			this.size = size;
		}

		public String getName() {
			return name;
		}

		/** Epoch milliseconds. */
		public long getModified() {
			return modified;
		}

		public long getSize() {
			return size;
		}
	}

	/** Walks the entries of the jar in order, reading each one's bytes on request. */
	public class Extractor implements Closeable {
		private final ZipInputStream in;
		private ZipEntry current;

		Extractor() throws IOException {
			in = new ZipInputStream(new FileInputStream(file));
		}

		/** Moves to the next entry; false at the end, where the jar is closed. */
		public boolean next() {
			try {
				current = in.getNextEntry();
			} catch (IOException e) {
				current = null;
			}
			if (current == null) {
				try {
					in.close();
				} catch (IOException e) {
				}
				return false;
			}
			return true;
		}

		public String getEntryName() {
			return current == null ? null : current.getName();
		}

		/** The bytes of the current entry. */
		public byte[] extra() throws IOException {
			return readAll(in);
		}

		/** Closes the jar; safe to call after the end has been reached. */
		public void close() {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	private final File file;
	private final List<JarEntryElement> entries = new ArrayList<JarEntryElement>();

	/** An empty jar to add entries to and pack. */
	public JarFile() {
		this.file = null;
	}

	public JarFile(File file) throws IOException {
		if (!file.isFile())
			throw new IOException("no such jar " + file.getAbsolutePath());
		this.file = file;
	}

	/** The entries of the jar, directories (names ending in "/") included, without their bytes. */
	public JarEntryElement[] getEntryList() throws IOException {
		java.util.jar.JarFile jar = new java.util.jar.JarFile(file);
		try {
			List<JarEntryElement> list = new ArrayList<JarEntryElement>();
			for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
				JarEntry je = e.nextElement();
				list.add(new JarEntryElement(je.getName(), null, je.getTime(), je.getSize()));
			}
			return list.toArray(new JarEntryElement[list.size()]);
		} finally {
			jar.close();
		}
	}

	public Extractor getExtractor() throws IOException {
		return new Extractor();
	}

	public void addEntry(JarEntryElement entry) {
		entries.add(entry);
	}

	/** Writes the added entries to a jar at path, with a manifest of mainAttrs. */
	public void pack(String path, Attributes mainAttrs) throws IOException {
		Manifest mf = new Manifest();
		mf.getMainAttributes().putAll(mainAttrs);
		if (mf.getMainAttributes().getValue(Attributes.Name.MANIFEST_VERSION) == null)
			mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(path), mf);
		try {
			for (JarEntryElement e : entries) {
				JarEntry je = new JarEntry(e.name);
				je.setTime(e.modified);
				out.putNextEntry(je);
				if (e.data != null)
					out.write(e.data);
				out.closeEntry();
			}
		} finally {
			out.close();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FileUtil.transfer(in, out);
		return out.toByteArray();
	}
}
