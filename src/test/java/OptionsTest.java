/*
 * Drives the options, reset and help menus by key codes on a freshly started MIDlet. The first
 * test changes four options, restarts, and reads them back from the menu labels and from the next
 * match. The second makes a career, declines and then confirms Reset, and checks that the career
 * stays erased over a restart. The third pages through three help topics.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class OptionsTest extends GameHarness {
	@Test
	public void optionsAreSavedOnEveryKeyAndKeptAfterARestart() {
		start();
		toMainMenu();
		keys(56, 56, 56, -5);
		assertTrue(onMenu(3));
		keys(52, 56, 54, 56, 52, 56, 54); // volume 75, games 8, sets 1, Medium
		// restart skips destroyApp, so the values can only survive if each key press stored them.
		restart();
		toMainMenu();
		keys(56, 56, 56, -5);
		MenuController m = midlet.engine.menu;
		assertEquals("Volume 75%", m.getLabel(2));
		assertEquals("Games: 8", m.getLabel(3));
		assertEquals("Sets: 1", m.getLabel(4));
		assertEquals(StringTable.getString(101), m.getLabel(5));
		keys(-7, 50, 50, 50, -5); // Quick Match
		until("match", 5000, () -> midlet.engine.screen == 7);
		assertEquals(8, midlet.engine.match.gamesPerSet);
		assertEquals(1, midlet.engine.match.setsPerMatch);
		assertEquals(1, midlet.engine.match.difficulty);
	}

	@Test
	public void resetAsksThenErasesTheCareerSoContinueIsGone() {
		start();
		toMainMenu();
		keys(56, 56, -5, -5, 56, -5); // New Career, name "A"
		until("appearance", 2000, () -> onMenu(5));
		keys(56, 56, 56, 56, -5, 52, -5, 54, -5); // Done, then leave the career
		until("main menu", 2000, () -> onMenu(0));
		assertTrue(midlet.engine.loaded);
		keys(56, 56, -5, 56, 56, 56, 56, -5); // Options, Reset
		assertTrue(onMenu(38));
		keys(-5); // No
		assertTrue(onMenu(3) && midlet.engine.loaded);
		keys(-5, 54, -5); // Reset, Yes
		assertTrue(onMenu(3));
		assertFalse(midlet.engine.loaded);
		restart();
		toMainMenu();
		assertFalse(midlet.engine.loaded);
		assertEquals(6, midlet.engine.menu.itemCount);
	}

	@Test
	public void helpTopicsPageOnWithSelectAndBackWithBack() {
		start();
		toMainMenu();
		keys(56, 56, 56, 56, -5, -5); // Help, About
		WrappedText page = midlet.view.pageText;
		assertTrue(onMenu(30) && page.toString().endsWith("Version 1.0.0"));
		untilDrawn(page);
		// About fits one page, so Select leaves it; Controls must be drawn before Select turns to
		// its second page.
		keys(-5, 56, -5); // one page: back to the topics; Controls
		untilDrawn(page);
		key(-5); // its second page
		assertTrue(onMenu(32) && page.pageCount == 1);
		keys(-7);
		// Back on a later page turns back one page rather than leaving the topic.
		assertTrue(onMenu(32) && page.pageCount == 0);
		keys(-7, 56, 56, -5); // topics, Credits
		assertTrue(onMenu(33) && page.align == WrappedText.ALIGN_CENTER);
		untilDrawn(page);
		key(-5);
		untilDrawn(page);
		key(-5);
		assertTrue(onMenu(2));
	}
}
