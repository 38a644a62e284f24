package MACH;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The main menu's pages, help, the tutorial, about and name entry. */
public class MenuTest {

	@Test
	public void mainMenuRowsReachTheirPagesAndComeBack() throws Exception {
		Game g = Game.start(true);
		g.toMainMenu();
		// Paired with rows: row 1 opens page 5, row 2 page 6, row 4 page 16.
		int[] pages = { 5, 6, 16 };
		int[] rows = { 1, 2, 4 };
		for (int i = 0; i < pages.length; i++) {
			g.choose(rows[i]);
			g.waitPage(pages[i], 5000);
			g.soft(false); // back, or "no" on the exit question
			g.waitPage(3, 5000);
		}
		// Play on a first start shows the tutorial, then the modes.
		g.choose(0);
		g.waitPage(12, 5000);
		// The tutorial's last text page is 9.
		assertEquals(9, g.readUntil(4));
		// 0: the saved settings were read, not the defaults.
		assertEquals(0, g.canvas.defaultsUsed);
		g.press(Game.FIRE); // series
		g.waitPage(8, 5000);
		g.soft(false);
		g.waitPage(4, 5000);
		g.soft(false);
		g.waitPage(3, 5000);
		g.stop();
	}

	@Test
	public void helpTopicsRunToTheirLastPage() throws Exception {
		Game g = Game.start(true);
		g.toMainMenu();
		g.choose(2);
		g.waitPage(6, 5000);
		// The last text page row of each help topic, in topic order.
		int[] last = { 9, 10, 17 };
		for (int topic = 0; topic < 3; topic++) {
			g.choose(topic);
			assertEquals(last[topic], g.readUntil(6));
		}
		g.stop();
	}

	@Test
	public void aboutShowsTheNameAndVersion() throws Exception {
		Game g = Game.start(true);
		g.toMainMenu();
		g.choose(3);
		g.waitPage(7, 5000);
		assertEquals("MACH", GameCanvas.statusLines[0].toString());
		assertEquals("0.3.9", GameCanvas.statusLines[1].toString());
		// More than three colours means the page was drawn, not just cleared.
		assertTrue(StartTest.shownColours(g) > 3);
		assertEquals(12, g.readUntil(3));
		g.stop();
	}

	@Test
	public void nameEntryTakesMultiTapLettersArrowsAndConfirm() throws Exception {
		Game g = Game.start(true);
		g.toMainMenu();
		g.toModes();
		g.choose(0); // series
		g.waitPage(8, 5000);
		g.press(Game.FIRE); // the first level
		g.waitPage(19, 5000);
		g.press(Game.FIRE); // the first car
		g.waitPage(20, 5000);
		// A name not yet entered starts as AAA.
		assertEquals("AAA", g.canvas.editBuffer.toString());
		g.press('2');
		g.press('2'); // B
		g.press('3'); // the next letter: D
		g.press(Game.UP); // back one in the alphabet: C
		g.press(Game.RIGHT);
		g.press(Game.DOWN); // forward one: B
		g.press(Game.LEFT);
		g.press(Game.LEFT);
		g.press('4'); // G over the B
		assertEquals("GCB", g.canvas.editBuffer.toString());
		g.soft(false); // cancel: back to the car
		g.waitPage(19, 5000);
		g.press(Game.FIRE);
		g.waitPage(20, 5000);
		g.press('9');
		g.press(Game.FIRE); // confirm
		g.waitPage(24, 5000);
		// The cancelled edit is dropped: '9' puts W over the first A.
		assertEquals("WAA", new String(g.canvas.playerName));
		g.stop();
	}

	@Test
	public void recordsPageShowsEachStagesBestAndTheTotal() throws Exception {
		Game g = Game.start(true);
		g.toMainMenu();
		g.unlockCode(); // all twelve stages
		g.toModes();
		g.choose(2); // records
		g.waitPage(10, 5000);
		// The eight names repeat for stages 8 to 11.
		String[] names = { "SPI", "RUN", "CAR", "VIP", "BEA", "MAY", "GRE", "PHO" };
		for (int stage = 0; stage < 12; stage++) {
			// Gives the page time to put the stage's name in statusLines.
			g.sleep(800);
			assertEquals(stage, g.canvas.selectorChoice);
			assertEquals(names[stage % 8], GameCanvas.statusLines[1].toString());
			g.press(Game.RIGHT);
		}
		g.sleep(800);
		assertEquals(0, g.canvas.selectorChoice); // round to the first
		g.soft(false);
		g.waitPage(4, 5000);
		g.choose(3); // the total
		g.waitPage(11, 5000);
		g.soft(false);
		g.waitPage(4, 5000);
		g.stop();
	}
}
