package com.sap.conn.jco;

import standin.SapSystem;

/** STAND-IN of a JCo function: execute sends the imports to the SAP system and takes the exports. */
public class JCoFunction {
	private final String name;
	private final JCoParameterList imports = new JCoParameterList();
	private final JCoParameterList exports = new JCoParameterList();

	JCoFunction(String name) { this.name = name; }

	public String getName() { return name; }

	public JCoParameterList getImportParameterList() { return imports; }

	public JCoParameterList getExportParameterList() { return exports; }

	public void execute(JCoDestination destination) {
		exports.values.putAll(SapSystem.decode(destination.connection.call("sap/" + name, SapSystem.encode(imports.values))));
	}
}
