/*
 * Drives a hovering enemy through a per-tick state machine. It picks a live player, flies to that
 * player's position and drops from height 50 to 0. It then cuts every player's active trail inside
 * a square around itself, waits out the attack time, rises, and flies to an off-screen point where
 * it marks itself dead. One update call can pass through several states, and updateSound ties a
 * looping sound's playback rate to the height. Movement rates are units per 1000 ms of tickDelta,
 * and the xy and z movers share one carried remainder. The two network methods write and read the
 * same fields in the same order.
 */
package com.zalretra.lightracer3dbasic;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.FloatMath;
import android.util.Log;

import com.zalretra.lightracer3dbasic.multiplayer.NetworkObjectData;

import java.util.ArrayList;

public class Decimator extends GameObject {
    /**
     * Height units per second; with TOP_Z at 50, a full drop or rise takes about 250 ms.
     */
    private static final int Z_MOVEMENT_RATE = 200;
    /**
     * Horizontal pixels per second; moveTowardsTarget scales it by tickDelta and divides by 1000.
     */
    private static final int XY_MOVEMENT_RATE = 250;
    /**
     * Height range; sound rate and draw scale are both derived from z divided by TOP_Z.
     */
    private static final int TOP_Z = 50;
    private static final int BOTTOM_Z = 0;
    
    private static final int DATA_LENGTH = 20;

    private static final byte ACTION_NONE = 0;
    private static final byte ACTION_TARGET = 1;
    private static final byte ACTION_DROP = 2;
    private static final byte ACTION_RISE = 3;
    private static final byte ACTION_FLEE = 4;
    private static final byte ACTION_ATTACK = 5;
    
    private static final short ATTACK_TIME = 750;    //attack for 3/4 of a second
    
    public static final int SPRITE_SIZE = 50;
    public static final int SPRITE_HALF = SPRITE_SIZE / 2;
    
    public byte z;
    public float directionDegrees;
    
    private Matrix reusableMatrix;
    private GameResources gameResources;
    private NetworkObjectData netData;
    /**
     * Starts at ACTION_NONE because the field defaults to 0, so the first running update calls
     * determineTarget.
     */
    private byte action;
    /**
     * Holds the target player's position while targeting and an off-screen point while fleeing.
     */
    private short targetX, targetY;
    /**
     * Set to 0 after an attack and when determineTarget finds no live player.
     */
    private byte targetPlayerNumber;
    /**
     * Leftover thousandths of a pixel from the last move, kept within -499..500 so small ticks
     * still add up; shared by moveTowardsTarget, drop and rise.
     */
    private short movementCarryOver;
    /**
     * Milliseconds left in the attack, counted down by tickDelta.
     */
    private short attackTimeLeft;
    /**
     * -1 means no stream is playing; every start and stop path keeps this in step.
     */
    private int soundStreamId = -1;
    /**
     * Last rate sent to the sound manager, so setStreamRate is called only when the rate changes.
     */
    private float lastSoundRate = 1.0f;
    
    private static final String TAG = "Decimator";
    
    /**
     * Builds an instance with only an id; initialize must run before update, since the sound calls
     * go through gameResources.
     */
    public Decimator(int id) {
        this.id = id;
    }
    
    /**
     * Takes a fresh id from the shared counter and starts off screen, so the decimator flies in.
     */
    public Decimator(LightRacerWorld w, GameResources gameResources) {
        id = ++nextId;
        Coordinate c = LightRacerUtil.chooseOffScreenLocation(w, SPRITE_SIZE);
        x = c.x;
        y = c.y;
        
        initialize(w, gameResources);
    }
    

    /**
     * Puts the object at full height and marks it alive; the id-only constructor needs this call
     * too.
     */
    public void initialize(LightRacerWorld w, GameResources gameResources) {
        z = TOP_Z;
        this.gameResources = gameResources;
        reusableMatrix = new Matrix();
        
        isInitialized = true;
        isAlive = true;
    }
    
    @Override
    public void restartSound() {
        soundStreamId = gameResources.soundManager.playLoopingSound(LightRacerConstants.SOUND_DECIMATOR, -1);
        lastSoundRate = 1.0f; // a new stream plays at rate 1
    }

