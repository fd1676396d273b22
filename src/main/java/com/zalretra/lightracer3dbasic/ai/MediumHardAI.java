/*
 * Steers a computer-driven racer by laying a coarse grid of tiles over the world, closing the
 * tiles crossed by trails and map-object edges, and running an A* search from the racer's tile
 * toward a target. update() first moves the medium racer's mode timer. It then rebuilds the grid
 * through updateTileStates, picks or keeps a target, and asks seekGameObject for the first step of
 * a path. The result is kept in nextDirection. updateSmartAvoidance may replace it with a random
 * collision-free direction that does not reverse, and getNextDirection reports it. The one tiles
 * array is shared by grid building, path search and target-tile selection, so the grid has to be
 * rebuilt before each search.
 */
package com.zalretra.lightracer3dbasic.ai;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;

import com.zalretra.lightracer3dbasic.Collisions;
import com.zalretra.lightracer3dbasic.Coordinate;
import com.zalretra.lightracer3dbasic.GameObject;
import com.zalretra.lightracer3dbasic.GameResources;
import com.zalretra.lightracer3dbasic.LightRacerAI;
import com.zalretra.lightracer3dbasic.LightRacerConstants;
import com.zalretra.lightracer3dbasic.LightRacerUtil;
import com.zalretra.lightracer3dbasic.LightRacerWorld;
import com.zalretra.lightracer3dbasic.Player;
import com.zalretra.lightracer3dbasic.TrailSegment;
import com.zalretra.lightracer3dbasic.items.LightRacerItem;
import com.zalretra.lightracer3dbasic.maps.MapObject;

import java.util.ArrayList;

// Directions: 1 = up, 2 = down, 3 = right, 4 = left
public class MediumHardAI implements LightRacerAI {

    private static final boolean drawDebug = false;

    private static final String TAG = "MediumAI";
    /**
     * When there is no path, nextFloat falls below this on roughly 8 of every 100 updates. So the
     * racer usually keeps its current nextDirection rather than turning at random.
     */
    private static final float CHANGE_DEFAULT_DIRECTION_PROBABILITY = 0.08f;
    private static final int MODE_DEFAULT = 0;
    private static final int MODE_SEEK = 1;
    private static final int MAX_ITERATIONS = 100;
    /**
     * Times are in the same units as world.tickDelta. Default mode lasts 250 + nextInt(500), so
     * 250 to 749. Seek mode lasts 2000 + nextInt(3000), so 2000 to 4999.
     */
    private static final int DEFAULT_MODE_MIN_TIME = 250;
    private static final int DEFAULT_MODE_MAX_TIME = 750;
    private static final int SEEK_MODE_MIN_TIME = 2000;
    private static final int SEEK_MODE_MAX_TIME = 5000;

    private GameResources gameResources;
    private Bitmap debugBitmap;
    private Canvas debugCanvas;

    /**
     * Kept between updates and written by both update and updateSmartAvoidance. It starts as
     * NORTH, so that heading is reported until a search or a random turn sets another.
     */
    private int nextDirection = LightRacerConstants.NORTH;
    /**
     * Indexed [x][y] and allocated once. Each update overwrites the fields of every tile in place,
     * so no tile state carries over from a previous update.
     */
    private AITile [][] tiles;

    private int tilesWidth;
    private int tilesHeight;

    private int mode;
    /**
     * Starts at 0, so the first medium update always switches mode at once, whatever mode the
     * constructor chose.
     */
    private int modeSwitchTimeLeft;
    /**
     * Held across updates until it dies or a search fails, because a failed search sets it to
     * null.
     */
    private GameObject target;
    private AStarBHeap aStar;

    /**
     * Assigned only by setPlayerAttached.
     */
    public Player playerAttached;

    /**
     * The hard racer always seeks and may chase items. The medium racer alternates modes and
     * chases only opponents.
     */
    private boolean isHard;
    private boolean alwaysTargetHuman;

    public MediumHardAI(GameResources gameResources, LightRacerWorld world, boolean isHard, boolean alwaysTargetHuman) {
        this.gameResources = gameResources;
        this.isHard = isHard;
        this.alwaysTargetHuman = alwaysTargetHuman;

        initTiles(world);

        // Created once with the grid and its size. Each later search passes only start and goal
        // tile coordinates.
        aStar = new AStarBHeap(tiles, tilesWidth, tilesHeight, MAX_ITERATIONS);

        if (isHard) {
            mode = MODE_SEEK;
        } else {
            // The medium racer starts in either mode with even odds.
            mode = LightRacerWorld.RNG.nextInt(2) == 0 ? MODE_DEFAULT : MODE_SEEK;
        }
    }

