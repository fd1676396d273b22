package com.zalretra.lightracer3dbasic;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import com.zalretra.lightracer3dbasic.multiplayer.NetworkObjectData;

import gnu.trove.TIntHashSet;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * This class represents a player or AI.
 *
 */
public class Player extends GameObject
{
    private static final String TAG = "Player";

    // Static initial network data settings
    private static final int BASE_DATA_LENGTH = 49;
    private static final int DEFAULT_DATA_LENGTH = 279;
    private static final int DATA_LENGTH_INCREMENT = 50; // When we run out of data space, expand by this amount

    // Vibration lengths
    private static final long TURN_VIBRATION_LENGTH = 25;
    private static final long EXPLOSION_VIBRATION_LENGTH = 500;

    // This track's current direction.  ie: direction of travel
    public byte curDirection = LightRacerConstants.NORTH;

    // This track's next direction.  Applied on the next physics update.
    public byte nextDirection = LightRacerConstants.NORTH;

    // This player's associated trails
    public ArrayList<TrailSegment> trails = new ArrayList<TrailSegment>(10);

    // true if this player is an AI
    public boolean isAI = false;

    // Player's movement rate, in pixels per second
    public short movementRate = LightRacerConstants.DEFAULT_MOVEMENT_RATE;

    // True if track is invincible.
    public boolean isInvincible = false;

    // True if we're exploding after a crash
    public boolean isExploding = false;

    // Time left in the current explosion frame
    private short explosionFrameTimeLeft = 0;

    // Current explosion frame number.
    public byte curExplosionFrameNumber = -1;

    // Current motor speed.  Increases to max when player is moving straight.
    public byte motorSpeed = 0;

    // This track's speed level, up to 15
    private byte speed = 0;

    // If not 0, blink this track repeatedly for the specified number of trips.
    private short blinkRepeat = 0;

    // If greater than 0, amount of time for each blink to last
    private short blinkInterval = 0;

    // Amount of time left before next blink state change
    private short nextBlinkTimeLeft = 0;

    // Current on/off state of blinking
    public boolean showBlink = false;

    // If greater than 0, this track is invincible for the specified number of milliseconds
    private short invincibleTimeLeft = 0;

    // ID of stream for playing motor sound.
    public int motorSoundStreamId = -1;

    // Reference to current AI instance, if one is active.
    private LightRacerAI ai;

    // Points for updating trail each frame.
    private float [] trailUpdatePoints = new float[16]; // 4 lines, each with start and end x,y

    // Coordinate for last player update tick
    public short lastX;
    public short lastY;

    // Reference to the current, active trail segment for this player.
    // This is the segment that is currently collecting points and is
    // expected to connect to the tracks current position.
    public TrailSegment currentTrail;

    // Seen trail ids
    private TIntHashSet seenTrailIds = new TIntHashSet(10);

    // Game state from the last update tick.
    private int lastState;

    // Timing value for AI update.
    private long lastAiUpdate;

    // Type of last collision
    public byte collisionType = Collisions.NO_COLLISION;

    public int itemPickupCount = 0;
    public int invincibilityCount = 0;

    // This track's current player number in the range 1 thru 3
    public byte number;

    // Indicates that speed has been increased this round
    private boolean speedIncreased;

    // Is this track controlled by a local player and not an AI or
    // remote player?
    private boolean isLocalPlayer;

    // Reference to the player input source for this player.  Can be
    // either local player input or AI
    private PlayerInputSource inputSource;

    // Game resources object with bitmaps, sounds, etc.
    private GameResources gameResources;

    // Value to carry over motor speed increase
    private int motorSpeedCarryover;

    // Value to carry over movement between ticks
    private short movementCarryOver;

    // Player's score
    public int score;

    // Cached network data for this player
    private NetworkObjectData netData;

    // Indicator text for displaying on-screen (the "p1|p2|p3" text near the player)
    public String indicatorText;

    /**
     * Basic constructor for use during deserialization in a receiving context
     *  This is used when creating a new network instance of a player when data is received
     *  from a remote peer.
     *
     * @param id
     *      Id number of this player object
     */
    public Player(int id)
    {
        this.id = id;
    }

    /**
     * Constructor for this class.
     *
     * @param startX
     *      This track's initial X coordinate.
     *
     * @param startY
     *      This track's initial Y coordinate.
     *
     * @param number
     *      Player number.  1 thru 3
     *
     * @param speed
     *      This track's initial speed level.
     *
     * @param direction
     *      Initial direction, 1 thru 4.
     *
     * @param inputSource
     *      Input source for this player
     *
     * @param gameResources
     *      Game Resources object with Bitmap, InputStreams, etc needed for this Object
     */
    public Player(int startX, int startY, int number, int speed, int direction, PlayerInputSource inputSource, GameResources gameResources)
    {
        id = ++nextId;
        isInitialized = true;
        isAlive = true;
        x = (short) startX;
        y = (short) startY;
        lastX = (short) startX;
        lastY = (short) startY;
        curDirection = (byte) direction;
        nextDirection = (byte) direction;
        this.speed = (byte) speed;
        this.number = (byte) number;
        this.inputSource = inputSource;

        if (inputSource != null)
        {
            inputSource.setPlayerAttached(this);

            if (inputSource instanceof LightRacerAI)
            {
                isAI = true;
                ai = (LightRacerAI)inputSource;
            }
            else
            {
                isLocalPlayer = true;
            }
        }

        this.gameResources = gameResources;

        // Set movement rate based on track's current speed
        movementRate = (short) (LightRacerConstants.DEFAULT_MOVEMENT_RATE + ((this.speed - 1) * LightRacerConstants.MOVEMENT_RATE_INCREASE_AMOUNT));

        currentTrail = new TrailSegment(gameResources, startX, startY);

        trails.add(currentTrail);

        // Player number which will be shown with this track
        indicatorText = "p" + number;
    }