    @Override
    public void update(LightRacerWorld w) {
        // All behaviour runs only while the game is running. In any other state the looping sound
        // is stopped, and the state machine stays frozen where it is.
        if (w.gameState == LightRacerConstants.STATE_RUNNING) {
            // A target is chosen on the first running tick and whenever the targeted player is
            // gone or dead; the sound also starts here if no stream is playing.
            if (action == ACTION_NONE || (action == ACTION_TARGET && (!isTargetValid(w)))) {
                determineTarget(w);
                
                if (soundStreamId == -1) {
                    soundStreamId = gameResources.soundManager.playLoopingSound(LightRacerConstants.SOUND_DECIMATOR, -1);
                    lastSoundRate = 1.0f;
                }
            }
            
            if (action == ACTION_TARGET) {
                // On arrival the DROP block below runs in the same tick, so the descent starts
                // without waiting a frame.
                if (x == targetX && y == targetY) {
                    action = ACTION_DROP;
                } else {
                    moveTowardsTarget(w);
                }
                
                //10% chance of refreshing the target position
                if (LightRacerWorld.RNG.nextFloat() < 0.10) {
                    updateTarget(w);
                }
            }
            
            if (action == ACTION_DROP) {
                if (z > BOTTOM_Z) {
                    drop(w);
                } else {
                    // Reached only once z is exactly BOTTOM_Z, which drop guarantees by clamping.
                    attack(w);
                }
            }

            if (action == ACTION_ATTACK) {
                // The first decrement happens in the same tick that attack sets the timer; at 16
                // ms ticks, 46 decrements leave 14 and the 47th gives -2, which ends the attack.
                attackTimeLeft -= w.tickDelta;
                
                if (attackTimeLeft <= 0) {
                    action = ACTION_RISE;
                }
            }
            
            if (action == ACTION_RISE) {
                if (z < TOP_Z) {
                    rise(w);
                } else {
                    // At the top, flee sets ACTION_FLEE and the FLEE block below moves it in this
                    // same tick.
                    flee(w);
                }
            }

            if (action == ACTION_FLEE) {
                if (x == targetX && y == targetY) {
                    // flee never picks a player, so once fleeing the object does not retarget; it
                    // just dies at the off-screen point.
                    isAlive = false;
                    stopSound();
                } else {
                    moveTowardsTarget(w);
                }
            }
            
        } else if (soundStreamId != -1) {
            stopSound();
        } 
        
        // Runs in every state, so the rate follows the height during drops and rises.
        updateSound(w);
    }
    
    /**
     * Can be called repeatedly; later calls find -1 and make no sound-manager call.
     */
    private void stopSound() {
        if (soundStreamId != -1) {
            gameResources.soundManager.stopLoopingSound(soundStreamId);
        }
        soundStreamId = -1;
    }
    
    private void updateSound(LightRacerWorld w) {
        if (w.gameState == LightRacerConstants.STATE_RUNNING) {
            if (soundStreamId != -1) {
                float percentage;
                if (z < TOP_Z) {
                    // Maps height to a rate from 0.5 at the ground up toward 1.0; for example, z
                    // 25 gives 25 / 50 / 2 + 0.5 = 0.75.
                    percentage = ((z - BOTTOM_Z) / (float)TOP_Z / 2) + 0.5f;
                } else {
                    percentage = 1.0f;
                }
                
                if (percentage != lastSoundRate) {
                    gameResources.soundManager.setStreamRate(soundStreamId, percentage);
                    lastSoundRate = percentage;
                }
            }
            
        } else if (soundStreamId != -1) {
            gameResources.soundManager.stopLoopingSound(soundStreamId);
            soundStreamId = -1;
        }
    }
    
    @SuppressWarnings("unused")
    private void updateSoundVolume(LightRacerWorld w) {
        int r = LightRacerWorld.width;
        int b = LightRacerWorld.height;
        
        int decimatorProximity = 0;
        int proximityRadius = 50;
        
        if (x < 0 || x > r || y < 0 || y > b) {
            if (x < 0) {
                decimatorProximity = 0 - x;
            } else if (x > r){
                decimatorProximity = x - r;
            } else if (y < 0) {
                decimatorProximity = 0 - y;
            } else if (y > b) {
                decimatorProximity = y - b;
            }
            
            float percentage = ((1 - (decimatorProximity / proximityRadius)) * 0.75f) + 0.25f;
            gameResources.soundManager.setStreamVolume(soundStreamId, percentage);
        } else {
            gameResources.soundManager.setStreamVolume(soundStreamId, 1f);
        }
    }
    
