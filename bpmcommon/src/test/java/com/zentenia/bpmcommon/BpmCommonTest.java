package com.zentenia.bpmcommon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;

import org.junit.Test;

import com.google.protobuf.CodedOutputStream;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zentenia.bpmcommon.cache.BpmCache;
import com.zentenia.bpmcommon.cache.BpmCacheFactory;
import com.zentenia.bpmcommon.util.StringUtil;

public class BpmCommonTest {

	private static int framed(GPB.Message.Builder mb) {
		int size = mb.build().getSerializedSize();
		return size + CodedOutputStream.computeInt32SizeNoTag(size);
	}

	@Test
	public void uuidTextRoundTrip() {
		UUID u = UUID.randomUUID();
		assertArrayEquals(u.bytes, UUID.fromString(u.toString()).bytes);
		assertEquals(u, UUID.fromString(u.toString()));
		// name-based: the same bytes give the same id; foreign text does not throw
		assertEquals(UUID.fromBytes("10.0.0.1".getBytes()), UUID.fromBytes("10.0.0.1".getBytes()));
		assertEquals(UUID.fromString("not-a-uuid"), UUID.fromString("not-a-uuid"));
	}

	@Test
	public void splitLargeReplyKeepsReqIdAndLimit() {
		GPB.ResEnvVar.Builder env = GPB.ResEnvVar.newBuilder().setReqId(77);
		for (int i = 0; i < 500; i++)
			env.addInfo(GPB.ResEnvVarInfo.newBuilder().setName("name" + i).setValue("value of entry " + i));
		GPB.Message.Builder mb = GPB.Message.newBuilder().setResEnvVar(env);
		int limit = 1000;

		List<GPB.Message.Builder> pieces = GPBUtil.splitMessage(null, mb, limit);
		int entries = 0;
		for (GPB.Message.Builder p : pieces) {
			assertTrue(framed(p) <= limit);
			assertEquals(77, p.getResEnvVar().getReqId());
			for (GPB.ResEnvVarInfo info : p.getResEnvVar().getInfoList())
				assertEquals("name" + entries++, info.getName());
		}
		assertTrue(pieces.size() > 1);
		assertEquals(500, entries);

		// a message that fits comes back alone
		GPB.Message.Builder small = GPB.Message.newBuilder().setResEnvVar(GPB.ResEnvVar.newBuilder().setReqId(1));
		assertEquals(1, GPBUtil.splitMessage(null, small, limit).size());
	}

	@Test
	public void splitCachedStringsKeepsIdsAndStringsPaired() {
		GPB.CachedString.Builder cs = GPB.CachedString.newBuilder();
		for (int i = 1; i <= 300; i++)
			cs.addId(i).addS("string number " + i);
		List<GPB.Message.Builder> pieces = GPBUtil.splitMessage(null, GPB.Message.newBuilder().setCs(cs), 500);
		int n = 0;
		for (GPB.Message.Builder p : pieces) {
			assertTrue(framed(p) <= 500);
			GPB.CachedString c = p.getCs();
			assertEquals(c.getIdCount(), c.getSCount());
			for (int i = 0; i < c.getIdCount(); i++)
				assertEquals("string number " + c.getId(i), c.getS(i));
			n += c.getIdCount();
		}
		assertEquals(300, n);
	}

	@Test
	public void truncateKeepsLeadingEntriesUnderLimit() {
		GPB.ResEnvVar.Builder env = GPB.ResEnvVar.newBuilder().setReqId(5);
		for (int i = 0; i < 200; i++)
			env.addInfo(GPB.ResEnvVarInfo.newBuilder().setName("n" + i).setValue("v" + i));
		GPB.Message.Builder cut = GPBUtil.truncateMessage(null, GPB.Message.newBuilder().setResEnvVar(env), 300);
		assertTrue(framed(cut) <= 300);
		assertEquals(5, cut.getResEnvVar().getReqId());
		assertEquals("n0", cut.getResEnvVar().getInfo(0).getName());
		assertTrue(cut.getResEnvVar().getInfoCount() < 200);
	}

	@Test
	public void cacheKeepsNullValuesAndStaysBounded() {
		BpmCache<String, Object> cache = BpmCacheFactory.getInstance().getCache("test", 2, 3);
		assertNull(cache.putIfAbsent("noProxy", null));
		assertTrue(cache.isContain("noProxy"));
		assertNull(cache.get("noProxy"));
		assertFalse(cache.isContain("other"));
		cache.put("a", 1);
		cache.put("b", 2);
		cache.put("c", 3);
		assertFalse(cache.isContain("noProxy"));
		assertEquals(3, cache.get("c"));
	}