    private void initTiles(LightRacerWorld world) {
        int minMovement;
        minMovement = 12;

        // The grid is sized from a fixed 12 world units per tile, and integer division drops any
        // remainder. For example, a 480 by 360 world would give 40 by 30 tiles.
        tilesWidth = LightRacerWorld.width / minMovement;
        tilesHeight = LightRacerWorld.height / minMovement;

        tiles = new AITile[tilesWidth][tilesHeight];
        for (int x = 0; x < tilesWidth; x++) {
            for (int y = 0; y < tilesHeight; y++) {
                tiles[x][y] = new AITile();
            }
        }

        Log.d(TAG, "Initializing " + (tilesWidth * tilesHeight) + " tiles (minMovement=" + minMovement + ")");
    }

    public void update(Player player, LightRacerWorld world) {
        // Only the medium racer runs the mode timer. The hard racer stays in MODE_SEEK for its
        // whole life.
        if (!isHard) {
            modeSwitchTimeLeft -= world.tickDelta;
            if (modeSwitchTimeLeft < 1) {
                if (mode == MODE_DEFAULT) {
                    mode = MODE_SEEK;
                    modeSwitchTimeLeft = SEEK_MODE_MIN_TIME + LightRacerWorld.RNG.nextInt(SEEK_MODE_MAX_TIME - SEEK_MODE_MIN_TIME);

                } else {
                    mode = MODE_DEFAULT;
                    modeSwitchTimeLeft = DEFAULT_MODE_MIN_TIME + LightRacerWorld.RNG.nextInt(DEFAULT_MODE_MAX_TIME - DEFAULT_MODE_MIN_TIME);
                }
            }
        }
        // This is the tile size in world units for this update. A movementRate of 40 gives 40/8+3
        // = 8, and a rate of 72 gives 12. The +3 keeps the size at least 3 even when the rate is
        // below 8, so the modulo and division in the grid code never divide by zero.
        int minMovement = player.movementRate / 8 + 3;

        // Has to run before seekGameObject, which reads the tile states and A* fields that this
        // call resets and closes.
        updateTileStates(player, world, minMovement);

        GameObject target = this.target;
        Player[] players = world.players;
        int playersLength = players.length;
        // A new target is picked only when none is held or the held one has died. The hard racer
        // splits evenly between a random item and an opponent.
        if (target == null || !target.isAlive) {
            if (isHard) {
                if (LightRacerWorld.RNG.nextBoolean()) {
                    // Target a random item
                    LightRacerItem[] items = world.items;
                    if (items != null && items.length > 0) {
                        target = items[LightRacerWorld.RNG.nextInt(items.length)];
                    }

                } else {
                    target = chooseNewOpponent(players, player, playersLength, alwaysTargetHuman);
                }
            } else {
                target = chooseNewOpponent(players, player, playersLength, alwaysTargetHuman);
            }
        }
        this.target = target;
        if (target != null) {
            int dir = -1;
            // A medium racer in default mode skips the search, so dir stays -1. That case then
            // takes the same branch as a failed search: the target is dropped and a random turn
            // may happen.
            if (isHard || mode == MODE_SEEK) {
                dir = seekGameObject(target, player, minMovement, tiles);
            }
            if (dir == -1) {
                // Clearing the target forces a fresh choice on the next update.
                this.target = null;
                // No path to the target: occasionally switch to a random safe direction
                if (LightRacerWorld.RNG.nextFloat() < CHANGE_DEFAULT_DIRECTION_PROBABILITY) {
                    int mask[] = LightRacerUtil.generateRandomOrder(4);
                    int i;
                    int newDir;
                    int px = player.x;
                    int py = player.y;
                    int mRate = player.movementRate;
                    boolean isInvincible = player.isInvincible;
                    int curDirection = player.curDirection;

                    for (i = 0; i < 4; i++) {
                        // The values in mask plus one are tried as directions 1 to 4, following
                        // the key above the class.
                        newDir = mask[i] + 1;
                        curDirection = player.curDirection;
                        // Each candidate is skipped if it would reverse the current heading. The
                        // first candidate that tests free of collisions wins. If none does,
                        // nextDirection keeps its old value.
                        if (newDir == LightRacerConstants.NORTH && curDirection != LightRacerConstants.SOUTH) {
                            if (Collisions.aiTestDirection(newDir, px, py, mRate, isInvincible, world, player.number) == Collisions.NO_COLLISION) {
                                this.nextDirection = newDir;
                                break;
                            }
                        } else if (newDir == LightRacerConstants.SOUTH && curDirection != LightRacerConstants.NORTH) {
                            if (Collisions.aiTestDirection(newDir, px, py, mRate, isInvincible, world, player.number) == Collisions.NO_COLLISION) {
                                this.nextDirection = newDir;
                                break;
                            }
                        } else if (newDir == LightRacerConstants.EAST && curDirection != LightRacerConstants.WEST) {
                            if (Collisions.aiTestDirection(newDir, px, py, mRate, isInvincible, world, player.number) == Collisions.NO_COLLISION) {
                                this.nextDirection = newDir;
                                break;
                            }
                        } else if (newDir == LightRacerConstants.WEST && curDirection != LightRacerConstants.EAST) {
                            if (Collisions.aiTestDirection(newDir, px, py, mRate, isInvincible, world, player.number) == Collisions.NO_COLLISION) {
                                this.nextDirection = newDir;
                                break;
                            }
                        }
                    }
                }
            } else {
                nextDirection = dir;
            }
        }
    }

