/**
 * Base class for all positioned game objects (players, balls, etc)
 */
public class Entity
{

	/**
	 * Court coordinates; posY also sets the draw order and screen depth in GameView.
	 */
	public int posX;
	public int posY;
	public int depth;
	/**
	 * Must be set before clampToBounds runs.
	 */
	public Rect bounds;
	
	/** Throttles movement **/
	protected Timer motion = new Timer();

	/**
	 * Places the object at one of the court positions
	 */
	public final void setPresetPosition(int positionIndex)
	{
		// layoutCoords stores x,y pairs for each position
		int posIdx = positionIndex << 1; // Multiply by 2 for x,y pairs

		// layoutCoords holds x, y pairs, so position 3 reads entries 6 and 7; depth is always reset
		// to 0.
		setPosition(MatchState.layoutCoords[posIdx], // x position
				MatchState.layoutCoords[posIdx + 1], // y position
				0); // depth

	}

	/**
	 * Set World position
	 * 
	 * @param x
	 * @param y
	 * @param d
	 */
	public void setPosition(int x, int y, int d)
	{
		posX = x;
		posY = y;
		depth = d;
	}

	public int getPosY()
	{
		return posY;
	}

	/**
	 * Clamps object position to bounding box
	 */
	public final void clampToBounds()
	{
		// getRight and getBottom act as inclusive limits; each axis is moved to its nearest edge
		// independently.
		int right = bounds.getRight();
		int bottom = bounds.getBottom();

		// Clamp X axis
		if (posX < bounds.x)
		{
			posX = bounds.x;
		}
		else
		{
			if (posX > right)
			{
				posX = right;
			}
		}

		// Clamp Y axis
		if (posY < bounds.y)
		{
			posY = bounds.y;
		}
		else
		{
			if (posY > bottom)
			{
				posY = bottom;
			}
		}
	}

}
