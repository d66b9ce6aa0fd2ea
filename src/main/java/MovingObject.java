/**
 * Common base for an object with position, court boundaries, and a move clock.
 */
public class MovingObject {
	public int posX, posY;

	// z position
	public int posZ;

	public Rect court;

	// tracks when next movement can occur
	protected GameClock clock = new GameClock();

	/**
	 * layoutCoords holds x,y pairs: entry k sits at indices 2k and 2k+1, e.g. k = 3 reads 6 and 7;
	 * z is reset to 0.
	 */
	public final void setPresetPosition(int k) {
		final int xIndex = k << 1;
		setPosition(MatchState.layoutCoords[xIndex],
				MatchState.layoutCoords[xIndex + 1], 0);
	}

	public void setPosition(int x, int y, int z) {
		this.posX = x;
		this.posY = y;
		this.posZ = z;
	}

	public int getPosY() {
		return posY;
	}

	/**
	 * Clamps each axis into the inclusive court range from x or y to getRight or getBottom; court
	 * must be set first.
	 */
	public final void clampToCourt() {
		final int maxX = court.getRight();
		final int maxY = court.getBottom();
		if (posX < court.x) {
			posX = court.x;
		} else if (posX > maxX) {
			posX = maxX;
		}
		if (posY < court.y) {
			posY = court.y;
		} else if (posY > maxY) {
			posY = maxY;
		}
	}
}
