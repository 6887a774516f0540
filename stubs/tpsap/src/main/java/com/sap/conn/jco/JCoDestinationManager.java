package com.sap.conn.jco;

/** STAND-IN of JCo's destination manager: a destination of the in-process standin.SapSystem. */
public class JCoDestinationManager {
	public static JCoDestination getDestination(String name) { return new JCoDestination(name); }
}
