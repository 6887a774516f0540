package com.zentenia.bpmagent.jd;

import com.github.kwart.jd.cli.CLIArguments;
import com.zentenia.bpmcommon.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jd.core.v1.api.loader.Loader;
import org.jd.core.v1.api.loader.LoaderException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decompiles a class with jd-core, reading its class file (and those of its inner classes)
 * straight from the class loader that defined it, without writing files.
 */
public class JADCoreHelper {

	private static final Logger LOGGER = LoggerFactory.getLogger(JADCoreHelper.class);

	/** The source of className, or null when its class file can't be read or decompiled. */
	public static String decompile(final ClassLoader classLoader, String className) {
		Loader loader = new Loader() {
			@Override
			public boolean canLoad(String internalName) {
				InputStream in = open(internalName);
				close(in);
				return in != null;
			}

			@Override
			public byte[] load(String internalName) throws LoaderException {
				InputStream in = open(internalName);
				if (in == null)
					return null;
				try {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					FileUtil.transfer(in, out);
					return out.toByteArray();
				} catch (IOException e) {
					throw new LoaderException(e);
				} finally {
					close(in);
				}
			}

			private InputStream open(String internalName) {
				String resourceName = internalName + ".class";
				InputStream in = classLoader == null ? null : classLoader.getResourceAsStream(resourceName);
				return in != null ? in : ClassLoader.getSystemResourceAsStream(resourceName);
			}
		};

		try {
			String source = new com.github.kwart.jd.JavaDecompiler(new CLIArguments()).decompileClass(loader, className.replace('.', '/'));
			return source == null || source.trim().length() == 0 ? null : source;
		} catch (Throwable t) {
			LOGGER.warn("jd-core could not decompile {}. {}", className, t.toString());
			return null;
		}
	}

	private static void close(InputStream in) {
		try {
			if (in != null)
				in.close();
		} catch (IOException e) {
		}
	}
}
