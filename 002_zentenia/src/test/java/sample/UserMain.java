package sample;

import java.util.ArrayList;
import java.util.List;

/** A user main as suji expects one: injected code reaches it through the static field instance. */
public class UserMain {
	public static UserMain instance = new UserMain();

	public final List<Object> calls = new ArrayList<Object>();

	public void enter(Object method, Object args) {
		calls.add(method);
		calls.add(args);
	}

	public void exit(Object ret) {
		calls.add(ret);
	}
}