    /**
     * Initialize this Player instance with local resources.
     *
     * @param inputSource
     *      Input source for this player
     *
     * @param gameResources
     *      Game Resources object with Bitmap, InputStreams, etc needed for this Object
     */
    public void initialize(PlayerInputSource inputSource, GameResources gameResources)
    {
        this.gameResources = gameResources;

        if (inputSource != null)
        {
            inputSource.setPlayerAttached(this);
            isLocalPlayer = true;
        }

        // Player number which will be shown with this track
        indicatorText = "p" + number;

        isInitialized = true;
    }

    /**
     * Decrease motorSpeed by 50, not going below 0, when the player turns
     */
    private void dropMotorSpeedForTurn()
    {
        motorSpeed -= 50;

        if (motorSpeed < 0)
        {
            motorSpeed = 0;
        }
    }

    /**
     * Update this object for the next time tick
     *
     * @param world
     *      The LightRacerWorld singleton with the current game state
     *
     */
    @Override
    public void update(LightRacerWorld world)
    {
        // Input and movement happen only while the game is running and the player is alive.
        // Sound, trails, animation and invincibility keep updating in every state, so an explosion
        // and trail fade still play out.
        if (world.gameState == LightRacerConstants.STATE_RUNNING && isAlive)
        {
            // Manage AI
            if (isAI)
            {
                updateAI(world);
            }

            updateInput();
            updatePhysics(world);
        }

        updateSound(world);
        updateTrails(world);
        updateAnimation(world);
        updateInvincibility(world);
    }

    /**
     * Handle player input
     */
    private void updateInput()
    {
        int direction;

        if (inputSource != null)
        {
            direction = inputSource.getNextDirection();

            int curDirection = this.curDirection;

            // Ignore turns back into the opposite direction
            if (direction == LightRacerConstants.NORTH && curDirection != LightRacerConstants.SOUTH)
            {
                nextDirection = LightRacerConstants.NORTH;
            }
            else if (direction == LightRacerConstants.SOUTH && curDirection != LightRacerConstants.NORTH)
            {
                nextDirection = LightRacerConstants.SOUTH;
            }
            else if (direction == LightRacerConstants.EAST && curDirection != LightRacerConstants.WEST)
            {
                nextDirection = LightRacerConstants.EAST;
            }
            else if (direction == LightRacerConstants.WEST && curDirection != LightRacerConstants.EAST)
            {
                nextDirection = LightRacerConstants.WEST;
            }
        }
    }

    /**
     * Start/restart any locally played sounds associated with this track.
     */
    @Override
    public void restartSound()
    {
        // Restart this track's motor sound
        if (isAlive)
        {
            gameResources.soundManager.startMotor(this, speed);
        }
    }

    /**
     * Update for AI players
     *
     * @param world
     *        The LightRacerWorld singleton with the current game state
     */
    private void updateAI(LightRacerWorld world)
    {
        if (ai != null)
        {
            // The full AI decision runs at most about every 125 ms. Smart avoidance below runs
            // every tick.
            if (world.curTickMs - lastAiUpdate > LightRacerConstants.AI_UPDATE_DELAY)
            {
                ai.update(this, world);
                lastAiUpdate = world.curTickMs;
            }

            // Check for trails which are near us now
            ai.updateSmartAvoidance(this, world);
        }
    }

    /**
     * Update physics for this player on the next render
     *
     * @param world
     *        The LightRacerWorld singleton with the current game state
     *
     */
    private void updatePhysics(LightRacerWorld world)
    {
        short locationX = x;
        short locationY = y;
        short newX = 0;
        short newY = 0;

        // Calculate rate of movement.
        long targetMovementAmount = movementRate * world.tickDelta;
        targetMovementAmount += movementCarryOver;

        // Movement is movementRate pixels per second times tickDelta ms, and the thousandths carry
        // over between ticks. For example, at rate 90 with a 16 ms tick, 1440 gives 1 pixel and
        // carries 440 to the next tick.
        short pixelsToMove = (short) (targetMovementAmount / 1000);

        movementCarryOver = (short) (targetMovementAmount % 1000);

        // If carry over is still more than 500, then move one more pixel
        if ((movementCarryOver) > 500)
        {
            movementCarryOver -= 1000;
            ++pixelsToMove;
        }

        // Update score
        score += pixelsToMove;

        // New position uses nextDirection, so a turn that came from input this tick takes effect
        // right away. curDirection still holds the old heading until the turn test below.
        switch (nextDirection)
        {
            case LightRacerConstants.NORTH:
                newX = locationX;
                newY = (short) (locationY - pixelsToMove);
                break;

            case LightRacerConstants.SOUTH:
                newX = locationX;
                newY = (short) (locationY + pixelsToMove);
                break;

            case LightRacerConstants.EAST:
                newX = (short) (locationX + pixelsToMove);
                newY = locationY;
                break;

            case LightRacerConstants.WEST:
                newX = (short) (locationX - pixelsToMove);
                newY = locationY;
                break;
        }

        // When the heading changes, the pre-move location becomes a corner point of the current
        // trail. This has to happen before curDirection is overwritten, or the turn would not be
        // detected.
        if (curDirection != nextDirection)
        {
            // Add current location to path for rendering
            currentTrail.path.add(new Coordinate(locationX, locationY));
            currentTrail.needsGeometryUpdate = true;

            // Drop motor speed when we turn
            dropMotorSpeedForTurn();

            // Vibrate when we turn
            if (isLocalPlayer)
            {
                gameResources.vibrationManager.turn();
            }
        }

        curDirection = nextDirection;
        // lastX and lastY keep the position from before this move. Collision checks sweep from
        // there to the new front point, so the step cannot jump over a wall.
        lastX = x;
        lastY = y;
        x = newX;
        y = newY;
    }

