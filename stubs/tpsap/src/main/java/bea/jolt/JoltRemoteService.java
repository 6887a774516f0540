package bea.jolt;

import java.util.HashMap;
import java.util.Map;

/** STAND-IN of a Jolt remote service: call() runs the service with the STRING input field. */
public class JoltRemoteService {
	private final String name;
	private final JoltSession session;
	private final Map<String, String> fields = new HashMap<String, String>();

	public JoltRemoteService(String name, JoltSession session) {
		this.name = name;
		this.session = session;
	}

	public String getName() { return name; }

	public void setString(String field, String value) { fields.put(field, value); }

	public String getStringDef(String field, String def) {
		String value = fields.get(field);
		return value == null ? def : value;
	}

	public void call(Object transaction) {
		fields.put("STRING", session.connection.call("tux/" + name, fields.get("STRING")));
	}
}