    private int seekGameObject(GameObject gameObject, Player player, int minMovement, AITile [][] tiles) {
        int centerOffset;
        int offsetX;
        int offsetY;
        int playerCurX;
        int playerCurY;
        int playerTileX;
        int playerTileY;
        int targetTileX;
        int targetTileY;
        int tilesXLength;
        int tilesYLength;
        int ret;

        // Here offsetX is the amount added to a world coordinate before dividing, so that the
        // racer sits at the centre of its tile. For example, with step 8 and x = 21: (21+4)%8 = 1,
        // so offsetX = 7, and the racer's tile is (21+7)/8 = 3. In updateTileStates that tile
        // spans x 17 to 24, which is centred on 21.
        centerOffset = (minMovement / 2);
        playerCurX = player.x;
        playerCurY = player.y;

        offsetX = (playerCurX + centerOffset) % minMovement;
        offsetY = (playerCurY + centerOffset) % minMovement;

        offsetX = offsetX == 0 ? 0 : minMovement - offsetX;
        offsetY = offsetY == 0 ? 0 : minMovement - offsetY;

        playerTileX = (playerCurX + offsetX) / minMovement;
        playerTileY = (playerCurY + offsetY) / minMovement;

        // The target is mapped with the racer's offsets, which is the same mapping that
        // markTilesClosed uses for trails.
        targetTileX = (gameObject.x + offsetX) / minMovement;
        targetTileY = (gameObject.y + offsetY) / minMovement;

        tilesXLength = tiles.length;
        tilesYLength = tiles[0].length;

        // Only the upper ends are clamped, so that coordinates past the last row or column land on
        // it.
        if (playerTileX > tilesXLength - 1) {
            playerTileX = tilesXLength - 1;
        }
        if (playerTileY > tilesYLength - 1) {
            playerTileY = tilesYLength - 1;
        }

        if (targetTileX > tilesXLength - 1) {
            targetTileX = tilesXLength - 1;
        }
        if (targetTileY > tilesYLength - 1) {
            targetTileY = tilesYLength - 1;
        }

        AITile target;
        ret = -1;
        // A racer target is aimed at ahead of its heading, at an open tile found by getTargetTile.
        // An item is aimed at on its own tile.
        if (gameObject instanceof Player) {
            target = getTargetTile(tiles, tiles[targetTileX][targetTileY], ((Player) gameObject).curDirection);
        } else {
            target = tiles[targetTileX][targetTileY];
        }

        // A null tile means no open tile lies ahead of the racer target, so -1 is returned without
        // a search.
        if (target != null) {
            long startMs = System.currentTimeMillis();
            ArrayList<AITile> aStarPath = aStar.findPath(playerTileX, playerTileY, target.x, target.y);
            long timeTaken = System.currentTimeMillis() - startMs;
            if (aStarPath != null && aStarPath.size() > 0) {
                // Element 0 is taken as the step after the racer's own tile, and getDirection
                // turns it into a heading.
                AITile nextStep = aStarPath.get(0);
                ret = getDirection(playerTileX, playerTileY, nextStep.x, nextStep.y);
            }
        }
        return ret;
    }

    /**
     * Replaces nextDirection only when the current choice would collide. It is meant to run after
     * update has chosen a heading.
     */
    public void updateSmartAvoidance(Player player, LightRacerWorld world) {
        nextDirection = updateSmartAvoidance(player, nextDirection, world);
    }

