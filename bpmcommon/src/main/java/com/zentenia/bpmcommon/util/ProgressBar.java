package com.zentenia.bpmcommon.util;

/**
 * Draws a progress bar on the console from its own thread. The thread ends by itself once 100 is
 * set, or when setRun(false) is called.
 */
public class ProgressBar extends Thread {

	private static final int WIDTH = 50;

	private final int step;
	private final String unit;
	private volatile int percentage;
	private volatile boolean run = true;

	private ProgressBar(int step, String unit) {
		super("ProgressBar");
		setDaemon(true);
		this.step = step < 1 ? 1 : step;
		this.unit = unit;
	}

	/** step: the least change, in percent, that redraws the bar. */
	public static ProgressBar getProgressBar(int step, String unit) {
		return new ProgressBar(step, unit);
	}

	public void setCurrentProgressPercentage(int percentage) {
		this.percentage = Math.max(0, Math.min(100, percentage));
	}

	public void setRun(boolean run) {
		this.run = run;
	}

	@Override
	public void run() {
		int drawn = -1;
		while (run) {
			int p = percentage;
			if (p >= drawn + step || (p == 100 && drawn != 100)) {
				draw(p);
				drawn = p;
			}
			if (p >= 100)
				break;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
		}
		System.out.println();
	}

	private void draw(int p) {
		int n = p * WIDTH / 100;
		StringBuilder sb = new StringBuilder("\r[");
		for (int i = 0; i < WIDTH; i++)
			sb.append(i < n ? '=' : ' ');
		sb.append("] ").append(p).append(unit);
		System.out.print(sb);
		System.out.flush();
	}
}
