public final class Renderer extends Entity 
{
	public int delay;
	private MatchController host;
	public boolean dirty;

	public Ball view;

	public Renderer(MatchController host) 
	{
		this.host = host;
	}

	public final void post(int msg) {
		motion.start(msg);
		dirty = true;
	}

	public final void setModel(Rect model) {
		bounds = model;
	}

	public final void flush() {
		// The ball is queued only once a post has marked it dirty and every pending message has
		// been consumed.
		if (!dirty || !motion.isExpired())
			return;

		view.setPosition(posX, posY, depth);
		view.inPlay = false;
		dirty = false;
		host.queueBall(view, bounds, delay);
	}
}
