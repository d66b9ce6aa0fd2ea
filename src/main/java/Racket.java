/** Racket sprite: holds the ball, owns delayed hit timing. */
public final class Racket extends MovingObject {
	public int strength;

	private MatchController listener;

	public boolean hitPending;

	public Ball ball;

	public Racket(MatchController listener) {
		this.listener = listener;
	}

	/**
	 * Arms a hit that fires only when tryHit is called after delayMs of game time has passed.
	 */
	public final void scheduleHit(int delayMs) {
		clock.startInterval(delayMs);
		hitPending = true;
	}

	public final void setCourt(Rect court) {
		this.court = court;
	}

	/** Once the hit delay has elapsed, moves the ball to the racket and notifies the listener. */
	public final void tryHit() {
		if (hitPending && clock.isDue()) {
			// Racket coordinates are whole units; Ball.setPosition scales them. ball must be
			// assigned before a hit fires.
			ball.setPosition(posX, posY, posZ);
			ball.idle = false;
			hitPending = false;
			listener.queueBall(ball, court, strength);
		}
	}
}
