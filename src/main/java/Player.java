/** Player sprite: state machine, animation clock, stats, slot grid. */
public final class Player extends MovingObject {
	public static final int[] actionFrames = { 24, 25, 27, 28, 29, 31 };

	/**
	 * Four entries per action, indexed actionId·4 + frameIndex; -1 ends a shorter animation.
	 */
	public static byte strokeFrames[] = { 28, 29, 30, 29, 31, 32, 33, 32, 34,
			35, 36, 35, 37, 38, 39, 38, 40, 41, 42, 41, 43, 44, 45, 44, 46,
			47, 48, 47, 49, 50, 51, 50, 1, 1, 1, 1, 4, 4, 4, 4, 12, 12, 12, 12,
			17, 17, 17, 17, 0, 1, 2, 1, 3, 4, 5, 4, 13, 13, 13, 13, 18, 18, 18,
			18, 6, 7, 8, -1, 9, 10, 11, -1, 14, 15, 16, -1, 19, 20, 21, -1, 22,
			23, 24, -1, 25, 26, 27, -1, 76, 77, 78, -1, 79, 80, 81, -1, 52, 53,
			54, -1, 55, 56, 57, -1, 58, 59, 60, -1, 61, 62, 63, -1, 64, 65, 66,
			-1, 67, 68, 69, -1, 70, 71, 72, -1, 73, 74, 75, -1 };

