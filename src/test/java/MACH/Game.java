package MACH;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;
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
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	public MACH_2 midlet;
	public GameCanvas canvas;
	static Game current;

	/** Starts the game; a fresh start first removes the saved record store. */
	public static Game start(boolean fresh) throws Exception {
		if (current != null) {
			current.stop();
		}
		File home = new File(System.getProperty("rms.home", "target/rms-home"));
		if (fresh) {
			delete(home);
		}
		home.mkdirs();
		System.setProperty("user.home", home.getAbsolutePath());
		MIDletBridge.setCurrentMIDlet(null);
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", "MACH.MACH_2" });
		Game game = new Game();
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

	public void hold(int keyCode, long ms) throws Exception {
		canvas.keyPressed(keyCode);
		Thread.sleep(ms);
		canvas.keyReleased(keyCode);
		Thread.sleep(120);
	}

	/** Chooses the left (true) or right soft command, as the host does for its soft keys. */
	public void soft(boolean left) throws Exception {
		Field f = GameCanvas.class.getDeclaredField("commandListener");
		f.setAccessible(true);
		Command c = left ? canvas.exitCommand : canvas.menuCommand;
		((CommandListener) f.get(canvas)).commandAction(c, canvas);
		Thread.sleep(240);
	}

	/** Waits until the game shows the given page and takes keys there. */
	public void waitPage(int page, long ms) throws Exception {
		waitPage(ms, new int[] { page });
	}

	/** Waits until the game shows one of the pages and takes keys there; returns that page. */
	public int waitPage(long ms, int[] pages) throws Exception {
		long end = System.currentTimeMillis() + ms;
		for (;;) {
			int page = canvas.currentPage;
			for (int i = 0; i < pages.length; i++) {
				if (canvas.flags == 7 && page == pages[i] && canvas.exitRequest == page) {
					// Pages with a menu drop the keys pressed before it is built.
					for (int j = 0; j < 20 && canvas.drawEnabled != 1; j++) {
						Thread.sleep(20);
					}
					Thread.sleep(100);
					return page;
				}
			}
			if (System.currentTimeMillis() > end) {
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
		if (waitPage(30000, new int[] { 13, 15 }) == 13) {
			press(FIRE);
			waitPage(15, 5000);
		}
		press(FIRE);
		waitPage(2, 5000);
		press('5');
		waitPage(3, 5000);
	}

	/** Writes what the host's display shows to a PNG file. */
	public BufferedImage screenshot(String file) throws Exception {
		J2SEMutableImage image = (J2SEMutableImage) ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay())
				.getDisplayImage();
		BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		out.getGraphics().drawImage(image.getImage(), 0, 0, null);
		if (file != null) {
			ImageIO.write(out, "png", new File(file));
		}
		return out;
	}

	/** Ends the MIDlet as the exit page does and waits for the loop to finish. */
	public void stop() throws Exception {
		midlet.state = 0;
		Thread.sleep(300);
	}
}
