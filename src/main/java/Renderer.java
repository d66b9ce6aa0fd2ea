public final class Renderer extends Entity 
{
	public int strength;
	private MatchController host;
	public boolean hitPending;

	public Ball ball;

	public Renderer(MatchController host) 
	{
		this.host = host;
	}

	public final void scheduleHit(int delayMs) {
		motion.start(delayMs);
		hitPending = true;
	}

	public final void setCourt(Rect court) {
		bounds = court;
	}

	public final void tryHit() {
		// The ball is queued only once scheduleHit has armed a hit and its delay has elapsed.
		if (!hitPending || !motion.isExpired())
			return;

		ball.setPosition(posX, posY, depth);
		ball.idle = false;
		hitPending = false;
		host.queueBall(ball, bounds, strength);
	}
}
