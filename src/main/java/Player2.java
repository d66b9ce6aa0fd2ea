/**
 * Holds a player's stats, court position and animation state machine. Each state owns four entries
 * in animFrames; updateAnimation advances the frame every 100 ms, or 200 ms in states 12 and 13,
 * and when the fourth frame passes or the next entry is -1 it switches to the state listed in
 * followUpState. moveBy steps the position by speed, clamps it, and picks a walking state from
 * directionMap, or an idle state when neither axis moved. Each state change asks the MIDlet to
 * repaint.
 */
public final class Player2 extends Entity
{

	/** Player stats */
	public int[] stats;

	/** Movement step, derived from stats[3] */
	public int speed;

	/** 
	 * Sprite set: 0 female, 1 male
	 **/
	public int typeIndex;

	/**
	 * Home or awayside player
	 **/
	public boolean isHome;

	/** 
	 * Set while in state 12 or 13
	 **/
	public boolean isLobbing;

	/** Player name **/
	public TextBuffer name;

	/**
	 * 0-100
	 **/
	public int power;

	/** Animation state **/
	public int state;
	/** Animation frame **/
	public int frame;

	/**
	 * Non-null while the player holds a ball; GameView then draws the marker over players[0].
	 */
	public Ball ball;

	private Timer animTimer = new Timer();

	public Rect playerBounds;

	public int pendingState = -1;

	public Player2(boolean home)
	{
		stats = new int[4];
		name = new TextBuffer(10);
		isHome = home;
		ball = null;
		if (isHome)
		{
			name.set(StringTable.getString(116));
		}
		else
		{
			name.set(StringTable.getString(117));
		}
		setStats(MatchState.defaultStats);
	}

	public final void setStats(int[] newStats)
	{
		for (int i = 0; i < 4; i++)
		{
			stats[i] = newStats[i];
		}

		// Speed is (550 + stats[3] * 55 / 10) / 32; e.g. stats[3] = 50 gives (550 + 275) >> 5 =
		// 25.
		speed = (550 + (stats[3] * 55) / 10) >> 5;
	}

	public final int getAnimIndex()
	{
		// Index is state * 4 + frame, so state must lie within the table's 32 rows.
		return animFrames[(state << 2) + frame];
	}

	public final void changeState(int newState)
	{
		if (newState == 13 || newState == 12)
		{
			isLobbing = true;
		}
		else
		{
			isLobbing = false;
		}

		// Setting -1 first means setActionState never sees an equal state and its 14-or-above
		// guard never blocks, so the new state always restarts.
		state = -1;

		setActionState(newState);
	}

	public final boolean setActionState(int newState)
	{
		// A state of 14 or above cannot be replaced here, which returns false, until changeState
		// is used.
		if (state == newState)
		{
			return true;
		}
		else if (state >= 14)
		{
			return false;
		}

		state = newState;
		frame = 0;

		if (state == 12 || state == 13)
		{
			animTimer.start(200); // slower animation for lobs
		}
		else
		{
			animTimer.start(100);
		}

		MatchState.midlet.requestRepaint();

		return true;
	}

	public final void updateAnimation()
	{
		// Lock tick duration
		if (!animTimer.isExpired())
		{
			return;
		}
		animTimer.restart();

		// frameIndex is taken before frame advances, so animFrames[frameIndex + 1] is the entry the
		// new frame will show; e.g. state 16 at frame 2 finds -1 and switches to followUpState[16],
		// state 8.
		int frameIndex = (state << 2) + frame;

		int nextState = Player2.followUpState[state];

		frame++;

		int nextFrame = animFrames[frameIndex + 1];

		if ((frame == 4) || (nextFrame == -1))
		{
			frame = 0;
			changeState(nextState);
		}
		MatchState.midlet.requestRepaint();
	}

	public final void moveBy(int dx, int dy)
	{
		if (!motion.isExpired())
		{
			return;
		}

		int oldX = posX;
		int oldY = posY;

		posX += dx * speed;
		posY += dy * speed;

		clampToBounds();

		// An axis the clamp blocked counts as not moving, so pushing into an edge falls back to
		// idle on that axis.
		if (oldX == posX)
		{
			dx = 0;
		}

		if (oldY == posY)
		{
			dy = 0;
		}

		// e.g. dx 1, dy 0 gives index 5 and state 2; both zero give index 4 and -1.
		int walkState = directionMap[(dy + 1) * 3 + (dx + 1)];

		if (walkState == -1)
		{
			// Idle is 12 or 13 for the home or away side after a lob, otherwise 8 or 9.
			int nextState = (isLobbing ? (isHome ? 12 : 13) : (isHome ? 8 : 9));

			// States 10 and 11 are not interrupted
			if ((state & ~1) != 10)
			{
				setActionState(nextState);
				return;
			}
		}
		else
		{
			// Start throttling
			motion.start(32);
			setActionState(walkState);
			MatchState.midlet.requestRepaint();
			return;
		}
	}

	/**
	 * Home swings use states 16 and 20, away 17 and 21; followUpState returns each to idle state 8 or
	 * 9 once finished.
	 */
	public final void startSwing()
	{
		if (isHome)
		{
			changeState(16);
			return;
		}
		changeState(17);
	}

	public final void startAltSwing()
	{
		if (isHome)
		{
			changeState(20);
			return;
		}
		changeState(21);
	}

	/**
	 * Four sprite frames per animation state; -1 ends a one-shot animation
	 */
	public static byte[] animFrames =
	{
			28, 29, 30, 29,
			31, 32, 33, 32,
			34, 35, 36, 35,
			37, 38, 39, 38,
			40, 41, 42, 41,
			43, 44, 45, 44,
			46, 47, 48, 47,
			49, 50, 51, 50,
			1, 1, 1, 1,
			4, 4, 4, 4,
			12, 12, 12, 12,
			17, 17, 17, 17,
			0, 1, 2, 1,
			3, 4, 5, 4,
			13, 13, 13, 13,
			18, 18, 18, 18,
			6, 7, 8, -1,
			9, 10, 11, -1,
			14, 15, 16, -1,
			19, 20, 21, -1,
			22, 23, 24, -1,
			25, 26, 27, -1,
			76, 77, 78, -1,
			79, 80, 81, -1,
			52, 53, 54, -1,
			55, 56, 57, -1,
			58, 59, 60, -1,
			61, 62, 63, -1,
			64, 65, 66, -1,
			67, 68, 69, -1,
			70, 71, 72, -1,
			73, 74, 75, -1 };

	/** State each animation state moves to once it has finished **/
	public static byte[] followUpState =
	{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 8, 9, 8, 9, 8, 9, 8, 9, 8, 2, 4, 6, 0, 2, 4, 6 };

	/** Animation state per movement direction, indexed by (dy + 1) * 3 + (dx + 1); -1 when not moving **/
	private static final int[] directionMap =
	{ 7, 0, 1,
			6, -1, 2,
			5, 4, 3 };

}
