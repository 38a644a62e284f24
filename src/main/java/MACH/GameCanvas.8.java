package MACH;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
  public long startTime;

  public boolean paused = false;

  public Command exitCommand = null;
  public Command backCommand = null;

  public StringBuffer rightLabel = null;

  private CommandListener commandListener = new CommandListener() {
    public void commandAction(Command command, Displayable displayable) {
      // Back and select are ignored. Exit and menu only set pendingKey, which is handled
      // elsewhere.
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

  // Flags:
  // f0  loadThread needs start
  // f1  loadThread running
  // f2  loadThread interrupt
  public int flags = 0;

  public int frameCounter = 0;
  public byte currentTrack;

  public byte layerCount;
  public byte[] dataBlock;
  public byte[] tileData;

  public StringBuffer[] labelTexts;

  public int loadedCount = 0;

  public static Font font;

  public static StringBuffer[] statusLines;

  public RandomSource currentScreen;
  public int cameraX;
  public long startTime2;
  public RandomSource otherScreen;

  public byte editMode = 0;
  public byte subMode = 0;

  public int[] intTable;
  public char[] charBuffer;
  public int[] auxTable;
  public char[][] charRows;
  public int flags4;
  public byte stateCode;
  public int[] carState;
  public byte[] byteTable;
  public int baseX;
  public int baseY;
  public int elapsedTicks;
  public int carDy;
  public int[] offsetTable;
  public int currentSegment;
  public int currentColumn;
  public int anchorY;
  public int animFrame2;
  public int[] brickX;
  public int[] brickY;
  public int[] activeList;
  public int activeCount;
  public int[] objectIndices;
  public int ballSpeed;

  // Sheets: slot -> bank mapping and per-bank sprite metadata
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

  // Texts
  public byte dirFlag;
  public byte[] keyStates;
  public StringBuffer[][] menuLabels;
  public int selectedRow = 0;

  public int[][] stageTable;

  public MACH gameModel;

  // Hide / Show
  public boolean hidden = false;
  public int hideCount = 0;

  public void updateDrawOrder() {
    // The visible window runs from cameraX-4096 to cameraX+24576, modulo carDy. When it wraps,
    // leftMargin exceeds rightMargin. For example, with carDy=65536 and cameraX=2048, leftMargin
    // is 63488 and rightMargin is 26624, so positions on either side of the wrap count as inside.
    int leftMargin = (cameraX - 4096 + carDy) % carDy;
    int rightMargin = (cameraX + 24576) % carDy;
    int obj;
    int i;

    // Prepare activeList
    activeCount = 0;
    carState[18] &= ~0x10;  // clear deferred draw flag
    // Records are 27 ints apart, with position at offset 5 and flags at offset 18. Record 0 is
    // always considered, and records 1 to 7 only when flags4 bit 1 is set and they match the
    // current segment, column or anchor.
    for (obj = 0, i = 0; i < 16; obj += 27, i++) {
      if (0 < i && i < 8) {
        if ((flags4 & 0x2) == 0
          || (i != currentSegment + 1 && i != anchorY && i != currentColumn + 1)
          || (carState[obj + 5] == 0 && carState[21] == 0)) {
          carState[obj + 18] &= ~0x6;
          continue;
        }
        if (i == anchorY && (carState[obj + 18] & 0x4) == 0
          && (carState[obj + 18] & 0x2) == 0) {
          continue;
        }
      }
      // Record 0 is deferred whenever an active record of kind 51 at index 8 or above is ahead of
      // it.
      if (i >= 8 && carState[obj + 0] == 51 && carState[obj + 5] != -1
        && carState[5] > carState[obj + 5]) {
        carState[18] |= 0x10;  // defer draw behind advanced Actors
      }

      int depthFlag;
      if ((carState[obj + 18] & 0x8000) != 0) {
        depthFlag = 0x18000;
      } else {
        depthFlag = 0x8000;
      }

      carState[obj + 18] &= ~0x18000;

      // Records that were in the list last pass carry 0x10000, so they stay eligible even while
      // record 0 has 0x20000 set.
      if ((depthFlag & 0x10000) != 0 || (carState[18] & 0x20000) == 0) {
        if (carState[obj + 5] != -1) {
          int cx = carState[obj + 5] % carDy;
          if (leftMargin < rightMargin) {
            if (cx > leftMargin && cx < rightMargin) {
              activeList[activeCount++] = i;
              carState[obj + 18] |= depthFlag;
            }
          } else {
            if ((cx > leftMargin && cx < carDy)
              || (cx >= 0 && cx < rightMargin)) {
              activeList[activeCount++] = i;
              carState[obj + 18] |= depthFlag;
            }
          }
        }
      }
    }

    // Sort activeList in ascending order after subtract camera
    for (obj = 0; obj < activeCount; obj++) {
      int pos = carState[activeList[obj] * 27 + 5] % carDy;
      int upper = (cameraX - 4096 + carDy) % carDy;
      // Positions that wrapped before the window start get carDy added, so the sort follows screen
      // order rather than raw order.
      if (pos < upper) {
        pos += carDy;
      }
      for (i = obj + 1; i < activeCount; i++) {
        int pos2 = carState[activeList[i] * 27 + 5] % carDy;
        int upper2 = (cameraX - 4096 + carDy) % carDy;
        if (pos2 < upper2) {
          pos2 += carDy;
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
    ballSpeed = 0;
    for (obj = 0; obj < 12; obj++) {
      // 0x7FFFFFFF marks an empty entry. Entries with a non-zero low byte are skipped as well.
      if (brickX[obj << 1] == 0x7fFFffFF || (brickX[(obj << 1) + 1] & 0xFF) != 0) {
        continue;
      }

      // Entries whose brickY is still ahead of animFrame2 are not shown yet.
      if (brickY[obj] - animFrame2 > 0) {
        continue;
      }

      int cx = brickX[obj << 1] % carDy;
      if (leftMargin < rightMargin) {
        if (cx > leftMargin && cx < rightMargin) {
          objectIndices[ballSpeed++] = obj << 1;
        }
      } else {
        if ((cx > leftMargin && cx < carDy)
          || (cx >= 0 && cx < rightMargin)) {
          objectIndices[ballSpeed++] = obj << 1;
        }
      }
    }

    // Sort ballList in ascending order after subtract camera
    for (obj = 0; obj < ballSpeed; obj++) {
      int pos = brickX[objectIndices[obj]] % carDy;
      int upper = (cameraX - 4096 + carDy) % carDy;
      if (pos < upper) {
        pos += carDy;
      }
      int k = (brickX[objectIndices[obj] + 1] >> 16) & 0xFF;
      // Kinds 102 to 106 get the largest key, so they always sort to the end of the ball list.
      if (( 102 <= k) && (k <= 106)) {
        pos = Integer.MAX_VALUE;
      }
      for (i = obj + 1; i < ballSpeed; i++) {
        int pos2 = brickX[objectIndices[i]] % carDy;
        int upper2 = (cameraX - 4096 + carDy) % carDy;
        if (pos2 < upper2) {
          pos2 += carDy;
        }
        int k2 = (brickX[objectIndices[i] + 1] >> 16) & 0xFF;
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
    int ballCursor = ballSpeed - 1;
    int carCursor = activeCount - 1;
    while (ballCursor >= 0 || carCursor >= 0) {
      int order = 0;
      int maxZ = Integer.MIN_VALUE;
      if (carCursor >= 0) {
        int pos = carState[activeList[carCursor] * 27 + 5] % carDy;
        int upper = (cameraX - 4096 + carDy) % carDy;
        if (pos < upper) {
          pos += carDy;
        }
        if (pos > maxZ) {
          order = 2;
        }
      }
      if (ballCursor >= 0) {
        int pos = brickX[objectIndices[ballCursor]] % carDy;
        int upper = (cameraX - 4096 + carDy) % carDy;
        if (pos < upper) {
          pos += carDy;
        }
        int k = (brickX[objectIndices[ballCursor] + 1] >> 16) & 0xFF;
        if (( 102 <= k) && (k <= 106)) {
          pos = Integer.MAX_VALUE;
        }
        if (pos > maxZ) {
          int previousMaxZ = maxZ;
          order = 1;
        }
      }

      if (order == 1) {
        drawUnitInfo((brickX[objectIndices[ballCursor] + 1] >> 24) << 8,
                ((brickX[objectIndices[ballCursor] + 1] >> 8) & 0xFF) << 8,
                brickX[objectIndices[ballCursor]] % 0x20000,
                (brickX[objectIndices[ballCursor] + 1] >> 16) & 0xFF,
                objectIndices[ballCursor]);

        ballCursor--;
        continue;
      }
      if (order != 0) {
        if (activeList[carCursor] < 8) {
          drawSegment(activeList[carCursor]);
        } else {
          int index = activeList[carCursor] * 27;
          if (projectPoint(carState[index + 2], carState[index + 3],
            carState[index + 4], false)) {
            // Picks frame 0 to 4 from elapsedTicks. For example, elapsedTicks 36000 gives
            // 19188/9165 = 2, and 0 gives 6, which is clamped to 4.
            int frame = (55188 - elapsedTicks) / 9165;
            if (frame < 0) {
              frame = 0;
            } else if (frame >= 5) {
              frame = 4;
            }
            // Pointer 0x60000+frame means slot 6, index frame.
            drawSprite(baseX, baseY, 0x60000 + frame, graphics, bufferGraphics);
          }
        }
        carCursor--;
      }
    }
  }

  // -- engine --

  public void clearAll() {
    scrollSpeed = 0;
    for (int i = 0; i < 13; i++) {
      images[i] = null;
      frameIndex[i] = null;
      effectLayer[i] = null;
      frameSizes[i] = null;
      collisionLayer[i] = null;
      backgroundLayer[i] = null;
      frameData[i] = null;
    }
    System.gc();
  }

  public int getSlotCount() {
    return 13;
  }

  /**
   * Loads one slot per call, so loading can be spread over frames. It returns true after the 13th
   * slot. scrollSpeed is the progress counter and is reset by clearAll and showNotify.
   */
  public boolean loadStep() {
    if ((saveBytes[scrollSpeed]) >= 0) {
      loadSheet(scrollSpeed, saveBytes[scrollSpeed]);
    }
    scrollSpeed++;

    return (scrollSpeed == 13);
  }

  public void releaseSlot(int slot) {
    byte id = saveBytes[slot];

    if (id >= 0) {
      images[id] = null;
      frameIndex[id] = null;
      effectLayer[id] = null;
      frameSizes[id] = null;
      collisionLayer[id] = null;
      backgroundLayer[id] = null;
      frameData[id] = null;
      saveBytes[slot] = -1;
      System.gc();  // returns memory from old sprite sheet
    }
  }

  public int acquireSlot(int index) {
    int i;

    // Already loaded
    if (((saveBytes[index])) > 0) {
      return (saveBytes[index]);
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
    if (saveBytes[index] == (byte)bank
      && images[bank] != null) {
      return bank;
    }

    // Remove any other references to this bank
    for (i = 0; i < 13; i++) {
      if (saveBytes[i] == bank) {
        saveBytes[i] = -1;
      }
    }

    // Release bank, allow garbage collection
    images[bank] = null;
    frameIndex[bank] = null;
    effectLayer[bank] = null;
    frameSizes[bank] = null;
    collisionLayer[bank] = null;
    backgroundLayer[bank] = null;
    frameData[bank] = null;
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
    frameData[bank] = new short[count];
    backgroundLayer[bank] = new short[count];
    collisionLayer[bank] = new short[count];
    frameSizes[bank] = new short[count];
    effectLayer[bank] = new short[count];
    frameIndex[bank] = new short[count];

    // Read sprite metadata
    for (i = 0; i < count; i++) {
      frameData[bank][i] = readShort(is);
      backgroundLayer[bank][i] = readShort(is);
      collisionLayer[bank][i] = readShort(is);
      frameSizes[bank][i] = readShort(is);
      effectLayer[bank][i] = readShort(is);
      frameIndex[bank][i] = readShort(is);
    }

    closeStream(is);

    // Load sheet PNG image
    images[bank] = loadImage("BS" + index + ".png");

    saveBytes[index] = (byte)bank;

    return bank;
  }

  public int getOriginX(int pointer) {
    // A pointer holds the slot in its upper 16 bits and the frame index in its lower 16 bits.
    int slot = pointer >> 16;
    int index = pointer & 0xFFFF;
    int bank = saveBytes[slot];

    // A slot with no bank is loaded into bank 0, replacing whatever that bank held.
    if (bank < 0) {
      bank = loadSheet(slot, 0);
    }
    return effectLayer[bank][index];
  }

  public int getOriginY(int pointer) {
    int slot = pointer >> 16;
    int index = pointer & 0xFFFF;
    int bank = saveBytes[slot];

    if (bank < 0) {
      bank = loadSheet(slot, 0);
    }
    return frameIndex[bank][index];
  }

  public int getWidth2(int pointer) {
    int slot = pointer >> 16;
    int index = pointer & 0xFFFF;
    int bank = saveBytes[slot];

    if (bank < 0) {
      bank = loadSheet(slot, 0);
    }
    return collisionLayer[bank][index] & 0x7FFF;
  }

  public int getHeight2(int pointer) {
    int slot = pointer >> 16;
    int index = pointer & 0xFFFF;
    int bank = saveBytes[slot];

    if (bank < 0) {
      bank = loadSheet(slot, 0);
    }
    return frameSizes[bank][index] & 0x7FFF;
  }

  public void setClipRect(int x, int y, int width, int height) {
    clipX = x;
    clipY = y;
    clipWidth = width;
    clipHeight = height;
  }

  public void drawScaled(int x, int y, int pointer,
                            Graphics realG, Graphics realG2,
                            int spriteDrawY, int spriteDrawX,
                            int spriteCropRight, int spriteCropBottom) {
    int slot = pointer >> 16;
    int index = pointer & 0xFFFF;
    int bank = saveBytes[slot];

    if (bank < 0) {
      bank = loadSheet(slot, 0);
    }

    if (spriteDrawY < 0) {
      spriteDrawY = 0;
    }
    if (spriteDrawX < 0) {
      spriteDrawX = 0;
    }

    short savedWidth = collisionLayer[bank][index];
    short savedHeight = frameSizes[bank][index];

    // The sheet offsets and size fields are changed in place just for this one draw and put back
    // afterwards. The top bit of each size is kept. For example, width 40 with spriteDrawY 10 and
    // spriteCropRight 20 starts the source 10 pixels in and draws 20 wide.
    frameData[bank][index] += spriteDrawY;
    backgroundLayer[bank][index] += spriteDrawX;
    collisionLayer[bank][index] = (short)((collisionLayer[bank][index] & 0x8000) |
        ((collisionLayer[bank][index] & 0x7FFF) - spriteDrawY));
    frameSizes[bank][index] = (short)((frameSizes[bank][index] & 0x8000) |
        ((frameSizes[bank][index] & 0x7FFF) - spriteDrawX));
    if ((collisionLayer[bank][index] & 0x7FFF) > spriteCropRight) {
      collisionLayer[bank][index] = (short)((collisionLayer[bank][index] & 0x8000) |
        spriteCropRight);
    }
    if ((frameSizes[bank][index] & 0x7FFF) > spriteCropBottom) {
      frameSizes[bank][index] = (short)((frameSizes[bank][index] & 0x8000) |
        spriteCropBottom);
    }
    drawSprite(x, y, pointer, realG, realG2);
    frameData[bank][index] -= spriteDrawY;
    backgroundLayer[bank][index] -= spriteDrawX;
    // Sizes are restored from the saved copies because the crop cannot be undone by arithmetic.
    collisionLayer[bank][index] = savedWidth;
    frameSizes[bank][index] = savedHeight;
  }

  public void drawSprite(int x, int y, int pointer,
                            Graphics realG, Graphics realG2) {
    int slot = pointer >> 16;
    int index = pointer & 0xFFFF;
    int bank = saveBytes[slot];

    if (bank < 0) {
      bank = loadSheet(slot, 0);
    }

    int spriteX = x - effectLayer[bank][index];
    int spriteY = y - frameIndex[bank][index];

    int visibleX = spriteX;
    int visibleY = spriteY;
    int visibleWidth = collisionLayer[bank][index] & 0x7FFF;
    int visibleHeight = frameSizes[bank][index] & 0x7FFF;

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
      int imageY = spriteY - backgroundLayer[bank][index];
      int imageX = spriteX - frameData[bank][index];
      realG.drawImage(images[bank], imageX, imageY, 0);

      // Restores the caller's clip so later drawing is not limited to this sprite.
      realG.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }
  }

  // --- Menu Engine ---

  public void setLevel(int value) {
    // The text column depends on dirFlag, so every table is reloaded when it changes.
    if (dirFlag != value) {
      clearTextTables();
      dirFlag = (byte)value;
      loadAllText();
    }
  }

  public int getTextTableCount() {
    return 6;
  }

  /**
   * Loads one text slot per call and returns true after the 6th. selectedRow is the progress
   * counter and is reset in showNotify.
   */
  public boolean loadTextStep() {
    if (keyStates[selectedRow] != -1) {
      loadText(selectedRow, keyStates[selectedRow]);
    }
    if (selectedRow == 0) {
      if (keyStates[0] == -2) {
        loadDefaultText();
      }
    }
    selectedRow++;

    return (selectedRow == 6);
  }

  public void clearTextTables() {
    int i;
    int j;

    if (menuLabels == null) {
      return;
    }

    for (i = 0; i < 6; i++) {
      if (menuLabels[i] != null) {
        for (j = 0; j < menuLabels[i].length; j++) {
          menuLabels[i][j] = null;
        }
        menuLabels[i] = null;
      }
    }
    menuLabels = null;
    System.gc();  // returns memory from old text table
  }

  public void loadAllText() {
    int i;

    for (i = 0; i < 6; i++) {
      if (keyStates[i] != -1) {
        loadText(i, keyStates[i]);
      }
    }
    if (keyStates[0] == -2) {
      loadDefaultText();
    }
  }

  public void releaseText(int index) {
    int j;
    byte id = keyStates[index];

    if (id != -1) {
      for (j = 0; j < menuLabels[id].length; j++) {
        menuLabels[id][j] = null;
      }
      menuLabels[id] = null;
      keyStates[index] = -1;
    }
    System.gc();  // returns memory from old text tables
  }

  public int loadDefaultText() {
    loadText(-2, 0);
    return 5;
  }

  public StringBuffer getText(int pointer) {
    int slot = pointer >> 16;
    int bank = keyStates[slot];

    if (bank < 0) {
      bank = loadText(slot, 0);
    }

    return menuLabels[bank][pointer & 0xFFFF];
  }

  public String toText(StringBuffer stringBuffer) {
    return stringBuffer.toString();
  }

  public int acquireText(int index) {
    int i;

    // Already loaded
    if (((keyStates[index])) > 0) {
      return (keyStates[index]);
    }
    // Find free bank
    for (i = 1; i < 6; i++) {
      if (menuLabels == null || menuLabels[i] == null) {
        return loadText(index, i);
      }
    }
    // Find any other bank
    return loadText(index, 0);
  }

  public int loadText(int slot, int bank) {
    short dsize;
    int fileIndex;
    int textCount;
    int i;
    int j;
    int k;
    InputStream is;

    if (menuLabels == null) {
      menuLabels = new StringBuffer[6][];
    }

    // Mappings to this bank are dropped before the table is freed, so getText cannot reach a null
    // row.
    for (i = 0; i < 6; i++) {
      if (keyStates[i] == bank) {
        keyStates[i] = -1;
      }
    }

    if (menuLabels[bank] != null) {
      for (j = 0; j < menuLabels[bank].length; j++) {
        menuLabels[bank][j] = null;
      }
      menuLabels[bank] = null;
      System.gc();  // returns memory from old text table
    }

    dsize = 0;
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
        // Reads entries up to column dirFlag, so the last one read belongs to the current level.
        // dirFlag must stay between 0 and 4, because each row holds 5 entries.
        for (k = 0; k <= dirFlag; k++) {
          fileIndex = readUnsignedByte(is);
          dsize = readShort(is);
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

    skipBytes(is, dsize);

    // Each text is a zero-terminated character sequence
    menuLabels[bank] = new StringBuffer[textCount];
    // Each text is a sequence of bytes ending in zero. Each byte becomes one char.
    for (j = 0; j < textCount; j++) {
      menuLabels[bank][j] = new StringBuffer();
      i = readUnsignedByte(is);
      while (i != 0) {
        menuLabels[bank][j].append((char)i);
        i = readUnsignedByte(is);
      }
    }

    closeStream(is);

    // Default text loaded through slot -2 is not recorded in keyStates.
    if (slot >= 0) {
      keyStates[slot] = (byte)bank;
    }

    return bank;
  }

  public int[] getTableRow(int index) {
    if (stageTable == null) {
      stageTable = new int[29][];
      InputStream is = openResource("D15");
      skipBytes(is, 0x2E24);
      for (int i = 0; i < 29; i++) {
        short size = readShort(is);
        stageTable[i] = new int[size];
        for (int j = 0; j < size; j++) {
          short val = readShort(is);
          // Repacks each value into the sprite pointer layout: the top 6 bits become the slot in
          // bits 16 and up, and the low 10 bits stay as the index. For example, 0x0C05 becomes
          // 0x30005, which is slot 3, index 5.
          stageTable[i][j] = ((val & 0xFC00) << 6) | (val & 0x3FF);
        }
      }
      closeStream(is);
    }
    return stageTable[index];
  }

  public GameCanvas(MACH midlet) {
    this.gameModel = midlet;
  }

  /**
   * Frees sprite sheets and text tables and stops the track. The load flags are cleared so loading
   * starts over when the canvas is shown again.
   */
  public void hideNotify() {
    paused = true;

    clearAll();  // clear any remaining sprite sheets

    flags &= ~0x2;

    stopTrack(true);

    flags &= ~0x1;
    flags &= ~0x4;

    clearTextTables();

    frameCounter = 0;

    hidden = true;
    phase = 0;
    hideCount++;
  }

  /**
   * Resets every loading counter so loadStep and loadTextStep start again from slot 0.
   */
  public void showNotify() {
    flags &= ~0x2;

    scrollSpeed = 0;

    flags &= ~0x1;

    loadedCount = 0;

    flags &= ~0x4;

    selectedRow = 0;

    frameCounter = 0;

    phase = 0;
    paused = false;
  }
}
