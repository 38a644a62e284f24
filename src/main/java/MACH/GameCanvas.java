package MACH;

import com.samsung.util.AudioClip;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Main game canvas: game loop, soft-key commands, audio clip playback, binary
// and record-store I/O helpers, wrapped text drawing and key input mapping.
public class GameCanvas extends Canvas implements Runnable {
    // Field offsets inside one car's block of carState (27 ints per car).
    private static final int OFF_X        = 2;
    private static final int OFF_Y        = 3;
    private static final int OFF_TRACK    = 5;
    private static final int OFF_WAVEX    = 16;
    private static final int OFF_WAVEY    = 17;
    private static final int OFF_VX       = 6;
    private static final int OFF_VF       = 7;
    private static final int OFF_SPEED    = 9;
    private static final int OFF_TYPE     = 19;
    private static final int OFF_AMMO     = 24;
    private static final int OFF_FLAGS    = 18;
    private static final int OFF_TIMER    = 10;
    private static final int OFF_FIRE     = 12;
    private static final int OFF_INPUT    = 15;
    private static final int OFF_LLIFE    = 25;
    private static final int OFF_TARGET   = 20;


	public long frameTimeMillis;
	public boolean paused = false;
	public long startTime = 0;
	// Screen width and screen height
	public static int screenWidth = 128;
	public static int screenHeight = 140;

	// key code queued by the soft-key commands (32768 = left, 32769 = right)
	public int pendingKey = 0;
	public Command leftCommand = null;
	public Command rightCommand = null;
	public Command blankLeftCommand = null;
	public Command blankRightCommand = null;

	// current labels of the left and right soft-key commands
	public StringBuffer leftLabel = null;
	public StringBuffer rightLabel = null;

	private CommandListener commandListener = new CommandListener() {
		public void commandAction(Command command, Displayable displayable) {
			// The blank placeholder commands are ignored; only the labelled left and right
			// commands queue a key.
			if (command != blankLeftCommand && command != blankRightCommand) {
				if (command == leftCommand) {
					pendingKey = 32768;
				} else if (command == rightCommand) {
					pendingKey = 32769;
				}
			}
		}
	};

	public int phase = 0;

	// Graphics objects for buffered graphics
	public Graphics graphics;

	public Graphics bufferGraphics;

	// loading stage bits: 1 the track's clips, 2 the sprite sheets, 4 the texts; 7 means every
	// stage is done
	public int loadStageBits = 0;

	public int loadProgress = 0;
	public int soundOn = 1;

	public byte currentTrack;
	public byte soundTrackCount;

	public byte[] trackTable;
	public byte soundClipCount;

	public byte[] clipParams;

	public StringBuffer[] trackNames;
	public int loadedCount = 0;

	public AudioClip[] audioClips;
	public int playingIndex;
	public int clipSlotCount = 0;

	public static Font font;
	public static int textMaxWidth;
	public static StringBuffer[] statusLines;
	public static int textSkip;

	public static int imageWidth;
	public static int imageHeight;

	public int keySlot;

	public int keyRingIndex;

	public int keyState;

	public int ringKeyState;
	public int[] keyPressRing;
	public int[] keyReleaseRing;
	public int inputFlags;
	public int previousKeys;
	public int newKeys;
	public int lastKeyCode;
	public int lastKeyFrame;
	public int keyTapCount;
	public int[] activeKeyMap;
	public LcgRandom levelRng;
	public LcgRandom rng;
	public int cameraSideOffset;
	public int cameraWrappedPos;
	public int cameraTrackPos;
	public int backdropScroll;
	public int backdropY;
	public int skyColor;
	public int floorColor;
	public int markerDotColor;
	public byte splashStep;
	public long stepStartTime;

	public int[] splashSpriteIds = { 720896, -1, 720897 };
	public int[] holdTimes = { 2000, 2000, 2000 };
	public LcgRandom menuRng;
	public int currentPage = 1;
	public int lastPaintedPage = 0;
	public int requestedPage = 1;
	public int previousPage;
	public int allowNarrowItem = 0;
	public int itemTextHeight = 0;
	public byte pageInputState = 0;
	public byte pageSetup = 0;
	public byte downKeyClimbs;
	public byte pageBuilt = 0;
	public byte languageIndex = 0;
	public int pageTick = 0;
	public int textPageRow = 0;
	public int menuResult = 0;
	public int pageAfterLoad = 0;
	public int highlightedItem = 1;
	public int settledHighlight = 1;
	public int contentOffset = 0;
	public int pendingTop = -1;
	public int drawStep = 0;
	public int[] itemCoords;
	public int[] drawnItemCoords;
	public Image[] imageCache;
	public int[] itemSizes;
	public int[] pageSelections;
	public int selectableMask = 0;
	public int openChoiceCount = 0;
	public int choiceMarkCount = 0;
	public int scrollOffset;
	public int targetScroll;
	public boolean itemsOverflow;
	public int pageLayoutBits = 0;
	public int[] pageLayoutTable;
	public int editCursor;
	public StringBuffer editBuffer;
	public int lastEditKeyTick;
	public int multiTapKey;
	public int[] prevMenuState;
	// key codes of the unlock sequence
	public int[] codeTable = { 56, 52, 56, 51, 54, 51, 49, 54 };

	public int keyIndex;

	public byte highestOpenLevel = 0;
	public byte levelsWon = 0;
	public int selectedLevel = 0;
	public int seriesRaceIndex = 0;
	public int currentSlot;

	public int drawnChoice;
	public int selectorChoice;
	public int playerCar;

	public int stageLevel;

	public int stageIndex;
	public int[] bonusTable;
	public int[] raceCarOrder;

	public int allLevelsWon = 0;
	public int rowIconBase;

	public int playerResult;
	public int resultGrade;

	public int[] carRatingBars = { 3, 4, 5, 5, 6, 6, 8, 8 };
	public char[] playerName;
	public int[] stageRecords;
	public char[][] recordNames;
	public char[][] defaultNames = { { 'S', 'P', 'I' }, { 'R', 'U', 'N' }, { 'C', 'A', 'R' }, { 'V', 'I', 'P' },
			{ 'B', 'E', 'A' }, { 'M', 'A', 'Y' }, { 'G', 'R', 'E' }, { 'P', 'H', 'O' } };

	public int[] raceResults;
	public int[] seriesPoints;
	public int[] standingsOrder;
	public int stageModeBits;
	public int[] stageModeMasks;

	public int settingsLoaded = -1;
	public byte defaultsUsed;
	/**
	* Flat array of 27-int records; record k starts at k * 27. Record 0 is the player, records 1
	* to 7 are indexed by column or segment plus one, and records 8 to 15 (offset 0xd8 up) are
	* projectiles. Field 5 is the track position, wrapped to trackLength, and -1 marks a free
	* projectile record. Field 4 is that position folded into 0..0x1ffff.
	*/
	public int[] carState;
	public int pickupCount;
	public int hitCount;
	public int[] boostLevelTable;
	public int[] hitChanceTable;
	public int[] maxEnergyTable;
	public int[] steerRates;
	public int[] speedProfiles;
	public int roadWidth;
	public int roadWidthScaled;
	public int horizonHeight = 18 + 36;
	public int floorTop;
	public int offsetX;
	public byte[] waveTable;
	public int curveStartDepth;
	public int curveSlope;
	public int curveBase;
	public int projectedX;
	public int projectedY;
	public int projectedGroundY;
	public int projectedScale;
	public int[] groundDotPositions;
	public int trackLength;
	public int[] trackItemCodes;
	public int[] segmentLengths;

	public int currentSegment;
	public int layoutSegment;
	public int segmentReached;
	public int departingRivalCar;
	public int rowInSegment;
	public int[] aiParams;

	public int levelLoadStep;
	public int[] stageTargets;
	public int[] raceKeyMap;
	public int raceClockFrames;
	public int raceEndFrame;
	public int backdropSlotOffset;
	public int[] placedItems;

	public int[] itemAppearFrames;
	public int[] itemTakenFlags;
	public int[] activeList;
	public int activeCount;
	public int[] objectIndices;
	public int visibleItemCount;
	public int lastPathHalf;
	public int lastPathCell;
	public boolean bonusSpawned;

	public boolean type102Placed;
	public boolean skipMirror;
	public int racePhase = 0;
	public int resumeFlag = 1;
	public int hiddenSinceUpdate;
	public int waitScreenShown;
	public int loadingFlag;
	public int musicClip = -1;
	public int lastMusicClip = -1;
	public int hiddenSinceKey;
	/**
	 * Indexed by the number of dots, 0 to 3.
	 */
	public StringBuffer[] dotLabels = { new StringBuffer(""), new StringBuffer("."), new StringBuffer(".."),
			new StringBuffer("...") };
	public int clipPlaying;

	public int[] menuKeyMap;
	public int[] nameEntryKeyMap;
	public byte[] sheetSlotBanks;

	public short[][] frameSourceX;
	public short[][] frameSourceY;
	public short[][] frameWidths;
	public short[][] frameHeights;
	public short[][] frameOriginX;
	public short[][] frameOriginY;
	public Image[] images;
	public int clipX;
	public int clipY;
	public int clipWidth;
	public int clipHeight;
	public int sheetLoadSlot = 0;
	public byte loadedLanguage;
	public byte[] textSlotBanks;

	public StringBuffer[][] textBanks;
	public int textLoadSlot = 0;
	public int[][] menuItemTables;

	public MACH_2 gameModel;

	public boolean hidden = false;
	public int hideCount = 0;

	public void run() {
		// MIDP's removeCommand(null) does nothing, and MicroEmulator throws on it, so it is not
		// called here.
		while (gameModel.state != 0) {
			// keep looping without updating while the canvas is hidden
			if (!isShown()) {
				Thread.yield();
				continue;
			}
			startTime = System.currentTimeMillis();
			updateFrame();
			repaint();
			serviceRepaints();
			updateMusic();
			// Each frame is held to the current screen's frame time, frameTimeMillis milliseconds.
			long wait = frameTimeMillis - (System.currentTimeMillis() - startTime);
			if (wait > 0) {
				try {
					Thread.sleep(wait);
				} catch (InterruptedException e) {
				}
			}
		}
		// Sound is stopped before the MIDlet is destroyed.
		stopAllSound();
		gameModel.destroyApp(false);
		gameModel.notifyDestroyed();
	}

	// Sets the labels of the left and right soft-key commands; a null label
	// falls back to a blank command.
	public void setLabels(StringBuffer left, StringBuffer right) {
		boolean leftDiff = false;
		boolean rightDiff = false;
		acquireText(0);
		if (this.blankLeftCommand == null) {
			// The blank commands are created once and kept as blankLeftCommand and blankRightCommand, the
			// fallbacks for null labels.
			this.blankLeftCommand = this.leftCommand = new Command(" ", Command.ITEM, 1);
			this.blankRightCommand = this.rightCommand = new Command(" ", Command.ITEM, 5);
		}
		// Labels are compared by reference, so editing the same StringBuffer and passing it again
		// does not refresh the command.
		if (this.rightLabel != right) {
			rightDiff = true;
		}
		if (this.leftLabel != left) {
			leftDiff = true;
		}
		// Both commands are removed and then re-added left before right, so their order stays
		// fixed whichever label changed.
		if (leftDiff || rightDiff) {
			removeCommand(this.rightCommand);
			removeCommand(this.leftCommand);
		}
		if (rightDiff) {
			if (right != null) {
				this.rightCommand = new Command(toText(right), Command.ITEM, 5);
			} else {
				this.rightCommand = this.blankRightCommand;
			}
			this.rightLabel = right;
		}
		if (leftDiff) {
			if (left != null) {
				this.leftCommand = new Command(toText(left), Command.ITEM, 1);
			} else {
				this.leftCommand = this.blankLeftCommand;
			}
			this.leftLabel = left;
		}
		if (leftDiff || rightDiff) {
			addCommand(this.leftCommand);
			addCommand(this.rightCommand);
		}
	}

	/////////////////////////////////////////////////////////////
	// AUDIO
	/////////////////////////////////////////////////////////////
	public int getTrackClipCount() {
		if (currentTrack == -1) {
			return 0;
		}
		// Each track has a two-byte entry at n*2, low byte first, giving the offset of its record:
		// a clip count followed by that many clip numbers. Entries 0x10, 0x00 point to offset 16.
		int recordOffset = trackTable[currentTrack << 1] + (trackTable[(currentTrack << 1) + 1] << 8);
		return trackTable[recordOffset];
	}

	/**
	 * Loads one clip per call so loading can be spread over frames; returns true once loadedCount
	 * reaches the track's clip count. A failed load leaves loadedCount unchanged, so the next call
	 * retries the same clip.
	 */
	public boolean loadNextTrackClip() {
		if (currentTrack == -1) {
			return true;
		}
		int recordOffset = trackTable[currentTrack << 1] + (trackTable[(currentTrack << 1) + 1] << 8);
		byte clipNumber = trackTable[recordOffset + 1 + loadedCount];
		try {
			// A name without a leading '/' resolves inside this class's package, the same
			// /MACH/S<n> path that loadClip uses.
			loadClip(clipNumber, getClass().getResourceAsStream("S" + clipNumber), 0);
			loadedCount++;
		} catch (Exception err) {
		}
		return loadedCount == getTrackClipCount();
	}

	public void playTrack(int n) {
		// Replaying the current track or an index at or above soundTrackCount does nothing.
		if (currentTrack == n) {
			return;
		}
		if (n >= soundTrackCount) {
			return;
		}
		if (currentTrack != -1) {
			stopTrack(false);
		}
		int readPos = trackTable[n << 1] + (trackTable[(n << 1) + 1] << 8);
		try {
			int clipsLeft = trackTable[readPos++];
			for (; clipsLeft > 0; clipsLeft--) {
				byte clipNumber = trackTable[readPos++];
				loadClip(clipNumber, getClass().getResourceAsStream("S" + clipNumber), 0);
			}
		} catch (Exception err) {
		}
		// Set even when a clip failed to load, because the catch only ends the loop.
		currentTrack = (byte) n;
	}

	public void stopTrack(boolean keepSelected) {
		if (currentTrack == -1) {
			return;
		}
		onTrackStop(0, 0);
		stopPlayingClip(0);
		int readPos = trackTable[currentTrack << 1] + (trackTable[(currentTrack << 1) + 1] << 8);
		int clipsLeft = trackTable[readPos++];
		for (; clipsLeft != 0; clipsLeft--) {
			stopClip(trackTable[readPos++]);
		}
		// With true the track stays selected and loadedCount is reset so loadNextTrackClip can load it
		// again; with false no track is selected.
		if (!keepSelected) {
			currentTrack = -1;
		} else {
			loadedCount = 0;
		}
	}

	// prepare audioClips array
	public void initClips(int offset, int clipCount) {
		if (clipCount <= 0) {
			return;
		}
		audioClips = new AudioClip[clipCount];
		// clipSlotCount holds the clip count and is the bound that playClip checks.
		clipSlotCount = clipCount;
		playingIndex = -1;
		for (int i = 0; i < clipSlotCount; i++) {
			audioClips[i] = null;
		}
	}

	// prepare clip
	public void loadClip(int i, InputStream stream, int clipFormat) throws Exception {
		// Stops whatever clip is playing, not only slot i, before the slot is replaced.
		if (audioClips[i] != null) {
			stopPlayingClip(i);
		}
		audioClips[i] = new AudioClip(1, "/MACH/S" + i);
		closeStream(stream);
	}

	// play clip by index at specified volume
	public void playClip(int clipIndex, int duration, int volumeStep, int volume) {
		// volumeStep is the volume step and 0 means silent; it is passed as volumeStep * 5, so 4 gives 20.
		if (volumeStep == 0) {
			return;
		}
		if (clipIndex > clipSlotCount) {
			return;
		}
		if (audioClips[clipIndex] == null) {
			return;
		}

		try {
			// Only one clip plays at a time; playingIndex records which one.
			stopPlayingClip(playingIndex);
			audioClips[clipIndex].play(1, volumeStep * 5);
			playingIndex = clipIndex;
		} catch (Exception err) {
		}
	}

	public void onTrackStop(int time, int startTime) {
		// nothing needs to happen
	}

	// stops a clip and releases it
	public void stopClip(int i) {
		try {
			if (audioClips[i] != null) {
				audioClips[i].stop();
				audioClips[i] = null;
			}
		} catch (Exception err) {
		}
	}

	public int isClipPlaying(int clipIndex) {
		// 1 while a clip paused by playClip has not been stopped.
		if (playingIndex == -1) {
			return 0;
		}
		return 1;
	}

	public void stopPlayingClip(int clipIndex) {
		if (playingIndex == -1) {
			return;
		}
		audioClips[playingIndex].stop();
		playingIndex = -1;
	}

	public void stopAllSound() {
		stopPlayingClip(0);
	}

	/////////////////////////////////////////////////////////////
	// STREAMS
	/////////////////////////////////////////////////////////////
	// convert bytes to int (little-endian)
	public static int readInt(byte[] a, int i) {
		// Each of the three low bytes is masked to 0..255 ((a + 256) & 0xFF, since + binds before
		// &), while the top byte keeps its sign so bit 31 comes out right; bytes {0x01, 0x02,
		// 0x03, 0x04} give 0x04030201.
		return (a[i++] + 256 & 0xFF) | ((a[i++] + 256 & 0xFF) << 8) | ((a[i++] + 256 & 0xFF) << 16)
				| (a[i] << 24);
	}

	// convert int to bytes (little-endian)
	public static int writeInt(int n, byte[] a, int i) {
		a[i++] = (byte) (n & 0xFF);
		a[i++] = (byte) ((n >> 8) & 0xFF);
		a[i++] = (byte) ((n >> 16) & 0xFF);
		a[i++] = (byte) ((n >> 24) & 0xFF);
		// Returns the index after the four bytes, so writes can be chained.
		return i;
	}

	public InputStream openResource(String filename) {
		return getClass().getResourceAsStream(filename);
	}

	public static int readUnsignedByte(InputStream stream) {
		int c = -1;
		try {
			c = stream.read();
		} catch (Exception err) {
		}
		return c;
	}

	public static byte readByte(InputStream stream) {
		int c = -1;
		try {
			c = stream.read();
		} catch (Exception err) {
		}
		// Returns -1 both for a 0xFF byte and at end of stream; use readUnsignedByte where they
		// must be told apart.
		return (byte) c;
	}

	public static short readShort(InputStream stream) {
		short a = 0;
		try {
			// little-endian
			a = (short) stream.read();
			// At end of stream read() returns -1, so every bit of the result is set.
			a |= stream.read() << 8;
		} catch (Exception err) {
		}
		return a;
	}

	public static int readIntLE(InputStream stream) {
		int a = 0;
		try {
			// little-endian
			a = stream.read();
			a |= stream.read() << 8;
			a |= stream.read() << 16;
			a |= stream.read() << 24;
		} catch (Exception err) {
		}
		return a;
	}

	public static void readBytes(InputStream stream, byte[] a, int i, int n) {
		try {
			for (int k = 0; k < n; k++) {
				a[i++] = readByte(stream);
			}
		} catch (Exception err) {
		}
	}

	public static void readInts(InputStream stream, int[] a, int i, int n) {
		try {
			for (int k = 0; k < n; k++) {
				a[i++] = readIntLE(stream);
			}
		} catch (Exception err) {
		}
	}

	public static int skipBytes(InputStream stream, int n) {
		int ret = -1;
		try {
			// Returns the count actually skipped, or -1 on an exception.
			ret = (int) stream.skip(n);
		} catch (Exception err) {
		}
		return ret;
	}

	public static void closeStream(InputStream stream) {
		try {
			stream.close();
		} catch (Exception err) {
		}
	}