    /**
     * Check for collisions using the current position.
     */
    public void updateCheckCollisions(LightRacerWorld world)
    {
        if (world.gameState == LightRacerConstants.STATE_RUNNING && isAlive)
        {
            short newFrontX = 0;
            short newFrontY = 0;

            // Calculate front side of head with this track's current location and direction
            switch (curDirection)
            {
                case LightRacerConstants.NORTH:
                    newFrontX = x;
                    newFrontY = (short) (y - 8);
                    break;

                case LightRacerConstants.SOUTH:
                    newFrontX = x;
                    newFrontY = (short) (y + 8);
                    break;

                case LightRacerConstants.EAST:
                    newFrontX = (short) (x + 8);
                    newFrontY = y;
                    break;

                case LightRacerConstants.WEST:
                    newFrontX = (short) (x - 8);
                    newFrontY = y;
                    break;
            }

            // Check collisions
            if (isInvincible)
            {
                collisionType = Collisions.checkInvincibleCollision(lastX, lastY, newFrontX, newFrontY, world, number);
            }
            else
            {
                collisionType = Collisions.checkCollision(lastX, lastY, newFrontX, newFrontY, false, world, number);
            }
        }
    }

    /**
     * Update the results of collision checking
     */
    public void updatePostCollisionCheck(LightRacerWorld world)
    {
        if (world.gameState == LightRacerConstants.STATE_RUNNING && isAlive)
        {
            // Explode the track on a collision, unless invincible and it is a trail collision.
            if (collisionType != Collisions.NO_COLLISION && !(isInvincible && collisionType == Collisions.TRAIL_COLLISION))
            {
                Log.d(TAG,"Player "+number+" collided, type="+collisionType);

                isAlive = false;
                isExploding = true;

                // All of this player's trails start fading after a 1000 ms delay once it dies.
                removeTrails(LightRacerConstants.PLAYER_CRASH_PATH_REMOVAL_DELAY);
                gameResources.soundManager.stopMotor(this);
                gameResources.soundManager.playSound(LightRacerConstants.SOUND_EXPLOSION);

                if (isLocalPlayer)
                {
                    gameResources.vibrationManager.playerExplode();
                }
                else
                {
                    gameResources.vibrationManager.enemyExplode();
                }
            }
        }
    }

    /**
     * Draw a partial trail update without clearing the whole screen.
     * This allows changes to be drawn much faster.
     * @param canvas
     *      Canvas bitmap for drawing next frame changes
     */
    public void drawTrailUpdate(Canvas canvas)
    {
        TrailSegment segment = currentTrail;

        if (segment != null)
        {
            int size = segment.path.size();

            if (size > 0)
            {
                Coordinate c = segment.path.get(size-1);

                // Only draw the change from the last frame.  Everything else will
                // still be there
                float [] points = trailUpdatePoints;
                int pIndex = 0;

                int xi = c.x;
                int yi = c.y;
                int curX = x;
                int curY = y;

                // This makes four side lines offset by 4, 3, 2 and 1 pixels to give a 3D edge,
                // then the top line is drawn unoffset. The 16-entry array holds exactly 4 lines of
                // 4 floats.
                for (int i = 4; i > 0; --i)
                {
                    points[pIndex++] = xi + i;
                    points[pIndex++] = yi + i;
                    points[pIndex++] = curX + i;
                    points[pIndex++] = curY + i;
                }

                canvas.drawLines(points, gameResources.trailPaintSide[number - 1]);
                canvas.drawLine(xi, yi, curX, curY, gameResources.trailPaintTop[number - 1]);
            }
        }
    }

