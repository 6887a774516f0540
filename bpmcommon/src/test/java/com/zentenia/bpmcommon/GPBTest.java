package com.zentenia.bpmcommon;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;

public class GPBTest {

	/** Several messages framed as the agent writes them read back with their case and values. */
	@Test
	public void framedMessagesReadBack() throws Exception {
		GPB.Message pvb = GPB.Message.newBuilder().setPvb(GPB.PerfValuesBatch.newBuilder()
				.addPerfValue(GPB.PerfValue.newBuilder().setType(GPB.PVType.cpuJvmPercent).setLv(42))
				.addPerfValue(GPB.PerfValue.newBuilder().setType(GPB.PVType.cpuSystemLoad).setFv(1.5f))).build();
		GPB.Message empty = GPB.Message.newBuilder().setEmpty(GPB.EmptyMessage.getDefaultInstance()).build();

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		CodedOutputStream cos = CodedOutputStream.newInstance(bos);
		cos.writeMessageNoTag(pvb);
		cos.writeMessageNoTag(empty);
		cos.flush();

		CodedInputStream in = CodedInputStream.newInstance(bos.toByteArray());
		GPB.Message.Builder first = GPB.Message.newBuilder();
		in.readMessage(first, ExtensionRegistryLite.getEmptyRegistry());
		GPB.Message.Builder second = GPB.Message.newBuilder();
		in.readMessage(second, ExtensionRegistryLite.getEmptyRegistry());

		assertEquals(GPB.Message.MsgCase.PVB, first.getMsgCase());
		assertEquals(42, first.getPvb().getPerfValue(0).getLv());
		assertEquals(GPB.PVType.cpuJvmPercent, first.getPvb().getPerfValue(0).getType());
		assertEquals(1.5f, first.getPvb().getPerfValue(1).getFv(), 0f);
		// an unset lv reads -1: PerfValueCollector tells float values by it
		assertEquals(-1, first.getPvb().getPerfValue(1).getLv());
		assertEquals(GPB.Message.MsgCase.EMPTY, second.getMsgCase());
		assertEquals(true, in.isAtEnd());
	}
}
