package MACH;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas.
 */
public class GameCanvas extends Canvas implements Runnable {

	public long startTime2;
	public long startTime = 0L;
	public static int screenWidth = 128;
	public static int screenHeight = 140;

	public Command exitCommand = null;
	public Command menuCommand = null;
	public Command selectCommand = null;
	private CommandListener commandListener = new CommandListener() {
		public void commandAction(Command c, Displayable d) {
			// Back and select are ignored; exit and menu queue the key codes 0x8000 and 0x8001.
			if (c == backCommand || c == selectCommand) {
			} else if (c == exitCommand) {
				pendingKey = 0x8000;
			} else if (c == menuCommand) {
				pendingKey = 0x8001;
			}
		}
	};

	public int phase = 0;
	public Graphics bufferGraphics;

	// loading stage bits; 7 means every stage is done
	public int flags = 0;
	public int frameCounter = 0;
	public int cursorMode2 = 1;
	public byte currentTrack;

	// static data
	public byte layerCount;
	public byte[] dataBlock;
	public byte audioState;
	public byte[] tileData;
	public StringBuffer[] labelTexts;
	public static StringBuffer[] statusLines;

	// input
	public int[] keyBits;
	public int[] keyMaskTable;

	public int inputFlags;
	public int auxCounter;
	public int[] activeMenu;
	public KeyReader currentScreen;
	public KeyReader rng;
	public byte auxFlag;
	public long lastTime;

	// game state
	public int currentPage = 1;
	public int previousMode = 0;
	public int topDialogID = 1;
	public int[] auxTable;
	public int moveStep = 1;
	public int moveDelta;
	public int jumpHeight;
	public int exitRequest;
	public int hoverIndex = -1;
	public int lastHoverIndex = -1;
	public int busyFlag;
	public int cursorState;
	public int[] altMenuTable;
	public int[] emptyMenu;

	// data arrays
	public byte[] saveBytes;
	public short[][] frameData;
	public short[][] backgroundLayer;
	public short[][] collisionLayer;
	public short[][] frameSizes;
	public short[][] effectLayer;
	public short[][] frameIndex;
	public Image[] images;
	public byte dirFlag;
	public byte[] keyStates;

	public boolean hidden = false;
	public int hideCount = 0;

	public void loadAssets() {
		setCommandListener(commandListener);

		currentTrack = -1;

		try {
			// SB holds a layer count byte, a length-prefixed block, a byte count with that many
			// tile bytes, then a count of zero-terminated labels.
			InputStream is = getClass().getResourceAsStream("SB");
			layerCount = (byte) is.read();
			byte[] table = new byte[readShort(is)];
			dataBlock = table;
			readBytes(is, dataBlock, 0, table.length);
			audioState = (byte) is.read();
			tileData = new byte[audioState];
			readBytes(is, tileData, 0, tileData.length);
			int count = is.read();
			labelTexts = new StringBuffer[count];
			for (int i = 0; i < count; i++) {
				labelTexts[i] = new StringBuffer();
				int c = is.read();
				while (c != 0) {
					labelTexts[i].append((char) c);
					c = is.read();
				}
			}
			is.close();
		} catch (Exception e) {
		}

		initClips(2, audioState);

		keyBits = new int[16];
		keyMaskTable = new int[16];
		resetKeys();

		setClipRect(0, 0, screenWidth, screenHeight);

		saveBytes = new byte[13];
		frameData = new short[13][];
		backgroundLayer = new short[13][];
		collisionLayer = new short[13][];
		frameSizes = new short[13][];
		effectLayer = new short[13][];
		frameIndex = new short[13][];
		images = new Image[13];
		for (int i = 0; i < saveBytes.length; i++) {
			saveBytes[i] = -1;
		}

		keyStates = new byte[6];
		dirFlag = 0;
		for (int i = 0; i < keyStates.length; i++) {
			keyStates[i] = -1;
		}

		statusLines = new StringBuffer[20];

		initGame(this);
		this.previousMode = currentPage - 1;
		currentScreen = new KeyReader();
		rng = new KeyReader();

		altMenuTable = new int[35];
		emptyMenu = new int[35];
		InputStream is = openResource("D16");
		// The two 35-int menu tables start 1144 bytes into D16.
		skipBytes(is, 1144);
		readInts(is, altMenuTable, 0, altMenuTable.length);
		readInts(is, emptyMenu, 0, emptyMenu.length);
		closeStream(is);
		activeMenu = altMenuTable;
	}

	public void updateFrame() {
		if (flags == 7) {
			int d = hideCount;
			cursorState = isClipPlaying(0);

			if (hidden) {
				busyFlag = 1;
				moveDelta = 1;
			} else {
				if (inputFlags != 0) {
					busyFlag = 0;
				}

				if (exitRequest == 0) {
					if (moveDelta == 1) {
						moveDelta = 0;
						moveStep = 1;
						// Page 0 returns to the alternate menu at page 18.
						if (currentPage == 0) {
							activeMenu = altMenuTable;
							currentPage = 18;
							topDialogID = 18;
						}
					}

					if (jumpHeight == 1) {
						moveStep = jumpHeight;
						jumpHeight = 0;
					}
				}

				// exitRequest lasts one frame, since it is cleared after every non-hidden update.
				exitRequest = 0;
			}

			// hidden is cleared only if hideCount did not change during this update, so a hide
			// request that arrives meanwhile keeps it set.
			if (d == hideCount) {
				hidden = false;
			}
		} else {
			startTime2 = 0L;
			// Loading runs one stage per call, in order tracks, slots, then text; frameCounter
			// counts finished items, e.g. 3 tracks, 13 slots, 2 texts give m = 18.
			int m = getSlotCount() + getTextTableCount() + getTrackCount();
			if ((flags & 1) == 0) {
				if (loadNextTrack()) {
					frameCounter = getTrackCount() - 1;
					this.flags |= 1;
				}
			} else if ((flags & 2) == 0) {
				if (frameCounter < getTrackCount()) {
					this.frameCounter = getTrackCount();
				}

				if (loadStep()) {
					frameCounter = getSlotCount() - 1 + getTrackCount();
					this.flags |= 2;
				}
			} else if ((flags & 4) == 0) {
				if (frameCounter < getTrackCount() + getSlotCount()) {
					this.frameCounter = getTrackCount() + getSlotCount();
				}

				if (loadTextStep()) {
					flags |= 4;
				}
			}

			// Once the last stage sets its bit, frameCounter settles on m - 1, which is 17 in that
			// example.
			if (flags == 7) {
				this.frameCounter = m - 1;
				this.phase = 0;
			}
		}
	}

	public void updateCursor() {
		if (flags == 7) {
			int d = hideCount;
			// The hover clip plays only after the same hoverIndex is seen on two checks in a row;
			// any change, busy or exit state stops channel 0 first.
			if (cursorMode2 != 1 || hoverIndex == -1 || busyFlag == 1 || exitRequest != 0 || hoverIndex != lastHoverIndex) {
				if (cursorState == 1) {
					stopPlayingClip(0);
				}
				lastHoverIndex = hoverIndex;
			} else if (cursorState != 1) {
				playClip(hoverIndex, 0, cursorMode2, 1);
			}
		}
	}
}
