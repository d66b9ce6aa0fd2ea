import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The career script (MatchState.careerScript, runScript): challenges, tournaments, rewards, tiers, gates. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerScriptTest extends GameHarness {
	@BeforeClass
	public static void toMenu() {
		start();
		toMainMenu();
	}

	/** Plays the match by keys: serves at the top of the toss, runs to each ball, aims short and away. */
	static void playMatch() {
		MatchState g = midlet.engine;
		Player p = g.players[0];
		Point v = new Point();
		for (int t = 0, held = 0; g.screen == 6 || g.screen == 7; t += 32, step(32)) {
			assertTrue("the match ends", t < 900000);
			if (g.match.state == 1 && g.match.serving) {
				key(-5);
				until("top of the toss", 3000, () -> g.balls[0].getPosZ() == 280 || g.balls[0].getVelZ() < 0);
				key(-5);
			}
			int want = 0;
			for (int i = 0; i < g.ballCount; i++) {
				Ball b = g.balls[i];
				b.readVelocity(v);
				int y = Math.min(2499, (b.predictedY[0] + b.predictedY[1]) / 2);
				if (!b.judged && v.y > 0 && b.getPosY() < p.posY) {
					int dx = Integer.signum((b.getPosX() + v.x * (y - b.getPosY()) / v.y - p.posX) / 40);
					want = new int[] { 49, 50, 51, 52, 0, 54, 55, 56, 57 }[Integer.signum((y - p.posY) / 40) * 3 + dx + 4];
				}
			}
			if (p.ball != null && p.power == 100 && g.match.shotType == 0) {
				key(35); // power shot
				held = 0;
			}
			want = p.ball != null ? (g.players[1].posX < 550 ? 57 : 55) : want;
			if (want != held) {
				change(held, want);
			}
			held = want;
		}
	}

	/** Pause, Quit, Yes: the match or drill is forfeited. */
	static void forfeit() {
		until("match", 5000, () -> midlet.engine.screen == 7);
		key(-7);
		until("pause menu", 3000, () -> onMenu(1));
		while (midlet.engine.menu.screenStates[1].row != 2) {
			key(56);
		}
		keys(-5, 54, -5);
		until("result", 5000, () -> midlet.engine.screen == 8);
	}

	/** Hub: Train, the first drill left, Continue, forfeit it, then Continue on its result. */
	static void drill() {
		keys(-5, -5, -5);
		forfeit();
		assertTrue(onMenu(18));
		key(-5);
	}

	static String text() {
		return midlet.view.pageText.toString();
	}

	@Test
	public void careerPlaysChallengesATournamentARewardAndANewTier() {
		keys(56, 56, 56, -5, 56, 52, 52, 56, 52, -7); // Options: games 2, sets 1
		until("main menu", 2000, () -> onMenu(0));
		keys(50, -5, -5, 56, -5, 50, -5); // New Career, name "A", Done
		until("hub", 2000, () -> onMenu(10));
		MatchState g = midlet.engine;
		drill();
		drill();
		assertTrue("challenge", onMenu(21));
		int opponent = g.players[1].profile;
		assertEquals("A\nvs\n" + g.players[1].nameText, text());
		key(-5);
		forfeit();
		assertTrue(onMenu(22));
		assertEquals(1, g.losses);
		key(-5);
		assertTrue("hub", onMenu(10));
		drill();
		assertTrue(onMenu(21));
		assertEquals("a lost challenge is played again", opponent, g.players[1].profile);
		key(-5);
		playMatch();
		assertTrue(onMenu(22));
		assertEquals(1, g.streak);
		key(-5);
		assertTrue("reward", onMenu(24));
		assertEquals(1000, g.prize); // 1000 * (1 + 1) / (1 + 1)
		assertEquals(51, g.players[0].stats[1]); // racket: accuracy + 2
		assertEquals("Well done!\nPrize money: $1000\nNew racket: Accuracy 2", text());
		key(-5);
		drill();
		assertTrue("tournament", onMenu(26));
		assertEquals(4, g.getBracketSize());
		key(-5);
		playMatch();
		assertTrue("bracket after a won round", onMenu(26));
		assertEquals(1, g.match.bracketRound);
		assertEquals(-1, g.match.bracket[4]);
		int finalist = g.match.bracket[5];
		assertEquals(finalist, g.players[1].profile);
		key(-5);
		forfeit();
		assertTrue(onMenu(26));
		assertEquals(2, g.match.bracketRound);
		key(-5);
		assertTrue("winner", onMenu(27));
		assertEquals(finalist, g.match.bracket[0]);
		assertTrue(text().endsWith(" wins the tournament!"));
		key(-5);
		assertTrue("no reward after a lost final: new tier, hub", onMenu(10));
		assertEquals(1, g.tier);
		assertEquals(10, g.careerPos);
		assertArrayEquals(new boolean[] { true, true, true, true }, g.drillOpen);
		assertEquals("2/2", g.streak + "/" + g.losses);
		restart(); // off and on at the hub, then Continue: the new tier is not taken twice
		toMainMenu();
		keys(56, 56, 56, -5);
		until("hub", 2000, () -> onMenu(10));
		assertEquals(1, midlet.engine.tier);
		assertEquals(10, midlet.engine.careerPos);
	}

	/** Runs the script from pos, the last match won or lost, under the engine's lock. */
	static void script(int pos, boolean won) {
		synchronized (midlet.engine) {
			midlet.engine.careerPos = pos;
			midlet.engine.match.setsWon[0] = won ? 1 : 0;
			midlet.engine.match.setsWon[1] = won ? 0 : 1;
			midlet.engine.runScript();
		}
	}

	/** Too few wins stop at M19; enough go on. The last gate wants the final event's last match won. */
	@Test
	public void gatesWantEnoughWinsAndTheLastOneAWonFinalEvent() {
		MatchState g = midlet.engine;
		g.streak = 1;
		script(23, true); // the second gate: 2 wins
		assertTrue("not enough wins", onMenu(19));
		assertEquals(23, g.careerPos);
		g.streak = 2;
		script(23, true);
		assertTrue("through to the hub", onMenu(10));
		assertEquals(24, g.careerPos);
		script(52, false);
		assertTrue("lost the final event", onMenu(41));
		key(-5);
		assertTrue("career summary", onMenu(40));
		key(-5);
		assertTrue(onMenu(0));
		script(52, true);
		assertTrue("career complete", onMenu(20));
		assertEquals(53, g.careerPos);
		keys(-5, -5);
		assertTrue(onMenu(0));
	}

	/** Prize = base * (wins + 1) / (wins + losses); a racket replaces the racket, shoes add; no reward after a loss. */
	@Test
	public void rewardsScaleWithTheRecordAndNeedAWonMatch() {
		MatchState g = midlet.engine;
		g.players[0].loadStats(MatchState.defaultStats);
		g.racketItem = 0;
		g.shoesItem = 5;
		g.prize = 0;
		g.streak = 3;
		g.losses = 0;
		script(5, true); // $1000, racket: accuracy + 2
		assertEquals(1333, g.prize);
		g.streak = 1;
		g.losses = 3;
		script(19, true); // $4000, racket: serve, accuracy, power + 3
		assertEquals(1333 + 2000, g.prize);
		assertArrayEquals(new int[] { 52, 52, 62, 59 }, g.players[0].stats);
		script(8, true); // $2000, shoes: speed + 2
		assertArrayEquals(new int[] { 52, 52, 62, 61 }, g.players[0].stats);
		assertEquals(9, g.careerPos);
		assertTrue(onMenu(24));
		assertEquals("Well done!\nPrize money: $1000\nNew shoes: Speed 2", text());
		script(5, false);
		assertTrue("lost: no reward, on to the hub", onMenu(10));
		assertEquals(6, g.careerPos);
		assertEquals(3333 + 1000, g.prize);
	}

	/** An 8-draw: a won round moves the player on against one of each other pair; after a loss the rest is simulated. */
	@Test
	public void tournamentBracketAdvancesAWinAndSimulatesTheRestAfterALoss() {
		MatchState g = midlet.engine;
		MatchController m = g.match;
		g.inMatch = true;
		g.tier = 3;
		m.bracketRound = 0;
		script(40, true); // eight entrants
		assertTrue(onMenu(26));
		int[] draw = java.util.Arrays.copyOf(m.bracket, 8);
		java.util.Arrays.sort(draw);
		assertArrayEquals("the player and the tier's top seven", new int[] { -1, 17, 18, 19, 20, 21, 22, 23 }, draw);
		key(-5);
		until("first round", 5000, () -> g.screen == 7);
		synchronized (g) {
			m.setsWon[0] = 1;
			m.state = 99;
		}
		until("bracket", 5000, () -> onMenu(26));
		assertEquals(1, m.bracketRound);
		assertEquals(-1, m.bracket[8]);
		for (int i = 1; i < 4; i++) {
			int w = m.bracket[8 + i];
			assertTrue(w == m.bracket[2 * i] || w == m.bracket[2 * i + 1]);
		}
		int beatenBy = m.bracket[9];
		key(-5);
		forfeit();
		assertTrue(onMenu(26));
		assertEquals(3, m.bracketRound);
		assertEquals(beatenBy, m.bracket[12]);
		int champion = m.bracket[13];
		assertTrue(champion == m.bracket[10] || champion == m.bracket[11]);
		key(-5);
		assertTrue(onMenu(27));
		assertEquals(champion, m.bracket[0]);
		assertEquals(0, m.bracketRound);
		assertEquals(41, g.careerPos);
		assertEquals(StringTable.getString((g.players[0].gender == 0 ? 170 : 140) + champion) + " wins the tournament!", text());
	}
}
