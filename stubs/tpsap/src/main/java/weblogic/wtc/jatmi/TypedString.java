package weblogic.wtc.jatmi;

/** STAND-IN of the ATMI STRING buffer. */
public class TypedString {
	private final String value;

	public TypedString(String value) { this.value = value; }

	@Override
	public String toString() { return value; }
}
