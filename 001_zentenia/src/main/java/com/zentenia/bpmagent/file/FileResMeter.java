/*
 * Tracks open file streams as weak references, so that reports and leak checks can cover files the
 * application opened. addResource wraps a stream in a FileObjInfo that holds the path, mode, open
 * time, app and creation stack, and registers it with the singleton created once by init. When
 * onLeak receives a reference and tracing is enabled, an unclosedFile issue is built and passed to
 * Bpm, unless the issue limit has been reached. getDump and getFileObjDataList turn the currently
 * registered entries into a text dump or a protobuf list.
 */
package com.zentenia.bpmagent.file;

import ch.qos.logback.classic.Logger;

import com.zentenia.bpmagent.Bpm;
import com.zentenia.bpmagent.ResourceMeter;
import com.zentenia.bpmagent.Tracer2;
import com.zentenia.bpmagent.config.AgentConfig;
import com.zentenia.bpmagent.dump.Dump;
import com.zentenia.bpmagent.dump.DumpObject;
import com.zentenia.bpmcommon.GPB;
import com.zentenia.bpmcommon.util.DateUtil;
import com.zentenia.bpmcommon.util.StringUtil;
import com.zentenia.suji.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

public class FileResMeter extends ResourceMeter<Object> {

	/**
	 * A second init call logs a should-not-happen message and keeps the first instance. The
	 * instance field stays null until init runs.
	 */
	public static void init(Logger logger) {
		if (instance != null) {
			LogUtil.shouldNotHappen(logger);
			return;
		}

		instance = new FileResMeter(logger);
	}

	private FileResMeter(Logger logger) {
		super(logger);
	}

	public static FileResMeter instance = null;

	@SuppressWarnings("javadoc")
	public static class FileObjInfo extends ResourceMeter.ResourceReference<Object> implements DumpObject, Tracer2.DetailInfo {

		private static final Tracer2.DetailInfo.Type infoType = Tracer2.DetailInfo.Type.FileInfo;

		/**
		 * Identifier taken from the inherited hashCode at construction; it is shown as the ID in
		 * the dump.
		 */
		public int id = super.hashCode();
		public String className;
		public long crTrId = 0;
		public Tracer2.Application crAppName;
		public long crTime;
		public long lastAccTime;
		public String fileName;
		public int fileMode;
		public Throwable stack;

		public FileObjInfo(Object obj, String fileName, ReferenceQueue<Object> queue) {
			super(obj, queue);
			this.className = obj.getClass().getName();
			this.crTime = System.currentTimeMillis();
			this.lastAccTime = this.crTime;
			this.fileName = fileName;
			// Mode 0 means read (FileInputStream). Every other stream type is recorded as 1, which
			// is shown as W and sent as write=true.
			if (obj instanceof FileInputStream) {
				this.fileMode = 0;
			} else {
				this.fileMode = 1;
			}
		}

		@Override
		public String toString() {
			return String.format("%s (file: %s)", super.toString(), fileName);
		}

		@Override
		public String getDumpText() {
			// Once the stream has been collected, this returns null, so Dump skips it.
			Object coll = get();
			if (coll == null)
				return null;

			Dump.StackTraceDump stackDump = new Dump.StackTraceDump(0, stack);

			// The size is read from the file system at dump time, so it shows the current length;
			// for a missing file, File.length gives 0.
			return new StringBuilder().append("[INFO]").append("\n").append("\n").append("ID: ").append(id).append(", Path: ")
					.append(fileName).append(", Open: ").append(DateUtil.changeMilli2Format(crTime)).append(", Mode: ")
					.append(fileMode == 0 ? "R" : "W").append(", Size: ").append(new File(fileName).length()).append(", Last Access: ")
					.append(DateUtil.changeMilli2Format(lastAccTime)).append(", App: ").append(crAppName != null ? (Object) crAppName : "<Unknown>")
					.append("\n").append("\n").append("[STACK]").append("\n").append("\n").append(stackDump.getDumpText()).toString();
		}

		@Override
		public Tracer2.DetailInfo.Type getInfoType() {
			return infoType;
		}
	}

