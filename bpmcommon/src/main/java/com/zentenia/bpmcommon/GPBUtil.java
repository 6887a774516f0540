package com.zentenia.bpmcommon;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;

/**
 * Fits a GPB.Message into a size limit, counting the length prefix it is written with
 * (writeMessageNoTag). The payload is the message set in the oneof msg; its repeated fields are
 * the entries that are split or dropped, and its other fields (req_id) go into every piece.
 */
public class GPBUtil {

	/** Room for the msg tag, the payload's length and the message's length prefix. */
	private static final int OVERHEAD = 3 + 5 + 5;

	private static int framedSize(GPB.Message.Builder mb) {
		int size = mb.build().getSerializedSize();
		return size + CodedOutputStream.computeInt32SizeNoTag(size);
	}

	private static FieldDescriptor payloadField(GPB.Message.Builder mb) {
		return mb.getOneofFieldDescriptor(GPB.Message.getDescriptor().getOneofs().get(0));
	}

	private static List<FieldDescriptor> repeatedFields(Message payload) {
		List<FieldDescriptor> list = new ArrayList<FieldDescriptor>();
		for (FieldDescriptor f : payload.getDescriptorForType().getFields()) {
			if (f.isRepeated())
				list.add(f);
		}
		return list;
	}

	/** The payload without its repeated entries. */
	private static Message.Builder base(Message payload, List<FieldDescriptor> repeated) {
		Message.Builder b = payload.toBuilder();
		for (FieldDescriptor f : repeated)
			b.clearField(f);
		return b;
	}

	/** Adds entry i of every repeated field that has one; fields split at the same indices. */
	private static void addEntry(Message.Builder b, Message payload, List<FieldDescriptor> repeated, int i) {
		for (FieldDescriptor f : repeated) {
			if (i < payload.getRepeatedFieldCount(f))
				b.addRepeatedField(f, payload.getRepeatedField(f, i));
		}
	}

	/** The bytes entry i adds to the payload. */
	private static int entrySize(Message.Builder base, int baseSize, Message payload, List<FieldDescriptor> repeated, int i) {
		Message.Builder one = base.clone();
		addEntry(one, payload, repeated, i);
		return one.build().getSerializedSize() - baseSize;
	}

	private static int entryCount(Message payload, List<FieldDescriptor> repeated) {
		int n = 0;
		for (FieldDescriptor f : repeated)
			n = Math.max(n, payload.getRepeatedFieldCount(f));
		return n;
	}

	/**
	 * The message in pieces of at most maxBytes each, the repeated entries shared out in order;
	 * the message alone when it fits. An entry larger than maxBytes alone makes a piece of its
	 * own. Null when the message has no repeated entries to split.
	 */
	public static List<GPB.Message.Builder> splitMessage(Logger logger, GPB.Message.Builder mb, int maxBytes) {
		List<GPB.Message.Builder> list = new ArrayList<GPB.Message.Builder>();
		if (framedSize(mb) <= maxBytes) {
			list.add(mb);
			return list;
		}
		FieldDescriptor pf = payloadField(mb);
		if (pf == null || pf.getJavaType() != FieldDescriptor.JavaType.MESSAGE)
			return null;
		Message payload = (Message) mb.getField(pf);
		List<FieldDescriptor> repeated = repeatedFields(payload);
		Message.Builder base = base(payload, repeated);
		int baseSize = base.build().getSerializedSize();
		int n = entryCount(payload, repeated);
		if (n == 0)
			return null;

		Message.Builder piece = null;
		int pieceSize = 0;
		for (int i = 0; i < n; i++) {
			int entrySize = entrySize(base, baseSize, payload, repeated, i);
			if (piece != null && pieceSize + entrySize > maxBytes) {
				list.add(GPB.Message.newBuilder().setField(pf, piece.build()));
				piece = null;
			}
			if (piece == null) {
				piece = base.clone();
				pieceSize = baseSize + OVERHEAD;
				if (pieceSize + entrySize > maxBytes && logger != null)
					logger.warn("an entry of {} bytes exceeds the limit {}", entrySize, maxBytes);
			}
			addEntry(piece, payload, repeated, i);
			pieceSize += entrySize;
		}
		if (piece != null)
			list.add(GPB.Message.newBuilder().setField(pf, piece.build()));
		return list;
	}

	/**
	 * The message with as many leading repeated entries as fit in maxBytes; the message itself
	 * when it fits, null when it has no repeated entries to cut.
	 */
	public static GPB.Message.Builder truncateMessage(Logger logger, GPB.Message.Builder mb, int maxBytes) {
		List<GPB.Message.Builder> pieces = splitMessage(logger, mb, maxBytes);
		if (pieces == null)
			return null;
		if (pieces.size() > 1 && logger != null)
			logger.info("message truncated to the first of {} pieces", pieces.size());
		return pieces.get(0);
	}
}