    /**
     * Draw the full trail for this player at the next frame
     *
     * @param canvas
     *      Canvas bitmap for drawing next frame changes
     */
    public void drawFullTrail(Canvas canvas)
    {
        Coordinate c;
        float [] points;
        int size;

        int ciX = x;
        int ciY = y;

        ArrayList<TrailSegment> trails = this.trails;
        GameResources gameResources = this.gameResources;
        Paint paintSide = gameResources.trailPaintSide[(number - 1)];
        Paint paintTop = gameResources.trailPaintTop[(number - 1)];

        int trailsSize = trails.size();

        // For each trail in this tracks trails list
        for (int tI = 0; tI < trailsSize; ++tI)
        {
            TrailSegment segment = trails.get(tI);
            int pathRemovalOffset = 0;

            if (segment.isPathActive)
            {
                int xi;
                int yi;
                int pI;
                int pIndex;

                size = segment.path.size();

                if (segment.pathRemovalAmount != -1)
                {
                    pathRemovalOffset = segment.pathRemovalAmount;
                }

                // The side-line count shrinks by pathRemovalAmount, and every line shifts by it,
                // so a fading trail drops toward the ground. With an amount of 4 the array is
                // empty, and drawLines is skipped below.
                points = new float[(4 - pathRemovalOffset) * 4];
                pIndex = 0;

                xi = -1;
                yi = -1;
                boolean isCurTrail = false;

                // If this is the current trail, add an extra element so
                // the last segment will be drawn to where the player currently is
                if (tI == (trailsSize - 1))
                {
                    size++;
                    isCurTrail = true;
                }

                for (pI = 0; pI < size; ++pI)
                {
                    int curX;
                    int curY;

                    if (isCurTrail && pI == (size - 1))
                    {
                        curX = ciX;
                        curY = ciY;
                    }
                    else
                    {
                        c = segment.path.get(pI);
                        curX = c.x;
                        curY = c.y;
                    }

                    // xi being -1 marks the first point, which has no previous point to draw from.
                    // This also means a real point at x = -1 would not be drawn from.
                    if (xi != -1)
                    {
                        // Draw offset side lines for a 3d effect, then the top line.
                        pIndex = 0;

                        for (int i = 4 - pathRemovalOffset; i > 0; --i)
                        {
                            points[pIndex++] = xi + i + pathRemovalOffset;
                            points[pIndex++] = yi + i + pathRemovalOffset;
                            points[pIndex++] = curX + i + pathRemovalOffset;
                            points[pIndex++] = curY + i + pathRemovalOffset;
                        }

                        if (points.length > 0)
                        {
                            canvas.drawLines(points, paintSide);
                        }

                        canvas.drawLine(xi + pathRemovalOffset, yi + pathRemovalOffset, curX + pathRemovalOffset, curY + pathRemovalOffset, paintTop);
                    }

                    xi = curX;
                    yi = curY;
                }
            }
        }
    }

    /**
     * Update the sound for the given player's state
     *
     * @param world
     *      The LightRacerWorld singleton with the current game state
     */
    public void updateSound(LightRacerWorld world)
    {
        if (isAlive)
        {
            int state = world.gameState;

            if (state == LightRacerConstants.STATE_RUNNING && lastState != LightRacerConstants.STATE_RUNNING)
            {
                gameResources.soundManager.startMotor(this, speed);
            }
            else if (state == LightRacerConstants.STATE_LEVEL_RESULT && lastState != LightRacerConstants.STATE_LEVEL_RESULT)
            {
                gameResources.soundManager.stopMotor(this);
            }

            lastState = state;

            // After a speed-up the motor stream is restarted at the new level, and the ramp starts
            // again from 0.
            if (speedIncreased)
            {
                gameResources.soundManager.stopMotor(this);
                gameResources.soundManager.startMotor(this, speed);
                motorSpeed = 0;
                speedIncreased = false;
            }

            // The motor ramps at 150 units per second toward a cap of 50, with the same
            // thousandths carry used for movement. For example, a 16 ms tick adds 2 units and
            // carries 400.
            if (motorSpeed < LightRacerConstants.MOTOR_SPEED_MAX && motorSoundStreamId != -1)
            {
                long targetMovementAmount = LightRacerConstants.MOTOR_SOUND_ACCEL_RATE * world.tickDelta;
                targetMovementAmount += motorSpeedCarryover;

                int increaseAmount = (int)targetMovementAmount / 1000;

                motorSpeedCarryover = (int)(targetMovementAmount % 1000);
                motorSpeed += increaseAmount;

                if (motorSpeed > LightRacerConstants.MOTOR_SPEED_MAX)
                {
                    motorSpeed = LightRacerConstants.MOTOR_SPEED_MAX;
                }

                gameResources.soundManager.updateMotorSpeed(this, speed, motorSpeed);
            }
        }
        else if (motorSoundStreamId != -1)
        {
            gameResources.soundManager.stopMotor(this);
        }
    }

    /**
     * Increase the player's speed if the player hasn't yet reached the max speed
     */
    public void increaseSpeed()
    {
        if (isAlive && speed != LightRacerConstants.MAX_PLAYER_SPEED)
        {
            ++speed;
            movementRate = (short)(LightRacerConstants.DEFAULT_MOVEMENT_RATE + ((speed - 1) * LightRacerConstants.MOVEMENT_RATE_INCREASE_AMOUNT));
            speedIncreased = true;
        }
    }

    /**
     * Update animation frames for the player
     *
     * @param world
     *      The LightRacerWorld singleton with the current game state
     */
    private void updateAnimation(LightRacerWorld world)
    {
        if (isExploding)
        {
            explosionFrameTimeLeft -= world.tickDelta;

            // There are 16 explosion frames, 0 through 15, at about 50 ms each. The first frame
            // advances from -1 on the tick when the time goes negative, then the state resets.
            if (explosionFrameTimeLeft < 0)
            {
                if (curExplosionFrameNumber == 15)
                {
                    curExplosionFrameNumber = -1;
                    explosionFrameTimeLeft = 0;
                    isExploding = false;
                }
                else
                {
                    ++curExplosionFrameNumber;
                    explosionFrameTimeLeft = 50;
                }
            }
        }

        if (blinkRepeat > 0)
        {
            if (nextBlinkTimeLeft <= 0)
            {
                // The count only drops on an on-to-off transition, so each repeat is one full on
                // and off cycle.
                if (showBlink)
                {
                    --blinkRepeat;
                }

                showBlink = !showBlink;

                if (blinkRepeat > 0)
                {
                    nextBlinkTimeLeft = blinkInterval;
                }
                else
                {
                    nextBlinkTimeLeft = 0;
                    blinkInterval = 0;
                }
            }
            else
            {
                nextBlinkTimeLeft -= world.tickDelta;
            }
        }
    }

