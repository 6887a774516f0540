package com.sap.conn.jco;

/** STAND-IN of a JCo repository: a function of the stand-in SAP system by its name. */
public class JCoRepository {
	public JCoFunction getFunction(String name) { return new JCoFunction(name); }
}
