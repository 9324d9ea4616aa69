/*
 * Handles the player's side of a tile-based game on a javax.microedition Canvas: movement
 * collision against the map and its occupants, drawing the layered player sprite, loading
 * per-level sprite index tables from a bundled resource, and a 72-slot item store. getCollision
 * combines checkBounds, checkTile and scans of the shared traps, actors and mapObjects arrays into
 * one result code. As side effects it records trapIndex and touchedObject and hides the object it
 * hits. drawPlayer only reads state that other code leaves in facing, attackStep, actionType,
 * poseIndex and related fields, and expects gameData, the image arrays and the camera to be set
 * first. loadSpriteTable needs levelId and mode set before it runs, and addItem and removeItem
 * share the slot layout kept in gameData.histories.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameTables {
    public boolean stateFlag;
    public byte[] dataBuffer;
    public static Graphics g;
    public short stateCode;
    public byte tileGroup;
    public int cameraX;
    public int cameraY;
    public FrameData gameData;
    public byte actorCount;
    public byte mapObjectCount;
    public String message;

    // Map layers and the map header (rows, columns, tile format)
    public byte[][] mapData;
    /**
     * Second tile layer, indexed [row][column] like mapData and read with the same offset rule in
     * getCollision. Its values pick which tiles count as special.
     */
    public byte[][] mapTiles;
    public byte[] mapInfo;

    public Image[] iconImages;
    public Image[] imArms;
    public Image[] barImages;
    public Image[] imNums;
    public int[] scores;
    /**
     * getCollision scans only the first mapObjectCount entries and sets visible to false on the
     * object the player walks into.
     */
    public MapObject[] mapObjects;
    public int frameCounter;
    public int showEmote;
    public int specialMode;
    public int specialType;
    public int poseIndex;
    public int poseOverride;
    public int[] indices;
    public int mode;
    public int[] iconIndex;
    /**
     * getCollision always scans indices 0 to 9 here and counts only entries whose active field is
     * 1, so the array needs at least ten entries.
     */
    public Trap[] traps;
    public int auxCounter;
    /**
     * Set by getCollision to the index of the trap that produced result 4; it is left unchanged
     * when no trap is hit.
     */
    public int trapIndex;
    /**
     * When this is 3, getCollision reports every move as blocked (1), whatever the tiles and
     * occupants are.
     */
    public int playerState;
    public InputStream resourceStream;

    // Player position in pixels and the tile the player stands on
    public int playerX;
    public int playerY;
    public int cursorX;
    public int cursorY;

    public int facing;
    /**
     * A value other than -1 replaces facing as the direction drawPlayer uses, so the sprite can
     * point one way while facing keeps another.
     */
    public int forcedFacing;
    public int actionPhase;
    public int actionType;
    /**
     * 0 means no attack is running and the resting arm is drawn. A positive value n makes
     * drawPlayer read moveTable at index n - 1 for the current party member's typ.
     */
    public int attackStep;
    public int effectVisible;
    public int classId;
    public int gameMode;
    /**
     * Holds the index of the touched map object plus one, as set by getCollision.
     */
    public byte touchedObject;
    public short levelId;
    public short chapter;
    /**
     * Index into gameData.entries; drawPlayer reads that entry's typ for the move table and its
     * options[0][0] to decide whether the weapon layers are drawn.
     */
    public byte partyIndex;
    public int damageValue;
    public int damageShown;
    /**
     * getCollision treats an actor as blocking only when its state is 1 and its life is above 0,
     * and it looks at the first actorCount entries.
     */
    public MovingSprite[] actors;
    /**
     * Added to the camera-relative position in drawPlayer, so it shifts the whole sprite on screen
     * without moving the player in the world.
     */
    public int drawOffsetX;
    public int drawOffsetY;
    private int spareCounter;

    /**
     * Checks the tiles the player would enter when moving in the given direction.
     * Returns 0 when free, 1 when blocked, 2 for an actor, 3 for a map object,
     * 4 for a trap and 5 for a special tile.
     */
    public final short getCollision(int direction, int distance) {
        int result = 0;
        int trap = 0;
        int row2 = 0;
        int row1 = 0;
        int col2 = 0;
        int col1 = 0;
        // Local copies shadow the fields of the same names, so the method works on one snapshot of
        // the position. Bounds are still checked against this.cursorX and this.cursorY.
        int playerX = this.playerX;
        int playerY = this.playerY;
        int cursorX = this.cursorX;
        int cursorY = this.cursorY;
        int step = distance;
        int checkTerrain = 1;
        // Direction 0 moves toward smaller y. The probe is two tiles side by side, taken from the
        // player's left and right edges at x - 7 and x + 7.
        if (direction == 0) {
            col1 = (playerX - 7) / 16;
            col2 = (playerX + 7) / 16;
            // A probe edge that lands exactly on a tile boundary belongs to the tile above it. For
            // example, with playerY 48 and step 8 the edge is 32, which gives row 2 - 1 = 1. With
            // playerY 40 and step 8 the edge is 24, which gives row 1 directly.
            if ((playerY - step - 8) % 16 == 0) {
                row2 = row1 = (playerY - step - 8) / 16 - 1;
            } else {
                row2 = row1 = (playerY - step - 8) / 16;
            }
            // When the probed row equals cursorY, checkTile is skipped and the result starts as
            // blocked (1). Later occupant or special-tile checks can still replace that value.
            if (row1 == cursorY) {
                checkTerrain = 0;
            }
        } else if (direction == 1) {
            col1 = (playerX - 7) / 16;
            col2 = (playerX + 7) / 16;
            // Moving toward larger y probes at playerY + step, with no 8-pixel margin, so the two
            // vertical directions use different edges of the player box.
            if ((playerY + step) % 16 == 0) {
                row2 = row1 = (playerY + step) / 16 - 1;
            } else {
                row2 = row1 = (playerY + step) / 16;
            }
            if (row1 == cursorY) {
                checkTerrain = 0;
            }
        } else if (direction == 2) {
            // Sideways moves probe a single column at the leading edge, x - 7 - step or x + 7 +
            // step, and a single row taken from playerY with the same exact-boundary rule. That is
            // why col1 equals col2 and row1 equals row2.
            col1 = col2 = (playerX - 7 - step) / 16;
            if (playerY % 16 == 0) {
                row1 = row2 = playerY / 16 - 1;
            } else {
                row1 = row2 = playerY / 16;
            }
            if (col1 == cursorX) {
                checkTerrain = 0;
            }
        } else if (direction == 3) {
            col1 = col2 = (playerX + 7 + step) / 16;
            if (playerY % 16 == 0) {
                row1 = row2 = playerY / 16 - 1;
            } else {
                row1 = row2 = playerY / 16;
            }
            if (col1 == cursorX) {
                checkTerrain = 0;
            }
        }
        // Any exception thrown inside this block is swallowed. The result then keeps whatever
        // value was set before the failure, and the checks after it are skipped.
        try {
            // Tiles and occupants are examined only when every probed coordinate, and the current
            // tile, lies inside the map. Otherwise the result stays 0.
            if (checkBounds(col1, col2, row1, row2, this.cursorX, this.cursorY) == 0) {
                // Tiles are stored as signed bytes unless the map uses format 2 or 3
                int tileOffset;
                // Adding 128 moves a signed byte into 0..255 for formats other than 2 and 3. For
                // example, byte -128 becomes 0 and byte 36 becomes 164. Formats 2 and 3 compare
                // the raw signed values.
                if (mapInfo[2] != 2 && mapInfo[2] != 3) {
                    tileOffset = 128;
                } else {
                    tileOffset = 0;
                }
                int tile1 = mapData[row1][col1] + tileOffset;
                int tile2 = mapData[row2][col2] + tileOffset;
                int layer1 = mapTiles[row1][col1] + tileOffset;
                int layer2 = mapTiles[row2][col2] + tileOffset;
                // Any value checkTile returns is kept, not only 1. The assignment of 1 inside the
                // inner if leaves the value unchanged.
                if (checkTerrain != 0) {
                    if ((result = checkTile(playerX, playerY, col1, col2, row1, row2, this.cursorX, this.cursorY, direction)) == 1) {
                        result = 1;
                    }
                } else {
                    result = 1;
                }
                // Checks run in a fixed order and each later hit overwrites the earlier one. The
                // final priority is playerState 3, then special tile, then map object, then actor,
                // then trap, then terrain.
                while (trap < 10) {
                    if (traps[trap].active != 1) {
                        trap++;
                        continue;
                    }
                    // A hit means either probed tile matches the occupant's tile. For vertical
                    // moves that covers both the left-edge and the right-edge column.
                    if (row1 == traps[trap].tileY && col1 == traps[trap].tileX || row2 == traps[trap].tileY && col2 == traps[trap].tileX) {
                        trapIndex = trap;
                        result = 4;
                        break;
                    }
                    trap++;
                }
                int actor = 0;
                while (actors != null && actor < actorCount) {
                    if (actors[actor].state != 1 || actors[actor].life <= 0) {
                        actor++;
                        continue;
                    }
                    if (row1 == actors[actor].tileY && col1 == actors[actor].tileX || row2 == actors[actor].tileY && col2 == actors[actor].tileX) {
                        result = 2;
                        break;
                    }
                    actor++;
                }
                // Unlike traps and actors, map objects are not filtered by any flag, so an object
                // that is already hidden still matches its tile.
                for (int obj = 0; mapObjects != null && obj < mapObjectCount; obj++) {
                    if (row1 == mapObjects[obj].tileY && col1 == mapObjects[obj].tileX || row2 == mapObjects[obj].tileY && col2 == mapObjects[obj].tileX) {
                        result = 3;
                        // Walking into an object hides it and records it at once, even when a
                        // special tile later replaces result 3.
                        mapObjects[obj].visible = false;
                        touchedObject = (byte) (obj + 1);
                        break;
                    }
                }
                // Chapter 3 uses its own set of special tile values, taken from both layers. Other
                // chapters check mapTiles only, and the 30 to 36 range applies only to maps in
                // format 2 or 3.
                if (chapter == 3) {
                    if (tile1 == 164 || tile2 == 164) {
                        result = 5;
                    }
                    if (layer1 >= 236 && layer1 <= 238 || layer2 >= 236 && layer2 <= 238) {
                        result = 5;
                    }
                } else {
                    if ((mapInfo[2] == 2 || mapInfo[2] == 3) && (layer1 >= 30 && layer1 <= 36 || layer2 >= 30 && layer2 <= 36)) {
                        result = 5;
                    }
                    if (layer1 == 206 || layer1 == 217 || layer2 == 206 || layer2 == 217) {
                        result = 5;
                    }
                }
            }
        } catch (Exception ex) {}
        // Applied after the try block, so it also overrides results left by a swallowed exception.
        if (playerState == 3) {
            result = 1;
        }
        return (short) result;
    }

    /**
     * Returns 0 when the columns and rows lie inside the map, otherwise a code
     * telling which coordinate is out of range (rows are checked last).
     */
    public final int checkBounds(int col1, int col2, int row1, int row2, int tileX, int tileY) {
        int result = 0;
        // Both sizes are read as bytes from the map header: index 0 gives rows and index 1 gives
        // columns.
        byte columns = mapInfo[1];
        byte rows = mapInfo[0];
        if (col1 >= 0 && col1 < columns) {
            if (col2 >= 0 && col2 < columns) {
                if (tileX < 0 || tileX >= columns) {
                    result = 3;
                }
            } else {
                result = 2;
            }
        } else {
            result = 1;
        }
        // The row checks run after the column checks and overwrite their code. For example, col1 =
        // -1 together with row2 = rows gives 5, not 1. The current tile (tileX, tileY) is tested
        // only when both probe coordinates on that axis are in range.
        if (row1 >= 0 && row1 < rows) {
            if (row2 >= 0 && row2 < rows) {
                if (tileY < 0 || tileY >= rows) {
                    result = 6;
                }
            } else {
                result = 5;
            }
        } else {
            result = 4;
        }
        return result;
    }

    public final void drawPlayer() {
        int bodyFrame = 0;
        int headX = 0;
        int headY = 0;
        int pose = 0;
        int headFrame = 0;
        int armX = 0;
        int armY = 0;
        int armFrame = 0;
        int effectX = 0;
        int effectY = 0;
        int effectImage = 0;
        int showEffect = 0;
        // (playerX, playerY) is the bottom centre of the body. The body is drawn 13 pixels to the
        // left and 18 pixels up from it, and the head sits above the body.
        int x = playerX - cameraX + drawOffsetX;
        int y = playerY - cameraY + drawOffsetY;
        int dir;
        if (this.forcedFacing != -1) {
            dir = this.forcedFacing;
        } else {
            dir = facing;
        }
        // The class flag chooses which 27-pixel-wide body cell is used at rest. During an attack
        // it is replaced by the attack pose, 0 or 1.
        int bodyPose = GameTables.flags[classId];
        if (dir == 0) {
            bodyFrame = 1;
            headX = 6;
            headY = 9;
            headFrame = 0;
            // At rest the arm offsets depend on direction and body pose. For example, facing 0
            // with bodyPose 1 keeps armX at -4 and moves armY to 9.
            if (attackStep == 0) {
                armFrame = 7;
                armX = -4;
                armY = 8;
                if (bodyPose == 0) {
                    armX = -5;
                } else if (bodyPose == 1) {
                    armY = 9;
                } else if (bodyPose == 2) {
                    armY = 10;
                }
            } else if (actionType == 1 && actionPhase == 0) {
                // moveTable[typ][attackStep - 1] gives the move kind 1 to 7. Kinds 2 to 7 pick an
                // effect image from barImages and the offset to draw it at, and each kind chooses
                // pose 0 or 1.
                switch (GameTables.moveTable[gameData.entries[partyIndex].typ][attackStep - 1]) {
                    case 1:
                        // Only in direction 0 does kind 1 look at the step before, so attackStep
                        // must be at least 2 whenever this kind appears here. Kind 4 on the step
                        // before gives pose 1.
                        if (GameTables.moveTable[gameData.entries[partyIndex].typ][attackStep - 2] != 4) {
                            pose = 0;
                        } else {
                            pose = 1;
                        }
                        showEffect = 0;
                        break;
                    case 2:
                        pose = 1;
                        showEffect = 1;
                        effectX = 13;
                        effectY = 47;
                        effectImage = 5;
                        break;
                    case 3:
                        pose = 1;
                        showEffect = 1;
                        effectX = 12;
                        effectY = 34;
                        effectImage = 6;
                        break;
                    case 4:
                        pose = 0;
                        showEffect = 1;
                        effectX = 13;
                        effectY = 28;
                        effectImage = 13;
                        break;
                    case 5:
                        pose = 0;
                        showEffect = 1;
                        effectX = 8;
                        effectY = 28;
                        effectImage = 14;
                        break;
                    case 6:
                        pose = 1;
                        showEffect = 1;
                        effectX = 17;
                        effectY = 43;
                        effectImage = 15;
                        break;
                    case 7:
                        pose = 1;
                        showEffect = 1;
                        effectX = 13;
                        effectY = 44;
                        effectImage = 16;
                        break;
                    default:
                        break;
                }
                // The two poses use the same body frame (5 here) but different head heights and
                // arm cells and offsets. The arm values are still computed, but the arm is drawn
                // only when attackStep is 0.
                if (pose == 0) {
                    headY = 9;
                    bodyFrame = 5;
                    headFrame = 0;
                    armX = 5;
                    armY = 27;
                    armFrame = 1;
                } else {
                    headY = 8;
                    bodyFrame = 5;
                    headFrame = 0;
                    armX = 16;
                    armY = 10;
                    armFrame = 4;
                }
                bodyPose = pose;
            }
        } else if (dir == 1) {
            bodyFrame = 2;
            headX = 6;
            headY = 8;
            headFrame = 1;
            if (attackStep == 0) {
                armX = 17;
                armFrame = 6;
                armY = 8;
                if (bodyPose == 1) {
                    armY = 11;
                } else if (bodyPose == 2) {
                    armX = 16;
                }
            } else if (actionType == 1 && actionPhase == 0) {
                switch (GameTables.moveTable[gameData.entries[partyIndex].typ][attackStep - 1]) {
                    case 1:
                        // In the other directions kind 1 chooses its pose from the member's typ
                        // instead: typ 0 gives pose 0 and any other typ gives pose 1.
                        if (gameData.entries[partyIndex].typ == 0) {
                            pose = 0;
                        } else {
                            pose = 1;
                        }
                        showEffect = 0;
                        break;
                    case 2:
                        pose = 1;
                        showEffect = 1;
                        effectX = 20;
                        effectY = 46;
                        effectImage = 7;
                        break;
                    case 3:
                        pose = 1;
                        showEffect = 1;
                        effectX = 14;
                        effectY = 21;
                        effectImage = 8;
                        break;
                    case 4:
                        pose = 0;
                        showEffect = 1;
                        effectX = 11;
                        effectY = 24;
                        effectImage = 17;
                        break;
                    case 5:
                        pose = 0;
                        showEffect = 1;
                        effectX = 11;
                        effectY = 24;
                        effectImage = 18;
                        break;
                    case 6:
                        pose = 1;
                        showEffect = 1;
                        effectX = 18;
                        effectY = 25;
                        effectImage = 19;
                        break;
                    case 7:
                        pose = 1;
                        showEffect = 1;
                        effectX = 12;
                        effectY = -4;
                        effectImage = 20;
                        break;
                    default:
                        break;
                }
                if (pose == 0) {
                    headY = 8;
                    bodyFrame = 6;
                    headFrame = 4;
                    armX = 15;
                    armY = 24;
                    armFrame = 0;
                } else {
                    headY = 7;
                    bodyFrame = 6;
                    headFrame = 5;
                    armX = -2;
                    armY = 10;
                    armFrame = 5;
                }
                bodyPose = pose;
            }
        } else if (dir == 2) {
            bodyFrame = 3;
            headX = 6;
            headFrame = 2;
            headY = 7;
            if (classId == 0) {
                headY = 8;
            }
            if (attackStep == 0) {
                armFrame = 2;
                armX = 9;
                armY = 13;
                if (bodyPose == 0) {
                    armX = 10;
                } else if (bodyPose == 1) {
                    armX = 13;
                    armY = 12;
                }
            } else if (actionType == 1 && actionPhase == 0) {
                switch (GameTables.moveTable[gameData.entries[partyIndex].typ][attackStep - 1]) {
                    case 1:
                        if (gameData.entries[partyIndex].typ == 0) {
                            pose = 0;
                        } else {
                            pose = 1;
                        }
                        showEffect = 0;
                        break;
                    case 2:
                        pose = 1;
                        showEffect = 1;
                        effectX = 31;
                        effectY = 48;
                        effectImage = 9;
                        break;
                    case 3:
                        pose = 1;
                        showEffect = 1;
                        effectX = 15;
                        effectY = 15;
                        effectImage = 10;
                        break;
                    case 4:
                        pose = 0;
                        showEffect = 1;
                        effectX = 20;
                        effectY = 30;
                        effectImage = 21;
                        break;
                    case 5:
                        pose = 0;
                        showEffect = 1;
                        effectX = 14;
                        effectY = 30;
                        effectImage = 22;
                        break;
                    case 6:
                        pose = 1;
                        showEffect = 1;
                        effectX = 40;
                        effectY = 20;
                        effectImage = 23;
                        break;
                    case 7:
                        pose = 1;
                        showEffect = 1;
                        effectX = 41;
                        effectY = 17;
                        effectImage = 24;
                        break;
                    default:
                        break;
                }
                if (pose == 0) {
                    headY = 9;
                    bodyFrame = 7;
                    headFrame = 6;
                    armX = 3;
                    armY = 24;
                    armFrame = 1;
                } else {
                    headY = 8;
                    bodyFrame = 7;
                    headFrame = 6;
                    armX = -7;
                    armY = 10;
                    armFrame = 3;
                }
                // While attacking to the left the head moves one pixel right and one pixel up.
                // Facing right, further down, moves it one pixel left and one pixel up instead.
                headX++;
                headY--;
                bodyPose = pose;
            }
        } else if (dir == 3) {
            bodyFrame = 4;
            headX = 6;
            headY = 7;
            headFrame = 3;
            if (classId == 0 || classId == 2) {
                headY = 8;
            }
            if (attackStep == 0) {
                armX = 2;
                armY = 9;
                armFrame = 3;
                if (bodyPose == 1) {
                    armX = 1;
                    armY = 8;
                } else if (bodyPose == 2) {
                    armX = 3;
                }
            } else if (actionType == 1 && actionPhase == 0) {
                switch (GameTables.moveTable[gameData.entries[partyIndex].typ][attackStep - 1]) {
                    case 1:
                        if (gameData.entries[partyIndex].typ == 0) {
                            pose = 0;
                        } else {
                            pose = 1;
                        }
                        showEffect = 0;
                        break;
                    case 2:
                        pose = 1;
                        showEffect = 1;
                        effectX = 17;
                        effectY = 48;
                        effectImage = 11;
                        break;
                    case 3:
                        pose = 1;
                        showEffect = 1;
                        effectX = 17;
                        effectY = 15;
                        effectImage = 12;
                        break;
                    case 4:
                        pose = 0;
                        showEffect = 1;
                        effectX = 9;
                        effectY = 30;
                        effectImage = 25;
                        break;
                    case 5:
                        pose = 0;
                        showEffect = 1;
                        effectX = 9;
                        effectY = 30;
                        effectImage = 26;
                        break;
                    case 6:
                        pose = 1;
                        showEffect = 1;
                        effectX = 26;
                        effectY = 20;
                        effectImage = 27;
                        break;
                    case 7:
                        pose = 1;
                        showEffect = 1;
                        effectX = -15;
                        effectY = 17;
                        effectImage = 28;
                        break;
                    default:
                        break;
                }
                if (pose == 0) {
                    headY = 9;
                    bodyFrame = 8;
                    headFrame = 7;
                    armX = 9;
                    armY = 24;
                    armFrame = 0;
                } else {
                    headY = 8;
                    bodyFrame = 8;
                    headFrame = 7;
                    armX = 20;
                    armY = 10;
                    armFrame = 2;
                }
                headX--;
                headY--;
                bodyPose = pose;
            }
        }
        // Fixed poses override the facing-based ones
        if (poseOverride == 1) {
            showEffect = 0;
            // poseIndex 1 and 2 copy the facing-1 attack poses 0 and 1 exactly, except headX,
            // which keeps the value from the direction branch. poseIndex 3 uses pose 1 only for
            // specialType 1 or 7; for any other value the direction frames stay.
            if (poseIndex == 1) {
                headY = 8;
                bodyFrame = 6;
                headFrame = 4;
                bodyPose = 0;
                armX = 15;
                armY = 24;
                armFrame = 0;
            } else if (poseIndex == 2) {
                headY = 7;
                bodyFrame = 6;
                headFrame = 5;
                bodyPose = 1;
                armX = -2;
                armY = 10;
                armFrame = 5;
            } else if (poseIndex == 3 && (specialType == 1 || specialType == 7)) {
                headY = 7;
                bodyFrame = 6;
                headFrame = 5;
                bodyPose = 1;
                armX = -2;
                armY = 10;
                armFrame = 5;
            }
        }
        // Runs after the override block, so it wins over it. poseIndex 1 to 3 copy the pose-1
        // attack frames of directions 3, 0 and 2. Case 4 takes the direction-1 head and arm but
        // keeps the current body frame, and any other index keeps the direction frames with a
        // fixed head and arm.
        if (specialMode == 1 && specialType == 7) {
            showEffect = 0;
            headY = 8;
            armFrame = 2;
            armY = 10;
            headFrame = 6;
            switch (poseIndex) {
                case 1:
                    bodyFrame = 8;
                    headFrame = 7;
                    armX = 20;
                    break;
                case 2:
                    bodyFrame = 5;
                    headFrame = 0;
                    armX = 16;
                    armFrame = 4;
                    break;
                case 3:
                    bodyFrame = 7;
                    armX = -7;
                    armFrame = 3;
                    break;
                case 4:
                    headY = 7;
                    headFrame = 5;
                    armX = -2;
                    armFrame = 5;
                    break;
                default:
                    break;
            }
            bodyPose = 1;
        }
        // Weapon and effect behind the body when facing up or left
        if ((gameMode == 1 || gameMode == 3) && gameData.entries[partyIndex].options[0][0] != 0) {
            if ((dir == 0 || dir == 2) && attackStep == 0) {
                // The resting arm is drawn before the body for directions 0 and 2 so that the body
                // covers it. The source offset armFrame * 13 selects the 13-by-16 cell.
                drawClippedImage(imArms[0], x - armX, y - armY, 13, 16, armFrame * 13, 0);
            }
            if (showEffect == 1 && dir == 0) {
                drawImage(barImages[effectImage], x - effectX, y - effectY);
            }
        }
        // Layer order is arm and effect behind, then body, then head, then the front layers. The
        // body cell is chosen by bodyPose * 27 within the 27-by-18 strip of the frame image.
        drawClippedImage(iconImages[bodyFrame], x - 13, y - 18, 27, 18, bodyPose * 27, 0);
        drawClippedImage(iconImages[0], x - headX, y - 18 - headY, 13, 12, headFrame * 13, 0);
        if (gameMode == 1 || gameMode == 3) {
            // Weapon and effect in front of the body when facing down or right
            if (gameData.entries[partyIndex].options[0][0] != 0) {
                if ((dir == 1 || dir == 3) && attackStep == 0) {
                    drawClippedImage(imArms[0], x - armX, y - armY, 13, 16, armFrame * 13, 0);
                }
                // Only direction 0 draws its effect behind the body. Every other direction,
                // including 2, draws the effect after the body and head.
                if (showEffect == 1 && dir != 0) {
                    drawImage(barImages[effectImage], x - effectX, y - effectY);
                }
            }
            if (effectVisible == 1) {
                // Alternates between two 27-pixel cells of image 11 on even and odd frameCounter
                // values, which makes a two-frame flicker.
                drawClippedImage(iconImages[11], x - 14, y - 29, 27, 28, frameCounter % 2 * 27, 0);
            }
            if (showEmote == 1) {
                drawImage(barImages[4], x - 17, y - 32);
            }
        }
        if (damageShown == 1) {
            // The number is drawn 3 pixels below the sprite's anchor point, and only while
            // damageShown is 1.
            drawCountIcons(damageValue, x, y + 3);
        }
    }

    /**
     * Loads one of seven 5-by-27 index tables for the current level and mode. It copies the chosen
     * row into indices and sets iconIndex to 1 for every non-zero value in that row. mode must be
     * between 1 and 5, because it selects row mode - 1. iconIndex entries are only ever set here,
     * never cleared.
     */
    public final void loadSpriteTable() {
        int tableIndex = 0;
        int[][][] table = new int[7][5][27];
        byte[][] raw = new byte[7][135];
        try {
            Class cls = getClass();
            String path = "/r/id.dat";
            Class resourceClass = cls;
            resourceStream = getResource(resourceClass, path);
            // The tables begin 1450 bytes into the resource and take up 7 × 135 = 945 bytes. Each
            // 135-byte block holds one table of 5 rows of 27 entries.
            resourceStream.skip(1450L);
            for (int i = 0; i < raw.length; i++) {
                // Every read asks for 135 bytes, the length of the last buffer, which matches
                // every buffer here.
                resourceStream.read(raw[i], 0, raw[raw.length - 1].length);
            }
            resourceStream.close();
            resourceStream = null;
            int row = 0;
            int col = 0;
            // The unpacking walks the raw bytes in order, so raw[i] fills table[i] row by row. For
            // example, byte 30 of block 0 becomes table[0][1][3]. Values keep their byte sign.
            for (int i = 0; i < 7; i++) {
                for (int j = 0; j < 5; j++) {
                    for (int k = 0; k < 27; k++) {
                        table[i][j][k] = raw[row][col];
                        if (++col == 135) {
                            col = 0;
                            row++;
                        }
                    }
                }
            }
        } catch (Exception ex) {}
        // Maps level ids to tables, for example levels 48, 49 and 57 to table 1. Any level not
        // listed, as well as level 3, uses table 0. If loading failed, every table is all zeros,
        // so indices is zeroed and iconIndex is left unchanged.
        switch (levelId) {
            case 3:
                tableIndex = 0;
                break;
            case 48:
            case 49:
            case 57:
                tableIndex = 1;
                break;
            case 53:
            case 54:
            case 82:
                tableIndex = 6;
                break;
            case 67:
            case 76:
            case 85:
                tableIndex = 3;
                break;
            case 68:
            case 73:
            case 84:
                tableIndex = 5;
                break;
            case 72:
            case 75:
            case 83:
                tableIndex = 2;
                break;
            case 74:
            case 77:
            case 86:
                tableIndex = 4;
                break;
            default:
                break;
        }
        for (int i = 0; i < 27; i++) {
            if (table[tableIndex][mode - 1][i] != 0) {
                // A value of 0 means an empty entry and marks nothing. Any other value v sets
                // iconIndex[v].
                iconIndex[table[tableIndex][mode - 1][i]] = 1;
            }
            indices[i] = table[tableIndex][mode - 1][i];
        }
    }

    /**
     * Only the first slot whose type and variant both match is changed. If the slot holds more
     * than amount it is reduced, so 5 minus 3 leaves 2. Otherwise, with 5 minus 5 or 5 minus 7,
     * the slot's type is set to 0, which marks it free. When nothing matches, nothing happens.
     */
    public final void removeItem(int type, int variant, int amount) {
        int slot = 0;
        int found = 0;
        while (slot < 72 && found == 0) {
            if (gameData.histories[0][slot] == type && gameData.histories[2][slot] == variant) {
                if (gameData.histories[1][slot] > amount) {
                    gameData.histories[1][slot] -= amount;
                } else {
                    gameData.histories[0][slot] = 0;
                }
                found = 1;
                // Setting found ends the loop before slot is incremented, so slot keeps pointing
                // at the matching entry.
                continue;
            }
            slot++;
        }
    }

    /**
     * Adds an item to the inventory, stacking it onto an existing slot when possible.
     * Returns 1 on success and 0 when no free slot is left.
     */
    public final int addItem(int type, int variant, int amount) {
        int found = 0;
        int freeFound = 0;
        int freeSlot = 0;
        int slot = 0;
        // Items 23 to 65 only stack with the same variant
        if (type >= 23 && type <= 65) {
            // For types 23 to 65 a different variant takes a slot of its own. The loop stops on a
            // match with slot still at that index, which is why the stacking step below can use it
            // directly.
            while (slot < 72 && found == 0) {
                if (gameData.histories[0][slot] == type && gameData.histories[2][slot] == variant) {
                    found = 1;
                    continue;
                }
                slot++;
            }
        } else {
            // Other types stack on the first slot with the same type, whatever its variant. For
            // example, adding type 10, variant 2, amount 3 to a slot holding type 10, variant 1,
            // amount 5 gives amount 8 and keeps variant 1.
            while (slot < 72 && found == 0) {
                if (gameData.histories[0][slot] == type) {
                    found = 1;
                    continue;
                }
                slot++;
            }
        }
        int result;
        if (found == 0) {
            // A free slot is one whose type is 0. The lowest free index is used, and the method
            // returns 0 only when all 72 slots hold items.
            while (freeFound == 0 && freeSlot < 72) {
                if (gameData.histories[0][freeSlot] != 0) {
                    freeSlot++;
                    continue;
                }
                freeFound = 1;
            }
            if (freeFound == 1) {
                gameData.histories[0][freeSlot] = type;
                gameData.histories[1][freeSlot] = amount;
                gameData.histories[2][freeSlot] = variant;
                result = 1;
            } else {
                result = 0;
            }
        } else {
            // Stacking has no upper limit here; the amount is simply added to the existing int
            // count.
            gameData.histories[1][slot] += amount;
            result = 1;
        }
        return result;
    }
}
