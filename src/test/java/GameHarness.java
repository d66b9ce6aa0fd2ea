import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless device and plays it by key codes. The MIDlet's
 * own loop runs in real time; step() adds game time under the engine's lock, as the loop does.
 */
class GameHarness {
	static TennisMIDlet midlet;

	static TennisMIDlet start() {
		Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad",
				"target/tennis.jad", "TennisMIDlet" });
		return awaitNew(null);
	}

	/** Waits until the emulator runs a TennisMIDlet other than old, and takes it. */
	private static TennisMIDlet awaitNew(TennisMIDlet old) {
		for (int i = 0; !(MIDletBridge.getCurrentMIDlet() instanceof TennisMIDlet)
				|| MIDletBridge.getCurrentMIDlet() == old; i++) {
			if (i > 200) {
				throw new AssertionError("the MIDlet did not start");
			}
			TennisMIDlet.sleep(50);
		}
		midlet = (TennisMIDlet) MIDletBridge.getCurrentMIDlet();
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

	static void keys(int... codes) {
		for (int code : codes) {
			key(code);
		}
	}

	/** Advances the game by ms of game time, dispatching keys first. */
	static void step(int ms) {
		for (; ms > 0; ms -= 32) {
			synchronized (midlet.engine) {
				midlet.view.keyHandler.dispatch();
				GameClock.now += 32;
				midlet.engine.update();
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
		return midlet.engine.screen == 8 && midlet.engine.canvas.screenId == menu;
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
