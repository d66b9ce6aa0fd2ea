/*
 * Starts at full volume, then Back on the main menu asks to quit, and Yes stops the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends GameHarness {
	@Test
	public void startsThroughSplashAndTitleToMainMenuAndQuits() {
		start();
		toMainMenu();
		assertEquals(100, midlet.view.volume);
		keys(-7);
		until("quit question", 2000, () -> onMenu(13));
		keys(54, -5);
		until("exit", 20000, () -> midlet.stopped);
	}
}