    private static int updateSmartAvoidance(Player player, int nextDirection, LightRacerWorld world) {
        int curX = player.x;
        int curY = player.y;
        int movementRate = player.movementRate;
        int newDirection = nextDirection;
        boolean isInvincible = player.isInvincible;
        // A heading that is already clear is returned unchanged.
        if (Collisions.aiTestDirection(nextDirection, curX, curY, movementRate, isInvincible, world, player.number) != Collisions.NO_COLLISION) {
            int mask[] = LightRacerUtil.generateRandomOrder(4);
            int i;
            int dir;
            int curDir = player.curDirection;
            for (i = 0; i < 4; i++) {
                int dirIdx = mask[i];
                dir = dirIdx + 1;
                // The direction that was already tested is skipped. If every other non-reversing
                // direction also collides, the original nextDirection is returned.
                if (dir != nextDirection) {
                    if (dir == LightRacerConstants.NORTH && curDir == LightRacerConstants.SOUTH) {
                        // Dont reverse
                        continue;
                    } else if (dir == LightRacerConstants.SOUTH && curDir == LightRacerConstants.NORTH) {
                        // Dont reverse
                        continue;
                    } else if (dir == LightRacerConstants.EAST && curDir == LightRacerConstants.WEST) {
                        // Dont reverse
                        continue;
                    } else if (dir == LightRacerConstants.WEST && curDir == LightRacerConstants.EAST) {
                        // Dont reverse
                        continue;
                    }

                    if (Collisions.aiTestDirection(dir, curX, curY, movementRate, isInvincible, world, player.number) == Collisions.NO_COLLISION) {
                        // First safe direction in random order wins
                        newDirection = dir;
                        break;
                    }
                }
            }
        }
        return newDirection;
	}

