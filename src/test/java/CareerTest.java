import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class CareerTest extends GameHarness {
	/** New Career with nothing saved: name entry (empty Done refused), appearance, Done -> hub. */
	@Test
	public void newCareerGoesFromNameAndLookToTheHub() {
		start();
		toMainMenu();
		keys(56, 56, -5);
		until("name entry", 2000, () -> onMenu(6));
		keys(56, -5, 50);
		assertTrue("an empty name is refused", onMenu(6));
		// A, then 3 3 and 6 6 6 to n, then 1 1 and 4 4 4 back to a: "Ana"; # A and -8 / x and -7 delete
		keys(-5, 51, 51, 54, 54, 54, -5, 49, 49, 52, 52, 52, -5, 35, -5, -8, 35, 52, 52, -5, -7);
		assertEquals("Ana", midlet.engine.menu.entryBuffer.toString());
		keys(56, -5);
		until("appearance", 2000, () -> onMenu(5));
		Player p = midlet.engine.players[0];
		int slot = p.gender;
		key(54);
		assertEquals(1 - slot, p.gender);
		short figure = SpriteCanvas.pixelData[3][500];
		keys(56, 56, 54, 54, 56, 54);
		assertEquals(2, midlet.engine.menu.selectedIndex);
		assertNotEquals("the menu figure takes the new Top colour", figure, SpriteCanvas.pixelData[3][500]);
		keys(56, -5);
		until("career hub", 2000, () -> onMenu(10));
		assertEquals("Ana", p.nameText.toString());
		assertArrayEquals(new int[] { 49, 49, 59, 59 }, p.stats);
		assertEquals(0, midlet.engine.tier);
		assertEquals(0, midlet.engine.prize);
		assertTrue(midlet.engine.loaded);
		synchronized (midlet.engine) {
			p.nameText.set("x");
			midlet.loadCareer();
		}
		assertEquals("record 2 holds the new career", "Ana", p.nameText.toString());
	}

	/** From the main menu: New Career, name "A", Done on the look screen, to the hub. */
	private static void newCareer() {
		keys(56, 56, -5);
		until("name entry", 2000, () -> onMenu(6));
		keys(-5, 56, -5);
		until("appearance", 2000, () -> onMenu(5));
		keys(50, -5);
		until("career hub", 2000, () -> onMenu(10));
	}

	private static void quitAndRestart() {
		keys(-7);
		until("quit question", 2000, () -> onMenu(13));
		keys(54, -5);
		until("exit", 5000, () -> MIDletBridge.getCurrentMIDlet() != midlet);
		restart();
		toMainMenu();
	}

	/** Hub Quit saves; a second New Career cancelled on the empty name keeps it; Continue after a restart. */
	@Test
	public void careerIsSavedAndContinuedAfterARestart() {
		start();
		toMainMenu();
		newCareer();
		Player p = midlet.engine.players[0];
		int slot = p.gender;
		int[] look = p.slotPositions.clone();
		keys(52, -5);
		until("leave question", 2000, () -> onMenu(11));
		keys(54, -5);
		until("main menu", 2000, () -> onMenu(0));
		keys(-5);
		until("overwrite warning", 2000, () -> onMenu(25));
		keys(54, -5);
		until("name entry", 2000, () -> onMenu(6));
		keys(54, -5, 56, -5);
		until("appearance", 2000, () -> onMenu(5));
		keys(56, -5, 56, -5, -7); // from Done down to gender (switch), Random, back
		until("name entry again", 2000, () -> onMenu(6));
		keys(-7, -7);
		until("main menu", 2000, () -> onMenu(0));
		assertEquals("A", p.nameText.toString());
		assertEquals(slot, p.gender);
		assertArrayEquals(look, p.slotPositions);
		quitAndRestart();
		assertTrue("Continue is offered", midlet.engine.loaded);
		keys(56, 56, 56, -5);
		until("career hub", 2000, () -> onMenu(10));
		p = midlet.engine.players[0];
		assertEquals("A", p.nameText.toString());
		assertEquals(slot, p.gender);
		assertArrayEquals(look, p.slotPositions);
		assertArrayEquals(new int[] { 49, 49, 59, 59 }, p.stats);
	}

	/** Continue after a restart in the middle of a tournament opens its bracket at the saved round. */
	@Test
	public void continueResumesATournamentBracketMidEvent() {
		start();
		toMainMenu();
		newCareer();
		synchronized (midlet.engine) {
			midlet.engine.careerPos = 7; // the first tournament (op 2), four players
			midlet.engine.runScript();
		}
		until("bracket", 2000, () -> onMenu(26));
		key(-5);
		until("first round", 5000, () -> midlet.engine.screen == 7);
		MatchController m = midlet.engine.match;
		synchronized (midlet.engine) {
			m.setsWon[0] = 1;
			m.state = 99; // the round is won, as the match's end leaves it
		}
		until("bracket after a won round", 5000, () -> onMenu(26));
		assertEquals(1, m.bracketRound);
		int[] path = Arrays.copyOf(m.bracket, 5);
		keys(-7);
		until("leave question", 2000, () -> onMenu(11));
		keys(54, -5);
		until("main menu", 2000, () -> onMenu(0));
		quitAndRestart();
		keys(56, 56, 56, -5);
		until("bracket", 2000, () -> onMenu(26));
		m = midlet.engine.match;
		assertEquals(1, m.bracketRound);
		// the first round and the player's place in the final (the other semi-final is drawn again)
		assertArrayEquals(path, Arrays.copyOf(m.bracket, 5));
	}
}
