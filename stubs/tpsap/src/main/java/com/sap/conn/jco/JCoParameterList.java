package com.sap.conn.jco;

import java.util.HashMap;
import java.util.Map;

/** STAND-IN of a JCo parameter list. */
public class JCoParameterList {
	final Map<String, String> values = new HashMap<String, String>();

	public void setValue(String name, Object value) { values.put(name, String.valueOf(value)); }

	public String getString(String name) { return values.get(name); }
}