	// default action to do after given action is finished
	public static byte followUpAction[] = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10,
			11, 12, 13, 14, 15, 8, 9, 8, 9, 8, 9, 8, 9, 0, 2, 4, 6, 0, 2, 4, 6 };

	/**
	 * Indexed by (vy+1)·3 + (vx+1) with vx and vy in -1..1; the centre entry -1 means no movement,
	 * and e.g. vx 1, vy 0 gives index 5 and action 2.
	 */
	private static final int moveTransitions[] = { 7, 0, 1, 6, -1, 2, 5, 4, 3 };

	/**
	 * Copied from loadStats; only the fourth value affects movement here.
	 */
	public int stats[] = new int[4];

	// player speed
	public int speed;

	/**
	 * When 1, slots 2 and 3 wrap over 7 values instead of 9.
	 */
	public int gender;

	// whether player is on left or right
	public boolean mirrored;

	// set true while the player is in action 12 or 13
	public boolean isSpecialStroke;

	// player name
	public TextBuffer nameText = new TextBuffer(7);

	public int power;

	// specifies which stroke action player is doing
	public int actionId;

	// specifies which frame is currently being displayed for action
	public int frameIndex;

	public Ball ball;

	// tracks when action frame changes
	private GameClock frameClock = new GameClock();

	public Rect courtRef;

	public int profile = -1;

	/**
	 * Each slot keeps a value inside its own range: slot 0 in 0..5, slot 1 in 6..11, slots 2 and 3
	 * in 12..20 (12..18 when gender is 1), slot 4 in 21..25.
	 */
	public int[] slotPositions = { 0, 6, 12, 12, 21 }; // default positions of 5 slot positions

	public Player(boolean mirrored) {
		this.mirrored = mirrored;
		ball = null;
		if (mirrored)
			nameText.set(StringTable.getString(116));
		else
			nameText.set(StringTable.getString(117));

		// initialize physical stats
		this.loadStats(MatchState.defaultStats);

		this.randomizeSlots();
	}

	/**
	 * Draws 0..8 for each slot, then setSlot wraps the value into that slot's range.
	 */
	public final void randomizeSlots() {
		for (int i = 0; i < 5; i++) {
			setSlot(i, RandGen.getInt(9));
		}
	}

	/** Load player stats from array; the fourth entry sets the speed. */
	public final void loadStats(int[] stats) {
		for (int i = 0; i < 4; i++) {
			this.stats[i] = stats[i];
		}
		// E.g. a fourth stat of 50 gives 550 + 275 = 825, and 825 >> 5 = 25 units per move.
		speed = 550 + (this.stats[3] * 55) / 10;
		speed >>= 5;
	}

	/**
	 * Wraps value into [base, base+range) with a floored modulo; e.g. slot 0 with -1 becomes 5, and
	 * slot 4 with 27 becomes 22.
	 */
	public final void setSlot(int slot, int value) {
		int base, range;
		if (slot == 0) {
			base = 0;
			range = 6;
		} else if (slot == 1) {
			base = 6;
			range = 6;
		} else if (slot == 4) {
			base = 21;
			range = 5;
		} else {
			base = 12;
			range = 9;
			if (this.gender == 1) {
				range -= 2;
			}
		}
		// wrap the value back inside the bounds of the slot
		value -= base;
		if ((value % range) < 0) {
			value = (value % range) + range;
		} else {
			value = value % range;
		}
		value += base;
		this.slotPositions[slot] = value;
	}

	/**
	 * Each slot becomes profile × first rating × (second rating + slot index), wrapped by
	 * setSlot.
	 */
	public final void applyProfileColors() {
		this.profile %= 30;
		// update the position of the 5 available slots
		for (int i = 0; i < 5; i++) {
			this.setSlot(i, this.profile * MatchState.profileStats[this.profile][0]
					* (MatchState.profileStats[this.profile][1] + i));
		}
	}

	/**
	 * Wraps at both ends, so raising slot 0 from 5 gives 0.
	 */
	public final void nudgeSlot(int slot, boolean up) {
		if (up) // up
			setSlot(slot, this.slotPositions[slot] + 1);
		else
			// down
			setSlot(slot, this.slotPositions[slot] - 1);
	}

	public final int currentFrame() {
		return strokeFrames[(actionId << 2) + frameIndex];
	}

	/** Restart the action state machine on a new action id. */
	public final void startAction(int actionId) {
		if (actionId == 13 || actionId == 12)
			isSpecialStroke = true;
		else
			isSpecialStroke = false;
		// -1 matches no action and is below 14, so changeAction always accepts; startAction
		// therefore restarts even the current action or one of 14 or higher.
		this.actionId = -1;
		// change action
		this.changeAction(actionId);

	}

	/** Tries to change to another action id. Returns false while the current action id is 14 or higher. */
	public final boolean changeAction(int actionId) {
		// Asking for the running action keeps the current frame and timer.
		if (this.actionId == actionId) {
			return true;
		}
		// Actions 14 and up can't be replaced here; only startAction or the follow-up at the end
		// of their animation replaces them.
		if (this.actionId >= 14) {
			return false;
		}
		this.actionId = actionId;
		frameIndex = 0;
		// Frames last 200 ms for actions 12 and 13, 100 ms for the rest.
		if (this.actionId == 12 || this.actionId == 13)
			frameClock.startInterval(200);
		else
			frameClock.startInterval(100);

		// make sure player slot graphic changes
		MatchState.midlet.requestRepaint();

		return true;
	}

	/**
	 * Steps one frame per elapsed frame interval; after the fourth frame or a -1 entry it starts
	 * followUpAction[actionId], so an action whose follow-up is itself loops.
	 */
	public final void advanceFrame() {
		// play next frame in animation if we are in stroke action
		// make sure enough time has elapsed since last frame change
		if (frameClock.isDue() == false)
			return;
		// move up to next frame in animation
		frameClock.restart();
		frameIndex++;
		byte nextFrame = strokeFrames[(actionId << 2) + frameIndex];
		// if we're finished animation, execute default follow-up action
		if (frameIndex == 4 || nextFrame == -1) {
			frameIndex = 0;
			this.startAction(followUpAction[actionId]);
		}
		MatchState.midlet.requestRepaint();
	}

	/**
	 * vx and vy must each be -1, 0 or 1 to index moveTransitions; nothing happens until the
	 * movement clock is due.
	 */
	public final void moveBy(int vx, int vy) {
		// move human-controlled player around the screen
		// make sure enough time has elapsed since last movement
		if (clock.isDue() == false)
			return;
		// get the new player position
		final int oldX = this.posX;
		final int oldY = posY;
		this.posX += vx * speed;
		posY += vy * speed;
		// don't allow player to wander off the court
		clampToCourt();
		// check if the player was prohibited from
		// moving in a direction by the court boundaries
		if (oldX == this.posX)
			vx = 0;
		// An axis blocked by the court edge counts as no movement, so the animation shows only
		// real motion.
		if (oldY == posY)
			vy = 0;
		int next = moveTransitions[(vy + 1) * 3 + (vx + 1)];
		// When standing still, no new movement delay starts; the player switches to the idle
		// action for its side unless already in action 10 or 11.
		if (next == -1) {
			// player isn't moving, stop animation
			int idleAction;
			if (isSpecialStroke) {
				idleAction = mirrored ? 12 : 13;
			} else {
				idleAction = mirrored ? 8 : 9;
			}

			if ((actionId & ~1) != 10) {
				changeAction(idleAction);
				return;
			}
		} else {
			// start new delay for changing direction
			clock.startInterval(32);
			changeAction(next);
			MatchState.midlet.requestRepaint();
		}
	}

	public final void setForehand() {
		// how player hits forehand depends on current action
		switch (actionId) {
		// The forehand stroke depends on the current action; any action not listed is only logged.
		case 0:
			startAction(24);
			break;
		case 1:
		case 2:
		case 3:
			startAction(25);
			break;
		case 4:
			startAction(26);
			break;
		case 5:
		case 6:
		case 7:
			startAction(27);
			break;
		case 8:
		case 12:
			startAction(16);
			break;
		case 9:
		case 13:
			startAction(17);
			break;
		default:
			System.out.println("Unknown action " + actionId
					+ " in set_action_forehand()!");
			break;
		}
	}

	public final void setBackhand() {
		switch (actionId) {
		case 0:
			startAction(28);
			break;
		case 1:
		case 2:
		case 3:
			startAction(29);
			break;
		case 4:
			startAction(30);
			break;
		case 5:
		case 6:
		case 7:
			startAction(31);
			break;
		case 8:
		case 12:
			startAction(20);
			break;
		case 9:
		case 13:
			startAction(21);
			break;
		default:
			System.out.println("Unknown action " + actionId
					+ " in set_action_BACKHAND()!");
			break;
		}
	}

}
