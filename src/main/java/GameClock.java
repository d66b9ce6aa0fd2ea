/** Per-object "act again at time T" scheduler. Enforces a minimum interval between events on a specific object and lets the owner see whether the deadline has fired yet. */
final class GameClock {
	/** Engine-wide game time, advanced by the main loop and read by all clocks. */
	public static long now;

	/**
	 * Game time at which the current interval began.
	 */
	public long startTime;

	public long deadline;

	public int interval;

	/**
	 * Measures the previous interval from the current time, not from the old deadline, so lateness
	 * is not made up.
	 */
	public final void restart() {
		startInterval(interval);
	}

	/**
	 * E.g. now 1000 and interval 32 set deadline 1032; isDue becomes true once the shared now
	 * reaches it.
	 */
	public final void startInterval(final int interval) {
		this.interval = interval;
		startTime = now;
		deadline = startTime + this.interval;
	}

	public final int getElapsed() {
		return (int) (now - startTime);
	}

	/**
	 * Makes isDue true straight away without changing interval.
	 */
	public final void markDue() {
		deadline = now;
	}

	public final boolean isDue() {
		return (now >= deadline);
	}
}