	/////////////////////////////////////////////////////////////
	// SAVE / LOAD
	/////////////////////////////////////////////////////////////
	public static int saveRecord(String recordName, int recordIndex, int n, byte[] b) {
		// RecordStore IDs start at 1, so slot 0 is stored as record 1.
		++recordIndex;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(recordName, true);
			// make sure the records up to the index exist first
			int total = rs.getNumRecords();
			// Empty records are added until the ID exists; this matches the slot only while the
			// store's IDs run 1, 2, 3 without gaps.
			while (total < recordIndex) {
				rs.addRecord(null, 0, 0);
				total++;
			}
			// The old record's bytes are freed by the overwrite, so they count toward the space
			// needed for n bytes; returns -1 when they do not fit, otherwise n.
			if (rs.getSizeAvailable() + rs.getRecordSize(recordIndex) < n) {
				rs.closeRecordStore();
				return -1;
			}
			rs.setRecord(recordIndex, b, 0, n);
			rs.closeRecordStore();
		} catch (RecordStoreException err) {
			n = -1;
			try {
				rs.closeRecordStore();
			} catch (Exception closeErr) {
			}
		}
		return n;
	}

	public static byte[] loadRecord(String recordName, int recordIndex) {
		byte[] a;
		// Same 1-based shift as saveRecord; a missing store throws RecordStoreNotFoundException, a
		// RecordStoreException, so the result is null.
		++recordIndex;
		try {
			RecordStore rs = RecordStore.openRecordStore(recordName, false);
			if (rs.getNumRecords() < recordIndex) {
				rs.closeRecordStore();
				return null;
			}
			a = rs.getRecord(recordIndex);
			rs.closeRecordStore();
		} catch (RecordStoreException err) {
			a = null;
		}
		return a;
	}

	/////////////////////////////////////////////////////////////
	// GRAPHICS METHODS
	/////////////////////////////////////////////////////////////
	public static void drawOutlinedString(String text, Graphics canvas, int x, int y, int anchor) {
		// Draws the text nine times at offsets -1..1 around the position; the caller draws the
		// main colour on top afterwards.
		for (int xx = -1; xx < 2; xx++) {
			for (int yy = -1; yy < 2; yy++) {
				canvas.drawString(text, x + xx, y + yy, anchor);
			}
		}
	}

	// Draws word-wrapped text and returns the y position below the last line.
	// Flags: 1 = outline, 2 = center vertically around y, 4 = continue from textSkip
	// and stop once maxLines (a height) is exceeded. '@' forces a line break,
	// "&n" inserts statusLines[n - 1] and '\u00a7' is drawn as a space.
	public static int drawWrappedText(StringBuffer text, Graphics canvas, int x, int y, int anchor, int face,
			int style, int size, int letterSpacing, int wrapWidth, int heightLimit, int color, int flags,
			int outlineColor, int bgColor) {
		String strng = text.toString();
		font = Font.getFont(face, style, size);
		if (canvas != null) {
			canvas.setFont(font);
		}
		String word = "";
		int i = 0, k = 0, w, breakPos;
		int textLength;
		// height used so far, checked against heightLimit
		int usedHeight = letterSpacing;
		if ((flags & 4) != 0) {
			// textSkip must not exceed the text length; it is where the previous page stopped.
			strng = strng.substring(textSkip);
		}
		Image textBuffer = null;
		Graphics textBufferCanvas = null;
		if (canvas != null) {
			textBuffer = Image.createImage(wrapWidth, letterSpacing);
			textBufferCanvas = textBuffer.getGraphics();
			textBufferCanvas.setFont(font);
		}
		int y0;
		int lineWidth, nextSpace;
		int yPosition;
		k = 0;
		i = 0;
		StringBuffer wordBuffer = new StringBuffer();

		textLength = strng.length();
		textMaxWidth = 0;
		y0 = yPosition = y;
		// if this is vertically centered, the first pass only measures the used area
		if ((flags & 2) != 0) {
			yPosition = 0;
		}
		while (k < textLength) {
			// take the next word including its trailing space
			if ((nextSpace = strng.indexOf(" ", i)) == -1) {
				// A final word with no space runs to the end of the text.
				nextSpace = strng.length() - 1;
			}
			word = strng.substring(i, nextSpace + 1);
			if ((breakPos = word.indexOf("@")) != -1) {
				// forced line break: cut the word at the marker
				word = word.substring(0, breakPos);
				k++;
			} else if (word.indexOf("&") != -1) {
				// parse the number after '&' and insert that status line
				int count = 0;
				w = 1;
				while (w < word.length()) {
					char c = word.charAt(w);
					if (c >= '0' && c <= '9') {
						count = count * 10 + (c - '0');
						w++;
					} else {
						break;
					}
				}
				// The number after '&' is 1-based and is read from the second character, so '&'
				// must start the word; "&0" or a missing number indexes statusLines[-1] and
				// throws.
				String ext = statusLines[count - 1].toString();
				strng = new StringBuffer().append(strng.substring(0, i)).append(ext)
						.append(strng.substring(i + w)).toString();
				k += w;
				textLength += ext.length();
				word = "";
			} else {
				i += word.length();
			}
			lineWidth = font.stringWidth(new StringBuffer().append(word).append(wordBuffer.toString()).toString());
			// Words are gathered while the line still fits, text remains and no '@' break is
			// pending.
			if (lineWidth <= wrapWidth && k + wordBuffer.length() < textLength && breakPos == -1) {
				// add current word to buffer and move to next word
				wordBuffer.append(word);
				continue;
			}
			if (breakPos != -1) {
				// At a forced break the word before '@' joins the line only if it fits, and i is
				// moved past the marker.
				if (lineWidth < wrapWidth) {
					wordBuffer.append(word);
					i += breakPos + 1;
				}
				word = "";
			}
			//////////////////////////////////////////////////
			// draw the finished line, if required
			//////////////////////////////////////////////////
			if ((flags & 2) == 0) {
				String toDraw = wordBuffer.toString().replace('\u00a7', ' ');
				if (canvas != null) {
					// Lines reaching the screen bottom are drawn through a one-line image of
					// wrapWidth by letterSpacing, centred in the clip width.
					if (yPosition + letterSpacing >= screenHeight) {
						// near the bottom: draw through the line buffer
						textBufferCanvas.setColor(bgColor);
						textBufferCanvas.fillRect(0, 0, wrapWidth, letterSpacing);
						if ((flags & 1) != 0) { // draw a border
							textBufferCanvas.setColor(outlineColor);
							drawOutlinedString(toDraw, textBufferCanvas, x
									- ((canvas.getClipWidth() - wrapWidth) >> 1), 0, anchor);
						}
						textBufferCanvas.setColor(color);
						textBufferCanvas.drawString(toDraw,
								x - ((canvas.getClipWidth() - wrapWidth) >> 1), 0, anchor);
						canvas.drawImage(textBuffer, (canvas.getClipWidth() - wrapWidth) >> 1, yPosition, 0);
					} else { // draw directly to the passed graphics
						if ((flags & 1) != 0) { // draw a border
							canvas.setColor(outlineColor);
							drawOutlinedString(toDraw, canvas, x, yPosition, anchor);
						}
						canvas.setColor(color);
						canvas.drawString(toDraw, x, yPosition, anchor);
					}
				}
				// save largest width of the drawn lines
				if ((lineWidth = font.stringWidth(toDraw)) > textMaxWidth) {
					textMaxWidth = lineWidth;
				}
			}
			k += wordBuffer.length();
			wordBuffer.setLength(0);
			// move to next line
			usedHeight += letterSpacing;
			yPosition += letterSpacing;
			// stop once the height limit is exceeded
			if ((flags & 4) != 0 && usedHeight > heightLimit) {
				break;
			}
			// The word that overflowed starts the next line.
			wordBuffer.append(word);
		}
		wordBuffer = null;
		System.gc();
		textBuffer = null;
		textBufferCanvas = null;
		System.gc();
		// center vertically if that was requested
		if ((flags & 2) != 0) {
			return drawWrappedText(text, canvas, x, y0 - (yPosition >> 1), anchor, face, style, size, letterSpacing,
					wrapWidth, heightLimit, color, flags & (~2), outlineColor, bgColor);
		}

		if ((flags & 4) != 0) {
			if (k < textLength) {
				// Saves where the next page begins, before the word carried over; 0 once all text
				// has been shown.
				textSkip = textSkip + i - word.length();
			} else {
				textSkip = 0;
			}
		}
		return yPosition;
	}

	public static Image loadImage(String filename) {
		String resourcePath = new StringBuffer().append("/MACH/").append(filename).toString();
		Image loadedImage = null;
		try {
			loadedImage = Image.createImage(resourcePath);
			// On failure null is returned and imageWidth and imageHeight keep the previous image's
			// size.
			imageWidth = loadedImage.getWidth();
			imageHeight = loadedImage.getHeight();
		} catch (Exception err) {
		}
		return loadedImage;
	}

	/////////////////////////////////////////////////////////////
	// Draw Progress Bar
	/////////////////////////////////////////////////////////////
	public static void drawProgressBar(int x, int y, int width, int height, int progress, int max, int borderColor,
			int barColor, Graphics graphics) {
		int reducedWidth = width - 4; // room for border and gap on both sides
		// draw a white background
		graphics.setColor(0xFFFFFF);
		graphics.fillRect(x, y, width, height);
		// draw border
		graphics.setColor(borderColor);
		graphics.drawRect(x, y, width - 1, height - 1);
		// calculate bar length
		int barLength = (progress * reducedWidth) / max;
		// draw progress
		graphics.setColor(barColor);
		graphics.fillRect(x + 2, y + 2, barLength, height - 4);
	}

	// Maps a key code to the index used in the key table.
	public int mapKeyCode(int keyCode) {
		// Fixed key codes are checked before getGameAction, so they never fall through to a game
		// action.
		if (keyCode == '0') {
			return 0;
		} else if (keyCode == '1') {
			return 1;
		} else if (keyCode == '2') {
			return 2;
		} else if (keyCode == '3') {
			return 3;
		} else if (keyCode == '4') {
			return 4;
		} else if (keyCode == '5') {
			return 5;
		} else if (keyCode == '6') {
			return 6;
		} else if (keyCode == '7') {
			return 7;
		} else if (keyCode == '8') {
			return 8;
		} else if (keyCode == '9') {
			return 9;
		} else if (keyCode == '*') {
			return 10;
		} else if (keyCode == '#') {
			return 11;
		} else if (keyCode == 32768) {
			return 32;
		} else if (keyCode == 32769) {
			return 33;
		} else if (keyCode == -3) {
			return 20;
		} else if (keyCode == -4) {
			return 21;
		} else if (keyCode == -1) {
			return 18;
		} else if (keyCode == -2) {
			return 19;
		} else if (keyCode == -6) {
			return 15;
		} else if (keyCode == -7) {
			return 16;
		} else if (keyCode == -8) {
			return 14;
		}
		/////////////////////////////////////////////////////////////
		// check actions
		/////////////////////////////////////////////////////////////
		int ga = getGameAction(keyCode);
		if (ga == Canvas.UP) {
			return 23;
		} else if (ga == Canvas.DOWN) {
			return 24;
		} else if (ga == Canvas.LEFT) {
			return 25;
		} else if (ga == Canvas.RIGHT) {
			return 26;
		} else if (ga == Canvas.FIRE) {
			return 27;
		} else if (ga == Canvas.GAME_A) {
			return 28;
		} else if (ga == Canvas.GAME_B) {
			return 29;
		} else if (ga == Canvas.GAME_C) {
			return 30;
		} else if (ga == Canvas.GAME_D) {
			return 31;
		}
		// unsupported key
		return 34;
	}

	public void keyReleased(int _keyCode) {
		setKeyUp(activeKeyMap[mapKeyCode(_keyCode)]);
	}

	public void keyPressed(int _keyCode) {
		lastKeyFrame = phase;
		// update times pressed
		if (lastKeyCode == _keyCode) {
			keyTapCount++;
		} else {
			keyTapCount = 1;
		}
		lastKeyCode = _keyCode;
		// set key bit
		setKeyDown(activeKeyMap[mapKeyCode(_keyCode)]);
	}

	public void setKeyDown(int i) {
		keyState |= i;
		// keyPressRing and keyReleaseRing are 16-entry rings sharing keyRingIndex; presses and releases
		// each take the next slot, and bits OR into whatever the slot already holds.
		keyPressRing[keyRingIndex++] |= i;
		keyRingIndex &= 0xF;
	}

	public void setKeyUp(int i) {
		keyState &= ~i;
		keyReleaseRing[keyRingIndex++] |= i;
		keyRingIndex &= 0xF;
	}
	
	// Key-state latching and key ring handling, saving and loading of settings, name entry,
	// menu and title-bar drawing, and the start-up routine of the game canvas.
	public void latchKeys(){
		// A queued key is pressed and released around the read of keyState, so it shows in
		// inputFlags for exactly this frame.
		if(this.pendingKey != 0){
			keyPressed(this.pendingKey);
			this.inputFlags = this.keyState;
			this.keyReleased(this.pendingKey);
			this.pendingKey=0;
		}else{
			this.inputFlags = this.keyState;
		}

		// newKeys holds the bits that are set now but were clear last frame, because previousKeys
		// still holds last frame's state. Each press counts once. Example: last frame 0x08, now
		// 0x18, gives newKeys 0x10.
		this.newKeys = (this.inputFlags ^ this.previousKeys) & this.inputFlags;
		this.previousKeys = this.inputFlags;
	}

	public void advanceKeySlot(){
		if(this.pendingKey != 0){
			keyPressed(this.pendingKey);
			this.keyReleased(this.pendingKey);
			this.pendingKey=0;
		}

		// The slot's release bits are cleared before its press bits are set. So a press and a
		// release queued in the same slot leave the key down for this frame. The slot is then
		// emptied for reuse.
		this.ringKeyState &= (-1) - this.keyReleaseRing[this.keySlot];
		this.ringKeyState |= this.keyPressRing[this.keySlot];
		this.keyReleaseRing[this.keySlot] = this.keyPressRing[this.keySlot] = 0;

		// The read position stops at keyRingIndex. The &0xf wraps 15 to 0 in the 16-slot ring.
		if(this.keySlot != this.keyRingIndex){
			this.keySlot = (this.keySlot + 1) & 0xf;
		}

		this.inputFlags = this.ringKeyState;
		this.newKeys = ((this.inputFlags ^ this.previousKeys) & this.inputFlags);
		this.previousKeys = this.inputFlags;
	}

	public void resetKeys(){
		for(this.keySlot = 0;this.keySlot < 16;this.keySlot++){
			this.keyPressRing[this.keySlot] = 0;
			this.keyReleaseRing[this.keySlot] = 0;
		}

		this.lastKeyFrame=this.keyTapCount = 0;
		this.newKeys = this.previousKeys = this.inputFlags = this.ringKeyState = this.keyState = this.lastKeyCode=0;
		this.keyRingIndex = 0;
		// Starting at 15 with the write index at 0 makes the first advance read the emptied slot
		// 15 and then step onto 0.
		this.keySlot = 15;
	}

	public void saveSettings(){
		// Layout: bytes 0-3 hold the length marker 190 and bytes 5-9 the options. Bytes 10-153
		// hold twelve rows of three 4-byte ints (12 bytes each), and bytes 154-189 hold twelve
		// three-letter names. Byte 4 stays zero.
		byte data[] = new byte[190];

		data[5] = (byte)this.soundOn;
		data[6] = this.languageIndex;
		data[7] = this.downKeyClimbs;
		data[8] = this.highestOpenLevel;
		data[9] = this.levelsWon;

		for(int i = 0;i < 12;i++){
			int rowBase = i * 3;
			writeInt(stageRecords[rowBase] ,data, 10 + i * 12);
			writeInt(stageRecords[rowBase + 1] ,data, 10 + i * 12 + 4);
			writeInt(stageRecords[rowBase + 2] ,data, 10 + i * 12 + 4 +4);

			for(int j = 0;j < 3;j++){
				// Only the low 8 bits of each char are stored.
				data[154 + i * 3 + j] = (byte)recordNames[i][j];
			}
		}
		writeInt(190 ,data, 0);
		int written = saveRecord("S0", 0, 190, data);
		// On a short write the record is cut to a zero header, so loadSettings falls back to
		// defaults rather than reading a partial layout.
		if(written != 190){
			writeInt(0,data,0);
			saveRecord("S0",0,4,data);
		}
	}

	public void loadSettings(){
		// Loads only once per canvas; later calls keep the values in memory.
		if(settingsLoaded==1) return;
		settingsLoaded=1;

		byte data[] = loadRecord("S0",0);
		// A record is accepted only if its header holds 190. A missing, short or zeroed record
		// takes the defaults, and languageIndex then keeps its current value.
		if(data != null && readInt(data,0) == 190){
			// Bytes are signed, so a stored value above 127 comes back negative.
			soundOn=data[5];
			languageIndex=data[6];
			downKeyClimbs=data[7];
			highestOpenLevel=data[8];
			levelsWon=data[9];

			for(int i = 0;i < 12;i++){
				int rowBase = i * 3;
				stageRecords[rowBase] = readInt(data,10 + i * 12 );
				stageRecords[rowBase + 1] = readInt(data,10 + i * 12 + 4);
				stageRecords[rowBase + 2] = readInt(data,10 + i * 12 + 4 +4);

				for(int j = 0;j < 3;j++){
					recordNames[i][j] = (char)data[154 + i * 3 + j];
				}
			}
			defaultsUsed=0;
		}else{
			//default
			soundOn = 1;
			downKeyClimbs = 1;
			highestOpenLevel = 0;
			levelsWon = 0;
			for(int i = 0;i < 12;i++){
				int rowBase = i * 3;
				
				// The default first value is 0 for rows 2, 6 and 10 and 5400 for the rest. Names
				// and second values repeat with period 8.
				if(i % 4 == 2){
					stageRecords[rowBase] = 0;
				}else{
					stageRecords[rowBase] = 5400;
				}
				stageRecords[rowBase + 1] = (i % 8);
				stageRecords[rowBase + 2] = 0;

				for(int j = 0;j < 3;j++){
					recordNames[i][j] = defaultNames[i % 8][j];
				}				
			}		
			defaultsUsed=1;
		}
		// Both paths reset the name-entry buffer to "AAA".
		for(int j = 0;j < 3;j++){
			playerName[j]='A';
		}
	}

	/**
	 * stageIndex (0-11) picks the row for both the name and the three values. Every store
	 * rewrites the whole record.
	 */
	public void saveStageRecord(int recordResult){
		int base = this.stageIndex;
		for(int j = 0;j < 3;j++){
			recordNames[base][j] = playerName[j];
		}
		base *= 3;
		stageRecords[base] = recordResult;
		stageRecords[base + 1] = playerCar;
		stageRecords[base + 2] = resultGrade;

		saveSettings();
	}
	
	public void releaseImages(){
		for(int i=0;i<15;i++){
			imageCache[i]=null;
		}
		System.gc();
	}
	public void drawNamedItem(int resId,Graphics g,int cacheId,int labelY,int itemWrapWidth,int color){
		StringBuffer name = getText(resId);
		drawWrappedText(name,g,imageCache[cacheId].getWidth() >> 1,labelY + 1,17 ,0,0,0,15,itemWrapWidth,0,color,1,0,0x7a6577);		
	}	

	public int renderItemText(Graphics g,int resId,int cacheId,int y,int destWidth,int itemWrapWidth,int fullWidth){		
		StringBuffer name;

		if(currentPage == 7 || currentPage == 12 || currentPage == 23){
			itemWrapWidth-=8;
		}

		name = getText(resId);
		// This pass, with no Graphics, only measures; h is the wrapped itemWrapWidth plus one pixel.
		int h = 1+drawWrappedText(name,null, GameCanvas.screenWidth >> 1, 0, 17 ,0,0,0,15,itemWrapWidth,0,-1,0,0,0);

		int base=( cacheId << 1);
		// Width is textMaxWidth plus 6, rounded up to a multiple of 8. Example: 51 gives 57, which
		// rounds to 64.
		int w = ((GameCanvas.textMaxWidth + 6+7) >> 3) << 3;

		// Items are at least half the screen wide unless bit 0 of allowNarrowItem is set. allowNarrowItem is cleared
		// at the end, so the bit applies to one item only.
		if((this.allowNarrowItem&1) == 0 && w < GameCanvas.screenWidth/2){
			w = GameCanvas.screenWidth/2;
		}

		// itemCoords holds the layout (x, y) pair per item; drawItem copies the drawn pair into
		// drawnItemCoords.
		this.itemCoords[base] = (GameCanvas.screenWidth - w) >> 1;
		this.itemCoords[base + 1] = y;

		// On pages 7, 12 and 23 the text was measured 8 pixels narrower. It now wraps to w, and
		// the image gets 4 extra pixels.
		if(currentPage == 7 || currentPage == 12 || currentPage == 23){
			itemWrapWidth=w;
			w+=4;
		}

		this.imageCache[(base >> 1)] = Image.createImage(w,h);
		Graphics g2 = (this.imageCache[(base >> 1)]).getGraphics();
		g2.setColor(0x7a6577);
		g2.fillRect(0, 0, this.imageCache[(base >> 1)].getWidth(), this.imageCache[(base >> 1)].getHeight());

		drawNamedItem(resId, g2, (base >> 1),0,itemWrapWidth,0xeee7ec);

		this.itemSizes[(base >> 1)<<1] = w;
		this.itemSizes[((base >> 1)<<1) + 1] = h;

		this.allowNarrowItem = 0;	

		return h;
	}

	public void drawItem(int i){			
		if(this.requestedPage==0 && this.pageTick>=0) return;

		int x = this.itemCoords[ i << 1];
		int y = this.itemCoords[(i << 1)+1];
		int boxH = this.itemSizes[(i<<1)+1];

		if((this.pageLayoutBits&0x1000)!=0){
			int boxY = y-4 + scrollOffset;
			if(18 > boxH){
				boxH = 18;
			}
			boxH += 2;
			graphics.setColor(0x7a6577);
			graphics.fillRect(0,boxY, GameCanvas.screenWidth,boxH);
			graphics.setColor(0xffffff);
			graphics.drawLine(0,boxY-1, GameCanvas.screenWidth,boxY-1);
			graphics.drawLine(0,boxY+boxH, GameCanvas.screenWidth,boxY+boxH);
			y=boxY+((boxH-this.itemSizes[(i<<1)+1])>>1)-scrollOffset;
		}

		if(this.pageInputState==1){
			if(currentPage != 22){			
				graphics.setColor(0xeee7ec);				
				graphics.drawLine(0,y - 2-1 + scrollOffset, GameCanvas.screenWidth,y - 2-1 + scrollOffset);
				graphics.setColor(0x7a6577);
				graphics.fillRect(0,y - 2 + scrollOffset, GameCanvas.screenWidth,this.itemSizes[(i<<1)+1] + 2);
				graphics.setColor(0xb5b6cf);
				graphics.drawLine(0,y+this.itemSizes[(i<<1)+1] + scrollOffset, GameCanvas.screenWidth,y + this.itemSizes[(i<<1)+1] + scrollOffset);
			}
			graphics.drawImage(this.imageCache[i],x,y + scrollOffset,0);
			if((this.pageLayoutBits & 4)!=0){
				if( (this.pageLayoutBits&0x10)==0 || i!=0 
				|| (this.pageLayoutBits & 4)==0
				){
					if(this.currentPage!=10 || this.previousPage==4){
						drawSprite(0,y-2+scrollOffset,0x70002, graphics, bufferGraphics);
						drawSprite(1+(choiceMarkCount-1)*3,y-2+scrollOffset,0x70004, graphics, bufferGraphics);
						int iconX=1;
						for(int j=0;j<this.choiceMarkCount;j++){
							drawSprite(iconX,y-2+scrollOffset,0x70003, graphics, bufferGraphics);
							if(j < this.openChoiceCount){
								drawSprite(iconX,y-2 + scrollOffset,0x70005, graphics, bufferGraphics);
							}else{
								drawSprite(iconX,y-2 + scrollOffset,0x70007, graphics, bufferGraphics);
							}
							iconX+=3;
						}										
						drawSprite(1+this.selectorChoice*3,y-2 + scrollOffset,0x70006, graphics, bufferGraphics);
					}
				}
			}			
		}
		// An item reaching past the bottom edge sets itemsOverflow, which makes handleMenu draw the
		// scroll arrows.
		if(this.pageInputState == 1 && (y + scrollOffset + this.itemSizes[(i<<1)+1])>GameCanvas.screenHeight){
			this.itemsOverflow = true;
		}
		this.drawnItemCoords[i << 1] = x;
		this.drawnItemCoords[(i << 1) + 1] = y;
		if((this.pageLayoutBits & 0x1000)!=0){
			int y2 = y-2 + scrollOffset+((boxH-18)>>1);
			if((this.pageLayoutBits & 0x10) !=0  && i==0) return;
			int rowIcon = this.rowIconBase+((this.standingsOrder[i-1])+this.playerCar)%8;
			if(this.standingsOrder[i-1] == 0){
				drawSprite((this.pageTick>>2)&1, y2+(getSpriteHeight(rowIcon)>>1), 0x70000, graphics, bufferGraphics);
			}
			drawSprite(0,y2+getOriginY(rowIcon), rowIcon, graphics, bufferGraphics);		
		}
	}

	/**
	 * Builds one item image per call and returns 128 until all menuSize items exist, which spreads
	 * image creation over several frames. Once built, it returns -1 on back and the highlighted
	 * index on select. Otherwise it returns the index with 0x80 set, or 128 when pageLayoutBits bit
	 * 0x40 selects free scrolling.
	 */
	public int handleMenu(Graphics g,int[] menuData,int menuOffset,int menuSize,int w){
		int y;

		if(this.pageBuilt==0){

			// On the first frame (pageTick 0) the image cache and layout counters are cleared
			// before building.
			if(this.pageTick == 0){
				for(int i=0;i<15;i++){
					this.imageCache[i] = null;
				}
				this.drawStep=0;
				this.selectableMask=0;
				this.itemsOverflow = false;
				System.gc();

				if((this.pageLayoutBits&1)!=0){
					this.contentOffset = 15;
				}else{
					this.contentOffset = 4;
				}
			}
			y = this.contentOffset + 6;

			if(this.drawStep != 0){
				// Each item starts 10 pixels below the bottom of the one before.
				y = this.itemCoords[((this.drawStep - 1)<<1)+1] + this.itemSizes[((this.drawStep - 1)<<1)+1] + 10;
			}

			// Items whose menuData entry is negative stay out of selectableMask and can never be
			// highlighted.
			if(menuData[this.drawStep + menuOffset] >= 0){
				this.selectableMask |= (1 << this.drawStep);
			}
			if(this.pendingTop != -1 && menuSize == 1){
				y = this.pendingTop;
				this.pendingTop = -1;
			}
			renderItemText(g,menuData[this.drawStep + menuOffset],this.drawStep,y,w, GameCanvas.screenWidth-10-10, GameCanvas.screenWidth);
			this.drawStep++;
			if(this.drawStep != menuSize) return 128;

			this.pageBuilt=1;
			// With bit 0x10, item 0 is a heading. It is never selectable, and the saved selection
			// for the page is at least 1.
			if((this.pageLayoutBits&0x10)!=0){
				this.selectableMask&=~1;
				if(this.pageSelections[this.currentPage] == 0){
					this.pageSelections[this.currentPage] = 1;
				}
			}
			// centre the items vertically when they do not fill the screen
			if((this.pageLayoutBits&0x20)!=0){
				int limitY = GameCanvas.screenHeight-5;
				int lastIdx=((this.drawStep-1) <<1)+1;		
				if((this.itemCoords[lastIdx] + this.itemSizes[lastIdx]) < limitY){
					int itemIdx = 0;
					if((this.pageLayoutBits&0x10)!=0){
						itemIdx++;
					}
					// Half the unused space goes above the items, and a heading is not moved.
					// Example: last bottom at 95 and limitY 135 give a gap of 40, so items move
					// down 20.
					int gap = limitY-(this.itemCoords[lastIdx] + this.itemSizes[lastIdx]);
					for(;itemIdx < this.drawStep;itemIdx++){
						this.itemCoords[(itemIdx<<1)+1] += gap>>1;
					}
				}
			}
			this.highlightedItem=this.pageSelections[this.currentPage];
			this.scrollOffset=this.targetScroll=0;
		}

		if(this.pageInputState == 1){
			if((this.pageLayoutBits&0x40)==0){
				this.targetScroll = 0;
				// The target scroll keeps the highlighted item's bottom at screenHeight-5.
				int highlightIdx = (this.highlightedItem << 1) +1;
				if((this.itemCoords[highlightIdx] + this.itemSizes[highlightIdx]) > (GameCanvas.screenHeight-5)){
					this.targetScroll = GameCanvas.screenHeight-5 - (this.itemCoords[highlightIdx] + this.itemSizes[highlightIdx]);
				}
			}
			int gap = this.scrollOffset - this.targetScroll;
			if(gap != 0){
				// The scroll covers half the remaining distance each frame.
				this.scrollOffset -= gap>>1;
			}
			for(int i=0;i<this.drawStep;i++){
				drawItem(i);
			}
			if(this.itemsOverflow){
				int scrollArrow = 0x80007;
				int x = GameCanvas.screenWidth -4;
				drawSprite(x,this.contentOffset + 5 + 8, scrollArrow , g, bufferGraphics);
				drawSprite(x,GameCanvas.screenHeight - 5 - 8, scrollArrow + 1, g, bufferGraphics);
			}
		}

		if((this.pageLayoutBits & 0x40)==0){
			int moveDir=0;

			if( (this.newKeys & 0x80) != 0){
				return -1;
			}else if((this.newKeys & 8) != 0){
				moveDir++;
			}else if((this.newKeys & 4) != 0){
				moveDir--;
			}else if((this.newKeys & 0x10) != 0){
				return this.highlightedItem;
			}
			// Steps at most menuSize times in the pressed direction, wrapping at both ends, until
			// a selectable item is found. With no movement key the highlight stays put.
			for(int i=0;i<menuSize;i++){
				this.highlightedItem += moveDir;
				if(this.highlightedItem < 0){
					this.highlightedItem=menuSize-1;
				}else if(this.highlightedItem == menuSize){
					this.highlightedItem=0;
				}
				if((this.selectableMask & (1 << this.highlightedItem))!=0) break;
			}

			return this.highlightedItem|0x80;
		}
		// Free scroll moves 8 pixels per new press and 2 per frame while a key is held.
		if(this.itemsOverflow || this.drawStep > 1){
			if((this.newKeys & 4)!=0){
				this.targetScroll += 8;
			}else if((this.newKeys & 8)!=0){
				this.targetScroll -= 8;
			}else if((this.inputFlags & 4)!=0){
				this.targetScroll += 2;
			}else if((this.inputFlags & 8)!=0){
				this.targetScroll -= 2;
			}
		}
		if((this.newKeys & 0x80)!=0){
			return -1;
		}else if((this.newKeys & 0x10)!=0){
			return 1;
		}
		int last=((this.drawStep-1) << 1) + 1;
		// Clamps so the last item's bottom plus 10 stays at or below screenHeight-5, and content
		// never scrolls below its start.
		if((this.targetScroll + this.itemCoords[last] + this.itemSizes[last]+10 + 5) < GameCanvas.screenHeight){
			this.targetScroll = GameCanvas.screenHeight-5 - this.itemCoords[last] - this.itemSizes[last]-10;
		}
		if(this.targetScroll > 0) this.targetScroll = 0;

		return 128;
	}

	/**
	 * A call with pageSetup 1 copies input and swaps in nameEntryKeyMap, keeping the old menu in
	 * prevMenuState. Later calls return 0 when a key changed the text, and -1 on cancel or 1 on
	 * confirm, both restoring the menu. Otherwise they return 128. editCursor is the cursor.
	 */
	public int editName(char[] input,int maxLen){
		StringBuffer s = null;

		if(this.pageSetup == 1){
			this.lastEditKeyTick = this.editCursor = 0;
			this.editBuffer = new StringBuffer().append(input);
			if(this.activeKeyMap != this.nameEntryKeyMap){
				this.resetKeys();
				this.prevMenuState = this.activeKeyMap;
				this.activeKeyMap = this.nameEntryKeyMap;
			}
			return 0;
		}
		if(this.newKeys!=0){
			this.lastEditKeyTick = this.pageTick;
			if(this.lastKeyCode >= '0' 
			&& this.lastKeyCode <= '9'){
				// Digit keys work multi-tap: the text for that digit lists its letters, and
				// keyTapCount picks one. A different digit first moves the cursor right, except
				// for the first digit typed.
				s = getText(327688 + this.lastKeyCode - '0');
				
				if(this.multiTapKey != this.lastKeyCode){
					if(this.multiTapKey!=0 && this.editCursor < (maxLen-1)){
						this.editCursor++;
					}
					this.keyTapCount=0;
					this.multiTapKey=this.lastKeyCode;
				}
				this.editBuffer.setCharAt(this.editCursor,s.charAt(keyTapCount % s.length())); 
				return 0;
			}else{
				this.multiTapKey=0;
			}
			if((this.newKeys & 0x80)!=0){
				this.resetKeys();
				this.activeKeyMap=this.prevMenuState;
				return -1;
			}else if((this.newKeys & 0x10)!=0){
				this.resetKeys(); 
				this.activeKeyMap=this.prevMenuState;
				return 1;
			}
			if(this.editCursor > 0){
				if((this.newKeys & 1)!=0){
					this.editCursor--;
				}
			}
			if(this.editCursor < (maxLen-1)){
				if((this.newKeys & 2)!=0){
					this.editCursor++;
				}
			}
			if((this.newKeys & 0xc)!=0){
				s = getText(327687);
				// Stepping goes through text 327687 and wraps at both ends. A character not found
				// there gives the first entry going forward or the last going backward.
				int idx = s.toString().indexOf(this.editBuffer.charAt(this.editCursor));
				idx++;
				// Only a lone 4 steps backward; 4 and 8 together step forward.
				if(this.newKeys == 4){
					idx -= 2;
				}
				if(idx >= s.length()) idx=0;
				if(idx < 0) idx = s.length()-1;
				
				this.editBuffer.setCharAt(this.editCursor,s.charAt(idx)); 
				return 0;
			}
		}else{
			// After more than 15 ticks without a key, a pending multi-tap letter is kept and the
			// cursor moves right.
			if((this.pageTick - this.lastEditKeyTick) > 15 
			&& this.editCursor < (maxLen -1) && this.multiTapKey!=0){
				this.multiTapKey=0;
				this.keyTapCount=0;
				this.editCursor++;
			}
		}
		return 128;
	}

	public void buildStatusLine(int raceStage){
		int lineB = 327700; 
		// Worked cases: raceStage 3 gives lineB 327700 and value 2, shown with the number 2. Param 6
		// with stageLevel 0 gives value 1. With stageLevel 1 it uses 327723 and shows no number.
		// Any value-2 case sets stageLevel to 3, which moves lineA to 327718 on the next call.
		int value = raceStage % 4;
		int lineA = 327715 + this.stageLevel;

		if(value == 0){
			lineB = 327721;  
		}
		if(value == 2){		
			lineA = 327720;
			lineB = 327722;
			if(this.stageLevel == 0){
				value--;
			}else if(this.stageLevel == 1){
				lineB++;
				value = 0;
			}
			this.stageLevel = 3;
		}

		if(lineB == 327700 
		&& value > 2){
			value--;
		}

		if(value == 0){
			GameCanvas.statusLines[0] = new StringBuffer().append(getText(lineA)).append(" - ").append(getText(lineB));
		}else{
			GameCanvas.statusLines[0] = new StringBuffer().append(getText(lineA)).append(" - ").append(getText(lineB)).append(" ").append(value).append(" ");
		}
	}


	public void drawResultRow(int number, int carKind, int rowGrade, int y, int showCursor, int cacheId){
		int x=(GameCanvas.screenWidth-16-30-18)>>1;
		int h = 23;
		int yOffset=0;
		// With cacheId -1 the bar is 21 pixels high and drawn 2 pixels lower, and no image is
		// drawn.
		if(cacheId == -1){
			h = 21;
			yOffset = -2;
		}
		graphics.setColor(0x7a6577);
		graphics.fillRect(0,y-yOffset, GameCanvas.screenWidth,h);
		graphics.setColor(0xffffff);
		graphics.drawLine(0,y-1-yOffset, GameCanvas.screenWidth,y-1-yOffset);
		graphics.drawLine(0,y+h-yOffset, GameCanvas.screenWidth,y+h-yOffset);
		if(cacheId != -1){
			x=5;
			graphics.drawImage(this.imageCache[cacheId],x+16,y+((h-itemSizes[(cacheId<<1)+1])>>1),0);
		}
		if(showCursor == 1){
			// The cursor arrow shifts one pixel every 4 ticks.
			drawSprite(x - 7-6+ ((this.pageTick>>2)&1),y-getOriginY(0x70008+carKind)+(getSpriteHeight(0x70008+carKind)>>1), 0x70000, graphics, bufferGraphics);
		}
		drawSprite(x - 7, y, 0x70008+carKind, graphics, bufferGraphics);

		if(this.playerResult != -1){			
			int digitX = GameCanvas.screenWidth -6- 51;
			int digitY= y+(-getOriginY(0x70008+carKind)+(getSpriteHeight(0x70008+carKind)>>1)-5);
			// Bits 2 or 4 of stageModeBits show number as a time. Otherwise it is drawn as two digits,
			// which holds only for 0-99.
			if((this.stageModeBits&6)!=0){
				drawSprite(digitX, digitY, 0x70022, this.graphics, this.bufferGraphics);
				digitX+=51;
				digitY+=1;
				x=drawTime(number,digitX,digitY);
			}else{				
				digitX+=51;
				digitY+=1;

				// two digits drawn right to left
				digitX-=6;
				drawSprite(digitX, digitY, 0x70013 + (number % 10), this.graphics, this.bufferGraphics);

				digitX-=6;
				drawSprite(digitX, digitY, 0x70013 + (number / 10), this.graphics, this.bufferGraphics);

				digitX-=12;

				digitY+=3;
				if((this.stageModeBits&0x10)!=0){
					drawSprite(digitX, digitY, 0x80009,graphics,bufferGraphics);
				}else{
					graphics.setColor(0x0000ff);
					drawShape(digitX,digitY,3,0);
				}			
				x=GameCanvas.screenWidth-6;

				x-=48;
			}
		}

		if ((this.currentPage != 21)) 
		{
			if ((this.previousPage != 19))
			{
				int iconX = 0 + ((21 + this.itemSizes[cacheId << 1] + x - 6) >> 1) - 8;
				iconX--;
				drawSprite(iconX, y + 12 - 7,0x80002+rowGrade, this.graphics, this.bufferGraphics);
			}
		}
	}


	/**
	 * Digits are drawn right to left from x: a fixed 0, then time%10, a separator, the two digits
	 * of (time/10)%60, a separator, and the two digits of (time/10)/60. Example: 7534 reads 12,
	 * 33, 40. At 100 or more in the leftmost part all digits show 9. Returns the leftmost x.
	 */
	public int drawTime(int time,int x,int y){
		int tenths=time%10;
		int seconds=time/10;
		if(tenths>10){
			tenths/=10;
		}
		int secondsPart=seconds%60;
		int secondOnes=secondsPart%10;
		int secondTens=secondsPart/10;
		int minutes=seconds/60;
		int minuteOnes=minutes%10;
		int minuteTens=minutes/10;
		if((minutes/100)!=0){
			minuteTens=minuteOnes=secondTens=secondOnes=tenths=9;
		}
		x-=6;drawSprite(x, y, 0x70013, this.graphics, this.bufferGraphics);
		x-=6;drawSprite(x, y, 0x70013 + tenths, this.graphics, this.bufferGraphics);
		x-=6;drawSprite(x, y, 0x7001d,this.graphics, this.bufferGraphics);
		x-=6;drawSprite(x, y, 0x70013 + secondOnes, this.graphics, this.bufferGraphics);
		x-=6;drawSprite(x, y, 0x70013 + secondTens, this.graphics, this.bufferGraphics);
		x-=6;drawSprite(x, y, 0x7001d,this.graphics, this.bufferGraphics);
		x-=6;drawSprite(x, y, 0x70013 + minuteOnes, this.graphics, this.bufferGraphics);
		x-=6;drawSprite(x, y, 0x70013 + minuteTens, this.graphics, this.bufferGraphics);
		return x;
	}

	public void initGame(GameCanvas canv){

		// Sizes pair up: 15 cached images each have an (x, y) pair in itemCoords, drawnItemCoords and
		// itemSizes, and stageRecords holds 12 saved rows of 3 values.
		this.pageSelections = new int[31];
		this.itemCoords = new int[30];
		this.drawnItemCoords = new int[30];
		this.itemSizes = new int[30];
		this.imageCache = new Image[15];
		this.stageRecords = new int[36];
		this.recordNames = new char[12][3];
		this.playerName= new char[3];
		this.raceResults = new int[(4 * 6)];
		this.bonusTable = new int[4];
		this.raceCarOrder = new int[8];
		this.seriesPoints = new int[8];
		this.standingsOrder = new int[8];

		this.menuRng = new LcgRandom();
		this.menuRng.setSeed(System.currentTimeMillis());

		// This must follow the allocations above, since loading fills stageRecords, recordNames and
		// playerName.
		this.loadSettings();

		this.pageLayoutTable = new int[31];


		// D0 holds 31 ints for pageLayoutTable followed by 12 for stageModeMasks.
		InputStream is = openResource("D0");
		skipBytes(is, 0);
		readInts(is,this.pageLayoutTable,0,31);
		this.stageModeMasks = new int[12];
		readInts(is,this.stageModeMasks,0,12);
		closeStream(is);
	}

	/*
	 * Canvas that drives the game's menus and level flow as a state machine. currentPage is the page
	 * being shown and requestedPage is the page that was asked for.
	 */
	/**
	 * Runs one frame: updates and draws the current page, handles its input, and starts or
	 * completes a page change. The "pageSetup == 1" blocks are page setup, and they run only on
	 * frames where phase is 0.
	 */
	public void updateAndDraw()
	{
		pageSetup = 0;
		activeKeyMap = menuKeyMap;

		frameTimeMillis = 40L;
		
		if(phase == 0) {
			setLanguage(languageIndex);
			pageTick = 0;
			pageBuilt = 0;
			pageInputState = 0;
			pageSetup = 1;
		}

		if(pageInputState == 0)
		{
			if(pageLayoutBits == 1024) pageLayoutBits = 0;
			// pageLayoutBits is reloaded from pageLayoutTable for the current page every frame while input is
			// off, and its bits set the page's layout: 0x80 and 0x100 act on key input, 0x800
			// gives a full-height clip, and 1 draws the header sprite and moves contentOffset.
			pageLayoutBits = pageLayoutTable[currentPage];
			// Input is enabled only once pageTick has passed 1, unless a key is pressed or bit
			// 0x80 is set. resetKeys drops keys still held from the previous page.
			if(pageBuilt == 1 && (pageTick > 1 || newKeys != 0 || (pageLayoutBits&0x80) != 0)) {
				resetKeys();
				pageInputState = 1;
				newKeys = 0;
			}
		}
		else if(pageInputState == 2)
		{
			if(pageTick == 1 || newKeys != 0 || (pageLayoutBits&0x100) != 0)
			{
				pageTick = 1 ;
				newKeys = 0;
			}
		}
		
		int clipHeight = screenHeight;

		setClipRect(0,0,screenWidth,clipHeight);
		graphics.setClip(0,0,screenWidth,clipHeight);
	
		if(currentPage != 1 && currentPage != 29 
			 && currentPage != 27 && currentPage != 26 && currentPage != 17) {
			setClipRect(0,0,screenWidth,screenHeight);
			graphics.setClip(0,0,screenWidth,screenHeight);
			graphics.setColor(2427917);
			graphics.fillRect(0,0,screenWidth,clipHeight);
		}

		setClipRect(0,0,screenWidth,clipHeight);
		graphics.setClip(0,0,screenWidth,clipHeight);
		
		if((pageLayoutBits & 0x800) != 0) {
			clipHeight = screenHeight;
			graphics.setClip(0,0,screenWidth,clipHeight);
			setClipRect(0,0,screenWidth,clipHeight);
		} else { 
			// The content clip starts 4 pixels above contentOffset. For example contentOffset 15
			// clips from y 11 with height screenHeight - 11.
			clipHeight = screenHeight - (contentOffset - 4);
			graphics.setClip(0,contentOffset - 4,screenWidth,clipHeight);
			setClipRect(0,contentOffset - 4,screenWidth, clipHeight);
		}
		
		// per-state update and drawing
		if(currentPage == 26) {
			if(pageTick == 0) {
				acquireSheet(11);	
			}
			else if(pageTick == 2) {
				acquireSheet(10);
			}
			else if(pageTick == 4) {
				requestedPage = 1;
			}
			loadingFlag = 1;
		}
		else if(currentPage == 1) 
		{
			if(splashStep == 3) {
				if(splashStep != 3) {
					splashStep = 0;
				}
				// With defaultsUsed 0 the colour page 13 is skipped and page 15 follows directly.
				requestedPage = 13;
				if(this.defaultsUsed == 0) {
					releaseText(1);
					setLanguage(languageIndex);
					requestedPage = 15;
				}
			}
			else if(pageTick == 1 && splashStep == 1) {
				graphics.setColor(0xFFFFFF);
				graphics.fillRect(0,0,screenWidth,screenHeight);
				Image image = loadImage("D.png");
				if(image != null) {
					graphics.drawImage(image,screenWidth>>1,screenHeight>>1,Graphics.HCENTER|Graphics.VCENTER);
				}
				
				stepStartTime = System.currentTimeMillis();
			} 
			else if(pageTick == 1 && pageInputState == 0 && splashStep != 1) {
				setLabels(null,null);
				graphics.setColor(0xFFFFFF);
				graphics.fillRect(0,0,screenWidth,screenHeight);
				drawSprite(screenWidth>>1,screenHeight>>1,splashSpriteIds[splashStep],
							graphics,bufferGraphics);
				
				stepStartTime = System.currentTimeMillis();
			} else if(pageTick > 0) {
				// holdTimes is indexed by splashStep and has three entries. splashStep reaching 3 is
				// caught by the first branch before it is used as an index again.
				if(System.currentTimeMillis() - stepStartTime >= holdTimes[splashStep]) {
					splashStep++;
					pageTick = 0;
				}
			}
		} 
		else if(currentPage == 2) 
		{
			if(pageSetup == 1) {
				setLabels(new StringBuffer(" "),new StringBuffer(" "));
			}
			
			drawSprite(screenWidth>>1,(screenHeight>>1) - 12, 655360, graphics, bufferGraphics);
			drawWrappedText(getText(7),graphics,screenWidth>>1,screenHeight - 15 - 4 - 15,65,0,0,0,15,screenWidth - 8,0,15656940,1,0,0);
			if(newKeys != 0 || (newKeys & 0x10) != 0 || (newKeys & 0x80) != 0) {
				pageAfterLoad = 3;
				requestedPage = 27;
			}
		} 
		else if(currentPage == 13) 
		{
			if(pageSetup == 1) {
				selectorChoice = languageIndex;
				loadDefaultText();
				for(int i=2;i<7;i++) {
					// statusLines[2..6] hold the five choices. statusLines[1] refers to the chosen
					// StringBuffer itself and is not a copy.
					statusLines[i] = new StringBuffer().append(textBanks[0][i-2]);
				}
				statusLines[1] = statusLines[selectorChoice + 2];
				
				if(previousPage == 5)
					setLabels(getText(2),getText(3));
				else 
					setLabels(getText(2),null);
				statusLines[0] = new StringBuffer().append(getText(15));
				drawnChoice = selectorChoice;
				openChoiceCount = 5;
				choiceMarkCount = 5;
			}
			
			// drawnChoice is the selection that was last drawn. Setup sets it to -1 so that the first
			// frame always draws the item.
			if(selectorChoice != drawnChoice) {
				statusLines[1] = statusLines[selectorChoice + 2];
				renderItemText(graphics,27,1,itemCoords[3],1,screenWidth-10,screenWidth);
				drawnChoice = selectorChoice;
			}
			
			menuResult = handleMenu(graphics,getTableRow(25),0,2,1);
			if(pageInputState == 1) {
				drawSprite(13+((pageTick>>2) & 1)*2, itemCoords[3]+(itemSizes[3]>>1), 458753, graphics,bufferGraphics);
				drawSprite(screenWidth-13-((pageTick>>2) & 1)*2, itemCoords[3]+(itemSizes[3]>>1), 458752, graphics,bufferGraphics);
			}
			drawnChoice = selectorChoice;
			
			if((newKeys & 1) != 0) {
				selectorChoice--;
				if(selectorChoice < 0) {
					selectorChoice = 4;
				}
			} else if((newKeys & 2) != 0) {
				selectorChoice = (selectorChoice + 1) % 5;
			}
			
			// -1 has bit 0x80 set. Outside previousPage 5 it therefore matches neither branch and
			// the page stays.
			if(menuResult == -1 && previousPage == 5) {
				releaseText(1);
				requestedPage = 5;
			} 
			else if((menuResult & 0x80) == 0) {
				releaseText(1);
				languageIndex = (byte)selectorChoice;
				setLanguage(languageIndex);
				if(previousPage == 5) {
					requestedPage = 5;
				} else { 
					requestedPage = 15;
				}
				saveSettings();
			}
		}
		else if(currentPage == 14) 
		{
			if(pageSetup == 1) {
				setLabels(getText(2),getText(3));
				choiceMarkCount = openChoiceCount = getTableRow(5).length;
				drawnChoice = -1;
				selectorChoice = downKeyClimbs;
				pageBuilt = 1;
			}
			
			if(selectorChoice != drawnChoice) {
				renderItemText(graphics,18+selectorChoice,
						0,(screenHeight>>1) - 12 + 25 + 7,1,screenWidth-10,screenWidth);
			}
			drawItem(0);
			if(pageInputState == 1) {
				drawSprite(13+((pageTick>>2) & 1)*2, itemCoords[1]+(itemSizes[1]>>1), 458753, graphics,bufferGraphics);
				drawSprite(screenWidth-13-((pageTick>>2) & 1)*2, itemCoords[1]+(itemSizes[1]>>1), 458752, graphics,bufferGraphics);
			}
			drawnChoice = selectorChoice;
			if((newKeys & 1) != 0) {
				selectorChoice--;
				if(selectorChoice < 0) {
					selectorChoice = openChoiceCount-1;
				}
			} else if((newKeys & 2) != 0) {
				selectorChoice = (selectorChoice + 1) % openChoiceCount;
			} else if(newKeys == 16) {
				downKeyClimbs = (byte)selectorChoice;
				saveSettings();
				requestedPage = previousPage;
			} else if(newKeys == 128) {
				requestedPage = previousPage;
			}
		}
		else if(currentPage == 15) 
		{
			if(pageSetup == 1) {
				if(previousPage != 5 && previousPage != 18)
					setLabels(getText(2),null);
				else 
					setLabels(getText(2),getText(3));
				// Stored value and selection index are inverted: soundOn 1 shows choice 0, and
				// soundOn 0 shows choice 1.
				selectorChoice = (soundOn + 1) % 2;
				statusLines[0] = new StringBuffer().append(getText(17));
				drawnChoice = selectorChoice;
				statusLines[1] = new StringBuffer().append(getText(4+selectorChoice));
				choiceMarkCount = openChoiceCount = getTableRow(4).length;
			}
			
			if(selectorChoice != drawnChoice) {
				statusLines[1] = new StringBuffer().append(getText(4+selectorChoice));
				renderItemText(graphics,27,1,itemCoords[3],1,screenWidth-10,screenWidth);
				drawnChoice = selectorChoice;
			}

			menuResult = handleMenu(graphics,getTableRow(25),0,2,1);
			if(pageInputState == 1) {
				drawSprite(13+((pageTick>>2) & 1)*2, itemCoords[3]+(itemSizes[3]>>1), 458753, graphics,bufferGraphics);
				drawSprite(screenWidth-13-((pageTick>>2) & 1)*2, itemCoords[3]+(itemSizes[3]>>1), 458752, graphics,bufferGraphics);
			}
			drawnChoice = selectorChoice;
			
			if((newKeys & 1) != 0) {
				selectorChoice--;
				if(selectorChoice < 0) {
					selectorChoice = 1;
				}
			}
			if((newKeys & 2) != 0) {
				selectorChoice = (selectorChoice + 1) % 2;
			}
			
			if(menuResult == -1) {
				if (previousPage == 5 || previousPage == 18)
					requestedPage = previousPage;
			} else if((menuResult & 0x80) == 0) {
				soundOn = (selectorChoice + 1) % 2;
				// On the first pass, when not entered from pages 5 or 18, the music is restarted
				// and the flow continues at page 2.
				if (previousPage != 5 && previousPage != 18) {
					stopTrack(false);
					playTrack(0);
					musicClip = 0;
					requestedPage = 2;
				} else {
					requestedPage = previousPage;
				}
				saveSettings();
			}
		}
		else if(currentPage == 27) {
			// Each frame performs one loading step keyed by pageTick. Values 7..15 do nothing,
			// and at 19 the page jumps straight to pageAfterLoad, bypassing the transition.
			if(pageTick == 0) {
				acquireText(5);
				musicClip = -1;
				releaseSheet(11);
			} 
			else if (pageTick == 1) {
				stopTrack(false);
			}
			else if (pageTick == 2) {
				playTrack(-1);
			}
			else if (pageTick == 3) {
				acquireSheet(0);
			}
			else if (pageTick == 4) {
				acquireSheet(2);
			}
			else if (pageTick == 5) {
				acquireSheet(9);
			} 
			else if (pageTick == 6) {
				acquireSheet(7);
			}
			else if (pageTick == 16) {
				acquireSheet(8);
			}
			else if (pageTick == 17) {
				acquireSheet(4);
			}
			else if (pageTick == 18) {
				musicClip=-1;
			}
			else if (pageTick == 19) {
				currentPage = requestedPage = pageAfterLoad;
			}
			loadingFlag = 1;
		}
		else if(currentPage == 3) 
		{
			if(pageSetup == 1) {
				setLabels(getText(2),null);
				keyIndex = 0;
				choiceMarkCount = openChoiceCount = getTableRow(0).length;
				drawnChoice = -1;
				selectorChoice = 0;
				pageBuilt = 1;
			}
			
			if(selectorChoice != drawnChoice) {
				renderItemText(graphics,getTableRow(0)[selectorChoice],
							0,(screenHeight>>1) - 12 + 25 + 7,1,screenWidth-10,screenWidth);
			}	
			
			drawItem(0);
			// entering the key sequence unlocks further levels
			if(newKeys != 0) {
				// Each key press must match the next code entry. A wrong key restarts the sequence
				// at the first entry.
				if(lastKeyCode == codeTable[keyIndex]) {
					keyIndex++; 
					if(keyIndex == 8) {
						highestOpenLevel = 2;
						levelsWon = 3;
						saveSettings();
						keyIndex = 0;
					}
				} else {
					keyIndex = 0;
				}
			}
			if(pageInputState == 1) {
				drawSprite(13+((pageTick>>2) & 1)*2, itemCoords[1]+(itemSizes[1]>>1), 458753, graphics,bufferGraphics);
				drawSprite(screenWidth-13-((pageTick>>2) & 1)*2, itemCoords[1]+(itemSizes[1]>>1), 458752, graphics,bufferGraphics);
			}
			drawnChoice = selectorChoice;
			
			if((newKeys & 1) != 0) {
				selectorChoice--;
				if(selectorChoice < 0) {
					selectorChoice = openChoiceCount-1;
				}
			} else if((newKeys & 2) != 0) {
				selectorChoice = (selectorChoice + 1) % openChoiceCount;
			} else if(newKeys == 16) {
				// Menu rows map to pages 4 onward, except rows 0, 3 and 4, which are redirected
				// below.
				requestedPage = 4 + selectorChoice;
				
				if(selectorChoice == 3) {
					textPageRow = 11;
				} else if(selectorChoice == 0 && this.defaultsUsed != 0) {
					acquireText(1);
					textPageRow = 7;
					requestedPage = 12;
				} else if(selectorChoice == 4) {
					statusLines[0] = getText(25);
					requestedPage = 16;
					pageAfterLoad = -1;
				}
			}
		}
		else if(currentPage == 4) 
		{
			if(pageSetup == 1) {
				setLabels(getText(2),getText(3));
				choiceMarkCount = openChoiceCount = getTableRow(1).length;
				drawnChoice = -1;
				selectorChoice = 0;
				pageBuilt = 1;
				stageModeBits = 0;
			}
			
			if(selectorChoice != drawnChoice) {
				renderItemText(graphics,327680+selectorChoice,
							0,(screenHeight>>1) - 12 + 25 + 7,1,screenWidth-10,screenWidth);
			}
			drawItem(0);
			if(pageInputState == 1) {
				drawSprite(13+((pageTick>>2) & 1)*2, itemCoords[1]+(itemSizes[1]>>1), 458753, graphics,bufferGraphics);
				drawSprite(screenWidth-13-((pageTick>>2) & 1)*2, itemCoords[1]+(itemSizes[1]>>1), 458752, graphics,bufferGraphics);
			}
			drawnChoice = selectorChoice;
			if((newKeys & 1) != 0) {
				selectorChoice--;
				if(selectorChoice < 0) {
					selectorChoice = openChoiceCount-1;
				}
			} else if((newKeys & 2) != 0) {
				selectorChoice = (selectorChoice + 1) % openChoiceCount;
			} else if(newKeys == 16) {
				requestedPage = 8 + selectorChoice;
			} else if(newKeys == 128) {
				requestedPage = 3;
			}
		}
		else if(currentPage == 16) 
		{
			if(pageSetup == 1) {
				setLabels(getText(4),getText(5));
				// pageSelections is indexed by page number and keeps that page's selection. Page 9
				// restores it on entry.
				pageSelections[currentPage] = 0;
				pendingTop = (screenHeight>>1) - 12 + 25 + 7;
			}
			menuResult = handleMenu(graphics,getTableRow(25),0,1,1);
			
			if(menuResult == -1) {
				requestedPage = previousPage;
			} else if(menuResult == 0) {
				if(previousPage == 18) {
					stageModeBits &= ~1;
					releaseResources();
					setLabels(null,null);
				}
				if(pageAfterLoad == -1)
				{
					requestedPage = 29;
					currentPage = 29;
				} else {
					if(pageAfterLoad == 3) {
						playerResult = 0;
					}
					resetKeys();
					
					requestedPage = 27;
					currentPage = 27;
				}
			}
		}
		else if(currentPage == 20) 
		{
			if(pageTick == 0) {
				if(previousPage == 19) {
					setLabels(getText(2),getText(3));
				} else {
					setLabels(getText(2),null);
				}
			}
			
			menuResult = editName(playerName,3);
			if((menuResult & 0x80) == 0)
			{
				if((pageLayoutBits&1) != 0) contentOffset = 15; else contentOffset = 6;
				if(playerResult != -1) 
				{
					renderItemText(graphics,327713,0,(screenHeight>>1) - 12 + 25 + 7+1,
								1,screenWidth-10,screenWidth);
				} else 
				{
					renderItemText(graphics,327719,0,(screenHeight>>1) - 12 + 25 + 7+1,
								1,screenWidth-10,screenWidth);
				}
				allowNarrowItem |= 1;
				int textY = itemCoords[1]+itemSizes[1]+10;
				if(playerResult != -1) {
					// The whole difference is halved before 25 is added. With screenHeight 140
					// this is ((65 - itemSizes[1]) >> 1) + 25.
					textY = ((screenHeight>>1) - 12 + 25 + 7-25-itemSizes[1]>>1)+25-0;
				}
				statusLines[1] = editBuffer;
				renderItemText(graphics,27,1,textY,1,screenWidth-10,screenWidth);
				itemCoords[2] = 24;
				pageBuilt = 1;
			}
			
			drawItem(0);
			drawResultRow(raceResults[currentSlot*3+1],raceResults[currentSlot*3],resultGrade,((screenHeight>>1) - 12 + 25 + 7-25-itemSizes[1]>>1)+25-0,0,1);
			
			// draw text cursor
			if(pageInputState == 1 && (pageTick&2) == 2) {
				font = Font.getFont(0,0,0);
				graphics.setFont(font);
				int stringWidth = font.stringWidth(editBuffer.toString());
				int cursorXOffset = font.stringWidth(editBuffer.toString().substring(0,editCursor));
				int cursorBoxHeight = itemSizes[3];
				if(cursorBoxHeight < 17) cursorBoxHeight = 17;
				cursorBoxHeight += 2;
				int boxY = ((screenHeight>>1) - 12 + 25 + 7-25-itemSizes[1]>>1)+25-0+(cursorBoxHeight-itemSizes[3]>>1);
				int cursorXStart = cursorXOffset + (itemCoords[2]-1+(itemSizes[2]-stringWidth>>1));
				graphics.setColor(-1);
				// Draws a 2-pixel bar under the character at editCursor, two pixels wider than it.
				// editCursor must be below editBuffer's length for the substring.
				graphics.fillRect(cursorXStart-0+0-3,boxY+1+itemSizes[3]-0,font.stringWidth(editBuffer.toString().substring(editCursor,editCursor+1))+2,2);
			}
			
			if(menuResult == 1) {
				// Copies exactly three characters back, so editBuffer must hold at least three.
				for(int i=0;i<3;i++) playerName[i] = editBuffer.charAt(i);
				if(playerResult == -1) {
					// seriesRaceIndex -1 marks a new series. Scores are cleared and standingsOrder returns
					// to identity order before the count becomes 0.
					if(this.seriesRaceIndex == -1) {
						for(int i=0;i<8;i++) {
							seriesPoints[i] = 0;
							standingsOrder[i] = i;
						}
					}
					this.seriesRaceIndex++;
					requestedPage = 24;
				} else {
					// playerResult -1 means the name was entered before the first race. Any other
					// value is a result that is stored under the entered name.
					saveStageRecord(playerResult);
					if ((stageModeBits & 0x3) != 0) {
						requestedPage = 21;
					} else {
						requestedPage = 10;
					}
				}
				
			} else if(menuResult == -1 && previousPage == 19) {
				requestedPage = 19;
			}
		}
		else if(currentPage == 28) 
		{
			// highestOpenLevel is held at 2. A value of 3 instead sets allLevelsWon, which makes this page
			// skip the message and go to page 17.
			if(highestOpenLevel == 3) {
				highestOpenLevel = 2;
				allLevelsWon = 1;
			}
			
			saveSettings();
			statusLines[0] = new StringBuffer();
			if(allLevelsWon == 0) {
				statusLines[0].append(getText(327709)).append("@").append(getText(327712));
				textPageRow = 25;
				requestedPage = 23;
			} else {
				requestedPage = 17;
			}
		}
		else if(currentPage == 29) 
		{
			if(pageSetup == 1) {
				setLabels(null,null);
				stepStartTime = System.currentTimeMillis();
				splashStep = 0;
				graphics.setClip(0,0,screenWidth,screenHeight);
				setClipRect(0,0,screenWidth,screenHeight);
				graphics.setColor(2427917);
				graphics.fillRect(0,0,screenWidth,screenHeight);
				drawSprite(screenWidth>>1,4, 655360, graphics, bufferGraphics);
				drawWrappedText(getText(327698),graphics,screenWidth>>1,screenHeight>>1,65,0,0,0,15,screenWidth - 8,0,-1,1,0,0);
			}
			
			if(System.currentTimeMillis() - stepStartTime >= 2000L) {
				if(splashStep == 0) {
					pageTick = 1;
					setLabels(null,getText(1));
					splashStep++;
				}
				if(newKeys == 128) {
					gameModel.state = 0;
				}
			}
		}
		else if(currentPage == 23) 
		{
			if(pageSetup == 1) {
				setLabels(getText(2),null);
				pageSelections[currentPage] = -1;
				// textPageRow 6..8 and 14..16 step through consecutive text pages on each entry. 9
				// and 17 are the last page and leave the sequence.
				if((6 <= textPageRow && textPageRow <= 8) || 
					(14 <= textPageRow && textPageRow <= 16)) { 
					textPageRow++;
				}
			}
			
			menuResult = handleMenu(graphics,getTableRow(textPageRow),0,1,1);
			if(textPageRow == 21 && pageInputState == 1) {
				drawSprite(itemCoords[0]+itemSizes[0],itemCoords[1]+itemSizes[1],589825,graphics,bufferGraphics);
			}
			if(menuResult == 0 || (newKeys & 0x10) != 0) {
				if(textPageRow == 9 || textPageRow == 17) {
					releaseText(1);
					releaseText(2);
					requestedPage = 6;
					
					if(textPageRow == 9 && this.defaultsUsed == 1) {
						this.defaultsUsed = 0;
						requestedPage = 4;
						previousPage = 3;
					}
				} else if(textPageRow == 12) {
					requestedPage = 3;
					releaseText(3);
				} else if(6 <= textPageRow && textPageRow <= 8 || 14 <= textPageRow && textPageRow <= 16) {
					currentPage = 12;
					requestedPage = 12;
				} else if(textPageRow == 21) {
					allLevelsWon = 0;
					// Winning the currently highest unlocked level raises highestOpenLevel and goes on to
					// page 28. Winning a lower level returns to page 3.
					if(selectedLevel == highestOpenLevel) {
						highestOpenLevel++;
						requestedPage = 28;
					} else {
						requestedPage = 3;
					}
				} else if(textPageRow == 22) {
					requestedPage = 0;
				} else {
					if(allLevelsWon == 1) {
						requestedPage = 17;
					} else {
						requestedPage = 3;
					}
				}
			} 
		}
		else if(currentPage == 25) {
			if((stageModeBits & 1) != 0) {
				int placePoints = 10;
				// Points are handed out in raceResults order. placePoints runs 10, 8, 6, 4, 2, 1, -1, -3,
				// so only the first six entries score. Only entries whose third field is 0 score,
				// and that field is cleared afterwards.
				for(int i=0;i<8;i++) {
					// The car kind is rotated so that playerCar maps to slot 0. Example: kind 2 with
					// playerCar 5 gives -3, which wraps to 5. Kinds must stay within 0..7 for
					// one +8 to be enough.
					int targetSlot = raceResults[i*3] - playerCar;
					if(targetSlot < 0) {
						targetSlot += 8;
					}
					if(raceResults[i*3+2] == 0 && placePoints > 0) {
						seriesPoints[targetSlot] += placePoints;
					}
					raceResults[i*3+2] = 0;
					placePoints = placePoints == 2 ? placePoints - 1 : placePoints - 2;
				}
				// bubble sort of the slot order by accumulated points, descending
				int swapMade = 1;
				// Bubble sort of standingsOrder, highest seriesPoints first. The test is strict, so equal
				// scores keep their current order.
				while(swapMade == 1)
				{
					swapMade = 0;
					for(int j=0;j<7;j++) {
						if(seriesPoints[standingsOrder[j]] < seriesPoints[standingsOrder[j+1]]) {
							// XOR swap of standingsOrder[j] and standingsOrder[j+1]. It only works because j
							// and j+1 are always different indices; on a single index it would
							// zero the entry.
							standingsOrder[j] = standingsOrder[j] ^ standingsOrder[j+1];
							standingsOrder[j+1] = standingsOrder[j+1] ^ standingsOrder[j];
							standingsOrder[j] = standingsOrder[j] ^ standingsOrder[j+1];
							swapMade = 1;
						}
					}
				}
				// playerPosition ends as the rank position of entry 0. On a tie for the highest score,
				// entry 0 is moved to first place and the entry that was first takes its position.
				int playerPosition = 0;
				int topPoints = -1;
				for(int j=0;j<8;j++) {
					if(topPoints < seriesPoints[j]) {
						topPoints = seriesPoints[j];
					}
					if(standingsOrder[j] == 0) {
						playerPosition = j;
					}
				}
				if(topPoints == seriesPoints[0] && standingsOrder[0] != 0) {
					standingsOrder[playerPosition] = standingsOrder[0];
					standingsOrder[0] = 0;
				}
			}
			
			boolean newRecord = false;
			playerResult = 0;
			// stageRecords holds three ints per stageIndex. Field 0 is compared with playerResult and
			// field 2 with resultGrade.
			int recordRow = stageIndex;

			for(int i=0;i<8;i++) {
				if(playerCar == raceResults[i*3+0]) {
					currentSlot = i;
					playerResult = raceResults[i*3+1];
				}
			}
			
			// stageModeBits bit 0x20 turns off the comparison. Bits 6 count a lower playerResult as better,
			// and bits 0x18 count a higher one as better. In both cases an equal playerResult wins
			// only when resultGrade is larger than stageRecords's third field.
			if((stageModeBits & 0x20) == 0) {
				if((stageModeBits & 6) != 0) {
					if(playerResult < stageRecords[recordRow*3]) {
						newRecord = true;
					} else if(playerResult == stageRecords[recordRow*3] && resultGrade > stageRecords[recordRow*3+2]) {
						newRecord = true;
					}
				} 
				else if((stageModeBits & 0x18) != 0) {
					if(playerResult > stageRecords[recordRow*3]) {
						newRecord = true;
					} else if(playerResult == stageRecords[recordRow*3] && resultGrade > stageRecords[recordRow*3+2]) {
						newRecord = true;
					}
				}
				// When stageModeBits bit 1 is set, a qualifying result is stored directly and the
				// name-entry page is not opened.
				if((stageModeBits & 1) != 0 && newRecord) {
					saveStageRecord(playerResult);
					newRecord = false;
				}
			}
			// This page sets currentPage as well as requestedPage, so the next frame starts on the
			// target page without the two-frame transition.
			if(newRecord) {
				previousPage = 25;
				currentPage = 20;
				requestedPage = 20;
			} else if((stageModeBits & 1) != 0) { 
				currentPage = 21;
				requestedPage = 21;
			} else if((stageModeBits & 2) != 0 && (stageModeBits & 0x20) == 0) {
				currentPage = 21;
				requestedPage = 21;
			} else {
				currentPage = 9;
				requestedPage = 9;
			}
		}
		else if(currentPage == 22) {
			if(pageSetup == 1) {
				setLabels(getText(2),getText(6));
				statusLines[0] = new StringBuffer().append(getText(327714));
				if(this.seriesRaceIndex == -1) {
					for(int j=0;j<8;j++) {
						seriesPoints[j] = 0;
						standingsOrder[j] = j;
					}
				}
				
				for(int j=0;j<8;j++) {
					statusLines[1+j] = new StringBuffer().append(seriesPoints[standingsOrder[j]]).append(" ").append(getText(327718));
				}
				rowIconBase = 458760;
			}
			
			menuResult = handleMenu(graphics,getTableRow(25),0,9,1);
			if(menuResult == -1) {
				statusLines[0] = getText(23);
				requestedPage = 16;
				pageAfterLoad = 3;
			} else if((menuResult & 0x80) == 0) {
				highlightedItem = -1;
				// seriesRaceIndex 3 is the last of the four stages. The result screen is shown only
				// after it; otherwise the next stage is loaded through page 24.
				if(this.seriesRaceIndex == 3)
				{
					if(standingsOrder[0] == 0) 
					{
						// levelsWon only ever rises here. It is set to selectedLevel + 1 when entry
						// 0 finishes first.
						if(levelsWon < (byte) (selectedLevel+1)) {
							levelsWon = (byte)(selectedLevel + 1);
						}
						
						textPageRow = 21;
						requestedPage = 23;
					} 
					else 
					{
						textPageRow = 20;
						requestedPage = 23;
					} 
				} else {
					this.seriesRaceIndex++;
					requestedPage = 24;
				}
			}
		} 
		else if(currentPage == 21) {
			if(pageSetup == 1) {
				setLabels(getText(2),null);
				if((pageLayoutBits & 1) != 0) {
					contentOffset = 15;
				} else { 
					contentOffset = 4;
				}
				
				renderItemText(graphics,327724,0,contentOffset + 6,1,screenWidth-10,screenWidth);
				
				pageBuilt = 1;
				scrollOffset = 0;
			}
			
			if(pageInputState == 1) {
				drawItem(0);
				int resultRowY = itemCoords[1]+itemSizes[1]+10+0;
				int maxItems = 3;
				for(int i=0;i<maxItems;i++) {
					int selected = 0;
					// Rows other than the player's get a random state of 2..4. Math.abs is applied
					// after %, so negative ints stay in range.
					int itemState = 2+Math.abs(menuRng.next()%3);
					if(raceResults[i*3] == playerCar) {
						selected++;
						itemState = resultGrade;
					}
					
					drawResultRow(raceResults[i*3+1],raceResults[i*3],itemState,resultRowY + scrollOffset,selected,-1);
					resultRowY += 27;
				}
				if(resultRowY + scrollOffset > screenHeight) {
					drawSprite(screenWidth-4,screenHeight-5-8,524296,graphics,bufferGraphics);
					if(inputFlags == 8) {
						scrollOffset -= 2;
					}
				}
				if(scrollOffset < 0) {
					drawSprite(screenWidth-4,itemCoords[1]+itemSizes[1]+10,524295,graphics,bufferGraphics);
					if(inputFlags == 4) {
						scrollOffset += 2;
					}
				}
			}
			
			if(newKeys == 16) {
				if((stageModeBits & 1) != 0) {
					requestedPage = 22;
				} else {
					requestedPage = 9;
				}
			}
		} 
		else if(currentPage == 17) {
			allLevelsWon = 0;
			if(pageSetup == 1) {
				stepStartTime = System.currentTimeMillis();
				splashStep = 0;
				
				setLabels(getText(2),null);
				
				graphics.setClip(0,0,screenWidth,screenHeight);
				setClipRect(0,0,screenWidth,screenHeight);
				graphics.setColor(2427917);
				graphics.fillRect(0,0,screenWidth,screenHeight);
				drawSprite(screenWidth>>1,screenHeight>>1, 786432, graphics, bufferGraphics);
			}
			if(System.currentTimeMillis() - stepStartTime >= 2000L && splashStep == 0) {
				drawWrappedText(getText(327699),graphics,screenWidth>>1,screenHeight>>2,65,0,0,0,
							15,screenWidth - 8,0,-1,1,0,0);
				splashStep++;
			}
			if((newKeys & 0x10) != 0) {
				requestedPage = 3;
			}
		} else if(currentPage == 18) {
			if(pageSetup == 1) {
				setLabels(getText(2),getText(3));
				pageAfterLoad = 0;
				choiceMarkCount = openChoiceCount = getTableRow(23).length;
				drawnChoice = -1;
				selectorChoice = 0;
				pageBuilt = 1;
				musicClip = -1;
			}
			if(selectorChoice != drawnChoice) {
				pageAfterLoad = 23;
				renderItemText(graphics,getTableRow(pageAfterLoad)[selectorChoice],
							0,(screenHeight>>1) - 12 + 25 + 7,1,screenWidth-10,screenWidth);
			}
			drawItem(0);
			if(pageInputState == 1) {
				drawSprite(13+((pageTick>>2) & 1)*2, itemCoords[1]+(itemSizes[1]>>1), 458753, graphics,bufferGraphics);
				drawSprite(screenWidth-13-((pageTick>>2) & 1)*2, itemCoords[1]+(itemSizes[1]>>1), 458752, graphics,bufferGraphics);
			}
			drawnChoice = selectorChoice;
			if((newKeys & 1) != 0) {
				selectorChoice--;
				if(selectorChoice < 0) {
					selectorChoice = openChoiceCount-1;
				}
			} else if((newKeys & 2) != 0) {
				selectorChoice = (selectorChoice + 1) % openChoiceCount;
			} else if(newKeys == 16) {
				menuResult = getTableRow(pageAfterLoad)[selectorChoice];
				pageAfterLoad = 0;
				if(menuResult == 12) {
					requestedPage = 0;
					musicClip = -1;
				} else if(menuResult == 16) {
					requestedPage = 14;
				} else if(menuResult == 13) {
					levelLoadStep = 0;
					racePhase = 0;
					startStageLoad(stageIndex,playerCar,stageLevel);
					requestedPage = 0;
				} else if(menuResult == 17) {
					requestedPage = 15;
				} else if(menuResult == 14) {
					if((stageModeBits & 1) != 0) {
						statusLines[0] = getText(23);
					} else { 
						statusLines[0] = getText(24);
					} 
					requestedPage = 16;
					pageAfterLoad = 3;
				} else if(menuResult == 1) {
					statusLines[0] = getText(25);
					requestedPage = 16;
					pageAfterLoad = -1;
				}
			} else if(newKeys == 128) {
				requestedPage = 0;
				musicClip = -1;
			}
		} 
		else if(currentPage == 5) 
		{
			if(pageSetup == 1) {
				setLabels(getText(2),getText(3));
				choiceMarkCount = openChoiceCount = getTableRow(3).length;
				drawnChoice = -1;
				selectorChoice = 0;
				pageBuilt = 1;
			}
			
			if(selectorChoice != drawnChoice) {
				renderItemText(graphics,15+selectorChoice,
							0,(screenHeight>>1) - 12 + 25 + 7,1,screenWidth-10,screenWidth);
			}	
			drawItem(0);
			if(pageInputState == 1) {
				drawSprite(13+((pageTick>>2) & 1)*2, itemCoords[1]+(itemSizes[1]>>1), 458753, graphics,bufferGraphics);
				drawSprite(screenWidth-13-((pageTick>>2) & 1)*2, itemCoords[1]+(itemSizes[1]>>1), 458752, graphics,bufferGraphics);
			}
			drawnChoice = selectorChoice;
			if((newKeys & 1) != 0) {
				selectorChoice--;
				if(selectorChoice < 0) {
					selectorChoice = openChoiceCount-1;
				}
			} else if((newKeys & 2) != 0) {
				selectorChoice = (selectorChoice + 1) % openChoiceCount;
			} else if(newKeys == 16) {
				requestedPage = 13 + selectorChoice;
			} else if(newKeys == 128) {
				requestedPage = 3;
			}
		} 
		else if(currentPage == 6) 
		{
			if(pageSetup == 1) {
				setLabels(getText(2),getText(3));
				choiceMarkCount = openChoiceCount = getTableRow(2).length;
				drawnChoice = -1;
				selectorChoice = 0;
				pageBuilt = 1;
			}
			if(selectorChoice != drawnChoice) {
				renderItemText(graphics,327684+selectorChoice,0,(screenHeight>>1) - 12 + 25 + 7,1,screenWidth-10,screenWidth);
			}	
			drawItem(0);
			if(pageInputState == 1) {
				drawSprite(13+((pageTick>>2) & 1)*2, itemCoords[1]+(itemSizes[1]>>1), 458753, graphics,bufferGraphics);
				drawSprite(screenWidth-13-((pageTick>>2) & 1)*2, itemCoords[1]+(itemSizes[1]>>1), 458752, graphics,bufferGraphics);
			}
			drawnChoice = selectorChoice;
			if((newKeys & 1) != 0) {
				selectorChoice--;
				if(selectorChoice < 0) {
					selectorChoice = openChoiceCount-1;
				}
			} else if((newKeys & 2) != 0) {
				selectorChoice = (selectorChoice + 1) % openChoiceCount;
			} else if(newKeys == 16) {
				textPageRow = 6;
				// This only tests selectorChoice. Row 1 gives textPageRow 10, row 2 gives 14, and any
				// other row keeps 6 and clears defaultsUsed.
				if(327684 + selectorChoice == 327685) {
					textPageRow = 10;
				} else if(327684 + selectorChoice == 327686) {
					textPageRow = 14;
				} else {
					this.defaultsUsed = 0;
				}
				if(textPageRow == 6) {
					acquireText(1);
				} else {
					acquireText(2);
				}
				
				previousPage = currentPage;
				requestedPage = 12;
			} else if(newKeys == 128) {
				requestedPage = 3;
			}
		} 
		
		if(currentPage != 12 && currentPage != 7) {
			if(currentPage == 8) {
				if(pageSetup == 1) {
					setLabels(getText(2),getText(3));
					drawnChoice = -1;
					selectorChoice = 0;
					stageModeBits |= 1;
					if((pageLayoutBits & 1) != 0) {
						contentOffset = 15;
					} else {
						contentOffset = 6;
					}
					statusLines[0] = new StringBuffer().append(getText(327715 + selectorChoice));
					itemTextHeight = renderItemText(graphics,26,0,screenHeight - (screenHeight>>2),1,screenWidth-10,screenWidth);
					// Shift binds looser than -, so the free space below the header is halved
					// before the offsets are added. Example: screenHeight 140 and contentOffset 6
					// give a header bottom of 62, (140 - 62) >> 1 = 39, plus 62 is 101, minus half
					// the text height.
					pendingTop = (screenHeight - (54 + contentOffset + 2) >> 1) + 54 + contentOffset + 2 - (itemTextHeight >> 1);
					choiceMarkCount = 3;
					openChoiceCount = highestOpenLevel + 1;
					pageBuilt = 1;
				}
				if(selectorChoice != drawnChoice) {
					statusLines[0] = new StringBuffer().append(getText(327715 + selectorChoice));
					renderItemText(graphics,26,0,(screenHeight - (54 + contentOffset + 2) >> 1) + 54 + contentOffset + 2 - (itemTextHeight >> 1),1,screenWidth-10,screenWidth);
					drawnChoice = selectorChoice;
				}
				drawItem(0);
				int arrowY = drawnItemCoords[1] >> 1;
				int centerX = drawnItemCoords[0] + (itemSizes[0] >> 1);
				if(pageInputState == 1 && openChoiceCount > 1) {
					int arrowSprite = 458752;
					drawSprite(13+((pageTick>>2) & 1)*2, arrowY, arrowSprite + 1, graphics,bufferGraphics);
					drawSprite(screenWidth-13-((pageTick>>2) & 1)*2, arrowY, arrowSprite, graphics,bufferGraphics);
				}
				arrowY -= 27;
				drawSprite(centerX - 22, arrowY, 589824, graphics, bufferGraphics);
				if(selectorChoice + 1 <= levelsWon) {
					drawSprite(centerX + 22 - 5, arrowY + 54 - 7, 589825, graphics, bufferGraphics);
				}
				drawnChoice = selectorChoice;
				if((newKeys & 1) != 0) {
					selectorChoice--;
					if(selectorChoice < 0) {
						selectorChoice = openChoiceCount-1;
					}
				} else if((newKeys & 2) != 0) {
					selectorChoice = (selectorChoice + 1) % openChoiceCount;
				}
				if(newKeys == 128) {
					requestedPage = 4;
				} else if(newKeys == 16) {
					selectedLevel = selectorChoice;
					this.seriesRaceIndex = -1;
					requestedPage = 19;
				}
			} else if(currentPage == 9) {
				if(pageSetup == 1) {
					setLabels(getText(2),getText(3));
					drawnChoice = -1;
					selectorChoice = pageSelections[currentPage];
					stageModeBits = 0;
					if((pageLayoutBits & 1) != 0) {
						contentOffset = 15;
					} else {
						contentOffset = 6;
					}
					choiceMarkCount = 12;
					openChoiceCount = 4 * (highestOpenLevel + 1);
					pageBuilt = 1;
				}
				// Four stages per level. Example: selectorChoice 6 is level 1 (stageLevel) and is
				// labelled stage 3.
				int stage = selectorChoice % 4;
				if(pageSetup == 1) {
					statusLines[0] = new StringBuffer().append(getText(327715 + stageLevel)).append(" ").append(stage + 1);
					itemTextHeight = renderItemText(graphics,26,0,(screenHeight - (54 + contentOffset + 2) >> 1) + 54 + contentOffset + 2 - (itemTextHeight >> 1),1,screenWidth-10,screenWidth);
				}
				if(selectorChoice != drawnChoice) {
					stageLevel = selectorChoice / 4;
					buildStatusLine(selectorChoice);
					renderItemText(graphics,26,0,(screenHeight - (54 + contentOffset + 2) >> 1) + 54 + contentOffset + 2 - (itemTextHeight >> 1),1,screenWidth-10,screenWidth);
					drawnChoice = selectorChoice;
				}
				drawItem(0);
				int centerX = drawnItemCoords[0] + (itemSizes[0] >> 1);
				int arrowY = drawnItemCoords[1] >> 1;
				if(pageInputState == 1) {
					int arrowSprite = 458752;
					drawSprite(13+((pageTick>>2) & 1)*2, arrowY, arrowSprite + 1, graphics,bufferGraphics);
					drawSprite(screenWidth-13-((pageTick>>2) & 1)*2, arrowY, arrowSprite, graphics,bufferGraphics);
				}
				arrowY -= 27;
				if(stageLevel == 3) {
					drawSprite(centerX - 22, arrowY, 589824 + selectedLevel, graphics, bufferGraphics);
				} else {
					drawSprite(centerX - 22, arrowY, 589824, graphics, bufferGraphics);
				}
				if(pageInputState == 1) {
					// The number of choices grows with highestOpenLevel, four stages per level.
					// stageModeMasks needs an entry for each of them.
					int stageCount = 4 * (highestOpenLevel + 1);
					if(newKeys == 1) {
						selectorChoice--;
						if(selectorChoice < 0) {
							selectorChoice = stageCount - 1;
						}
					} else if(newKeys == 2) {
						selectorChoice = (selectorChoice + 1) % stageCount;
					}
				}
				if(newKeys == 128) {
					requestedPage = 4;
				} else if(newKeys == 16) {
					pageSelections[currentPage] = selectorChoice;
					stageIndex = selectorChoice;
					stageModeBits |= stageModeMasks[selectorChoice];
					requestedPage = 19;
				}
			} else if(currentPage == 24) {
				if(pageSetup == 1) {
					setLabels(getText(2),null);
					stageLevel = selectedLevel;
					// Each level has four stages. seriesRaceIndex 0..3 selects the stage, e.g.
					// selectedLevel 1 with seriesRaceIndex 2 gives stageIndex 6.
					stageIndex = selectedLevel * 4 + this.seriesRaceIndex;
					// Clears stageModeBits bits 0x02 to 0x10 and keeps bit 0x01 and 0x20 before the
					// stage's mask is added.
					stageModeBits &= ~0x1e;
					stageModeBits |= stageModeMasks[stageIndex];
					buildStatusLine(stageIndex);
					pendingTop = (screenHeight>>1) - 12 + 25 + 7;
				}
				menuResult = handleMenu(graphics,getTableRow(25),0,1,1);
				if(pageInputState == 1) {
					int arrowY = drawnItemCoords[1] >> 1;
					arrowY -= 27;
					if(stageLevel == 3) {
						drawSprite((screenWidth>>1) - 22, arrowY, 589824, graphics, bufferGraphics);
					} else {
						drawSprite((screenWidth>>1) - 22, arrowY, 589824, graphics, bufferGraphics);
					}
				}
				if((menuResult & 0x80) == 0) {
					levelLoadStep = 0;
					racePhase = 0;
					setLabels(null,null);
					requestedPage = 30;
				}
			} else if(currentPage == 30) {
				graphics.setClip(0,0,screenWidth,screenHeight);
				setClipRect(0,0,screenWidth,screenHeight);
				// animated dots
				statusLines[0] = dotLabels[phase%dotLabels.length];
				drawWrappedText(getText(22),graphics,screenWidth>>1,screenHeight - 15 - 4 + 0 - 15,65,0,0,0,15,screenWidth - 8,0,15656940,1,0,0);
				if(pageTick > 4) {
					requestedPage = 0;
				}
			} else if(currentPage == 19) {
				// Shift binds looser than +, so this is (levelsWon + 1) * 2. For example levelsWon 3
				// gives 8 slots, which matches the length of carRatingBars.
				int slotCount = levelsWon + 1 << 1;
				if(pageSetup == 1) {
					setLabels(getText(2),getText(3));
					playerCar = -1;
					currentSlot = 0;
					pageBuilt = 1;
					if((pageLayoutBits & 1) != 0) {
						contentOffset = 15;
					} else {
						contentOffset = 6;
					}
					itemTextHeight = renderItemText(graphics,26,0,screenHeight - (screenHeight>>2),1,screenWidth-10,screenWidth);
					choiceMarkCount = 8;
					openChoiceCount = slotCount;
				}
				int changed = 0;
				// playerCar starts at -1, so the first frame always counts as a change and draws
				// the slot label.
				if(playerCar != currentSlot) {
					playerCar = currentSlot;
					changed = 1;
				}
				if(pageInputState == 1 && newKeys == 16) {
					playerCar = 0;
					if((stageModeBits & 1) != 0) {
						playerResult = -1;
						requestedPage = 20;
						raceResults[currentSlot * 3] = playerCar;
					} else {
						setLabels(null,null);
						levelLoadStep = 0;
						racePhase = 0;
						requestedPage = 0;
					}
				}
				if(changed == 1) {
					statusLines[0] = new StringBuffer().append(getText(327701 + currentSlot));
					renderItemText(graphics,26,0,screenHeight - 30 + 0,1,screenWidth-10,screenWidth);
				}
				drawItem(0);
				if(pageInputState != 2) {
					// Tiles 6 pixels wide fill from x0 = centre - 32 to x0 + 65. With width 128
					// that is 32..97. The tile at 92 would end at 98, so it is cut to 5 pixels.
					for(int tileX = (screenWidth>>1) - 25 - 7; tileX < (screenWidth>>1) - 25 - 7 + 14 + 51; tileX += 6) {
						if(tileX + 6 > (screenWidth>>1) - 25 - 7 + 14 + 51) {
							drawSpriteCropped(tileX, (screenHeight>>1) - 0, 524288, graphics, bufferGraphics, 0, 0, (screenWidth>>1) - 25 - 7 + 14 + 51 - tileX, 28);
						} else {
							drawSprite(tileX, (screenHeight>>1) - 0, 524288, graphics, bufferGraphics);
						}
					}
					for(int i=0;i<3;i++) {
						drawSprite((screenWidth>>1) - 25 - 7 + 14 + 51, (screenHeight>>1) - 0 - 13 - 6 + 1 + i * 10 - i, 458769, graphics, bufferGraphics);
						drawSprite((screenWidth>>1) - 25 - 7, (screenHeight>>1) - 0 - 13 - 6 + 1 + i * 10 - i, 458768, graphics, bufferGraphics);
					}
					drawSprite((screenWidth>>1) - 25 - 7 - 9, (screenHeight>>1) - 0 - 13 - 16, 458768, graphics, bufferGraphics);
					drawSprite((screenWidth>>1) - 25 - 7 - 9, (screenHeight>>1) - 0 - 13 - 16, 458770, graphics, bufferGraphics);
					drawSprite((screenWidth>>1) - 25 - 7 - 9, (screenHeight>>1) - 0 - 13 - 16, 458760 + currentSlot, graphics, bufferGraphics);
					drawSprite((screenWidth>>1) - 25 - 7 - 9 + 28 - 5, (screenHeight>>1) - 0 - 13 - 16 + 12 - 5, 458786, graphics, bufferGraphics);
					for(int i=0;i<carRatingBars[currentSlot];i++) {
						drawSprite((screenWidth>>1) - 25 - 7 - 9 + 28 - 5 + i * 6, (screenHeight>>1) - 0 - 13 - 16 + 12 - 5, 524289, graphics,
								bufferGraphics);
					}
					drawSprite(screenWidth>>1, (screenHeight>>1) - 0 + getOriginY(3) - (getSpriteHeight(3) >> 1), 3, graphics, bufferGraphics);
					if(pageInputState == 1) {
						drawSprite(13-((pageTick>>2) & 1)*2, (screenHeight>>1) - 0, 458753, graphics, bufferGraphics);
						drawSprite(screenWidth-13+((pageTick>>2) & 1)*2, (screenHeight>>1) - 0, 458752, graphics, bufferGraphics);
					}
				}
				if(newKeys == 1) {
					currentSlot--;
					if(currentSlot < 0) {
						currentSlot = slotCount - 1;
					}
				} else if(newKeys == 2) {
					currentSlot++;
					if(currentSlot == slotCount) {
						currentSlot = 0;
					}
				}
				selectorChoice = currentSlot;
				if(newKeys == 128) {
					if((stageModeBits & 1) == 0) {
						requestedPage = 9;
					} else {
						requestedPage = 8;
					}
				}
			} else if(currentPage == 10) {
				if(pageSetup == 1) {
					if(previousPage == 4) {
						setLabels(null,getText(3));
					} else {
						setLabels(getText(2),null);
					}
					drawnChoice = -1;
					selectorChoice = 0;
					pageBuilt = 0;
					drawStep = 0;
					scrollOffset = 0;
					playerResult = 0;
					stepStartTime = System.currentTimeMillis();
					selectorChoice = stageIndex;
					statusLines[0] = new StringBuffer().append(getText(327715 + selectorChoice / 4));
					renderItemText(graphics,26 + drawStep,drawStep,screenHeight - 15 - 6 - 4 + scrollOffset,1,screenWidth-10,screenWidth);
					choiceMarkCount = 12;
					openChoiceCount = 4 * (highestOpenLevel + 1);
				}
				// the level view is built up over several frames
				if(selectorChoice != drawnChoice) {
					stageModeBits = 0;
					stageModeBits |= stageModeMasks[selectorChoice];
					stageLevel = selectorChoice / 4;
					if(drawStep == 0) {
						for(int i=0;i<15;i++) {
							imageCache[i] = null;
						}
						System.gc();
						buildStatusLine(selectorChoice);
						if((pageLayoutBits & 1) != 0) {
							contentOffset = 15;
						} else {
							contentOffset = 16;
						}
					} else {
						int row = selectorChoice;
						statusLines[drawStep] = new StringBuffer().append(recordNames[row + drawStep - 1][0]).append(recordNames[row + drawStep - 1][1])
								.append(recordNames[row + drawStep - 1][2]);
					}
					allowNarrowItem |= 1;
					renderItemText(graphics,26 + drawStep,drawStep,screenHeight - 30 - 6 - 4 + scrollOffset,1,screenWidth-10,screenWidth);
					drawStep++;
					if(drawStep == 2) {
						drawnChoice = selectorChoice;
						pageBuilt = 1;
					}
				}
				int contentBottom = 0;
				if(pageBuilt == 1) {
					contentBottom = contentOffset + 10;
					int base = selectorChoice * 3;
					drawResultRow(stageRecords[base],stageRecords[base+1],stageRecords[base+2],contentOffset + 10 - 1 + scrollOffset + 1,0,1);
					drawItem(0);
				}
				if(pageInputState == 1) {
					if(previousPage == 4 && System.currentTimeMillis() - stepStartTime >= 750L && pageBuilt == 1) {
						drawSprite(7+((pageTick>>2) & 1), (screenHeight>>1) + 1, 458753, graphics, bufferGraphics);
						drawSprite(screenWidth-7-((pageTick>>2) & 1), (screenHeight>>1) + 1, 458752, graphics, bufferGraphics);
					}
					int stageCount = 4 * (highestOpenLevel + 1);
					// Paging is ignored for 750 ms after each change. A change resets drawStep and
					// pageBuilt so the view is rebuilt.
					if(previousPage == 4 && System.currentTimeMillis() - stepStartTime >= 750L) {
						if(newKeys == 1) {
							pageBuilt = 0;
							drawStep = 0;
							stepStartTime = System.currentTimeMillis();
							selectorChoice--;
							if(selectorChoice < 0) {
								selectorChoice = stageCount - 1;
							}
						} else if(newKeys == 2) {
							pageBuilt = 0;
							drawStep = 0;
							stepStartTime = System.currentTimeMillis();
							selectorChoice = (selectorChoice + 1) % stageCount;
						}
					}
					if(contentBottom + scrollOffset > screenHeight) {
						drawSprite(screenWidth-4,screenHeight-5-8,524296,graphics,bufferGraphics);
						if(inputFlags == 8) {
							scrollOffset -= 2;
						}
					}
					if(scrollOffset < 0) {
						drawSprite(screenWidth-4,itemCoords[1]+itemSizes[1]+10,524295,graphics,bufferGraphics);
						if(inputFlags == 4) {
							scrollOffset += 2;
						}
					}
				}
				if(previousPage == 4) {
					if(newKeys == 128) {
						requestedPage = 4;
					}
				} else if(newKeys == 16) {
					requestedPage = 9;
				}
			} else if(currentPage == 11) {
				if(pageSetup == 1) {
					setLabels(null,getText(3));
					statusLines[0] = new StringBuffer().append(getText(327683));
					pendingTop = (screenHeight>>1) - 12 + 25 + 7;
				}
				menuResult = handleMenu(graphics,getTableRow(25),0,1,1);
				drawSprite((screenWidth>>1) - 27, ((screenHeight>>1) - 12 + 25 + 7 - 25 - 11 >> 1) + 25, 458786, graphics, bufferGraphics);
				int total = 0;
				// Adds field 0 of stageRecords rows 1, 3, ..., 11, capped at 48600.
				for(int i=0;i<12;i++) {
					if(i % 2 == 1) {
						total += stageRecords[i * 3];
					}
				}
				if(total > 48600) {
					total = 48600;
				}
				drawTime(total, (screenWidth>>1) - 27 + 54 - 3, ((screenHeight>>1) - 12 + 25 + 7 - 25 - 11 >> 1) + 25 + 1);
				if(newKeys == 128) {
					requestedPage = 4;
				}
			}
		} else {
			if(pageSetup == 1) {
				setLabels(getText(2),null);
				pageSelections[currentPage] = -1;
				pendingTop = -1;
				if(currentPage == 7) {
					acquireText(3);
				}
			}
			if(textPageRow == 11) {
				statusLines[0] = new StringBuffer().append("MACH");
				statusLines[1] = new StringBuffer().append("0.3.9");
			}
			
			menuResult = handleMenu(graphics,getTableRow(textPageRow),0,1,1);
			if(menuResult == 1)
			{
				requestedPage = 23;
				if(textPageRow == 10) {
					requestedPage = previousPage;
					releaseText(2);
				} else if(textPageRow == 11) {
					textPageRow++;
				}
			}
		}

		if((pageLayoutBits & 1) != 0) {
			graphics.setClip(0,0,screenWidth,screenHeight);
			setClipRect(0,0,screenWidth,screenHeight);
			
			if((pageLayoutBits & 4) != 0 && (pageLayoutBits&4) == 0) {
				drawSprite(screenWidth>>1, (screenHeight>>1) - 12, 655360, graphics, bufferGraphics);
			} else { 
				drawSprite(screenWidth>>1,4, 655360, graphics, bufferGraphics);
			}
		}
		// switch to the requested state once the transition has started
		if(pageInputState == 2 && pageTick == 1) {
			scrollOffset = 0;
			pageBuilt = 0;
			previousPage = currentPage;
			currentPage = requestedPage;
			pageTick = 0;
			pageInputState = 0;
			drawStep = 0;
		}
		
		pageTick++;

		// Page 0 starts the level. The rest of the frame loads resources and picks the order, and
		// startStageLoad is skipped when coming from page 18.
		if(currentPage == 0) {
			pageLayoutBits = 1024;
			
			graphics.setClip(0,0,screenWidth,screenHeight);
			setClipRect(0,0,screenWidth,screenHeight);
			
			releaseImages();
			
			releaseText(5);
			if(previousPage != 18) {
				setLabels(null,null);
			
				acquireText(4);
			
				// animated dots
				statusLines[0] = dotLabels[phase%dotLabels.length];
				drawWrappedText(getText(22),graphics,screenWidth>>1,screenHeight - 15 - 4 + 0 - 15,65,0,0,0,15,screenWidth - 8,0,15656940,1,0,0);
			
				releaseSheet(8);
				releaseSheet(9);
				releaseSheet(10);
				
				// shuffle the order of the other seven slots
				if((stageModeBits & 1) == 0 || this.seriesRaceIndex == 0) 
				{
					raceCarOrder[0] = playerCar;
					bonusTable[0] = 0;
					for(int i=1;i<8;i++) {
						raceCarOrder[i] = -1;
						// Draws again until the value differs from every earlier entry. Entry 0 is
						// playerCar, so entries 1..7 become the other seven values in random
						// order, and the loop always ends.
						while(raceCarOrder[i] == -1) {
							raceCarOrder[i] = Math.abs(menuRng.next())%8;
							for(int j=0;j<i && raceCarOrder[i] != -1;j++) {
								if(raceCarOrder[i] == raceCarOrder[j])
									raceCarOrder[i] = -1;
							}
						}
						if(i < 4) {
							bonusTable[i] = 0;
						}
					}
				}
			}
			
			if(previousPage != 18) {
				startStageLoad(stageIndex,playerCar,stageLevel);
			}
		} else if(requestedPage != currentPage) {
			if(pageInputState != 2) {
				pageInputState = 2;
				pageTick = 0;
			}
		} else if(highlightedItem != settledHighlight) {
			// The level number is taken over only on frames with no pending page change.
			settledHighlight = highlightedItem;
		}
	}

    // --- Reset slot i (27 ints per slot) when its field 11 is zero ---
	public void applyShotHit(int hitCar)
	{
	    int base = hitCar * 27;
	    if (carState[base + 11] == 0)
	    {
	        // --- Extra flag changes for slot 0 ---
	        if (hitCar == 0)
	        {
	            carState[OFF_FLAGS] |= 0x0180;
	            carState[OFF_FLAGS] &= ~0x10;
	        }
	        carState[base + 26] = 10;
	        if (hitCar == 0)
	        {
	            // Slot 0 loses 10 on every release; other slots drop to 0.
	            carState[base + OFF_AMMO] -= 10;
	        }
	        else
	        {
	            carState[base + OFF_AMMO] = 0;
	        }
	        carState[base + OFF_FLAGS] &= ~0x4400;
	        carState[base + OFF_SPEED] = 614;
	        carState[base + OFF_FLAGS] &= ~0x4400;
	        carState[base + OFF_FLAGS] |= 0x40;
	    }
	}

    // --- Signed table lookup, scaled by 655 ---
	public int sineLookup(int idx)
	{
	    // The index wraps every 256 entries, and the sign flips only for idx above 256, so 257
	    // gives -waveTable[1] * 655.
	    int v = waveTable[idx & 0xFF];
	    if (idx > 256) v = -v;
	    return v * 655;
	}

	public void initCars(int carKind)
	{
	    int startX;
	    int startTrackPos;
	    // --- Load tables from resource D15 ---
	    boostLevelTable = new int[8];
	    hitChanceTable = new int[8];
	    maxEnergyTable = new int[8];
	    steerRates= new int[2];
	    speedProfiles= new int[48];
	    InputStream fis = openResource("D15");
	    skipBytes(fis, 11998);
	    readInts(fis, boostLevelTable, 0, 8);
	    readInts(fis, hitChanceTable, 0, 8);
	    readInts(fis, maxEnergyTable, 0, 8);
	    readInts(fis, steerRates, 0, 2);
	    readInts(fis, speedProfiles, 0, 48);
	    closeStream(fis);
	    // 16 slots of 27 ints each.
	    carState = new int[432];
	    fis = openResource("D15");
	    skipBytes(fis, 12294);
	    // The stream was closed above, so it is reopened and skipped from the start; waveTable
	    // must already hold 256 bytes.
	    readBytes(fis, waveTable, 0, 256);
	    closeStream(fis);

	    startX = 0;
	    // trackLength must be nonzero.
	    startTrackPos = (cameraTrackPos + 768) % trackLength;
	    pickupCount = 0;
	    hitCount = 0;
	    stageModeBits &= -33;

	    // --- Clear all 16 slots ---
	    for (int i = 0, base = 0; i < 16; i++, base += 27)
	    {
	        carState[base + 0] = 0;
	        carState[base + 1] = 0;
	        carState[base + OFF_X] = 0;
	        carState[base + OFF_Y] = 0;
	        carState[base + OFF_VX] = 0;
	        carState[base + OFF_VF] = 0;
	        carState[base + 8] = 0;
	        carState[base + OFF_SPEED] = 0;
	        carState[base + OFF_TIMER] = 0;
	        carState[base + 11] = 0;
	        carState[base + OFF_FIRE] = 0;
	        carState[base + 13] = 0;
	        carState[base + 14] = 0;
	        carState[base + OFF_WAVEX] = 0;
	        carState[base + OFF_INPUT] = 0;
	        carState[base + OFF_WAVEY] = 0;
	        carState[base + OFF_TYPE] = 0;
	        carState[base + 21] = 0;
	        carState[base + OFF_TARGET] = -1;
	        carState[base + OFF_FLAGS] = 32768;
	        carState[base + 4] = -1;
	        carState[base + OFF_TRACK] = -1;
	    }

	    int bonusValue = carKind;

	    // --- Set up the first 8 slots ---
	    for (int i = 0, base = 0; i < 8; i++, base += 27)
	    {
	        // Slot 0 gets 7, and slot 7 gets 0.
	        carState[base + 21] = 7 - i;
	        carState[base + 0] = carKind;
	        carState[base + 1] = bonusValue;
	        carState[base + OFF_X] = startX << 8;
	        carState[base + OFF_Y] = 10240;
	        if (i == 0)
	        {
	            carState[base + OFF_SPEED] = 608;
	        }
	        else
	        {
	            carState[base + OFF_SPEED] = 0;
	        }
	        carState[base + OFF_TRACK] = startTrackPos;
	        // Java % keeps the sign of the dividend, so adding 131072 first brings values down to
	        // -131072 into 0..131071.
	        carState[base + 4] = (carState[base + OFF_TRACK] + 131072) % 131072;
	        // carKind indexes the 8-entry tables, so it and every raceCarOrder value must be 0..7.
	        carState[base + 22] = boostLevelTable[carKind];
	        carState[base + 23] = hitChanceTable[carKind];
	        carState[base + OFF_AMMO] = maxEnergyTable[carKind];
	        // * binds before >>. With roadWidth 64, each step adds 40 and the limit is 32, so the
	        // second step resets startX to -28 and pans later slots at Integer.MAX_VALUE.
	        startX += 5 * roadWidth >> 3;
	        if (startX > roadWidth >> 1)
	        {
	            startX = -7 * (roadWidth >> 4);
	            startTrackPos = Integer.MAX_VALUE;
	        }
	        carKind = raceCarOrder[(i + 1) % 8];
	        bonusValue= bonusTable[(i + 1) % 4];
	    }

	    int firstRival = 1;
	    // This overrides slot 1's position from the loop.
	    carState[firstRival * 27 + OFF_TRACK] = (cameraTrackPos + 18432) % trackLength;
	    carState[firstRival * 27 + 4] = ((cameraTrackPos + 18432) % trackLength + 131072) % 131072;

	    for (int i = 0; i < 4; i++)
	    {
	        // The four lanes sit 6144 apart past slot 0, up to +24576.
	        groundDotPositions[i] = carState[OFF_TRACK] + (i + 1) * 24576 / 4;
	    }

	    acquireSheet(1);
	}

    /**
     * Advances one car by one tick. Car c's fields start at carState[c * 27], car 0 is the player,
     * and a bare carState[OFF_...] always refers to the player's block.
     */
    public void updateCar(int car) {
        int carOffset = car * 27;
        // Field 4 plus 512, wrapped into 0..131071, so 131000 gives 440.
        int vOffset = (carState[carOffset + 4] + 512 + 131072) % 131072;
        // aiParams has 7 columns per row: the player uses row currentSegment and AI car c uses row
        // c - 1.
        int player = car == 0 ? currentSegment : car - 1;
        boolean isCarSlot = false;
        // Bit 0x8000 selects the objectIndices scan and cost-based steering; without it the car follows
        // the cell effects.
        if ((carState[carOffset + OFF_FLAGS] & 0x8000) != 0) {
            isCarSlot = true;
        }
        // Bit 0x800 in the player's flags is rebuilt every tick by the objectIndices lock and the stageModeBits bit
        // 2 proximity test. It is cleared here when any other car updates, and for the player only
        // in stageModeBits bit 0x10 mode.
        if (car != 0) {
            carState[OFF_FLAGS] &= ~0x800;
        } else if ((stageModeBits & 0x10) != 0) {
            carState[OFF_FLAGS] &= ~0x800;
        }
        // Bits 1 and 8 are recomputed this tick: 8 on objectIndices contact, 1 when the player is on the
        // ground.
        carState[carOffset + OFF_FLAGS] &= ~9;
        carState[carOffset + OFF_FIRE]++;
        if (isCarSlot) {
            // trackLength must be nonzero here and in every % below. Track 10000 with trackLength 65536
            // gives ahead 11536 and behind 9232.
            int ahead = (carState[carOffset + OFF_TRACK] + 1536) % trackLength;
            if (carState[carOffset + 8] > 5120) {
                ahead -= 2688;
            }
            int behind = (carState[carOffset + OFF_TRACK] - 768 + trackLength) % trackLength;
            for (int k = 0; k < visibleItemCount; k++) {
                int itemType = (placedItems[objectIndices[k] + 1] & 0xff0000) >> 16;
                if ((stageModeBits & 0x10) != 0) {
                    projectPoint(carState[OFF_X], carState[OFF_Y], vOffset, false);
                    // The projection is read back from projectedX and projectedY, so the car's point must be
                    // copied before the objectIndices's projection overwrites them.
                    int screenX = projectedX;
                    int screenY = projectedY;
                    // In the second objectIndices word, bits 24-31 are a signed lane (arithmetic >> keeps
                    // the sign), bits 16-23 the type and bits 8-15 the height. Lane and height are
                    // scaled by 256, so 0xFF660A00 gives lane -256, type 102 and height 2560.
                    projectPoint(placedItems[objectIndices[k] + 1] >> 24 << 8, (placedItems[objectIndices[k] + 1] >> 8 & 0xff) << 8, vOffset, true);
                    // The box is ±25 around the car against ±12 by ±6 around the item. In stageModeBits
                    // bit 0x10 mode, type 102 items only set the lock here and are not collected
                    // further down.
                    if (itemType == 102 && screenX - 25 < projectedX + 12 && screenX + 25 > projectedX - 12 && screenY - 25 < projectedY + 6
                            && screenY + 25 > projectedY - 6) {
                        // A negative gap under 16384 means the objectIndices lies ahead of the player
                        // within that distance. The player then gets bit 0x800 and the objectIndices index
                        // in OFF_LLIFE, whichever car is being updated.
                        int gap = carState[OFF_TRACK] % trackLength - placedItems[objectIndices[k]] % trackLength;
                        if (gap < 0 && Math.abs(gap) < 16384) {
                            carState[OFF_FLAGS] |= 0x800;
                            carState[OFF_LLIFE] = objectIndices[k];
                        }
                    }
                }
                // The objectIndices's range is pos - 1792 to pos + 1024 and the car window is track - 768
                // to track + 1536, both mod trackLength. The four cases cover either range wrapping
                // past trackLength: with trackLength 65536, a objectIndices at 500 gives start 64244 and end 1524.
                int itemEnd = (placedItems[objectIndices[k]] + 1024) % trackLength;
                int itemStart = (placedItems[objectIndices[k]] - 1792 + trackLength) % trackLength;
                if (itemStart < itemEnd && behind < ahead && ahead > itemStart && behind < itemEnd
                        || itemStart > itemEnd && behind < ahead && ahead > itemStart && behind > itemEnd
                        || itemStart > itemEnd && behind > ahead && ahead < itemStart && behind > itemEnd
                        || itemStart < itemEnd && behind > ahead && ahead > itemStart && behind > itemEnd) {
                    projectPoint(carState[carOffset + OFF_X], carState[carOffset + OFF_Y], vOffset, false);
                    int carScreenX = projectedX;
                    int carScreenY = projectedY;
                    int itemLane = placedItems[objectIndices[k] + 1] >> 24 << 8;
                    projectPoint(itemLane, (placedItems[objectIndices[k] + 1] >> 8 & 0xff) << 8, vOffset, true);
                    // depth is clamped to 0..23, so spread is 1..24 and shift is 1.5 x spread,
                    // from 1 to 36. projectedScale 0 gives 28, clamped to 23, so shift is 1;
                    // projectedScale 55188 gives depth 0 and shift 36.
                    int depth = (55188 - projectedScale) / 1909;
                    if (depth < 0) {
                        depth = 0;
                    } else if (depth >= 24) {
                        depth = 23;
                    }
                    int spread = 24 - depth;
                    int shift = spread + (spread >> 1);
                    // The offset follows the item's side of the road, and lane 0 items get none.
                    if (itemLane < 0) {
                        shift = -shift;
                    } else if (itemLane == 0) {
                        shift = 0;
                    }
                    // The contact box is ±25 around the car against ±12 around the shifted objectIndices,
                    // in both axes.
                    if (carScreenX - 25 < projectedX + shift + 12 && carScreenX + 25 > projectedX + shift - 12 && carScreenY - 25 < projectedY + 12
                            && carScreenY + 25 > projectedY - 12) {
                        carState[carOffset + OFF_FLAGS] |= 8;
                        // OFF_TARGET holds the last objectIndices touched, so a objectIndices acts only once while
                        // the car stays on it. It is reset to -1 on any tick without contact.
                        if (carState[carOffset + OFF_TARGET] != objectIndices[k]) {
                            if (itemType != 104 && itemType != 106 && itemType != 105) {
                                if (itemType == 103) {
                                    // Type 103 acts only above ground and with bit 0x40 clear. An
                                    // AI car also needs bit 4 clear, aiParams column 0 equal to 2
                                    // and bit 0x4000 not already set; OFF_TIMER counts that bit
                                    // down and clears it at 0.
                                    if (carState[carOffset + OFF_Y] > 0 && (carState[carOffset + OFF_FLAGS] & 0x40) == 0) {
                                        if (car == 0 || car != 0 && (carState[carOffset + OFF_FLAGS] & 4) == 0
                                                && aiParams[(car - 1) * 7 + 0] == 2 && (carState[carOffset + OFF_FLAGS] & 0x4000) == 0) {
                                            carState[carOffset + OFF_FLAGS] |= 0x4000;
                                            carState[carOffset + OFF_TIMER] = 15;
                                        }
                                        // Only the player, before finishing, counts or consumes
                                        // items.
                                        if ((carState[OFF_FLAGS] & 0x20000) == 0 && car == 0) {
                                            if ((stageModeBits & 8) == 0) {
                                                pickupCount++;
                                            }
                                            // placedItems holds two ints per objectIndices, so objectIndices[k] >> 1
                                            // indexes itemTakenFlags once per objectIndices, and 1 marks it
                                            // taken.
                                            itemTakenFlags[objectIndices[k] >> 1] = 1;
                                        }
                                    }
                                    carState[carOffset + OFF_TARGET] = objectIndices[k];
                                    break;
                                }
                                if (itemType == 102 && (stageModeBits & 0x10) == 0) {
                                    if (car == 0 && (carState[OFF_FLAGS] & 0x20000) == 0) {
                                        if ((stageModeBits & 8) != 0) {
                                            pickupCount++;
                                        } else {
                                            // Adding the maximum and then clamping refills ammo to
                                            // full whenever it was not negative. For example, 30
                                            // with a maximum of 100 gives 130, clamped to 100.
                                            int maxAmmo = maxEnergyTable[carState[carOffset + 0]];
                                            carState[carOffset + OFF_AMMO] += maxAmmo;
                                            if (carState[carOffset + OFF_AMMO] > maxAmmo) {
                                                carState[carOffset + OFF_AMMO] = maxAmmo;
                                            }
                                        }
                                        itemTakenFlags[objectIndices[k] >> 1] = 1;
                                    }
                                    carState[carOffset + OFF_TARGET] = objectIndices[k];
                                }
                                break;
                            }
                            // Item pickup: the player gets the item, the rival may roll one too
                            if (car == 0) {
                                carState[OFF_FIRE] = 0;
                                if (itemType == 104) {
                                    carState[OFF_TYPE] = 2;
                                } else if (itemType == 106) {
                                    carState[OFF_TYPE] = 7;
                                } else if (itemType == 105) {
                                    carState[OFF_TYPE] = 3;
                                }
                                // The rival is car currentSegment + 1 and rolls only while it
                                // holds no item.
                                if (carState[(currentSegment + 1) * 27 + OFF_TYPE] == 0) {
                                    // Math.abs after % gives 0..99. Columns 3, 2 and 4 are tested
                                    // in turn as cumulative bounds: 10, 40 and 60 give 10% type 7,
                                    // 30% type 2, 20% type 3 and 40% nothing.
                                    int roll = Math.abs(rng.next() % 100);
                                    if (roll < aiParams[player * 7 + 3]) {
                                        carState[(currentSegment + 1) * 27 + OFF_TYPE] = 7;
                                    } else if (roll < aiParams[player * 7 + 2]) {
                                        carState[(currentSegment + 1) * 27 + OFF_TYPE] = 2;
                                    } else if (roll < aiParams[player * 7 + 4]) {
                                        carState[(currentSegment + 1) * 27 + OFF_TYPE] = 3;
                                    }
                                    car = 0;
                                    carState[(currentSegment + 1) * 27 + OFF_FIRE] = 0;
                                }
                                itemTakenFlags[objectIndices[k] >> 1] = 1;
                            }
                        }
                        // Only the first objectIndices in contact is handled per tick.
                        break;
                    }
                }
            }
            if ((carState[carOffset + OFF_FLAGS] & 8) == 0) {
                carState[carOffset + OFF_TARGET] = -1;
            }
        } else if (car == departingRivalCar) {
            carState[carOffset + OFF_TRACK] = 0;
            if ((carState[carOffset + OFF_FLAGS] & 2) != 0) {
                carState[carOffset + OFF_TRACK] = Integer.MAX_VALUE;
            }
            carState[carOffset + OFF_FLAGS] &= ~6;
            return;
        }
        // The player steers only before track / trackLength reaches 1, before bit 0x20000 and while
        // stageModeBits bit 0x20 is clear.
        if (car == 0 && carState[OFF_TRACK] / trackLength < 1 && (carState[carOffset + OFF_FLAGS] & 0x20000) == 0 && (stageModeBits & 0x20) == 0) {
            // Player steering from the key state
            if ((carState[OFF_FLAGS] & 0x80) == 0) {
                // Any of the four low key bits sets 0x400, which enables acceleration.
                if ((inputFlags & 0xf) != 0) {
                    carState[OFF_FLAGS] |= 0x400;
                }
                // Shift binds tighter than &, so this tests bit (8 >> downKeyClimbs). downKeyClimbs = 0 tests 8 here
                // and 4 below, while downKeyClimbs = 1 tests 4 here and 8 below, swapping the two
                // directions.
                if ((inputFlags & 8 >> downKeyClimbs) != 0) {
                    // steerRates[1] is added on top while the value is still on the other side of
                    // zero, so reversing is faster than pushing further.
                    carState[OFF_INPUT] -= steerRates[0];
                    if (carState[OFF_INPUT] > 0) {
                        carState[OFF_INPUT] -= steerRates[1];
                    }
                    if (carState[OFF_INPUT] < -13824) {
                        carState[OFF_INPUT] = -13824;
                    }
                } else if ((inputFlags & 4 << downKeyClimbs) != 0) {
                    carState[OFF_INPUT] += steerRates[0];
                    if (carState[OFF_INPUT] < 0) {
                        carState[OFF_INPUT] += steerRates[1];
                    }
                    if (carState[OFF_INPUT] > 13824) {
                        carState[OFF_INPUT] = 13824;
                    }
                }
                if ((inputFlags & 1) != 0) {
                    carState[14] -= steerRates[0];
                    if (carState[14] > 0) {
                        carState[14] -= steerRates[1];
                    }
                    if (carState[14] < -28672) {
                        carState[14] = -28672;
                    }
                } else if ((inputFlags & 2) != 0) {
                    carState[14] += steerRates[0];
                    if (carState[14] < 0) {
                        carState[14] += steerRates[1];
                    }
                    if (carState[14] > 28672) {
                        carState[14] = 28672;
                    }
                } else if (carState[14] > 0) {
                    carState[14] -= steerRates[0];
                    if (carState[14] < 0) {
                        carState[14] = 0;
                    }
                } else if (carState[14] < 0) {
                    carState[14] += steerRates[1];
                    if (carState[14] > 0) {
                        carState[14] = 0;
                    }
                }
            }
        } else {
            // Race finished for the player: build the result table
            if (car == 0 && ((carState[OFF_FLAGS] & 0x20000) == 0 && carState[OFF_TRACK] / trackLength >= 1 || (stageModeBits & 0x20) != 0)
                    && (carState[OFF_FLAGS] & 0x20000) == 0) {
                carState[OFF_FLAGS] |= 0x20000;
                carState[11] = 40;
                int finishTime = raceClockFrames;
                if ((stageModeBits & 8) != 0) {
                    finishTime = pickupCount;
                } else if ((stageModeBits & 0x10) != 0) {
                    finishTime = hitCount;
                }
                // Negative ammo overrides the result with 0, or with 5400 under stageModeBits bit 2 or 4.
                if (carState[OFF_AMMO] < 0) {
                    finishTime = 0;
                    if ((stageModeBits & 6) != 0) {
                        finishTime = 5400;
                    }
                }
                // Car s gets rank 7 - s, putting car 7 first and the player last.
                if ((stageModeBits & 0x3c) != 0) {
                    for (int slot = 7; slot >= 0; slot--) {
                        carState[slot * 27 + 21] = 7 - slot;
                    }
                }
                // raceResults is the result table, three ints per rank: field 0, the time or score,
                // and a 0/1 mark for bit 0x1000.
                raceResults[carState[21] * 3] = carState[0];
                raceResults[carState[21] * 3 + 1] = finishTime;
                for (int other = 7; other > 0; other--) {
                    int otherBase = other * 27;
                    raceResults[carState[other * 27 + 21] * 3] = carState[otherBase + 0];
                    int otherTime;
                    if ((stageModeBits & 0x18) != 0) {
                        int stageTarget = stageTargets[stageIndex << 1];
                        // Rivals trail the target by a quarter of it per place. With target 400,
                        // (400 << 8) / 100 * 25 >> 8 = 100, so car 7 gets 300 or 301 and car 1
                        // goes below 0 and is clamped.
                        otherTime = stageTarget - ((stageTarget << 8) / 100 * 25 >> 8) * (7 - other + 1) + (rng.next() & 1);
                        if (otherTime < 0) {
                            otherTime = 0;
                        }
                    } else {
                        raceResults[carState[otherBase + 21] * 3 + 2] = 0;
                        if ((carState[otherBase + OFF_FLAGS] & 0x1000) != 0) {
                            raceResults[carState[otherBase + 21] * 3 + 2] = 1;
                        }
                        int baseTime = raceClockFrames;
                        if (carState[OFF_AMMO] < 0) {
                            baseTime = trackLength / 1536;
                        }
                        // Ranks are 15 apart, and % keeps the sign of next(), so the last term
                        // lies in -3..3.
                        otherTime = baseTime + 15 * (carState[otherBase + 21] - carState[21]) + rng.next() % 4;
                        if ((stageModeBits & 4) != 0) {
                            otherTime = stageTargets[stageIndex << 1] + 15 * carState[otherBase + 21] + rng.next() % 4;
                        }
                    }
                    raceResults[carState[otherBase + 21] * 3 + 1] = otherTime;
                }
                // Ranks are kept highest value first, except under stageModeBits bit 4, where the
                // comparison is swapped and lower times rank first. The first rank whose value the
                // player reaches or beats takes the player's entry.
                if ((stageModeBits & 0x1c) != 0) {
                    // Insert the player's entry at its rank and shift the rest down
                    for (int rank = 0; rank < 8; rank++) {
                        int entry = rank * 3;
                        int entryTime = raceResults[entry + 1];
                        int playerTime = raceResults[carState[21] * 3 + 1];
                        if ((stageModeBits & 4) != 0) {
                            entryTime = raceResults[carState[21] * 3 + 1];
                            playerTime = raceResults[entry + 1];
                        }
                        if (entryTime <= playerTime) {
                            if (rank < 7) {
                                int heldId = raceResults[entry];
                                int heldTime = raceResults[entry + 1];
                                raceResults[entry] = raceResults[carState[21] * 3];
                                raceResults[entry + 1] = raceResults[carState[21] * 3 + 1];
                                carState[21] = rank;
                                // In these modes every rank was reset so the player sits at rank
                                // 7, so entries 21 and 22 are the player's original slot. They
                                // serve here as a one-entry carry buffer while the later entries
                                // shift down by one.
                                raceResults[21] = raceResults[(rank + 1) * 3];
                                raceResults[22] = raceResults[(rank + 1) * 3 + 1];
                                for (int next = rank + 1; next < 8; next++) {
                                    raceResults[next * 3] = heldId;
                                    raceResults[next * 3 + 1] = heldTime;
                                    if (next + 1 < 8) {
                                        heldId = raceResults[21];
                                        heldTime = raceResults[22];
                                        raceResults[21] = raceResults[(next + 1) * 3];
                                        raceResults[22] = raceResults[(next + 1) * 3 + 1];
                                    }
                                }
                            }
                            // Setting rank to 8 ends the scan after the first insertion.
                            rank = 8;
                        }
                    }
                    // Slot s holds rank 7 - s from the reset above, so count tracks that rank, and
                    // every car at or below the player's new rank moves down one. With the player
                    // at rank 2, slots 5 to 1 go from ranks 2..6 to 3..7.
                    int slot = 7;
                    int count = 0;
                    while (slot > 0) {
                        if (count >= carState[21]) {
                            carState[slot * 27 + 21]++;
                        }
                        slot--;
                        count++;
                    }
                }
                int goal = stageTargets[(stageIndex << 1) + 1];
                int collected = pickupCount;
                if ((stageModeBits & 0x10) != 0) {
                    collected = hitCount;
                }
                for (int grade = 0; grade < 5; grade++) {
                    // Thresholds are 5, 25, 45, 65 and 85 percent of goal, the highest one
                    // exceeded wins, and resultGrade is unchanged if none is. With goal 200 they are
                    // 10, 50, 90, 130 and 170, so 95 collected gives grade 2.
                    if (collected > (5 + grade * 20) * (goal << 8) / 100 >> 8) {
                        resultGrade = grade;
                    }
                }
                if (carState[OFF_AMMO] > 0) {
                    stageModeBits &= ~0x20;
                }
                raceEndFrame = raceClockFrames;
            }
            if ((carState[carOffset + OFF_FLAGS] & 0xc0) == 0) {
                carState[carOffset + OFF_FLAGS] |= 0x400;
                if (isCarSlot) {
                    if ((carState[carOffset + OFF_FLAGS] & 0x10000) == 0) {
                        // Beyond ±29184 the gap is taken the other way round across trackLength.
                        int lead = carState[OFF_TRACK] % trackLength - carState[carOffset + OFF_TRACK] % trackLength;
                        if (lead < -29184) {
                            lead += trackLength;
                        } else if (lead > 29184) {
                            lead -= trackLength;
                        }
                        // With the player ahead and within 9792 laterally, this car moves 9792
                        // (6528 + 3264) to the player's left if that stays inside the road edge,
                        // otherwise to the right.
                        if (lead > 0 && Math.abs(carState[carOffset + OFF_X] - carState[OFF_X]) < 9792) {
                            if (carState[carOffset + OFF_X] < carState[OFF_X]
                                    && carState[OFF_X] - 6528 - 3264 > -((roadWidth << 7) - 5120)) {
                                carState[carOffset + OFF_X] = carState[OFF_X] - 6528 - 3264;
                            } else {
                                carState[carOffset + OFF_X] = carState[OFF_X] + 6528 + 3264;
                            }
                        }
                    }
                    // Cost per lane and per height level; the AI steers towards the cheapest
                    int[] laneCost = new int[13];
                    for (int n = 0; n < 13; n++) {
                        laneCost[n] = 20;
                    }
                    int[] heightCost = new int[5];
                    for (int n = 0; n < 5; n++) {
                        heightCost[n] = 20;
                    }
                    int otherBase = 0;
                    int other = 0;
                    // Only car 0 and cars 9 to 15 are scanned. After car 0 the index jumps to 8
                    // and the block base to 216, and the increments below move both on to car 9
                    // (base 243).
                    while (other < 16) {
                        if (other != car && (carState[otherBase + OFF_FLAGS] & 0x8000) != 0) {
                            int urgency = 0;
                            int gap = carState[otherBase + OFF_TRACK] % trackLength - carState[carOffset + OFF_TRACK] % trackLength;
                            if (gap < -29184) {
                                gap += trackLength;
                            } else if (gap > 29184) {
                                gap -= trackLength;
                            }
                            if (gap > 0) {
                                // urgency is the gap divided by the closing speed, so a nearer
                                // threat adds more cost (20 - urgency). Behind the car, only a
                                // faster car with field 0 equal to 51, or aiParams column 1 equal
                                // to 1, counts.
                                if (carState[carOffset + 8] + 256 > carState[otherBase + 8]) {
                                    urgency = gap / (carState[carOffset + 8] + 256 - carState[otherBase + 8]);
                                }
                            } else {
                                if (carState[otherBase + 0] == 51 && carState[carOffset + 8] < carState[otherBase + 8]) {
                                    urgency = -gap / (carState[otherBase + 8] - carState[carOffset + 8] + 1);
                                }
                                if (aiParams[player * 7 + 1] == 1) {
                                    urgency = -gap / (carState[carOffset + 8] + 1);
                                }
                            }
                            if (urgency != 0) {
                                // X = 0 covers lane 0 only: -3264 >> 8 = -13, then / 20 = 0; 8384
                                // >> 8 = 32, then / 20 = 1.
                                for (int lane = (carState[otherBase + OFF_X] - 3264 >> 8) / 20; lane
                                        < (carState[otherBase + OFF_X] + 3264 + 5120 >> 8) / 20; lane++) {
                                    if (0 <= lane + 6 && lane + 6 < laneCost.length) {
                                        laneCost[lane + 6] += 20 - urgency;
                                    }
                                }
                                int otherY = carState[otherBase + OFF_Y];
                                for (int level = (otherY - 1632 >> 8) / 30; level < (otherY + 1632 >> 8) / 30; level++) {
                                    if (level < heightCost.length) {
                                        heightCost[level] += 20 - urgency;
                                        // A blocked level is penalised, and the level three steps
                                        // round is made cheaper by the same amount.
                                        heightCost[(level + 3) % 5] -= 20 - urgency;
                                    }
                                }
                            }
                        }
                        if (otherBase == 0) {
                            otherBase = 216;
                            other = 8;
                        }
                        other++;
                        otherBase += 27;
                    }
                    // Items of types 102 to 106 ahead lower the cost, pulling the car toward them
                    // when urgency is 1..19.
                    for (int k = 0; k < visibleItemCount; k++) {
                        int itemType = placedItems[objectIndices[k] + 1] >> 16 & 0xff;
                        int gap = placedItems[objectIndices[k]] % trackLength - carState[carOffset + OFF_TRACK] % trackLength;
                        if (gap < -29184) {
                            gap += trackLength;
                        } else if (gap > 29184) {
                            gap -= trackLength;
                        }
                        if (gap > 0 && 102 <= itemType && itemType <= 106) {
                            int urgency = gap / (carState[carOffset + 8] + 1);
                            if (urgency != 0 && urgency < 20) {
                                int itemLane = placedItems[objectIndices[k] + 1] >> 24 << 8;
                                for (int lane = (itemLane - 1632 + 2560 >> 8) / 20; lane < (itemLane + 1632 >> 8) / 20; lane++) {
                                    if (0 <= lane + 6 && lane + 6 < laneCost.length) {
                                        laneCost[lane + 6] -= 20 - urgency;
                                    }
                                }
                                int itemY = (placedItems[objectIndices[k] + 1] >> 8 & 0xff) << 8;
                                for (int level = (itemY - 1632 >> 8) / 30; level < (itemY + 1632 >> 8) / 30; level++) {
                                    if (level < heightCost.length) {
                                        heightCost[level] -= 20 - urgency;
                                    }
                                }
                            }
                        }
                    }
                    // The scan runs right up to lane 5 and left down to -6, and on equal cost the
                    // left side wins.
                    int rightLane = 0;
                    int leftLane = 0;
                    int rightCost = 99999;
                    for (int lane = (carState[carOffset + OFF_X] + 2560 >> 8) / 20; lane < 6; lane++) {
                        if (lane + 6 >= 0 && laneCost[6 + lane] < rightCost) {
                            rightCost = laneCost[6 + lane];
                            rightLane = lane;
                        }
                    }
                    int leftCost = 99999;
                    for (int lane = (carState[carOffset + OFF_X] + 2560 >> 8) / 20; lane >= -6; lane--) {
                        if (lane + 6 < laneCost.length && laneCost[6 + lane] < leftCost) {
                            leftCost = laneCost[6 + lane];
                            leftLane = lane;
                        }
                    }
                    int chosen;
                    if (rightCost < leftCost) {
                        chosen = rightLane;
                    } else {
                        chosen = leftLane;
                    }
                    // The steering target is the lane difference << 14, so two lanes give 32768,
                    // and field 14 moves toward it by 2 x steerRates.
                    if ((carState[carOffset + OFF_X] + 2560 >> 8) / 20 > chosen) {
                        chosen = (carState[carOffset + OFF_X] + 2560 >> 8) / 20 - chosen << 14;
                        if (carState[carOffset + 14] > -chosen) {
                            carState[carOffset + 14] -= steerRates[0] << 1;
                        } else {
                            carState[carOffset + 14] += steerRates[1] << 1;
                        }
                    } else if ((carState[carOffset + OFF_X] + 2560 >> 8) / 20 < chosen) {
                        chosen = chosen - (carState[carOffset + OFF_X] + 2560 >> 8) / 20 << 14;
                        if (carState[carOffset + 14] < chosen) {
                            carState[carOffset + 14] += steerRates[0] << 1;
                        } else {
                            carState[carOffset + 14] -= steerRates[1] << 1;
                        }
                    }
                    // chosen becomes the cheapest height level, with ties keeping the lowest.
                    int bestCost = 99999;
                    for (int level = 0; level < 5; level++) {
                        if (heightCost[level] < bestCost) {
                            bestCost = heightCost[level];
                            chosen = level;
                        }
                    }
                    // Any lower level dives at 57344 (wave index 448, a negative sample);
                    // otherwise the car climbs at 28672.
                    int climb = chosen - (carState[carOffset + OFF_Y] + 2560 >> 8) / 30;
                    carState[carOffset + OFF_FLAGS] |= 0x400;
                    if (climb < 0) {
                        carState[carOffset + OFF_INPUT] = 57344;
                    } else {
                        carState[carOffset + OFF_INPUT] = 28672;
                    }
                } else {
                    // Cars without bit 0x8000 have steering zeroed and X held inside the road, and
                    // read effects from the current cell.
                    carState[carOffset + 14] = 0;
                    carState[carOffset + OFF_WAVEX] = 0;
                    if (carState[carOffset + OFF_X] > (roadWidth << 7) - 6528) {
                        carState[carOffset + OFF_X] = (roadWidth << 7) - 6528;
                    } else if (carState[carOffset + OFF_X] < -(roadWidth << 7) + 6528) {
                        carState[carOffset + OFF_X] = -(roadWidth << 7) + 6528;
                    }
                    int segmentStart = 0;
                    for (int segment = 0; segment <= currentSegment - 1; segment++) {
                        segmentStart += segmentLengths[segment];
                    }
                    // Lengths 10 and 8, currentSegment 1 and rowInSegment 19 give 10 + 19 % 8 = 13.
                    // segmentLengths[currentSegment] must be nonzero.
                    int cell = segmentStart + rowInSegment % segmentLengths[currentSegment];
                    int effect = -1;
                    int item = 0;
                    // Bits 8-15 of the track position, compared with this tick's distance, pick
                    // entry 0 or 2 of the cell. The effect code is that entry's byte plus 99.
                    if ((carState[carOffset + OFF_TRACK] & 0xff00) < carState[carOffset + 8]) {
                        effect = ((trackItemCodes[cell * 4] & 0xff00) >> 8) + 100 - 1;
                    } else if ((carState[carOffset + OFF_TRACK] & 0xff00) < 32768 + carState[carOffset + 8]) {
                        effect = ((trackItemCodes[cell * 4 + 2] & 0xff00) >> 8) + 100 - 1;
                    }
                    if (effect == 101 && carState[carOffset + OFF_TYPE] == 0) {
                        int roll = Math.abs(rng.next() % 100);
                        if (roll < aiParams[player * 7 + 3]) {
                            item = 7;
                        } else if (roll < aiParams[player * 7 + 2]) {
                            item = 2;
                        } else if (roll < aiParams[player * 7 + 4]) {
                            item = 3;
                        }
                        if (item != 0) {
                            carState[carOffset + OFF_TYPE] = item;
                            carState[carOffset + OFF_FIRE] = 0;
                        }
                    } else if (effect == 103 && (carState[carOffset + OFF_FLAGS] & 4) == 0) {
                        carState[carOffset + OFF_TIMER] = 10;
                        carState[carOffset + OFF_FLAGS] |= 0x4000;
                    }
                }
                // AI items are used only while some car ranked behind the player still has ammo
                // and has neither bit 0x1000 nor 0x10000.
                boolean rivalBehindActive = false;
                for (int other = 1; other < 8; other++) {
                    if (carState[other * 27 + 21] > carState[21] && carState[other * 27 + OFF_AMMO] > 0
                            && (carState[other * 27 + OFF_FLAGS] & 0x11000) == 0) {
                        rivalBehindActive = true;
                    }
                }
                if ((carState[OFF_FLAGS] & 0x20000) == 0 && (carState[OFF_FLAGS] & 0x10) == 0 && rivalBehindActive) {
                    // Types above 4 count shots, and dropping to 4 clears the item, so type 7
                    // gives three shots.
                    if (carState[carOffset + OFF_TYPE] > 4) {
                        if (carState[carOffset + OFF_FIRE] > 20) {
                            fireAt(car, 0);
                            carState[carOffset + OFF_FIRE] = 0;
                            carState[carOffset + OFF_TYPE]--;
                            if (carState[carOffset + OFF_TYPE] <= 4) {
                                carState[carOffset + OFF_TYPE] = 0;
                            }
                        }
                    } else if (carState[carOffset + OFF_TYPE] == 2) {
                        if (carState[carOffset + OFF_FIRE] > 20) {
                            spawnEntity(findFreeSlot(), carOffset);
                        }
                    } else if (carState[carOffset + OFF_TYPE] == 3 && (carState[carOffset + OFF_TRACK] > carState[OFF_TRACK]
                            && carState[carOffset + OFF_TRACK] > carState[OFF_TRACK] || carState[carOffset + OFF_FIRE] > 50)) {
                        carState[carOffset + OFF_TYPE] = 0;
                        carState[carOffset + 11] = 30;
                    }
                }
            }
            if ((stageModeBits & 2) != 0 && (carState[OFF_FLAGS] & 0x20000) == 0 && carState[OFF_X] - 6528 < carState[carOffset + OFF_X] + 6528
                    && carState[OFF_X] + 6528 > carState[carOffset + OFF_X] - 6528 && carState[OFF_Y] - 6528 < carState[carOffset + OFF_Y] + 6528
                    && carState[OFF_Y] + 6528 > carState[carOffset + OFF_Y] - 6528 && carState[OFF_TRACK] < carState[carOffset + OFF_TRACK]) {
                carState[OFF_FLAGS] |= 0x800;
            }
        }
        // Bits 0x40, 0x80 and 0x200 last until the field 26 countdown reaches 0.
        if ((carState[carOffset + OFF_FLAGS] & 0x40) != 0 && carState[carOffset + 26] <= 0) {
            carState[carOffset + OFF_FLAGS] &= ~0xc0;
        }
        if ((carState[carOffset + OFF_FLAGS] & 0x200) != 0 && carState[carOffset + 26] <= 0) {
            carState[carOffset + OFF_FLAGS] &= ~0x200;
        }
        if (carState[carOffset + 11] != 0) {
            carState[carOffset + 11]--;
        }
        // OFF_LLIFE charges by one per tick up to 5 while locked with type 2, and the player can
        // launch only at 5.
        if ((stageModeBits & 2) != 0 && (carState[carOffset + OFF_FLAGS] & 0x800) != 0 && carState[carOffset + OFF_TYPE] == 2) {
            carState[carOffset + OFF_LLIFE]++;
            if (carState[carOffset + OFF_LLIFE] > 5) {
                carState[carOffset + OFF_LLIFE] = 5;
            }
        }
        // Acceleration profile for this car
        int profile = (carState[0] >> 1) * 12 + 4;
        // For example, trackLength 393216 makes the last tile 5.
        int cameraTile = ((cameraTrackPos + 65536) % trackLength & ~0xffff) >> 16;
        if (car != 0) {
            if (carState[carOffset + OFF_TRACK] > carState[OFF_TRACK] + 8192 - 2304) {
                profile -= 4;
            } else if ((carState[carOffset + OFF_FLAGS] & 4) == 0 && cameraTile != (trackLength >> 16) - 1
                    && carState[carOffset + OFF_TRACK] < carState[OFF_TRACK] + 2304) {
                profile += 2;
            }
        }
        int accel = 0;
        if ((carState[carOffset + OFF_FLAGS] & 2) != 0) {
            profile = (carState[0] >> 1) * 12 + 10;
            // Acceleration shrinks with speed: speedProfiles 2000 at speed 1024 gives 2000 / 5 = 400.
            accel = speedProfiles[profile] / ((carState[carOffset + OFF_SPEED] >> 8) + 1);
        } else if ((carState[carOffset + OFF_FLAGS] & 4) != 0 && car != currentSegment + 1) {
            profile = (carState[0] >> 1) * 12;
            accel = speedProfiles[profile] / ((carState[carOffset + OFF_SPEED] >> 8) + 1);
        } else if ((carState[carOffset + OFF_FLAGS] & 0x400) != 0) {
            if ((carState[carOffset + OFF_FLAGS] & 0x4000) != 0) {
                int boostProfile = (carState[0] >> 1) * 12 + 6;
                if (car != 0) {
                    profile = boostProfile + (aiParams[(car - 1) * 7 + 0] << 1);
                } else {
                    profile = boostProfile + (boostLevelTable[carState[0]] << 1);
                }
            }
            accel = speedProfiles[profile] / ((carState[carOffset + OFF_SPEED] >> 8) + 1);
        }
        // Above the profile's limit the car slows by 128, or by 96 for the player and bit 2 cars.
        if (carState[carOffset + OFF_SPEED] + accel > speedProfiles[profile + 1] * 256 >> 8) {
            if (car != 0 && (carState[carOffset + OFF_FLAGS] & 2) == 0) {
                accel = -128;
            } else {
                accel = -96;
            }
        }
        carState[carOffset + 13] = accel;
        carState[carOffset + OFF_SPEED] += accel;
        int topProfile = (carState[0] >> 1) * 12 + 10;
        int topSpeed = speedProfiles[topProfile + 1];
        // AI cars without bit 0x400 are capped at 1536, and bit 4 cars other than the rival are
        // held at the player's speed.
        if (car != 0 && (carState[carOffset + OFF_FLAGS] & 0x400) == 0) {
            topSpeed = 1536;
        }
        if ((carState[carOffset + OFF_FLAGS] & 4) != 0 && car != currentSegment + 1) {
            topSpeed = carState[OFF_SPEED];
        }
        // Cars without bit 0x8000 get the catch-up limit unless 5888 or more ahead of the player.
        // Once ahead of the player they drop to 0 and lose 0x400.
        if (!isCarSlot) {
            if (carState[carOffset + OFF_TRACK] < carState[OFF_TRACK] + 8192 - 2304 && (carState[carOffset + OFF_FLAGS] & 4) == 0) {
                int catchUpProfile = (carState[0] >> 1) * 12 + 6;
                topSpeed = speedProfiles[catchUpProfile + 1];
            } else if (carState[carOffset + OFF_TRACK] > carState[OFF_TRACK]) {
                topSpeed = 0;
                carState[carOffset + OFF_FLAGS] &= ~0x400;
            }
        }
        if (carState[14] != 0 && car == 0) {
            carState[OFF_SPEED] -= 48;
        }
        // The 614 floor is tested first, so a limit under 614 can leave speed below it for one
        // tick before the next tick lifts it back.
        if (carState[carOffset + OFF_SPEED] < 614) {
            carState[carOffset + OFF_SPEED] = 614;
        } else if (carState[carOffset + OFF_SPEED] > topSpeed && (carState[carOffset + OFF_FLAGS] & 2) == 0) {
            carState[carOffset + OFF_SPEED] = topSpeed;
        }
        if (carState[carOffset + OFF_TIMER] != 0) {
            carState[carOffset + OFF_TIMER]--;
        } else {
            carState[carOffset + OFF_FLAGS] &= ~0x4000;
        }
        if (carState[carOffset + 26] > 0) {
            carState[carOffset + 26]--;
        }
        // x -= x - y leaves x equal to y, so WAVEX takes field 14 and WAVEY takes the input value
        // every tick.
        carState[carOffset + OFF_WAVEX] -= carState[carOffset + OFF_WAVEX] - carState[carOffset + 14];
        carState[carOffset + OFF_WAVEY] -= carState[carOffset + OFF_WAVEY] - carState[carOffset + OFF_INPUT];
        carState[carOffset + OFF_VX] = carState[carOffset + OFF_SPEED] * sineLookup(carState[carOffset + OFF_WAVEX] >> 8 & 0x1ff) >> 16;
        if ((carState[carOffset + OFF_FLAGS] & 0x1000) != 0) {
            // Bit 0x1000 replaces steering with a fixed drift, sample 24 or 488 by side. For the
            // player it also sets stageModeBits bit 0x20, which triggers the finish block.
            carState[carOffset + OFF_VX] = 4864 * sineLookup(24) >> 16;
            if (carState[carOffset + OFF_X] < 0) {
                carState[carOffset + OFF_VX] = 4864 * sineLookup(488) >> 16;
            }
            if (car == 0 && (carState[OFF_FLAGS] & 0x20000) == 0) {
                stageModeBits |= 0x20;
            }
        }
        // waveTable bytes are signed, and the distance per tick is speed x waveTable[128] x 655 >>
        // 16.
        carState[carOffset + 8] = carState[carOffset + OFF_SPEED] * (waveTable[128] * 655) >> 16;
        carState[carOffset + OFF_VF] = (carState[carOffset + OFF_SPEED] >> 2) * sineLookup(carState[carOffset + OFF_WAVEY] >> 7 & 0x1ff) >> 16;
        carState[carOffset + OFF_TRACK] += carState[carOffset + 8];
        // The + 131072 keeps positions down to -131072 non-negative, giving 0..131071.
        carState[carOffset + 4] = (carState[carOffset + OFF_TRACK] + 131072) % 131072;
        if (car == 0) {
            // The player's X moves only inside ±((roadWidth << 7) + 5120) or after bit 0x1000,
            // while AI cars always move.
            if (carState[OFF_X] <= (roadWidth << 7) + 5120 && carState[OFF_X] >= -((roadWidth << 7) + 5120)
                    || (carState[OFF_FLAGS] & 0x1000) != 0) {
                carState[OFF_X] += carState[OFF_VX] << 2;
            }
            if ((carState[OFF_FLAGS] & 0x80) == 0 && (carState[OFF_FLAGS] & 0x20000) == 0 && (inputFlags & 0xc) != 0) {
                // horizonHeight follows the vertical move only while it stays strictly between 34 and
                // screenHeight - 34, and only with key bits 0xc held.
                if (34 < horizonHeight - (carState[OFF_VF] >> 7) && horizonHeight - (carState[OFF_VF] >> 7) < screenHeight - 34) {
                    horizonHeight -= carState[OFF_VF] >> 7;
                }
                carState[OFF_Y] += carState[OFF_VF] << 2;
            }
        } else {
            carState[carOffset + OFF_X] += carState[carOffset + OFF_VX] << 2;
            carState[carOffset + OFF_Y] += carState[carOffset + OFF_VF] << 2;
        }
        // At zero ammo, raceEndFrame takes raceClockFrames only on the first tick before 0x1000 is set.
        if (carState[carOffset + OFF_AMMO] <= 0) {
            if ((carState[carOffset + OFF_FLAGS] & 0x1000) == 0) {
                raceEndFrame = raceClockFrames;
            }
            carState[carOffset + OFF_AMMO] = 0;
            carState[carOffset + OFF_FLAGS] |= 0x1000;
        }
        // Cars with 0x1000 are not held inside the road.
        if ((carState[carOffset + OFF_FLAGS] & 0x1000) == 0) {
            if (carState[carOffset + OFF_X] > (roadWidth << 7) + 5120) {
                carState[carOffset + OFF_X] = (roadWidth << 7) + 5120;
            } else if (carState[carOffset + OFF_X] < -((roadWidth << 7) + 5120)) {
                carState[carOffset + OFF_X] = -((roadWidth << 7) + 5120);
            }
        }
        if (carState[carOffset + OFF_Y] < 0) {
            carState[carOffset + OFF_Y] = 0;
            if (carState[carOffset + OFF_VF] < 0) {
                carState[carOffset + OFF_VF] = 0;
            }
        }
        // - binds tighter than <<, so screenHeight 140 gives 98 << 8 = 25088.
        if (carState[carOffset + OFF_Y] > screenHeight - 42 << 8) {
            carState[carOffset + OFF_Y] = screenHeight - 42 << 8;
            if (carState[carOffset + OFF_VF] > 0) {
                carState[carOffset + OFF_VF] = 0;
            }
        }
        if (car == 0) {
            if (carState[OFF_Y] == 0) {
                carState[OFF_FLAGS] |= 1;
                // On the ground the player loses 512/2432 of its speed above 768, and one ammo per
                // tick, so 2432 drops to 1920.
                if (carState[OFF_SPEED] > 768) {
                    carState[OFF_SPEED] -= 512 * carState[OFF_SPEED] / 2432;
                }
                carState[OFF_AMMO]--;
            }
            // Player item use
            if (carState[OFF_TRACK] / trackLength < 1 && (carState[OFF_FLAGS] & 0x80) == 0 && (carState[OFF_FLAGS] & 0x20000) == 0) {
                // Key bit 0x10 launches only with type 2 charged to 5. Otherwise a shot needs the
                // 0x800 lock and more than 5 ticks since the last, aimed at the rival or at
                // layoutSegment + 1 once the player is past it.
                if ((newKeys & 0x10) != 0) {
                    if (carState[OFF_TYPE] != 0 && carState[OFF_TYPE] == 2 && carState[OFF_LLIFE] == 5) {
                        spawnEntity(findFreeSlot(), 0);
                        carState[OFF_LLIFE] = 0;
                    }
                } else if (carState[OFF_TYPE] > 4 && (carState[OFF_FLAGS] & 0x800) != 0 && carState[OFF_FIRE] > 5) {
                    int targetCar = currentSegment + 1;
                    if (carState[OFF_TRACK] > carState[targetCar * 27 + OFF_TRACK]) {
                        targetCar = layoutSegment + 1;
                    }
                    fireAt(0, targetCar);
                    carState[OFF_FIRE] = 0;
                    carState[OFF_TYPE]--;
                    if (carState[OFF_TYPE] <= 4) {
                        carState[OFF_TYPE] = 0;
                    }
                } else if (carState[OFF_TYPE] == 3 && (carState[OFF_FLAGS] & 0x10) != 0) {
                    carState[11] = 40;
                    carState[OFF_TYPE] = 0;
                }
            }
        }
    }

	public void drawCar(int x)
	{
		// Each car owns 27 consecutive ints in carState; car 0 is the player and cars 1..7 follow.
		x*=27;
		int speedLead=0;
		if(x==0)
		{
			int baseSpeedLimit=speedProfiles[4+((carState[0+x]>>1)*12)+1];
			int topSpeedLimit=speedProfiles[10+((carState[0+x]>>1)*12)+1];
			if(carState[OFF_SPEED]>(topSpeedLimit-384))
				speedLead=512;
			else if(carState[OFF_SPEED]>(baseSpeedLimit+96))
				speedLead=256;
		}

		// Keeps the angle within 0..131071 after the player's extra 256 or 512.
		if (projectPoint( carState[2+x], carState[3+x], (carState[4+x]+speedLead+131072)%131072,false))
		{
			int drawX = projectedX;
			int drawY = projectedY;
			int groundY = projectedGroundY;

			// Size level from the scale, clamped to 0..4. Depth 0 (65536) gives 0, and depth 16
			// gives 22420/9165 = 2. The player can get one more level below, so 5 is possible and
			// is guarded later.
			int sizeLevel=(55188-projectedScale)/9165;
		
			if(sizeLevel<0)
				sizeLevel=0;
			else if(sizeLevel>=5)
				sizeLevel=4;

			if(x==0 && speedLead>0)
				sizeLevel++;
		
			int sizeFrameOffset;
			if(sizeLevel>0)
				sizeFrameOffset=65536+(sizeLevel-1)*7;
			else
				sizeFrameOffset=0;

			int shadowSprite=327680+sizeLevel;

			int bodyFrame=3;
			int boostFrame=13;
			int hitFrame=27;
			int tilt=carState[x+ 13]>>6;
			if(tilt>3)tilt=3;
			else if(tilt<-3)tilt=-3;
			// Tilt is clamped to -3..3 and shrinks with distance; the arithmetic shift rounds
			// negative tilts down.
			tilt=tilt*projectedScale>>16;
			
			if(getSpriteWidth(shadowSprite)>1)
			drawSprite(drawX+(rng.next()&1),(groundY+(rng.next()&1))-tilt,shadowSprite,graphics,bufferGraphics);
			if(sizeLevel<=2)
			{
				int steerStep=carState[x+ OFF_VX]>>9;
				if(steerStep<-3)
					steerStep=-3;
				else if(steerStep>3) 
					steerStep=3;
				// Steering changes the frame only for the near sizes 0..2. bodyFrame stays within 0..6,
				// boostFrame within 7..19 and hitFrame within 21..33.
				bodyFrame-=steerStep;
				boostFrame-=(steerStep<<1);
				hitFrame-=(steerStep<<1);
			}
			
			// The jitter is 0 or -1 at every visible depth, because a negative value shifted right
			// by 16 rounds down.
			int jitterY=(-(rng.next()&1)*projectedScale)>>16;
			if(x==0)
			{
				if(sizeFrameOffset==0 && carState[26]>0 )
				{
					if((carState[OFF_FLAGS]&0x40)==0 && ((carState[OFF_FLAGS]&0x200)==0))
					{
					int firstCenterX = getSpriteWidth(hitFrame) >> 1;
					firstCenterX -= getOriginX(hitFrame);
					int secondCenterX = getSpriteWidth(hitFrame + 1) >> 1;
					secondCenterX -= getOriginX(hitFrame + 1);
					int firstCenterY = getSpriteHeight(hitFrame) >> 1;
					firstCenterY -= getOriginY(hitFrame);
					int secondCenterY = getSpriteHeight(hitFrame + 1) >> 1;
					secondCenterY -= getOriginY(hitFrame + 1);
					if((raceClockFrames&1)==0)
					{
					drawSprite(drawX, (jitterY + drawY)-tilt, hitFrame, graphics,bufferGraphics);
					drawSprite(drawX, (jitterY + drawY)-tilt, hitFrame + 1, graphics,bufferGraphics);
					if((raceClockFrames&2)==0)
					{
					drawSprite(drawX + firstCenterX , ((jitterY + drawY) + firstCenterY)-tilt, 131120, graphics,bufferGraphics);
					drawSprite(drawX + secondCenterX , ((jitterY + drawY) + secondCenterY)-tilt, 131120, graphics,bufferGraphics);
					
					}
					
					}
					}
				}
				if((carState[OFF_FLAGS]&0x200)!=0)
				{
					drawX+=rng.next()%4;
					drawY+=rng.next()%4;
				}
				
			}
			
			//draws car
			drawSprite(drawX, (jitterY + drawY)-tilt, bodyFrame + sizeFrameOffset, graphics,bufferGraphics);
			
			int firstCenterX = getSpriteWidth(boostFrame) >> 1;
			firstCenterX -= getOriginX(boostFrame);
			int secondCenterX = getSpriteWidth(boostFrame + 1) >> 1;
			secondCenterX -= getOriginX(boostFrame + 1);

			int firstCenterY = getSpriteHeight(boostFrame) >> 1;
			firstCenterY -= getOriginY(boostFrame);
			int secondCenterY = getSpriteHeight(boostFrame + 1) >> 1;
			secondCenterY -= getOriginY(boostFrame + 1);
			if((carState[x+ OFF_FLAGS]&4096)!=0)
			{
			}
			
			if(x==0)
			{
				if((carState[OFF_FLAGS]&16384)!=0 || speedLead>0)
				{
					if(sizeLevel<5)
					{
					drawSprite(drawX, (jitterY + drawY)-tilt, boostFrame, graphics,bufferGraphics);
					drawSprite(drawX, (jitterY + drawY)-tilt, boostFrame + 1, graphics,bufferGraphics);
					}
					
					if((raceClockFrames&1)==0 && x==0)
					{
						drawSprite(drawX + firstCenterX , ((jitterY + drawY) + firstCenterY)-tilt, 131072+sizeLevel, graphics,bufferGraphics);
						drawSprite(drawX + secondCenterX , ((jitterY + drawY) + secondCenterY)-tilt, 131072+sizeLevel, graphics,bufferGraphics);
					}
				}
				if(raceClockFrames>0 && carState[OFF_Y]==0 )
				{
					int r=levelRng.next()%3;
					int r2=levelRng.next()%3;
					int bodyHalfWidth=getSpriteWidth(bodyFrame) >> 1;
					int bodyBottom=getSpriteHeight(bodyFrame)-getOriginY(bodyFrame) ;
					drawSprite(drawX- bodyHalfWidth+r2, (jitterY+drawY)-tilt+r+bodyBottom, 393251+raceClockFrames%3, graphics,bufferGraphics);
					drawSprite(drawX+ bodyHalfWidth+r2, (jitterY+drawY)-tilt+r+bodyBottom, 393248 + raceClockFrames%3, graphics,bufferGraphics);
				}

				if((carState[OFF_FLAGS]&0x1000)==0&& (carState[x+ OFF_FLAGS]&0x20000)==0)
				{
					// is any other car further along and still active?
					boolean canAttack=false;
					for(int otherCar=1;otherCar<8;otherCar++)
					{
						if(carState[21+(otherCar*27)]>carState[21] && carState[24+(otherCar*27)]>0)
							canAttack=true;
					}
					
					if(carState[19+(((currentSegment+1)*27))]>4 && canAttack)
					{
						int mod=6;
						if(carState[14]==0) 
						{
							mod=2;
						}
						if(carState[12+((currentSegment+1)*27)]>=10)
							drawSprite(drawX+(raceClockFrames>>1)%mod, (jitterY+drawY)-tilt+rng.next()%mod, 262159, graphics,bufferGraphics);
					}
				}
				sizeLevel -=2;
				if(sizeLevel<0)sizeLevel=0;
				if((carState[OFF_FLAGS]&512)!=0)
				{
					for (int i5a = 0; i5a < 3; i5a++) 
					{
						int r1 = rng.next()%5;
						int r2 = rng.next()%5;
						drawSprite(drawX + r1, (jitterY+drawY)-tilt+r2, 131120 + (sizeLevel+i5a%3), graphics,bufferGraphics);
						
					}
					return;
				}
			}
			else
			{
				if((carState[OFF_TYPE]>4 || carState[OFF_TYPE]==2) && carState[OFF_TRACK]<carState[x+ OFF_TRACK])
				{
					int frameOffset=0;
					if(carState[OFF_TYPE]==2 && carState[OFF_LLIFE]==5 || carState[OFF_TYPE]>4 && (carState[OFF_FLAGS]&0x800)!=0)
						frameOffset=2;
					if((carState[OFF_FLAGS]&0x800)!=0)
						drawSprite(drawX + rng.next()%6, (jitterY+drawY)-tilt+rng.next()%2, 262157 + frameOffset, graphics,bufferGraphics);
				}
				sizeLevel -=2;
				if(sizeLevel<0)sizeLevel=0;
				if((carState[x+ OFF_FLAGS]&0x200)!=0 && (raceClockFrames&1)==0)
				{
					for (int i5a = 0; i5a < 3; i5a++) 
					{
						int r1 = rng.next()%5;
						int r2 = rng.next()%5;
						drawSprite(drawX + r1, (jitterY+drawY)-tilt+r2, 131120 + (sizeLevel+i5a%3), graphics,bufferGraphics);
					}
				}
				else if((carState[x+ OFF_FLAGS]&0x40)!=0)
				{
					for (int i5a = 0; i5a < 3; i5a++) 
					{
						int r1 = rng.next()%5;
						int r2 = rng.next()%5;
						drawSprite(drawX + r1, drawY+r2, 131104 + (sizeLevel+i5a%3), graphics,bufferGraphics);
					}
				}
				graphics.setColor(0xff00);
				graphics.fillRect(drawX - 7, drawY - (getSpriteHeight(bodyFrame + sizeFrameOffset) + (6)), 14, 4);
				// The red part grows as carState[24+x] falls below the car's maxEnergyTable entry: the
				// full value gives 0 and half gives 7. The entry must be nonzero. A value above it
				// gives a negative width, so no red is drawn.
				int damageWidth = 14 - ((14 * carState[24+x]) / maxEnergyTable[carState[x]]);
				graphics.setColor(0xff0000);
				graphics.fillRect(drawX - 7, drawY - (getSpriteHeight(bodyFrame + sizeFrameOffset) + (6)), damageWidth, 4);
			}
		}
	}

	// projects a world point to the screen into projectedX, projectedY and projectedGroundY; false when it lies too far ahead
	public boolean projectPoint(int px,int py,int pz,boolean blend)
	{
		// 179/256 is about 0.7; advanceLoad scales roadWidthScaled by the same factor.
		int sx=px*179>>8;
		int sy=py*179>>8;
		int depth=(pz>>8)-(cameraWrappedPos>>8);
		// The track wraps every 131072 units (512 steps of 256), so a point well behind the camera
		// is treated as far ahead.
		if(depth<=-16)
			depth+=512;
		if(depth>=96)
			return false;
		// horizonHeight sets the horizon height. At depth 0 projectedGroundY is 141, and as depth grows it
		// approaches 1+140-54=87; startStageLoad resets it to 54.
		projectedGroundY=1+screenHeight-depth*horizonHeight/(depth+16);
		projectedY=screenHeight-depth*(horizonHeight-(sy>>8))/(depth+16)-(sy>>8);
		int curve;
		if(depth<curveStartDepth)
			curve=0;
		else
			curve=curveBase+curveSlope*(depth-curveStartDepth);
		projectedX=64+((curve>>10)-(cameraSideOffset>>8)+(sx*16>>8)/(depth+16));
		if(blend)
		{
			// average of the flat and the perspective position
			projectedX=64+(curve>>10)-(cameraSideOffset>>8)+(sx>>8);
			int flatX=projectedX;
			projectedX=64+((curve>>10)-(cameraSideOffset>>8)+(sx*16>>8)/(depth+16));
			// The shift binds after the subtraction, so projectedX moves halfway toward the flat
			// position.
			projectedX+=flatX-projectedX>>1;
		}
		// Scale in 16.16 fixed point: depth 0 gives 65536 (1.0), depth 16 gives 32768 (0.5). With
		// both positions in 0..131071 the wrap above keeps depth+16 at least 1.
		projectedScale=1048576/(depth+16);
		return true;
	}

	/**
	 * Draws a 4-pixel-thick outline: 0 octagon, 1 diamond, 2 square, 3 triangle. Returns the y
	 * just below the shape, or 0 for any other type.
	 */
	public int drawShape(int x,int y,int rad,int type)
	{
		if(type==3)
		{
			for (int k1 = 0; k1 < 4; k1++)
			{
				graphics.drawLine(x - (rad>> 1) - k1, y + k1, (x + (rad>> 1)) + k1, y + k1);
				graphics.drawLine(x, y - rad - k1, x - (rad>> 1) - k1, y + k1);
				graphics.drawLine(x, y - rad - k1, (x + (rad>> 1)) + k1, y + k1);
			}


			return y + 4;
		}

		if (type==1)
		{
			for (int l1 = 0; l1 < 4; l1++)
			{
				graphics.drawLine(x - (rad>> 1) - l1, y, x, y - rad - l1);
				graphics.drawLine(x + (rad>> 1) + l1, y, x, y - rad - l1);
				graphics.drawLine(x - (rad>> 1) - l1, y, x, y + rad + l1);
				graphics.drawLine(x + (rad>> 1) + l1, y, x, y + rad + l1);
			}

			return y + rad + 4;
		}
		
		if (type==0)
		{
			for (int i2 = 0; i2 < 4; i2++)
			{
				graphics.drawLine(x - (rad>> 1), y - rad - i2, x + (rad>> 1), y - rad - i2);

				graphics.drawLine(x + (rad>> 1), y - rad - i2, x + rad + i2, y - (rad>> 1));
				graphics.drawLine(x + rad + i2, y - (rad>> 1), x + rad + i2, y + (rad>> 1));
				graphics.drawLine(x + rad + i2, y + (rad>> 1), x + (rad>> 1), y + rad + i2);

				graphics.drawLine(x + (rad>> 1), y + rad + i2, x - (rad>> 1), y + rad + i2);
				graphics.drawLine(x - (rad>> 1), y + rad + i2, x - rad - i2, y + (rad>> 1));
				graphics.drawLine(x - rad - i2, y + (rad>> 1), x - rad - i2, y - (rad>> 1));
				graphics.drawLine(x - rad - i2, y - (rad>> 1), x - (rad>> 1), y - rad - i2);
			}

			return y + rad + 4;
		}
		
		if (type==2)
		{
			for (int i2 = 0; i2 < 4; i2++)
			{
				graphics.drawLine(x - (rad>> 1) - i2, y - (rad>> 1) - i2, x + (rad>> 1) + i2, y - (rad>> 1) - i2);

				graphics.drawLine(x + (rad>> 1) + i2, y - (rad>> 1) - i2, x + (rad>> 1) + i2, y + (rad>> 1) + i2);
				graphics.drawLine(x + (rad>> 1) + i2, y + (rad>> 1) + i2, x - (rad>> 1) - i2, y + (rad>> 1) + i2);
				graphics.drawLine(x - (rad>> 1) - i2, y + (rad>> 1) + i2, x - (rad>> 1) - i2, y - (rad>> 1) - i2);
			}

			return y + (rad>> 1) + 4;
		}
		
		return 0;
	}
    
	/**
	 * Runs only one load step; the rest of the load goes through advanceLoad.
	 */
	public void startStageLoad(int raceStage,int playerCarKind,int seriesLevel)
	{
		advanceLoad(raceStage,playerCarKind,seriesLevel);
		horizonHeight=54;
	}
	
    // loads the level step by step; returns the next step, or 100 when done
    public int advanceLoad(int raceStage,int playerCarKind,int seriesLevel)
    {
    	// One step per call. levelLoadStep must be 0 for a fresh load, and nothing here resets it, so
    	// a second raceStage needs it cleared first.
    	if(levelLoadStep==0)
    	{
			raceKeyMap = new int[35];
    		stageTargets = new int[24];
    		
			InputStream resourcestream=openResource("D15");
    		// The tables start 12550 bytes into D15: 24 ints, then 35 ints.
    		skipBytes(resourcestream,12550);
				readInts(resourcestream,stageTargets,0,24);
				readInts(resourcestream,raceKeyMap,0,35);
    		closeStream(resourcestream);
    			
			raceEndFrame = -16;
			raceClockFrames = -16;
			waveTable = new byte[256];
			itemAppearFrames = new int[12];
			itemTakenFlags = new int[12];
			placedItems = new int[24];
			activeList = new int[16];
			objectIndices = new int[12];
			groundDotPositions = new int[4];
			for(int i=0;i<4;i++)
			groundDotPositions[i]=0;
			segmentLengths = new int[7];
			layoutSegment = 0;
			currentSegment = 0;
			segmentReached=0;
			departingRivalCar=2;
			rowInSegment=0;
			stageModeBits&=~64;
			aiParams = new int[49];
			
			trackItemCodes = new int[240];
			
	  		InputStream resourcestream2=openResource("D16");

	  		// skip the records of the earlier levels
	  		for(int i=0;i<raceStage;i++)
	  		{
	  			// Each raceStage record is one byte followed by 16-byte segments (a length byte plus
	  			// 15 more), ended by 255.
	  			readUnsignedByte(resourcestream2);
	  			int lengthByte=0;
	  			while(lengthByte != 255)
	  			{
	  				lengthByte = readUnsignedByte(resourcestream2);
	  				if(lengthByte != 255)
	  					skipBytes(resourcestream2,15);
	  			}
	    	}

	    // A fixed seed per raceStage gives the same filler values on every load.
	    levelRng.setSeed(151293+ (raceStage<<7) );
	    for(int i=0;i<trackItemCodes.length;)
	    {
	    	trackItemCodes[i++]=levelRng.next()%5<<24;
	    }
	    
	    trackLength=0;
	    int i1 = readUnsignedByte(resourcestream2);
	    roadWidth=i1<<1;
	    roadWidthScaled=(roadWidth*179)>>8; 
	    for(;;)
	    {
				i1 = readUnsignedByte(resourcestream2);
				if(i1==255)
					break;
				i1<<=1;
				// Lengths are stored halved, so a byte of 3 gives 6 rows. At most 7 segments fit
				// segmentLengths and aiParams (7 values each), and trackItemCodes holds 60 rows of 4.
				segmentLengths[layoutSegment]=i1;
				for(int i3=0; i3<4; i3++)
				{
					 trackItemCodes[trackLength*4+i3] = readUnsignedByte(resourcestream2) << 8;
					 trackItemCodes[trackLength*4+i3] |= readUnsignedByte(resourcestream2);
	    		}

	    		// Rows after the first copy that row's four values.
	    		for(int j3=1; j3<i1; j3++)
					for(int k3=0; k3<4; k3++)
				  trackItemCodes[(trackLength+j3)*4+k3] = trackItemCodes[trackLength*4+k3];


	    		int aiParamBase=layoutSegment*7;
	    		aiParams[aiParamBase+5]=readUnsignedByte(resourcestream2);
	    		aiParams[aiParamBase+6]=readUnsignedByte(resourcestream2);
	    		aiParams[aiParamBase+2]=readUnsignedByte(resourcestream2);
	    		aiParams[aiParamBase+3]=readUnsignedByte(resourcestream2);
	    		aiParams[aiParamBase+4]=readUnsignedByte(resourcestream2);
	    		aiParams[aiParamBase+0]=readUnsignedByte(resourcestream2);
	    		aiParams[aiParamBase+1]=readUnsignedByte(resourcestream2);

	    		trackLength+=i1;
	    		layoutSegment++;
	    }
	    // Overrides the first entry once loading is done.
	    trackItemCodes[0]=0x100;

	    closeStream(resourcestream2);
    			
    			layoutSegment = 0;
    			levelLoadStep++;

    		return levelLoadStep;
    	}
    	else if(levelLoadStep==1)
    	{
    		acquireSheet(6);
    		levelLoadStep++;
    		return levelLoadStep;
    	}
    	else if(levelLoadStep==2)
    	{
    		acquireSheet(5);
    		levelLoadStep++;
    		return levelLoadStep;
    	}
    	else if(levelLoadStep==3)
    	{
    		acquireSheet(4);
    		levelLoadStep++;
    		return levelLoadStep;
    	}
    	else if(levelLoadStep==4)
    	{
    		// Converts the row count to 65536 units per row. The raceStage needs at least one row, or
    		// the modulos here and in initRace divide by zero.
    		trackLength <<= 16;
    		// For example, roadWidth 40 gives -5<<7 = -640.
    		cameraSideOffset = -roadWidth / 8 << 7;
    		cameraTrackPos = trackLength % trackLength;
    		cameraWrappedPos = cameraTrackPos % 131072;
            initCars(playerCarKind);
			levelLoadStep++;
    		return levelLoadStep;
    	}
    	else if(levelLoadStep==5)
    	{
    		initRace(seriesLevel);
    		levelLoadStep++;
    		return levelLoadStep;
    	}
    	else if(levelLoadStep==6)
    	{
    		levelLoadStep++;
    		return levelLoadStep;
    	}
    	else if(levelLoadStep==7)
    	{
    		levelLoadStep++;
    		return levelLoadStep;
    	}
    	else if(levelLoadStep==8)
    	{
    		System.gc();
    		levelLoadStep++;
    		return levelLoadStep;
    	}
    	// Any step past 8 reports the load as done.
    	return 100;
    }
    
	// Clears the given area to the sky colour before the race's first frame is drawn over it.
	public void drawBackground(int x, int y, int w, int h)
	{
		graphics.setColor(skyColor);
		graphics.fillRect(x, y, w, h);
	}

	// The race is over: its data and sprite sheets are freed before the results pages load theirs.
	public void endRace()
	{
		releaseResources();
	}

	public void releaseResources()
	{
		raceKeyMap=null;
		speedProfiles=null;
		steerRates=null;
		maxEnergyTable=null;
		boostLevelTable=hitChanceTable=null;
		waveTable=null; 
		carState=null; 
		itemAppearFrames=null; 
		itemTakenFlags=null; 
		placedItems=null; 
		activeList=null; 
		objectIndices=null;
		segmentLengths=null;
		aiParams=null;
		trackItemCodes=null;
		groundDotPositions = null;

		releaseSheet(1);
		// initRace always sets backdropSlotOffset to 0, so this releases slot 3, the one it acquired. Slots
		// 4..6 were taken in load steps 1..3.
		releaseSheet(3 + (backdropSlotOffset >> 16));
		releaseSheet(4);
		releaseSheet(6);
		releaseSheet(5);
		System.gc();
		System.gc();
	} 
	
    public void initRace(int seriesLevel)
    {
        acquireSheet(3);

        skyColor = 0x6eabe5;
        floorColor = 0x5eadb9;
        markerDotColor = 0xffffff;
        backdropSlotOffset = 0;
        backdropScroll = 0;
        lastPathHalf = -1;
        lastPathCell = -1;
        bonusSpawned=false;
        type102Placed=false;
        // Prepares the current row block and the next one in the two alternating halves, wrapping
        // at the level length.
        buildTrackRow((cameraWrappedPos >> 16) % 2,(cameraTrackPos) % trackLength);
        buildTrackRow((((cameraWrappedPos >> 16) + 1) % 2),((cameraTrackPos+65536) % trackLength));
    }

	public void buildTrackRow(int bufferHalf, int rowPosition) {
		boolean bonusPlaced = false, mirrored = false, readyPlaced = false;
		if (bufferHalf != lastPathHalf) {
			int x = rowPosition & ~0xffff;
			int y;
			
			if ((stageModeBits & 2) != 0) {
				currentSegment = segmentReached % 7;
				if (lastPathCell == segmentLengths[layoutSegment] - 1) {
					int ownRank = carState[21];
					int rivalRank = carState[(currentSegment + 1) * 27 + 21];
					// Gap to the rival in units of 256 bufferHalf steps. Forcing 16 always takes the
					// advance branch; 33 lets the ownRank >= rivalRank test decide.
					int gap = carState[(currentSegment + 1) * 27 + OFF_TRACK] - carState[OFF_TRACK] >> 8;
					if (cameraTrackPos + 65536 > trackLength) {
						gap = 33;
					}
					if (carState[0] > 5 && stageIndex == 11) {
						gap = 16;
					}
					if (stageIndex == 5 || stageIndex == 7) {
						gap = 16;
					}
					
					if (ownRank >= rivalRank && (stageModeBits & 2) != 0 && gap >= 32) {
						if (ownRank > rivalRank && cameraTrackPos + 65536 <= trackLength) {
							layoutSegment--;
							if (layoutSegment < 0) {
								layoutSegment = 0;
							} else {
								segmentReached--;
								int base = 27 * (layoutSegment + 1);
								// Bit 0x1000 in the earlier segment's record cancels the step back.
								if ((carState[base + OFF_FLAGS] & 0x00001000) == 0) {
									int other = (currentSegment + 1) * 27;
									departingRivalCar = currentSegment + 1;
									carState[other + OFF_FLAGS] |= 2;
									// Bit 0x80 makes the next call place the rival 0x300 behind
									// the player.
									stageModeBits |= 0x00000080;
								} else {
									layoutSegment++;
									segmentReached++;
								}
							}
						}
					} else {
						segmentReached = layoutSegment + 1;
						layoutSegment = segmentReached % 7;
						int base = 27 * (layoutSegment + 1);
						carState[base + OFF_TRACK] = x;
						carState[base + 4] = (x + 0x00020000) % 0x00020000;
						int other = (currentSegment + 1) * 27;
						departingRivalCar = currentSegment + 1;
						carState[other + OFF_FLAGS] |= 4;
					}
					
					rowInSegment = 0;
					
				} else if ((stageModeBits & 0x00000080) != 0) {
					stageModeBits &= ~0x00000080;
					carState[(currentSegment + 1) * 27 + OFF_TRACK] = carState[OFF_TRACK] - 0x00000300;
					carState[(currentSegment + 1) * 27 + 4] = (carState[(currentSegment + 1) * 27 + OFF_TRACK] + 0x00020000) % 0x00020000;
					carState[(currentSegment + 1) * 27 + OFF_SPEED] = 614;
					// 655 / 65536 is about 1/100, so waveTable[128] scales 0x266 as a percent: 50
					// gives 614 * 32750 >> 16 = 306.
					carState[(currentSegment + 1) * 27 + 8] = 614 * (waveTable[128] * 655) >> 16;
				}
				int z = 0;
				for (int i = 0; i <= layoutSegment - 1; i++) {
					z += segmentLengths[i];
				}
				// Row index: the lengths of all earlier segments plus the row within this one.
				y = z + rowInSegment % segmentLengths[layoutSegment];
			} else {
				// In scroll mode y is the whole part of the 16.16 bufferHalf. With segmentLengths
				// {3, 4} and y = 3 the walk stops at z = 7, segment 1, and since 7 - 4 == 3 the row
				// starts that segment. The lengths must sum to more than y or the walk runs off the
				// array.
				y = x >> 16;
				int z = 0;
				int segmentIndex = 0;
				while (z <= y) {
					z += segmentLengths[segmentIndex];
					segmentIndex++;
				}
				layoutSegment = segmentIndex - 1;
				if (z - segmentLengths[layoutSegment] == y) {
					rowInSegment = 0;
				}
			}
			if (rowInSegment == 0) {
				skipMirror = true;
			}
			// On the last row, or once the camera is within 0x10000 of the track end, set the end
			// flag. Earlier rows get a type-100 entry (0x0100 decodes to 1 + 99) in lane 0.
			if (y == (trackLength >> 16) - 1 && x > 0 || cameraTrackPos + 0x00010000 > trackLength) {
				if (y != (trackLength >> 16) - 1) {
					trackItemCodes[y * 4 + 0] = 0x0100;
				}
				stageModeBits |= 0x00000040;
			}
			// Each bufferHalf owns six slots: four lanes plus the two extra entries a bonus adds.
			// placedItems holds two ints per slot, the world x and then the packed entry.
			int slot = bufferHalf * 6;
			// While bit 0x20000 of the player's field 18 is set, this bufferHalf's slots are left
			// unwritten.
			if ((carState[OFF_FLAGS] & 0x00020000) == 0) {
				int i = 0;
				int j = 0;
				while (i < 4) {
					if (trackItemCodes[y * 4 + i] != 0) {
						itemTakenFlags[j + slot] = 0;
						itemAppearFrames[j + slot] = -50;
						placedItems[(j << 1) + (slot << 1)] = x + (i * 64 << 8);
						// The high byte of an entry is the item type minus 99, the low byte its
						// 3x3 grid cell 0 to 8; a zero entry is an empty lane.
						int itemCode = ((trackItemCodes[y * 4 + i] & 0x0000ff00) >> 8) + 99;
						// A bonus is placed only if the previous processed row placed none; the
						// flag is cleared after any row without one.
						if ((itemCode == 101) && (!bonusSpawned)) {
							
							// Each entry packs x << 24 | type << 16 | y << 8.
							placedItems[(i << 1) + 1 + (slot << 1)]  = 0 << 24;
							placedItems[(i << 1) + 1 + (slot << 1)] |= 106 << 16;
							placedItems[(i << 1) + 1 + (slot << 1)] |= 0x00002000;
							placedItems[(i << 1) + 1 + (slot << 1)] |= 0x00000000;
							j++;
							
							int sideLane = (roadWidth >> 1) - 25;
							int s = 104;
							
							itemTakenFlags[j + slot] = 0;
							itemAppearFrames[j + slot] = -50;
							placedItems[(j << 1) + (slot << 1)] = x + (i * 64 << 8);
							
							placedItems[(j << 1) + 1 + (slot << 1)]  = sideLane << 24;
							placedItems[(j << 1) + 1 + (slot << 1)] |= s << 16;
							placedItems[(j << 1) + 1 + (slot << 1)] |= 0x00005000;
							placedItems[(j << 1) + 1 + (slot << 1)] |= 0x00000000;
							j++;
							
							sideLane = -(roadWidth >> 1) + 25;
							s = 105;
							
							itemTakenFlags[j + slot] = 0;
							itemAppearFrames[j + slot] = -50;
							placedItems[(j << 1) + (slot << 1)] = x + (i * 64 << 8);
							
							placedItems[(j << 1) + 1 + (slot << 1)]  = sideLane << 24;
							placedItems[(j << 1) + 1 + (slot << 1)] |= s << 16;
							placedItems[(j << 1) + 1 + (slot << 1)] |= 0x00005000;
							placedItems[(j << 1) + 1 + (slot << 1)] |= 0x00000000;
							
							bonusSpawned = true;
							bonusPlaced = true;
							
						} else if (itemCode != 100) {
							if ((stageModeBits & 0x00000018) != 0) {
								type102Placed = false;
							}
							// Type 102 follows the same one-row spacing, except that stageModeBits bits
							// 0x08 or 0x10 drop the previous row's flag.
							if (itemCode == 102 && !type102Placed || itemCode == 103) {
								if (itemCode == 102) {
									type102Placed = true;
									readyPlaced = true;
								}
								
								int gridX = 0;
								int gridY = 8;
								
								int gridCell = trackItemCodes[y * 4 + i] & 0x000000ff;
								
								// Mirror the grid cell horizontally or vertically.
								if ((aiParams[layoutSegment * 7 + 5] == 1) && (!skipMirror)) {
									if (gridCell % 3 == 0) {
										gridCell += 2;
									} else
									if (gridCell % 3 == 2) {
										gridCell -= 2;
									}
									mirrored = true;
								}
								if ((aiParams[layoutSegment * 7 + 6] == 1) && (!skipMirror)) {
									if (gridCell / 3 == 0) {
										gridCell += 6;
									} else
									if (gridCell / 3 == 2) {
										gridCell -= 6;
									}
									mirrored = true;
								}
								
								// Column gridCell % 3 picks the horizontal offset; roadWidth = 100 gives
								// -25, 0 or 25.
								gridX = -(roadWidth >> 1) + (roadWidth >> 2) + (roadWidth >> 2) * (gridCell % 3);
								
								// Row gridCell / 3 picks the height; screenHeight = 140 gives a band of
								// 116 / 3 = 38 and heights 97, 59 or 21.
								gridY = (screenHeight - 24)
									 - ((screenHeight - 24) / 3 >> 1)
									 -  (screenHeight - 24) / 3     * (gridCell / 3);
								
								// Java's remainder keeps the sign, so each jitter is -2 to 2.
								gridX += levelRng.next() % 3;
								gridY += levelRng.next() % 3;
								
								// gridX must fit a signed byte and gridY must stay in 0..255; a negative
								// gridY would sign-extend through the OR and overwrite the type and
								// offset bytes.
								placedItems[(j << 1) + 1 + (slot << 1)]  = gridX << 24;
								placedItems[(j << 1) + 1 + (slot << 1)] |= itemCode << 16;
								placedItems[(j << 1) + 1 + (slot << 1)] |= gridY << 8;
								placedItems[(j << 1) + 1 + (slot << 1)] |= 0x00;
							} else {
								placedItems[(j << 1) + (slot << 1)] = Integer.MAX_VALUE;
								itemTakenFlags[j + slot] = Integer.MAX_VALUE;
								itemAppearFrames[j + slot] = Integer.MAX_VALUE;
							}
						} else {
							placedItems[(j << 1) + 1 + (slot << 1)]  = 0 << 24;
							placedItems[(j << 1) + 1 + (slot << 1)] |= itemCode << 16;
							placedItems[(j << 1) + 1 + (slot << 1)] |= 0x00000000;
							placedItems[(j << 1) + 1 + (slot << 1)] |= 0x00000000;
							// With the end flag set, this type-100 entry is the last lane written
							// for the row.
							if ((stageModeBits & 0x00000040) != 0) {
								i = 4;
							}
						}
					} else {
						placedItems[(j << 1) + (slot << 1)] = Integer.MAX_VALUE;
						itemTakenFlags[j + slot] = Integer.MAX_VALUE;
						itemAppearFrames[j + slot] = Integer.MAX_VALUE;
					}
					i++;
					j++;
				}
			}
			lastPathHalf = bufferHalf;
			// Keeps the cell just used so the next call can detect the last row of a segment.
			lastPathCell = rowInSegment++;
			if ((bonusSpawned) && (!bonusPlaced)) {
				bonusSpawned = false;
			}
			if ((type102Placed) && (!readyPlaced)) {
				type102Placed = false;
			}
			if (mirrored) {
				skipMirror = true;
			}
			if ((skipMirror) && (!mirrored)) {
				skipMirror = false;
			}
		}
	}
	
	/**
	 * A free record wins. Otherwise the record farthest ahead of the player on the wrapping track
	 * is used, skipping bit 0x8000 in field 18, with record 8 as the fallback. With trackLength
	 * 0x100000, player 0xF0000 and record 0x10000, the distance is 0x10000 + 0x100000 - 0xF0000 =
	 * 0x20000.
	 */
	public int findFreeSlot() {
		int address = 216;

		/* Returns the first unused slot. */
		for (int i = 8; i < 16; i++) {
			if (carState[address + OFF_TRACK] == -1) {
				return address;
			}
			address += 27;
		}

		/* Otherwise picks the slot farthest ahead of the player, with wrap-around. */
		int distance = 0;
		int result = -1;

		address = 216;

		for (int i = 8; i < 16; i++) {
			if ((carState[address + OFF_FLAGS] & 0x8000) == 0) {
				if ((carState[address + OFF_TRACK] % trackLength) < ((carState[OFF_TRACK]%trackLength))) {
					if(( ((carState[address + OFF_TRACK] % trackLength)+trackLength) - carState[OFF_TRACK] % trackLength) > distance) {
						distance = ((( carState[address + OFF_TRACK] % trackLength  + trackLength) - carState[OFF_TRACK] % trackLength) );
						result = address;
					}
				} else if (((carState[address + OFF_TRACK] % trackLength)- ((carState[OFF_TRACK]%trackLength))) > distance) {
					distance = ( (carState[address + OFF_TRACK] % trackLength) - ((carState[OFF_TRACK]%trackLength))) ;
					result = address;
				}
			}
			address += 27;
		}

		if (result != -1) {
			return result;
		} else {
			return 216;
		}
	}
	
	/**
	 * Type and fields 2, 4, 5, 12, 21, 22 and 24 to 26 are left untouched, so callers set them
	 * afterwards.
	 */
	public void resetEntity(int offset) {

		carState[offset + 1] = 0;
		carState[offset + OFF_VX] = 0;
		carState[offset + OFF_VF] = 0;
		carState[offset + 8] = 0;

		carState[offset + OFF_TIMER] = 0;
		carState[offset + 11] = 0;

		carState[offset + 13] = 0;
		carState[offset + 14] = 0;

		carState[offset + OFF_WAVEX] = 0;
		carState[offset + OFF_INPUT] = 0;
		carState[offset + OFF_WAVEY] = 0;

		carState[offset + OFF_FLAGS] = 0;
		carState[offset + OFF_TYPE] = 0;

		carState[offset + OFF_TARGET] = 0;
		carState[offset + OFF_SPEED] = 0;

		carState[offset + OFF_Y] = 0;
		
		carState[offset + 23] = 0;

	}

	/**
	 * owner is the shooter's record offset, 0 for the player. The reset must come before fields 3,
	 * 9 and 10 are written, since it zeroes them.
	 */
	public void spawnEntity(int offset, int owner) {

		int shift = 0;
		carState[owner + OFF_TYPE] = 0;

		resetEntity(offset);

		if (owner != 0) {
			shift = 0x00006000;
		}
		carState[offset + 0] = 51;
		carState[offset + OFF_TIMER] = 100;

		// Speed drops 256 per 3 of the player's field 0: 6 gives 2832, 9 gives 2576.
		carState[offset + OFF_SPEED] = 2832 - ((carState[0] / 3) - 2) * 256;

		carState[offset + OFF_X] = carState[owner + OFF_X];

		if (owner == 0){
			
			if(carState[owner+ OFF_X] > carState[((currentSegment+1)*27)+ OFF_X]){
				carState[offset+ OFF_X] = carState[owner+ OFF_X] - 0x00000a00;
			} else {
				carState[offset+ OFF_X] = carState[owner+ OFF_X] + 0x00000a00;
			}
		}
		
		carState[offset + OFF_Y] = carState[owner + OFF_Y] - 0x00001000;
		
		// Other shooters' shots start 0x6000 behind; adding trackLength keeps the position
		// non-negative across the wrap.
		carState[offset + OFF_TRACK] = (carState[owner + OFF_TRACK] - shift + trackLength) % trackLength;
		
		carState[offset + 4] = (carState[offset + OFF_TRACK] + 0x00020000) % 0x00020000;
		
		if (owner != 0) {
			// The owner's field 23 is a percent chance, since the absolute remainder is 0 to 99.
			if (Math.abs(rng.next() % 100) < carState[owner + 23]) {
				carState[offset + 23] = 1;
			}
		}
	}

	/**
	 * Arguments are record indices. A target with field 11 above 0 is not hit, and the shooter's
	 * field 23 is the hit chance in percent.
	 */
	public void fireAt(int shooterCar, int target) {
		shooterCar *= 27;
		target *= 27;
		
		int hitChance = carState[shooterCar + 23];
		
		if (shooterCar != 0) {
			if (carState[OFF_TYPE] == 3) {
				carState[11] = 40;
				carState[OFF_TYPE] = 0;
			}
		}

		if ((shooterCar == 0) && (carState[target + OFF_FLAGS] & 0x00000002) != 0) {
			return;
		}

		if (carState[target + 11] > 0) {
			return;
		}

		carState[shooterCar + 26] = 5;
		carState[target + 26] = 5;

		carState[target + OFF_FLAGS] |= 0x00000200;

		int hitRoll = Math.abs(rng.next() % 100);
		if (hitRoll < hitChance) {
			if ((stageModeBits & 0x00000010) != 0) {
				// Marks the player's current item as taken and counts it only the first time.
				if (itemTakenFlags[carState[OFF_LLIFE] >> 1] == 0) {
					hitCount++;
				}
				itemTakenFlags[carState[OFF_LLIFE] >> 1] = 1;
			} else {
				carState[target + OFF_AMMO] -= 4;
				// Clears bits 0x400 and 0x4000.
				carState[target + OFF_FLAGS] &= 0xffffbbff;
				carState[target + OFF_SPEED] -= 0x00000200;
			}
		}
	}
	
	public void updateEntities() {
		if ((stageModeBits & 0x00000008) != 0) {
			for (int i = 0; i < visibleItemCount; i++) {
				// Positions more than 0x1000 behind the camera get trackLength added, so they
				// compare as a lap ahead.
				int itemPos = placedItems[objectIndices[i]] % trackLength;
				if (itemPos < (((cameraTrackPos) - 0x00001000 + trackLength) % trackLength)) {
					itemPos += trackLength;
				}
				if (((placedItems[objectIndices[i] + 1] >> 16) & 0x000000FF) == 102) {
					if (itemPos < (carState[OFF_TRACK] % trackLength)) {
						if (itemTakenFlags[objectIndices[i] >> 1] == 0) {
							if ((carState[OFF_FLAGS] & 0x00020000) == 0) {
								stageModeBits |= 0x00000020;
							}
						}
					}
				}
			}
		}
		
		int address = 216;
		
		for (int i = 8; i < 16; i++) {
			if (carState[address + OFF_TRACK] != -1) {
				if (carState[address + 0] == 51) {
					--carState[address + OFF_TIMER];
					if (carState[address + OFF_TIMER] <= 0) {
						carState[address + OFF_TRACK] = -1;
						return;
					}
					if (carState[address + OFF_TRACK] < carState[OFF_TRACK]) {
						// Steps of 0xA00 apply only beyond 0x500, so the shot settles within
						// 0x500: a gap of 0x600 becomes -0x400 and stops.
						if (Math.abs((carState[address + OFF_X] - carState[OFF_X])) > 0x00000500) {
							if ((carState[address + OFF_X] > carState[OFF_X])) {
								carState[address + OFF_X] -= ((0x00000500 << 1));
							} else {
								carState[address + OFF_X] += ((0x00000500 << 1));
							}
						}
						if (Math.abs((carState[address + OFF_Y] - carState[OFF_Y])) > 0x00000500) {
							if ((carState[address + OFF_Y] > carState[OFF_Y])) {
								carState[address + OFF_Y] -= ((0x00000500 << 1));
							} else {
								carState[address + OFF_Y] += ((0x00000500 << 1));
							}
						}
						
						projectPoint(carState[address + OFF_X], carState[address + OFF_Y], carState[4], true);
						if (carState[address + OFF_TRACK] < carState[OFF_TRACK]) {
							if ((carState[OFF_FLAGS] & 0x00020000) == 0) {
								if (carState[address + OFF_TRACK] > carState[OFF_TRACK] - 0x00004000) {
									if ((raceClockFrames & 0x1) == 0) {
										drawSprite(projectedX, projectedY, 262157, graphics, bufferGraphics);
									} else {
										drawSprite(projectedX, projectedY, 262159, graphics, bufferGraphics);
									}
									if (carState[11] > 0) {
										carState[address + OFF_TRACK] = -1;
										return;
									}
								} else {
									drawSprite(projectedX, projectedY, 262159, graphics, bufferGraphics);
								}
							}
						}
					}
					
					// Steer toward the first active vehicle listed after this slot.
					int j = 0;
					// Entries below 8 in activeList are vehicles; 8 and above are projectiles.
					for (; j < activeCount; j++) {
						if (activeList[j] == i) {
							break;
						}
					}
					if ((j) < activeCount) {
						for (; j < activeCount; j++) {
							if (activeList[j] < 8) {
								break;
							}
						}
						if ((j) < activeCount) {
							if (carState[address + OFF_X] > carState[(activeList[j] * 27) + OFF_X]) {
								carState[address + OFF_X] -= ((0x00000500 << 1));
							} else {
								carState[address + OFF_X] += ((0x00000500 << 1));
							}
							if (carState[address + OFF_Y] > carState[(activeList[j] * 27) + OFF_Y]) {
								carState[address + OFF_Y] -= ((0x00000500 << 1));
							} else {
								carState[address + OFF_Y] += ((0x00000500 << 1));
							}
						}
					}
				}
				
				carState[address + OFF_TRACK] += carState[address + OFF_SPEED];
				carState[address + 4] = (carState[address+ OFF_TRACK] + 0x00020000) % 0x00020000;
				
				int shotHalfLength = 0x00000400;
				// The shot spans 0x400 and the vehicle 0x300 each way along the track; the four
				// cases cover spans that cross the wrap, and anything else skips the vehicle.
				int shotStart = (carState[address + OFF_TRACK] - shotHalfLength + trackLength) % trackLength;
				int shotEnd = (carState[address + OFF_TRACK] + shotHalfLength) % trackLength;
				for (int j = 0; j < activeCount; j++) {
					if (activeList[j] >= 8) {
						continue;
					}
					if ((carState[activeList[j] * 27 + OFF_FLAGS] & 0x00000040) != 0) {
						continue;
					}
										
					int halfLength = 0x00000300;
					int carEnd = ((carState[activeList[j] * 27 + OFF_TRACK] + halfLength) % trackLength);
					int carStart = ((carState[activeList[j] * 27 + OFF_TRACK] - halfLength + trackLength) % trackLength);
					// Overlap test on the wrapping track.
					if ((carStart < carEnd) && (shotStart < shotEnd) && (shotEnd > carStart) && (shotStart < carEnd)) {

					} else
					if ((carStart > carEnd) && (shotStart < shotEnd) && (shotEnd > carStart) && (shotStart > carEnd)) {
											
					} else
					if ((carStart > carEnd) && (shotStart > shotEnd) && (shotEnd < carStart) && (shotStart > carEnd)) {
										
					} else
					if ((carStart < carEnd) && (shotStart > shotEnd) && (shotEnd > carStart) && (shotStart > carEnd)) {
												
					}
					else continue;
					int other = activeList[j];
					// Half-widths sum to 9600 on field 2 and 9792 on field 3. A shot with field 23
					// set can hit anyone; otherwise it never hits the player or a vehicle with bit
					// 2 in field 18.
					if ((carState[address + OFF_X] - 3072 < carState[other * 27 + OFF_X] + 6528) &&
						(carState[address + OFF_X] + 3072 > carState[other * 27 + OFF_X] - 6528) &&
						(carState[address + OFF_Y] - 3264 < carState[other * 27 + OFF_Y] + 6528) &&
						(carState[address + OFF_Y] + 3264 > carState[other * 27 + OFF_Y] - 6528) &&
						(carState[address + 23] == 1 || other != 0 && (carState[other * 27 + OFF_FLAGS] & 0x00000002) == 0)) {
						carState[address + OFF_TRACK] = -1;
						applyShotHit(other);
						break;
					}
				}

			}
			address += 27;
		}
	}

	/**
	 * y selects the drawing: 100 the finish bar, 102 and 103 markers, 104 to 106 marker variants;
	 * other values draw nothing.
	 */
	public void drawTrackItem(int itemX, int itemHeight, int itemTrackPos, int itemKind, int itemOffset) {
		boolean isVisible = projectPoint(itemX, itemHeight, itemTrackPos, true);
		if ((itemKind >= 100) && (isVisible)) {
			int n = ((64412 - 9224) - projectedScale) / 9165;
			if (n < 0) {
				n = 0;
			} else if (n >= 5) {
				n = 4;
			}
			if (itemKind == 100) {
				if ((stageModeBits & 0x00000040) != 0) {
					if ((carState[OFF_FLAGS] & 0x00020000) == 0) {
						graphics.setColor(0x00ffffff);
						graphics.fillRect(0, projectedGroundY, screenWidth, 2);
					}
				}
			} else if (itemKind == 102 && (stageModeBits & 0x00000010) != 0) {
				n = ((64412 - 9224) - projectedScale) / 9165;
				if (n < 0) {
					n = 0;
				} else if (n >= 5) {
					n = 4;
				}
				if (itemTakenFlags[itemOffset >> 1] == 1) {
					for (int i = 0; i < 3; i++) {
						drawSprite(projectedX + rng.next() % 5, projectedY + rng.next() % 5, 131104 + (i % 3), graphics, bufferGraphics);
					}
					return;
				} else {
					if (n > 0) {
						drawSprite(projectedX, projectedY, 393232 + n, graphics, bufferGraphics);
						drawSprite(projectedX + rng.next() % 2, projectedY + rng.next() % 2, 262159, graphics, bufferGraphics);
						graphics.setColor(0x00);
						graphics.fillRect(projectedX - (getSpriteWidth(393232 + n) >> 1), projectedGroundY, getSpriteWidth(393232 + n), 2);
					}
				}
			} else if (((100 + 2) <= itemKind && itemKind <= (100 + 6)) && (projectPoint(itemX, (itemHeight == 2048 ? 20480 : itemHeight), itemTrackPos, true))) {
				// The width 25 - n grows from 2 at projectedScale 0 (n clamped to 23) to 25 from
				// 55188 up.
				n = ((64412 - 9224) - projectedScale) / 1909;
				if (n < 0) {
					n = 0;
				} else if (n >= 24) {
					n = 23;
				}
				// Marker color by item type.
				graphics.setColor(0x00ff0000);
				if (itemKind == 103) {
					graphics.setColor(0x00ffff00);
				}
				if (itemKind == 102) {
					graphics.setColor(0x00ff8000);
					if ((stageModeBits & 0x00000008) != 0) {
						graphics.setColor(0x000000ff);
					}
				}
				if (itemTakenFlags[itemOffset >> 1] == 1) {
					graphics.setColor(0x0000ff00);
				}
				int shapeBottom = screenHeight;
				// Spread outward by 1.5 * (24 - n) on the side of itemX; 36 at n = 0.
				int shift = (24 - n) + ((24 - n) >> 1);
				if (itemX < 0) {
					shift = -shift;
				}
				if (itemX == 0) {
					shift = 0;
				}
				if ((itemTrackPos > (cameraWrappedPos - 0x00000400)) && (n == 0) || n > 0) {
					if ((itemKind - 102) <= 1) {
						shapeBottom = drawShape(projectedX + shift, projectedY, 25 - n, 0);
					} else {
						// Types 104 to 106 use shape variants 1 to 3; colors above used the
						// original itemKind.
						itemKind--;
						shapeBottom = drawShape(projectedX + shift, projectedY, 25 - n, (itemKind - 102));
					}
				}
				// projectedGroundY only grows, staying 2 pixels under the lowest shape; with nothing drawn shapeBottom
				// is screenHeight.
				projectedGroundY = (projectedGroundY < shapeBottom ? shapeBottom + 2 : projectedGroundY);
				graphics.setColor(0x00);

				graphics.fillRect(projectedX - (25 - n >> 1) + shift, projectedGroundY, 25 - n, 2);
			}
		}
	}

  public void updateDrawOrder() {
    // The visible window runs from cameraTrackPos-4096 to cameraTrackPos+24576, modulo trackLength. When it wraps,
    // leftMargin exceeds rightMargin. For example, with trackLength=65536 and cameraTrackPos=2048, leftMargin
    // is 63488 and rightMargin is 26624, so positions on either side of the wrap count as inside.
    int leftMargin = (cameraTrackPos - 4096 + trackLength) % trackLength;
    int rightMargin = (cameraTrackPos + 24576) % trackLength;
    int obj;
    int i;

    // Prepare activeList
    activeCount = 0;
    carState[OFF_FLAGS] &= ~0x10;  // clear deferred draw flag
    // Records are 27 ints apart, with position at offset 5 and flags at offset 18. Record 0 is
    // always considered, and records 1 to 7 only when stageModeBits bit 1 is set and they are the
    // rival of the current segment, of the segment being laid out, or the departing rival.
    for (obj = 0, i = 0; i < 16; obj += 27, i++) {
      if (0 < i && i < 8) {
        if ((stageModeBits & 0x2) == 0
          || (i != currentSegment + 1 && i != departingRivalCar && i != layoutSegment + 1)
          || (carState[obj + OFF_TRACK] == 0 && carState[21] == 0)) {
          carState[obj + OFF_FLAGS] &= ~0x6;
          continue;
        }
        if (i == departingRivalCar && (carState[obj + OFF_FLAGS] & 0x4) == 0
          && (carState[obj + OFF_FLAGS] & 0x2) == 0) {
          continue;
        }
      }
      // Record 0 is deferred whenever an active record of kind 51 at index 8 or above is ahead of
      // it.
      if (i >= 8 && carState[obj + 0] == 51 && carState[obj + OFF_TRACK] != -1
        && carState[OFF_TRACK] > carState[obj + OFF_TRACK]) {
        carState[OFF_FLAGS] |= 0x10;  // defer draw behind advanced Actors
      }

      int depthFlag;
      if ((carState[obj + OFF_FLAGS] & 0x8000) != 0) {
        depthFlag = 0x18000;
      } else {
        depthFlag = 0x8000;
      }

      carState[obj + OFF_FLAGS] &= ~0x18000;

      // Records that were in the list last pass carry 0x10000, so they stay eligible even while
      // record 0 has 0x20000 set.
      if ((depthFlag & 0x10000) != 0 || (carState[OFF_FLAGS] & 0x20000) == 0) {
        if (carState[obj + OFF_TRACK] != -1) {
          int cx = carState[obj + OFF_TRACK] % trackLength;
          if (leftMargin < rightMargin) {
            if (cx > leftMargin && cx < rightMargin) {
              activeList[activeCount++] = i;
              carState[obj + OFF_FLAGS] |= depthFlag;
            }
          } else {
            if ((cx > leftMargin && cx < trackLength)
              || (cx >= 0 && cx < rightMargin)) {
              activeList[activeCount++] = i;
              carState[obj + OFF_FLAGS] |= depthFlag;
            }
          }
        }
      }
    }

    // Sort activeList in ascending order after subtract camera
    for (obj = 0; obj < activeCount; obj++) {
      int pos = carState[activeList[obj] * 27 + OFF_TRACK] % trackLength;
      int upper = (cameraTrackPos - 4096 + trackLength) % trackLength;
      // Positions that wrapped before the window start get trackLength added, so the sort follows screen
      // order rather than raw order.
      if (pos < upper) {
        pos += trackLength;
      }
      for (i = obj + 1; i < activeCount; i++) {
        int pos2 = carState[activeList[i] * 27 + OFF_TRACK] % trackLength;
        int upper2 = (cameraTrackPos - 4096 + trackLength) % trackLength;
        if (pos2 < upper2) {
          pos2 += trackLength;
        }
        if (pos2 < pos) {
          int temp = activeList[i];
          activeList[i] = activeList[obj];
          activeList[obj] = temp;
          // After a swap, the same position is re-examined from its first successor, so the loop
          // ends with the list ascending. The list holds at most 16 entries.
          obj--;
          break;
        }
      }
    }

    // Prepare ballList
    visibleItemCount = 0;
    for (obj = 0; obj < 12; obj++) {
      // 0x7FFFFFFF marks an empty entry. Entries with a non-zero low byte are skipped as well.
      if (placedItems[obj << 1] == 0x7fFFffFF || (placedItems[(obj << 1) + 1] & 0xFF) != 0) {
        continue;
      }

      // Entries whose itemAppearFrames is still ahead of raceClockFrames are not shown yet.
      if (itemAppearFrames[obj] - raceClockFrames > 0) {
        continue;
      }

      int cx = placedItems[obj << 1] % trackLength;
      if (leftMargin < rightMargin) {
        if (cx > leftMargin && cx < rightMargin) {
          objectIndices[visibleItemCount++] = obj << 1;
        }
      } else {
        if ((cx > leftMargin && cx < trackLength)
          || (cx >= 0 && cx < rightMargin)) {
          objectIndices[visibleItemCount++] = obj << 1;
        }
      }
    }

    // Sort ballList in ascending order after subtract camera
    for (obj = 0; obj < visibleItemCount; obj++) {
      int pos = placedItems[objectIndices[obj]] % trackLength;
      int upper = (cameraTrackPos - 4096 + trackLength) % trackLength;
      if (pos < upper) {
        pos += trackLength;
      }
      int k = (placedItems[objectIndices[obj] + 1] >> 16) & 0xFF;
      // Kinds 102 to 106 get the largest key, so they always sort to the end of the item list.
      if (( 102 <= k) && (k <= 106)) {
        pos = Integer.MAX_VALUE;
      }
      for (i = obj + 1; i < visibleItemCount; i++) {
        int pos2 = placedItems[objectIndices[i]] % trackLength;
        int upper2 = (cameraTrackPos - 4096 + trackLength) % trackLength;
        if (pos2 < upper2) {
          pos2 += trackLength;
        }
        int k2 = (placedItems[objectIndices[i] + 1] >> 16) & 0xFF;
        if (( 102 <= k2) && (k2 <= 106)) {
          pos2 = Integer.MAX_VALUE;
        }
        if (pos2 < pos) {
          int temp = objectIndices[i];
          objectIndices[i] = objectIndices[obj];
          objectIndices[obj] = temp;
          obj--;
          break;
        }
      }
    }

    // Find draw order
    int itemCursor = visibleItemCount - 1;
    int carCursor = activeCount - 1;
    while (itemCursor >= 0 || carCursor >= 0) {
      int order = 0;
      int maxZ = Integer.MIN_VALUE;
      if (carCursor >= 0) {
        int pos = carState[activeList[carCursor] * 27 + OFF_TRACK] % trackLength;
        int upper = (cameraTrackPos - 4096 + trackLength) % trackLength;
        if (pos < upper) {
          pos += trackLength;
        }
        if (pos > maxZ) {
          maxZ = pos;
          order = 2;
        }
      }
      if (itemCursor >= 0) {
        int pos = placedItems[objectIndices[itemCursor]] % trackLength;
        int upper = (cameraTrackPos - 4096 + trackLength) % trackLength;
        if (pos < upper) {
          pos += trackLength;
        }
        int k = (placedItems[objectIndices[itemCursor] + 1] >> 16) & 0xFF;
        if (( 102 <= k) && (k <= 106)) {
          pos = Integer.MAX_VALUE;
        }
        if (pos > maxZ) {
          order = 1;
        }
      }

      if (order == 1) {
        drawTrackItem((placedItems[objectIndices[itemCursor] + 1] >> 24) << 8,
                ((placedItems[objectIndices[itemCursor] + 1] >> 8) & 0xFF) << 8,
                placedItems[objectIndices[itemCursor]] % 0x20000,
                (placedItems[objectIndices[itemCursor] + 1] >> 16) & 0xFF,
                objectIndices[itemCursor]);

        itemCursor--;
        continue;
      }
      if (order != 0) {
        if (activeList[carCursor] < 8) {
          drawCar(activeList[carCursor]);
        } else {
          int index = activeList[carCursor] * 27;
          if (projectPoint(carState[index + OFF_X], carState[index + OFF_Y],
            carState[index + 4], false)) {
            // Picks frame 0 to 4 from projectedScale. For example, projectedScale 36000 gives
            // 19188/9165 = 2, and 0 gives 6, which is clamped to 4.
            int frame = (55188 - projectedScale) / 9165;
            if (frame < 0) {
              frame = 0;
            } else if (frame >= 5) {
              frame = 4;
            }
            // Pointer 0x60000+frame means slot 6, index frame.
            drawSprite(projectedX, projectedY, 0x60000 + frame, graphics, bufferGraphics);
          }
        }
        carCursor--;
      }
    }
  }

  // -- engine --

  public void releaseAllSheets() {
    sheetLoadSlot = 0;
    for (int i = 0; i < 13; i++) {
      images[i] = null;
      frameOriginY[i] = null;
      frameOriginX[i] = null;
      frameHeights[i] = null;
      frameWidths[i] = null;
      frameSourceY[i] = null;
      frameSourceX[i] = null;
    }
    System.gc();
  }

  public int getSlotCount() {
    return 13;
  }

  /**
   * Loads one slot per call, so loading can be spread over frames. It returns true after the 13th
   * slot. sheetLoadSlot is the progress counter and is reset by releaseAllSheets and showNotify.
   */
  public boolean loadStep() {
    if ((sheetSlotBanks[sheetLoadSlot]) >= 0) {
      loadSheet(sheetLoadSlot, sheetSlotBanks[sheetLoadSlot]);
    }
    sheetLoadSlot++;

    return (sheetLoadSlot == 13);
  }

  public void releaseSheet(int slot) {
    byte sheetBank = sheetSlotBanks[slot];

    if (sheetBank >= 0) {
      images[sheetBank] = null;
      frameOriginY[sheetBank] = null;
      frameOriginX[sheetBank] = null;
      frameHeights[sheetBank] = null;
      frameWidths[sheetBank] = null;
      frameSourceY[sheetBank] = null;
      frameSourceX[sheetBank] = null;
      sheetSlotBanks[slot] = -1;
      System.gc();  // returns memory from old sprite sheet
    }
  }

  public int acquireSheet(int index) {
    int i;

    // Already loaded
    if (((sheetSlotBanks[index])) > 0) {
      return (sheetSlotBanks[index]);
    }
    // Find free sprite sheet bank
    for (i = 1; i < 13; i++) {
      if (images[i] == null) {
        return loadSheet(index, i);
      }
    }
    // Find any sprite sheet bank
    return loadSheet(index, 0);
  }

  public int loadSheet(int index, int bank) {
    int i;
    int j;
    InputStream is;
    short count;
    byte sheetID;
    short dataOffset;

    // Already loaded
    if (sheetSlotBanks[index] == (byte)bank
      && images[bank] != null) {
      return bank;
    }

    // Remove any other references to this bank
    for (i = 0; i < 13; i++) {
      if (sheetSlotBanks[i] == bank) {
        sheetSlotBanks[i] = -1;
      }
    }

    // Release bank, allow garbage collection
    images[bank] = null;
    frameOriginY[bank] = null;
    frameOriginX[bank] = null;
    frameHeights[bank] = null;
    frameWidths[bank] = null;
    frameSourceY[bank] = null;
    frameSourceX[bank] = null;
    System.gc();  // returns memory from old sprite sheet

    // Read sheet directory
    is = openResource("D14");

    skipBytes(is, 0);

    // Skip to metadata slot
    for (j = 0; j < index; j++) {
      readShort(is);
      readByte(is);
      readShort(is);
    }

    count = readShort(is);  // count
    sheetID = readByte(is);  // data file ID
    dataOffset = readShort(is);  // offset in data file
    closeStream(is);

    // Read sheet metadata
    is = openResource("D" + sheetID);

    skipBytes(is, dataOffset);

    // Prepare arrays
    frameSourceX[bank] = new short[count];
    frameSourceY[bank] = new short[count];
    frameWidths[bank] = new short[count];
    frameHeights[bank] = new short[count];
    frameOriginX[bank] = new short[count];
    frameOriginY[bank] = new short[count];

    // Read sprite metadata
    for (i = 0; i < count; i++) {
      frameSourceX[bank][i] = readShort(is);
      frameSourceY[bank][i] = readShort(is);
      frameWidths[bank][i] = readShort(is);
      frameHeights[bank][i] = readShort(is);
      frameOriginX[bank][i] = readShort(is);
      frameOriginY[bank][i] = readShort(is);
    }

    closeStream(is);

    // Load sheet PNG image
    images[bank] = loadImage("BS" + index + ".png");

    sheetSlotBanks[index] = (byte)bank;

    return bank;
  }

  public int getOriginX(int pointer) {
    // A pointer holds the slot in its upper 16 bits and the frame index in its lower 16 bits.
    int slot = pointer >> 16;
    int index = pointer & 0xFFFF;
    int bank = sheetSlotBanks[slot];

    // A slot with no bank is loaded into bank 0, replacing whatever that bank held.
    if (bank < 0) {
      bank = loadSheet(slot, 0);
    }
    return frameOriginX[bank][index];
  }

  public int getOriginY(int pointer) {
    int slot = pointer >> 16;
    int index = pointer & 0xFFFF;
    int bank = sheetSlotBanks[slot];

    if (bank < 0) {
      bank = loadSheet(slot, 0);
    }
    return frameOriginY[bank][index];
  }

  public int getSpriteWidth(int pointer) {
    int slot = pointer >> 16;
    int index = pointer & 0xFFFF;
    int bank = sheetSlotBanks[slot];

    if (bank < 0) {
      bank = loadSheet(slot, 0);
    }
    return frameWidths[bank][index] & 0x7FFF;
  }

  public int getSpriteHeight(int pointer) {
    int slot = pointer >> 16;
    int index = pointer & 0xFFFF;
    int bank = sheetSlotBanks[slot];

    if (bank < 0) {
      bank = loadSheet(slot, 0);
    }
    return frameHeights[bank][index] & 0x7FFF;
  }

  public void setClipRect(int x, int y, int width, int height) {
    clipX = x;
    clipY = y;
    clipWidth = width;
    clipHeight = height;
  }

  public void drawSpriteCropped(int x, int y, int pointer,
                            Graphics realG, Graphics realG2,
                            int cropLeft, int cropTop,
                            int cropWidth, int cropHeight) {
    int slot = pointer >> 16;
    int index = pointer & 0xFFFF;
    int bank = sheetSlotBanks[slot];

    if (bank < 0) {
      bank = loadSheet(slot, 0);
    }

    if (cropLeft < 0) {
      cropLeft = 0;
    }
    if (cropTop < 0) {
      cropTop = 0;
    }

    short savedWidth = frameWidths[bank][index];
    short savedHeight = frameHeights[bank][index];

    // The sheet offsets and size fields are changed in place just for this one draw and put back
    // afterwards. The top bit of each size is kept. For example, width 40 with cropLeft 10 and
    // cropWidth 20 starts the source 10 pixels in and draws 20 wide.
    frameSourceX[bank][index] += cropLeft;
    frameSourceY[bank][index] += cropTop;
    frameWidths[bank][index] = (short)((frameWidths[bank][index] & 0x8000) |
        ((frameWidths[bank][index] & 0x7FFF) - cropLeft));
    frameHeights[bank][index] = (short)((frameHeights[bank][index] & 0x8000) |
        ((frameHeights[bank][index] & 0x7FFF) - cropTop));
    if ((frameWidths[bank][index] & 0x7FFF) > cropWidth) {
      frameWidths[bank][index] = (short)((frameWidths[bank][index] & 0x8000) |
        cropWidth);
    }
    if ((frameHeights[bank][index] & 0x7FFF) > cropHeight) {
      frameHeights[bank][index] = (short)((frameHeights[bank][index] & 0x8000) |
        cropHeight);
    }
    drawSprite(x, y, pointer, realG, realG2);
    frameSourceX[bank][index] -= cropLeft;
    frameSourceY[bank][index] -= cropTop;
    // Sizes are restored from the saved copies because the crop cannot be undone by arithmetic.
    frameWidths[bank][index] = savedWidth;
    frameHeights[bank][index] = savedHeight;
  }

  public void drawSprite(int x, int y, int pointer,
                            Graphics realG, Graphics realG2) {
    int slot = pointer >> 16;
    int index = pointer & 0xFFFF;
    int bank = sheetSlotBanks[slot];

    if (bank < 0) {
      bank = loadSheet(slot, 0);
    }

    int spriteX = x - frameOriginX[bank][index];
    int spriteY = y - frameOriginY[bank][index];

    int visibleX = spriteX;
    int visibleY = spriteY;
    int visibleWidth = frameWidths[bank][index] & 0x7FFF;
    int visibleHeight = frameHeights[bank][index] & 0x7FFF;

    // The sprite rectangle is first intersected with the clip set by setClipRect. If nothing
    // remains, nothing is drawn.
    if (visibleX + visibleWidth > clipX + clipWidth) {
      visibleWidth = clipX + clipWidth - visibleX;
    }
    if (visibleY + visibleHeight > clipY + clipHeight) {
      visibleHeight = clipY + clipHeight - visibleY;
    }
    if (visibleX < clipX) {
      visibleWidth -= (clipX - visibleX);
      visibleX = clipX;
    }
    if (visibleY < clipY) {
      visibleHeight -= (clipY - visibleY);
      visibleY = clipY;
    }

    if (visibleWidth > 0 && visibleHeight > 0) {
      int oldClipX = realG.getClipX();
      int oldClipY = realG.getClipY();
      int oldClipWidth = realG.getClipWidth();
      int oldClipHeight = realG.getClipHeight();

      realG.setClip(visibleX, visibleY, visibleWidth, visibleHeight);

      // The whole sheet is drawn shifted so that the frame's top-left in the sheet lands at
      // spriteX/spriteY. The device clip limits the output to that one frame.
      int imageY = spriteY - frameSourceY[bank][index];
      int imageX = spriteX - frameSourceX[bank][index];
      realG.drawImage(images[bank], imageX, imageY, 0);

      // Restores the caller's clip so later drawing is not limited to this sprite.
      realG.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }
  }

  // --- Menu Engine ---

  public void setLanguage(int languageIndex) {
    // The text column depends on loadedLanguage, so every table is reloaded when it changes.
    if (loadedLanguage != languageIndex) {
      clearTextTables();
      loadedLanguage = (byte)languageIndex;
      loadAllText();
    }
  }

  public int getTextTableCount() {
    return 6;
  }

  /**
   * Loads one text slot per call and returns true after the 6th. textLoadSlot is the progress
   * counter and is reset in showNotify.
   */
  public boolean loadTextStep() {
    if (textSlotBanks[textLoadSlot] >= 0) {
      loadText(textLoadSlot, textSlotBanks[textLoadSlot]);
    }
    if (textLoadSlot == 0) {
      if (textSlotBanks[0] == -2) {
        loadDefaultText();
      }
    }
    textLoadSlot++;

    return (textLoadSlot == 6);
  }

  public void clearTextTables() {
    int i;
    int j;

    if (textBanks == null) {
      return;
    }

    for (i = 0; i < 6; i++) {
      if (textBanks[i] != null) {
        for (j = 0; j < textBanks[i].length; j++) {
          textBanks[i][j] = null;
        }
        textBanks[i] = null;
      }
    }
    textBanks = null;
    System.gc();  // returns memory from old text table
  }

  public void loadAllText() {
    int i;

    for (i = 0; i < 6; i++) {
      if (textSlotBanks[i] >= 0) {
        loadText(i, textSlotBanks[i]);
      }
    }
    if (textSlotBanks[0] == -2) {
      loadDefaultText();
    }
  }

  public void releaseText(int index) {
    int j;
    byte textBank = textSlotBanks[index];

    if (textBank != -1) {
      for (j = 0; j < textBanks[textBank].length; j++) {
        textBanks[textBank][j] = null;
      }
      textBanks[textBank] = null;
      textSlotBanks[index] = -1;
    }
    System.gc();  // returns memory from old text tables
  }

  public int loadDefaultText() {
    loadText(-2, 0);
    return 5;
  }

  public StringBuffer getText(int pointer) {
    int slot = pointer >> 16;
    int bank = textSlotBanks[slot];

    if (bank < 0) {
      bank = loadText(slot, 0);
    }

    return textBanks[bank][pointer & 0xFFFF];
  }

  public String toText(StringBuffer stringBuffer) {
    return stringBuffer.toString();
  }

  public int acquireText(int index) {
    int i;

    // Already loaded
    if (((textSlotBanks[index])) > 0) {
      return (textSlotBanks[index]);
    }
    // Find free bank
    for (i = 1; i < 6; i++) {
      if (textBanks == null || textBanks[i] == null) {
        return loadText(index, i);
      }
    }
    // Find any other bank
    return loadText(index, 0);
  }

  public int loadText(int slot, int bank) {
    short textOffset;
    int fileIndex;
    int textCount;
    int i;
    int j;
    int k;
    InputStream is;

    if (textBanks == null) {
      textBanks = new StringBuffer[6][];
    }

    // Mappings to this bank are dropped before the table is freed, so getText cannot reach a null
    // row.
    for (i = 0; i < 6; i++) {
      if (textSlotBanks[i] == bank) {
        textSlotBanks[i] = -1;
      }
    }

    if (textBanks[bank] != null) {
      for (j = 0; j < textBanks[bank].length; j++) {
        textBanks[bank][j] = null;
      }
      textBanks[bank] = null;
      System.gc();  // returns memory from old text table
    }

    textOffset = 0;
    fileIndex = 0;
    textCount = 5;

    // Open text directory
    is = openResource("D15");

    skipBytes(is, 0x2DC3);
    // Slot -2 reads only the single file index byte at the table start, leaving offset 0 and a
    // count of 5.
    if (slot != -2) {
      readUnsignedByte(is);
      for (j = 0; j <= slot; j++) {
        textCount = readUnsignedByte(is);
        // Reads entries up to column loadedLanguage, so the last one read belongs to the current level.
        // loadedLanguage must stay between 0 and 4, because each row holds 5 entries.
        for (k = 0; k <= loadedLanguage; k++) {
          fileIndex = readUnsignedByte(is);
          textOffset = readShort(is);
        }
        // Skip the rest of the row
        for (; k < 5; k++) {
          readUnsignedByte(is);
          readShort(is);
        }
      }
    } else {
      fileIndex = readUnsignedByte(is);
    }

    closeStream(is);

    // Open text data file
    is = openResource("D" + Integer.toString(fileIndex));

    skipBytes(is, textOffset);

    // Each text is a zero-terminated character sequence
    textBanks[bank] = new StringBuffer[textCount];
    // Each text is a sequence of bytes ending in zero. Each byte becomes one char.
    for (j = 0; j < textCount; j++) {
      textBanks[bank][j] = new StringBuffer();
      i = readUnsignedByte(is);
      while (i != 0) {
        textBanks[bank][j].append((char)i);
        i = readUnsignedByte(is);
      }
    }

    closeStream(is);

    // Default text loaded through slot -2 is not recorded in textSlotBanks.
    if (slot >= 0) {
      textSlotBanks[slot] = (byte)bank;
    }

    return bank;
  }

  public int[] getTableRow(int index) {
    if (menuItemTables == null) {
      menuItemTables = new int[29][];
      InputStream is = openResource("D15");
      skipBytes(is, 0x2E24);
      for (int i = 0; i < 29; i++) {
        short size = readShort(is);
        menuItemTables[i] = new int[size];
        for (int j = 0; j < size; j++) {
          short val = readShort(is);
          // Repacks each value into the sprite pointer layout: the top 6 bits become the slot in
          // bits 16 and up, and the low 10 bits stay as the index. For example, 0x0C05 becomes
          // 0x30005, which is slot 3, index 5.
          menuItemTables[i][j] = ((val & 0xFC00) << 6) | (val & 0x3FF);
        }
      }
      closeStream(is);
    }
    return menuItemTables[index];
  }

  public GameCanvas(MACH_2 midlet) {
    this.gameModel = midlet;
  }

  /**
   * Frees sprite sheets and text tables and stops the track. The load stage bits are cleared so loading
   * starts over when the canvas is shown again.
   */
  public void hideNotify() {
    paused = true;

    releaseAllSheets();  // clear any remaining sprite sheets

    loadStageBits &= ~0x2;

    stopTrack(true);

    loadStageBits &= ~0x1;
    loadStageBits &= ~0x4;

    clearTextTables();

    loadProgress = 0;

    hidden = true;
    phase = 0;
    hideCount++;
  }

  /**
   * Resets every loading counter so loadStep and loadTextStep start again from slot 0.
   */
  public void showNotify() {
    loadStageBits &= ~0x2;

    sheetLoadSlot = 0;

    loadStageBits &= ~0x1;

    loadedCount = 0;

    loadStageBits &= ~0x4;

    textLoadSlot = 0;

    loadProgress = 0;

    phase = 0;
    paused = false;
  }

	public void loadAssets() {
		setCommandListener(commandListener);

		currentTrack = -1;

		try {
			// SB holds a track count byte, the length-prefixed track table, a clip count with that
			// many clip bytes, then a count of zero-terminated track names.
			InputStream is = getClass().getResourceAsStream("SB");
			soundTrackCount = (byte) is.read();
			trackTable = new byte[readShort(is)];
			readBytes(is, trackTable, 0, trackTable.length);
			soundClipCount = (byte) is.read();
			clipParams = new byte[soundClipCount];
			readBytes(is, clipParams, 0, clipParams.length);
			int count = is.read();
			trackNames = new StringBuffer[count];
			for (int i = 0; i < count; i++) {
				trackNames[i] = new StringBuffer();
				int c = is.read();
				while (c != 0) {
					trackNames[i].append((char) c);
					c = is.read();
				}
			}
			is.close();
		} catch (Exception e) {
		}

		initClips(2, soundClipCount);

		keyPressRing = new int[16];
		keyReleaseRing = new int[16];
		resetKeys();

		setClipRect(0, 0, screenWidth, screenHeight);

		sheetSlotBanks = new byte[13];
		frameSourceX = new short[13][];
		frameSourceY = new short[13][];
		frameWidths = new short[13][];
		frameHeights = new short[13][];
		frameOriginX = new short[13][];
		frameOriginY = new short[13][];
		images = new Image[13];
		for (int i = 0; i < sheetSlotBanks.length; i++) {
			sheetSlotBanks[i] = -1;
		}

		textSlotBanks = new byte[6];
		loadedLanguage = 0;
		for (int i = 0; i < textSlotBanks.length; i++) {
			textSlotBanks[i] = -1;
		}

		statusLines = new StringBuffer[20];

		initGame(this);
		this.lastPaintedPage = currentPage - 1;
		levelRng = new LcgRandom();
		rng = new LcgRandom();

		menuKeyMap = new int[35];
		nameEntryKeyMap = new int[35];
		InputStream is = openResource("D16");
		// The two 35-int menu tables start 1144 bytes into D16.
		skipBytes(is, 1144);
		readInts(is, menuKeyMap, 0, menuKeyMap.length);
		readInts(is, nameEntryKeyMap, 0, nameEntryKeyMap.length);
		closeStream(is);
		activeKeyMap = menuKeyMap;
	}

	public void updateFrame() {
		if (loadStageBits == 7) {
			int hideCountBefore = hideCount;
			clipPlaying = isClipPlaying(0);

			if (hidden) {
				hiddenSinceKey = 1;
				hiddenSinceUpdate = 1;
			} else {
				if (inputFlags != 0) {
					hiddenSinceKey = 0;
				}

				if (loadingFlag == 0) {
					if (hiddenSinceUpdate == 1) {
						hiddenSinceUpdate = 0;
						resumeFlag = 1;
						// Page 0 returns to the alternate menu at page 18.
						if (currentPage == 0) {
							activeKeyMap = menuKeyMap;
							currentPage = 18;
							requestedPage = 18;
						}
					}

					if (waitScreenShown == 1) {
						resumeFlag = waitScreenShown;
						waitScreenShown = 0;
					}
				}

				// loadingFlag lasts one frame, since it is cleared after every non-hidden update.
				loadingFlag = 0;
			}

			// hidden is cleared only if hideCount did not change during this update, so a hide
			// request that arrives meanwhile keeps it set.
			if (hideCountBefore == hideCount) {
				hidden = false;
			}
		} else {
			frameTimeMillis = 0L;
			// Loading runs one stage per call, in order tracks, slots, then text; loadProgress
			// counts finished items, e.g. 3 tracks, 13 slots, 2 texts give totalItems = 18.
			int totalItems = getSlotCount() + getTextTableCount() + getTrackClipCount();
			if ((loadStageBits & 1) == 0) {
				if (loadNextTrackClip()) {
					loadProgress = getTrackClipCount() - 1;
					this.loadStageBits |= 1;
				}
			} else if ((loadStageBits & 2) == 0) {
				if (loadProgress < getTrackClipCount()) {
					this.loadProgress = getTrackClipCount();
				}

				if (loadStep()) {
					loadProgress = getSlotCount() - 1 + getTrackClipCount();
					this.loadStageBits |= 2;
				}
			} else if ((loadStageBits & 4) == 0) {
				if (loadProgress < getTrackClipCount() + getSlotCount()) {
					this.loadProgress = getTrackClipCount() + getSlotCount();
				}

				if (loadTextStep()) {
					loadStageBits |= 4;
				}
			}

			// Once the last stage sets its bit, loadProgress settles on totalItems - 1, which is 17 in that
			// example.
			if (loadStageBits == 7) {
				this.loadProgress = totalItems - 1;
				this.phase = 0;
			}
		}
	}

	public void updateMusic() {
		if (loadStageBits == 7) {
			// The music clip plays only after the same musicClip is seen on two checks in a row;
			// sound off, no clip, a hide since the last key, the waiting screen or a change stops
			// channel 0 first.
			if (soundOn != 1 || musicClip == -1 || hiddenSinceKey == 1 || loadingFlag != 0 || musicClip != lastMusicClip) {
				if (clipPlaying == 1) {
					stopPlayingClip(0);
				}
				lastMusicClip = musicClip;
			} else if (clipPlaying != 1) {
				playClip(musicClip, 0, soundOn, 1);
			}
		}
	}

    /**
     * Draws every screen from paint: the loading bar, the title page and the race with its HUD. State
     * carries between paints in public fields.
     */
    public void paint(Graphics g) {
        this.graphics = g;
        this.bufferGraphics = g;
        this.graphics.setClip(0, 0, screenWidth, screenHeight);
        // Any loadStageBits value other than 7 shows the loading bar. It grows one step per paint toward
        // the sum of the slot, text and track counts.
        if (this.loadStageBits != 7) {
            if (this.phase == 0) {
                this.setLabels(null, null);
                this.graphics.setColor(-1);
                this.graphics.fillRect(0, 0, screenWidth, screenHeight);
            }
            int total = this.getSlotCount() + this.getTextTableCount() + this.getTrackClipCount();
            ++this.loadProgress;
            this.drawProgressBar(0, screenHeight - 11, screenWidth, 11, this.loadProgress, total, 0, 0, this.graphics);
        } else {
            if (hidden) {
                this.setLabels(null, null);
                this.graphics.setColor(-1);
                this.graphics.fillRect(0, 0, screenWidth, screenHeight);
                this.releaseImages();
                this.phase = 0;
            }
            // A page change frees the item images and resets phase, so the new page runs its phase 0
            // setup on this same paint.
            if (lastPaintedPage != currentPage) {
                this.releaseImages();
                lastPaintedPage = currentPage;
                this.phase = 0;
            }
            if (currentPage != 0) {
                this.advanceKeySlot();
                this.updateAndDraw();
            } else {
                // frameTimeMillis is set per screen: 33 here, 100 during the race and 0 under an exit
                // request.
                this.frameTimeMillis = 33L;
                if (racePhase == 0) {
                    this.advanceKeySlot();
                    if (hidden || phase == 0) {
                        this.setLabels(new StringBuffer(" "), new StringBuffer(" "));
                        this.graphics.setColor(2427917);
                        this.graphics.fillRect(0, 0, screenWidth, screenHeight);
                        this.graphics.setColor(8021367);
                        // For the default height the band top is (140 >> 2) - 17 - 4 + 14 + 1 =
                        // 29. The white lines sit at 28 and 88 around the 59-pixel band.
                        this.graphics.fillRect(0, (screenHeight >> 2) - 17 - 4 + 14 + 1, screenWidth, 59);
                        this.graphics.setColor(16777215);
                        this.graphics.drawLine(0, (screenHeight >> 2) - 17 - 4 + 14, screenWidth, (screenHeight >> 2) - 17 - 4 + 14);
                        // pick a random portrait that differs from the current one
                        int portrait;
                        // The 0..7 draw repeats until it differs from playerCar. It still runs
                        // when clear flag 0x2 in stageModeBits discards it below, so later rng.next()
                        // calls, such as the text pick, get the same values either way. If
                        // playerCar is outside 0..7, one draw ends the loop.
                        for (portrait = (rng.next() & 0x7); portrait == playerCar; portrait = (rng.next() & 0x7)) {}
                        if ((stageModeBits & 0x2) == 0x0) {
                            portrait = playerCar;
                        }
                        this.drawSprite(14, (screenHeight >> 2) - 17 - 4 + 0, 458768, this.graphics, this.bufferGraphics);
                        this.drawSprite(14, (screenHeight >> 2) - 17 - 4 + 0, 458770, this.graphics, this.bufferGraphics);
                        this.drawSprite(42, (screenHeight >> 2) - 17 - 4 + 0, 458769, this.graphics, this.bufferGraphics);
                        this.drawSprite(14, (screenHeight >> 2) - 17 - 4 + 0, 458760 + portrait, this.graphics, this.bufferGraphics);
                        int textBase = 262144;
                        int textMask = 9;
                        if ((stageModeBits & 0x2) == 0x0) {
                            textBase += 10;
                            textMask = 5;
                        }
                        // The mask keeps only its set bits, so mask 9 picks offset 0, 1, 8 or 9
                        // from textBase and mask 5 picks 0, 1, 4 or 5.
                        this.drawWrappedText(this.getText(textBase + (rng.next() & textMask)), this.graphics, screenWidth >> 1, (screenHeight >> 2) + 17 - 0, 65, 0, 0, 0, 15, screenWidth - 8, 0, 15656940, 1, 0, 0);
                        this.graphics.drawLine(0, (screenHeight >> 2) - 17 - 4 + 14 + 60, screenWidth, (screenHeight >> 2) - 17 - 4 + 14 + 60);
                    }
                    // Once advanceLoad reports 9 or more, the prompt replaces the progress bar.
                    // While hidden, the progress branch is shown instead.
                    if (!hidden && this.advanceLoad(stageIndex, playerCar, stageLevel) >= 9) {
                        if (this.advanceLoad(stageIndex, playerCar, stageLevel) >= 9) {
                            this.graphics.setColor(2427917);
                            this.graphics.fillRect(0, (screenHeight >> 2) - 17 - 4 + 14 + 60 + 1, screenWidth, screenHeight - ((screenHeight >> 2) - 17 - 4 + 14 + 60 + 1));
                            this.drawWrappedText(this.getText(7), this.graphics, screenWidth >> 1, screenHeight - 15 - 4 + 0 - 15, 65, 0, 0, 0, 15, screenWidth - 8, 0, 15656940, 1, 0, 0);
                            // Any nonzero key state on the prompt moves to racePhase 1, switches
                            // menu and labels, frees the item images and restarts audio.
                            if (this.newKeys != 0 || (this.newKeys & 0x10) != 0x0 || (this.newKeys & 0x80) != 0x0) {
                                this.releaseText(4);
                                racePhase = 1;
                                activeKeyMap = raceKeyMap;
                                this.setLabels(null, this.getText(0));
                                this.releaseImages();
                                this.stopTrack(false);
                                this.playTrack(-1);
                                musicClip = -1;
                            }
                        }
                    } else {
                        if (previousPage != 18) {
                            this.drawProgressBar(0, screenHeight - 11, screenWidth, 11, this.levelLoadStep, 8, 0, 5395285, this.graphics);
                        }
                        this.graphics.setColor(2427917);
                        this.graphics.fillRect(0, (screenHeight >> 2) - 17 - 4 + 14 + 60 + 1, screenWidth, screenHeight - 11 - ((screenHeight >> 2) - 17 - 4 + 14 + 60 + 1));
                        // phase % 4 cycles the labels "", ".", "..", "..." one per paint, so phase
                        // 6 picks "..".
                        GameCanvas.statusLines[0] = this.dotLabels[this.phase % this.dotLabels.length];
                        this.drawWrappedText(this.getText(22), this.graphics, screenWidth >> 1, screenHeight - 15 - 4 + 0 - 15, 65, 0, 0, 0, 15, screenWidth - 8, 0, 15656940, 1, 0, 0);
                    }
                } else {
                    if (this.phase == 0 && (carState[OFF_FLAGS] & 0x20000) == 0x0) {
                        this.setLabels(null, this.getText(0));
                    }
                    this.latchKeys();
                    // Bit 0x100 of carState[OFF_FLAGS] gives one plain white frame and is then cleared,
                    // so the race draws again from the next paint.
                    if ((carState[OFF_FLAGS] & 0x100) == 0x0) {
                        if (this.phase == 0) {
                            activeKeyMap = raceKeyMap;
                            this.graphics.setClip(0, 0, screenWidth, screenHeight);
                            this.drawBackground(0, 0, screenWidth, screenHeight);
                        }
                        // hidden alone switches to page 18. Input bit 0x80 does so only before bit
                        // 0x20000 is set.
                        if (hidden || (this.inputFlags & 0x80) != 0x0 && (carState[OFF_FLAGS] & 0x20000) == 0x0) {
                            activeKeyMap = menuKeyMap;
                            currentPage = 18;
                            requestedPage = 18;
                        }
                        this.frameTimeMillis = 100L;
                        ++this.raceClockFrames;
                        // The background scrolls only while carState[OFF_X] stays within
                        // roadWidth*128 + 5120 of zero, which is 5632 for roadWidth 4.
                        if (carState[OFF_X] < (roadWidth << 7) + 5120 && carState[OFF_X] > -((roadWidth << 7) + 5120)) {
                            backdropScroll -= carState[OFF_VX];
                        }
                        this.floorTop = screenHeight + 1;
                        offsetX = 106;
                        int depth = 95;
                        // With the field defaults, 140 - 95*54/111 = 140 - 46 = 94, so floorTop
                        // becomes 94, backdropY 99 and the sky fill 49 pixels tall. A negative
                        // horizon leaves floorTop at screenHeight + 1.
                        int horizon = screenHeight - depth * horizonHeight / (depth + 16);
                        if (horizon >= 0 && this.floorTop > horizon) {
                            this.floorTop = horizon;
                        }
                        backdropY = horizon + 5;
                        this.graphics.setColor(skyColor);
                        this.graphics.fillRect(0, 0, screenWidth, backdropY >> 1);
                        // Java % keeps the sign of backdropScroll >> 8, so the offset lies in -127..127.
                        // The four copies 128 apart then cover the 128-pixel width in either
                        // scroll direction. For example, backdropScroll -5120 gives -20 and copies at
                        // -148, -20, 108 and 236.
                        this.drawSprite(-128 + (backdropScroll >> 8) % 128, backdropY, 196608 + backdropSlotOffset, this.graphics, this.bufferGraphics);
                        this.drawSprite((backdropScroll >> 8) % 128, backdropY, 196608 + backdropSlotOffset, this.graphics, this.bufferGraphics);
                        this.drawSprite(128 + (backdropScroll >> 8) % 128, backdropY, 196608 + backdropSlotOffset, this.graphics, this.bufferGraphics);
                        this.drawSprite(256 + (backdropScroll >> 8) % 128, backdropY, 196608 + backdropSlotOffset, this.graphics, this.bufferGraphics);
                        int stripeColor = floorColor;
                        int stripeX = 0;
                        int stripeY = this.floorTop;
                        int stripeHeight = 4;
                        // This is a do-while, so one 4-pixel stripe is always drawn, even when
                        // floorTop is at or below screenHeight. Each stripe subtracts 0x030303
                        // from the colour. With floorTop 94 there are 12 stripes, so each channel
                        // of floorColor needs at least 36 to darken without borrowing from the
                        // next channel.
                        do {
                            this.graphics.setColor(stripeColor);
                            this.graphics.fillRect(stripeX, stripeY, screenWidth, stripeHeight);
                            stripeColor -= 197379;
                            stripeY += stripeHeight;
                        } while (stripeY < screenHeight);
                        // There are eight sample columns one pointStep apart, from four steps left
                        // of carState[OFF_VX] to three steps right. With roadWidth 3 the step is 256
                        // and the first column is carState[OFF_VX] - 1024.
                        int pointX = carState[OFF_VX] - 4 * ((roadWidth << 8) / 3);
                        int pointStep = (roadWidth << 8) / 3;
                        this.graphics.setColor(markerDotColor);
                        for (int row = 0; row < 4; ++row) {
                            for (int column = 0; column < 8; ++column) {
                                // Adding 131072 before % keeps the lap position in 0..131071 for
                                // inputs down to -131072. A row still behind carState[OFF_TRACK] advances
                                // 24576 per column, up to 8 times a frame, and is drawn only once
                                // it is no longer behind.
                                this.projectPoint(pointX + column * pointStep, 0, (groundDotPositions[row] + 131072) % 131072, false);
                                if (groundDotPositions[row] < carState[OFF_TRACK]) {
                                    groundDotPositions[row] += 24576;
                                } else {
                                    this.graphics.fillRect(this.projectedX, this.projectedGroundY, 1, 1);
                                }
                            }
                        }
                        this.updateDrawOrder();
                        // While raceClockFrames is below 10, input bit 0x4 during frames -1..1 sets
                        // bits 0x4400, carState[OFF_TIMER] to 50 and carState[OFF_SPEED] to 1216. Every other
                        // such frame sets bit 0x400.
                        if (this.raceClockFrames < 10) {
                            if (-1 <= this.raceClockFrames && this.raceClockFrames <= 1) {
                                if ((this.inputFlags & 0x4) != 0x0) {
                                    carState[OFF_FLAGS] |= 0x4400;
                                    carState[OFF_TIMER] = 50;
                                    carState[OFF_SPEED] = 1216;
                                }
                            } else {
                                carState[OFF_FLAGS] |= 0x400;
                            }
                            // The countdown offset is 0 up to -11, 1 from -10 to -6 and 2 from -5
                            // to -2. Nothing is drawn from -1 on.
                            int countdown = 0;
                            if (this.raceClockFrames <= -11) {
                                countdown = 0;
                            } else if (this.raceClockFrames <= -6) {
                                countdown = 1;
                            } else if (this.raceClockFrames < -1) {
                                countdown = 2;
                            }
                            if (this.raceClockFrames < -1) {
                                this.drawSprite(screenWidth - 28 >> 1, screenHeight - 24 >> 1, 458768, this.graphics, this.bufferGraphics);
                                this.drawSprite(screenWidth - 28 >> 1, screenHeight - 24 >> 1, 458770, this.graphics, this.bufferGraphics);
                                this.drawSprite((screenWidth - 28 >> 1) + 28, screenHeight - 24 >> 1, 458769, this.graphics, this.bufferGraphics);
                                this.drawSprite(screenWidth - 28 >> 1, screenHeight - 24 >> 1, 262160 + countdown, this.graphics, this.bufferGraphics);
                            }
                        }
                        if (this.raceClockFrames >= 0) {
                            this.updateCar(0);
                            if ((stageModeBits & 0x2) != 0x0 && (carState[OFF_FLAGS] & 0x20000) == 0x0) {
                                // Each car is a 27-int record in carState, car 0 first and cars
                                // 1..7 after it, so this is the base of car currentSegment + 1.
                                int carBase = (currentSegment + 1) * 27;
                                if ((carState[carBase + OFF_FLAGS] & 0x1000) != 0x0) {
                                    carState[carBase + OFF_VX] = 2432 * this.sineLookup(24) >> 16;
                                    if (carState[carBase + OFF_X] < 0) {
                                        carState[carBase + OFF_VX] = 2432 * this.sineLookup(488) >> 16;
                                    }
                                } else {
                                    if (layoutSegment != currentSegment) {
                                        this.updateCar(layoutSegment + 1);
                                    } else if (departingRivalCar != currentSegment + 1) {
                                        int departingBase = departingRivalCar * 27;
                                        if ((carState[departingBase + OFF_FLAGS] & 0x6) != 0x0) {
                                            this.updateCar(departingRivalCar);
                                        }
                                    }
                                    this.updateCar(currentSegment + 1);
                                    // 8 - carState[21] < 8 holds only for a player rank above 0.
                                    // The car at index 8 - rank is updated unless it is the car
                                    // updated just above.
                                    if ((stageModeBits & 0x40) != 0x0 && 8 - carState[21] < 8 && currentSegment + 1 != 8 - carState[21]) {
                                        this.updateCar(8 - carState[21]);
                                    }
                                }
                            }
                        } else {
                            // waveTable holds bytes, so the sample is -128..127. 608*(w*655) >> 16
                            // comes to about 6.08*w, e.g. 607 for 100.
                            carState[8] = 608 * (this.waveTable[128] * 655) >> 16;
                            carState[OFF_TRACK] += carState[8];
                            carState[4] = (carState[OFF_TRACK] + 131072) % 131072;
                        }
                        // A lower carState[21] ranks further ahead. When the player and a car with
                        // bit 0x8000 are ordered one way by carState[OFF_TRACK] but the other way by rank,
                        // their ranks swap.
                        if ((carState[OFF_FLAGS] & 0x20000) == 0x0) {
                            for (int car = 1; car < 8; ++car) {
                                if ((carState[car * 27 + OFF_FLAGS] & 0x8000) != 0x0) {
                                    int playerRank = carState[21];
                                    int otherRank = carState[car * 27 + 21];
                                    int otherPosition = carState[car * 27 + OFF_TRACK];
                                    if ((carState[OFF_TRACK] > otherPosition && playerRank > otherRank) || (carState[OFF_TRACK] < otherPosition && playerRank < otherRank)) {
                                        carState[21] = otherRank;
                                        carState[car * 27 + 21] = playerRank;
                                    }
                                }
                            }
                        }
                        // (screenWidth - 100) >> 1 centres a 100-pixel HUD band, giving 14 on a
                        // 128-wide screen.
                        int hudX = 0 + (screenWidth - 100 >> 1);
                        this.drawSprite(hudX, 10, 458768, this.graphics, this.bufferGraphics);
                        this.drawSprite(hudX, 10, 458770, this.graphics, this.bufferGraphics);
                        this.drawSprite(hudX, 10, 458760 + playerCar, this.graphics, this.bufferGraphics);
                        if ((stageModeBits & 0x40) != 0x0 && (phase & 0x4) == 0x4 && (carState[OFF_FLAGS] & 0x20000) == 0x0) {
                            this.drawSprite(hudX, 10, 262156, this.graphics, this.bufferGraphics);
                        }
                        hudX += 72;
                        this.drawSprite(hudX, 10, 458770, this.graphics, this.bufferGraphics);
                        this.drawSprite(hudX + 28, 10, 458769, this.graphics, this.bufferGraphics);
                        hudX -= 44;
                        // 27-pixel tiles cover 44 pixels: a full tile at offset 0, then 17 pixels
                        // at 27.
                        for (int offset = 0; offset < 44; offset += 27) {
                            int width = offset + 27 > 44 ? 44 - offset : 27;
                            this.drawSpriteCropped(hudX + offset, 17, 262148, this.graphics, this.bufferGraphics, 0, 0, width, 10);
                        }
                        int boxX = 0 + (screenWidth - 100 >> 1) + 14 - 12;
                        int boxY = 32;
                        this.drawSprite(boxX, boxY, 262154, this.graphics, this.bufferGraphics);
                        if ((stageModeBits & 0x2) != 0x0) {
                            // 458771 + n draws digit n, as its /10 and %10 uses show. The rank is
                            // shown 1-based as a single digit.
                            this.drawSprite(boxX + 3, boxY + 1, 458771 + carState[21] + 1, this.graphics, this.bufferGraphics);
                            this.drawSprite(boxX + 3 + 6, boxY + 1, 458782, this.graphics, this.bufferGraphics);
                            this.drawSprite(boxX + 3 + 12, boxY + 1, 458779, this.graphics, this.bufferGraphics);
                        }
                        boxX += 72;
                        this.drawSprite(boxX, boxY, 262154, this.graphics, this.bufferGraphics);
                        if ((stageModeBits & 0x10) != 0x0) {
                            // Two digits are drawn, so hitCount and pickupCount show correctly only
                            // below 100.
                            this.drawSprite(boxX + 3 + 3, boxY + 1, 458771 + hitCount / 10, this.graphics, this.bufferGraphics);
                            this.drawSprite(boxX + 3 + 3 + 6, boxY + 1, 458771 + hitCount % 10, this.graphics, this.bufferGraphics);
                        }
                        if ((stageModeBits & 0x10) != 0x0) {
                            carState[OFF_TYPE] = 5;
                        }
                        // Counts above 4 collapse to 1 here. The second digit below then shows
                        // carState[OFF_TYPE] - 4 instead of 1.
                        int heldItemKind = ((carState[OFF_TYPE] > 4) ? 1 : carState[OFF_TYPE]);
                        if ((stageModeBits & 0xC) != 0x0) {
                            if ((stageModeBits & 0x8) != 0x0) {
                                this.drawSprite(0 + (screenWidth - 100 >> 1) + 28 + 44, 10, 458788, this.graphics, this.bufferGraphics);
                            } else {
                                this.drawSprite(0 + (screenWidth - 100 >> 1) + 28 + 44, 10, 458787, this.graphics, this.bufferGraphics);
                            }
                            this.drawSprite(boxX + 6, boxY + 2, 458771 + pickupCount / 10, this.graphics, this.bufferGraphics);
                            this.drawSprite(boxX + 6 + 6, boxY + 2, 458771 + pickupCount % 10, this.graphics, this.bufferGraphics);
                        } else if ((stageModeBits & 0x10) != 0x0) {
                            this.drawSprite(0 + (screenWidth - 100 >> 1) + 28 + 44 + 14, 22, 524297, this.graphics, this.bufferGraphics);
                        } else if ((carState[OFF_FLAGS] & 0x20000) == 0x0 && heldItemKind != 0) {
                            this.drawSprite(0 + (screenWidth - 100 >> 1) + 28 + 44, 10, 262144 + heldItemKind - 1, this.graphics, this.bufferGraphics);
                            this.drawSprite(boxX + 6, boxY + 2, 458771, this.graphics, this.bufferGraphics);
                            if (carState[OFF_TYPE] > 4) {
                                this.drawSprite(boxX + 6 + 6, boxY + 2, 458771 + (carState[OFF_TYPE] - 4), this.graphics, this.bufferGraphics);
                            } else {
                                this.drawSprite(boxX + 6 + 6, boxY + 2, 458772, this.graphics, this.bufferGraphics);
                            }
                        } else {
                            this.drawSprite(0 + (screenWidth - 100 >> 1) + 28 + 44, 10, 262155, this.graphics, this.bufferGraphics);
                        }
                        int gaugeY = 29;
                        int gaugeX = 50 + ((screenWidth - 100 >> 1) - 22);
                        this.drawSprite(gaugeX, gaugeY, 262152, this.graphics, this.bufferGraphics);
                        // A carState[OFF_SPEED] of 2432 fills the 46-pixel bar; 1216 fills 23.
                        int speedBarWidth = 46 * carState[OFF_SPEED] / 2432;
                        if ((carState[OFF_FLAGS] & 0x1000) == 0x0) {
                            this.drawSpriteCropped(gaugeX, gaugeY, 262153, this.graphics, this.bufferGraphics, 0, 0, speedBarWidth, 5);
                        }
                        int markerY = gaugeY;
                        if ((stageModeBits & 0x4) != 0x0) {
                            markerY += 8;
                        }
                        if ((carState[OFF_FLAGS] & 0x20000) != 0x0) {
                            markerY = gaugeY;
                        }
                        gaugeX += 2;
                        // While cameraTrackPos is in 0..trackLength-1 the marker runs 0..30, and it is
                        // pinned to 31 once bit 0x20000 is set. trackLength must not be zero here
                        // or in the wrap below.
                        int progress = cameraTrackPos * 31 / trackLength;
                        if ((carState[OFF_FLAGS] & 0x20000) != 0x0) {
                            progress = 31;
                        }
                        this.drawSprite(gaugeX, markerY + 7, 262163, this.graphics, this.bufferGraphics);
                        if (carState[OFF_AMMO] >= 0) {
                            this.drawSprite(gaugeX + progress, markerY + 7, 262164, this.graphics, this.bufferGraphics);
                        }
                        int energyX = 50 + ((screenWidth - 100 >> 1) - 10);
                        this.drawSprite(energyX, gaugeY, 262149, this.graphics, this.bufferGraphics);
                        // A speed equal to maxEnergyTable[carState[0]] fills 13 pixels, so that entry
                        // must not be zero.
                        int energyHeight = carState[OFF_AMMO] * 13 / maxEnergyTable[carState[0]];
                        if (carState[OFF_AMMO] >= 0) {
                            this.drawSpriteCropped(energyX, gaugeY, 262150, this.graphics, this.bufferGraphics, 0, 0, 14, energyHeight);
                        }
                        // Blinks, drawing only on even raceClockFrames values.
                        if ((carState[OFF_FLAGS] & 0x240) != 0x0 && (this.raceClockFrames & 0x1) == 0x0 && carState[11] <= 0) {
                            this.drawSprite(energyX, gaugeY, 262151, this.graphics, this.bufferGraphics);
                        }
                        int timeX = 50 + ((screenWidth - 100 >> 1) - 27);
                        int timeY = 34;
                        if ((carState[OFF_FLAGS] & 0x20000) != 0x0) {
                            timeY = screenHeight >> 1;
                            timeX = 0 + (screenWidth - 100 >> 1) + 28 - 3;
                        }
                        if ((stageModeBits & 0x4) == 0x0 && ((stageModeBits & 0x2) == 0x0 || (carState[OFF_FLAGS] & 0x20000) == 0x0)) {
                            if ((stageModeBits & 0x18) != 0x0 && (carState[OFF_FLAGS] & 0x20000) != 0x0 && (stageModeBits & 0x20) == 0x0) {
                                if ((stageModeBits & 0x8) != 0x0) {
                                    this.drawSprite(0 + (screenWidth - 100 >> 1), screenHeight >> 1, 458768, this.graphics, this.bufferGraphics);
                                    this.drawSprite(0 + (screenWidth - 100 >> 1), screenHeight >> 1, 458770, this.graphics, this.bufferGraphics);
                                    this.graphics.setColor(255);
                                    this.drawSprite(0 + (screenWidth - 100 >> 1), screenHeight >> 1, 458788, this.graphics, this.bufferGraphics);
                                    this.drawSprite(0 + (screenWidth - 100 >> 1) + 28 - 3, (screenHeight >> 1) + 12 - 5, 458786, this.graphics, this.bufferGraphics);
                                    this.drawSprite(0 + (screenWidth - 100 >> 1) + 28 - 3 + 3 + 6 + 3, (screenHeight >> 1) + 12 - 5 + 1, 458771 + pickupCount / 10, this.graphics, this.bufferGraphics);
                                    this.drawSprite(0 + (screenWidth - 100 >> 1) + 28 - 3 + 3 + 6 + 3 + 6, (screenHeight >> 1) + 12 - 5 + 1, 458771 + pickupCount % 10, this.graphics, this.bufferGraphics);
                                    this.drawSprite(0 + (screenWidth - 100 >> 1) + 28 - 3 + 3 + 6 + 3 + 12, (screenHeight >> 1) + 12 - 5 + 1, 458782, this.graphics, this.bufferGraphics);
                                    this.drawSprite(0 + (screenWidth - 100 >> 1) + 28 - 3 + 3 + 6 + 3 + 18, (screenHeight >> 1) + 12 - 5 + 1, 458771 + stageTargets[stageIndex << 1] / 10, this.graphics, this.bufferGraphics);
                                    this.drawSprite(0 + (screenWidth - 100 >> 1) + 28 - 3 + 3 + 6 + 3 + 24, (screenHeight >> 1) + 12 - 5 + 1, 458771 + stageTargets[stageIndex << 1] % 10, this.graphics, this.bufferGraphics);
                                } else if ((stageModeBits & 0x10) != 0x0) {
                                    this.drawSprite(0 + (screenWidth - 100 >> 1), screenHeight >> 1, 458768, this.graphics, this.bufferGraphics);
                                    this.drawSprite(0 + (screenWidth - 100 >> 1), screenHeight >> 1, 458770, this.graphics, this.bufferGraphics);
                                    this.drawSprite(0 + (screenWidth - 100 >> 1) + 14, (screenHeight >> 1) + 12, 524297, this.graphics, this.bufferGraphics);
                                    this.drawSprite(0 + (screenWidth - 100 >> 1) + 28 - 3, (screenHeight >> 1) + 12 - 5, 458786, this.graphics, this.bufferGraphics);
                                    this.drawSprite(0 + (screenWidth - 100 >> 1) + 28 - 3 + 3 + 6 + 3, (screenHeight >> 1) + 12 - 5 + 1, 458771 + hitCount / 10, this.graphics, this.bufferGraphics);
                                    this.drawSprite(0 + (screenWidth - 100 >> 1) + 28 - 3 + 3 + 6 + 3 + 6, (screenHeight >> 1) + 12 - 5 + 1, 458771 + hitCount % 10, this.graphics, this.bufferGraphics);
                                    this.drawSprite(0 + (screenWidth - 100 >> 1) + 28 - 3 + 3 + 6 + 3 + 12, (screenHeight >> 1) + 12 - 5 + 1, 458782, this.graphics, this.bufferGraphics);
                                    this.drawSprite(0 + (screenWidth - 100 >> 1) + 28 - 3 + 3 + 6 + 3 + 18, (screenHeight >> 1) + 12 - 5 + 1, 458771 + stageTargets[stageIndex << 1] / 10, this.graphics, this.bufferGraphics);
                                    this.drawSprite(0 + (screenWidth - 100 >> 1) + 28 - 3 + 3 + 6 + 3 + 24, (screenHeight >> 1) + 12 - 5 + 1, 458771 + stageTargets[stageIndex << 1] % 10, this.graphics, this.bufferGraphics);
                                }
                            }
                        } else if ((carState[OFF_FLAGS] & 0x20000) == 0x0 || (stageModeBits & 0x20) == 0x0) {
                            if ((carState[OFF_FLAGS] & 0x20000) != 0x0) {
                                this.drawSprite(0 + (screenWidth - 100 >> 1), timeY - 12 + 5, 458768, this.graphics, this.bufferGraphics);
                                this.drawSprite(0 + (screenWidth - 100 >> 1), timeY - 12 + 5, 458770, this.graphics, this.bufferGraphics);
                                this.drawSprite(0 + (screenWidth - 100 >> 1), timeY - 12 + 5, 262156, this.graphics, this.bufferGraphics);
                            }
                            this.drawSprite(timeX, timeY, 458786, this.graphics, this.bufferGraphics);
                            if (this.raceClockFrames > 0) {
                                timeX += 51;
                                ++timeY;
                                // After the finish, the time shown is raceResults[rank*3 + 1]
                                // instead of the running frame count.
                                int time = this.raceClockFrames;
                                if ((carState[OFF_FLAGS] & 0x20000) != 0x0) {
                                    time = raceResults[carState[21] * 3 + 1];
                                }
                                this.drawTime(time, timeX, timeY);
                            }
                        }
                        this.updateEntities();
                        cameraSideOffset = carState[OFF_X] >> 1;
                        // The follow target sits 768 behind carState[OFF_TRACK], wrapped into one board
                        // length. A delta below -29184 means the camera has crossed the wrap
                        // point, and adding trackLength unwraps it.
                        int delta = (carState[OFF_TRACK] - 768 + trackLength) % trackLength - cameraTrackPos;
                        if (delta < -29184) {
                            delta += trackLength;
                        }
                        // Forward catch-up beyond 2304 moves only 2304 plus a quarter of the
                        // excess, so delta 6304 moves 3304. Backward deltas are applied whole.
                        if (delta > 2304) {
                            cameraTrackPos += 2304 + (delta - 2304 >> 2);
                        } else {
                            cameraTrackPos += delta;
                        }
                        cameraTrackPos = (cameraTrackPos + trackLength) % trackLength;
                        cameraWrappedPos = cameraTrackPos % 131072;
                        if ((carState[OFF_FLAGS] & 0x20000) == 0x0) {
                            // cameraWrappedPos >> 16 is the half of a 131072 lap the camera is in. The
                            // other half is passed, with a position 65536 ahead.
                            this.buildTrackRow(((cameraWrappedPos >> 16) + 1) % 2, (cameraTrackPos + 65536) % trackLength);
                        }
                        // These checks run in order. racePhase 1 steps to 2 and clears the labels.
                        // racePhase 2 steps to 3 once raceClockFrames is more than 20 past raceEndFrame.
                        // Input bit 0x10, or 50 frames past raceEndFrame, ends the race at any
                        // racePhase except 1.
                        if ((carState[OFF_FLAGS] & 0x20000) != 0x0 && racePhase == 1) {
                            ++racePhase;
                            this.setLabels(null, null);
                        } else if ((carState[OFF_FLAGS] & 0x20000) != 0x0 && raceClockFrames - 20 > raceEndFrame && racePhase == 2) {
                            ++racePhase;
                        } else if ((carState[OFF_FLAGS] & 0x20000) != 0x0 && (inputFlags & 0x10) != 0x0 || ((carState[OFF_FLAGS] & 0x20000) != 0x0 && raceClockFrames - 50 > raceEndFrame)) {
                            this.endRace();
                            activeKeyMap = menuKeyMap;
                            pageAfterLoad = 25;
                            currentPage = 27;
                            requestedPage = 27;
                        }
                    } else {
                        this.graphics.setColor(16777215);
                        this.graphics.fillRect(0, 0, screenWidth, screenHeight);
                        carState[OFF_FLAGS] &= ~0x100;
                    }
                }
                // Frames -15 and -14 end with a solid fill over everything drawn this paint.
                if (this.raceClockFrames == -15 || this.raceClockFrames == -14) {
                    this.graphics.setColor(2427917);
                    this.graphics.fillRect(0, 0, screenWidth, screenHeight);
                }
            }
            // Any nonzero loadingFlag replaces the whole frame with the waiting screen, even after
            // the race has drawn.
            if (!hidden && loadingFlag == 1) {
                waitScreenShown = 1;
            }
            if (loadingFlag != 0) {
                this.setLabels(null, null);
                this.graphics.setClip(0, 0, screenWidth, screenHeight);
                this.graphics.setColor(2427917);
                this.graphics.fillRect(0, 0, screenWidth, screenHeight);
                GameCanvas.statusLines[0] = this.dotLabels[this.phase % this.dotLabels.length];
                this.drawWrappedText(this.getText(22), this.graphics, screenWidth >> 1, screenHeight - 15 - 4, 65, 0, 0, 0, 15, screenWidth - 8, 0, 15656940, 1, 0, 0);
                this.frameTimeMillis = 0L;
            }
        }
        // The Graphics passed to paint is valid only during the call, so both references are
        // dropped.
        this.graphics = null;
        this.bufferGraphics = null;
        // phase counts paints since the last reset, which is what the phase == 0 setup checks rely
        // on.
        ++this.phase;
    }

}
