/*
 * Buffers key events arriving on the LCDUI thread in two FIFO queues of eight entries each,
 * mapping every code when it is queued. The game loop calls dispatch while holding the engine
 * lock; each call delivers at most one release and then at most one press to MatchState. Events
 * that arrive while a queue is full are dropped.
 */
import javax.microedition.lcdui.Canvas;

/** Queues key events from the LCDUI thread and forwards them to the game engine on the game thread. */
public final class KeyInput {
	private MatchState engine;

	private Canvas canvas;

	public volatile int pressCount = 0;

	private int[] pressQueue = new int[8];

	private int releaseCount = 0;

	private int[] releaseQueue = new int[8];

	public KeyInput(Canvas canvas, MatchState engine) {
		this.engine = engine;
		this.canvas = canvas;
	}

	/**
	 * A code of 0 means nothing was queued, so a key that maps to 0 is never delivered; the engine
	 * is called outside this object's lock.
	 */
	public final void dispatch() {
		int code = 0;
		// pull out a queued release event (FIFO) and forward to engine
		synchronized (this) {
			if (releaseCount > 0) {
				code = releaseQueue[0];
				releaseCount--;
				// Removing from the head shifts the rest down by one place.
				for (int j = 0; j < releaseCount; j++) {
					releaseQueue[j] = releaseQueue[j + 1];
				}
			}
		}
		if (code != 0) {
			engine.onKeyUp(code);
		}
		// same for press
		code = 0;
		synchronized (this) {
			if (pressCount > 0) {
				code = pressQueue[0];
				pressCount--;
				for (int j = 0; j < pressCount; j++) {
					pressQueue[j] = pressQueue[j + 1];
				}
			}
		}
		if (code != 0) {
			engine.onKey(code);
		}
	}

	public final synchronized void queuePress(int key) {
		key = mapKey(key);
		if (pressCount < pressQueue.length) {
			pressQueue[pressCount++] = key;
		}
	}

	public final synchronized void queueRelease(int key) {
		key = mapKey(key);
		if (releaseCount < releaseQueue.length) {
			releaseQueue[releaseCount++] = key;
		}
	}

	/**
	 * Map a raw platform key code to one of the engine's logical key codes:
	 * directions become the number keys 2/4/6/8 and fire becomes -5.
	 */
	public final int mapKey(int key) {
		switch (key) {
		case -7:
		case -6:
			return key;
		case -4:
			return Canvas.KEY_NUM6;
		case -3:
			return Canvas.KEY_NUM4;
		case -2:
			return Canvas.KEY_NUM8;
		case -1:
			return Canvas.KEY_NUM2;
		default:
			switch (canvas.getGameAction(key)) {
			case Canvas.UP:
				return Canvas.KEY_NUM2;
			case Canvas.LEFT:
				return Canvas.KEY_NUM4;
			case Canvas.RIGHT:
				return Canvas.KEY_NUM6;
			case Canvas.DOWN:
				return Canvas.KEY_NUM8;
			case Canvas.FIRE:
				return -5;
			default:
				return key;
			}
		}
	}

	/**
	 * Drops every pending event; the stored codes stay in place but can no longer be reached.
	 */
	public final void clear() {
		pressCount = releaseCount = 0;
	}
}
