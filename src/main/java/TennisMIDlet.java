/*
 * Runs the tennis game as a MIDlet. The constructor loads the string table, opens the record
 * store, builds the MatchState engine and TennisCanvas view, restores the saved game and career,
 * and writes the game record back. startApp starts one thread running run, which steps the engine
 * in fixed slices of game time while holding the engine's lock and requests repaints after
 * releasing it. pauseApp and destroyApp stop that loop by clearing running and waiting until the
 * thread sets stopped. Saved data lives in two records whose bytes pass through the shared
 * SpriteCanvas.byteBuffer, and loading accepts a record only if its first byte equals VERSION_NUM.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/** Main MIDlet entry point: owns the game loop thread and record store. */
public final class TennisMIDlet extends MIDlet implements Runnable {
	/**
	 * Also serves as the lock that run holds while it dispatches keys and updates the game.
	 */
	public MatchState engine;

	public TennisCanvas view;

	/**
	 * Backlog in milliseconds; while it is positive, run simulates only a quarter of the elapsed
	 * time and subtracts the real time used.
	 */
	public int lagMillis = 0;

	/**
	 * When set, the loop ends and the game thread itself calls destroyApp.
	 */
	public volatile boolean exitRequested;

	/**
	 * Cleared to ask the loop to end; startApp refuses to start a second thread while it is true.
	 */
	public volatile boolean running;

	/**
	 * True until startApp starts the loop; then set by the game thread only after it has left its
	 * loop. pauseGame waits for it.
	 */
	public volatile boolean stopped = true;

	/**
	 * May be set from any thread; run consumes it once per frame after releasing the engine lock.
	 */
	private volatile boolean repaintPending;

	/**
	 * While true the loop keeps dispatching keys and repainting, but game time does not advance.
	 */
	public boolean paused;

	public boolean firstRun = true;

	private RecordStore recordStore;

	public TennisMIDlet() {
		SoundPlayer.loadGroup(0);

		GameClock.now = 1L;
		loadStrings();
		try {
			// If opening fails, recordStore stays null.
			recordStore = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
		} catch (Exception e) {
			System.err.println("***Error opening record store!");
		}
		engine = new MatchState(this);
		view = new TennisCanvas(this);

		// Order matters: the game is restored, then the career, then the game record is written so
		// that record 1 exists before any career record is appended, because addRecord hands out
		// ids in sequence.
		loadGame();
		loadCareer();
		saveGame();

	}

	public final void startApp() {
		// After a pause running is false again, so a resume starts a fresh loop thread.
		if (running)
			return;
		SpriteCanvas.initBuffer();
		running = true;
		stopped = false;
		SoundPlayer.startThread();
		engine.resume();
		new Thread(this).start();
	}

	public final void pauseApp() {
		pauseGame();
	}

	public final void destroyApp(boolean unconditional) {
		// The game is saved before the loop is stopped and the store closed; the engine's lock keeps
		// the loop from changing it meanwhile.
		synchronized (engine) {
			saveGame();
		}
		pauseGame();
		try {
			recordStore.closeRecordStore();
		} catch (Exception rse) {
			System.err.println("***Error closing record store!");
		}
		notifyDestroyed();
	}

	public final void requestRepaint() {
		repaintPending = true;
	}

	public final void openScreen(int screen) {
		if (view != null) {
			view.openScreen(screen);
		}
	}

	public final void openMenuScreen(int menuScreen) {
		view.onMenuKey(menuScreen);
	}

	private void pauseGame() {
		running = false;
		// Sleeps in 10 ms steps until run sets stopped; when reached from run through destroyApp,
		// stopped is already true, so it returns at once.
		while (stopped == false) {
			sleep(10);
		}
		SoundPlayer.stop();
		SoundPlayer.stopMusic();
		view.serviceRepaints();
	}

	public final void run() {
		// If pauseGame cleared running before this thread began, the loop is skipped and the
		// MIDlet is destroyed.
		if (running == true) {
			showView();
			// give it time to pause
			sleep(500);
		} else {
			exitRequested = true;
		}
		long anchor = System.currentTimeMillis();
		while (running && !exitRequested) {
			// give up unused time
			Thread.yield();
			synchronized (engine) {
				view.keyHandler.dispatch();
				final long now = System.currentTimeMillis();
				// abs copes with a wall clock that steps backward, and the 100 ms cap keeps a long
				// stall from being simulated in one burst.
				int delta = Math.abs((int) (now - anchor));
				anchor = now;
				delta = Math.min(delta, 100);
				// reduce the backlog by any accumulated lag
				if (lagMillis > 0) {
					// The remainder after dividing by 4 is pushed back into anchor for the next
					// frame; e.g. delta 43 moves anchor back 3, simulates 10 ms and lowers
					// lagMillis by 40.
					anchor -= (delta & 3);
					delta >>= 2;
					lagMillis -= (delta << 2);
				}
				// main game loop
				while (delta > 0 && !paused) {
					// Slices of at most 32 ms, each advancing the shared clock before update; 100
					// ms runs as 32, 32, 32 and 4.
					final int step = Math.min(32, delta);
					GameClock.now += step;
					delta -= step;
					engine.update();
				}
				// Bit 9 of the millisecond clock flips every 512 ms, so the hint blinks.
				view.showHint = (System.currentTimeMillis() & 512L) != 0;
				// On screen 5 a repaint is requested every frame.
				if (engine.screen == 5) {
					repaintPending = true;
				}
			}
			// do this outside the above synch block
			if (repaintPending) {
				if (view != null) {
					view.repaint();
				}
				repaintPending = false;
			}
		}
		running = false;
		// stopped is set before destroyApp so the wait inside its pauseGame call ends immediately.
		stopped = true;
		if (exitRequested) {
			destroyApp(true);
		}

	}

