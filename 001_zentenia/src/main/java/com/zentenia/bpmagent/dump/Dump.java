/*
 * Collects DumpObject sections under a title and renders them as one text report. Callers chain
 * add calls, then call toString or toDump. The report is the title framed by rule lines, then each
 * section's text in insertion order, each followed by a blank line. Section text is produced only
 * at render time, so each getDumpText runs when the report is built, not when the section is
 * added. The nested classes are ready-made sections for agent info, system properties, performance
 * values and stack traces.
 */
package com.zentenia.bpmagent.dump;

import com.zentenia.bpmagent.config.AgentConfig;
import com.zentenia.bpmcommon.util.DateUtil;
import com.zentenia.bpmcommon.util.StringUtil;
import com.zentenia.java.util.ArrayList;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

public class Dump {

	private String title;
	private ArrayList<DumpObject> dumps = new ArrayList<DumpObject>();

	public Dump(String title) {
		this.title = title;
	}

	public Dump add(DumpObject dump) {
		dumps.add(dump);
		return this;
	}

	/**
	 * A null array is ignored. Otherwise elements are appended in array order, and the
	 * pre-increment loop visits indexes 0 to length-1.
	 */
	public Dump add(DumpObject[] dumps) {
		if (dumps == null)
			return this;

		for (int idx = -1; ++idx < dumps.length;)
			this.dumps.add(dumps[idx]);

		return this;
	}

	/**
	 * getBytes uses the platform default charset, so non-ASCII text in the title or sections is
	 * encoded with it.
	 */
	public void toDump(OutputStream os) throws IOException {
		os.write(this.toString().getBytes());
	}

	@Override
	public String toString() {

		StringBuilder builder = new StringBuilder()//
				.append("=================================================================================================").append("\n")
				.append(title).append("\n")
				.append("=================================================================================================").append("\n")
				.append("\n").append("\n");

		if (dumps != null) {
			Iterator<DumpObject> dItor = dumps.iterator();
			while (dItor.hasNext()) {
				DumpObject dump = dItor.next();
				String dumpText = dump.getDumpText();
				// A null text drops the section together with its two trailing newlines, so
				// entries that return nothing leave no gap.
				if (dumpText != null)
					builder.append(dumpText).append("\n").append("\n");
			}
		}

		return builder.toString();
	}

	public static class DumpInfo implements DumpObject {

		private final long createdAt;

		/**
		 * The creation time is fixed here, but the config values are read only when the text is
		 * produced.
		 */
		public DumpInfo() {
			createdAt = System.currentTimeMillis();
		}

		@Override
		public String getDumpText() {
			AgentConfig config = AgentConfig.getConfig();
			return new StringBuilder().append("Dump Created: ").append(DateUtil.changeMilli2Format(createdAt)).append("\n")
					.append("Agent Libraries Dir: ").append(config.libDir).append("\n").append("Agent Home Dir: ")
					.append(config.agentDir).append("\n").append("Instance ID: ").append(config.instanceId).append("\n").toString();
		}
	}

	public static class SysPropDump implements DumpObject {

		private final String name;
		private final String value;

		public SysPropDump(String name, String value) {
			this.name = name;
			this.value = value;
		}

		@Override
		public String getDumpText() {
			return name + " = [ " + value + " ]";
		}
	}

	public static class PerfValueDump implements DumpObject {

		private final String name;
		private final Number value;

		/**
		 * The primitive is boxed as a Long or a Float, so getDumpText prints, for example, "heap:
		 * 42" or "load: 1.5".
		 */
		public PerfValueDump(String name, long value) {
			this.name = name;
			this.value = value;
		}

		public PerfValueDump(String name, float value) {
			this.name = name;
			this.value = value;
		}

		@Override
		public String getDumpText() {
			return name + ": " + value.toString();
		}
	}

	public static class StackTraceDump implements DumpObject {

		private final long tracedAt;
		private final StackTraceElement[] stack;

		public StackTraceDump(long tracedAt, Throwable stack) {
			// A null Throwable becomes a null element array rather than an exception.
			this(tracedAt, stack == null ? null : stack.getStackTrace());
		}

		public StackTraceDump(long tracedAt, StackTraceElement[] stack) {
			this.tracedAt = tracedAt;
			this.stack = stack;

		}

		@Override
		public String getDumpText() {
			StringBuilder dump = new StringBuilder();
			// A non-positive time leaves out the TracedAt line. FileResMeter passes 0, so its
			// stacks carry no timestamp.
			if (tracedAt > 0) {
				dump.append("TracedAt = ").append(DateUtil.changeMilli2Format(tracedAt)).append("\n");
			}
			// The frames are passed through getFilteredStack with the com.zentenia prefix and the
			// configured stackDepthLimit.
			dump.append(StringUtil.getFilteredStack(stack, "com.zentenia", AgentConfig.getConfig().stackDepthLimit));

			return dump.toString();
		}
	}
}
