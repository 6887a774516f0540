package com.sap.conn.jco;

/** STAND-IN of JCo's stateful context: the calls between begin and end share one connection. */
public class JCoContext {
	public static void begin(JCoDestination destination) {
	}

	public static void end(JCoDestination destination) { destination.connection.close(); }
}