    /**
     * Perform player invincibility mechanics for this tick
     *
     * @param world
     *      The LightRacerWorld singleton with the current game state
     */
    private void updateInvincibility(LightRacerWorld world)
    {
        // Animate blinking when near the end of invincibility
        if (invincibleTimeLeft > 0)
        {
            invincibleTimeLeft -= world.tickDelta;

            // Inside the last 500 ms, the blink settings are set again on every tick. Because
            // blinkRepeat stays at 7 while this runs, blinking continues until invincibility ends.
            if (invincibleTimeLeft <= LightRacerConstants.PLAYER_INVINCIBLE_SHORT_BLINK_TIME)
            {
                blinkInterval = LightRacerConstants.PLAYER_INVINCIBLE_SHORT_BLINK_INTERVAL;
                blinkRepeat = 7;
            }

            if (invincibleTimeLeft <= 0)
            {
                isInvincible = false;
                invincibleTimeLeft = 0;
                blinkInterval = 0;
                blinkRepeat = 0;
                nextBlinkTimeLeft = 0;
                showBlink = false;
            }
        }
    }

    /**
     * Update this track's trails for this time tick.
     *
     * @param world
     *      The LightRacerWorld singleton with the current game state
     */
    private void updateTrails(LightRacerWorld world)
    {
        ArrayList<TrailSegment> trails = this.trails;

        boolean playRemoveSound = false;

        // Update trails.  Remove those that are no longer active.
        for (int i = 0; i < trails.size(); ++i)
        {
            TrailSegment segment = trails.get(i);

            // An inactive segment is removed from the list but still gets this final update call.
            // The --i makes up for the index shift after removal.
            if (! segment.isPathActive)
            {
                trails.remove(i);
                --i;
            }

            segment.update(world);

            // Play the removal sound only once for all segments
            if (segment.playRemovalSound)
            {
                playRemoveSound = true;
                segment.playRemovalSound = false;
            }
        }

        if (playRemoveSound)
        {
            gameResources.soundManager.playSound(LightRacerConstants.SOUND_PATH_REMOVE);
            gameResources.vibrationManager.trailDrop();
        }
    }

    /**
     * Trigger removal of all trails with optional delay.
     *
     * @param removalStartDelay
     *      Number of milliseconds to wait before removing
     *      the associated trails
     */
    public void removeTrails(int removalStartDelay)
    {
        ArrayList<TrailSegment> trails = this.trails;

        int trailsSize = trails.size();

        // Remove all of this tracks trails
        for (int i = 0; i < trailsSize; ++i)
        {
            trails.get(i).remove(removalStartDelay);
        }
    }

    /**
     * Trigger removal of all trails except the current trail with
     * optional start delay
     *
     * @param removalStartDelay
     *      Number of milliseconds to wait before removing
     *      the associated trails
     */
    public void removeAllButCurrentTrail(int removalStartDelay)
    {
        ArrayList<TrailSegment> trails = this.trails;

        int trailsSize = trails.size();

        TrailSegment ts;

        // Remove all of this tracks trails except the current one
        for (int i = 0; i < trailsSize; ++i)
        {
            ts = trails.get(i);

            if (ts != currentTrail)
            {
                ts.remove(removalStartDelay);
            }
        }
    }

    /**
     * Drop a new trail at the player's current location.
     * The current trail will have the player's current
     * location added to it and marked as removed.
     */
    public void dropTrail()
    {
        Log.d(TAG,"Player "+number+" dropping trail");

        // The current position closes the old segment, which then starts fading right away. The
        // new segment starts at the same point and is marked visited.
        currentTrail.path.add(new Coordinate(x, y));
        currentTrail.remove(0);
        currentTrail.needsGeometryUpdate = true;
        currentTrail = new TrailSegment(gameResources, x, y);
        currentTrail.visited = true;
        trails.add(currentTrail);
    }

    /**
     * Warp to the given X & Y values and direction
     *
     * @param newX
     *      New X center position
     *
     * @param newY
     *      New Y center position
     *
     * @param newDirection
     *      New direction
     */
    public void warp(int newX, int newY, byte newDirection)
    {
        gameResources.soundManager.playSound(LightRacerConstants.SOUND_TELEPORT);
        gameResources.vibrationManager.portal();

        // The old trail fades at once, and the new one starts at the exit point. lastX and lastY
        // are set to the exit point so the next collision sweep does not span the jump.
        currentTrail.remove(0);
        x = (short) newX;
        y = (short) newY;
        lastX = (short) newX;
        lastY = (short) newY;
        curDirection = newDirection;
        nextDirection = newDirection;
        currentTrail = new TrailSegment(gameResources, x, y);
        trails.add(currentTrail);
    }

