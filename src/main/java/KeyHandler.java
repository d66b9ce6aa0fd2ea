/*
 * Buffers key events from the canvas event thread until the game loop calls dispatchKeys, which
 * hands at most one released key and then one pressed key per call to the MatchController.
 * Releases wait in an eight-entry first-in first-out queue; presses keep only the latest key.
 * Arrow codes -1 to -4 become the number-key codes 50, 56, 52 and 54 before storage.
 */
import javax.microedition.lcdui.Canvas;

/**
 * Input Handler<br>
 * Queues key events from the canvas for the game loop
 */
public final class KeyHandler
{
	/** Number of pending pressed keys **/
	public volatile int queuedKeys;

	/** Last pressed key **/
	private int[] nextKey;
	private MatchState game;

	/** Released keys waiting to be dispatched **/
	private int keyQueueSize;
	private int[] keyQueue;

	/**
	 * Init new Handler
	 */
	public KeyHandler(Canvas canvas, MatchState game)
	{
		this.queuedKeys = 0;
		this.nextKey = new int[1];
		this.keyQueueSize = 0;
		this.keyQueue = new int[8];
		this.game = game;
	}

	/**
	 * Passes the queued key events to the game
	 */
	public final void dispatchKeys()
	{

		// Track first key queued
		int releasedKey = 0;

		// Pop first released key
		{
			synchronized (this)
			{
				// The head is popped and the rest shifted down under the lock; the game callback
				// runs after the lock is released.
				if (keyQueueSize > 0)
				{
					releasedKey = keyQueue[0];
					keyQueueSize--;
					for (int idx = 0; idx < keyQueueSize; idx++)
						keyQueue[idx] = keyQueue[idx + 1];
				}
			}

			if (releasedKey != 0)
				game.onKeyUp(releasedKey);
		}

		// Pressed key
		int pressedKey = 0;

		synchronized (this)
		{
			if (this.queuedKeys > 0)
			{
				pressedKey = this.nextKey[0];
				this.queuedKeys--;
			}

		}

		if (pressedKey != 0)
			game.onKey(pressedKey);
	}

	/**
	 * Stores a pressed key
	 */
	public final synchronized void queuePress(int key)
	{
		if (key < 0)
		{
			key = mapKeyCode(key);
		}
		// Overwrites any press not yet dispatched, so only the latest press survives.
		this.nextKey[0] = key;
		this.queuedKeys = 1;
	}

	/**
	 * Queues a released key
	 */
	public final synchronized void queueRelease(int key)
	{
		// Normalize input
		key = mapKeyCode(key);

		// Releases beyond eight pending are dropped.
		if (keyQueueSize < keyQueue.length)
		{
			keyQueue[keyQueueSize++] = key;
		}
	}

	/**
	 * Maps the arrow key codes to the number keys
	 */
	public final int mapKeyCode(int key)
	{
		switch (key)
		{
		case -4:
			return Canvas.KEY_NUM6;
		case -3:
			return Canvas.KEY_NUM4;
		case -2:
			return Canvas.KEY_NUM8;
		case -1:
			return Canvas.KEY_NUM2;
		}
		return key;
	}
}
