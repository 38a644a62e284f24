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

	public long startTime2;
	public boolean started = false;
	public long startTime = 0;
	public static int screenWidth = 128;
	public static int screenHeight = 140;

	// key code queued by the soft-key commands (32768 = left, 32769 = right)
	public int pendingKey = 0;
	public Command exitCommand = null;
	public Command menuCommand = null;
	public Command backCommand = null;
	public Command selectCommand = null;

	// current labels of the left and right soft-key commands
	public StringBuffer infoBuffer = null;
	public StringBuffer rightLabel = null;

	private CommandListener commandListener = new CommandListener() {
		public void commandAction(Command command, Displayable displayable) {
			// The blank placeholder commands are ignored; only the labelled left and right
			// commands queue a key.
			if (command != backCommand && command != selectCommand) {
				if (command == exitCommand) {
					pendingKey = 32768;
				} else if (command == menuCommand) {
					pendingKey = 32769;
				}
			}
		}
	};

	public int phase = 0;

	public Graphics graphics;

	public Graphics bufferGraphics;

	public int flags = 0;

	public int frameCounter = 0;
	public int cursorMode2 = 1;

	public byte currentTrack;
	public byte layerCount;

	public byte[] dataBlock;
	public byte audioState;

	public byte[] tileData;

	public StringBuffer[] labelTexts;
	public int loadedCount = 0;

	public AudioClip[] audioClips;
	public int playingIndex;
	public int animTick = 0;

	public static Font font;
	public static int textMaxWidth;
	public static StringBuffer[] statusLines;
	public static int textSkip;

	public static int imageWidth;
	public static int imageHeight;

	public int keySlot;

	public int keyRingIndex;

	public int keyState;

	public int frameOffset;
	public int[] keyBits;
	public int[] keyMaskTable;
	public int inputFlags;
	public int cursorX;
	public int keyState2;
	public int inputCode;
	public int lastKeyFrame;
	public int frameCounter2;
	public int[] activeMenu;
	public RandomSource currentScreen;
	public RandomSource rng;
	public int cameraX4;
	public int cameraPos;
	public int cameraX;
	public int cameraX3;
	public int bonusCount;
	public int skyColor;
	public int floorColor;
	public int bottomY;
	public byte flags3;
	public long elapsed;

	public int[] iconIds = { 720896, -1, 720897 };
	public int[] holdTimes = { 2000, 2000, 2000 };
	public RandomSource menuScreen;
	public int currentPage = 1;
	public int previousMode = 0;
	public int lives = 1;
	public int pendingOp;
	public int flags2 = 0;
	public int fadeStep = 0;
	public byte drawEnabled = 0;
	public byte editMode = 0;
	public byte musicOn;
	public byte difficulty = 0;
	public byte colorScheme = 0;
	public int blinkTick = 0;
	public int shotCount = 0;
	public int enemyCount = 0;
	public int bulletCount = 0;
	public int pendingLevel = 1;
	public int currentLevel = 1;
	public int contentOffset = 0;
	public int pendingTop = -1;
	public int drawStep = 0;
	public int[] enemyX;
	public int[] enemyY;
	public Image[] imageCache;
	public int[] itemSizes;
	public int[] scoreTable;
	public int levelCount = 0;
	public int filledStars = 0;
	public int blinkTimer = 0;
	public int scrollOffset;
	public int playerY;
	public boolean isMoving;
	public int stepCount = 0;
	public int[] bulletX;
	public int bulletY;
	public StringBuffer editBuffer;
	public int editStartTime;
	public int channelCount;
	public int[] prevMenuState;
	public int[] codeTable = { 56, 52, 56, 51, 54, 51, 49, 54 };

	public int keyIndex;

	public byte flipFlag = 0;
	public byte jumpFlag = 0;
	public int selectedLevel = 0;
	public int attemptCount = 0;
	public int currentSlot;

	public int endY;
	public int lastBoost;
	public int currentTile;

	public int alertLevel;

	public int cursorIndex;
	public int[] bonusTable;
	public int[] itemCounts;

	public int rotation = 0;
	public int highlightColor;

	public int hintIndex;
	public int animFrame3;

	public int[] blockSizes = { 3, 4, 5, 5, 6, 6, 8, 8 };
	public char[] charBuffer;
	public int[] buttonTable;
	public char[][] stringTable;
	public char[][] defaultNames = { { 'S', 'P', 'I' }, { 'R', 'U', 'N' }, { 'C', 'A', 'R' }, { 'V', 'I', 'P' },
			{ 'B', 'E', 'A' }, { 'M', 'A', 'Y' }, { 'G', 'R', 'E' }, { 'P', 'H', 'O' } };

	public int[] frameTable;
	public int[] levelTimes;
	public int[] iconIds2;
	public int scanX;
	public int[] achievementMasks;

	public int hoverCode = -1;
	public byte defaultsUsed;
	public int[] carState;
	public int bankIndex;
	public int colCount;
	public int[] attackTable;
	public int[] decayTable;
	public int[] speedTable;
	public int[] ghostX;
	public int[] ghostY;
	public int ghostState;
	public int bossPhase;
	public int bossHealth = 18 + 36;
	public int floorTop;
	public int offsetX;
	public byte[] mapData;
	public int fogStart;
	public int fogSlope;
	public int fogBase;
	public int baseX;
	public int baseY;
	public int barY;
	public int elapsedTicks;
	public int[] laneX;
	public int boardOffset;
	public int[] effectIds;
	public int[] segmentLengths;

	public int currentSegment;
	public int currentColumn;
	public int anchorX;
	public int anchorY;
	public int cellSize;
	public int[] aiParams;

	public int arrowIndex;
	public int[] laneWidths;
	public int[] laneY;
	public int animFrame2;
	public int deadline;
	public int lapOffset;
	public int[] brickX;

	public int[] brickY;
	public int[] brickTypes;
	public int[] activeList;
	public int activeCount;
	public int[] objectIndices;
	public int ballSpeed;
	public int ballAngle;
	public int ballCount;
	public boolean hasBonus;

	public boolean isReady;
	public boolean needsRedraw;
	public int clearFlag = 0;
	public int moveStep = 1;
	public int moveDelta;
	public int levelBonus;
	public int exitRequest;
	public int hoverIndex = -1;
	public int lastHoverIndex = -1;
	public int busyFlag;
	/**
	 * Indexed by the number of dots, 0 to 3.
	 */
	public StringBuffer[] dotLabels = { new StringBuffer(""), new StringBuffer("."), new StringBuffer(".."),
			new StringBuffer("...") };
	public int cursorState;

	public int[] altMenuTable;
	public int[] emptyMenu;
	public byte[] saveBytes;

	public short[][] frameData;
	public short[][] backgroundLayer;
	public short[][] collisionLayer;
	public short[][] frameSizes;
	public short[][] effectLayer;
	public short[][] frameIndex;
	public Image[] images;
	public int clipX;
	public int clipY;
	public int clipWidth;
	public int clipHeight;
	public int scrollSpeed = 0;
	public byte dirFlag;
	public byte[] keyStates;

	public StringBuffer[][] menuLabels;
	public int selectedRow = 0;
	public int[][] stageTable;

	public GameMidlet gameModel;

	public boolean hidden = false;
	public int hideCount = 0;

	public void run() {
		removeCommand(null);
		while (gameModel.running != 0) {
			// keep looping without updating while the canvas is hidden
			if (!isShown()) {
				continue;
			}
			updateFrame();
			repaint();
			serviceRepaints();
			updateCursor();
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
		if (this.backCommand == null) {
			// The blank commands are created once and kept as backCommand and selectCommand, the
			// fallbacks for null labels.
			this.backCommand = this.exitCommand = new Command(" ", Command.ITEM, 1);
			this.selectCommand = this.menuCommand = new Command(" ", Command.ITEM, 5);
		}
		// Labels are compared by reference, so editing the same StringBuffer and passing it again
		// does not refresh the command.
		if (this.rightLabel != right) {
			rightDiff = true;
		}
		if (this.infoBuffer != left) {
			leftDiff = true;
		}
		// Both commands are removed and then re-added left before right, so their order stays
		// fixed whichever label changed.
		if (leftDiff || rightDiff) {
			removeCommand(this.menuCommand);
			removeCommand(this.exitCommand);
		}
		if (rightDiff == true) {
			if (right != null) {
				this.menuCommand = new Command(toText(right), Command.ITEM, 5);
			} else {
				this.menuCommand = this.selectCommand;
			}
			this.rightLabel = right;
		}
		if (leftDiff == true) {
			if (left != null) {
				this.exitCommand = new Command(toText(left), Command.ITEM, 1);
			} else {
				this.exitCommand = this.backCommand;
			}
			this.infoBuffer = left;
		}
		if (leftDiff || rightDiff) {
			addCommand(this.exitCommand);
			addCommand(this.menuCommand);
		}
	}

	/////////////////////////////////////////////////////////////
	// AUDIO
	/////////////////////////////////////////////////////////////
	public int getTrackCount() {
		if (currentTrack == -1) {
			return 0;
		}
		// Each track has a two-byte entry at n*2, low byte first, giving the offset of its record:
		// a clip count followed by that many clip numbers. Entries 0x10, 0x00 point to offset 16.
		int a = dataBlock[currentTrack << 1] + (dataBlock[(currentTrack << 1) + 1] << 8);
		return dataBlock[a];
	}

	/**
	 * Loads one clip per call so loading can be spread over frames; returns true once loadedCount
	 * reaches the track's clip count. A failed load leaves loadedCount unchanged, so the next call
	 * retries the same clip.
	 */
	public boolean loadNextTrack() {
		if (currentTrack == -1) {
			return true;
		}
		int a = dataBlock[currentTrack << 1] + (dataBlock[(currentTrack << 1) + 1] << 8);
		byte b = dataBlock[a + 1 + loadedCount];
		try {
			// A name without a leading '/' resolves inside this class's package, the same
			// /MACH/S<n> path that loadClip uses.
			loadClip(b, getClass().getResourceAsStream("S" + b), 0);
			loadedCount++;
		} catch (Exception err) {
		}
		return loadedCount == getTrackCount();
	}

	public void playTrack(int n) {
		// Replaying the current track or an index at or above layerCount does nothing.
		if (currentTrack == n) {
			return;
		}
		if (n >= layerCount) {
			return;
		}
		if (currentTrack != -1) {
			stopTrack(false);
		}
		int c = dataBlock[n << 1] + (dataBlock[(n << 1) + 1] << 8);
		try {
			int f = 0;
			int a = dataBlock[c++];
			for (; a > 0; a--) {
				byte b = dataBlock[c++];
				loadClip(b, getClass().getResourceAsStream("S" + b), f);
			}
		} catch (Exception err) {
		}
		// Set even when a clip failed to load, because the catch only ends the loop.
		currentTrack = (byte) n;
	}

	public void stopTrack(boolean stopTrack) {
		if (currentTrack == -1) {
			return;
		}
		onLayout(0, 0);
		stopPlayingClip(0);
		int invoke = dataBlock[currentTrack << 1] + (dataBlock[(currentTrack << 1) + 1] << 8);
		int a = dataBlock[invoke++];
		for (; a != 0; a--) {
			stopClip(dataBlock[invoke++]);
		}
		// With true the track stays selected and loadedCount is reset so loadNextTrack can load it
		// again; with false no track is selected.
		if (!stopTrack) {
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
		// animTick holds the clip count and is the bound that playClip checks.
		animTick = clipCount;
		playingIndex = -1;
		for (int i = 0; i < animTick; i++) {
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
	}

	// play clip by index at specified volume
	public void playClip(int startSec, int duration, int i, int volume) {
		// i is the volume step and 0 means silent; it is passed as i * 5, so 4 gives 20.
		if (i == 0) {
			return;
		}
		if (startSec > animTick) {
			return;
		}
		if (audioClips[startSec] == null) {
			return;
		}

		try {
			// Only one clip plays at a time; playingIndex records which one.
			stopPlayingClip(playingIndex);
			audioClips[startSec].play(1, i * 5);
			playingIndex = startSec;
		} catch (Exception err) {
		}
	}

	public void onLayout(int time, int startTime) {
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

	public int isClipPlaying(int startSec) {
		// 1 while a clip started by playClip has not been stopped.
		if (playingIndex == -1) {
			return 0;
		}
		return 1;
	}

	public void stopPlayingClip(int startSec) {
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
			a = (short) stream.read();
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
	public static int saveRecord(String recordName, int startIndex, int n, byte[] b) {
		// RecordStore IDs start at 1, so slot 0 is stored as record 1.
		++startIndex;
		try {
			RecordStore rs = RecordStore.openRecordStore(recordName, true);
			// make sure the records up to the index exist first
			int total = rs.getNumRecords();
			// Empty records are added until the ID exists; this matches the slot only while the
			// store's IDs run 1, 2, 3 without gaps.
			while (total < startIndex) {
				rs.addRecord(null, 0, 0);
				total++;
			}
			// The old record's bytes are freed by the overwrite, so they count toward the space
			// needed for n bytes; returns -1 when they do not fit, otherwise n.
			if (rs.getSizeAvailable() + rs.getRecordSize(startIndex) < n) {
				rs.closeRecordStore();
				return -1;
			}
			rs.setRecord(startIndex, b, 0, n);
			rs.closeRecordStore();
		} catch (RecordStoreException err) {
			n = -1;
		}
		return n;
	}

	public static byte[] loadRecord(String recordName, int startIndex) {
		byte[] a;
		// Same 1-based shift as saveRecord; a missing store throws RecordStoreNotFoundException, a
		// RecordStoreException, so the result is null.
		++startIndex;
		try {
			RecordStore rs = RecordStore.openRecordStore(recordName, false);
			if (rs.getNumRecords() < startIndex) {
				return null;
			}
			a = rs.getRecord(startIndex);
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
			int style, int size, int letterSpacing, int wrapWidth, int maxLines, int color, int flags,
			int outlineColor, int bgColor) {
		String strng = text.toString();
		font = Font.getFont(face, style, size);
		if (canvas != null) {
			canvas.setFont(font);
		}
		String word = "";
		int i = 0, k = 0, w, nextWord;
		int nextWord2;
		// height used so far, checked against maxLines
		int maxHeight = letterSpacing;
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
		int textWidth, totalCharacters, nextSpace;
		int xPosition, yPosition;
		k = 0;
		i = 0;
		StringBuffer wordBuffer = new StringBuffer();

		nextWord2 = strng.length();
		textMaxWidth = 0;
		y0 = yPosition = y;
		// if this is vertically centered, the first pass only measures the used area
		if ((flags & 2) != 0) {
			yPosition = 0;
		}
		while (k < nextWord2) {
			// take the next word including its trailing space
			if ((nextSpace = strng.indexOf(" ", i)) == -1) {
				// A final word with no space runs to the end of the text.
				nextSpace = strng.length() - 1;
			}
			word = strng.substring(i, nextSpace + 1);
			if ((nextWord = word.indexOf("@")) != -1) {
				// forced line break: cut the word at the marker
				word = word.substring(0, nextWord);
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
				nextWord2 += ext.length();
				word = "";
			} else {
				i += word.length();
			}
			textWidth = font.stringWidth(new StringBuffer().append(word).append(wordBuffer.toString()).toString());
			totalCharacters = textWidth;
			// Words are gathered while the line still fits, text remains and no '@' break is
			// pending.
			if (totalCharacters <= wrapWidth && k + wordBuffer.length() < nextWord2 && nextWord == -1) {
				// add current word to buffer and move to next word
				wordBuffer.append(word);
				continue;
			}
			if (nextWord != -1) {
				// At a forced break the word before '@' joins the line only if it fits, and i is
				// moved past the marker.
				if (totalCharacters < wrapWidth) {
					wordBuffer.append(word);
					i += nextWord + 1;
				}
				word = "";
			}
			//////////////////////////////////////////////////
			// draw the finished line, if required
			//////////////////////////////////////////////////
			if ((flags & 2) == 0) {
				String toDraw = wordBuffer.toString().replace('\u00a7', ' ');
				if (canvas != null) {
					xPosition = 0;
					if ((anchor & Graphics.HCENTER) != 0) {
						xPosition = (toDraw.length() * 0) >> 1;
					}
					// Lines reaching the screen bottom are drawn through a one-line image of
					// wrapWidth by letterSpacing, centred in the clip width.
					if (yPosition + letterSpacing >= screenHeight) {
						// near the bottom: draw through the line buffer
						textBufferCanvas.setColor(bgColor);
						textBufferCanvas.fillRect(0, 0, wrapWidth, letterSpacing);
						if ((flags & 1) != 0) { // draw a border
							textBufferCanvas.setColor(outlineColor);
							drawOutlinedString(toDraw, textBufferCanvas, x - xPosition
									- ((canvas.getClipWidth() - wrapWidth) >> 1), 0, anchor);
						}
						textBufferCanvas.setColor(color);
						textBufferCanvas.drawString(toDraw,
								x - xPosition - ((canvas.getClipWidth() - wrapWidth) >> 1), 0, anchor);
						canvas.drawImage(textBuffer, (canvas.getClipWidth() - wrapWidth) >> 1, yPosition, 0);
					} else { // draw directly to the passed graphics
						if ((flags & 1) != 0) { // draw a border
							canvas.setColor(outlineColor);
							drawOutlinedString(toDraw, canvas, x - xPosition, yPosition, anchor);
						}
						canvas.setColor(color);
						canvas.drawString(toDraw, x - xPosition, yPosition, anchor);
					}
				}
				// save largest width of the drawn lines
				if ((totalCharacters = (font.stringWidth(toDraw) + (toDraw.length() * 0))) > textMaxWidth) {
					textMaxWidth = totalCharacters;
				}
			}
			k += wordBuffer.length();
			wordBuffer.setLength(0);
			// move to next line
			maxHeight += letterSpacing;
			yPosition += letterSpacing;
			// stop once the height limit is exceeded
			if ((flags & 4) != 0 && maxHeight > maxLines) {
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
					wrapWidth, maxLines, color, flags & (~2), outlineColor, bgColor);
		}

		if ((flags & 4) != 0) {
			if (k < nextWord2) {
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
		String filez = new StringBuffer().append("/MACH/").append(filename).toString();
		Image i = null;
		try {
			i = Image.createImage(filez);
			// On failure null is returned and imageWidth and imageHeight keep the previous image's
			// size.
			imageWidth = i.getWidth();
			imageHeight = i.getHeight();
		} catch (Exception err) {
		}
		return i;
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
		int p = (progress * reducedWidth) / max;
		// draw progress
		graphics.setColor(barColor);
		graphics.fillRect(x + 2, y + 2, p, height - 4);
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
		setKeyUp(activeMenu[mapKeyCode(_keyCode)]);
	}

	public void keyPressed(int _keyCode) {
		lastKeyFrame = phase;
		// update times pressed
		if (inputCode == _keyCode) {
			frameCounter2++;
		} else {
			frameCounter2 = 1;
		}
		inputCode = _keyCode;
		// set key bit
		setKeyDown(activeMenu[mapKeyCode(_keyCode)]);
	}

	public void setKeyDown(int i) {
		keyState |= i;
		// keyBits and keyMaskTable are 16-entry rings sharing keyRingIndex; presses and releases
		// each take the next slot, and bits OR into whatever the slot already holds.
		keyBits[keyRingIndex++] |= i;
		keyRingIndex &= 0xF;
	}

	public void setKeyUp(int i) {
		keyState &= ~i;
		keyMaskTable[keyRingIndex++] |= i;
		keyRingIndex &= 0xF;
	}

}