    /**
     * Break a trail when we hit it.  Adjust trail segment length
     * so that we do not collide with it again.
     *
     * @param tSegment
     *      The Trail segment that we collided with
     *
     * @param breakPointIndex
     *      The index of the first trail path point that we collided with
     */
    public void breakTrail(TrailSegment tSegment, int breakPointIndex)
    {
        // Breaking depends on the path size and on where the hit landed. breakPointIndex counts
        // path points from 1. A hit at index 1 cuts off only the oldest span.
        if (tSegment.path.size() == 1)
        {
            if (tSegment == currentTrail)
            {
                dropTrail();
            }
        }
        else if (tSegment.path.size() == 2)
        {
            if (tSegment == currentTrail)
            {
                if (breakPointIndex == 1)
                {
                    breakOffEndOfTrail(tSegment);
                }
                else
                {
                    // For the current trail, the first span is split into its own segment, which
                    // stays active. It goes to the front of the list so the current trail stays
                    // last.
                    Coordinate c1 = tSegment.path.remove(0);
                    Coordinate c2 = tSegment.path.get(0);

                    TrailSegment tSeg = new TrailSegment(gameResources, c1.x, c1.y);

                    tSeg.path.add(new Coordinate(c2.x, c2.y));
                    trails.add(0, tSeg);

                    dropTrail();

                    tSegment.needsGeometryUpdate = true;
                    tSeg.needsGeometryUpdate = true;
                }
            }
            else
            {
                tSegment.remove(0);
            }
        }
        else
        {
            // Check to see if we hit the last point in the trail
            if (breakPointIndex == tSegment.path.size())
            {
                // Start a new trail at the last point, then drop it.
                Coordinate c = tSegment.path.get(breakPointIndex - 1);

                currentTrail = new TrailSegment(gameResources, c.x, c.y);
                trails.add(currentTrail);

                dropTrail();
            }
            else
            {
                // We hit somewhere in the middle
                if (breakPointIndex == 1)
                {
                    breakOffEndOfTrail(tSegment);
                }
                else
                {
                    Coordinate c = tSegment.path.remove(0);
                    TrailSegment tSeg = new TrailSegment(gameResources, c.x, c.y);

                    // Points before the break move into a new segment at the front of the list.
                    // The point at the break is shared by both segments, then the span at the
                    // break is split off and faded.
                    for (int i = 1; i < (breakPointIndex - 1); ++i)
                    {
                        tSeg.path.add(tSegment.path.remove(0));
                    }

                    tSeg.path.add(tSegment.path.get(0));
                    trails.add(0, tSeg);

                    breakOffEndOfTrail(tSegment);
                }
            }
        }
    }

    /**
     * Break piece of trail off of existing trail segment and let it fade.
     *
     * @param tSegment
     *      The trail segment to break the end off of.
     */
    private void breakOffEndOfTrail(TrailSegment tSegment)
    {
        // The first span becomes its own segment and starts fading at once. The rest keeps its
        // remaining points, and both need their geometry rebuilt.
        Coordinate c1 = tSegment.path.remove(0);
        Coordinate c2 = tSegment.path.get(0);

        TrailSegment tSeg = new TrailSegment(gameResources, c1.x, c1.y);
        tSeg.path.add(new Coordinate(c2.x, c2.y));
        trails.add(0, tSeg);

        tSeg.remove(0);
        tSegment.needsGeometryUpdate = true;
        tSeg.needsGeometryUpdate = true;
    }

    /**
     * Set the track to be invincible for the specified number of milliseconds.
     *
     * @param timeMs
     *      Amount of time, in milliseconds, that this track should be invincible for
     */
    public void goInvincible(int timeMs)
    {
        isInvincible = true;
        // The cast to short limits invincibility to about 32.7 s. Any ongoing blink is cancelled
        // and the player is shown.
        invincibleTimeLeft = (short) timeMs;
        blinkRepeat = 0;
        showBlink = true;
    }

    /**
     * Set the player to blink repeatedly for the specified number of
     * times with the specified millisecond on and off-time interval
     *
     * @param times
     *      Number of time to blink
     *
     * @param timeMs
     *      Blinking time interval
     */
    public void blink(int times, int timeMs)
    {
        // A blink request is ignored while invincible, so it cannot override the invincibility
        // blink timing.
        if (! isInvincible)
        {
            blinkRepeat = (short) times;
            blinkInterval = (short) timeMs;
        }
    }

    /**
     * Draw the AI debug data for this player if this player is an AI
     *
     * @param canvas
     *      android.graphics.Canvas instance for frame drawing
     */
    public void drawAIDebug(Canvas canvas)
    {
        if (ai != null)
        {
            ai.drawDebug(canvas);
        }
    }

    /**
     * Release all resources associated with this Player
     */
    @Override
    public void release()
    {
        // Trails and netData are released before their references are dropped. seenTrailIds is
        // cleared last, so only a fully released object loses it.
        currentTrail = null;

        if (ai != null)
        {
            ai.release();
        }
        ai = null;
        inputSource = null;
        gameResources = null;
        trailUpdatePoints = null;

        if (trails != null)
        {
            int trailsSize = trails.size();
            for (int i = 0; i < trailsSize; ++i)
            {
                TrailSegment trail = trails.get(i);

                trail.release();
            }

            trails.clear();
        }

        indicatorText = null;

        if (netData != null)
        {
            netData.release();
        }

        netData = null;
        seenTrailIds = null;
    }

    @Override
    public void draw(Canvas canvas)
    {
    }

