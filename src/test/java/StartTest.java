import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends GameHarness {
	@Test
	public void startsThroughSplashAndTitleToMainMenuAndQuits() {
		start();
		toMainMenu();
		assertEquals(100, midlet.view.frameDelay);
		// the host hides and shows the canvas: the loop stops and starts again on the same screen
		midlet.view.hideNotify();
		assertTrue(midlet.stopped);
		midlet.view.showNotify();
		assertTrue(midlet.running);
		until("main menu again", 2000, () -> onMenu(0) && !midlet.stopped);
		keys(-7);
		until("quit question", 2000, () -> onMenu(13));
		keys(54, -5);
		until("exit", 20000, () -> midlet.stopped);
	}
}