	/**
	 * Appends when the store holds fewer than id records and overwrites record id otherwise, so
	 * ids must be written in order starting from 1; failures are only logged.
	 */
	private void writeRecord(int id, int length) {
		try {
			if (recordStore.getNumRecords() < id) {
				recordStore.addRecord(SpriteCanvas.byteBuffer, 0, length);
			} else {
				recordStore.setRecord(id, SpriteCanvas.byteBuffer, 0, length);
			}
		} catch (Exception rse) {
			System.err.println("***Error saving game!");
			System.err.println(rse);
		}

	}

	/**
	 * Returns the number of bytes copied into byteBuffer, or 0 when the record is missing or
	 * reading fails; callers treat 0 as nothing saved.
	 */
	private int readRecord(int id) {
		try {
			if (recordStore.getNumRecords() < id) {
				return 0;
			} else {
				return recordStore.getRecord(id, SpriteCanvas.byteBuffer, 0);
			}
		} catch (Exception rse) {
			System.err.println("***Error loading game!");
			return 0;
		}
	}

	public final void saveGame() {
		writeRecord(GAME_RECORD_ID, engine.writeState(SpriteCanvas.byteBuffer));
	}

	public final void loadGame() {
		int size = readRecord(GAME_RECORD_ID);
		if (size == 0)
			return;
		// check version
		if ((SpriteCanvas.byteBuffer[0] & 255) != VERSION_NUM)
			return;

		// A restored game means this is not the first run, so the sound question is skipped.
		firstRun = false;

		engine.readState(SpriteCanvas.byteBuffer);

	}

	public final void saveCareer() {
		writeRecord(CAREER_RECORD_ID, engine
				.writeCareer(SpriteCanvas.byteBuffer));
	}

	public final void loadCareer() {
		int size = readRecord(CAREER_RECORD_ID);
		if (size == 0)
			return;
		// check version
		if ((SpriteCanvas.byteBuffer[0] & 255) != VERSION_NUM)
			return;
		engine.readCareer(SpriteCanvas.byteBuffer);
	}

	/**
	 * Any locale other than "en" falls back to "en"; "en" itself ends the search with null.
	 */
	private String fallbackLocale(String prev) {
		if (prev.equals("en")) {
			return null;
		}
		return "en";
	}

	private void loadStrings() {
		// get the app's locale
		String locale;
		// A Force-Locale descriptor property wins over the device locale, and "en" is used when
		// neither is present.
		if ((locale = getAppProperty("Force-Locale")) == null
				&& (locale = System.getProperty("microedition.locale")) == null) {
			locale = "en";
		}

		System.out.println("locale = " + locale);

		InputStream stream = null;
		// look for a set of strings that match the locale
		while (stream == null) {
			String filename = STRINGS_FILE_PREFIX
					+ (locale.toLowerCase()) + STRINGS_FILE_SUFFIX;
			if ((stream = getClass().getResourceAsStream(filename)) == null) {
				if ((locale = fallbackLocale(locale)) == null) {
					break;
				}
			}
		}
		// load the string table
		StringTable.load(stream);
	}

	/**
	 * Deletes and recreates the whole store; only the game record is written afterwards, so the
	 * career record returns only on the next saveCareer.
	 */
	public final void resetRecords() {
		try {
			recordStore.closeRecordStore();
			RecordStore.deleteRecordStore(RECORD_STORE_NAME);
			recordStore = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
			// save data with current settings
			saveGame();
		} catch (Exception e) {
			System.err.println("***Error opening record store!");
		}

	}

	final void showView() {
		Display.getDisplay(this).setCurrent(view);
	}

	/**
	 * An interruption or any other exception ends the wait early and is not reported.
	 */
	static final void sleep(int millis) {
		// wait milliSec then carry on or if interrupted carry on
		try {
			Thread.sleep(millis);
		} catch (Exception e) {
		}

	}

	private static final int GAME_RECORD_ID = 1;

	private static final int CAREER_RECORD_ID = 2;

	/**
	 * Compared with the first byte of each record on load; records with any other value are
	 * ignored.
	 */
	private static final int VERSION_NUM = 15;

	private static final String RECORD_STORE_NAME = "top_spin_2_data";

	private static final String STRINGS_FILE_PREFIX = "/strings_";

	private static final String STRINGS_FILE_SUFFIX = ".txt";

}