    @Override
    public boolean checkCollision(int lastX, int lastY, int curX, int curY)
    {
        int curDirection = this.curDirection;
        int x = this.x;
        int y = this.y;
        int leftX = 0, leftY = 0, rightX = 0, rightY = 0;

        // Calculate player bounds depending upon direction
        if (curDirection == LightRacerConstants.NORTH || curDirection == LightRacerConstants.SOUTH)
        {
            // The hit box is 8 by 16 pixels, with its long side along the heading.
            leftX = x - 4;
            leftY = y - 8;
            rightX = x + 4;
            rightY = y + 8;
        }
        else if (curDirection == LightRacerConstants.EAST || curDirection == LightRacerConstants.WEST)
        {
            leftX = x - 8;
            leftY = y - 4;
            rightX = x + 8;
            rightY = y + 4;
        }

        // Each edge test needs the segment to end strictly inside the box's span on the other axis
        // and to start outside the edge and finish past it. A path that ends exactly on an edge or
        // starts already inside the box is not counted.
        return (curX > leftX && curX < rightX && lastY > rightY && curY < rightY) //Crossed bottom
            || (curX > leftX && curX < rightX && lastY < leftY && curY > leftY) //Crossed top
            || (curY > leftY && curY < rightY && lastX < leftX && curX > leftX) //Crossed left edge
            || (curY > leftY && curY < rightY && lastX > rightX && curX < rightX); // Crossed right edge
    }

    @Override
    public boolean checkRectCollision(int left, int top, int right, int bottom)
    {
        int curDirection = this.curDirection;
        int x = this.x;
        int y = this.y;
        int leftX = 0, leftY = 0, rightX = 0, rightY = 0;

        // Calculate player bounds depending upon direction
        if (curDirection == LightRacerConstants.NORTH || curDirection == LightRacerConstants.SOUTH)
        {
            leftX = x - 4;
            leftY = y - 8;
            rightX = x + 4;
            rightY = y + 8;
        }
        else if (curDirection == LightRacerConstants.EAST || curDirection == LightRacerConstants.WEST)
        {
            leftX = x - 8;
            leftY = y - 4;
            rightX = x + 8;
            rightY = y + 4;
        }

        return Collisions.areRectsIntersecting(left, top, right, bottom, leftX, leftY, rightX, rightY);
    }

    @Override
    public NetworkObjectData getNetworkObjectData()
    {
        int i = 0;
        Coordinate c;
        TrailSegment seg;

        if (netData == null)
        {
            // The network data is allocated once and reused through reset() on later calls.
            netData = new NetworkObjectData(NetworkObjectData.OBJECT_TYPE_PLAYER, id, DEFAULT_DATA_LENGTH);
        }
        else
        {
            netData.reset();
        }

        // Optimize by growing data array to hold
        // enough segments and path elements

        int size1 = trails.size();

        // Reserve 12 bytes per trail segment header
        // and 4 bytes for each path element
        for (int s1 = 0; s1 < size1; ++s1)
        {
            seg = trails.get(s1);

            i += 12;
            i += seg.path.size() * 4;
        }

        // The buffer is sized before writing. It grows in steps of DATA_LENGTH_INCREMENT until the
        // trail bytes plus BASE_DATA_LENGTH fit. For example, 5 segments of 10 points need
        // 5*(12+40)=260 bytes, plus 49 gives 309, so the default 279 grows once to 329. Any
        // earlier bytes are not copied, which is fine because netData was just reset.
        while ((i + BASE_DATA_LENGTH) > netData.objectData.length)
        {
            netData.objectData = new byte[netData.objectData.length + DATA_LENGTH_INCREMENT];
            Log.d(TAG, "Increasing data length by " + DATA_LENGTH_INCREMENT);
        }

        // The write order here must match the read order in update(NetworkObjectData) field for
        // field. Adding, removing or reordering a field on only one side will shift every value
        // after it.
        netData.putShort(x);
        netData.putShort(y);
        netData.putBoolean(isAlive);
        netData.putByte(curDirection);
        netData.putByte(nextDirection);
        netData.putShort(lastX);
        netData.putShort(lastY);

        // Trails
        netData.putShort((short) size1);

        for (int s1 = 0; s1 < size1; ++s1)
        {
            seg = trails.get(s1);

            netData.putShort(seg.id);
            netData.putBoolean(seg.isPathActive);
            netData.putByte(seg.pathRemovalAmount);
            netData.putShort(seg.pathRemovalTimeLeft);
            netData.putBoolean(seg.remove);

            ArrayList<Coordinate> path = seg.path;
            int size2 = path.size();

            netData.putShort((short) size2);

            for (int i1 = 0; i1 < size2; ++i1)
            {
                c = path.get(i1);
                netData.putShort(c.x);
                netData.putShort(c.y);
            }
        }

        netData.putShort(currentTrail.id);
        netData.putByte(number);
        netData.putBoolean(isAI);
        netData.putShort(movementRate);
        // Score is sent in 24 bits, so the receiver only gets values that fit in three bytes.
        netData.putU24Int(score);
        netData.putBoolean(speedIncreased);
        netData.putBoolean(isExploding);
        netData.putBoolean(isInvincible);
        netData.putShort(explosionFrameTimeLeft);
        netData.putByte(curExplosionFrameNumber);
        netData.putByte(motorSpeed);
        netData.putByte(speed);
        netData.putShort(movementCarryOver);
        netData.putShort(blinkRepeat);
        netData.putShort(blinkInterval);
        netData.putShort(nextBlinkTimeLeft);
        netData.putBoolean(showBlink);
        netData.putShort(invincibleTimeLeft);

        return netData;
    }

