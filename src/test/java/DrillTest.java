import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import org.junit.Test;

/** The four training drills, each from a new career's hub (M10 -> Train M4 -> M14..M17) to M18. */
public class DrillTest extends GameHarness {
	static final int[] CELL_KEYS = { 49, 50, 51, 52, 0, 54, 55, 56, 57 };
	static int held;

	/** New career, Train, the drill on row `row` of M4 and its instructions; returns at the drill's start. */
	static MatchState toDrill(int row) {
		if (midlet == null) {
			start();
			toMainMenu();
		} else {
			key(-7); // from the hub: quit, leave the career
			choose(11, 1);
		}
		choose(0, 2);
		if (onMenu(25)) {
			choose(25, 1);
		}
		keys(-5, 56, -5);
		choose(5, 4);
		until("hub", 3000, () -> onMenu(10));
		choose(10, 1);
		choose(4, row);
		until("instructions", 3000, () -> onMenu(14 + row));
		key(-5);
		MatchState g = midlet.engine;
		until("drill", 5000, () -> g.screen == 7 && g.match.state < 14);
		assertEquals(row, g.match.matchType);
		return g;
	}

	/** Moves the cursor of menu to entry i (down, or right on a row of options) and selects it. */
	static void choose(int menu, int i) {
		ScreenState s = midlet.engine.menu.screenStates[menu];
		boolean across = MenuController.menuTable[menu][0] != 0;
		while ((across ? s.col : s.row) != i) {
			key(across ? 54 : 56);
		}
		key(-5);
	}

	/** Holds the direction key that moves or aims toward cell (4 = none). */
	static void hold(int cell) {
		if (CELL_KEYS[cell] != held) {
			change(held, CELL_KEYS[cell]);
			held = CELL_KEYS[cell];
		}
	}

	static int sign(int v) {
		return Math.abs(v) < 60 ? 0 : v > 0 ? 1 : -1;
	}

	/** Plays a ball drill until done: runs to where ball 0 passes between its bounces; meeting it, aims
	 * at the ringed box (accuracy drill), beside it for the first `misses` shots. */
	static void chase(MatchState g, int misses, BooleanSupplier done) {
		Player p = g.players[0];
		while (!done.getAsBoolean()) {
			Ball b = g.balls[0];
			if (p.ball != null) {
				int t = g.match.matchType == 1 ? g.match.targetSlot : 4;
				hold(g.match.pointCounts[0] + g.match.pointCounts[1] < misses ? (t + 1) % 9 : t);
			} else {
				int ty = Math.min((b.predictedY[0] + b.predictedY[1]) / 2, 2450), dy = b.predictedY[1] - b.predictedY[0];
				int tx = b.predictedX[0] + (dy == 0 ? 0 : (b.predictedX[1] - b.predictedX[0]) * (ty - b.predictedY[0]) / dy);
				hold((sign(ty - p.posY) + 1) * 3 + sign(tx - p.posX) + 1);
			}
			step(32);
		}
		hold(4);
	}

	/** Drill end: the stat grew by the clamped result, record 2 holds it, M18, select goes on to the hub. */
	static void assertTrained(MatchState g, int stat, int before, int result) {
		assertEquals(Math.max(2, Math.min(10, result)), g.match.setsWon[0]);
		until("result screen", 5000, () -> onMenu(18));
		assertEquals(before + g.match.setsWon[0], g.players[0].stats[stat]);
		synchronized (g) {
			g.players[0].stats[stat] = 0;
			midlet.loadCareer();
		}
		assertEquals(before + g.match.setsWon[0], g.players[0].stats[stat]);
		key(-5);
		until("hub", 3000, () -> onMenu(10));
		assertFalse(g.drillOpen[stat]);
	}

	@Test
	public void serveDrillScoresAcesAgainstFaultsAndClampsTheMarginToTwo() {
		MatchState g = toDrill(0);
		for (int serve = 0; g.match.state != 99; serve++) {
			until("serve", 8000, () -> g.match.state == 1 || g.match.state == 99);
			if (g.match.state == 1) {
				key(-5);
				int height = serve < 6 ? 160 : 280; // six swings too early (faults), then at the top (aces)
				until("toss", 3000, () -> g.balls[0].getPosZ() >= height);
				key(52);
				until("point", 8000, () -> g.match.state >= 12);
			}
		}
		assertArrayEquals(new int[] { 4, 6 }, g.match.pointCounts);
		assertTrained(g, 0, 49, 4 - 6);
	}

	@Test
	public void accuracyDrillScoresReturnsIntoTheRingedBox() {
		MatchState g = toDrill(1);
		chase(g, 1, () -> g.match.state == 13);
		assertEquals(StringTable.getString(32), g.message.toString());
		chase(g, 1, () -> g.match.state == 99);
		assertTrue(g.match.pointCounts[0] >= 8);
		assertTrained(g, 1, 49, g.match.pointCounts[0]);
	}

	@Test
	public void powerDrillScoresMachineBallsReachedAndHit() {
		MatchState g = toDrill(2);
		chase(g, 0, () -> g.match.state == 99);
		assertTrue(g.match.pointCounts[0] >= 8);
		assertTrained(g, 2, 59, g.match.pointCounts[0]);
	}

	@Test
	public void speedDrillScoresMachineBallsReachedBeforeTheSecondBounce() {
		MatchState g = toDrill(3);
		chase(g, 0, () -> g.match.state == 99);
		assertTrue(g.match.pointCounts[0] >= 8);
		assertTrained(g, 3, 59, g.match.pointCounts[0]);
	}
}
