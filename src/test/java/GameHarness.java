import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.EventDispatcher;

/**
 * Starts the real MIDlet in MicroEmulator's headless device and plays it by key codes. The MIDlet's
 * own loop runs in real time; step() adds game time under the engine's lock, as the loop does.
 */
class GameHarness {
	static TennisMIDlet midlet;

	/**
	 * The lock that the emulator's event thread holds while it takes a paint off its queue and
	 * draws it. It drops the pending paint under this lock alone, so a repaint on another thread
	 * can find it gone in the middle of merging into it; step holds the lock for each frame.
	 */
	static Object paintLock;

	static TennisMIDlet start() {
		Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad",
				"target/tennis.jad", "TennisMIDlet" });
		return awaitNew(null);
	}

	/** Waits until the emulator runs a TennisMIDlet other than old with its Display, and takes it. */
	private static TennisMIDlet awaitNew(TennisMIDlet old) {
		for (int i = 0; !(MIDletBridge.getCurrentMIDlet() instanceof TennisMIDlet)
				|| MIDletBridge.getCurrentMIDlet() == old
				|| MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess() == null; i++) {
			if (i > 200) {
				throw new AssertionError("the MIDlet did not start");
			}
			TennisMIDlet.sleep(50);
		}
		midlet = (TennisMIDlet) MIDletBridge.getCurrentMIDlet();
		try {
			Field dispatcher = Display.class.getDeclaredField("eventDispatcher");
			Field lock = EventDispatcher.class.getDeclaredField("serviceRepaintsLock");
			dispatcher.setAccessible(true);
			lock.setAccessible(true);
			// The MIDlet's own Display: Display.getDisplay here could make a second one.
			paintLock = lock.get(dispatcher.get(MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getDisplay()));
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		TennisMIDlet.sleep(1000);
		return midlet;
	}

	/**
	 * Presses a key for a frame of play, then releases it (MIDP codes: 50 up, 56 down, 52 left,
	 * 54 right, -5 select, -7 back). The release waits for the frame, so the game sees the press
	 * even when its own loop dispatched it.
	 */
	static void key(int code) {
		midlet.view.keyPressed(code);
		step(32);
		midlet.view.keyReleased(code);
		step(32);
	}

	/**
	 * Releases key held and presses key want (0 for none) at one instant: the game's own loop
	 * dispatches under the engine's lock, so it takes both or neither, never the press alone.
	 */
	static void change(int held, int want) {
		synchronized (midlet.engine) {
			if (held != 0) {
				midlet.view.keyReleased(held);
			}
			if (want != 0) {
				midlet.view.keyPressed(want);
			}
		}
	}

	static void keys(int... codes) {
		for (int code : codes) {
			key(code);
		}
	}

	/** Advances the game by ms of game time, dispatching keys first. */
	static void step(int ms) {
		for (; ms > 0; ms -= 32) {
			synchronized (paintLock) {
				synchronized (midlet.engine) {
					midlet.view.keyHandler.dispatch();
					GameClock.now += 32;
					midlet.engine.update();
				}
			}
			TennisMIDlet.sleep(2);
		}
	}

	/** Steps until the condition holds, failing after maxMs of game time. */
	static void until(String what, int maxMs, BooleanSupplier condition) {
		for (int t = 0; !condition.getAsBoolean(); t += 32) {
			if (t > maxMs) {
				throw new AssertionError("timed out waiting for " + what);
			}
			step(32);
		}
	}

	/**
	 * Steps until the text's page has been drawn: only drawing finds where a page ends, and the
	 * emulator paints on its own thread, so a page must be drawn before a key turns it.
	 */
	static void untilDrawn(WrappedText page) {
		until("the page drawn", 10000, () -> {
			try {
				Field done = WrappedText.class.getDeclaredField("layoutDone");
				done.setAccessible(true);
				return done.getBoolean(page);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		});
	}

	/**
	 * Switches the phone off and on: stops the MIDlet's loop without destroyApp (nothing is saved
	 * on the way out) and starts a new MIDlet on the same emulator, so on the same in-memory record
	 * store. Static fields are kept (same class loader).
	 */
	static TennisMIDlet restart() {
		TennisMIDlet old = midlet;
		old.pauseApp();
		((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		return awaitNew(old);
	}

	static boolean onMenu(int menu) {
		return midlet.engine.screen == 8 && midlet.engine.menu.screenId == menu;
	}

	/** From a fresh start to the main menu: splash, sound question (Yes), title. */
	static void toMainMenu() {
		until("sound question or title", 20000, () -> onMenu(7) || midlet.engine.screen == 5);
		if (onMenu(7)) {
			keys(54, -5);
		}
		until("title", 5000, () -> midlet.engine.screen == 5);
		key(-5);
		until("main menu", 5000, () -> onMenu(0));
	}
}
