import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules the jobs rest on that need the running MIDlet (LCDUI, records, the engine's lock). */
public class EngineRulesTest extends GameHarness {
	@BeforeClass
	public static void startInFrench() {
		System.setProperty("microedition.locale", "fr-FR"); // no strings_fr-fr.txt: "en" must be used
		start();
		toMainMenu();
	}

	@Test
	public void stringsFallBackToEnglishAndResourcesReadWhole() throws Exception {
		assertEquals("Quick Match", StringTable.getString(1));
		synchronized (midlet.engine) {
			for (String name : new String[] { "title.zim", "strings_en.txt" }) { // 31 and 2830 bytes
				assertArrayEquals(name, Files.readAllBytes(Paths.get("src/main/resources", name)),
						DataUtil.readResource("/" + name));
			}
		}
	}

	@Test
	public void keysMapToNumberKeysAndFire() {
		Canvas c = new Canvas() { // FIRE for every key below 100, so the fixed codes must bypass it
			protected void paint(Graphics g) {}

			public int getGameAction(int key) {
				return key >= 100 ? key - 100 : FIRE;
			}
		};
		KeyInput in = new KeyInput(c, null);
		int[][] map = { { -7, -7 }, { -6, -6 }, { -1, 50 }, { -2, 56 }, { -3, 52 }, { -4, 54 }, { 53, -5 },
				{ 100 + Canvas.UP, 50 }, { 100 + Canvas.LEFT, 52 }, { 100 + Canvas.RIGHT, 54 },
				{ 100 + Canvas.DOWN, 56 }, { 100 + Canvas.GAME_A, 109 } };
		for (int[] m : map) {
			assertEquals("key " + m[0], m[1], in.mapKey(m[0]));
		}
	}

	@Test
	public void keyQueuesAreFifoAndDropWhenFull() {
		key(-5); // quick match: key releases reach the engine only in a match
		until("match", 20000, () -> midlet.engine.screen == 7);
		synchronized (midlet.engine) {
			MatchController m = midlet.engine.match;
			KeyInput in = new KeyInput(midlet.view, midlet.engine);
			m.inputMask = 0;
			// a direction press replaces the held direction, and a release clears its own key's
			in.queuePress(-3); // left: 4
			for (int i = 0; i < 7; i++) {
				in.queuePress(-1); // up: 8
			}
			in.queuePress(-4); // right: dropped, the press queue is full
			for (int i = 0; i < 9; i++) {
				in.queueRelease(-1); // the ninth is dropped
			}
			in.dispatch(); // a release, then a press
			assertEquals(4, m.inputMask);
			for (int i = 0; i < 7; i++) {
				in.dispatch();
			}
			assertEquals(8, m.inputMask);
			in.dispatch(); // the dropped release would clear it, the dropped press would make it 1
			assertEquals(8, m.inputMask);
			in.queuePress(-3);
			in.queuePress(-1);
			in.dispatch();
			in.dispatch();
			in.queueRelease(-3); // left let go after up replaced it: up stays
			in.dispatch();
			assertEquals(8, m.inputMask);
		}
	}

	@Test
	public void careerAndSettingsSurviveARestartAndOtherVersionsAreIgnored() throws Exception {
		MatchState e = midlet.engine;
		byte[] career = new byte[200];
		int careerLength;
		synchronized (e) {
			Player p = e.players[0];
			p.nameText.set("Zoe");
			p.gender = 1;
			p.randomizeSlots(); // slot values in the ranges of side 1
			p.loadStats(new int[] { 60, 70, 80, 200 });
			e.applyEquipment(3); // a reward: +3 to three stats
			e.careerPos = 7;
			e.heldOpponent = -1;
			e.prize = 70000;
			e.drillOpen[2] = true;
			e.match.matchType = 6;
			e.match.bracketRound = 2;
			e.match.bracketLength = 3;
			e.match.bracket[2] = 5;
			e.lossStreak = 300;
			e.highestUnlocked[1] = 15;
			e.match.gamesPerSet = 8;
			midlet.saveGame();
			midlet.saveCareer();
			careerLength = e.writeCareer(career);
		}
		restart();
		e = midlet.engine;
		synchronized (e) {
			Player p = e.players[0];
			assertEquals("Zoe", p.nameText.toString());
			assertEquals(1, e.players[1].gender);
			assertEquals(-1, e.heldOpponent);
			assertEquals(5, e.match.bracket[2]);
			assertArrayEquals(new int[] { 63, 73, 83, 200 }, p.stats);
			byte[] again = new byte[200];
			e.match.matchType = 6; // as Continue sets it mid-tournament
			assertEquals(careerLength, e.writeCareer(again));
			assertArrayEquals(career, again);
			assertEquals(300, e.lossStreak);
			assertEquals(15, e.highestUnlocked[1]);
			assertEquals(8, e.match.gamesPerSet);

			RecordStore rs = RecordStore.openRecordStore("top_spin_2_data", false);
			for (int id = 1; id <= 2; id++) {
				byte[] r = rs.getRecord(id);
				r[0] = 14;
				rs.setRecord(id, r, 0, r.length);
			}
			p.nameText.set("x");
			e.lossStreak = 0;
			midlet.loadGame();
			midlet.loadCareer();
			assertEquals("x", p.nameText.toString());
			assertEquals(0, e.lossStreak);
		}
		toMainMenu();
	}

	@Test
	public void wrappedTextWrapsIntoBoundsAndPagesBothWays() {
		final List<String> lines = new ArrayList<String>();
		Graphics g = new Graphics() { // records the lines drawn
			Font font;

			public void setFont(Font f) {
				font = f;
			}

			public Font getFont() {
				return font;
			}

			public void setColor(int rgb) {}

			public void setClip(int x, int y, int w, int h) {}

			public void drawString(String s, int x, int y, int anchor) {
				lines.add(s);
			}
		};
		String text = "one two three four five six seven|eight nine ten eleven";
		synchronized (midlet.engine) {
			Graphics saved = SpriteCanvas.currentGraphics;
			SpriteCanvas.currentGraphics = g;
			try {
				WrappedText t = new WrappedText(0);
				t.setBounds(10, 20, 60, 50); // three 14-pixel lines fit
				t.set(text);
				List<List<String>> pages = new ArrayList<List<String>>();
				do {
					lines.clear();
					t.draw();
					pages.add(new ArrayList<String>(lines));
					assertTrue(lines.size() <= 3);
				} while (t.nextPage());
				List<String> all = new ArrayList<String>();
				for (List<String> page : pages) {
					all.addAll(page);
				}
				assertEquals(text.replace('|', ' '), String.join(" ", all));
				assertTrue(all.stream().anyMatch(l -> l.endsWith("seven"))); // '|' ends a line
				for (String line : all) {
					assertTrue(line, SpriteCanvas.plainFont.stringWidth(line) <= 60);
				}
				assertTrue(pages.size() >= 2);
				for (int i = pages.size() - 2; i >= 0; i--) {
					assertTrue(t.prevPage());
					lines.clear();
					t.draw();
					assertEquals(pages.get(i), lines);
				}
				assertFalse(t.prevPage());

				t.set(String.join("|", Collections.nCopies(70, "x"))); // 24 pages
				int turned = 0;
				t.draw();
				while (t.nextPage()) {
					turned++;
					t.draw();
				}
				assertEquals(23, turned);
				while (t.prevPage()) {
					turned--;
				}
				assertEquals(0, turned);
			} finally {
				SpriteCanvas.currentGraphics = saved;
			}
		}
	}

	@Test
	public void bufferImageEndingOnTheClipsRightEdgeKeepsItsWidth() throws Exception {
		synchronized (paintLock) {
			synchronized (midlet.engine) {
				SpriteCanvas.loadCachedImage(1, "/menu_male.png", null);
				int w = SpriteCanvas.imageWidths[1];
				assertTrue(w < 176);
				SpriteCanvas.bufferGraphics.setClip(0, 0, 176, 208);
				SpriteCanvas.setTarget(SpriteCanvas.bufferGraphics); // clears slot 1's name
				SpriteCanvas.bufferGraphics.setColor(0x010203);
				SpriteCanvas.bufferGraphics.fillRect(w, 0, 1, 1);
				SpriteCanvas.clipRect.setBounds(0, 0, w + 1, SpriteCanvas.imageHeights[1]);
				SpriteCanvas.loadImageAt(1, "/menu_male.png", 0, 0);
				// one pixel wider than the image would draw the next row's first pixel there
				int[] argb = new int[1];
				java.lang.reflect.Field images = SpriteCanvas.class.getDeclaredField("images");
				images.setAccessible(true);
				((Image[]) images.get(null))[1].getRGB(argb, 0, 1, w, 0, 1, 1);
				assertEquals(0x010203, argb[0] & 0xffffff);
			}
		}
	}

	@Test
	public void playerSlotsActionsAndMoves() {
		synchronized (midlet.engine) {
			Player p = new Player(true);
			p.setSlot(0, -1);
			p.setSlot(1, 12);
			p.setSlot(4, 27);
			p.setSlot(3, 19);
			p.gender = 1;
			p.setSlot(2, 19);
			assertArrayEquals(new int[] { 5, 6, 12, 19, 22 }, p.slotPositions);

			p.startAction(25); // three frames then its follow-up, action 2
			assertFalse(p.changeAction(3)); // actions 14 and up are not interrupted
			for (int i = 0; i < 3; i++) {
				assertEquals(25, p.actionId);
				GameClock.now += 100;
				p.advanceFrame();
			}
			assertEquals(2, p.actionId);
			assertTrue(p.changeAction(3));
			p.startAction(12); // frames of 200 ms, four of them, then itself again
			for (int i = 0; i < 8; i++) {
				GameClock.now += 100;
				p.advanceFrame();
				assertEquals((i + 1) / 2 % 4, p.frameIndex);
			}
			assertEquals(12, p.actionId);

			p.startAction(0);
			p.court = new Rect(0, 0, 100, 100);
			p.setPosition(90, 50, 0);
			p.moveBy(1, 0);
			assertEquals(99, p.posX);
			assertEquals(2, p.actionId);
			p.moveBy(-1, 0); // within 32 ms: ignored
			assertEquals(99, p.posX);
			GameClock.now += 32;
			p.moveBy(1, 0); // blocked by the edge: stands, mirrored side idles in 8
			assertEquals(8, p.actionId);
			p.posY = 10;
			p.moveBy(-1, -1);
			assertEquals(99 - p.speed, p.posX);
			assertEquals(0, p.posY);
			assertEquals(7, p.actionId);
		}
	}
}
