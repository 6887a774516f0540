package weblogic.wtc.gwt;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.Loopback;
import weblogic.wtc.jatmi.CallDescriptor;
import weblogic.wtc.jatmi.Reply;
import weblogic.wtc.jatmi.TypedString;

/**
 * STAND-IN of a WebLogic Tuxedo Connector connection: ATMI calls to the services of
 * standin.TuxedoDomain, over Loopback; an asynchronous call's reply waits for tpgetrply.
 */
public class TuxedoConnection {
	private final Map<CallDescriptor, Reply> replies = new ConcurrentHashMap<CallDescriptor, Reply>();
	private final Loopback.Connection connection = new Loopback.Connection();

	public Reply tpcall(String svc, TypedString data, int flags) {
		return new Reply(new TypedString(connection.call("tux/" + svc, data.toString())));
	}

	public CallDescriptor tpacall(String svc, TypedString data, int flags) {
		CallDescriptor cd = new CallDescriptor();
		replies.put(cd, tpcall(svc, data, flags));
		return cd;
	}

	public Reply tpgetrply(CallDescriptor cd, int flags) { return replies.remove(cd); }

	public void tpterm() { connection.close(); }
}
