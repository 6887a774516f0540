package bea.jolt;

/** STAND-IN of Jolt's session attributes (APPADDRESS and the like). */
public class JoltSessionAttributes {
	public void setString(String name, String value) {
		// the stand-in domain is reached over Loopback, whatever the address
	}
}
