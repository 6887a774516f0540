package weblogic.wtc.gwt;

/** STAND-IN of the WebLogic Tuxedo Connector's connection factory. */
public class TuxedoConnectionFactory {
	public TuxedoConnection getTuxedoConnection() { return new TuxedoConnection(); }
}
