package MACH;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the game's jobs rest on, checked on a canvas of the game's own, loaded as it loads. */
public class RulesTest {
	static Game game;

	/**
	 * One start and stop, so the Recorders have a MIDlet to be built on and a record store folder.
	 */
	@BeforeClass
	public static void host() throws Exception {
		game = Game.start(true);
		game.stop();
	}

	/** A loaded canvas that records the sprites it draws instead of drawing them. */
	static class Recorder extends GameCanvas {
		/**
		 * The pointers passed to drawSprite, in call order.
		 */
		List<Integer> drawn = new ArrayList<Integer>();

		Recorder() {
			super(game.midlet);
			loadAssets();
			// Draws into an image of its own, so nothing needs the host's display.
			graphics = bufferGraphics = Image.createImage(176, 220).getGraphics();
		}

		public void drawSprite(int x, int y, int pointer, Graphics g, Graphics g2) {
			drawn.add(Integer.valueOf(pointer));
		}
	}

	@Test
	public void littleEndianReadersAndWriters() {
		byte[] a = new byte[8];
		// Returns the 4 bytes written. -2 is written low byte first: FE FF FF FF.
		assertEquals(4, GameCanvas.writeInt(-2, a, 0));
		GameCanvas.writeInt(0x04030201, a, 4);
		assertArrayEquals(new byte[] { -2, -1, -1, -1, 1, 2, 3, 4 }, a);
		assertEquals(-2, GameCanvas.readInt(a, 0));
		assertEquals(0x04030201, GameCanvas.readInt(a, 4));
		// Two shorts, one int, one byte, then the end of the stream, which reads as -1.
		ByteArrayInputStream in = new ByteArrayInputStream(new byte[] { 0x34, 0x12, -1, -1, (byte) 0x80, 0, 0, 0, -1 });
		assertEquals(0x1234, GameCanvas.readShort(in));
		assertEquals(-1, GameCanvas.readShort(in));
		assertEquals(0x80, GameCanvas.readIntLE(in));
		assertEquals(255, GameCanvas.readUnsignedByte(in));
		assertEquals(-1, GameCanvas.readUnsignedByte(in));
	}

	@Test
	public void settingsRoundTripAndFallBackToDefaults() throws Exception {
		Recorder c = new Recorder();
		c.soundOn = 0;
		c.languageIndex = 2;
		c.downKeyClimbs = 0;
		c.highestOpenLevel = 1;
		c.stageRecords[3] = 321;
		c.recordNames[1] = new char[] { 'X', 'Y', 'Z' };
		c.saveSettings();
		Recorder d = new Recorder();
		assertEquals(0, d.soundOn);
		assertEquals(2, d.languageIndex);
		assertEquals(0, d.downKeyClimbs);
		assertEquals(1, d.highestOpenLevel);
		assertEquals(321, d.stageRecords[3]);
		assertEquals("XYZ", new String(d.recordNames[1]));
		assertEquals(0, d.defaultsUsed);

		// A record whose header is not 190 is not read: the defaults are taken.
		GameCanvas.saveRecord("S0", 0, 4, new byte[4]);
		Recorder e = new Recorder();
		assertEquals(1, e.defaultsUsed);
		assertEquals(1, e.soundOn);
		assertEquals(1, e.downKeyClimbs);
		assertEquals(0, e.highestOpenLevel);
		assertEquals(5400, e.stageRecords[0]);
		// Three ints per stage: stage 0's time record is 5400, stage 2's count record is 0.
		assertEquals(0, e.stageRecords[2 * 3]);
		assertEquals("SPI", new String(e.recordNames[0]));
	}

	@Test
	public void keyRingKeepsATapForExactlyOneFrame() throws Exception {
		Recorder c = new Recorder();
		// Down and up before any frame: the tap must still show for one frame.
		c.setKeyDown(0x10);
		c.setKeyUp(0x10);
		c.advanceKeySlot(); // the emptied slot 15
		assertEquals(0, c.inputFlags);
		c.advanceKeySlot();
		// The tap shows on the frame after its slot is emptied.
		assertEquals(0x10, c.inputFlags);
		assertEquals(0x10, c.newKeys);
		c.advanceKeySlot();
		assertEquals(0, c.inputFlags);
		assertEquals(0, c.newKeys);

		// latchKeys reads the held keys; a held key is a new press only on its first frame.
		c.setKeyDown(4);
		c.latchKeys();
		assertEquals(4, c.newKeys);
		c.latchKeys();
		assertEquals(4, c.inputFlags);
		assertEquals(0, c.newKeys);
		// A soft command's key shows for one frame only.
		c.setKeyUp(4);
		// The pending soft key shows through activeKeyMap[33].
		c.pendingKey = 32769;
		c.latchKeys();
		assertEquals(c.activeKeyMap[33], c.inputFlags);
		c.latchKeys();
		assertEquals(0, c.inputFlags);
	}