    @Override
    public void update(NetworkObjectData data)
    {
        short s;
        short uTrailsSize;
        int trailsSize;
        TrailSegment ts, trail;
        ArrayList<Coordinate> path;

        // This read sequence mirrors getNetworkObjectData exactly. The trail block comes between
        // lastY and currentTrail id, and the scalar state follows it.
        x = data.getShort();
        y = data.getShort();
        isAlive = data.getBoolean();
        curDirection = data.getByte();
        nextDirection = data.getByte();
        lastX = data.getShort();
        lastY = data.getShort();

        uTrailsSize = data.getShort();

        // Update trails:
        //  If we run into a segment that isn't already in the list, insert a new one
        //  If we run into a segment that is in the list, update it

        TIntHashSet seenTrailIds = this.seenTrailIds;
        ArrayList<TrailSegment> trails = this.trails;

        seenTrailIds.clear();

        for (int i = 0; i < uTrailsSize; ++i)
        {
            short id = data.getShort();
            seenTrailIds.add(id);
            trailsSize = trails.size();
            trail = null;

            for (int s2 = 0; s2 < trailsSize; ++s2)
            {
                ts = trails.get(s2);

                if (ts.id == id)
                {
                    trail = ts;
                    break;
                }
            }

            if (trail == null)
            {
                trail = new TrailSegment(gameResources, id);
                // The new segment goes in at the sender's list position i, so the local list keeps
                // the sender's order. drawFullTrail counts on this, because it treats the last
                // entry as the trail attached to the player.
                trails.add(i, trail);
            }

            trail.isPathActive = data.getBoolean();
            trail.pathRemovalAmount = data.getByte();
            trail.pathRemovalTimeLeft = data.getShort();
            trail.remove = data.getBoolean();

            s = data.getShort(); // Path size
            path = trail.path;

            for (int s2 = 0; s2 < s; ++s2)
            {
                // Check existing path.  If the item already exists, update it,
                // otherwise append a new one

                short x = data.getShort();
                short y = data.getShort();

                // A path point past the end of the local list is appended and forces a geometry
                // rebuild. A point that already exists is updated in place, so its geometry is not
                // rebuilt just for a moved point.
                if (s2 > (path.size()-1))
                {
                    path.add(new Coordinate(x, y));
                    trail.needsGeometryUpdate = true;
                }
                else
                {
                    Coordinate c = path.get(s2);
                    c.x = x;
                    c.y = y;
                }
            }

            // Truncate any remaining path elements
            while (path.size() > s)
            {
                path.remove(path.size()-1);
                trail.needsGeometryUpdate = true;
            }
        }

        short currentTrailId = data.getShort();

        // This only logs a change. The currentTrail reference itself is reassigned in the pruning
        // loop below, once the segment with this id is known to exist locally.
        if (currentTrail == null || currentTrail.id != currentTrailId)
        {
            Log.d(TAG,"Current trail id changed to "+currentTrailId);
        }

        // Remove any segments which are still in our list that we didn't see
        for (int i = 0; i < trails.size(); ++i)
        {
            ts = trails.get(i);
            short id = ts.id;

            if (! seenTrailIds.contains(id))
            {
                trails.remove(i);
                --i;
            }
            else
            {
                // Also set currentTrail to this trail if the id matches
                if (id == currentTrailId)
                {
                    currentTrail = ts;
                }
            }
        }

        number = data.getByte();
        isAI = data.getBoolean();
        movementRate = data.getShort();
        score = data.getU24Int();
        speedIncreased = data.getBoolean();
        isExploding = data.getBoolean();
        isInvincible = data.getBoolean();
        explosionFrameTimeLeft = data.getShort();
        curExplosionFrameNumber = data.getByte();
        motorSpeed = data.getByte();
        speed = data.getByte();
        movementCarryOver = data.getShort();
        blinkRepeat = data.getShort();
        blinkInterval = data.getShort();
        nextBlinkTimeLeft = data.getShort();
        showBlink = data.getBoolean();
        invincibleTimeLeft = data.getShort();

        // Sanity check: player number must be 1 thru 3
        if (!(number == 1 || number == 2 || number == 3))
        {
            Log.e(TAG,"Player Data Error!!");
            Log.d(TAG,"x="+x);
            Log.d(TAG,"y="+y);
            Log.d(TAG,"isAlive="+isAlive);
            Log.d(TAG,"curDirection="+curDirection);
            Log.d(TAG,"nextDirection="+nextDirection);
            Log.d(TAG,"lastX="+lastX);
            Log.d(TAG,"lastY="+lastY);
            Log.d(TAG,"number="+number);
            Log.d(TAG,"isAI="+isAI);
            Log.d(TAG,"movementRate="+movementRate);
            Log.d(TAG,"score="+score);
            Log.d(TAG,"speedIncreased="+speedIncreased);
            Log.d(TAG,"isExploding="+isExploding);
            Log.d(TAG,"isInvincible="+isInvincible);
            Log.d(TAG,"explosionFrameTimeLeft="+explosionFrameTimeLeft);
            Log.d(TAG,"curExplosionFrameNumber="+curExplosionFrameNumber);
            Log.d(TAG,"motorSpeed="+motorSpeed);
            Log.d(TAG,"speed="+speed);
            Log.d(TAG,"movementCarryOver="+movementCarryOver);
            Log.d(TAG,"blinkRepeat="+blinkRepeat);
            Log.d(TAG,"blinkInterval="+blinkInterval);
            Log.d(TAG,"nextBlinkTimeLeft="+nextBlinkTimeLeft);
            Log.d(TAG,"showBlink="+showBlink);
            Log.d(TAG,"invincibleTimeLeft="+invincibleTimeLeft);
            Log.d(TAG,"raw data="+Arrays.toString(data.objectData));
            throw new RuntimeException("Player Data Error");
        }
    }
}