    /**
     * Places the grid so that the racer sits at the centre of a tile. Column 0 is a strip offsetX
     * wide, and each later column starts minMovement further on. For example, with step 8 and x =
     * 21: offsetX = 1, column 0 covers width 1, column 1 starts at 1, and column 3 starts at 17.
     */
    private void updateTileStates(Player player, LightRacerWorld world, int minMovement) {
        int centerOffset = (minMovement / 2);
        int playerCurX = player.x;
        int playerCurY = player.y;
        int offsetX;
        int offsetY;
        int x;
        int y;
        int width = 0;
        int height;
        int tilesWidth = this.tilesWidth;
        int tilesHeight = this.tilesHeight;
        AITile[][] tiles = this.tiles;
        AITile tile;

        offsetX = (playerCurX + centerOffset) % minMovement;
        offsetY = (playerCurY + centerOffset) % minMovement;
        int worldWidth = LightRacerWorld.width;
        int worldHeight = LightRacerWorld.height;

        for (int tX = 0; tX < tilesWidth; tX++) {
            boolean xInvalid = false;
            if (tX == 0) {
                x = 0;
                width = offsetX == 0 ? minMovement : offsetX;
            } else {
                x = tX * minMovement;
                x += offsetX > 0 ? offsetX - minMovement : 0;

                // A column that starts past the world edge is marked invalid whole. The last
                // column that does start inside the world is narrowed to the space left.
                if (x > worldWidth) {
                    xInvalid = true;
                } else if (x + minMovement > worldWidth) {
                    width = worldWidth - x;

                } else {
                    width = minMovement;
                }
            }

            // Each valid tile is given its world rectangle, reset to OPEN with A* data cleared,
            // and labelled with its grid indices. The tile closing below then works on a clean
            // grid.
            for (int tY = 0; tY < this.tilesHeight; tY++) {
                tile = tiles[tX][tY];
                if (xInvalid) {
                    // INVALID marks tiles lying beyond the 440 world edge.
                    tile.state = AITile.INVALID;
                    continue;
                }
                if (tY == 0) {
                    y = 0;
                    height = offsetY == 0 ? minMovement : offsetY;
                } else {
                    y = tY * minMovement;
                    y += offsetY > 0 ? offsetY - minMovement : 0;

                    if (y > worldHeight) {
                        tile.state = AITile.INVALID;
                        continue;
                    }

                    if (y + minMovement > worldHeight) {
                        height = worldHeight - y;
                    } else {
                        height = minMovement;
                    }
                }

                tile.topLeftX = x;
                tile.topLeftY = y;
                tile.width = width;
                tile.height = height;

                tile.state = AITile.OPEN;
                tile.resetAStar();
                // Grid indices are stored on the tile so that getTargetTile and path results can
                // report positions.
                tile.x = tX;
                tile.y = tY;
            }
        }

        // Converts the offsets into the same added amount that seekGameObject uses, so trail and
        // object coordinates fall into the same tiles as the racer and the target.
        offsetX = offsetX == 0 ? 0 : minMovement - offsetX;
        offsetY = offsetY == 0 ? 0 : minMovement - offsetY;


        // Scan trails and mark where they are
        ArrayList<Coordinate> path;
        Coordinate lastCoord;
        // An invincible racer ignores all trails. Only map-object edges close tiles for it.
        if (!player.isInvincible) {
            Player[] players = world.players;
            Player p;
            int trailsSize;
            ArrayList<TrailSegment> trails;
            int playersLength = players.length;
            TrailSegment t;
            for (int i = 0; i < playersLength; i++) {
                p = players[i];
                trails = p.trails;
                trailsSize = trails.size();
                for (int j = 0; j < trailsSize; j++) {
                    t = trails.get(j);
                    lastCoord = null;
                    if (!t.isPathActive) {
                        continue;
                    }
                    path = t.path;
                    int pathSize = path.size();
                    for (int k = 0; k < pathSize; k++) {
                        Coordinate c = path.get(k);
                        // Each pair of consecutive path points closes the tiles between them.
                        if (lastCoord != null) {
                            markTilesClosed(tiles, c.x, c.y, lastCoord.x, lastCoord.y, offsetX, offsetY, minMovement);
                        }
                        lastCoord = c;
                    }
                    // For the trail still being laid, the span from its last point to the racer's
                    // current position is closed as well. This covers the racer's own tile when
                    // the trail is its own.
                    if (lastCoord != null && t == p.currentTrail) {
                        markTilesClosed(tiles, p.x, p.y, lastCoord.x, lastCoord.y, offsetX, offsetY, minMovement);
                    }
                }
            }
        }

        // Add static collision objects - blocked off map objects
        MapObject [] mapObjects = world.mapObjects;
        if (mapObjects != null) {
            MapObject obj;
            Rect [] bounds;
            Rect r;
            int mapObjectsLength;

            mapObjectsLength = mapObjects.length;

            for (int i = 0; i < mapObjectsLength; i++) {
                obj = mapObjects[i];
                bounds = obj.getBounds();
                if (bounds == null) {
                    continue;
                }
                int boundsLength = bounds.length;
                for (int j = 0; j < boundsLength; j++) {
                    r = bounds[j];
                    int rLeft = r.left;
                    int rTop = r.top;
                    int rRight = r.right;
                    int rBottom = r.bottom;

                    // Only the four edges of each bound are closed. Tiles lying wholly inside a
                    // large rectangle stay OPEN.
                    markTilesClosed(tiles, rLeft, rTop, rRight, rTop, offsetX, offsetY, minMovement); // top
                    markTilesClosed(tiles, rRight, rTop, rRight, rBottom, offsetX, offsetY, minMovement); // right
                    markTilesClosed(tiles, rLeft, rBottom, rRight, rBottom, offsetX, offsetY, minMovement); // bottom
                    markTilesClosed(tiles, rLeft, rTop, rLeft, rBottom, offsetX, offsetY, minMovement); // left
                }
            }
        }

    }

    /**
     * Maps both endpoints to tiles and closes every tile in the box between them, inclusive. For
     * example, with step 8 and offset 7, the points (21,5) and (21,40) give tile x 3 and tile y
     * from 1 to 5, so tiles (3,1) through (3,5) are closed.
     */
    private static void markTilesClosed(AITile[][] tiles, int x1, int y1, int x2, int y2, int offsetX, int offsetY, int minMovement) {
        int minTileX;
        int maxTileX;
        int minTileY;
        int maxTileY;
        int lTileX;
        int lTileY;

        maxTileX = (x1 + offsetX) / minMovement;
        maxTileY = (y1 + offsetY) / minMovement;
        lTileX = (x2 + offsetX) / minMovement;
        lTileY = (y2 + offsetY) / minMovement;
        // maxTileX and maxTileY first hold the tiles of the first point and are then reused as the
        // upper bounds.
        minTileX = maxTileX < lTileX ? maxTileX : lTileX;
        maxTileX = maxTileX > lTileX ? maxTileX : lTileX;
        minTileY = maxTileY < lTileY ? maxTileY : lTileY;
        maxTileY = maxTileY > lTileY ? maxTileY : lTileY;

        // Only the upper edge is clamped, as in seekGameObject: with a step of 12 or less the grid
        // ends short of the world edge.
        if (maxTileX > tiles.length - 1) {
            maxTileX = tiles.length - 1;
        }
        if (maxTileY > tiles[0].length - 1) {
            maxTileY = tiles[0].length - 1;
        }

        while(minTileX <= maxTileX) {
            for (int tY = minTileY; tY <= maxTileY; tY++) {
                tiles[minTileX][tY].state = AITile.CLOSED;
            }
            ++minTileX;
        }
    }

