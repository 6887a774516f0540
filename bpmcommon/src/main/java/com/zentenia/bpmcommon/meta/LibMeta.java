/*
 * Finds the jar a class was loaded from through its protection domain, opens that jar's manifest
 * and returns its version and build number; a class loaded from a directory, or any failure,
 * leaves the defaults.
 */
package com.zentenia.bpmcommon.meta;

import java.io.File;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * The version of the jar that holds a class, from its manifest: Implementation-Version and
 * Build-Number, which the build writes there. Never null; build 0 means unknown.
 */
public class LibMeta {

	public static final String BUILD_NUMBER = "Build-Number";

	public static class Version {
		private final String version;
		private final int build;

		Version(String version, int build) {
			this.version = version;
			this.build = build;
		}

		public String getVersion() {
			return version;
		}

		public int getBuild() {
			return build;
		}

		@Override
		public String toString() {
			return version + " (build " + build + ")";
		}
	}

	/** bpmcommon's own version. */
	public static Version getVersion() {
		return getVersion(LibMeta.class);
	}

	public static Version getVersion(Class<?> c) {
		String version = null;
		int build = 0;
		try {
			// A null code source throws here and is caught, so the defaults are returned.
			URL location = c.getProtectionDomain().getCodeSource().getLocation();
			File file = new File(location.toURI());
			// A classes directory is not a file, so version stays unknown and build stays 0.
			if (file.isFile()) {
				JarFile jar = new JarFile(file);
				try {
					Manifest mf = jar.getManifest();
					if (mf != null) {
						Attributes attrs = mf.getMainAttributes();
						version = attrs.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
						String b = attrs.getValue(BUILD_NUMBER);
						if (b != null)
							build = Integer.parseInt(b.trim());
					}
				} finally {
					jar.close();
				}
			}
		} catch (Throwable t) {
			// unknown
		}
		return new Version(version == null ? "unknown" : version, build);
	}
}
