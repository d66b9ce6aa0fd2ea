final class Timer {
    public static long clock;
    public long startTime;
    public long endTime;
    public int duration;

     // Restart the timer with its current duration
    public final void restart() {
        start(this.duration);
    }

    // Start the timer with a specific duration
    public final void start(int timeMs) {
       this.duration = timeMs;
       this.startTime = clock;
       this.endTime =  this.startTime + this.duration;
    }

     // Elapsed time since start
    public final int elapsed() {
        // The clock is a static value advanced from outside, so timers only move when it is
        // updated.
        return (int)(clock - this.startTime);
    }

     // Expire the timer immediately
	public final void expire() {
		this.endTime= clock;
	}

    // Whether the timer has expired
    public final boolean isExpired() {
        // A timer whose end equals the clock counts as expired, so expire() takes effect at the
        // next check.
        return clock >= endTime;
    }
}
