package MACH;

import com.samsung.util.AudioClip;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Draws every screen from paint: the loading bar, the title page and the race with its HUD. State
 * carries between paints in public fields.
 */
public class GameCanvas extends Canvas implements Runnable {
    public long startTime2;
    public long lastTime = 0L;
    public static int screenWidth = 128;
    public static int screenHeight = 140;
    public Command exitCommand = null;
    public Command selectCommand = null;
    public StringBuffer infoBuffer = null;
    public int phase = 0;
    public Graphics graphics;
    public Graphics bufferGraphics;
    public int flags = 0;
    public int frameCounter = 0;
    public byte currentTrack;
    public AudioClip[] audioClips;
    public int scoreTable = 0;
    public static StringBuffer[] statusLines;
    public int keySlot;
    public int inputFlags;
    public int keyState2;
    public int[] activeMenu;
    public RandomGenerator altRng;
    public RandomGenerator rng;
    public int viewShift;
    public int cameraPos;
    public int cameraX;
    public int cameraX3;
    public int bonusCount;
    public int skyColor;
    public int floorColor;
    public int bottomY;
    public int currentPage = 1;
    public int previousMode = 0;
    public int lives = 1;
    public int cursorMode;
    public byte editMode = 0;
    public byte difficulty = 0;
    public byte colorScheme = 0;
    public int bulletCount = 0;
    public int[] lookupTable;
    public int currentTile;
    public int alertLevel;
    public int cursorIndex;
    public int[] orderTable;
    public char[][] textData;
    public int[] frameTable;
    public int flags4;
    /**
     * Holds 8 records of 27 ints, one per car; index 18 of a record holds flag bits and index 21
     * the rank.
     */
    public int[] carState;
    public int bankIndex;
    public int colCount;
    public int[] speedTable;
    public int ghostState;
    public int bossHealth = 54;
    public int floorTop;
    public int cameraX2;
    public byte[] waveTable;
    public int baseX;
    public int barY;
    public int[] laneCounts;
    public int boardOffset;
    public int currentSegment;
    public int currentColumn;
    public int anchorY;
    public int arrowIndex;
    public int[] laneX;
    public int[] laneY;
    public int animFrame2;
    public int deadline;
    public int lapOffset;
    public int clearFlag = 0;
    public int jumpHeight;
    public int exitRequest;
    public int hoverIndex = -1;
    public StringBuffer[] dotLabels = {new StringBuffer(""), new StringBuffer("."), new StringBuffer(".."),
            new StringBuffer("...")};
    public int[] altMenuTable;
    public boolean hidden = false;

