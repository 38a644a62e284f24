package MACH;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** Start, options saved across starts, the unlock code, sound and exit. */
public class StartTest {

	/**
	 * Counts only the top-left 128 × 140, the area every page draws in.
	 */
	static int colours(BufferedImage image) {
		Set<Integer> seen = new HashSet<Integer>();
		for (int y = 0; y < 140; y++) {
			for (int x = 0; x < 128; x++) {
				seen.add(Integer.valueOf(image.getRGB(x, y)));
			}
		}
		return seen.size();
	}

	/** The colours on the display, read again while it is caught between clearing and drawing a frame. */
	static int shownColours(Game g) throws Exception {
		int seen = 0;
		// Up to 50 reads, 100 ms apart, until one shows more than three colours.
		for (int i = 0; i < 50 && seen <= 3; i++) {
			Thread.sleep(100);
			seen = colours(g.screenshot());
		}
		return seen;
	}

	@Test
	public void firstStartShowsTheLogosThenLanguageSoundAndTheMainMenu() throws Exception {
		Game g = Game.start(true);
		g.waitPage(1, 20000);
		// 7: all three loading stages are done.
		assertEquals(7, g.canvas.loadStageBits); // the loading bar has run through
		g.waitPage(13, 30000);
		g.press(Game.FIRE);
		g.waitPage(15, 5000);
		g.press(Game.FIRE);
		g.waitPage(2, 5000);
		g.press('5');
		g.waitPage(3, 5000);
		assertEquals("Select", g.canvas.leftCommand.getLabel());
		assertTrue(shownColours(g) > 3);
		g.stop();
	}

	@Test
	public void optionsAreSavedAndRestoredAtTheNextStart() throws Exception {
		Game g = Game.start(true);
		g.waitPage(13, 30000);
		g.choose(2); // the third language
		g.waitPage(15, 5000);
		g.choose(1); // sound off
		g.waitPage(2, 5000);
		g.press('5');
		g.waitPage(3, 5000);
		g.choose(1); // options
		g.waitPage(5, 5000);
		g.choose(1); // controls
		g.waitPage(14, 5000);
		g.choose(1); // the other way round
		g.waitPage(5, 5000);
		g.stop();

		Game h = Game.start(false);
		// A second start skips the language page.
		assertEquals(15, h.waitPage(30000, new int[] { 13, 15 }));
		assertEquals(2, h.canvas.languageIndex);
		assertEquals(0, h.canvas.soundOn);
		assertEquals(0, h.canvas.downKeyClimbs);
		h.stop();
	}

	@Test
	public void theCodeOnTheMainMenuUnlocksEveryLevelForGood() throws Exception {
		Game g = Game.start(true);
		g.toMainMenu();
		g.unlockCode();
		assertEquals(2, g.canvas.highestOpenLevel);
		// The code sets levelsWon to 3 and opens up to level 2.
		assertEquals(3, g.canvas.levelsWon);
		g.stop();
		Game h = Game.start(false);
		h.toMainMenu();
		assertEquals(2, h.canvas.highestOpenLevel);
		h.choose(0); // play: the modes
		h.waitPage(4, 5000);
		h.choose(0); // series: the levels, three of them now
		h.waitPage(8, 5000);
		// Three levels to choose from once the code is saved.
		assertEquals(3, h.canvas.openChoiceCount);
		h.stop();
	}

	@Test
	public void theTitleMusicPlaysOnlyWithSoundOn() throws Exception {
		Game g = Game.start(true);
		g.waitPage(13, 30000);
		g.choose(0);
		g.waitPage(15, 5000);
		g.choose(0); // sound on
		g.waitPage(2, 5000);
		g.sleep(300);
		assertTrue(g.canvas.audioClips[0].playing);
		// Starting h stops g; its saves keep the language page away.
		Game h = Game.start(false);
		h.waitPage(15, 30000);
		h.choose(1); // sound off
		h.waitPage(2, 5000);
		h.sleep(300);
		assertFalse(h.canvas.audioClips[0].playing);
		h.stop();
	}

	@Test
	public void exitAsksThenSaysGoodbyeAndEndsTheMidlet() throws Exception {
		Game g = Game.start(true);
		g.toMainMenu();
		g.choose(4); // exit
		g.waitPage(16, 5000);
		g.soft(false); // no
		g.waitPage(3, 5000);
		g.choose(4);
		g.waitPage(16, 5000);
		g.soft(true); // yes
		g.waitPage(29, 5000);
		// Gives the goodbye page time to set its Exit command.
		g.sleep(2200);
		assertEquals("Exit", g.canvas.rightCommand.getLabel());
		g.soft(false);
		g.sleep(500);
		// The right soft command on the goodbye page set state to 0.
		assertEquals(0, g.midlet.state);
		// The MIDlet is destroyed and the host is back on its launcher.
		assertFalse(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof MACH_2);
	}
}
