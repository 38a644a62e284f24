package MACH;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Main game canvas.
 */
public class GameCanvas extends Canvas implements Runnable {

	public long startTime2;
	public boolean paused = false;
	public long startTime = 0L;
	
	// Screen width and screen height
	public static int screenWidth = 128;
	public static int screenHeight = 140;
	
	public Command exitCommand = null;
	
	// Graphics objects for buffered graphics
	public Graphics graphics;
	public Graphics bufferGraphics;
	
	public int frameCounter = 0;
	
	public byte audioState;
	public byte[] byteData;

	public RandomSource rng;
	public RandomSource effectRng;
	
	public int cameraPos;
	public int cameraX;
	
	public byte colorScheme = 0;
	
	public int pathCount;
	public int activeSlot;
	public int flags4;

	/**
	 * Flat array of 27-int records; record k starts at k * 27. Record 0 is the player, records 1
	 * to 7 are indexed by column or segment plus one, and records 8 to 15 (offset 0xd8 up) are
	 * projectiles. Field 5 is the track position, wrapped to boardOffset, and -1 marks a free
	 * projectile record. Field 4 is that position folded into 0..0x1ffff.
	 */
	public int[] mapState;
	
	public int columnCount;
	public int ghostState;
	
	public byte[] sceneryX;

	public int baseX;
	public int baseY;
	
	public int barY;
	public int elapsedTicks;
	public int boardOffset;
	
	public int[] effectIds;
	public int[] segmentLengths;
	
	public int currentSegment;
	public int currentColumn;
	
	public int anchorX;
	public int anchorY;
	public int cellSize;
	
	public int[] aiParams;
	public int animFrame2;
	public int[] brickX;
	public int[] brickY;
	public int[] road;
	public int[] activeList;
	public int activeCount;
	public int[] objectIndices;
	public int ballSpeed;
	public int lastPosition;
	public int prevCellSize;
	public boolean bonusSpawned;
	public boolean isReady;
	public boolean skipMirror;

