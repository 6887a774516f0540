package com.sap.conn.jco;

import standin.Loopback;

/** STAND-IN of a JCo destination: a connection to the stand-in SAP system (standin.SapSystem). */
public class JCoDestination {
	private final String name;
	final Loopback.Connection connection = new Loopback.Connection();

	JCoDestination(String name) { this.name = name; }

	public String getDestinationName() { return name; }

	public JCoRepository getRepository() { return new JCoRepository(); }

	public void ping() { connection.call("ping", ""); }
}
