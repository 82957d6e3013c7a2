import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas implements Runnable {
    private int screenHeight;
    private int frames;
    public DirectGraphics directGraphics;
    private int frame;
    public int fogDistance;
    private int cellIndex;
    private short accelRate;
    public int angleRange;
    private int moveSpeed;
    public short[] elementScales;
    private short energy;
    private int turnSpeed;


    public byte[] cellEntityIds;
    private byte[] elementSizes;
    private short baseX;
    public short[][] elementPositions;
    public int[][] elementDraw;
    public short[][] elementStats;

    public short[] enemyZ;
    public short[][] digitTiles;
    private byte[] elementKinds;
    public short[] animationFrames;
    public short[] colorRamp;

    public short[] sinTable2;
    public short[][] blockData;

    public byte[][] animFrames;
    public short[] activeUnits;
    public short[][][] animTextures;

    public Sprite[] buttons;
    public Sprite[] enemies;
    public Sprite[] sprites;

    public short[] elementTiles;

    public Vector effects;
    private boolean flashing;
    private int heading = 0;
    private long lastActionTime;
    public int tickCount = 0;
    public int mapWidth;
    public int mapHeight;
    public int[] tileTypes;
    public short[] columnCache;
    private int posX = 0;
    private int camY = 0;
    public byte[] animFrames3;
    public byte[] animTimers;
    public byte[] animSpeeds;
    private short currentTile;
    private byte difficulty;
    private byte direction;
    private byte lastDir;
    private byte lastIndex;
    private byte coins2;
    private boolean dirty2 = false;
    private byte state;
    public byte[][] elementSizes2;
    private byte keys;
    private byte ammo;
    public short[] arcTable;
    public byte elementCount;
    public byte[] elementTypes;
    private short frameIndex;
    public int cameraShift;
    private byte[][] cameraOffsets;


    // Steps each door through closing/opening, holding open on a timer, and reopening.
    public boolean updateHealth() {
        boolean changed = false;
        if (animTimers != null) {
            for (int i = 0; i < animSpeeds.length; i++) {
                if (animSpeeds[i] == 1) {
                    // animFrames3 runs from 64 down to 0 in steps of 8, so opening takes 8 ticks.
                    // The door then stays open (state 2, the only passable state) for 120 ticks,
                    // and closes back to 64 in state 8.
                    if (animFrames3[i] <= 0) {
                        animFrames3[i] = 0;
                        animSpeeds[i] = 2;
                        animTimers[i] = 120;
                    } else {
                        animFrames3[i] -= 8;
                    }
                    changed = true;
                } else if (animSpeeds[i] == 4) {
                    if (animFrames3[i] >= 64) {
                        animFrames3[i] = 64;
                        animSpeeds[i] = 8;
                    } else {
                        animFrames3[i] += 8;
                    }
                    changed = true;
                } else if (animSpeeds[i] == 2) {
                    // Counting down the open time does not report a change; only moving frames do.
                    if (animTimers[i] == 0) {
                        animSpeeds[i] = 4;
                    } else if (animTimers[i] > 0) {
                        animTimers[i]--;
                    }
                }
            }
        }
        return changed;
    }

    // Moves the player by the pressed keys and pushes it back out of walls and closed doors.
    public boolean updateCar() {
        int offsetX = 0;
        int accel = 0;
        int sideX = 0;
        int sideY = 0;
        int offsetW = 0;
        int offsetV = 0;
        boolean needsUpdate = false;

        if (ammo == 1) {
            accel = moveSpeed;
        } else if (ammo == -1) {
            accel = -moveSpeed;
        }

        if (keys == 1) {
            offsetX = moveSpeed;
        } else if (keys == -1) {
            offsetX = -moveSpeed;
        }

        if (coins2 != 0) {
            // A single wrap keeps heading in 0..359, which holds only while turnSpeed is below
            // 360.
            heading += coins2 == 1 ? -turnSpeed : turnSpeed;
            if (heading >= 360) {
                heading -= 360;
            } else if (heading < 0) {
                heading += 360;
            }
            needsUpdate = true;
        }

        if (offsetX == 0 && accel == 0) {
            // A door closing or closed on the player's own cell is sent back to opening, so it
            // cannot shut on a standing player.
            if (tileTypes[currentTile] == -15 && animSpeeds[cellEntityIds[currentTile]] >= 4) {
                animSpeeds[cellEntityIds[currentTile]] = 1;
            }
        } else {
            // The trig tables carry 12 fractional bits, so the step is rotated by heading and
            // shifted back by 12.
            int accel2 = offsetX * cosLookup(heading) - accel * sinTable2[heading];
            int offsetY = accel * cosLookup(heading) + offsetX * sinTable2[heading];

            // Positions are kept relative to the map centre, with y pointing up. Adding
            // mapWidth*64 and flipping y gives map units of 128 per cell. For example, with
            // mapWidth 10, posX 0 is x 640, which is cell column 5.
            int col = posX + (mapWidth << 6);
            int row = (mapHeight << 6) - camY;
            int xx = col + (accel2 >> 12);
            int yy = row - (offsetY >> 12);
            int target = (yy >> 7) * mapWidth + (xx >> 7);

            // Picking up a type 8 element ends the move at once: the phase advances and the
            // position is left unchanged.
            if (tileTypes[target] == -3) {
                if (elementTypes[cellEntityIds[target]] == 8) {
                    advancePhase(2);
                    return true;
                }
                applyPickup(cellEntityIds[target]);
            }

            // the target cell is a wall or a closed door
            if (tileTypes[target] >= 0 || tileTypes[target] == -15 && animSpeeds[cellEntityIds[target]] != 2) {
                if (tileTypes[target] == -15 && animSpeeds[cellEntityIds[target]] >= 4) {
                    animSpeeds[cellEntityIds[target]] = 1;
                }
                int iconX = target % mapWidth << 7;
                int iconY = target / mapWidth << 7;

                // Each offset would place the point 46 units outside the blocked cell, on the side
                // it came from. Only the smaller push is tried first. If that lands in another
                // blocked cell, the other axis is tried. If both fail, both pushes are applied.
                if (xx > col) {
                    offsetW = -(xx - iconX + 45 + 1);
                } else if (col >= xx) {
                    offsetW = iconX + 128 - xx + 45 + 1;
                }

                if (yy > row) {
                    offsetV = -(yy - iconY + 45 + 1);
                } else if (row >= yy) {
                    offsetV = iconY + 128 - yy + 45 + 1;
                }

                int absW = Math.abs(offsetW);
                int absV = Math.abs(offsetV);

                if (absW > absV) {
                    yy += offsetV;
                } else {
                    xx += offsetW;
                }

                int retry = (yy >> 7) * mapWidth + (xx >> 7);
                if (tileTypes[retry] >= 0 || tileTypes[retry] == -15 && animSpeeds[cellEntityIds[retry]] != 2) {
                    if (absW > absV) {
                        yy -= offsetV;
                        xx += offsetW;
                    } else {
                        xx -= offsetW;
                        yy += offsetV;
                    }

                    int retry2 = (yy >> 7) * mapWidth + (xx >> 7);
                    if (tileTypes[retry2] >= 0 || tileTypes[retry2] == -15 && animSpeeds[cellEntityIds[retry2]] != 2) {
                        if (absW > absV) {
                            yy += offsetV;
                        } else {
                            xx += offsetW;
                        }
                    }
                }

                dirty2 = true;
            }

            int middle = (yy >> 7) * mapWidth + (xx >> 7);
            int left = middle - 1;
            int right = middle + 1;
            int pushX = 0;
            int pushY = 0;
            int redo = Math.abs(xx) & 0x7f;
            int redo2 = Math.abs(yy) & 0x7f;

            // keep a margin of 45 from a wall or closed door on the left or right
            if (redo <= 45) {
                if (tileTypes[left] < 0 && (tileTypes[left] != -15 || animSpeeds[cellEntityIds[left]] == 2)) {
                    sideX = -1;
                } else {
                    if (tileTypes[left] == -15 && animSpeeds[cellEntityIds[left]] >= 4) {
                        animSpeeds[cellEntityIds[left]] = 1;
                    }
                    pushX = 45 - redo + 1;
                    sideX = 1;
                }
            } else if (redo >= 83) {
                if (tileTypes[right] < 0 && (tileTypes[right] != -15 || animSpeeds[cellEntityIds[right]] == 2)) {
                    sideX = -1;
                } else {
                    if (tileTypes[right] == -15 && animSpeeds[cellEntityIds[right]] >= 4) {
                        animSpeeds[cellEntityIds[right]] = 1;
                    }
                    pushX = -(45 - (128 - redo) + 1);
                    sideX = 1;
                }
            }

            int up = middle - mapWidth;
            int down = middle + mapWidth;

            // same margin above and below
            if (redo2 <= 45) {
                if (tileTypes[up] < 0 && (tileTypes[up] != -15 || animSpeeds[cellEntityIds[up]] == 2)) {
                    sideY = -1;
                } else {
                    if (tileTypes[up] == -15 && animSpeeds[cellEntityIds[up]] >= 4) {
                        animSpeeds[cellEntityIds[up]] = 1;
                    }
                    pushY = 45 - redo2 + 1;
                    sideY = 1;
                }
            } else if (redo2 >= 83) {
                if (tileTypes[down] < 0 && (tileTypes[down] != -15 || animSpeeds[cellEntityIds[down]] == 2)) {
                    sideY = -1;
                } else {
                    if (tileTypes[down] == -15 && animSpeeds[cellEntityIds[down]] >= 4) {
                        animSpeeds[cellEntityIds[down]] = 1;
                    }
                    pushY = -(45 - (128 - redo2) + 1);
                    sideY = 1;
                }
            }

            // both sides are free: check the diagonal corner cell
            if (sideX < 0 && sideY < 0) {
                if (redo <= 45) {
                    middle--;
                } else {
                    middle++;
                }

                int corner;
                if (redo2 <= 45) {
                    corner = middle - mapWidth;
                } else {
                    corner = middle + mapWidth;
                }

                if (tileTypes[corner] >= 0) {
                    int slideX;
                    if (redo <= 45) {
                        slideX = Math.abs(col - xx);
                    } else {
                        slideX = -Math.abs(col - xx);
                    }

                    int slideY;
                    if (redo2 <= 45) {
                        slideY = Math.abs(row - yy);
                    } else {
                        slideY = -Math.abs(row - yy);
                    }

                    if (Math.abs(slideX) < Math.abs(slideY)) {
                        yy += slideY;
                    } else {
                        xx += slideX;
                    }

                    pushX = 0;
                    pushY = 0;
                }
            }

            if (pushX != 0) {
                xx += pushX;
                dirty2 = true;
            }

            if (pushY != 0) {
                yy += pushY;
                dirty2 = true;
            }

            if (pushY == 0 && pushX == 0) {
                dirty2 = false;
            }

            // Converted back to centre-relative coordinates, the inverse of the mapping at 155.
            posX = xx - (mapWidth << 6);
            camY = (mapHeight << 6) - yy;

            currentTile = tileIndexAt(posX, camY);

            needsUpdate = true;
        }

        return needsUpdate;
    }


    public boolean updateState2() {
        int spare1 = 0;
        boolean needsUpdate = false;
        if (frame == 0) {
            needsUpdate = moveAndCollide();
        } else {

            needsUpdate = updateCar();
        }
        if (needsUpdate) {

            frameIndex++;

            if (frameIndex == animationFrames.length) {
                frameIndex = 0;
            }
        }
        if (state > 0) {
            // state 1 plays a sequence chosen by difficulty, state 2 ramps accelRate up to
            // cellIndex, and state 3 ramps it back down. While any state is running, a redraw is
            // requested every tick.
            if (state == 1) {
                if (difficulty == 0) {

                    // Two steps 30 frames apart take accelRate from -4 through -2 to 0. baseX goes
                    // from -16 to -8 and is then reset to 0.
                    if (accelRate == 0) {

                        baseX = -16;
                        accelRate = -4;
                    } else if (frames >= 30) {

                        frames = 0;

                        if (accelRate < 0) {

                            baseX += 8;
                            accelRate += 2;
                        }

                        if (accelRate >= 0) {

                            state = 0;
                            baseX = 0;
                            accelRate = 0;
                        }
                    }
                } else if (difficulty == 2) {
                    // lastIndex climbs 0 to 2, calling attackMonsters on reaching 2, then falls
                    // back and ends when it drops below 0. baseX goes down by 24 and back up by
                    // 24, and accelRate rises by 6 and falls by 6, so both return to their start.
                    // cameraOffsets is indexed only with 0..2.
                    if (lastIndex == 0 && lastDir == 0) {

                        lastDir = 1;
                    } else if (lastDir != 0) {
                        if (lastDir == 1) {

                            lastIndex++;

                            if (lastIndex == 2) {

                                attackMonsters();

                            } else if (lastIndex > 2) {
                                lastIndex = 2;
                                lastDir = -1;
                            }
                            baseX -= 8;
                            accelRate += 2;
                        }

                        if (lastDir == -1) {

                            lastIndex--;

                            if (lastIndex < 0) {

                                lastDir = 0;
                                state = 0;
                                lastIndex = 0;
                            }
                            baseX += 8;
                            accelRate -= 2;
                        }

                        cameraShift = cameraOffsets[lastIndex][0];


                        fogDistance = cameraOffsets[lastIndex][1];
                    }
                } else if (difficulty == 1) {
                    if (lastDir == 0) {

                        // accelRate first drops to -8. With energy 0 it climbs back to 0 by 4 per
                        // tick. Otherwise it rises by 14 per tick until it reaches cellIndex, then
                        // falls by 14 per tick; baseX is reset at the end because the steps need
                        // not return it to 0.
                        if (accelRate == 0) {

                            accelRate = -8;
                            lastIndex = 1;
                        } else if (accelRate == -8) {

                            lastDir = 1;
                        }
                    } else if (lastDir == 1) {
                        if (energy == 0) {
                            if (accelRate < 0) {

                                accelRate += 4;
                            }
                            if (accelRate >= 0) {

                                state = 0;
                                lastDir = 0;
                                accelRate = 0;
                            }
                        } else if (accelRate < cellIndex) {
                            baseX += 2;
                            accelRate += 14;
                            if (accelRate >= cellIndex) {

                                lastDir = -1;
                                lastIndex = 0;
                            }
                        }
                    } else if (lastDir == -1 && accelRate > 0) {

                        baseX -= 2;
                        accelRate -= 14;
                        if (accelRate <= 0) {

                            state = 0;
                            lastDir = 0;
                            baseX = 0;
                            accelRate = 0;
                        }
                    }
                }
            } else if (state == 2) {
                if (accelRate < cellIndex) {

                    accelRate += 8;
                    baseX += 4;
                    // A pending direction is taken as the next difficulty (direction - 1) and
                    // consumed before stepLevel runs.
                    if (accelRate >= cellIndex) {
                        state = 3;
                        if (direction != -1) {

                            difficulty = (byte) (direction - 1);
                            direction = -1;
                        }
                        stepLevel(true);
                    }
                }
            } else if (state == 3 && accelRate > 0) {

                accelRate -= 8;
                baseX -= 4;
                if (accelRate <= 0) {

                    state = 0;
                    accelRate = 0;
                    baseX = 0;
                }
            }
            needsUpdate = true;
        }
        if (frame == 1 && updateHealth()) {
            needsUpdate = true;
        }
        return needsUpdate;
    }

    // Projects the elements in the field of view onto screen columns and sorts them far to near.
    public void projectElements() {
        int spare1 = 0;
        int heading3 = 0;
        int spare3 = 0;
        int spare4 = 0;
        int startAngle = heading - 45;
        int endAngle = heading + 45;
        int spare6 = 0;
        int spare7 = 0;
        int spare8 = 0;
        int visibleCount = 0;
        int spare10 = 0;
        int upDown = 0;
        int leftRight = 0;
        byte spare12 = 0;
        int spare13 = 0;


        if (startAngle < 0) {
            startAngle += 360;
            endAngle += 360;
        }


        // When the cone crosses 0°, angles below the overflow are lifted by 360 to keep the range
        // contiguous. For example, heading 10 gives a cone of 325..415 and overflow 55, so an
        // element at 20° is tested as 380.
        if (endAngle > 360) {
            spare12 = (byte) (endAngle - 360);
        }

        // The negated heading, kept in 0..359, rotates world offsets into the view frame.
        heading3 = 360 - heading;
        if (heading3 >= 360) {
            heading3 -= 360;
        }
        try {

            for (int i = 0; i < elementCount; i++) {
                if (elementTypes[i] != 8 && elementTypes[i] != -1) {
                    int offsetX = elementPositions[0][i] - posX;
                    int offsetY = elementPositions[1][i] - camY;
                    // Forcing both magnitudes to at least 1 keeps the divisions below from
                    // dividing by zero.
                    spare3 = Math.abs(offsetX);
                    spare4 = Math.abs(offsetY);
                    if (spare3 == 0) {
                        spare3 = 1;
                    }
                    if (spare4 == 0) {
                        spare4 = 1;
                    }

                    int angtemp = 0;
                    if (spare3 >= spare4) {

                        // The smaller magnitude is divided by the larger one and scaled by 1024,
                        // so the arcTable index runs 0..1024. Above 45°, the complement 90 - atan
                        // is used instead.
                        int n = spare4 << 10;
                        n /= spare3;
                        angtemp = arcTable[n];
                    } else {

                        int n = spare3 << 10;
                        n /= spare4;
                        angtemp = 90 - arcTable[n];
                    }


                    if (offsetY < 0) {
                        if (offsetX < 0) {
                            angtemp += 180;
                        } else {
                            angtemp = 360 - angtemp;
                        }
                    } else if (offsetX < 0) {
                        angtemp = 180 - angtemp;
                    }


                    if (angtemp < spare12) {
                        angtemp += 360;
                    }

                    // upDown is 0 here, so each element is shifted by 2 along the heading and by
                    // -45 across it before projection.
                    int offsetX2 = offsetX + (-(cosLookup(heading) << 1) + (upDown - 45) * sinTable2[heading] >> 12);


                    int offsetY2 = offsetY + (-(sinTable2[heading] << 1) - (upDown - 45) * cosLookup(heading) >> 12);


                    // View-space depth. It becomes the sort key in colorRamp and is compared
                    // against columnCache.
                    leftRight = (offsetX2 * cosLookup(heading3) >> 12) - (offsetY2 * sinTable2[heading3] >> 12);

                    colorRamp[i] = (short) leftRight;

                    if (angtemp >= startAngle && angtemp <= endAngle) {

                        flashing = true;

                        // Column 0 corresponds to endAngle, and the column grows by
                        // 1024/angleRange per degree toward startAngle. It is clamped to the 208
                        // screen columns 0..207.
                        int distance = (endAngle - angtemp << 10) / angleRange;

                        if (distance < 0) {
                            distance = 0;
                        } else if (distance > 207) {
                            distance = 207;
                        }
                        int width = 0;


                        if (tileTypes[elementTiles[i]] == -40) {

                            // Scale is 11300/(depth+50), rounded down to an even number. Depth 63
                            // gives 100. Above 100, only a quarter of the excess is kept: depth 0
                            // gives 226, which becomes 131, with a row offset of (-31 >> 1) + 21 =
                            // 5.
                            elementScales[i] = (short) (11300 / (leftRight + 50) >> 1 << 1);
                            if (elementScales[i] > 100) {

                                short heading2 = (short) (100 + (elementScales[i] - 100 >> 2));
                                elementDraw[i][3] = (100 - heading2 >> 1) + 21;
                                elementScales[i] = heading2;

                            } else {

                                elementDraw[i][3] = (100 - elementScales[i] >> 1) + 21;
                            }
                            width = elementSizes2[elementTypes[i]][0] * elementScales[i] / elementSizes2[elementTypes[i]][1];


                        } else if (tileTypes[elementTiles[i]] == -3) {

                            elementScales[i] = (short) (11300 / (leftRight + 50) >> 1 << 1);


                            elementDraw[i][3] = (100 - elementScales[i] >> 1) + 21;

                            if (elementTypes[i] < 3) {

                                // The row offset grows by exactly what the scale loses, so offset
                                // + scale stays where it was at full size. The same holds for the
                                // caps below and for the kind-dependent shrink at 685.
                                elementDraw[i][3] += elementScales[i] - (elementScales[i] >> 2);
                                elementScales[i] >>= 2;
                            } else {

                                short heading2 = (short) (elementScales[i] >> 1);
                                if (elementTypes[i] < 5 && heading2 > 45) {
                                    heading2 = 45;
                                } else if (elementTypes[i] == 5 && heading2 > 35) {
                                    heading2 = 35;
                                }
                                elementDraw[i][3] += elementScales[i] - heading2;
                                elementScales[i] = heading2;
                            }
                            width = elementSizes2[elementTypes[i]][0] * elementScales[i] / elementSizes2[elementTypes[i]][1];

                        } else {
                            int m;
                            // Kinds 18 and up pick frame set 3 + (kind - 18). Kinds below 2 use
                            // set 2, kinds 2..9 use set 0, and kinds 10..17 use set 1. Because the
                            // absolute depth is used, the divisor is at least 50.
                            if (elementKinds[cellEntityIds[elementTiles[i]]] >= 18) {

                                int elementStat4 = elementKinds[cellEntityIds[elementTiles[i]]] - 18;

                                m = 3 + elementStat4;




                                elementScales[i] = (short) (11300 / (Math.abs(leftRight) + 50));
                                if (elementScales[i] > 100) {
                                    elementScales[i] = 100;
                                } else if (elementScales[i] < 20) {
                                    elementScales[i] = 20;
                                }


                                elementDraw[i][3] = (100 - elementScales[i] >> 1) + 18;


                                short heading2;
                                switch (elementStat4) {
                                    case 1:
                                        heading2 = (short) (elementScales[i] * 2 / 3);
                                        break;
                                    case 2:
                                        heading2 = (short) (elementScales[i] >> 1);
                                        break;
                                    case 3:
                                        heading2 = (short) (elementScales[i] / 5);
                                        break;
                                    default:
                                        heading2 = elementScales[i];
                                        break;
                                }

                                elementDraw[i][3] += elementScales[i] - heading2;

                                elementScales[i] = heading2;

                            } else {
                                if (elementKinds[cellEntityIds[elementTiles[i]]] < 2) {
                                    m = 2;
                                } else {
                                    m = elementKinds[cellEntityIds[elementTiles[i]]] < 10 ? 0 : 1;
                                }


                                elementScales[i] = (short) (11300 / (Math.abs(leftRight) + 50));
                                if (elementScales[i] > 100) {
                                    elementScales[i] = 100;
                                } else if (elementScales[i] < 20) {
                                    elementScales[i] = 20;
                                }

                                elementDraw[i][3] = (100 - elementScales[i] >> 1) + 18;
                            }

                            width = animFrames[m][0] * elementScales[i] / animFrames[m][1];
                        }

                        if (width > 0) {
                            int offsetY3 = distance - (width >> 1);
                            int offsetX3 = offsetY3 + width;
                            // An element is listed if either of its edge columns lies in 0..207
                            // and is nearer than the wall depth cached for that column.
                            // columnCache holds one entry per two columns, hence the >> 1. Columns
                            // between the two edges are not tested.
                            if (offsetY3 >= 0 && offsetY3 <= 207 && columnCache[offsetY3 >> 1] > leftRight || offsetX3 >= 0 && offsetX3 <= 207 && columnCache[offsetX3 >> 1] > leftRight) {

                                if (tileTypes[elementTiles[i]] == -20) {

                                    elementStats[cellEntityIds[elementTiles[i]]][5] = 1;
                                }

                                activeUnits[visibleCount] = (short) i;

                                elementDraw[i][0] = distance;

                                elementDraw[i][1] = width;

                                visibleCount++;
                            }
                        }
                        if (tileTypes[elementTiles[i]] == -20 && elementKinds[cellEntityIds[elementTiles[i]]] < 18 && elementStats[cellEntityIds[elementTiles[i]]][5] == 1) {
                            if (elementKinds[cellEntityIds[elementTiles[i]]] <= 1) {


                            } else {
                                // The angle stored on the last pass is compared with the current
                                // one. When it shrinks, kinds 2..4 jump to 9 and 10..13 jump to
                                // 17. When it grows, 6..9 drop to 5 and 14..17 drop to 13. Kinds
                                // 0, 1 and 5 are never changed by these rules.
                                if (elementStats[cellEntityIds[elementTiles[i]]][10] > angtemp) {
                                    if (elementKinds[cellEntityIds[elementTiles[i]]] < 5 || elementKinds[cellEntityIds[elementTiles[i]]] > 9 && elementKinds[cellEntityIds[elementTiles[i]]] < 14) {


                                        elementKinds[cellEntityIds[elementTiles[i]]] = (byte) (elementKinds[cellEntityIds[elementTiles[i]]] < 5 ? 9 : 17);
                                    }
                                } else if (elementStats[cellEntityIds[elementTiles[i]]][10] < angtemp) {
                                    if (elementKinds[cellEntityIds[elementTiles[i]]] > 5 && elementKinds[cellEntityIds[elementTiles[i]]] < 10 || elementKinds[cellEntityIds[elementTiles[i]]] > 13) {


                                        elementKinds[cellEntityIds[elementTiles[i]]] = (byte) (elementKinds[cellEntityIds[elementTiles[i]]] > 13 ? 13 : 5);
                                    }
                                }
                                if (elementStats[cellEntityIds[elementTiles[i]]][11] < leftRight && elementKinds[cellEntityIds[elementTiles[i]]] < 10) {
                                    // Kinds 2..9 and 10..17 are two parallel sets of eight, and
                                    // (kind - 2 & 7) keeps the position within a set. For example,
                                    // kind 5 becomes 13 here and kind 13 becomes 5 below. The set
                                    // flips when the signed depth rises above or falls below the
                                    // value stored on the last pass.
                                    elementKinds[cellEntityIds[elementTiles[i]]] = (byte) ((elementKinds[cellEntityIds[elementTiles[i]]] - 2 & 7) + 10);

                                } else if (elementStats[cellEntityIds[elementTiles[i]]][11] > leftRight && elementKinds[cellEntityIds[elementTiles[i]]] > 10) {
                                    elementKinds[cellEntityIds[elementTiles[i]]] = (byte) ((elementKinds[cellEntityIds[elementTiles[i]]] - 2 & 7) + 2);
                                }
                            }
                        }
                    }
                    // Angle and depth are stored on every pass, inside the view cone or not, so
                    // the next comparison starts from the latest position.
                    if (tileTypes[elementTiles[i]] == -20 && elementKinds[cellEntityIds[elementTiles[i]]] < 18) {

                        elementStats[cellEntityIds[elementTiles[i]]][11] = (short) Math.abs(leftRight);

                        elementStats[cellEntityIds[elementTiles[i]]][10] = (short) angtemp;
                    }
                }
            }

            // Exchange sort, largest depth first, so that drawing in list order paints far
            // elements before near ones. The inner loop stops at the first -1, so a list that is
            // not full must end with a -1 entry.
            for (int m = 0; m < activeUnits.length - 1; m++) {
                for (int n = m + 1; n < activeUnits.length; n++) {
                    if (activeUnits[n] == -1) {
                        break;
                    }

                    if (colorRamp[activeUnits[n]] > colorRamp[activeUnits[m]]) {
                        short temp = activeUnits[n];
                        activeUnits[n] = activeUnits[m];
                        activeUnits[m] = (short) temp;
                    }
                }
            }
        } catch (Exception k) {
            // Any exception ends the pass, and elements not yet reached are left out of
            // activeUnits.
            k.printStackTrace();

            System.out.println("_elementsType  " + elementTypes);

        }
    }

    public void drawElements(Graphics g, DirectGraphics dg) {
        int heading = 0;
        for (int i = 0; i < elementCount; i++) {
            if (activeUnits[i] == -1) {
                break;
            }
            short s = activeUnits[i];


            if (tileTypes[elementTiles[s]] == -3 || tileTypes[elementTiles[s]] == -40) {


                drawSprite(g, dg, s);


            } else if (tileTypes[elementTiles[s]] == -20) {

                drawSpriteLayers(g, dg, cellEntityIds[elementTiles[s]]);
            }
        }

        for (int j = 0; j < 5; j++) {
            try {
                // -1 marks an empty slot. Each of the five slots has its own try, so one failing
                // enemy does not stop the rest. They are drawn after all sorted elements.
                if (enemyZ[j] != -1)
                    if (blockData[enemyZ[j]] != null) {
                        drawSprite2(g, dg, enemyZ[j]);
                    }
            } catch (Exception k) {
                k.printStackTrace();
            }
        }
    }


    public void drawSprite2(Graphics g, DirectGraphics dg, int n) {
        try {
            int heading = 0;
            int spare2 = 0;
            int spare3 = 0;
            int spare4 = 0;
            int spare5 = 0;
            int heading3 = blockData[n][11] >> 1;
            int offsetX = 10;
            int offsetY = 10;
            // A fresh array is all zeros, which in 4444 ARGB is fully transparent, so skipped
            // columns draw nothing.
            short[] data2 = new short[blockData[n][11] * blockData[n][10]];
            int spare8 = (offsetX << 8) / blockData[n][11];
            int accel = 0;
            // The frame cycles 0..2 on every call, even when the draw then fails.
            blockData[n][15] = (short) ((blockData[n][15] + 1) % 3);

            // Each screen column samples the 10-column source at a step of 10/width in 8.8 fixed
            // point. For width 20, that is 128, or half a source column per screen column. Columns
            // outside the screen, or nearer walls by columnCache, are skipped.
            for (int i = 0, offsetY3 = -heading3; i < blockData[n][11]; i++, offsetY3++, accel += spare8) {
                int k = blockData[n][14] + offsetY3;

                if (k >= 0 && k <= 207 && blockData[n][12] < columnCache[k >> 1]) {
                    copyColumns(i, 0, accel >> 8, blockData[n][10], blockData[n][15], digitTiles, offsetX, offsetY, data2, 61440, blockData[n][11]);

                }
            }
            dg.drawPixels(data2, true, 0, blockData[n][11], blockData[n][14] - heading3, blockData[n][13] + 35, blockData[n][11], blockData[n][10], 0, 4444);


            data2 = null;
        } catch (Exception k) {
            System.out.println("draw stone");
        }
    }
}
