package standin;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN: the network between the stand-in clients and the servers they stand in for. A server
 * thread of this JVM listens on loopback and answers each request line with the named handler.
 */
public class Loopback {
	public interface Handler {
		String handle(String request);
	}

	private static final Map<String, Handler> handlers = new ConcurrentHashMap<String, Handler>();
	private static ServerSocket server;

	public static synchronized void serve(String name, Handler handler) {
		handlers.put(name, handler);
		if (server != null)
			return;
		handlers.put("ping", new Handler() {
			public String handle(String request) { return ""; }
		});
		try {
			server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		Thread accept = new Thread("stand-in server") {
			@Override
			public void run() {
				while (true) {
					try {
						final Socket s = server.accept();
						Thread t = new Thread("stand-in connection") {
							@Override
							public void run() { answer(s); }
						};
						t.setDaemon(true);
						t.start();
					} catch (IOException e) {
						return;
					}
				}
			}
		};
		accept.setDaemon(true);
		accept.start();
	}

	private static void answer(Socket s) {
		try (Socket socket = s) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
			String line;
			while ((line = in.readLine()) != null) {
				int tab = line.indexOf('\t');
				Handler handler = handlers.get(line.substring(0, tab));
				String reply = handler == null ? "!no such service" : "=" + encode(handler.handle(decode(line.substring(tab + 1))));
				out.write(reply + "\n");
				out.flush();
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	static String encode(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	static String decode(String text) {
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A client's connection to the stand-in server. */
	public static class Connection implements Closeable {
		private final Socket socket;
		private final BufferedReader in;
		private final Writer out;

		public Connection() {
			try {
				socket = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
				in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
				out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			// the server's greeting, as a logon does
			call("ping", "");
		}

		/** The named handler's answer to the request; an unknown name throws. */
		public String call(String name, String request) {
			try {
				out.write(name + "\t" + encode(request) + "\n");
				out.flush();
				String reply = in.readLine();
				if (reply == null || reply.startsWith("!"))
					throw new IllegalStateException(name + ": " + (reply == null ? "connection closed" : reply.substring(1)));
				return decode(reply.substring(1));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		public void close() {
			try {
				socket.close();
			} catch (IOException e) {
				// closed already
			}
		}
	}
}