	public void advancePath(int position, int scrollPos) {
		boolean bonusPlaced = false, mirrored = false, readyPlaced = false;
		if (position != lastPosition) {
			int x = scrollPos & ~0xffff;
			int y;
			
			if ((flags4 & 2) != 0) {
				currentSegment = anchorX % 7;
				if (prevCellSize == segmentLengths[currentColumn] - 1) {
					int y1 = mapState[21];
					int y2 = mapState[(currentSegment + 1) * 27 + 21];
					// Gap to the rival in units of 256 position steps. Forcing 16 always takes the
					// advance branch; 33 lets the y1 >= y2 test decide.
					int gap = mapState[(currentSegment + 1) * 27 + 5] - mapState[5] >> 8;
					if (cameraX + 65536 > boardOffset) {
						gap = 33;
					}
					if (mapState[0] > 5 && activeSlot == 11) {
						gap = 16;
					}
					if (activeSlot == 5 || activeSlot == 7) {
						gap = 16;
					}
					
					if (y1 >= y2 && (flags4 & 2) != 0 && gap >= 32) {
						if (y1 > y2 && cameraX + 65536 <= boardOffset) {
							currentColumn--;
							if (currentColumn < 0) {
								currentColumn = 0;
							} else {
								anchorX--;
								int base = 27 * (currentColumn + 1);
								// Bit 0x1000 in the earlier column's record cancels the step back.
								if ((mapState[base + 18] & 0x00001000) == 0) {
									int other = (currentSegment + 1) * 27;
									anchorY = currentSegment + 1;
									mapState[other + 18] |= 2;
									// Bit 0x80 makes the next call place the rival 0x300 behind
									// the player.
									flags4 |= 0x00000080;
								} else {
									currentColumn++;
									anchorX++;
								}
							}
						}
					} else {
						anchorX = currentColumn + 1;
						currentColumn = anchorX % 7;
						int base = 27 * (currentColumn + 1);
						mapState[base + 5] = x;
						mapState[base + 4] = (x + 0x00020000) % 0x00020000;
						int other = (currentSegment + 1) * 27;
						anchorY = currentSegment + 1;
						mapState[other + 18] |= 4;
					}
					
					cellSize = 0;
					
				} else if ((flags4 & 0x00000080) != 0) {
					flags4 &= ~0x00000080;
					mapState[(currentSegment + 1) * 0x0000001b +    5] = mapState[5] - 0x00000300;
					mapState[(currentSegment + 1) * 0x0000001b +    4] = (mapState[(currentSegment + 1) * 0x0000001b +    5] + 0x00020000) % 0x00020000;
					mapState[(currentSegment + 1) * 0x0000001b +    9] = 0x00000266;
					// 655 / 65536 is about 1/100, so sceneryX[128] scales 0x266 as a percent: 50
					// gives 614 * 32750 >> 16 = 306.
					mapState[(currentSegment + 1) * 0x0000001b +    8] = 0x00000266 * (sceneryX[128] * 655) >> 16;
				}
				int z = 0;
				for (int i = 0; i <= currentColumn - 1; i++) {
					z += segmentLengths[i];
				}
				// Row index: the lengths of all earlier columns plus the cell within this one.
				y = z + cellSize % segmentLengths[currentColumn];
			} else {
				// In scroll mode y is the whole part of the 16.16 position. With segmentLengths
				// {3, 4} and y = 3 the walk stops at z = 7, column 1, and since 7 - 4 == 3 the row
				// starts that column. The lengths must sum to more than y or the walk runs off the
				// array.
				y = x >> 16;
				int z = 0;
				int zz = 0;
				while (z <= y) {
					z += segmentLengths[zz];
					zz++;
				}
				currentColumn = zz - 1;
				if (z - segmentLengths[currentColumn] == y) {
					cellSize = 0;
				}
			}
			if (cellSize == 0) {
				skipMirror = true;
			}
			// On the last row, or once the camera is within 0x10000 of the track end, set the end
			// flag. Earlier rows get a type-100 entry (0x0100 decodes to 1 + 99) in lane 0.
			if (y == (boardOffset >> 16) - 1 && x > 0 || cameraX + 0x00010000 > boardOffset) {
				if (y != (boardOffset >> 16) - 1) {
					effectIds[y * 4 + 0] = 0x0100;
				}
				flags4 |= 0x00000040;
			}
			// Each position owns six slots: four lanes plus the two extra entries a bonus adds.
			// brickX holds two ints per slot, the world x and then the packed entry.
			int slot = position * 6;
			// While bit 0x20000 of the player's field 18 is set, this position's slots are left
			// unwritten.
			if ((mapState[18] & 0x00020000) == 0) {
				int i = 0;
				int j = 0;
				while (i < 4) {
					if (effectIds[y * 4 + i] != 0) {
						road[j + slot] = 0;
						brickY[j + slot] = -50;
						brickX[(j << 1) + (slot << 1)] = x + (i * 64 << 8);
						// The high byte of an entry is the item type minus 99, the low byte its
						// 3x3 grid cell 0 to 8; a zero entry is an empty lane.
						int itemCh = (effectIds[y * 4 + i] & 0x0000ff00) >> 8;
						itemCh += 100;
						itemCh--;
						// A bonus is placed only if the previous processed row placed none; the
						// flag is cleared after any row without one.
						if ((itemCh == 101) && (!bonusSpawned)) {
							
							// Each entry packs x << 24 | type << 16 | y << 8.
							brickX[(i << 1) + 1 + (slot << 1)]  = 0 << 24;
							brickX[(i << 1) + 1 + (slot << 1)] |= 106 << 16;
							brickX[(i << 1) + 1 + (slot << 1)] |= 0x00002000;
							brickX[(i << 1) + 1 + (slot << 1)] |= 0x00000000;
							j++;
							
							int r = (ghostState >> 1) - 25;
							int s = 104;
							
							road[j + slot] = 0;
							brickY[j + slot] = -50;
							brickX[(j << 1) + (slot << 1)] = x + (i * 64 << 8);
							
							brickX[(j << 1) + 1 + (slot << 1)]  = r << 24;
							brickX[(j << 1) + 1 + (slot << 1)] |= s << 16;
							brickX[(j << 1) + 1 + (slot << 1)] |= 0x00005000;
							brickX[(j << 1) + 1 + (slot << 1)] |= 0x00000000;
							j++;
							
							r = -(ghostState >> 1) + 25;
							s = 105;
							
							road[j + slot] = 0;
							brickY[j + slot] = -50;
							brickX[(j << 1) + (slot << 1)] = x + (i * 64 << 8);
							
							brickX[(j << 1) + 1 + (slot << 1)]  = r << 24;
							brickX[(j << 1) + 1 + (slot << 1)] |= s << 16;
							brickX[(j << 1) + 1 + (slot << 1)] |= 0x00005000;
							brickX[(j << 1) + 1 + (slot << 1)] |= 0x00000000;
							
							bonusSpawned = true;
							bonusPlaced = true;
							
						} else if (itemCh != 100) {
							if ((flags4 & 0x00000018) != 0) {
								isReady = false;
							}
							// Type 102 follows the same one-row spacing, except that flags4 bits
							// 0x08 or 0x10 drop the previous row's flag.
							if (itemCh == 102 && !isReady || itemCh == 103) {
								if (itemCh == 102) {
									isReady = true;
									readyPlaced = true;
								}
								
								int t1 = 0;
								int t2 = 8;
								
								int m = effectIds[y * 4 + i] & 0x000000ff;
								
								// Mirror the grid cell horizontally or vertically.
								if ((aiParams[currentColumn * 7 + 5] == 1) && (!skipMirror)) {
									if (m % 3 == 0) {
										m += 2;
									} else
									if (m % 3 == 2) {
										m -= 2;
									}
									mirrored = true;
								}
								if ((aiParams[currentColumn * 7 + 6] == 1) && (!skipMirror)) {
									if (m / 3 == 0) {
										m += 6;
									} else
									if (m / 3 == 2) {
										m -= 6;
									}
									mirrored = true;
								}
								
								// Column m % 3 picks the horizontal offset; ghostState = 100 gives
								// -25, 0 or 25.
								t1 = -(ghostState >> 1) + (ghostState >> 2) + (ghostState >> 2) * (m % 3);
								
								// Row m / 3 picks the height; screenHeight = 140 gives a band of
								// 116 / 3 = 38 and heights 97, 59 or 21.
								t2 = (screenHeight - 24)
									 - ((screenHeight - 24) / 3 >> 1)
									 -  (screenHeight - 24) / 3     * (m / 3);
								
								// Java's remainder keeps the sign, so each jitter is -2 to 2.
								t1 += rng.nextInt() % 3;
								t2 += rng.nextInt() % 3;
								
								// t1 must fit a signed byte and t2 must stay in 0..255; a negative
								// t2 would sign-extend through the OR and overwrite the type and
								// offset bytes.
								brickX[(j << 1) + 1 + (slot << 1)]  = t1 << 24;
								brickX[(j << 1) + 1 + (slot << 1)] |= itemCh << 16;
								brickX[(j << 1) + 1 + (slot << 1)] |= t2 << 8;
								brickX[(j << 1) + 1 + (slot << 1)] |= 0x00;
							} else {
								brickX[(j << 1) + (slot << 1)] = Integer.MAX_VALUE;
								road[j + slot] = Integer.MAX_VALUE;
								brickY[j + slot] = Integer.MAX_VALUE;
							}
						} else {
							brickX[(j << 1) + 1 + (slot << 1)]  = 0 << 24;
							brickX[(j << 1) + 1 + (slot << 1)] |= itemCh << 16;
							brickX[(j << 1) + 1 + (slot << 1)] |= 0x00000000;
							brickX[(j << 1) + 1 + (slot << 1)] |= 0x00000000;
							// With the end flag set, this type-100 entry is the last lane written
							// for the row.
							if ((flags4 & 0x00000040) != 0) {
								i = 4;
							}
						}
					} else {
						brickX[(j << 1) + (slot << 1)] = Integer.MAX_VALUE;
						road[j + slot] = Integer.MAX_VALUE;
						brickY[j + slot] = Integer.MAX_VALUE;
					}
					i++;
					j++;
				}
			}
			lastPosition = position;
			// Keeps the cell just used so the next call can detect the last cell of a column.
			prevCellSize = cellSize++;
			if ((bonusSpawned) && (!bonusPlaced)) {
				bonusSpawned = false;
			}
			if ((isReady) && (!readyPlaced)) {
				isReady = false;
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
	 * is used, skipping bit 0x8000 in field 18, with record 8 as the fallback. With boardOffset
	 * 0x100000, player 0xF0000 and record 0x10000, the distance is 0x10000 + 0x100000 - 0xF0000 =
	 * 0x20000.
	 */
	public int findFreeSlot() {
		int address = 0x000000d8;

		/* Returns the first unused slot. */
		for (int i = 8; i < 16; i++) {
			if (mapState[address + 5] == -1) {
				return address;
			}
			address += 0x0000001b;
		}

		/* Otherwise picks the slot farthest ahead of the player, with wrap-around. */
		int distance = 0;
		int result = -1;

		address = 0x000000d8;

		for (int i = 8; i < 16; i++) {
			if ((mapState[address + 18] & 0x8000) == 0) {
				if ((mapState[address +  5] % boardOffset) < ((mapState[5]%boardOffset))) {
					if(( ((mapState[address + 5] % boardOffset)+boardOffset) - mapState[5] % boardOffset) > distance) {
						distance = ((( mapState[address + 5] % boardOffset  + boardOffset) - mapState[5] % boardOffset) );
						result = address;
					}
				} else if (((mapState[address + 5] % boardOffset)- ((mapState[5]%boardOffset))) > distance) {
					distance = ( (mapState[address + 5] % boardOffset) - ((mapState[5]%boardOffset))) ;
					result = address;
				}
			}
			address += 0x0000001b;
		}

		if (result != -1) {
			return result;
		} else {
			return 0x000000d8;
		}
	}
	
	/**
	 * Type and fields 2, 4, 5, 12, 21, 22 and 24 to 26 are left untouched, so callers set them
	 * afterwards.
	 */
	public void resetEntity(int offset) {

		mapState[offset + 0x000001] = 0;
		mapState[offset + 0x000006] = 0;
		mapState[offset + 0x000007] = 0;
		mapState[offset + 0x000008] = 0;

		mapState[offset + 0x00000a] = 0;
		mapState[offset + 0x00000b] = 0;

		mapState[offset + 0x00000d] = 0;
		mapState[offset + 0x00000e] = 0;

		mapState[offset + 0x000010] = 0;
		mapState[offset + 0x00000f] = 0;
		mapState[offset + 0x000011] = 0;

		mapState[offset + 0x000012] = 0;
		mapState[offset + 0x000013] = 0;

		mapState[offset + 0x000014] = 0;
		mapState[offset + 0x000009] = 0;

		mapState[offset + 0x000003] = 0;
		
		mapState[offset + 0x000017] = 0;

	}

	/**
	 * owner is the shooter's record offset, 0 for the player. The reset must come before fields 3,
	 * 9 and 10 are written, since it zeroes them.
	 */
	public void spawnEntity(int offset, int owner) {

		int shift = 0;
		mapState[owner + 0x000013] = 0;

		resetEntity(offset);

		if (owner != 0) {
			shift = 0x00006000;
		}
		mapState[offset + 0x000000] = 0x00000033;
		mapState[offset + 0x00000a] = 0x00000064;

		// Speed drops 256 per 3 of the player's field 0: 6 gives 2832, 9 gives 2576.
		mapState[offset + 0x000009] = 2832 - ((mapState[0] / 3) - 2) * 256;

		mapState[offset + 0x000002] = mapState[owner + 0x00000002];

		if (owner == 0){
			
			if(mapState[owner+2] > mapState[((currentSegment+1)*0x0000001b)+2]){
				mapState[offset+2] = mapState[owner+2] - 0x00000a00;
			} else {
				mapState[offset+2] = mapState[owner+2] + 0x00000a00;
			}
		}
		
		mapState[offset + 0x000003] = mapState[owner + 0x000003] - 0x00001000;
		
		// Other shooters' shots start 0x6000 behind; adding boardOffset keeps the position
		// non-negative across the wrap.
		mapState[offset + 0x000005] = (mapState[owner + 0x000005] - shift + boardOffset) % boardOffset;
		
		mapState[offset + 0x000004] = (mapState[offset + 0x000005] + 0x00020000) % 0x00020000;
		
		if (owner != 0) {
			// The owner's field 23 is a percent chance, since the absolute remainder is 0 to 99.
			if (Math.abs(effectRng.nextInt() % 100) < mapState[owner + 23]) {
				mapState[offset + 0x00000017] = 1;
			}
		}
	}

	/**
	 * Arguments are record indices. A target with field 11 above 0 is not hit, and the shooter's
	 * field 23 is the hit chance in percent.
	 */
	public void fireAt(int position, int target) {
		position *= 0x0000001b;
		target *= 0x0000001b;
		
		int sharpness = mapState[position + 23];
		
		if (position != 0) {
			if (mapState[0x00000013] == 3) {
				mapState[0x0000000b] = 40;
				mapState[0x00000013] = 0;
			}
		}

		if ((position == 0) && (mapState[target + 18] & 0x00000002) != 0) {
			return;
		}

		if (mapState[target + 11] > 0) {
			return;
		}

		mapState[position + 26] = 5;
		mapState[target + 26] = 5;

		mapState[target + 18] |= 0x00000200;

		int x = Math.abs(effectRng.nextInt() % 100);
		if (x < sharpness) {
			if ((flags4 & 0x00000010) != 0) {
				// Marks the player's current item as taken and counts it only the first time.
				if (road[mapState[0x00000019] >> 1] == 0) {
					columnCount++;
				}
				road[mapState[0x00000019] >> 1] = 1;
			} else {
				mapState[target + 24] -= 4;
				// Clears bits 0x400 and 0x4000.
				mapState[target + 18] &= 0xffffbbff;
				mapState[target + 9] -= 0x00000200;
			}
		}
	}
	
	public void updateEntities() {
		if ((flags4 & 0x00000008) != 0) {
			for (int i = 0; i < ballSpeed; i++) {
				// Positions more than 0x1000 behind the camera get boardOffset added, so they
				// compare as a lap ahead.
				int x = brickX[objectIndices[i]] % boardOffset;
				if (x < (((cameraX) - 0x00001000 + boardOffset) % boardOffset)) {
					x += boardOffset;
				}
				if (((brickX[objectIndices[i] + 1] >> 16) & 0x000000FF) == 102) {
					if ((x + 0) < (mapState[5] % boardOffset)) {
						if (road[objectIndices[i] >> 1] == 0) {
							if ((mapState[18] & 0x00020000) == 0) {
								flags4 |= 0x00000020;
							}
						}
					}
				}
			}
		}
		
		int address = 0x000000d8;
		
		for (int i = 8; i < 16; i++) {
			if (mapState[address + 5] != -1) {
				if (mapState[address + 0] == 51) {
					--mapState[address + 10];
					if (mapState[address + 10] <= 0) {
						mapState[address + 5] = -1;
						return;
					}
					if (mapState[address + 5] < mapState[5]) {
						// Steps of 0xA00 apply only beyond 0x500, so the shot settles within
						// 0x500: a gap of 0x600 becomes -0x400 and stops.
						if (Math.abs((mapState[address + 2] - mapState[2])) > 0x00000500) {
							if ((mapState[address + 2] > mapState[2])) {
								mapState[address + 2] -= ((0x00000500 << 1));
							} else {
								mapState[address + 2] += ((0x00000500 << 1));
							}
						}
						if (Math.abs((mapState[address + 3] - mapState[3])) > 0x00000500) {
							if ((mapState[address + 3] > mapState[3])) {
								mapState[address + 3] -= ((0x00000500 << 1));
							} else {
								mapState[address + 3] += ((0x00000500 << 1));
							}
						}
						
						projectPoint(mapState[address + 2], mapState[address + 3], mapState[4], true);
						if (mapState[address + 5] < mapState[5]) {
							if ((mapState[18] & 0x00020000) == 0) {
								if (mapState[address + 5] > mapState[5] - 0x00004000) {
									if ((animFrame2 & 0x1) == 0) {
										drawSprite(baseX, baseY, 262157, graphics, bufferGraphics);
									} else {
										drawSprite(baseX, baseY, 262159, graphics, bufferGraphics);
									}
									if (mapState[11] > 0) {
										mapState[address + 5] = -1;
										return;
									}
								} else {
									drawSprite(baseX, baseY, 262159, graphics, bufferGraphics);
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
							if (mapState[address + 2] > mapState[(activeList[j] * 0x0000001b) + 2]) {
								mapState[address + 2] -= ((0x00000500 << 1));
							} else {
								mapState[address + 2] += ((0x00000500 << 1));
							}
							if (mapState[address + 3] > mapState[(activeList[j] * 0x0000001b) + 3]) {
								mapState[address + 3] -= ((0x00000500 << 1));
							} else {
								mapState[address + 3] += ((0x00000500 << 1));
							}
						}
					}
				}
				
				mapState[address + 5] += mapState[address + 9];
				mapState[address + 4] = (mapState[address+5] + 0x00020000) % 0x00020000;
				
				int offsetX = 0x00000400;
				// The shot spans 0x400 and the vehicle 0x300 each way along the track; the four
				// cases cover spans that cross the wrap, and anything else skips the vehicle.
				int left = (mapState[address + 5] - offsetX + boardOffset) % boardOffset;
				int right = (mapState[address + 5] + offsetX) % boardOffset;
				for (int j = 0; j < activeCount; j++) {
					if (activeList[j] >= 8) {
						continue;
					}
					if ((mapState[activeList[j] * 0x0000001b + 18] & 0x00000040) != 0) {
						continue;
					}
										
					int halfLength = 0x00000300;
					int thisY = ((mapState[activeList[j] * 0x0000001b + 5] + halfLength) % boardOffset);
					int thatY = ((mapState[activeList[j] * 0x0000001b + 5] - halfLength + boardOffset) % boardOffset);
					// Overlap test on the wrapping track.
					if ((thatY < thisY) && (left < right) && (right > thatY) && (left < thisY)) {

					} else
					if ((thatY > thisY) && (left < right) && (right > thatY) && (left > thisY)) {
											
					} else
					if ((thatY > thisY) && (left > right) && (right < thatY) && (left > thisY)) {
										
					} else
					if ((thatY < thisY) && (left > right) && (right > thatY) && (left > thisY)) {
												
					}
					else continue;
					int other = activeList[j];
					// Half-widths sum to 9600 on field 2 and 9792 on field 3. A shot with field 23
					// set can hit anyone; otherwise it never hits the player or a vehicle with bit
					// 2 in field 18.
					if ((mapState[address + 2] - 3072 < mapState[other * 0x0000001b + 2] + 6528) &&
						(mapState[address + 2] + 3072 > mapState[other * 0x0000001b + 2] - 6528) &&
						(mapState[address + 3] - 3264 < mapState[other * 0x0000001b + 3] + 6528) &&
						(mapState[address + 3] + 3264 > mapState[other * 0x0000001b + 3] - 6528) &&
						(mapState[address + 23] == 1 || other != 0 && (mapState[other * 0x0000001b + 18] & 0x00000002) == 0)) {
						mapState[address + 5] = -1;
						releaseChannel(other);
						int count = activeCount;
						break;
					}
				}

			}
			address += 0x0000001b;
		}
	}

	/**
	 * y selects the drawing: 100 the finish bar, 102 and 103 markers, 104 to 106 marker variants;
	 * other values draw nothing.
	 */
	public void drawUnitInfo(int offsetY, int direction, int x, int y, int icon) {
		boolean isVisible = false;
		if (projectPoint(offsetY, direction, x, true)) {
			isVisible = true;
		}
		if ((y >= 100) && (isVisible)) {
			int n = ((64412 - 9224) - elapsedTicks) / 9165;
			if (n < 0) {
				n = 0;
			} else if (n >= 5) {
				n = 4;
			}
			if (y == 100) {
				if ((flags4 & 0x00000040) != 0) {
					if ((mapState[18] & 0x00020000) == 0) {
						graphics.setColor(0x00ffffff);
						graphics.fillRect(0, barY, screenWidth, 2);
					}
				}
			} else if (y == 102 && (flags4 & 0x00000010) != 0) {
				n = ((64412 - 9224) - elapsedTicks) / 9165;
				if (n < 0) {
					n = 0;
				} else if (n >= 5) {
					n = 4;
				}
				if (road[icon >> 1] == 1) {
					for (int i = 0; i < 3; i++) {
						drawSprite(baseX + effectRng.nextInt() % 5, baseY + effectRng.nextInt() % 5, 131104 + (i % 3), graphics, bufferGraphics);
					}
					return;
				} else {
					if (n > 0) {
						drawSprite(baseX, baseY, 393232 + n, graphics, bufferGraphics);
						drawSprite(baseX + effectRng.nextInt() % 2, baseY + effectRng.nextInt() % 2, 262159, graphics, bufferGraphics);
						graphics.setColor(0x00);
						graphics.fillRect(baseX - (getWidth2(393232 + n) >> 1), barY, getWidth2(393232 + n), 2);
					}
				}
			} else if (((100 + 2) <= y && y <= (100 + 6)) && (projectPoint(offsetY, (direction == 2048 ? 20480 : direction), x, true))) {
				// The width 25 - n grows from 2 at elapsedTicks 0 (n clamped to 23) to 25 from
				// 55188 up.
				n = ((64412 - 9224) - elapsedTicks) / 1909;
				if (n < 0) {
					n = 0;
				} else if (n >= 24) {
					n = 23;
				}
				// Marker color by item type.
				graphics.setColor(0x00ff0000);
				if (y == 103) {
					graphics.setColor(0x00ffff00);
				}
				if (y == 102) {
					graphics.setColor(0x00ff8000);
					if ((flags4 & 0x00000008) != 0) {
						graphics.setColor(0x000000ff);
					}
				}
				if (road[icon >> 1] == 1) {
					graphics.setColor(0x0000ff00);
				}
				int k = screenHeight;
				// Spread outward by 1.5 * (24 - n) on the side of offsetY; 36 at n = 0.
				int shift = (24 - n) + ((24 - n) >> 1);
				if (offsetY < 0) {
					shift = -shift;
				}
				if (offsetY == 0) {
					shift = 0;
				}
				if ((x > (cameraPos - 0x00000400)) && (n == 0) || n > 0) {
					if ((y - 102) <= 1) {
						k = drawShape(baseX + shift, baseY, 25 - n, 0);
					} else {
						// Types 104 to 106 use shape variants 1 to 3; colors above used the
						// original y.
						y--;
						k = drawShape(baseX + shift, baseY, 25 - n, (y - 102));
					}
				}
				// barY only grows, staying 2 pixels under the lowest shape; with nothing drawn k
				// is screenHeight.
				barY = (barY < k ? k + 2 : barY);
				graphics.setColor(0x00);

				graphics.fillRect(baseX - (25 - n >> 1) + shift, barY, 25 - n, 2);
			}
		}
	}

}