    /**
     * True only when getPlayer returns a player and that player is alive.
     */
    private boolean isTargetValid(LightRacerWorld w) {
        boolean isValid = false;
        Player p = w.getPlayer(targetPlayerNumber);
        
        if (p != null) {
            if (p.isAlive) {
                isValid = true;
            }
        }
        return isValid;
    }
    
    /**
     * Walks the players in a random order and keeps the last live one met. If none is alive it
     * flees instead and stores target number 0.
     */
    private void determineTarget(LightRacerWorld w) {
        Log.d(TAG, "Determining Target");
        Player randomPlayer = null;
        Player[] players = w.players;
        int playerCount = players.length;
        int[] playerOrder = LightRacerUtil.generateRandomOrder(playerCount);
        
        Log.d(TAG, "Players Order - " + playerOrder[0] + ", " + playerOrder[1]);
        
        //pick a random player.
        for (int i=0;i<playerCount;++i) {
            final Player p = players[playerOrder[i]];

            if (p.isAlive) {
                randomPlayer = p;
            }
        }
        
        if (randomPlayer != null) {
            action = ACTION_TARGET;
        } else {
            flee(w);
        }
        
        targetPlayerNumber = (randomPlayer == null) ? 0 : randomPlayer.number;

        // updateTarget overwrites the target only when getPlayer returns a player, so otherwise
        // the flee point set above stays.
        updateTarget(w);
    }
    
    /**
     * Copies the player's current position; while targeting, only the 10% refresh calls this, so
     * the chase aims at a position up to several ticks old.
     */
    private void updateTarget(LightRacerWorld w) {
        Player targetPlayer = w.getPlayer(targetPlayerNumber);
        
        if (targetPlayer != null) {
            targetX = targetPlayer.x;
            targetY = targetPlayer.y;
        }
    }
    
    private void moveTowardsTarget(LightRacerWorld w) {
        // For example, with tickDelta 17 and no carry, 4250 gives 4 px and a carry of 250; the
        // next tick gives 4500, so 4 px and 500; the next gives 4750, so the carry 750 becomes
        // -250 and the step rounds up to 5 px.
        long targetMovementAmount = (long)XY_MOVEMENT_RATE * w.tickDelta + movementCarryOver;
                
        int pixelsToMove = (int)(targetMovementAmount / 1000);
        movementCarryOver = (short)(targetMovementAmount % 1000);

        if (movementCarryOver > 500) {
            movementCarryOver -= 1000;
            ++pixelsToMove;
        }
        
        int targetX = this.targetX;
        int targetY = this.targetY;
        
        int curX = this.x;
        int curY = this.y;

        float distance = FloatMath.sqrt((targetX - curX) * (targetX - curX) + (targetY - curY) * (targetY - curY));
        
        // Snaps onto the target when closer than one step, so the exact-equality checks in update
        // succeed; the carry is dropped because that step was not fully used.
        if (distance < pixelsToMove) {
            this.x = (short) targetX;
            this.y = (short) targetY;
            movementCarryOver = 0;
            
        } else {
            int targetLengthX = targetX - curX;
            int targetLengthY = targetY - curY;
            
            float angle = LightRacerUtil.fastatan2(targetLengthY, targetLengthX);
            
            // The only place the heading is set; draw rotates by it and it is sent over the
            // network.
            directionDegrees = LightRacerUtil.toDegrees(angle);
            
            float xMovement = FloatMath.cos(angle) * pixelsToMove;
            float yMovement = FloatMath.sin(angle) * pixelsToMove;
            
            // The casts truncate each axis toward zero, so a diagonal step covers at most
            // pixelsToMove.
            this.x += (int)xMovement;
            this.y += (int)yMovement;
        }
    }
    
