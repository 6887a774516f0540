/*
 * Starts a local HttpServer on a free port to play the manager, answering /init with replyCode and
 * replyText. Bpm.create is then pointed at it through a config built in a fresh temp agent
 * directory. Each test sets the reply first, then checks that creation returns null and that the
 * expected text reached the "bpm" logger. A ListAppender captures those messages; it is attached
 * in setUp and detached in tearDown. SujiMain is created once for the JVM before any test runs.
 */
package com.zentenia.bpmagent;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zentenia.bpmcommon.loader.ResourceHelper;
import com.zentenia.suji.Config;
import com.zentenia.suji.SujiMain;

/** The branches of Bpm.create's handling of the manager's reply to POST /init. */
public class BpmInitTest {

	private HttpServer manager;
	/**
	 * Volatile because the handler runs on the HTTP server's threads, while the test thread writes
	 * these fields before calling create.
	 */
	private volatile int replyCode;
	private volatile String replyText;
	private ListAppender<ILoggingEvent> log;
	private final LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();

	/** Bpm hands its filters and rules to suji: suji is prepared as StaticTransformer does. */
	@BeforeClass
	public static void suji() {
		// SujiMain.create runs only when no instance exists yet, so an instance made earlier in
		// the same JVM is reused.
		if (SujiMain.instance == null) {
			SujiMain.create("libDir: " + System.getProperty("java.io.tmpdir") + "\n"
					+ "userJars: []\nuserBootJar: none.jar\n"
					+ "userMainClassname: com/zentenia/bpmagent/BpmBase\n"
					+ "userMainImplClassname: com.zentenia.bpmagent.Bpm\n",
					ResourceHelper.getResource(BpmInitTest.class.getClassLoader(), "def.rules.yaml"));
		}
	}

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the OS pick a free port; create reads it back through getAddress when it
		// builds managerEndpoint.
		manager = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		manager.createContext("/init", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws java.io.IOException {
				byte[] b = replyText.getBytes("UTF-8");
				// The declared length is the UTF-8 byte count, not the character count, so the
				// client reads exactly the body bytes.
				ex.sendResponseHeaders(replyCode, b.length);
				OutputStream out = ex.getResponseBody();
				out.write(b);
				out.close();
			}
		});
		manager.start();
		log = new ListAppender<ILoggingEvent>();
		log.start();
		lc.getLogger("bpm").addAppender(log);
	}

	@After
	public void tearDown() {
		manager.stop(0);
		lc.getLogger("bpm").detachAppender(log);
	}

	private Bpm create() throws Exception {
		File agentDir = Files.createTempDirectory("agent").toFile();
		new File(agentDir, "config.yaml").createNewFile();
		// Config fields are static and global; each create overwrites them with a new temp
		// directory, so no two creations share an agent directory.
		Config.libDir = agentDir.getAbsolutePath();
		Config.agentDir = agentDir.getAbsolutePath();
		Config.repoDir = new File(agentDir, "local").getAbsolutePath();
		Config.logDir = new File(agentDir, "logs").getAbsolutePath();
		Map<String, Object> cfg = new HashMap<String, Object>();
		cfg.put("libDir", Config.libDir);
		cfg.put("agentDir", Config.agentDir);
		cfg.put("managerEndpoint", "127.0.0.1:" + manager.getAddress().getPort());
		cfg.put("hostIdentifier", "ip");
		cfg.put("agentIp", "127.0.0.1");
		cfg.put("validateAgentIp", false);
		// Drops earlier events so that logged only sees messages from this creation.
		log.list.clear();
		return Bpm.create(lc, cfg);
	}

	private boolean logged(String text) {
		for (ILoggingEvent e : log.list) {
			if (e.getFormattedMessage().contains(text))
				return true;
		}
		return false;
	}

	/**
	 * The fields every reply carries; each test appends transactionIdStart and rules, or leaves
	 * them out, to reach one failure branch.
	 */
	private static final String REPLY = "instanceId: 7\nagentStatus: 2\ncredential: secret\nissueIdStart: 1\n";

	@Test
	public void replyWithoutRulesFails() throws Exception {
		replyCode = 200;
		replyText = REPLY + "transactionIdStart: 1\n";
		assertNull(create());
		assertTrue(logged("manager didn't give rules"));
	}

	@Test
	public void replyWithTransactionIdStartZeroFails() throws Exception {
		replyCode = 200;
		// rules is present here, so the zero transactionIdStart is the only fault in the reply.
		replyText = REPLY + "transactionIdStart: 0\nrules: {}\n";
		assertNull(create());
		assertTrue(logged("cannot get transactionIdStart"));
	}

	@Test
	public void failedReplyEndsCreationWhenRulesWereDue() throws Exception {
		// A 500 reply makes Bpm log the status and then the registration failure; both messages
		// are checked below.
		replyCode = 500;
		replyText = "no";
		assertNull(create());
		assertTrue(logged("staus: 500"));
		assertTrue(logged("failed to register instances or update rules"));
	}
}