	@Test
	public void wrappedTextBreaksAtTheMarkAndInsertsStatusLines() throws Exception {
		new Recorder();
		int one = GameCanvas.drawWrappedText(new StringBuffer("ab cd"), null, 0, 10, 0, 0, 0, 0, 15, 120, 0, 0, 0, 0, 0);
		int two = GameCanvas.drawWrappedText(new StringBuffer("ab@cd"), null, 0, 10, 0, 0, 0, 0, 15, 120, 0, 0, 0, 0, 0);
		// One line of 15 below 10 gives 25. '@' breaks even where the line fits, so it gives two
		// lines, 40.
		assertEquals(25, one);
		assertEquals(40, two);
		GameCanvas.statusLines[1] = new StringBuffer("WWWWWW");
		// "&2" inserts statusLines[1], whose width then sets textMaxWidth.
		GameCanvas.drawWrappedText(new StringBuffer("&2"), null, 0, 10, 0, 0, 0, 0, 15, 120, 0, 0, 0, 0, 0);
		assertEquals(Font.getFont(0, 0, 0).stringWidth("WWWWWW"), GameCanvas.textMaxWidth);
	}

	@Test
	public void timeIsDrawnAsMinutesSecondsAndTenths() throws Exception {
		Recorder c = new Recorder();
		// 7534 tenths: 12 minutes, 33 seconds, 4 tenths; drawn right to left.
		assertEquals(100 - 8 * 6, c.drawTime(7534, 100, 0));
		// Digit n is d + n and 0x7001d is the separator; the list starts with d.
		int d = 0x70013;
		assertEquals(java.util.Arrays.asList(d, d + 4, 0x7001d, d + 3, d + 3, 0x7001d, d + 2, d + 1), c.drawn);
	}

	@Test
	public void menuWrapsAroundOverRowsThatCannotBeChosen() throws Exception {
		Recorder c = new Recorder();
		c.pageBuilt = 1;
		c.pageInputState = 0;
		c.pageLayoutBits = 0;
		// Bit n makes row n selectable, so 0x1e opens rows 1 to 4.
		c.selectableMask = 0x1e; // row 0 is a heading
		c.highlightedItem = 1;
		c.newKeys = 4; // up from the first row: round to the last
		// 0x80 is added when the highlight moved. Fire returns the row, and key 0x80 returns -1.
		assertEquals(4 | 0x80, c.handleMenu(null, null, 0, 5, 1));
		c.newKeys = 8; // down from the last row: over the heading to row 1
		assertEquals(1 | 0x80, c.handleMenu(null, null, 0, 5, 1));
		c.newKeys = 0x10;
		assertEquals(1, c.handleMenu(null, null, 0, 5, 1));
		c.newKeys = 0x80;
		assertEquals(-1, c.handleMenu(null, null, 0, 5, 1));
	}

	/** Runs page 25, the results, once on a canvas whose race has left the given table. */
	static Recorder results(int stageModeBits, int[] table, int grade, int record, int recordGrade) throws Exception {
		Recorder c = new Recorder();
		c.stageModeBits = stageModeBits;
		c.playerCar = 3;
		c.stageIndex = 1;
		c.stageRecords[3] = record;
		c.stageRecords[5] = recordGrade;
		for (int i = 0; i < 8; i++) {
			c.standingsOrder[i] = i;
		}
		System.arraycopy(table, 0, c.raceResults, 0, table.length);
		c.resultGrade = grade;
		// Both set, so page 25 runs as it is rather than being changed to.
		c.currentPage = c.requestedPage = 25;
		c.phase = 0;
		c.updateAndDraw();
		return c;
	}

	@Test
	public void seriesPointsAreAddedAndSorted() throws Exception {
		// Cars by rank, with their time and whether they are out of the points (car 5 is).
		int[] table = { 5, 100, 1, 3, 110, 0, 0, 120, 0, 1, 130, 0, 2, 140, 0, 4, 150, 0, 6, 160, 0, 7, 170, 0 };
		Recorder c = results(1, table, 0, 5400, 0);
		// Points 10, 8, 6, 4, 2, 1 by rank; slots count from the player's car 3, so car 0 is slot 5.
		assertArrayEquals(new int[] { 8, 1, 0, 0, 0, 6, 4, 2 }, c.seriesPoints);
		// Highest points first; equal points keep slot order.
		assertArrayEquals(new int[] { 0, 5, 6, 7, 1, 2, 3, 4 }, c.standingsOrder);
		assertEquals(21, c.requestedPage);
		for (int i = 0; i < 8; i++) {
			// The out flags are cleared once the points are added.
			assertEquals(0, c.raceResults[i * 3 + 2]);
		}
	}