	/**
	 * The call stack is captured only when the registered info has none yet, so the Throwable
	 * records where addResource was called. A null result from the base class is passed through.
	 */
	public FileObjInfo addResource(Object stream, String name) {
		FileObjInfo fileInfo = ((FileObjInfo) super.addResource(new FileObjInfo(stream, name, this.refQueue)));
		if (fileInfo != null && fileInfo.stack == null) {
			fileInfo.stack = new Throwable("Zenius CallTrace");
		}
		return fileInfo;
	}

	@SuppressWarnings("javadoc")
	@Override
	public FileObjInfo getResource(Object stream) {
		return (FileObjInfo) super.getResource(stream);
	}

	@SuppressWarnings("javadoc")
	@Override
	public void onLeak(ResourceReference<Object> resRef) {
		// Nothing is reported when traceFileNotClosed is off. A reference that is not a
		// FileObjInfo is logged rather than thrown.
		if (AgentConfig.getConfig().traceFileNotClosed) {
			if (resRef != null) {
				try {
					sendIssue((FileObjInfo) resRef);
				} catch (ClassCastException e) {
					LogUtil.shouldNotHappen(logger, "invalid resource type. {}", e.getMessage());
				}
			}
		}
	}

	private void sendIssue(FileObjInfo info) {
		try {
			// Returns before building anything once Bpm reports that the issue limit is reached.
			// Any failure in this method is logged and never propagated.
			if (Bpm.instance.exceededIssueLimit())
				return;

			GPB.Issue.Builder issue = GPB.Issue.newBuilder() //
					.setId(Bpm.instance.ig2.newId()) //
					.setOccurredAt(System.currentTimeMillis()) //
					.setType(GPB.IssueType.unclosedFile) //
					.setStacktrace(StringUtil.getFilteredStack(info.stack, "com.zentenia", AgentConfig.getConfig().stackDepthLimit)) //
					.setClassName(StringUtil.getString(info.className)) //
					.setMsg(info.fileName);

			if (info.crAppName != null) {
				issue.setAppName(info.crAppName.toString());
				// The transaction ID is attached only when the app is known, the ID is positive
				// and the app is resolved; for example, crTrId 0 leaves it unset.
				if (info.crTrId > 0) {
					if (info.crAppName.isResolved()) {
						issue.setTrId(info.crTrId);
					}
				}

			}

			Bpm.instance.onIssue(issue);

		} catch (Throwable t) {
			logger.error("Internal Error", t);
		}
	}

	public Dump getDump() {

		Dump dump = new Dump("ACTIVE FILE DUMP");

		// Runs the base class gc step before taking the snapshot; getFileObjDataList skips this
		// step.
		super.gc();
		@SuppressWarnings("unchecked")
		WeakReference<Object>[] objRefs = super.toArray();
		// Null slots in the snapshot are skipped. Entries whose stream was already collected
		// return null text and are dropped by Dump.
		for (WeakReference<Object> objRef : objRefs) {
			if (objRef != null) {
				dump.add((FileObjInfo) objRef);
			}
		}
		return dump;
	}

	public GPB.ResFile.Builder getFileObjDataList() {

		GPB.ResFile.Builder listData = GPB.ResFile.newBuilder();

		@SuppressWarnings("unchecked")
		WeakReference<Object>[] objRefs = super.toArray();
		for (WeakReference<Object> objRef : objRefs) {
			if (objRef != null) {
				listData.addInfo(createFileObjData((FileObjInfo) objRef));
			}
		}
		return listData;
	}

	private GPB.ResFileInfo.Builder createFileObjData(FileObjInfo info) {
		GPB.ResFileInfo.Builder data;

		if (info == null)
			return null;

		data = GPB.ResFileInfo.newBuilder() //
				.setFilename(info.fileName) //
				.setWrite(info.fileMode == 1) //
				.setAppName(StringUtil.getString(info.crAppName, "<Unknown>")) //
				.setOpenedAt(info.crTime) //
				.setLastAccess(info.lastAccTime) //
				.setCreatedSt(StringUtil.getFilteredStack(info.stack, "com.zentenia", AgentConfig.getConfig().stackDepthLimit));

		// File.length can still throw here, for example a NullPointerException from a null path or
		// a SecurityException; the size is then left unset.
		try {
			data.setSize(new File(info.fileName).length());
		} catch (Throwable t) {
			// size is optional; leave it unset when it cannot be read
		}

		return data;
	}
}
