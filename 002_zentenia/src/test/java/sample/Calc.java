package sample;

/** The class the test rule rewrites. */
public class Calc {
	public int add(int a, int b) {
		return a + b;
	}
}
