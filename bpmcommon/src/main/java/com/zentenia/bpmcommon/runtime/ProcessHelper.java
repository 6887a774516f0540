package com.zentenia.bpmcommon.runtime;

import java.io.InputStream;
import java.io.PrintStream;

/** Runs a program and copies its output. */
public class ProcessHelper {

	/**
	 * Joins program and args into one command line, split by white space as Runtime.exec does,
	 * copies the process's output and error output to out and returns its exit code.
	 */
	public static int exec(String program, Object[] args, PrintStream out) throws Exception {
		StringBuilder cmd = new StringBuilder(program);
		for (Object a : args)
			cmd.append(' ').append(a);
		ProcessBuilder pb = new ProcessBuilder(cmd.toString().trim().split("\\s+"));
		pb.redirectErrorStream(true);
		Process p = pb.start();
		p.getOutputStream().close();
		InputStream in = p.getInputStream();
		try {
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1)
				out.write(buf, 0, n);
			out.flush();
		} finally {
			in.close();
		}
		return p.waitFor();
	}
}