    private void drop(LightRacerWorld w) {
        // Uses the same carry arithmetic as moveTowardsTarget; at 16 ms ticks, 3200 gives 3 units
        // with 200 carried.
        long targetMovementAmount = (long)Z_MOVEMENT_RATE * w.tickDelta + movementCarryOver;
                
        int pixelsToMove = (int)(targetMovementAmount / 1000);
        movementCarryOver = (short)(targetMovementAmount % 1000);

        if (movementCarryOver > 500) {
            movementCarryOver -= 1000;
            ++pixelsToMove;
        }
 
        // Clamps to BOTTOM_Z and clears the carry, so the z == BOTTOM_Z tests in update and the
        // collision methods are met exactly.
        if ((z - pixelsToMove) < BOTTOM_Z) {
            z = BOTTOM_Z;
            movementCarryOver = 0;
        } else {
            z -= pixelsToMove;
        }
    }
    
    private void rise(LightRacerWorld w) {
        long targetMovementAmount = (long)Z_MOVEMENT_RATE * w.tickDelta + movementCarryOver;
                
        int pixelsToMove = (int)(targetMovementAmount / 1000);
        movementCarryOver = (short)(targetMovementAmount % 1000);

        if (movementCarryOver > 500) {
            movementCarryOver -= 1000;
            ++pixelsToMove;
        }
        
        // Mirrors drop: clamps to TOP_Z so the z < TOP_Z test in update switches to flee.
        if ((z + pixelsToMove) > TOP_Z) {
            z = TOP_Z;
            movementCarryOver = 0;
        } else {
            z += pixelsToMove;
        }
    }
    
    private void attack(LightRacerWorld w) {
       Log.d(TAG, "Attacking " + x + ", " + y);

       float scale = 0.75f;
       
       // (int)(25 * 0.75) gives 18, so the cut square is 36 px wide; at (100,100) it spans 82..118
       // on both axes.
       int scaledHalf = (int) (SPRITE_HALF * scale);
       
       int left = x - scaledHalf;
       int top = y - scaledHalf;
       int right = left + (scaledHalf * 2);
       int bottom = top + (scaledHalf * 2);
       decimate(left, top, right, bottom, w);

       // Clearing the target number means a later determineTarget is not steered by the attacked
       // player.
       targetPlayerNumber = 0;
       attackTimeLeft = ATTACK_TIME;
       action = ACTION_ATTACK;
    }

    /**
     * Each call picks a new off-screen point; it is called when no player is alive and once the
     * rise completes.
     */
    private void flee(LightRacerWorld w) {
        Coordinate c = LightRacerUtil.chooseOffScreenLocation(w, SPRITE_SIZE);
        targetX = c.x;
        targetY = c.y;
        
        action = ACTION_FLEE;
    }
    
    @Override
    public void draw(Canvas canvas) {
        GameResources gr = gameResources;
        
        Matrix m = reusableMatrix;
        m.reset();
        final float distanceScale = z / (float) TOP_Z;
        m.postRotate(directionDegrees + 90f, SPRITE_HALF, SPRITE_HALF);
        m.postScale(distanceScale, distanceScale);
        m.postTranslate(x - SPRITE_HALF * distanceScale, y - SPRITE_HALF * distanceScale);
    }
    
    @Override
    public void release() {
        stopSound();
        gameResources = null;
    }
    
