package com.zentenia.bpmcommon.loader;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import com.zentenia.bpmcommon.util.FileUtil;

/** Reads a class-path resource as text. */
public class ResourceHelper {

	/** The UTF-8 text of the resource name found through loader, or null when absent. */
	public static String getResource(ClassLoader loader, String name) {
		InputStream in = null;
		try {
			in = loader == null ? ClassLoader.getSystemResourceAsStream(name) : loader.getResourceAsStream(name);
			if (in == null)
				return null;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			FileUtil.transfer(in, out);
			return new String(out.toByteArray(), "UTF-8");
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
			}
		}
	}
}
