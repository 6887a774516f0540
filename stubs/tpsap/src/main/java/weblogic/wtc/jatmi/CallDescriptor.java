package weblogic.wtc.jatmi;

/** STAND-IN of the descriptor of an asynchronous ATMI call. */
public class CallDescriptor {
}