	@Test
	public void stringUtilEdgeCases() {
		assertEquals("", StringUtil.getFilteredStack((Throwable) null, "com.zentenia", 10));
		assertEquals("", StringUtil.getFilteredStack((StackTraceElement[]) null, "com.zentenia", 10));
		StackTraceElement[] st = {
				new StackTraceElement("com.zentenia.bpmagent.Bpm", "a", "Bpm.java", 1),
				new StackTraceElement("app.Service", "b", "Service.java", 2),
				new StackTraceElement("app.Servlet", "c", "Servlet.java", 3),
				new StackTraceElement("app.Main", "d", "Main.java", 4) };
		String s = StringUtil.getFilteredStack(st, "com.zentenia", 2);
		assertFalse(s.contains("com.zentenia"));
		assertTrue(s.startsWith("app.Service.b"));
		assertTrue(s.contains("app.Servlet.c"));
		assertFalse(s.contains("app.Main"));
		assertTrue(s.endsWith("...\n"));
		// depth 0: no limit
		assertTrue(StringUtil.getFilteredStack(st, "com.zentenia", 0).contains("app.Main"));

		assertEquals(125, StringUtil.exportNumber("$Revision: 125 $", 0));
		assertEquals(3, StringUtil.exportNumber("3", 0));
		assertEquals(-1, StringUtil.exportNumber("$Revision$", 0));
		assertEquals(-1, StringUtil.exportNumber("99999999999", 0));
		assertEquals(-1, StringUtil.exportNumber(null, 0));

		assertEquals("null", StringUtil.getString(null));
		assertEquals("def", StringUtil.getString(null, "def"));
		assertEquals("abc... more", StringUtil.param2String("abcdef", 3));
		assertEquals("'x'", StringUtil.sqlParam2String("x", 10));
		assertNull(StringUtil.sqlParam2String(null, 10));
	}

	private static String ipAndPort(String url, boolean useDns) {
		NetworkInterfaceUtil.IpAndPort r = NetworkInterfaceUtil.findIpAndPort(url, useDns, false);
		return r == null ? null : r.ip + ":" + r.port;
	}

	/** The address and port a JDBC connection is reported with, from its URL. */
	@Test
	public void jdbcUrlHostAndPort() {
		assertEquals("10.1.2.3:5433", ipAndPort("jdbc:postgresql://10.1.2.3:5433/db?user=a", false));
		// the driver's default port when the URL has none
		assertEquals("db.example:5432", ipAndPort("jdbc:postgresql://db.example/db", false));
		assertEquals("db.example:3306", ipAndPort("jdbc:mariadb://db.example/db", false));
		assertEquals("db.example:3306", ipAndPort("jdbc:mysql://db.example,other:3307/db", false));
		assertEquals("db.example:1433", ipAndPort("jdbc:sqlserver://db.example;databaseName=x", false));
		// Oracle's thin form, an IPv6 address, localhost and a name looked up
		assertEquals("db.example:1522", ipAndPort("jdbc:oracle:thin:@db.example:1522:ORCL", false));
		assertEquals("::1:5432", ipAndPort("jdbc:postgresql://[::1]/db", false));
		assertEquals("127.0.0.1:3306", ipAndPort("jdbc:mysql://localhost/db", false));
		assertEquals("127.0.0.1:5432", ipAndPort("jdbc:postgresql://127.0.0.1/db", true));
		// no host: an in-memory database
		assertNull(ipAndPort("jdbc:h2:mem:example", false));
	}

	@Test
	public void httpPostAndGetAgainstLoopbackServer() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws java.io.IOException {
				InputStream in = ex.getRequestBody();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				int c;
				while ((c = in.read()) != -1)
					body.write(c);
				String reply = ex.getRequestMethod() + " " + ex.getRequestURI() + " "
						+ ex.getRequestHeaders().getFirst("Content-Type") + " " + body;
				int code = ex.getRequestURI().getPath().equals("/missing") ? 404 : 200;
				byte[] b = reply.getBytes("UTF-8");
				ex.sendResponseHeaders(code, b.length);
				OutputStream out = ex.getResponseBody();
				out.write(b);
				out.close();
			}
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			HttpUtil.Response res = HttpUtil.doPost(null, base + "/init", "a=1&b=2", 2000, 2000);
			assertTrue(res.isSuccessful());
			assertEquals("POST /init application/x-www-form-urlencoded; charset=UTF-8 a=1&b=2", res.content);

			assertEquals("GET /init?instanceId=3 null ", HttpUtil.getStringResponse(null, base + "/init?instanceId=3", 2000, 2000));
			assertNull(HttpUtil.getStringResponse(null, base + "/missing", 2000, 2000));
			HttpUtil.Response missing = HttpUtil.doGet(null, base + "/missing");
			assertEquals(404, missing.code);
			assertFalse(missing.isSuccessful());
			assertNotNull(missing.content);
		} finally {
			server.stop(0);
		}
		// nothing listening: null, no exception
		assertNull(HttpUtil.doPost(null, "http://127.0.0.1:1/init", "x", 500, 500));
	}
}
