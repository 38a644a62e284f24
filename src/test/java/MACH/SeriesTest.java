package MACH;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A series: four stages of a level, the points table, the final result, the next level. */
public class SeriesTest {

	@Test
	public void seriesRunsFourStagesToItsFinalResult() throws Exception {
		Game g = Game.start(true);
		g.toMainMenu();
		g.toModes();
		g.choose(0); // series
		g.waitPage(8, 5000);
		// A first start opens only the first level.
		assertEquals(1, g.canvas.openChoiceCount); // one level open
		g.press(Game.FIRE);
		g.waitPage(19, 5000);
		g.press(Game.FIRE); // the first car
		g.waitPage(20, 5000);
		g.press(Game.FIRE); // the name as it is
		int points = 0;
		for (int stage = 0; stage < 4; stage++) {
			g.waitPage(24, 10000);
			assertEquals(stage, g.canvas.stageIndex);
			g.press(Game.FIRE);
			PauseTest.prompt(g);
			g.frame(-3);
			g.canvas.keyPressed(Game.UP); // the boost start
			g.frame(2);
			g.canvas.keyReleased(Game.UP);
			g.drive(true);
			g.waitPage(21, 20000);
			g.press(Game.FIRE);
			g.waitPage(22, 10000); // the points table
			int sum = 0;
			for (int i = 0; i < 8; i++) {
				sum += g.canvas.seriesPoints[i];
			}
			// Each stage hands out between one and 31 points in all.
			assertTrue(sum > points && sum <= points + 10 + 8 + 6 + 4 + 2 + 1);
			points = sum;
			// The table, highest first.
			assertTrue(GameCanvas.statusLines[1].toString().startsWith(g.canvas.seriesPoints[g.canvas.standingsOrder[0]] + " "));
			g.press(Game.FIRE);
		}
		g.waitPage(23, 10000); // the final result: won when the player's car leads the table
		// Entry 0 is the player's car.
		boolean won = g.canvas.standingsOrder[0] == 0;
		assertEquals(won ? 21 : 20, g.canvas.textPageRow);
		if (won) {
			g.press(Game.FIRE);
			g.waitPage(23, 10000); // the next level is open
			assertEquals(25, g.canvas.textPageRow);
		}
		assertEquals(won ? 1 : 0, g.canvas.highestOpenLevel);
		assertEquals(won ? 1 : 0, g.canvas.levelsWon);
		g.press(Game.FIRE);
		g.waitPage(3, 10000);
		g.stop();
		// The level opened by a win is kept across starts.
		Game h = Game.start(false);
		h.toMainMenu();
		assertEquals(g.canvas.highestOpenLevel, h.canvas.highestOpenLevel);
		h.stop();
	}
}
