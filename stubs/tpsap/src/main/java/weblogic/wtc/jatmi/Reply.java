package weblogic.wtc.jatmi;

/** STAND-IN of an ATMI reply. */
public class Reply {
	private final TypedString buffer;

	public Reply(TypedString buffer) { this.buffer = buffer; }

	public TypedString getReplyBuffer() { return buffer; }
}
