package bea.jolt;

import standin.Loopback;

/** STAND-IN of a Jolt session with a Tuxedo domain (standin.TuxedoDomain, over Loopback). */
public class JoltSession {
	final Loopback.Connection connection = new Loopback.Connection();

	public JoltSession(JoltSessionAttributes attr, String user, String role, String userPassword, String appPassword) {
	}

	public void endSession() { connection.close(); }
}
