package MACH;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** The pause menu in the race, and the race coming back after the host hid the game. */
public class PauseTest {

	/** From a first start to the race of a single stage, past its key prompt. */
	static Game race(int stage) throws Exception {
		Game g = Game.start(true);
		g.toMainMenu();
		// Stages 4 and up are open only after the code.
		if (stage >= 4) {
			g.unlockCode(); // the later levels
		}
		g.toModes();
		g.choose(1); // single stage
		g.waitPage(9, 5000);
		g.choose(stage);
		g.waitPage(19, 5000);
		g.press(Game.FIRE); // the first car
		prompt(g);
		return g;
	}

	/** Waits for the loaded race's key prompt and starts the race. */
	static void prompt(Game g) throws Exception {
		g.waitPage(0, 10000);
		// Waits up to 100 × 50 ms = 5 s for the loading to reach step 9.
		for (int i = 0; i < 100 && g.canvas.levelLoadStep < 9; i++) {
			g.sleep(50);
		}
		// A little longer, so the prompt takes the key.
		g.sleep(200);
		g.press(Game.FIRE);
		// Phase 1: the race has started.
		assertEquals(1, g.canvas.racePhase);
	}

	/** Chooses a row of the pause menu. */
	static void pauseRow(Game g, int row) throws Exception {
		g.soft(false); // pause
		g.waitPage(18, 5000);
		g.choose(row);
	}

	@Test
	public void pauseMenuContinuesRestartsSetsOptionsQuitsAndExits() throws Exception {
		Game g = race(0);
		g.sleep(2500);
		int[] car = g.canvas.carState;
		int frame = g.canvas.raceClockFrames;
		pauseRow(g, 0); // continue
		g.waitPage(0, 5000);
		g.sleep(1000);
		// The same carState array and a clock that went on: continue kept the race and did not
		// reload it.
		assertTrue(g.canvas.carState == car && g.canvas.raceClockFrames > frame);

		pauseRow(g, 1); // controls, and back to the pause menu
		g.waitPage(14, 5000);
		g.choose(1); // up and down swapped
		g.waitPage(18, 5000);
		// The second row of the controls page sets downKeyClimbs to 0.
		assertEquals(0, g.canvas.downKeyClimbs);
		g.choose(3); // sound, and back
		g.waitPage(15, 5000);
		g.choose(1);
		g.waitPage(18, 5000);
		assertEquals(0, g.canvas.soundOn);
		g.choose(2); // restart: the stage loads again
		prompt(g);
		// The clock is below zero again: the countdown has restarted.
		assertTrue(g.canvas.raceClockFrames < 0);

		pauseRow(g, 4); // quit the race: asked first, then the main menu
		g.waitPage(16, 5000);
		// The left soft command is yes.
		g.soft(true);
		g.waitPage(3, 10000);
		g.stop();

		Game h = race(1);
		pauseRow(h, 5); // exit from the race
		h.waitPage(16, 5000);
		h.soft(true);
		// Exit leads to the goodbye page, 29.
		h.waitPage(29, 5000);
		h.stop();
	}

	@Test
	public void aRaceHiddenByTheHostComesBackOnThePauseMenu() throws Exception {
		Game g = race(0);
		g.sleep(1500);
		// Showing another screen hides the canvas. On coming back, the race waits on the pause
		// menu (18).
		g.midlet.display.setCurrent(new Form("call"));
		g.sleep(500);
		g.midlet.display.setCurrent(g.canvas);
		g.waitPage(18, 10000);
		assertNotNull(g.canvas.carState);
		g.choose(0); // continue
		g.waitPage(0, 5000);
		int frame = g.canvas.raceClockFrames;
		g.sleep(1000);
		assertTrue(g.canvas.raceClockFrames > frame);
		g.stop();
	}
}
