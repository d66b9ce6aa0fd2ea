/*
 * Each test resets the one shared match controller with newMatch and then drives its private steps
 * by reflection, under the engine's lock so the MIDlet's own loop cannot run an update between
 * steps.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** The scoring rules and the CPU's return, through MatchController's own steps on the started MIDlet's engine. */
public class ScoringTest extends GameHarness {
	static MatchController m;

	@BeforeClass
	public static void startMidlet() {
		start();
		m = midlet.engine.match;
	}

	static void newMatch(int games, int sets) {
		synchronized (midlet.engine) {
			m.gamesPerSet = games;
			m.setsPerMatch = sets;
			// Match type 4 is the one a Quick Match starts with.
			m.startMatch(4);
		}
	}

	/** Runs the private step of MatchController with the given argument, once per argument. */
	static void run(String step, int... args) throws Exception {
		Method method = MatchController.class.getDeclaredMethod(step, int.class);
		method.setAccessible(true);
		synchronized (midlet.engine) {
			for (int arg : args) {
				// Each argument is a separate call, so run("scorePoint", 0, 0) scores two points
				// for side 0.
				method.invoke(m, arg);
			}
		}
	}

	static String message() {
		return midlet.engine.message.toString();
	}

	@Test
	public void deuceAndAdvantageBothWaysThenGame() throws Exception {
		newMatch(6, 3);
		run("scorePoint", 0, 0, 0, 1, 1, 1);
		assertEquals("Deuce", message());
		run("scorePoint", 0);
		assertEquals("Advantage Player", message());
		// Losing from advantage puts the count back to 3-3 rather than counting up, so deuce shows
		// again.
		run("scorePoint", 1);
		assertArrayEquals(new int[] { 3, 3 }, m.pointCounts);
		assertEquals("Deuce", message());
		run("scorePoint", 1);
		assertEquals("Advantage CPU", message());
		run("scorePoint", 1);
		assertArrayEquals(new int[] { 0, 0 }, m.pointCounts);
		assertArrayEquals(new int[] { 0, 1 }, m.gamesInSet);
		assertEquals("Game CPU\nCPU leads 1 - 0", message());
		assertFalse("the service passes to the CPU", m.serving);
	}

	@Test
	public void aSetNeedsTheGamesAndATwoGameLeadAndTheMatchAMajorityOfSets() throws Exception {
		newMatch(2, 3);
		// Twelve points make three games, 2-1 to the player: two games are reached but the lead is
		// one, so no set.
		run("scorePoint", 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0);
		assertArrayEquals(new int[] { 2, 1 }, m.gamesInSet);
		assertArrayEquals(new int[] { 0, 0 }, m.setsWon);
		// A fourth game makes 3-1, which ends the set and records it in setHistory before the
		// games reset.
		run("scorePoint", 0, 0, 0, 0);
		assertArrayEquals(new int[] { 1, 0 }, m.setsWon);
		assertArrayEquals(new int[] { 3, 1 }, m.setHistory[0]);
		assertArrayEquals(new int[] { 0, 0 }, m.gamesInSet);
		assertEquals("Player wins the 1st set!", message());
		// Two sets of three is a majority, so the second set ends the match.
		run("scorePoint", 0, 0, 0, 0, 0, 0, 0, 0);
		assertArrayEquals(new int[] { 2, 0 }, m.setsWon);
		assertEquals("Game, set and match!\nPlayer wins!", message());
		assertEquals(MatchController.STATE_IN_POINT, m.state);
		synchronized (midlet.engine) {
			// The game-over state comes only from an update after game time has passed; 2000 ms is
			// enough here.
			GameClock.now += 2000;
			m.update();
		}
		assertEquals(MatchController.STATE_GAME_OVER, m.state);
	}

	/**
	 * The timeout fails the test if prepareReturn never returns for this ball.
	 */
	@Test(timeout = 20000)
	public void aSkilledCpuMeetsABallWhoseFirstBounceIsOutsideItsZone() throws Exception {
		newMatch(6, 3);
		Method prepare = MatchController.class.getDeclaredMethod("prepareReturn");
		prepare.setAccessible(true);
		synchronized (midlet.engine) {
			m.state = MatchController.STATE_SERVE_MISS_NONET;
			midlet.engine.players[1].stats[1] = 99;
			midlet.engine.players[1].court = MatchState.banner; // its zone in a rally
			Ball b = midlet.engine.balls[0];
			b.setPosition(-500, 300, 0);
			b.launch(0, 0, 0); // still, so it is met where it lies, off the zone
			b.pendingServe = false;
			b.predictedX[0] = -500; // first bounce outside the zone, the second further out
			b.predictedX[1] = -900;
			b.predictedY[0] = 400;
			b.predictedY[1] = 300;
			prepare.invoke(m); // it halved the bounce-to-bounce step for ever
		}
	}

	@Test
	public void theCpuServingTwoFaultsLosesThePoint() throws Exception {
		newMatch(6, 3);
		// With the CPU serving, index 0 is still the player, and the message puts the server's
		// score first.
		m.serving = false;
		run("changeState", MatchController.STATE_SERVE_FAULT2);
		assertEquals("Fault!", message());
		assertArrayEquals(new int[] { 0, 0 }, m.pointCounts);
		run("changeState", MatchController.STATE_SERVE_FAULT2);
		assertArrayEquals(new int[] { 1, 0 }, m.pointCounts);
		assertEquals("0 - 15", message());
		assertEquals(0, m.faultCount);
	}
}
