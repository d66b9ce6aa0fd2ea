import static org.junit.Assert.*;

import org.junit.Test;

public class QuickMatchTest extends GameHarness {
	@Test
	public void quickMatchFromServeToResultWithPause() {
		start();
		toMainMenu();
		// Options: games 6 -> 2, sets 3 -> 1; back, up to Quick Match, select.
		keys(56, 56, 56, -5, 56, 52, 52, 56, 52, -7, 50, 50, 50, -5);
		MatchController m = midlet.engine.match;
		until("first serve", 5000, () -> midlet.engine.screen == 7 && m.state == 1);
		assertEquals(4, m.matchType);
		assertEquals(2, m.gamesPerSet);
		assertEquals(1, m.setsPerMatch);

		// Select tosses; a swing on the frame the toss peaks is an ace the easy CPU leaves alone.
		key(-5);
		until("top of the toss", 2000, () -> midlet.engine.balls[0].getPosZ() == 280);
		key(-5);
		until("point", 5000, () -> m.state == 12);
		assertEquals("15 - 0", midlet.engine.message.toString());
		assertEquals(30, midlet.engine.players[0].power);

		// Back pauses: game time stands still, the volume change is saved, Quit asks, No returns.
		key(-7);
		until("pause menu", 3000, () -> onMenu(1));
		long now = GameClock.now;
		TennisMIDlet.sleep(300);
		assertEquals(now, GameClock.now);
		keys(56, 52, 56, -5);
		assertTrue(onMenu(12));
		keys(-5, 50, 50);
		assertTrue(onMenu(1));
		synchronized (midlet.engine) {
			midlet.view.volume = 0;
			midlet.loadGame();
		}
		assertEquals(75, midlet.view.volume);
		key(-5);
		until("match again", 3000, () -> midlet.engine.screen == 7);
		assertEquals(1, m.pointCounts[0]);

		// Toss and swing at once, far below half the toss height: a fault; a second loses the point.
		until("next serve", 5000, () -> m.state == 1);
		key(-5);
		key(-5);
		until("fault", 1000, () -> m.state == 3);
		assertEquals("Fault!", midlet.engine.message.toString());
		assertArrayEquals(new int[] { 1, 0 }, m.pointCounts);
		until("second serve", 3000, () -> m.state == 1);
		key(-5);
		key(-5);
		until("double fault", 1000, () -> m.state == 13);
		assertEquals("15 - 15", midlet.engine.message.toString());

		// From here on the player double-faults and runs away from the CPU's serve: the CPU takes
		// both games of the only set.
		for (int t = 0, last = -1; midlet.engine.screen == 7; t += 32) {
			assertTrue("the match ends", t < 600000);
			if (m.state != last) {
				last = m.state;
				if (last == 1) {
					key(-5);
					key(-5);
				} else if (last == 6) {
					midlet.view.keyPressed(midlet.engine.players[1].posX < 550 ? 52 : 54);
				}
			}
			step(32);
		}
		assertTrue(onMenu(23));
		assertEquals("CPU\nbeat\nPlayer\n\n0-2 ", midlet.view.pageText.toString());
		key(-5);
		assertTrue(onMenu(0));

		// Quit from the pause menu, confirmed, also returns to the main menu.
		key(-5);
		until("second match", 5000, () -> midlet.engine.screen == 7);
		key(-7);
		until("pause menu again", 3000, () -> onMenu(1));
		keys(50, -5);
		assertTrue(onMenu(12));
		keys(54, -5);
		assertTrue(onMenu(0));
	}
}