	@Test
	public void recordsCompareByTheStageMode() throws Exception {
		// The player's car 3 is first with 400; the page goes to name entry (20) for a record.
		int[] table = { 3, 400, 0 };
		assertEquals("time: lower beats the record", 20, results(4, table, 0, 5400, 0).requestedPage);
		assertEquals("time: higher does not", 9, results(4, table, 0, 300, 0).requestedPage);
		assertEquals("count: higher beats the record", 20, results(8, table, 0, 0, 0).requestedPage);
		assertEquals("equal: the better grade wins", 20, results(0x10, table, 2, 400, 1).requestedPage);
		assertEquals("equal, same grade", 9, results(0x10, table, 1, 400, 1).requestedPage);
		assertEquals("a failed race is no record", 9, results(4 | 0x20, table, 0, 5400, 0).requestedPage);
	}

	@Test
	public void recordsPageDrawsTheValueCarAndGrade() throws Exception {
		Recorder c = new Recorder();
		c.highestOpenLevel = 2;
		c.stageIndex = 4; // a time stage
		// Stage 4's three ints from 12: the time, the car, the grade.
		c.stageRecords[12] = 754;
		c.stageRecords[13] = 6; // the car
		c.stageRecords[14] = 3; // the grade
		c.recordNames[4] = new char[] { 'N', 'E', 'W' };
		c.previousPage = 4;
		c.currentPage = c.requestedPage = 10;
		for (c.phase = 0; c.phase < 3; c.phase++) {
			c.updateAndDraw();
		}
		assertEquals("NEW", GameCanvas.statusLines[1].toString());
		// The car's sprite is 0x70008 plus the car, the grade's 0x80002 plus the grade.
		assertTrue(c.drawn.contains(Integer.valueOf(0x70008 + 6)));
		assertTrue(c.drawn.contains(Integer.valueOf(0x80002 + 3)));
		// 754 tenths: 1:15.4
		int at = c.drawn.indexOf(Integer.valueOf(0x70013));
		// Right to left after d: tenths 4, then 5, then 1, then the minute 1.
		assertEquals(Integer.valueOf(0x70013 + 4), c.drawn.get(at + 1));
		assertEquals(Integer.valueOf(0x70013 + 5), c.drawn.get(at + 3));
		assertEquals(Integer.valueOf(0x70013 + 1), c.drawn.get(at + 4));
		assertEquals(Integer.valueOf(0x70013 + 1), c.drawn.get(at + 6));
	}

	@Test
	public void winningTheLastStageOfASeriesOpensTheNextLevel() throws Exception {
		for (int first = 0; first < 2; first++) {
			Recorder c = new Recorder();
			c.seriesRaceIndex = 3;
			for (int i = 0; i < 8; i++) {
				// Entry 0 is the player's.
				c.standingsOrder[i] = (i + first) % 8; // the player's entry 0 leads, or is second
			}
			c.currentPage = c.requestedPage = 22;
			c.phase = 1;
			c.pageBuilt = c.pageInputState = 1;
			c.newKeys = 0x10;
			c.updateAndDraw();
			assertEquals(23, c.requestedPage);
			// Row 21 for a win, 20 otherwise.
			assertEquals(first == 0 ? 21 : 20, c.textPageRow);
			c.currentPage = 23;
			c.phase = c.pageInputState = 0;
			c.newKeys = 0x10;
			c.updateAndDraw();
			// A win goes on to page 28 and opens level 1; otherwise back to the main menu.
			assertEquals(first == 0 ? 28 : 3, c.requestedPage);
			assertEquals(first == 0 ? 1 : 0, c.highestOpenLevel);
			assertEquals(first == 0 ? 1 : 0, c.levelsWon);
		}
	}

	@Test
	public void theRaceDrawsTheFarthestOfCarsAndItemsFirst() throws Exception {
		final List<String> order = new ArrayList<String>();
		Recorder c = new Recorder() {
			public void drawCar(int car) {
				order.add("car");
			}

			public void drawTrackItem(int offsetY, int direction, int x, int y, int icon) {
				order.add("item");
			}
		};
		// 16 cars of 27 ints; 12 items of two ints, all set far away but the first.
		c.carState = new int[432];
		c.placedItems = new int[24];
		c.itemAppearFrames = new int[12];
		c.activeList = new int[16];
		c.objectIndices = new int[12];
		java.util.Arrays.fill(c.placedItems, 0x7fffffff);
		c.trackLength = 131072;
		c.cameraTrackPos = 10000;
		c.carState[5] = 20000; // the player's car, ahead of the item
		c.placedItems[0] = 15000;
		c.placedItems[1] = 0;
		c.updateDrawOrder();
		assertEquals(java.util.Arrays.asList("car", "item"), order);
	}
}
