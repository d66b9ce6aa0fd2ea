import static org.junit.Assert.*;

import org.junit.Test;

public class ExhibitionTest extends GameHarness {
	@Test
	public void choosesPlayerOpponentAndCourtThenPlaysToTheResult() {
		start();
		toMainMenu();
		keys(56, 56, 56, -5, 56, 52, 52, 56, 52, -7); // Options: games 2, sets 1
		keys(50, 50, -5); // Exhibition
		assertTrue(onMenu(8));
		MatchState g = midlet.engine;
		keys(52); // no career saved: left from the first player wraps to the last
		assertEquals(29, g.players[0].profile);
		keys(54, 56, 54, 50, 54); // first player, switch gender, next player
		assertEquals(1, g.players[0].gender);
		assertEquals(StringTable.getString(141), g.players[0].nameText.toString());
		keys(56, 56, -5); // Continue
		assertTrue(onMenu(9));
		keys(56, 54, 50, 54); // opponent to the same gender, then next: skips your player (1)
		assertEquals(1, g.players[1].gender);
		assertEquals(2, g.players[1].profile);
		keys(-7);
		assertTrue("back steps back one screen", onMenu(8));
		keys(-5, 56, 56, -5);
		assertTrue(onMenu(28));
		keys(54); // clay
		assertEquals(1, g.surface);
		keys(-5);
		until("match", 5000, () -> g.screen == 7);
		assertEquals(5, g.match.matchType);
		assertEquals(1, g.surface);
		assertArrayEquals(MatchState.profileStats[2], g.players[1].stats);
		assertArrayEquals(MatchState.profileStats[1], g.players[0].stats);
		assertEquals(StringTable.getString(142), g.players[1].nameText.toString());
		for (int t = 0; g.screen == 7; t += 100) { // lose: double faults, no returns
			assertTrue("match too long", t < 600000);
			if (g.match.state == 1 && g.match.serving) {
				keys(-5, -5);
			}
			step(100);
		}
		until("result", 3000, () -> onMenu(22));
		assertArrayEquals(new int[] { 0, 2 }, g.match.setHistory[0]); // CPU won the set 2-0
		keys(-5);
		assertTrue(onMenu(0));
	}
}
