package standin;

/**
 * STAND-IN for a Tuxedo domain, a server that is not rebuilt here: its services run in this JVM,
 * behind Loopback, each a function of its input text.
 */
public class TuxedoDomain {
	public interface Service {
		String call(String input);
	}

	public static void advertise(String name, final Service service) {
		Loopback.serve("tux/" + name, new Loopback.Handler() {
			public String handle(String request) { return service.call(request); }
		});
	}
}