    /**
     * Tries the tile two steps ahead of the heading, then one step, then the tile itself, and
     * returns the first OPEN one. As soon as a candidate falls off the grid the loop stops and
     * null is returned. For example, a racer heading north at row 1 gives row -1 on the first
     * pass. An unknown direction leaves newTileX at -1, which also returns null.
     */
    private static AITile getTargetTile(AITile[][] tiles, AITile curTile, int direction) {
        AITile targetTile;
        int newTileX;
        int newTileY;
        int curTileX;
        int curTileY;
        int tilesXLength;
        int tilesYLength;

        newTileX = -1;
        newTileY = -1;
        curTileX = curTile.x;
        curTileY = curTile.y;
        tilesXLength = tiles.length;
        tilesYLength = tiles[0].length;
        for (int i = 2; i > -1; i--) {
            switch (direction) {
                case LightRacerConstants.NORTH:
                    newTileX = curTileX;
                    newTileY = curTileY - i;
                    break;

                case LightRacerConstants.SOUTH:
                    newTileX = curTileX;
                    newTileY = curTileY + i;
                    break;

                case LightRacerConstants.EAST:
                    newTileX = curTileX + i;
                    newTileY = curTileY;
                    break;

                case LightRacerConstants.WEST:
                    newTileX = curTileX - i;
                    newTileY = curTileY;
                    break;
                default:
                    break;
            }
            if (newTileX < 0 || newTileY < 0 || newTileX > tilesXLength - 1 || newTileY > tilesYLength - 1) {
                targetTile = null;
                break;
            }

            targetTile = tiles[newTileX][newTileY];
            if (targetTile.state == AITile.OPEN) {
                return targetTile;
            }
        }
        return null;
    }

    private static int getDirection(int sx, int sy, int tx, int ty) {
        int direction;

        direction = LightRacerConstants.NORTH;

        // The vertical difference is tested first, so a diagonal offset always yields NORTH or
        // SOUTH. Equal tiles return NORTH.
        if (ty - sy < 0) {
            direction = LightRacerConstants.NORTH;
        } else if (ty - sy > 0) {
            direction = LightRacerConstants.SOUTH;
        } else if (tx - sx < 0) {
            direction = LightRacerConstants.WEST;
        } else if (tx - sx > 0) {
            direction = LightRacerConstants.EAST;
        }
        return direction;
    }

    /**
     * Returns the heading left by the last update or updateSmartAvoidance call.
     */
    public int getNextDirection() {
        return nextDirection;
    }

    public void drawDebug(Canvas canvas) {
        // Draws nothing while debugBitmap is null.
        if (debugBitmap != null) {
            canvas.drawBitmap(debugBitmap, 0, 0, gameResources.basePaint);
        }
    }

    /**
     * Walks the players in a random order. When prioritizeHuman is set, the first living non-AI
     * player other than the caller is returned. Otherwise, or when there is no such player, the
     * first living player other than the caller is returned, and null when nobody qualifies.
     */
    private static Player chooseNewOpponent(Player [] players, Player player, int playersLength, boolean prioritizeHuman) {
        int rand[] = LightRacerUtil.generateRandomOrder(playersLength);
        if (prioritizeHuman) {
            Player p;
            for (int i = 0; i < playersLength; i++) {
                p = players[rand[i]];
                if (p.number != player.number && p.isAlive && !p.isAI) {
                    return p;
                }
            }
        }
        Player p;
        for (int i = 0; i < playersLength; i++) {
            p = players[rand[i]];
            if (p.number != player.number && p.isAlive) {
                return p;
            }
        }
        return null;
    }

    public void setPlayerAttached(Player player) {
        this.playerAttached = player;
    }

    @Override
    public void release() {
        // After this call update can no longer run, because updateTileStates reads tiles.
        gameResources = null;
        debugBitmap = null;
        debugCanvas = null;
        tiles = null;
    }

    @Override
    public void reset() {

    }
}
