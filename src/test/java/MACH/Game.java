package MACH;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: starts MACH.MACH_2 in MicroEmulator's headless host, in this JVM, with the record
 * store kept in files under a folder of its own, and drives it as a player would.
 */
public class Game {
	/**
	 * Negative codes stand for the arrows and fire; digit keys are passed as their character
	 * codes, as press('5') does.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	public MACH_2 midlet;
	public GameCanvas canvas;
	/**
	 * The game started last. start stops it first, so only one MIDlet runs in this JVM at a time.
	 */
	static Game current;

	/** Starts the game; a fresh start first removes the saved record store. */
	public static Game start(boolean fresh) throws Exception {
		if (current != null) {
			current.stop();
		}
		// The folder can be set with the rms.home property. A fresh start deletes it and
		// everything under it.
		File home = new File(System.getProperty("rms.home", "target/rms-home"));
		if (fresh) {
			delete(home);
		}
		home.mkdirs();
		// Set before the host starts, so the host takes this folder as its home.
		System.setProperty("user.home", home.getAbsolutePath());
		// Clears the last run's MIDlet, so the wait below cannot return the one that was just
		// stopped.
		MIDletBridge.setCurrentMIDlet(null);
		// Loads the MIDlet with this JVM's class loader, so it is the same MACH_2 class the tests
		// cast to and whose fields they read.
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", "MACH.MACH_2" });
		Game game = new Game();
		// Gives up after 20 s rather than hanging the test run.
		long end = System.currentTimeMillis() + 20000;
		while (!(MIDletBridge.getCurrentMIDlet() instanceof MACH_2)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the MIDlet did not start");
			}
			Thread.sleep(20);
		}
		game.midlet = (MACH_2) MIDletBridge.getCurrentMIDlet();
		game.canvas = game.midlet.canvas;
		current = game;
		return game;
	}

	/**
	 * Deletes children before their folder, since a folder deletes only once it is empty. A
	 * missing file lists as null, and its failed delete is ignored.
	 */
	static void delete(File f) {
		File[] list = f.listFiles();
		if (list != null) {
			for (int i = 0; i < list.length; i++) {
				delete(list[i]);
			}
		}
		f.delete();
	}

	public void sleep(long ms) throws InterruptedException {
		Thread.sleep(ms);
	}

	/** Presses and releases a key, holding it over a few frames. */
	public void press(int keyCode) throws Exception {
		hold(keyCode, 120);
	}

	/**
	 * Waits for a painted frame after the press and again after the release, so the game reads
	 * both edges of the key.
	 */
	public void hold(int keyCode, long ms) throws Exception {
		// Taken before the press, so the frame that reads the key is the first one after it.
		int phase = canvas.phase;
		canvas.keyPressed(keyCode);
		Thread.sleep(ms);
		painted(phase);
		phase = canvas.phase;
		canvas.keyReleased(keyCode);
		Thread.sleep(120);
		painted(phase);
	}

	/** Under load a frame may come late: waits until the game has painted one since the phase,
	 *  so that it has read the key before the next one comes. */
	void painted(int phase) throws InterruptedException {
		// Waits at most 100 × 20 ms = 2 s, then goes on without failing.
		for (int i = 0; i < 100 && canvas.phase == phase; i++) {
			Thread.sleep(20);
		}
	}

	/** Chooses the left (true) or right soft command, as the host does for its soft keys. */
	public void soft(boolean left) throws Exception {
		// The canvas keeps its listener out of reach, so it is read by reflection and called as
		// the host would call it.
		Field f = GameCanvas.class.getDeclaredField("commandListener");
		f.setAccessible(true);
		Command c = left ? canvas.leftCommand : canvas.rightCommand;
		((CommandListener) f.get(canvas)).commandAction(c, canvas);
		// Gives the page time to change before the next step.
		Thread.sleep(240);
	}

	/** Waits until the game shows the given page and takes keys there. */
	public void waitPage(int page, long ms) throws Exception {
		waitPage(ms, new int[] { page });
	}

	/** Waits until the game shows one of the pages and takes keys there; returns that page. */
	public int waitPage(long ms, int[] pages) throws Exception {
		// ms is the whole wait, not a wait for each page.
		long end = System.currentTimeMillis() + ms;
		for (;;) {
			int page = canvas.currentPage;
			for (int i = 0; i < pages.length; i++) {
				// Pages with a menu drop the keys pressed before it is built (pageInputState 1), which
				// is a few frames (phase) after the page's first, or after it is loaded again.
				if (canvas.loadStageBits == 7 && !canvas.hidden && page == pages[i] && canvas.requestedPage == page
						&& canvas.lastPaintedPage == page && canvas.phase > 1 && (canvas.pageInputState == 1 || canvas.phase > 10)) {
					// The page has settled; the short sleep lets it ready itself for the first
					// key.
					Thread.sleep(100);
					return page;
				}
			}
			if (System.currentTimeMillis() > end) {
				// The message names only the first of the pages waited for.
				throw new AssertionError("page " + pages[0] + " not reached; on page " + page);
			}
			Thread.sleep(20);
		}
	}

	/** On a page whose choices move with left and right, steps right n times and selects. */
	public void choose(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			press(RIGHT);
		}
		press(FIRE);
	}

	/** From the start: past the logos, the first start's language and sound pages, the key prompt. */
	public void toMainMenu() throws Exception {
		// A second start skips the language page (13) and opens on the sound page (15).
		if (waitPage(30000, new int[] { 13, 15 }) == 13) {
			press(FIRE);
			waitPage(15, 5000);
		}
		press(FIRE);
		waitPage(2, 5000);
		press('5');
		waitPage(3, 5000);
	}

	/** Presses select on a page of text until the game leaves it for the given page; returns the
	 *  highest text page (textPageRow) seen on the way. */
	public int readUntil(int page) throws Exception {
		int highest = 0;
		// Stops after ten presses. The row is read before each press, so the last text page's row
		// counts before the page is left.
		for (int i = 0; i < 10 && canvas.currentPage != page; i++) {
			highest = Math.max(highest, canvas.textPageRow);
			press(FIRE);
			sleep(300);
		}
		waitPage(page, 5000);
		return highest;
	}

	/** On the main menu of a first start: Play, past the first-play tutorial, to the modes. */
	public void toModes() throws Exception {
		choose(0);
		waitPage(12, 5000);
		readUntil(4);
	}

	/** Types the main menu's eight-key code that opens every level. */
	public void unlockCode() throws Exception {
		String code = "84836316";
		for (int i = 0; i < code.length(); i++) {
			// Each digit goes as its character code, one full press apiece.
			press(code.charAt(i));
		}
	}

	/** Waits until the race clock reaches the given frame. */
	public void frame(int n) throws Exception {
		// Waits at most 600 × 20 ms = 12 s. n may be negative, since the clock runs below zero
		// before the start.
		for (int i = 0; i < 600 && canvas.raceClockFrames < n; i++) {
			Thread.sleep(20);
		}
	}

	/** Releases the arrow held (0 for none) and presses the next one, when they differ; returns the next. */
	int swap(int held, int next) {
		if (next != held) {
			if (held != 0) {
				canvas.keyReleased(held);
			}
			if (next != 0) {
				canvas.keyPressed(next);
			}
		}
		return next;
	}

	/**
	 * Drives the race to its end with the arrow keys, as a player would: after the rival ahead in
	 * a rival stage, to the next item not taken in a count stage, else along the middle of the
	 * road; it fires at a rival every second when fire is true. Returns when the race is left.
	 */
	public void drive(boolean fire) throws Exception {
		GameCanvas c = canvas;
		// The arrows held now, 0 for none; they are swapped only when the wanted arrow changes.
		int h = 0, v = 0;
		long end = System.currentTimeMillis() + 150000;
		while (c.currentPage == 0 && System.currentTimeMillis() < end) {
			int[] st = c.carState;
			// No keys until the race state exists and the race is running.
			if (st == null || c.racePhase == 0) {
				Thread.sleep(20);
				continue;
			}
			int tx = 0, ty = 10240;
			// carState holds 27 ints per car, the player's first, so currentSegment 0 picks the
			// rival at 27.
			int rival = (c.currentSegment + 1) * 27;
			// Follows that rival only from 3000 behind to 40000 ahead along the track (index 5).
			if ((c.stageModeBits & 2) != 0 && st[rival + 5] > st[5] - 3000 && st[rival + 5] < st[5] + 40000) {
				tx = st[rival + 2];
				ty = st[rival + 3];
			}
			if ((c.stageModeBits & 0x18) != 0 && c.placedItems != null) {
				int best = Integer.MAX_VALUE;
				for (int k = 0; k < c.visibleItemCount; k++) {
					int o = c.objectIndices[k];
					int gap = c.placedItems[o] - st[5];
					// Items take two ints each, so the taken flag is at o >> 1. Items passed by up
					// to 500 still count, and the nearest one is kept.
					if ((c.placedItems[o + 1] >> 16 & 0xff) == 102 && c.itemTakenFlags[o >> 1] == 0 && gap > -500 && gap < best) {
						best = gap;
						// The top byte is signed and scaled by 256, then by 1.7 when bit 8 is set.
						// For example, byte 10 gives 2560, or 4352 with bit 8.
						tx = ((c.placedItems[o + 1] >> 24) << 8) * ((c.stageModeBits & 8) != 0 ? 17 : 10) / 10;
						ty = (c.placedItems[o + 1] >> 8 & 0xff) << 8;
					}
				}
			}
			// Adds six times index 6, so the steering aims where the car is heading, not where it
			// is.
			int x = st[2] + 6 * st[6];
			// The ±2000 dead band keeps the arrow from flipping every frame near the target.
			int nh = x < tx - 2000 ? RIGHT : x > tx + 2000 ? LEFT : 0;
			// With downKeyClimbs 1, down climbs and up dives; otherwise the keys swap.
			int climb = c.downKeyClimbs == 1 ? DOWN : UP, dive = c.downKeyClimbs == 1 ? UP : DOWN;
			int nv = st[3] < ty - 2000 ? climb : st[3] > ty + 2000 ? dive : 0;
			if ((st[18] & 0x400) == 0 && nh == 0 && nv == 0) {
				nv = st[3] < 12800 ? climb : dive; // any arrow restarts the engine after a hit
			}
			// While this bit is set, every arrow is released, and firing waits too.
			if ((st[18] & 0x20000) != 0) {
				nh = nv = 0;
			}
			h = swap(h, nh);
			v = swap(v, nv);
			// Fires on every tenth frame, about once a second at 100 ms frames. A frame the loop
			// does not sample is skipped.
			if (fire && (st[18] & 0x20000) == 0 && c.raceClockFrames % 10 == 0) {
				c.keyPressed(FIRE);
				Thread.sleep(150);
				c.keyReleased(FIRE);
			}
			Thread.sleep(30);
		}
		// Releases whatever is still held, so the next page sees no arrow down.
		swap(h, 0);
		swap(v, 0);
	}

	/** What the host's display shows. */
	public BufferedImage screenshot() throws Exception {
		// The casts hold only for the host's J2SE device.
		J2SEMutableImage image = (J2SEMutableImage) ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay())
				.getDisplayImage();
		// Copies the pixels, so the result stays fixed while the host goes on drawing.
		BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		out.getGraphics().drawImage(image.getImage(), 0, 0, null);
		return out;
	}

	/** Ends the MIDlet as the exit page does and waits for the loop to finish. */
	public void stop() throws Exception {
		// The game loop ends once state is 0; 300 ms is allowed for it to finish.
		midlet.state = 0;
		Thread.sleep(300);
	}
}
