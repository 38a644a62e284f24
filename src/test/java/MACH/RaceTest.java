package MACH;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** A single stage to its record, and the race's play in the stage modes. */
public class RaceTest {

	@Test
	public void singleStageEndsOnTheResultsAndKeepsTheRecordWithTheName() throws Exception {
		Game g = PauseTest.race(0); // the time trial of level 0
		g.drive(false);
		g.waitPage(20, 20000); // 5400 tenths is beaten: the name is asked for
		int time = g.canvas.playerResult;
		// Above 300 tenths and below the default record of 5400.
		assertTrue(time > 300 && time < 5400);
		g.press('7'); // P
		g.press(Game.FIRE);
		g.waitPage(10, 10000);
		assertEquals("PAA", GameCanvas.statusLines[1].toString());
		g.stop();

		// Not fresh, so the record store from the race is read again.
		Game h = Game.start(false);
		h.toMainMenu();
		assertEquals(time, h.canvas.stageRecords[0]);
		assertEquals("PAA", new String(h.canvas.recordNames[0]));
		h.stop();
	}

	@Test
	public void racePlaysAgainstRivals() throws Exception {
		Game g = PauseTest.race(1); // rivals
		GameCanvas c = g.canvas;
		int[] st = c.carState;
		// The boost start: up held through the start.
		g.frame(-3);
		c.keyPressed(Game.UP);
		g.frame(2);
		c.keyReleased(Game.UP);
		// Bit 0x4000 is set once the boost start is taken.
		assertTrue((st[18] & 0x4000) != 0);
		// The rival at 27; index 5 is its place along the track.
		int rival = st[27 + 5];
		// Steering: held right, the car moves right and stays inside the road.
		int edge = (c.roadWidth << 7) + 5120;
		int x = st[2];
		int frame = c.raceClockFrames;
		long start = System.currentTimeMillis();
		g.hold(Game.RIGHT, 3000);
		long ms = System.currentTimeMillis() - start;
		assertTrue(st[2] > x && st[2] <= edge);
		// The race's frames are held to 100 ms: about 30 in those 3 s, so its clock is right.
		int frames = c.raceClockFrames - frame;
		// From half the rate to the full rate plus two edge frames: 3000 ms allows 15 to 32.
		assertTrue("frames " + frames + " in " + ms + " ms", frames >= ms / 200 && frames <= ms / 100 + 2);
		assertTrue("rivals drive", st[27 + 5] > rival);
		// Up dives, with the controls as they are, down to the ground, where energy runs down.
		int y = st[3];
		g.hold(Game.UP, 2500);
		// Height 0 is the ground.
		assertTrue("dive " + y + " " + st[3], st[3] < y && st[3] == 0);
		int energy = st[24];
		g.sleep(500);
		assertTrue("energy runs down on the ground", st[24] < energy);
		g.hold(Game.DOWN, 1000);
		assertTrue("climb", st[3] > 0);
		int[] rivalEnergy = new int[8];
		for (int k = 1; k < 8; k++) {
			rivalEnergy[k] = st[k * 27 + 24];
		}
		g.drive(true);
		boolean hit = false;
		for (int k = 1; k < 8; k++) {
			hit |= st[k * 27 + 24] < rivalEnergy[k];
		}
		assertTrue("a rival is hit", hit);
		// The rank table: eight different cars, the player's among them.
		Set<Integer> cars = new HashSet<Integer>();
		for (int rank = 0; rank < 8; rank++) {
			cars.add(Integer.valueOf(c.raceResults[rank * 3]));
		}
		assertEquals(8, cars.size());
		// st[21] is the player's rank; each rank takes three ints.
		assertEquals(c.playerCar, c.raceResults[st[21] * 3]);
		// Either the track's end was reached, or the race failed (0x20).
		assertTrue(st[5] >= c.trackLength || (c.stageModeBits & 0x20) != 0);
		g.stop();
	}

	@Test
	public void controlsOptionSwapsClimbAndDive() throws Exception {
		Game g = PauseTest.race(0);
		GameCanvas c = g.canvas;
		g.frame(2);
		PauseTest.pauseRow(g, 1);
		g.waitPage(14, 5000);
		g.choose(1);
		g.waitPage(18, 5000);
		g.choose(0);
		g.waitPage(0, 5000);
		int y = c.carState[3];
		g.hold(Game.UP, 1000);
		// After the swap, up climbs.
		assertTrue(c.carState[3] > y);
		g.stop();
	}

	@Test
	public void countStagesScoreThePickupsTakenAndTheTargetsHit() throws Exception {
		Game g = PauseTest.race(2); // pickups
		g.drive(false);
		g.waitPage(20, 20000);
		assertTrue(g.canvas.playerResult > 0);
		assertEquals(g.canvas.pickupCount, g.canvas.playerResult);
		// Starting h stops g, since start stops the current game.
		Game h = PauseTest.race(6); // targets of level 1
		h.drive(true);
		h.waitPage(20, 20000);
		assertTrue(h.canvas.playerResult > 0);
		assertEquals(h.canvas.hitCount, h.canvas.playerResult);
		h.stop();
	}
}