    /**
     * For each player, clears the visited flags and then walks each active segment as consecutive
     * point pairs. The current last segment uses the player's position as its final end point. The
     * list size is re-read on every pass, so a segment appended during the walk is also reached
     * and is skipped only if already flagged.
     */
    public static void decimate(int left, int top, int right, int bottom, LightRacerWorld w) {
        Log.d(TAG, "Decimating " + left + " " + top + " " + right + " " + bottom);
        
        Player[] players = w.players;
        int playerCount = players.length;
        
        for (int n=0;n<playerCount;++n) {
            Player p = players[n];
            
            ArrayList<TrailSegment> trails = p.trails;

            for (int i=0;i<trails.size();++i) {
                TrailSegment ts = trails.get(i);
                ts.visited = false;
            }
            
            for (int i=0;i<trails.size();++i) {
                TrailSegment ts = trails.get(i);
                ArrayList<Coordinate> points = ts.path;

                if (!ts.visited) {
                    if (ts.isPathActive) {
                        ts.visited = true;
                        
                        boolean isLastTrail = false;

                        int pathSize = points.size();
                        
                        // An x of -1 marks that no previous point exists yet, so the first point
                        // only seeds the pair.
                        int i1x = -1;
                        int i1y = -1;
                        
                        if (i == trails.size() - 1) {
                            //current trail segment - the player's position is its final point
                            isLastTrail = true;
                            ++pathSize;
                        }
                        
                        for (int pidx = 0; pidx < pathSize; ++pidx) {
                            int i2x, i2y;
                            
                            if (isLastTrail && (pidx == (pathSize - 1))) {
                                i2x = p.x;
                                i2y = p.y;
                            } else {
                                final Coordinate trailPoint = points.get(pidx);
                                
                                i2x = trailPoint.x;
                                i2y = trailPoint.y;
                            }
                            
                            if (i1x != -1) {
                                boolean collision = false;
                                
                                //check left intersection
                                if ((i1x < left) && i2x >= left && i1y > top && i1y <= bottom) {
                                    collision = true;
                                }
                                
                                //check right intersection
                                if (!collision) {
                                    if ((i1x > right) && i2x <= right && i1y > top && i1y <= bottom) {
                                        collision = true;
                                    }
                                }
                                
                                //check top intersection
                                if (!collision) {
                                    if ((i1y < top) && i2y >= top && i1x > left && i1x <= right) {
                                        collision = true;
                                    }
                                }
                                
                                //check bottom intersection
                                if (!collision) {
                                    if ((i1y > bottom) && i2y <= bottom && i1x > left && i1x <= right) {
                                        collision = true;
                                    }
                                }
                                
                                if (collision) {
                                    //Break trail segment
                                    p.breakTrail(ts, pidx);
                                    break;
                                }
                            }
                            
                            i1x = i2x;
                            i1y = i2y;
                        }
                    }
                }
            }
        }
    }
    
    @Override
    public boolean checkCollision(int x1, int y1, int x2, int y2) {
        boolean isCollision = false;
        int x = this.x;
        int y = this.y;
        
        // Only on the ground; this tests only the end point (x2,y2) against the full 50 px sprite
        // square.
        if (z == BOTTOM_Z) {
            isCollision = (Collisions.isPointInRect((x2), (y2), x - SPRITE_HALF, y - SPRITE_HALF, x + SPRITE_HALF, y + SPRITE_HALF));
        }
        
        return isCollision;
    }
    
    @Override
    public boolean checkRectCollision(int left, int top, int right, int bottom) {
        boolean isCollision = false;
        
        int x = this.x;
        int y = this.y;
        
        // Also ground-only, and it uses the full sprite square rather than the 36 px square that
        // attack cuts.
        if (z == BOTTOM_Z) {
            isCollision = Collisions.areRectsIntersecting(
                    left, top, right, bottom,
                    x - SPRITE_HALF, y - SPRITE_HALF,
                    x + SPRITE_HALF, y + SPRITE_HALF);
        }
        return isCollision;
    }
    
    @Override
    public NetworkObjectData getNetworkObjectData() {
        // Reuses a single buffer, resetting it before each write; the order of the put calls must
        // match the get calls in update(NetworkObjectData).
        NetworkObjectData o = netData;
        
        if (o == null) {
            // The buffer is created once and reused; DATA_LENGTH 20 must stay in step with the
            // fields written below.
            netData = new NetworkObjectData(
                    NetworkObjectData.OBJECT_TYPE_DECIMATOR, id, DATA_LENGTH);
            
            o = netData;
        } else {
            o.reset();
        }
        
        o.putShort(x);
        o.putShort(y);
        o.putBoolean(isAlive);
        o.putByte(z);
        o.putByte(action);
        o.putShort(targetX);
        o.putShort(targetY);
        o.putByte(targetPlayerNumber);
        o.putShort(movementCarryOver);
        o.putFloat(directionDegrees);
        o.putShort(attackTimeLeft);
        
        return o;
    }
    


    @Override
    public void update(NetworkObjectData objData) {
        x = objData.getShort();
        y = objData.getShort();
        isAlive = objData.getBoolean();
        z = objData.getByte();
        action = objData.getByte();
        targetX = objData.getShort();
        targetY = objData.getShort();
        targetPlayerNumber = objData.getByte();
        movementCarryOver = objData.getShort();
        directionDegrees = objData.getFloat();
        attackTimeLeft = objData.getShort();
    }
}