    public void paint(Graphics g) {
        this.graphics = g;
        this.bufferGraphics = g;
        this.graphics.setClip(0, 0, screenWidth, screenHeight);
        // Any flags value other than 7 shows the loading bar. It grows one step per paint toward
        // the sum of the slot, text and track counts.
        if (this.flags != 7) {
            if (this.phase == 0) {
                this.setLabels(null, null);
                this.graphics.setColor(-1);
                this.graphics.fillRect(0, 0, screenWidth, screenHeight);
            }
            int total = this.getSlotCount() + this.getTextTableCount() + this.getTrackCount();
            ++this.frameCounter;
            this.drawProgressBar(0, screenHeight - 11, screenWidth, 11, this.frameCounter, total, 0, 0, this.graphics);
        } else {
            if (hidden) {
                this.setLabels(null, null);
                this.graphics.setColor(-1);
                this.graphics.fillRect(0, 0, screenWidth, screenHeight);
                this.releaseResources();
                this.phase = 0;
            }
            // A page change frees resources and resets phase, so the new page runs its phase 0
            // setup on this same paint.
            if (previousMode != currentPage) {
                this.releaseResources();
                previousMode = currentPage;
                this.phase = 0;
            }
            if (currentPage != 0) {
                this.advanceKeySlot();
                this.updateAndDraw();
            } else {
                // startTime2 is set per screen: 33 here, 100 during the race and 0 under an exit
                // request.
                this.startTime2 = 33L;
                if (clearFlag == 0) {
                    this.advanceKeySlot();
                    if (hidden || phase == 0) {
                        this.setLabels(new StringBuffer(" "), new StringBuffer(" "));
                        this.graphics.setColor(2427917);
                        this.graphics.fillRect(0, 0, screenWidth, screenHeight);
                        this.graphics.setColor(8021367);
                        // For the default height the band top is (140 >> 2) - 17 - 4 + 14 + 1 =
                        // 29. The white lines sit at 28 and 88 around the 59-pixel band.
                        this.graphics.fillRect(0, (screenHeight >> 2) - 17 - 4 + 14 + 0 + 1, screenWidth, 59);
                        this.graphics.setColor(16777215);
                        this.graphics.drawLine(0, (screenHeight >> 2) - 17 - 4 + 14 + 0, screenWidth, (screenHeight >> 2) - 17 - 4 + 14 + 0);
                        // pick a random portrait that differs from the current one
                        int portrait;
                        // The 0..7 draw repeats until it differs from currentTile. It still runs
                        // when clear flag 0x2 in flags4 discards it below, so later rng.next()
                        // calls, such as the text pick, get the same values either way. If
                        // currentTile is outside 0..7, one draw ends the loop.
                        for (portrait = (rng.next() & 0x7); portrait == currentTile; portrait = (rng.next() & 0x7)) {}
                        if ((flags4 & 0x2) == 0x0) {
                            portrait = currentTile;
                        }
                        this.drawSprite(14, (screenHeight >> 2) - 17 - 4 + 0, 458768, this.graphics, this.bufferGraphics);
                        this.drawSprite(14, (screenHeight >> 2) - 17 - 4 + 0, 458770, this.graphics, this.bufferGraphics);
                        this.drawSprite(42, (screenHeight >> 2) - 17 - 4 + 0, 458769, this.graphics, this.bufferGraphics);
                        this.drawSprite(14, (screenHeight >> 2) - 17 - 4 + 0, 458760 + portrait, this.graphics, this.bufferGraphics);
                        int textBase = 262144;
                        int textMask = 9;
                        if ((flags4 & 0x2) == 0x0) {
                            textBase += 10;
                            textMask = 5;
                        }
                        // The mask keeps only its set bits, so mask 9 picks offset 0, 1, 8 or 9
                        // from textBase and mask 5 picks 0, 1, 4 or 5.
                        this.drawWrappedText(this.getText(textBase + (rng.next() & textMask)), this.graphics, screenWidth >> 1, (screenHeight >> 2) + 17 - 0, 65, 0, 0, 0, 15, screenWidth - 8, 0, 15656940, 1, 0, 0);
                        this.graphics.drawLine(0, (screenHeight >> 2) - 17 - 4 + 14 + 0 + 60, screenWidth, (screenHeight >> 2) - 17 - 4 + 14 + 0 + 60);
                    }
                    // Once advanceLoad reports 9 or more, the prompt replaces the progress bar.
                    // While hidden, the progress branch is shown instead.
                    if (!hidden && this.advanceLoad(cursorIndex, currentTile, alertLevel) >= 9) {
                        if (this.advanceLoad(cursorIndex, currentTile, alertLevel) >= 9) {
                            this.graphics.setColor(2427917);
                            this.graphics.fillRect(0, (screenHeight >> 2) - 17 - 4 + 14 + 0 + 60 + 1, screenWidth, screenHeight - ((screenHeight >> 2) - 17 - 4 + 14 + 0 + 60 + 1));
                            this.drawWrappedText(this.getText(7), this.graphics, screenWidth >> 1, screenHeight - 15 - 4 + 0 - 15, 65, 0, 0, 0, 15, screenWidth - 8, 0, 15656940, 1, 0, 0);
                            // Any nonzero key state on the prompt moves to clearFlag 1, switches
                            // menu and labels, frees resources and restarts audio.
                            if (this.keyState2 != 0 || (this.keyState2 & 0x10) != 0x0 || (this.keyState2 & 0x80) != 0x0) {
                                this.releaseText(4);
                                clearFlag = 1;
                                activeMenu = laneY;
                                this.setLabels(null, this.getText(0));
                                this.releaseResources();
                                this.stopTrack(false);
                                this.playTrack(-1);
                                hoverIndex = -1;
                            }
                        }
                    } else {
                        if (cursorMode != 18) {
                            this.drawProgressBar(0, screenHeight - 11, screenWidth, 11, this.arrowIndex, 8, 0, 5395285, this.graphics);
                        }
                        this.graphics.setColor(2427917);
                        this.graphics.fillRect(0, (screenHeight >> 2) - 17 - 4 + 14 + 0 + 60 + 1, screenWidth, screenHeight - 11 - ((screenHeight >> 2) - 17 - 4 + 14 + 0 + 60 + 1));
                        // phase % 4 cycles the labels "", ".", "..", "..." one per paint, so phase
                        // 6 picks "..".
                        GameCanvas.statusLines[0] = this.dotLabels[this.phase % this.dotLabels.length];
                        this.drawWrappedText(this.getText(22), this.graphics, screenWidth >> 1, screenHeight - 15 - 4 + 0 - 15, 65, 0, 0, 0, 15, screenWidth - 8, 0, 15656940, 1, 0, 0);
                    }
                } else {
                    if (this.phase == 0 && (carState[18] & 0x20000) == 0x0) {
                        this.setLabels(null, this.getText(0));
                    }
                    this.latchKeys();
                    // Bit 0x100 of carState[18] gives one plain white frame and is then cleared,
                    // so the race draws again from the next paint.
                    if ((carState[18] & 0x100) == 0x0) {
                        if (this.phase == 0) {
                            activeMenu = laneY;
                            this.graphics.setClip(0, 0, screenWidth, screenHeight);
                            this.drawBackground(0, 0, screenWidth, screenHeight);
                        }
                        // hidden alone switches to page 18. Input bit 0x80 does so only before bit
                        // 0x20000 is set.
                        if (hidden || (this.inputFlags & 0x80) != 0x0 && (carState[18] & 0x20000) == 0x0) {
                            activeMenu = altMenuTable;
                            currentPage = 18;
                            lives = 18;
                        }
                        this.startTime2 = 100L;
                        ++this.animFrame2;
                        // The background scrolls only while carState[2] stays within
                        // ghostState*128 + 5120 of zero, which is 5632 for ghostState 4.
                        if (carState[2] < (ghostState << 7) + 5120 && carState[2] > -((ghostState << 7) + 5120)) {
                            cameraX3 -= carState[6];
                        }
                        this.floorTop = screenHeight + 1;
                        cameraX2 = 106;
                        int depth = 95;
                        // With the field defaults, 140 - 95*54/111 = 140 - 46 = 94, so floorTop
                        // becomes 94, bonusCount 99 and the sky fill 49 pixels tall. A negative
                        // horizon leaves floorTop at screenHeight + 1.
                        int horizon = screenHeight - depth * bossHealth / (depth + 16);
                        if (horizon >= 0 && this.floorTop > horizon) {
                            this.floorTop = horizon;
                        }
                        bonusCount = horizon + 5;
                        this.graphics.setColor(skyColor);
                        this.graphics.fillRect(0, 0, screenWidth, bonusCount >> 1);
                        // Java % keeps the sign of cameraX3 >> 8, so the offset lies in -127..127.
                        // The four copies 128 apart then cover the 128-pixel width in either
                        // scroll direction. For example, cameraX3 -5120 gives -20 and copies at
                        // -148, -20, 108 and 236.
                        this.drawSprite(-128 + (cameraX3 >> 8) % 128, bonusCount, 196608 + lapOffset, this.graphics, this.bufferGraphics);
                        this.drawSprite((cameraX3 >> 8) % 128, bonusCount, 196608 + lapOffset, this.graphics, this.bufferGraphics);
                        this.drawSprite(128 + (cameraX3 >> 8) % 128, bonusCount, 196608 + lapOffset, this.graphics, this.bufferGraphics);
                        this.drawSprite(256 + (cameraX3 >> 8) % 128, bonusCount, 196608 + lapOffset, this.graphics, this.bufferGraphics);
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
                        // of carState[6] to three steps right. With ghostState 3 the step is 256
                        // and the first column is carState[6] - 1024.
                        int pointX = carState[6] - 4 * ((ghostState << 8) / 3);
                        int pointStep = (ghostState << 8) / 3;
                        this.graphics.setColor(bottomY);
                        for (int row = 0; row < 4; ++row) {
                            for (int column = 0; column < 8; ++column) {
                                // Adding 131072 before % keeps the lap position in 0..131071 for
                                // inputs down to -131072. A row still behind carState[5] advances
                                // 24576 per column, up to 8 times a frame, and is drawn only once
                                // it is no longer behind.
                                this.projectPoint(pointX + column * pointStep, 0, (laneCounts[0 + 1 * row] + 131072) % 131072, false);
                                if (laneCounts[0 + 1 * row] < carState[5]) {
                                    laneCounts[0 + 1 * row] += 24576;
                                } else {
                                    this.graphics.fillRect(this.baseX, this.barY, 1, 1);
                                }
                            }
                        }
                        this.updateDrawOrder();
                        // While animFrame2 is below 10, input bit 0x4 during frames -1..1 sets
                        // bits 0x4400, carState[10] to 50 and carState[9] to 1216. Every other
                        // such frame sets bit 0x400.
                        if (this.animFrame2 < 10) {
                            if (-1 <= this.animFrame2 && this.animFrame2 <= 1) {
                                if ((this.inputFlags & 0x4) != 0x0) {
                                    carState[18] |= 0x4400;
                                    carState[10] = 50;
                                    carState[9] = 1216;
                                }
                            } else {
                                carState[18] |= 0x400;
                            }
                            // The countdown offset is 0 up to -11, 1 from -10 to -6 and 2 from -5
                            // to -2. Nothing is drawn from -1 on.
                            int countdown = 0;
                            if (this.animFrame2 <= -11) {
                                countdown = 0;
                            } else if (this.animFrame2 <= -6) {
                                countdown = 1;
                            } else if (this.animFrame2 < -1) {
                                countdown = 2;
                            }
                            if (this.animFrame2 < -1) {
                                this.drawSprite(screenWidth - 28 >> 1, screenHeight - 24 >> 1, 458768, this.graphics, this.bufferGraphics);
                                this.drawSprite(screenWidth - 28 >> 1, screenHeight - 24 >> 1, 458770, this.graphics, this.bufferGraphics);
                                this.drawSprite((screenWidth - 28 >> 1) + 28, screenHeight - 24 >> 1, 458769, this.graphics, this.bufferGraphics);
                                this.drawSprite(screenWidth - 28 >> 1, screenHeight - 24 >> 1, 262160 + countdown, this.graphics, this.bufferGraphics);
                            }
                        }
                        if (this.animFrame2 >= 0) {
                            this.updateCar(0);
                            if ((flags4 & 0x2) != 0x0 && (carState[18] & 0x20000) == 0x0) {
                                // Each car is a 27-int record in carState, car 0 first and cars
                                // 1..7 after it, so this is the base of car currentSegment + 1.
                                int carBase = (currentSegment + 1) * 27;
                                if ((carState[carBase + 18] & 0x1000) != 0x0) {
                                    carState[carBase + 6] = 2432 * this.readWaveSample(24) >> 16;
                                    if (carState[carBase + 2] < 0) {
                                        carState[carBase + 6] = 2432 * this.readWaveSample(488) >> 16;
                                    }
                                } else {
                                    if (currentColumn != currentSegment) {
                                        this.updateCar(currentColumn + 1);
                                    } else if (anchorY != currentSegment + 1) {
                                        int anchorBase = anchorY * 27;
                                        if ((carState[anchorBase + 18] & 0x6) != 0x0) {
                                            this.updateCar(anchorY);
                                        }
                                    }
                                    this.updateCar(currentSegment + 1);
                                    // 8 - carState[21] < 8 holds only for a player rank above 0.
                                    // The car at index 8 - rank is updated unless it is the car
                                    // updated just above.
                                    if ((flags4 & 0x40) != 0x0 && 8 - carState[21] < 8 && currentSegment + 1 != 8 - carState[21]) {
                                        this.updateCar(8 - carState[21]);
                                    }
                                }
                            }
                        } else {
                            // waveTable holds bytes, so the sample is -128..127. 608*(w*655) >> 16
                            // comes to about 6.08*w, e.g. 607 for 100.
                            carState[8] = 608 * (this.waveTable[128] * 655) >> 16;
                            carState[5] += carState[8];
                            carState[4] = (carState[5] + 131072) % 131072;
                        }
                        // A lower carState[21] ranks further ahead. When the player and a car with
                        // bit 0x8000 are ordered one way by carState[5] but the other way by rank,
                        // their ranks swap.
                        if ((carState[18] & 0x20000) == 0x0) {
                            for (int car = 1; car < 8; ++car) {
                                if ((carState[car * 27 + 18] & 0x8000) != 0x0) {
                                    int playerRank = carState[21];
                                    int otherRank = carState[car * 27 + 21];
                                    int otherPosition = carState[car * 27 + 5];
                                    if ((carState[5] > otherPosition && playerRank > otherRank) || (carState[5] < otherPosition && playerRank < otherRank)) {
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
                        this.drawSprite(hudX, 10, 458760 + currentTile, this.graphics, this.bufferGraphics);
                        if ((flags4 & 0x40) != 0x0 && (phase & 0x4) == 0x4 && (carState[18] & 0x20000) == 0x0) {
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
                            this.drawScaled(hudX + offset, 17, 262148, this.graphics, this.bufferGraphics, 0, 0, width, 10);
                        }
                        int boxX = 0 + (screenWidth - 100 >> 1) + 14 - 12;
                        int boxY = 32;
                        this.drawSprite(boxX, boxY, 262154, this.graphics, this.bufferGraphics);
                        if ((flags4 & 0x2) != 0x0) {
                            // 458771 + n draws digit n, as its /10 and %10 uses show. The rank is
                            // shown 1-based as a single digit.
                            this.drawSprite(boxX + 3, boxY + 1, 458771 + carState[21] + 1, this.graphics, this.bufferGraphics);
                            this.drawSprite(boxX + 3 + 6, boxY + 1, 458782, this.graphics, this.bufferGraphics);
                            this.drawSprite(boxX + 3 + 12, boxY + 1, 458779, this.graphics, this.bufferGraphics);
                        }
                        boxX += 72;
                        this.drawSprite(boxX, boxY, 262154, this.graphics, this.bufferGraphics);
                        if ((flags4 & 0x10) != 0x0) {
                            // Two digits are drawn, so colCount and bankIndex show correctly only
                            // below 100.
                            this.drawSprite(boxX + 3 + 3, boxY + 1, 458771 + colCount / 10, this.graphics, this.bufferGraphics);
                            this.drawSprite(boxX + 3 + 3 + 6, boxY + 1, 458771 + colCount % 10, this.graphics, this.bufferGraphics);
                        }
                        if ((flags4 & 0x10) != 0x0) {
                            carState[19] = 5;
                        }
                        // Counts above 4 collapse to 1 here. The second digit below then shows
                        // carState[19] - 4 instead of 1.
                        int itemCount = ((carState[19] > 4) ? 1 : carState[19]);
                        if ((flags4 & 0xC) != 0x0) {
                            if ((flags4 & 0x8) != 0x0) {
                                this.drawSprite(0 + (screenWidth - 100 >> 1) + 28 + 44, 10, 458788, this.graphics, this.bufferGraphics);
                            } else {
                                this.drawSprite(0 + (screenWidth - 100 >> 1) + 28 + 44, 10, 458787, this.graphics, this.bufferGraphics);
                            }
                            this.drawSprite(boxX + 6, boxY + 2, 458771 + bankIndex / 10, this.graphics, this.bufferGraphics);
                            this.drawSprite(boxX + 6 + 6, boxY + 2, 458771 + bankIndex % 10, this.graphics, this.bufferGraphics);
                        } else if ((flags4 & 0x10) != 0x0) {
                            this.drawSprite(0 + (screenWidth - 100 >> 1) + 28 + 44 + 14, 22, 524297, this.graphics, this.bufferGraphics);
                        } else if ((carState[18] & 0x20000) == 0x0 && itemCount != 0) {
                            this.drawSprite(0 + (screenWidth - 100 >> 1) + 28 + 44, 10, 262144 + itemCount - 1, this.graphics, this.bufferGraphics);
                            this.drawSprite(boxX + 6, boxY + 2, 458771, this.graphics, this.bufferGraphics);
                            if (carState[19] > 4) {
                                this.drawSprite(boxX + 6 + 6, boxY + 2, 458771 + (carState[19] - 4), this.graphics, this.bufferGraphics);
                            } else {
                                this.drawSprite(boxX + 6 + 6, boxY + 2, 458772, this.graphics, this.bufferGraphics);
                            }
                        } else {
                            this.drawSprite(0 + (screenWidth - 100 >> 1) + 28 + 44, 10, 262155, this.graphics, this.bufferGraphics);
                        }
                        int gaugeY = 29;
                        int gaugeX = 50 + ((screenWidth - 100 >> 1) - 22);
                        this.drawSprite(gaugeX, gaugeY, 262152, this.graphics, this.bufferGraphics);
                        // A carState[9] of 2432 fills the 46-pixel bar; 1216 fills 23.
                        int fuelWidth = 46 * carState[9] / 2432;
                        if ((carState[18] & 0x1000) == 0x0) {
                            this.drawScaled(gaugeX, gaugeY, 262153, this.graphics, this.bufferGraphics, 0, 0, fuelWidth, 5);
                        }
                        int markerY = gaugeY;
                        if ((flags4 & 0x4) != 0x0) {
                            markerY += 8;
                        }
                        if ((carState[18] & 0x20000) != 0x0) {
                            markerY = gaugeY;
                        }
                        gaugeX += 2;
                        // While cameraX is in 0..boardOffset-1 the marker runs 0..30, and it is
                        // pinned to 31 once bit 0x20000 is set. boardOffset must not be zero here
                        // or in the wrap below.
                        int progress = cameraX * 31 / boardOffset;
                        if ((carState[18] & 0x20000) != 0x0) {
                            progress = 31;
                        }
                        this.drawSprite(gaugeX, markerY + 7, 262163, this.graphics, this.bufferGraphics);
                        if (carState[24] >= 0) {
                            this.drawSprite(gaugeX + progress, markerY + 7, 262164, this.graphics, this.bufferGraphics);
                        }
                        int speedX = 50 + ((screenWidth - 100 >> 1) - 10);
                        this.drawSprite(speedX, gaugeY, 262149, this.graphics, this.bufferGraphics);
                        // A speed equal to speedTable[carState[0]] fills 13 pixels, so that entry
                        // must not be zero.
                        int speedHeight = carState[24] * 13 / speedTable[carState[0]];
                        if (carState[24] >= 0) {
                            this.drawScaled(speedX, gaugeY, 262150, this.graphics, this.bufferGraphics, 0, 0, 14, speedHeight);
                        }
                        // Blinks, drawing only on even animFrame2 values.
                        if ((carState[18] & 0x240) != 0x0 && (this.animFrame2 & 0x1) == 0x0 && carState[11] <= 0) {
                            this.drawSprite(speedX, gaugeY, 262151, this.graphics, this.bufferGraphics);
                        }
                        int timeX = 50 + ((screenWidth - 100 >> 1) - 27);
                        int timeY = 34;
                        if ((carState[18] & 0x20000) != 0x0) {
                            timeY = screenHeight >> 1;
                            timeX = 0 + (screenWidth - 100 >> 1) + 28 - 3;
                        }
                        if ((flags4 & 0x4) == 0x0 && ((flags4 & 0x2) == 0x0 || (carState[18] & 0x20000) == 0x0)) {
                            if ((flags4 & 0x18) != 0x0 && (carState[18] & 0x20000) != 0x0 && (flags4 & 0x20) == 0x0) {
                                if ((flags4 & 0x8) != 0x0) {
                                    this.drawSprite(0 + (screenWidth - 100 >> 1), screenHeight >> 1, 458768, this.graphics, this.bufferGraphics);
                                    this.drawSprite(0 + (screenWidth - 100 >> 1), screenHeight >> 1, 458770, this.graphics, this.bufferGraphics);
                                    this.graphics.setColor(255);
                                    this.drawSprite(0 + (screenWidth - 100 >> 1), screenHeight >> 1, 458788, this.graphics, this.bufferGraphics);
                                    this.drawSprite(0 + (screenWidth - 100 >> 1) + 28 - 3, (screenHeight >> 1) + 12 - 5, 458786, this.graphics, this.bufferGraphics);
                                    this.drawSprite(0 + (screenWidth - 100 >> 1) + 28 - 3 + 3 + 6 + 3, (screenHeight >> 1) + 12 - 5 + 1, 458771 + bankIndex / 10, this.graphics, this.bufferGraphics);
                                    this.drawSprite(0 + (screenWidth - 100 >> 1) + 28 - 3 + 3 + 6 + 3 + 6, (screenHeight >> 1) + 12 - 5 + 1, 458771 + bankIndex % 10, this.graphics, this.bufferGraphics);
                                    this.drawSprite(0 + (screenWidth - 100 >> 1) + 28 - 3 + 3 + 6 + 3 + 12, (screenHeight >> 1) + 12 - 5 + 1, 458782, this.graphics, this.bufferGraphics);
                                    this.drawSprite(0 + (screenWidth - 100 >> 1) + 28 - 3 + 3 + 6 + 3 + 18, (screenHeight >> 1) + 12 - 5 + 1, 458771 + laneX[cursorIndex << 1] / 10, this.graphics, this.bufferGraphics);
                                    this.drawSprite(0 + (screenWidth - 100 >> 1) + 28 - 3 + 3 + 6 + 3 + 24, (screenHeight >> 1) + 12 - 5 + 1, 458771 + laneX[cursorIndex << 1] % 10, this.graphics, this.bufferGraphics);
                                } else if ((flags4 & 0x10) != 0x0) {
                                    this.drawSprite(0 + (screenWidth - 100 >> 1), screenHeight >> 1, 458768, this.graphics, this.bufferGraphics);
                                    this.drawSprite(0 + (screenWidth - 100 >> 1), screenHeight >> 1, 458770, this.graphics, this.bufferGraphics);
                                    this.drawSprite(0 + (screenWidth - 100 >> 1) + 14, (screenHeight >> 1) + 12, 524297, this.graphics, this.bufferGraphics);
                                    this.drawSprite(0 + (screenWidth - 100 >> 1) + 28 - 3, (screenHeight >> 1) + 12 - 5, 458786, this.graphics, this.bufferGraphics);
                                    this.drawSprite(0 + (screenWidth - 100 >> 1) + 28 - 3 + 3 + 6 + 3, (screenHeight >> 1) + 12 - 5 + 1, 458771 + colCount / 10, this.graphics, this.bufferGraphics);
                                    this.drawSprite(0 + (screenWidth - 100 >> 1) + 28 - 3 + 3 + 6 + 3 + 6, (screenHeight >> 1) + 12 - 5 + 1, 458771 + colCount % 10, this.graphics, this.bufferGraphics);
                                    this.drawSprite(0 + (screenWidth - 100 >> 1) + 28 - 3 + 3 + 6 + 3 + 12, (screenHeight >> 1) + 12 - 5 + 1, 458782, this.graphics, this.bufferGraphics);
                                    this.drawSprite(0 + (screenWidth - 100 >> 1) + 28 - 3 + 3 + 6 + 3 + 18, (screenHeight >> 1) + 12 - 5 + 1, 458771 + laneX[cursorIndex << 1] / 10, this.graphics, this.bufferGraphics);
                                    this.drawSprite(0 + (screenWidth - 100 >> 1) + 28 - 3 + 3 + 6 + 3 + 24, (screenHeight >> 1) + 12 - 5 + 1, 458771 + laneX[cursorIndex << 1] % 10, this.graphics, this.bufferGraphics);
                                }
                            }
                        } else if ((carState[18] & 0x20000) == 0x0 || (flags4 & 0x20) == 0x0) {
                            if ((carState[18] & 0x20000) != 0x0) {
                                this.drawSprite(0 + (screenWidth - 100 >> 1), timeY - 12 + 5, 458768, this.graphics, this.bufferGraphics);
                                this.drawSprite(0 + (screenWidth - 100 >> 1), timeY - 12 + 5, 458770, this.graphics, this.bufferGraphics);
                                this.drawSprite(0 + (screenWidth - 100 >> 1), timeY - 12 + 5, 262156, this.graphics, this.bufferGraphics);
                            }
                            this.drawSprite(timeX, timeY, 458786, this.graphics, this.bufferGraphics);
                            if (this.animFrame2 > 0) {
                                timeX += 51;
                                ++timeY;
                                // After the finish, the time shown is frameTable[rank*3 + 1]
                                // instead of the running frame count.
                                int time = this.animFrame2;
                                if ((carState[18] & 0x20000) != 0x0) {
                                    time = frameTable[carState[21] * 3 + 1];
                                }
                                this.drawTime(time, timeX, timeY);
                            }
                        }
                        this.drawHudOverlay();
                        viewShift = carState[2] >> 1;
                        // The follow target sits 768 behind carState[5], wrapped into one board
                        // length. A delta below -29184 means the camera has crossed the wrap
                        // point, and adding boardOffset unwraps it.
                        int delta = (carState[5] - 768 + boardOffset) % boardOffset - cameraX;
                        if (delta < -29184) {
                            delta += boardOffset;
                        }
                        // Forward catch-up beyond 2304 moves only 2304 plus a quarter of the
                        // excess, so delta 6304 moves 3304. Backward deltas are applied whole.
                        if (delta > 2304) {
                            cameraX += 2304 + (delta - 2304 >> 2);
                        } else {
                            cameraX += delta;
                        }
                        cameraX = (cameraX + boardOffset) % boardOffset;
                        cameraPos = cameraX % 131072;
                        if ((carState[18] & 0x20000) == 0x0) {
                            // cameraPos >> 16 is the half of a 131072 lap the camera is in. The
                            // other half is passed, with a position 65536 ahead.
                            this.advancePath(((cameraPos >> 16) + 1) % 2, (cameraX + 65536) % boardOffset);
                        }
                        // These checks run in order. clearFlag 1 steps to 2 and clears the labels.
                        // clearFlag 2 steps to 3 once animFrame2 is more than 20 past deadline.
                        // Input bit 0x10, or 50 frames past deadline, ends the race at any
                        // clearFlag except 1.
                        if ((carState[18] & 0x20000) != 0x0 && clearFlag == 1) {
                            ++clearFlag;
                            this.setLabels(null, null);
                        } else if ((carState[18] & 0x20000) != 0x0 && animFrame2 - 20 > deadline && clearFlag == 2) {
                            ++clearFlag;
                        } else if ((carState[18] & 0x20000) != 0x0 && (inputFlags & 0x10) != 0x0 || ((carState[18] & 0x20000) != 0x0 && animFrame2 - 50 > deadline)) {
                            this.endRace();
                            activeMenu = altMenuTable;
                            bulletCount = 25;
                            currentPage = 27;
                            lives = 27;
                        }
                    } else {
                        this.graphics.setColor(16777215);
                        this.graphics.fillRect(0, 0, screenWidth, screenHeight);
                        carState[18] &= ~0x100;
                    }
                }
                // Frames -15 and -14 end with a solid fill over everything drawn this paint.
                if (this.animFrame2 == -15 || this.animFrame2 == -14) {
                    this.graphics.setColor(2427917);
                    this.graphics.fillRect(0, 0, screenWidth, screenHeight);
                }
            }
            // Any nonzero exitRequest replaces the whole frame with the waiting screen, even after
            // the race has drawn.
            if (!hidden && exitRequest == 1) {
                jumpHeight = 1;
            }
            if (exitRequest != 0) {
                this.setLabels(null, null);
                this.graphics.setClip(0, 0, screenWidth, screenHeight);
                this.graphics.setColor(2427917);
                this.graphics.fillRect(0, 0, screenWidth, screenHeight);
                GameCanvas.statusLines[0] = this.dotLabels[this.phase % this.dotLabels.length];
                this.drawWrappedText(this.getText(22), this.graphics, screenWidth >> 1, screenHeight - 15 - 4, 65, 0, 0, 0, 15, screenWidth - 8, 0, 15656940, 1, 0, 0);
                this.startTime2 = 0L;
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
