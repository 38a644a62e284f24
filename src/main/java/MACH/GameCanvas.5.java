package MACH;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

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

    public boolean running = false;
    public long lastTick = 0L;
    public static int screenHeight = 140;
    public Command primaryCommand = null;
    public Command secondaryCommand = null;
    public int xoff;
    public int keyState2;
    public Randomizer rng;
    public int cameraX;
    public byte key2;
    public int[] valueTable;
    public int currentColumn;
    public int animFrame;
    public int[] vertexX;
    public int FLAG;
    public int[] carState;
    public int pickupCount;
    public int colCount;
    public int[] attackTable;
    public int[] speedTable;
    public int[] ghostX;
    public int[] ghostY;
    public int ghostState;
    public int bossHealth = 54;
    public byte[] waveTable;
    public int baseX;
    public int baseY;
    public int elapsedTicks;
    public int airTime;
    public int[] effectIds;
    public int[] segmentLengths;
    public int currentSegment;
    public int altTarget;
    public int triStart;
    public int cellSize;
    public int[] aiParams;
    public int[] laneX;
    public int randomTiming;
    public int deadline;
    public int[] brickX;
    public int[] trackType;
    public int[] brick;
    public int visibleBricks;

    /**
     * Advances one car by one tick. Car c's fields start at carState[c * 27], car 0 is the player,
     * and a bare carState[OFF_...] always refers to the player's block.
     */
    public void updateCar(int car) {
        int roadDistance = car * 27;
        // Field 4 plus 512, wrapped into 0..131071, so 131000 gives 440.
        int vOffset = (carState[roadDistance + 4] + 512 + 131072) % 131072;
        // aiParams has 7 columns per row: the player uses row currentSegment and AI car c uses row
        // c - 1.
        int player = car == 0 ? currentSegment : car - 1;
        boolean braking = false;
        // Bit 0x8000 selects the brick scan and cost-based steering; without it the car follows
        // the cell effects.
        if ((carState[roadDistance + OFF_FLAGS] & 0x8000) != 0) {
            braking = true;
        }
        // Bit 0x800 in the player's flags is rebuilt every tick by the brick lock and the FLAG bit
        // 2 proximity test. It is cleared here when any other car updates, and for the player only
        // in FLAG bit 0x10 mode.
        if (car != 0) {
            carState[OFF_FLAGS] &= ~0x800;
        } else if ((FLAG & 0x10) != 0) {
            carState[OFF_FLAGS] &= ~0x800;
        }
        // Bits 1 and 8 are recomputed this tick: 8 on brick contact, 1 when the player is on the
        // ground.
        carState[roadDistance + OFF_FLAGS] &= ~9;
        carState[roadDistance + OFF_FIRE]++;
        if (braking) {
            // airTime must be nonzero here and in every % below. Track 10000 with airTime 65536
            // gives ahead 11536 and behind 9232.
            int ahead = (carState[roadDistance + OFF_TRACK] + 1536) % airTime;
            if (carState[roadDistance + 8] > 5120) {
                ahead -= 2688;
            }
            int behind = (carState[roadDistance + OFF_TRACK] - 768 + airTime) % airTime;
            for (int k = 0; k < visibleBricks; k++) {
                int brickType = (brickX[brick[k] + 1] & 0xff0000) >> 16;
                if ((FLAG & 0x10) != 0) {
                    projectPoint(carState[OFF_X], carState[OFF_Y], vOffset, false);
                    // The projection is read back from baseX and baseY, so the car's point must be
                    // copied before the brick's projection overwrites them.
                    int screenX = baseX;
                    int screenY = baseY;
                    // In the second brick word, bits 24-31 are a signed lane (arithmetic >> keeps
                    // the sign), bits 16-23 the type and bits 8-15 the height. Lane and height are
                    // scaled by 256, so 0xFF660A00 gives lane -256, type 102 and height 2560.
                    projectPoint(brickX[brick[k] + 1] >> 24 << 8, (brickX[brick[k] + 1] >> 8 & 0xff) << 8, vOffset, true);
                    // The box is ±25 around the car against ±12 by ±6 around the brick. In FLAG
                    // bit 0x10 mode, type 102 bricks only set the lock here and are not collected
                    // further down.
                    if (brickType == 102 && screenX - 25 < baseX + 12 && screenX + 25 > baseX - 12 && screenY - 25 < baseY + 6
                            && screenY + 25 > baseY - 6) {
                        // A negative gap under 16384 means the brick lies ahead of the player
                        // within that distance. The player then gets bit 0x800 and the brick index
                        // in OFF_LLIFE, whichever car is being updated.
                        int gap = carState[OFF_TRACK] % airTime - brickX[brick[k]] % airTime;
                        if (gap < 0 && Math.abs(gap) < 16384) {
                            carState[OFF_FLAGS] |= 0x800;
                            carState[OFF_LLIFE] = brick[k];
                        }
                    }
                }
                // The brick's range is pos - 1792 to pos + 1024 and the car window is track - 768
                // to track + 1536, both mod airTime. The four cases cover either range wrapping
                // past airTime: with airTime 65536, a brick at 500 gives start 64244 and end 1524.
                int brickEnd = (brickX[brick[k]] + 1024) % airTime;
                int brickStart = (brickX[brick[k]] - 1792 + airTime) % airTime;
                if (brickStart < brickEnd && behind < ahead && ahead > brickStart && behind < brickEnd
                        || brickStart > brickEnd && behind < ahead && ahead > brickStart && behind > brickEnd
                        || brickStart > brickEnd && behind > ahead && ahead < brickStart && behind > brickEnd
                        || brickStart < brickEnd && behind > ahead && ahead > brickStart && behind > brickEnd) {
                    projectPoint(carState[roadDistance + OFF_X], carState[roadDistance + OFF_Y], vOffset, false);
                    int carScreenX = baseX;
                    int carScreenY = baseY;
                    int brickLane = brickX[brick[k] + 1] >> 24 << 8;
                    projectPoint(brickLane, (brickX[brick[k] + 1] >> 8 & 0xff) << 8, vOffset, true);
                    // depth is clamped to 0..23, so spread is 1..24 and shift is 1.5 x spread,
                    // from 1 to 36. elapsedTicks 0 gives 28, clamped to 23, so shift is 1;
                    // elapsedTicks 55188 gives depth 0 and shift 36.
                    int depth = (55188 - elapsedTicks) / 1909;
                    if (depth < 0) {
                        depth = 0;
                    } else if (depth >= 24) {
                        depth = 23;
                    }
                    int spread = 24 - depth;
                    int shift = spread + (spread >> 1);
                    // The offset follows the brick's side of the road, and lane 0 bricks get none.
                    if (brickLane < 0) {
                        shift = -shift;
                    } else if (brickLane == 0) {
                        shift = 0;
                    }
                    // The contact box is ±25 around the car against ±12 around the shifted brick,
                    // in both axes.
                    if (carScreenX - 25 < baseX + shift + 12 && carScreenX + 25 > baseX + shift - 12 && carScreenY - 25 < baseY + 12
                            && carScreenY + 25 > baseY - 12) {
                        carState[roadDistance + OFF_FLAGS] |= 8;
                        // OFF_TARGET holds the last brick touched, so a brick acts only once while
                        // the car stays on it. It is reset to -1 on any tick without contact.
                        if (carState[roadDistance + OFF_TARGET] != brick[k]) {
                            if (brickType != 104 && brickType != 106 && brickType != 105) {
                                if (brickType == 103) {
                                    // Type 103 acts only above ground and with bit 0x40 clear. An
                                    // AI car also needs bit 4 clear, aiParams column 0 equal to 2
                                    // and bit 0x4000 not already set; OFF_TIMER counts that bit
                                    // down and clears it at 0.
                                    if (carState[roadDistance + OFF_Y] > 0 && (carState[roadDistance + OFF_FLAGS] & 0x40) == 0) {
                                        if (car == 0 || car != 0 && (carState[roadDistance + OFF_FLAGS] & 4) == 0
                                                && aiParams[(car - 1) * 7 + 0] == 2 && (carState[roadDistance + OFF_FLAGS] & 0x4000) == 0) {
                                            carState[roadDistance + OFF_FLAGS] |= 0x4000;
                                            carState[roadDistance + OFF_TIMER] = 15;
                                        }
                                        // Only the player, before finishing, counts or consumes
                                        // items.
                                        if ((carState[OFF_FLAGS] & 0x20000) == 0 && car == 0) {
                                            if ((FLAG & 8) == 0) {
                                                pickupCount++;
                                            }
                                            // brickX holds two ints per brick, so brick[k] >> 1
                                            // indexes trackType once per brick, and 1 marks it
                                            // taken.
                                            trackType[brick[k] >> 1] = 1;
                                        }
                                    }
                                    carState[roadDistance + OFF_TARGET] = brick[k];
                                    break;
                                }
                                if (brickType == 102 && (FLAG & 0x10) == 0) {
                                    if (car == 0 && (carState[OFF_FLAGS] & 0x20000) == 0) {
                                        if ((FLAG & 8) != 0) {
                                            pickupCount++;
                                        } else {
                                            // Adding the maximum and then clamping refills ammo to
                                            // full whenever it was not negative. For example, 30
                                            // with a maximum of 100 gives 130, clamped to 100.
                                            int maxAmmo = speedTable[carState[roadDistance + 0]];
                                            carState[roadDistance + OFF_AMMO] += maxAmmo;
                                            if (carState[roadDistance + OFF_AMMO] > maxAmmo) {
                                                carState[roadDistance + OFF_AMMO] = maxAmmo;
                                            }
                                        }
                                        trackType[brick[k] >> 1] = 1;
                                    }
                                    carState[roadDistance + OFF_TARGET] = brick[k];
                                }
                                break;
                            }
                            // Item pickup: the player gets the item, the rival may roll one too
                            if (car == 0) {
                                carState[OFF_FIRE] = 0;
                                if (brickType == 104) {
                                    carState[OFF_TYPE] = 2;
                                } else if (brickType == 106) {
                                    carState[OFF_TYPE] = 7;
                                } else if (brickType == 105) {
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
                                trackType[brick[k] >> 1] = 1;
                            }
                        }
                        // Only the first brick in contact is handled per tick.
                        break;
                    }
                }
            }
            if ((carState[roadDistance + OFF_FLAGS] & 8) == 0) {
                carState[roadDistance + OFF_TARGET] = -1;
            }
        } else if (car == triStart) {
            carState[roadDistance + OFF_TRACK] = 0;
            if ((carState[roadDistance + OFF_FLAGS] & 2) != 0) {
                carState[roadDistance + OFF_TRACK] = Integer.MAX_VALUE;
            }
            carState[roadDistance + OFF_FLAGS] &= ~6;
            return;
        }
        // The player steers only before track / airTime reaches 1, before bit 0x20000 and while
        // FLAG bit 0x20 is clear.
        if (car == 0 && carState[OFF_TRACK] / airTime < 1 && (carState[roadDistance + OFF_FLAGS] & 0x20000) == 0 && (FLAG & 0x20) == 0) {
            // Player steering from the key state
            if ((carState[OFF_FLAGS] & 0x80) == 0) {
                // Any of the four low key bits sets 0x400, which enables acceleration.
                if ((xoff & 0xf) != 0) {
                    carState[OFF_FLAGS] |= 0x400;
                }
                // Shift binds tighter than &, so this tests bit (8 >> key2). key2 = 0 tests 8 here
                // and 4 below, while key2 = 1 tests 4 here and 8 below, swapping the two
                // directions.
                if ((xoff & 8 >> key2) != 0) {
                    // ghostX[1] is added on top while the value is still on the other side of
                    // zero, so reversing is faster than pushing further.
                    carState[OFF_INPUT] -= ghostX[0];
                    if (carState[OFF_INPUT] > 0) {
                        carState[OFF_INPUT] -= ghostX[1];
                    }
                    if (carState[OFF_INPUT] < -13824) {
                        carState[OFF_INPUT] = -13824;
                    }
                } else if ((xoff & 4 << key2) != 0) {
                    carState[OFF_INPUT] += ghostX[0];
                    if (carState[OFF_INPUT] < 0) {
                        carState[OFF_INPUT] += ghostX[1];
                    }
                    if (carState[OFF_INPUT] > 13824) {
                        carState[OFF_INPUT] = 13824;
                    }
                }
                if ((xoff & 1) != 0) {
                    carState[14] -= ghostX[0];
                    if (carState[14] > 0) {
                        carState[14] -= ghostX[1];
                    }
                    if (carState[14] < -28672) {
                        carState[14] = -28672;
                    }
                } else if ((xoff & 2) != 0) {
                    carState[14] += ghostX[0];
                    if (carState[14] < 0) {
                        carState[14] += ghostX[1];
                    }
                    if (carState[14] > 28672) {
                        carState[14] = 28672;
                    }
                } else if (carState[14] > 0) {
                    carState[14] -= ghostX[0];
                    if (carState[14] < 0) {
                        carState[14] = 0;
                    }
                } else if (carState[14] < 0) {
                    carState[14] += ghostX[1];
                    if (carState[14] > 0) {
                        carState[14] = 0;
                    }
                }
            }
        } else {
            // Race finished for the player: build the result table
            if (car == 0 && ((carState[OFF_FLAGS] & 0x20000) == 0 && carState[OFF_TRACK] / airTime >= 1 || (FLAG & 0x20) != 0)
                    && (carState[OFF_FLAGS] & 0x20000) == 0) {
                carState[OFF_FLAGS] |= 0x20000;
                carState[11] = 40;
                int finishTime = randomTiming;
                if ((FLAG & 8) != 0) {
                    finishTime = pickupCount;
                } else if ((FLAG & 0x10) != 0) {
                    finishTime = colCount;
                }
                // Negative ammo overrides the result with 0, or with 5400 under FLAG bit 2 or 4.
                if (carState[OFF_AMMO] < 0) {
                    finishTime = 0;
                    if ((FLAG & 6) != 0) {
                        finishTime = 5400;
                    }
                }
                // Car s gets rank 7 - s, putting car 7 first and the player last.
                if ((FLAG & 0x3c) != 0) {
                    for (int slot = 7; slot >= 0; slot--) {
                        carState[slot * 27 + 21] = 7 - slot;
                    }
                }
                // vertexX is the result table, three ints per rank: field 0, the time or score,
                // and a 0/1 mark for bit 0x1000.
                vertexX[carState[21] * 3] = carState[0];
                vertexX[carState[21] * 3 + 1] = finishTime;
                for (int other = 7; other > 0; other--) {
                    int otherBase = other * 27;
                    vertexX[carState[other * 27 + 21] * 3] = carState[otherBase + 0];
                    int otherTime;
                    if ((FLAG & 0x18) != 0) {
                        int laneTarget = laneX[currentColumn << 1];
                        // Rivals trail the target by a quarter of it per place. With target 400,
                        // (400 << 8) / 100 * 25 >> 8 = 100, so car 7 gets 300 or 301 and car 1
                        // goes below 0 and is clamped.
                        otherTime = laneTarget - ((laneTarget << 8) / 100 * 25 >> 8) * (7 - other + 1) + (rng.next() & 1);
                        if (otherTime < 0) {
                            otherTime = 0;
                        }
                    } else {
                        vertexX[carState[otherBase + 21] * 3 + 2] = 0;
                        if ((carState[otherBase + OFF_FLAGS] & 0x1000) != 0) {
                            vertexX[carState[otherBase + 21] * 3 + 2] = 1;
                        }
                        int baseTime = randomTiming;
                        if (carState[OFF_AMMO] < 0) {
                            baseTime = airTime / 1536;
                        }
                        // Ranks are 15 apart, and % keeps the sign of next(), so the last term
                        // lies in -3..3.
                        otherTime = baseTime + 15 * (carState[otherBase + 21] - carState[21]) + rng.next() % 4;
                        if ((FLAG & 4) != 0) {
                            otherTime = laneX[currentColumn << 1] + 15 * carState[otherBase + 21] + rng.next() % 4;
                        }
                    }
                    vertexX[carState[otherBase + 21] * 3 + 1] = otherTime;
                }
                // Ranks are kept highest value first, except under FLAG bit 4, where the
                // comparison is swapped and lower times rank first. The first rank whose value the
                // player reaches or beats takes the player's entry.
                if ((FLAG & 0x1c) != 0) {
                    // Insert the player's entry at its rank and shift the rest down
                    for (int rank = 0; rank < 8; rank++) {
                        int entry = rank * 3;
                        int entryTime = vertexX[entry + 1];
                        int playerTime = vertexX[carState[21] * 3 + 1];
                        if ((FLAG & 4) != 0) {
                            entryTime = vertexX[carState[21] * 3 + 1];
                            playerTime = vertexX[entry + 1];
                        }
                        if (entryTime <= playerTime) {
                            if (rank < 7) {
                                int heldId = vertexX[entry];
                                int heldTime = vertexX[entry + 1];
                                vertexX[entry] = vertexX[carState[21] * 3];
                                vertexX[entry + 1] = vertexX[carState[21] * 3 + 1];
                                carState[21] = rank;
                                // In these modes every rank was reset so the player sits at rank
                                // 7, so entries 21 and 22 are the player's original slot. They
                                // serve here as a one-entry carry buffer while the later entries
                                // shift down by one.
                                vertexX[21] = vertexX[(rank + 1) * 3];
                                vertexX[22] = vertexX[(rank + 1) * 3 + 1];
                                for (int next = rank + 1; next < 8; next++) {
                                    vertexX[next * 3] = heldId;
                                    vertexX[next * 3 + 1] = heldTime;
                                    if (next + 1 < 8) {
                                        heldId = vertexX[21];
                                        heldTime = vertexX[22];
                                        vertexX[21] = vertexX[(next + 1) * 3];
                                        vertexX[22] = vertexX[(next + 1) * 3 + 1];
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
                int goal = laneX[(currentColumn << 1) + 1];
                int collected = pickupCount;
                if ((FLAG & 0x10) != 0) {
                    collected = colCount;
                }
                for (int grade = 0; grade < 5; grade++) {
                    // Thresholds are 5, 25, 45, 65 and 85 percent of goal, the highest one
                    // exceeded wins, and animFrame is unchanged if none is. With goal 200 they are
                    // 10, 50, 90, 130 and 170, so 95 collected gives grade 2.
                    if (collected > (5 + grade * 20) * (goal << 8) / 100 >> 8) {
                        animFrame = 0 + grade;
                    }
                }
                if (carState[OFF_AMMO] > 0) {
                    FLAG &= ~0x20;
                }
                deadline = randomTiming;
            }
            if ((carState[roadDistance + OFF_FLAGS] & 0xc0) == 0) {
                carState[roadDistance + OFF_FLAGS] |= 0x400;
                if (braking) {
                    if ((carState[roadDistance + OFF_FLAGS] & 0x10000) == 0) {
                        // Beyond ±29184 the gap is taken the other way round across airTime.
                        int lead = carState[OFF_TRACK] % airTime - carState[roadDistance + OFF_TRACK] % airTime;
                        if (lead < -29184) {
                            lead += airTime;
                        } else if (lead > 29184) {
                            lead -= airTime;
                        }
                        // With the player ahead and within 9792 laterally, this car moves 9792
                        // (6528 + 3264) to the player's left if that stays inside the road edge,
                        // otherwise to the right.
                        if (lead > 0 && Math.abs(carState[roadDistance + OFF_X] - carState[OFF_X]) < 9792) {
                            if (carState[roadDistance + OFF_X] < carState[OFF_X]
                                    && carState[OFF_X] - 6528 - 3264 > -((ghostState << 7) - 5120)) {
                                carState[roadDistance + OFF_X] = carState[OFF_X] - 6528 - 3264;
                            } else {
                                carState[roadDistance + OFF_X] = carState[OFF_X] + 6528 + 3264;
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
                            int gap = carState[otherBase + OFF_TRACK] % airTime - carState[roadDistance + OFF_TRACK] % airTime;
                            if (gap < -29184) {
                                gap += airTime;
                            } else if (gap > 29184) {
                                gap -= airTime;
                            }
                            if (gap > 0) {
                                // urgency is the gap divided by the closing speed, so a nearer
                                // threat adds more cost (20 - urgency). Behind the car, only a
                                // faster car with field 0 equal to 51, or aiParams column 1 equal
                                // to 1, counts.
                                if (carState[roadDistance + 8] + 256 > carState[otherBase + 8]) {
                                    urgency = gap / (carState[roadDistance + 8] + 256 - carState[otherBase + 8]);
                                }
                            } else {
                                if (carState[otherBase + 0] == 51 && carState[roadDistance + 8] < carState[otherBase + 8]) {
                                    urgency = -gap / (carState[otherBase + 8] - carState[roadDistance + 8] + 1);
                                }
                                if (aiParams[player * 7 + 1] == 1) {
                                    urgency = -gap / (carState[roadDistance + 8] + 1);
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
                    // Bricks of types 102 to 106 ahead lower the cost, pulling the car toward them
                    // when urgency is 1..19.
                    for (int k = 0; k < visibleBricks; k++) {
                        int brickType = brickX[brick[k] + 1] >> 16 & 0xff;
                        int gap = brickX[brick[k]] % airTime - carState[roadDistance + OFF_TRACK] % airTime;
                        if (gap < -29184) {
                            gap += airTime;
                        } else if (gap > 29184) {
                            gap -= airTime;
                        }
                        if (gap > 0 && 102 <= brickType && brickType <= 106) {
                            int urgency = gap / (carState[roadDistance + 8] + 1);
                            if (urgency != 0 && urgency < 20) {
                                int brickLane = brickX[brick[k] + 1] >> 24 << 8;
                                for (int lane = (brickLane - 1632 + 2560 >> 8) / 20; lane < (brickLane + 1632 >> 8) / 20; lane++) {
                                    if (0 <= lane + 6 && lane + 6 < laneCost.length) {
                                        laneCost[lane + 6] -= 20 - urgency;
                                    }
                                }
                                int brickHeight = (brickX[brick[k] + 1] >> 8 & 0xff) << 8;
                                for (int level = (brickHeight - 1632 >> 8) / 30; level < (brickHeight + 1632 >> 8) / 30; level++) {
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
                    for (int lane = (carState[roadDistance + OFF_X] + 2560 >> 8) / 20; lane < 6; lane++) {
                        if (lane + 6 >= 0 && laneCost[6 + lane] < rightCost) {
                            rightCost = laneCost[6 + lane];
                            rightLane = lane;
                        }
                    }
                    int leftCost = 99999;
                    for (int lane = (carState[roadDistance + OFF_X] + 2560 >> 8) / 20; lane >= -6; lane--) {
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
                    // and field 14 moves toward it by 2 x ghostX.
                    if ((carState[roadDistance + OFF_X] + 2560 >> 8) / 20 > chosen) {
                        chosen = (carState[roadDistance + OFF_X] + 2560 >> 8) / 20 - chosen << 14;
                        if (carState[roadDistance + 14] > -chosen) {
                            carState[roadDistance + 14] -= ghostX[0] << 1;
                        } else {
                            carState[roadDistance + 14] += ghostX[1] << 1;
                        }
                    } else if ((carState[roadDistance + OFF_X] + 2560 >> 8) / 20 < chosen) {
                        chosen = chosen - (carState[roadDistance + OFF_X] + 2560 >> 8) / 20 << 14;
                        if (carState[roadDistance + 14] < chosen) {
                            carState[roadDistance + 14] += ghostX[0] << 1;
                        } else {
                            carState[roadDistance + 14] -= ghostX[1] << 1;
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
                    // Any lower level dives at -57344; otherwise the car climbs at 28672.
                    int climb = chosen - (carState[roadDistance + OFF_Y] + 2560 >> 8) / 30;
                    carState[roadDistance + OFF_FLAGS] |= 0x400;
                    if (climb < 0) {
                        carState[roadDistance + OFF_INPUT] = -57344;
                    } else {
                        carState[roadDistance + OFF_INPUT] = 28672;
                    }
                } else {
                    // Cars without bit 0x8000 have steering zeroed and X held inside the road, and
                    // read effects from the current cell.
                    carState[roadDistance + 14] = 0;
                    carState[roadDistance + OFF_WAVEX] = 0;
                    if (carState[roadDistance + OFF_X] > (ghostState << 7) - 6528) {
                        carState[roadDistance + OFF_X] = (ghostState << 7) - 6528;
                    } else if (carState[roadDistance + OFF_X] < -(ghostState << 7) + 6528) {
                        carState[roadDistance + OFF_X] = -(ghostState << 7) + 6528;
                    }
                    int segmentStart = 0;
                    for (int segment = 0; segment <= currentSegment - 1; segment++) {
                        segmentStart += segmentLengths[segment];
                    }
                    // Lengths 10 and 8, currentSegment 1 and cellSize 19 give 10 + 19 % 8 = 13.
                    // segmentLengths[currentSegment] must be nonzero.
                    int cell = segmentStart + cellSize % segmentLengths[currentSegment];
                    int effect = -1;
                    int item = 0;
                    // Bits 8-15 of the track position, compared with this tick's distance, pick
                    // entry 0 or 2 of the cell. The effect code is that entry's byte plus 99.
                    if ((carState[roadDistance + OFF_TRACK] & 0xff00) < carState[roadDistance + 8]) {
                        effect = ((effectIds[cell * 4] & 0xff00) >> 8) + 100 - 1;
                    } else if ((carState[roadDistance + OFF_TRACK] & 0xff00) < 32768 + carState[roadDistance + 8]) {
                        effect = ((effectIds[cell * 4 + 2] & 0xff00) >> 8) + 100 - 1;
                    }
                    if (effect == 101 && carState[roadDistance + OFF_TYPE] == 0) {
                        int roll = Math.abs(rng.next() % 100);
                        if (roll < aiParams[player * 7 + 3]) {
                            item = 7;
                        } else if (roll < aiParams[player * 7 + 2]) {
                            item = 2;
                        } else if (roll < aiParams[player * 7 + 4]) {
                            item = 3;
                        }
                        if (item != 0) {
                            carState[roadDistance + OFF_TYPE] = item;
                            carState[roadDistance + OFF_FIRE] = 0;
                        }
                    } else if (effect == 103 && (carState[roadDistance + OFF_FLAGS] & 4) == 0) {
                        carState[roadDistance + OFF_TIMER] = 10;
                        carState[roadDistance + OFF_FLAGS] |= 0x4000;
                    }
                }
                // AI items are used only while some car ranked behind the player still has ammo
                // and has neither bit 0x1000 nor 0x10000.
                boolean flag = false;
                for (int other = 1; other < 8; other++) {
                    if (carState[other * 27 + 21] > carState[21] && carState[other * 27 + OFF_AMMO] > 0
                            && (carState[other * 27 + OFF_FLAGS] & 0x11000) == 0) {
                        flag = true;
                    }
                }
                if ((carState[OFF_FLAGS] & 0x20000) == 0 && (carState[OFF_FLAGS] & 0x10) == 0 && flag) {
                    // Types above 4 count shots, and dropping to 4 clears the item, so type 7
                    // gives three shots.
                    if (carState[roadDistance + OFF_TYPE] > 4) {
                        if (carState[roadDistance + OFF_FIRE] > 20) {
                            fireAt(car, 0);
                            carState[roadDistance + OFF_TYPE]--;
                            if (carState[roadDistance + OFF_TYPE] <= 4) {
                                carState[roadDistance + OFF_TYPE] = 0;
                            }
                        }
                    } else if (carState[roadDistance + OFF_TYPE] == 2) {
                        if (carState[roadDistance + OFF_FIRE] > 20) {
                            launchMissile(freeMissileSlot(), roadDistance);
                        }
                    } else if (carState[roadDistance + OFF_TYPE] == 3 && (carState[roadDistance + OFF_TRACK] > carState[OFF_TRACK]
                            && carState[roadDistance + OFF_TRACK] > carState[OFF_TRACK] || carState[roadDistance + OFF_FIRE] > 50)) {
                        carState[roadDistance + OFF_TYPE] = 0;
                        carState[roadDistance + 11] = 30;
                    }
                }
            }
            if ((FLAG & 2) != 0 && (carState[OFF_FLAGS] & 0x20000) == 0 && carState[OFF_X] - 6528 < carState[roadDistance + OFF_X] + 6528
                    && carState[OFF_X] + 6528 > carState[roadDistance + OFF_X] - 6528 && carState[OFF_Y] - 6528 < carState[roadDistance + OFF_Y] + 6528
                    && carState[OFF_Y] + 6528 > carState[roadDistance + OFF_Y] - 6528 && carState[OFF_TRACK] < carState[roadDistance + OFF_TRACK]) {
                carState[OFF_FLAGS] |= 0x800;
            }
        }
        // Bits 0x40, 0x80 and 0x200 last until the field 26 countdown reaches 0.
        if ((carState[roadDistance + OFF_FLAGS] & 0x40) != 0 && carState[roadDistance + 26] <= 0) {
            carState[roadDistance + OFF_FLAGS] &= ~0xc0;
        }
        if ((carState[roadDistance + OFF_FLAGS] & 0x200) != 0 && carState[roadDistance + 26] <= 0) {
            carState[roadDistance + OFF_FLAGS] &= ~0x200;
        }
        if (carState[roadDistance + 11] != 0) {
            carState[roadDistance + 11]--;
        }
        // OFF_LLIFE charges by one per tick up to 5 while locked with type 2, and the player can
        // launch only at 5.
        if ((FLAG & 2) != 0 && (carState[roadDistance + OFF_FLAGS] & 0x800) != 0 && carState[roadDistance + OFF_TYPE] == 2) {
            carState[roadDistance + OFF_LLIFE]++;
            if (carState[roadDistance + OFF_LLIFE] > 5) {
                carState[roadDistance + OFF_LLIFE] = 5;
            }
        }
        // Acceleration profile for this car
        int profile = (carState[0] >> 1) * 12;
        profile += 4;
        // For example, airTime 393216 makes the last tile 5.
        int cameraTile = ((cameraX + 65536) % airTime & ~0xffff) >> 16;
        if (car != 0) {
            if (carState[roadDistance + OFF_TRACK] > carState[OFF_TRACK] + 8192 - 2304) {
                profile -= 4;
            } else if ((carState[roadDistance + OFF_FLAGS] & 4) == 0 && cameraTile != (airTime >> 16) - 1
                    && carState[roadDistance + OFF_TRACK] < carState[OFF_TRACK] + 2304) {
                profile += 2;
            }
        }
        int accel = 0;
        if ((carState[roadDistance + OFF_FLAGS] & 2) != 0) {
            profile = (carState[0] >> 1) * 12 + 10;
            // Acceleration shrinks with speed: ghostY 2000 at speed 1024 gives 2000 / 5 = 400.
            accel = ghostY[profile] / ((carState[roadDistance + OFF_SPEED] >> 8) + 1);
        } else if ((carState[roadDistance + OFF_FLAGS] & 4) != 0 && car != currentSegment + 1) {
            profile = (carState[0] >> 1) * 12;
            accel = ghostY[profile] / ((carState[roadDistance + OFF_SPEED] >> 8) + 1);
        } else if ((carState[roadDistance + OFF_FLAGS] & 0x400) != 0) {
            if ((carState[roadDistance + OFF_FLAGS] & 0x4000) != 0) {
                int boostProfile = (carState[0] >> 1) * 12 + 6;
                if (car != 0) {
                    profile = boostProfile + (aiParams[(car - 1) * 7 + 0] << 1);
                } else {
                    profile = boostProfile + (attackTable[carState[0]] << 1);
                }
            }
            accel = ghostY[profile] / ((carState[roadDistance + OFF_SPEED] >> 8) + 1);
        }
        // Above the profile's limit the car slows by 128, or by 96 for the player and bit 2 cars.
        if (carState[roadDistance + OFF_SPEED] + accel > ghostY[profile + 1] * 256 >> 8) {
            if (car != 0 && (carState[roadDistance + OFF_FLAGS] & 2) == 0) {
                accel = -128;
            } else {
                accel = -96;
            }
        }
        carState[roadDistance + 13] = accel;
        carState[roadDistance + OFF_SPEED] += accel;
        int topProfile = (carState[0] >> 1) * 12 + 10;
        int topSpeed = ghostY[topProfile + 1];
        // AI cars without bit 0x400 are capped at 1536, and bit 4 cars other than the rival are
        // held at the player's speed.
        if (car != 0 && (carState[roadDistance + OFF_FLAGS] & 0x400) == 0) {
            topSpeed = 1536;
        }
        if ((carState[roadDistance + OFF_FLAGS] & 4) != 0 && car != currentSegment + 1) {
            topSpeed = carState[OFF_SPEED];
        }
        // Cars without bit 0x8000 get the catch-up limit unless 5888 or more ahead of the player.
        // Once ahead of the player they drop to 0 and lose 0x400.
        if (!braking) {
            if (carState[roadDistance + OFF_TRACK] < carState[OFF_TRACK] + 8192 - 2304 && (carState[roadDistance + OFF_FLAGS] & 4) == 0) {
                int catchUpProfile = (carState[0] >> 1) * 12 + 6;
                topSpeed = ghostY[catchUpProfile + 1];
            } else if (carState[roadDistance + OFF_TRACK] > carState[OFF_TRACK]) {
                topSpeed = 0;
                carState[roadDistance + OFF_FLAGS] &= ~0x400;
            }
        }
        if (carState[14] != 0 && car == 0) {
            carState[OFF_SPEED] -= 48;
        }
        // The 614 floor is tested first, so a limit under 614 can leave speed below it for one
        // tick before the next tick lifts it back.
        if (carState[roadDistance + OFF_SPEED] < 614) {
            carState[roadDistance + OFF_SPEED] = 614;
        } else if (carState[roadDistance + OFF_SPEED] > topSpeed && (carState[roadDistance + OFF_FLAGS] & 2) == 0) {
            carState[roadDistance + OFF_SPEED] = topSpeed;
        }
        if (carState[roadDistance + OFF_TIMER] != 0) {
            carState[roadDistance + OFF_TIMER]--;
        } else {
            carState[roadDistance + OFF_FLAGS] &= ~0x4000;
        }
        if (carState[roadDistance + 26] > 0) {
            carState[roadDistance + 26]--;
        }
        // x -= x - y leaves x equal to y, so WAVEX takes field 14 and WAVEY takes the input value
        // every tick.
        carState[roadDistance + OFF_WAVEX] -= carState[roadDistance + OFF_WAVEX] - carState[roadDistance + 14];
        carState[roadDistance + OFF_WAVEY] -= carState[roadDistance + OFF_WAVEY] - carState[roadDistance + OFF_INPUT];
        carState[roadDistance + OFF_VX] = carState[roadDistance + OFF_SPEED] * readWaveSample(carState[roadDistance + OFF_WAVEX] >> 8 & 0x1ff) >> 16;
        if ((carState[roadDistance + OFF_FLAGS] & 0x1000) != 0) {
            // Bit 0x1000 replaces steering with a fixed drift, sample 24 or 488 by side. For the
            // player it also sets FLAG bit 0x20, which triggers the finish block.
            carState[roadDistance + OFF_VX] = 4864 * readWaveSample(24) >> 16;
            if (carState[roadDistance + OFF_X] < 0) {
                carState[roadDistance + OFF_VX] = 4864 * readWaveSample(488) >> 16;
            }
            if (car == 0 && (carState[OFF_FLAGS] & 0x20000) == 0) {
                FLAG |= 0x20;
            }
        }
        // waveTable bytes are signed, and the distance per tick is speed x waveTable[128] x 655 >>
        // 16.
        carState[roadDistance + 8] = carState[roadDistance + OFF_SPEED] * (waveTable[128] * 655) >> 16;
        carState[roadDistance + OFF_VF] = (carState[roadDistance + OFF_SPEED] >> 2) * readWaveSample(carState[roadDistance + OFF_WAVEY] >> 7 & 0x1ff) >> 16;
        carState[roadDistance + OFF_TRACK] += carState[roadDistance + 8];
        // The + 131072 keeps positions down to -131072 non-negative, giving 0..131071.
        carState[roadDistance + 4] = (carState[roadDistance + OFF_TRACK] + 131072) % 131072;
        if (car == 0) {
            // The player's X moves only inside ±((ghostState << 7) + 5120) or after bit 0x1000,
            // while AI cars always move.
            if (carState[OFF_X] <= (ghostState << 7) + 5120 && carState[OFF_X] >= -((ghostState << 7) + 5120)
                    || (carState[OFF_FLAGS] & 0x1000) != 0) {
                carState[OFF_X] += carState[OFF_VX] << 2;
            }
            if ((carState[OFF_FLAGS] & 0x80) == 0 && (carState[OFF_FLAGS] & 0x20000) == 0 && (xoff & 0xc) != 0) {
                // bossHealth follows the vertical move only while it stays strictly between 34 and
                // screenHeight - 34, and only with key bits 0xc held.
                if (34 < bossHealth - (carState[OFF_VF] >> 7) && bossHealth - (carState[OFF_VF] >> 7) < screenHeight - 34) {
                    bossHealth -= carState[OFF_VF] >> 7;
                }
                carState[OFF_Y] += carState[OFF_VF] << 2;
            }
        } else {
            carState[roadDistance + OFF_X] += carState[roadDistance + OFF_VX] << 2;
            carState[roadDistance + OFF_Y] += carState[roadDistance + OFF_VF] << 2;
        }
        // At zero ammo, deadline takes randomTiming only on the first tick before 0x1000 is set.
        if (carState[roadDistance + OFF_AMMO] <= 0) {
            if ((carState[roadDistance + OFF_FLAGS] & 0x1000) == 0) {
                deadline = randomTiming;
            }
            carState[roadDistance + OFF_AMMO] = 0;
            carState[roadDistance + OFF_FLAGS] |= 0x1000;
        }
        // Cars with 0x1000 are not held inside the road.
        if ((carState[roadDistance + OFF_FLAGS] & 0x1000) == 0) {
            if (carState[roadDistance + OFF_X] > (ghostState << 7) + 5120) {
                carState[roadDistance + OFF_X] = (ghostState << 7) + 5120;
            } else if (carState[roadDistance + OFF_X] < -((ghostState << 7) + 5120)) {
                carState[roadDistance + OFF_X] = -((ghostState << 7) + 5120);
            }
        }
        if (carState[roadDistance + OFF_Y] < 0) {
            carState[roadDistance + OFF_Y] = 0;
            if (carState[roadDistance + OFF_VF] < 0) {
                carState[roadDistance + OFF_VF] = 0;
            }
        }
        // - binds tighter than <<, so screenHeight 140 gives 98 << 8 = 25088.
        if (carState[roadDistance + OFF_Y] > screenHeight - 42 << 8) {
            carState[roadDistance + OFF_Y] = screenHeight - 42 << 8;
            if (carState[roadDistance + OFF_VF] > 0) {
                carState[roadDistance + OFF_VF] = 0;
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
            if (carState[OFF_TRACK] / airTime < 1 && (carState[OFF_FLAGS] & 0x80) == 0 && (carState[OFF_FLAGS] & 0x20000) == 0) {
                // Key bit 0x10 launches only with type 2 charged to 5. Otherwise a shot needs the
                // 0x800 lock and more than 5 ticks since the last, aimed at the rival or at
                // altTarget + 1 once the player is past it.
                if ((keyState2 & 0x10) != 0) {
                    if (carState[OFF_TYPE] != 0 && carState[OFF_TYPE] == 2 && carState[OFF_LLIFE] == 5) {
                        launchMissile(freeMissileSlot(), 0);
                        carState[OFF_LLIFE] = 0;
                    }
                } else if (carState[OFF_TYPE] > 4 && (carState[OFF_FLAGS] & 0x800) != 0 && carState[OFF_FIRE] > 5) {
                    int targetCar = currentSegment + 1;
                    if (carState[OFF_TRACK] > carState[targetCar * 27 + OFF_TRACK]) {
                        targetCar = altTarget + 1;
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
}
