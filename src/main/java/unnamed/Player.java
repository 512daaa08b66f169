/*
 * Simulates every moving object of a match: outfield players, keepers (role 8), an instance with
 * team 10 that gets ball physics, and static props made by spawn with team 20. updateAi picks
 * where AI-run players go, routes that through fieldMove, keeperMove, decideMove or steer into the
 * shared static steering vector, and turns it into velocity with runTowards or kick. update
 * integrates velocity, gravity and bounces, settles ball contact through contestBall and advances
 * the animation via setAction and loadFrame. Match state lives in MatchScreen statics that these
 * methods read and rewrite, and many methods here overwrite the static scratch vectors.
 */
package unnamed;

import app.App;

import java.io.IOException;

public final class Player 
{
    /**
     * Selects behaviour rather than just a side: 1 and 2 are the two sides, 10 takes the ball
     * branches of update and bounceBall, and 20 marks a static prop that update and bounceBall
     * skip. Only values up to 3 are animated, and only those are driven by updateAi.
     */
    public byte team; 
    /**
     * Compared against 1, 2, 4 and 8 by the AI. Role 8 selects the keeper animation table, the
     * keeper frame cache and keeper-only rules in setAction, chaseBall, contestBall and the
     * movement code.
     */
    public byte role;
    /**
     * Delay for a holder who was fouled: contestBall sets it to 64 or 48. When a stopped action 31
     * finds it nonzero, update switches to action 141, which counts it down once per grounded
     * update and goes to 41 at zero.
     */
    private byte waitTimer;
    /**
     * Built on first use and shared by every non-keeper. It maps an action number to its first
     * animation index in playerAnim, and -1 marks a slot not looked up yet, so action numbers must
     * stay below 142.
     */
    private static short[] frameCache;
    /**
     * Keeper counterpart of frameCache, filled from keeperAnim; keeper action numbers must stay
     * below 132.
     */
    private static short[] keeperFrameCache;
    /**
     * Current action code. setAction restarts the animation only when this or frameSlot changes.
     * update, bounceBall and contestBall branch on it: chaseBall sets 21 and the AI runs with 11.
     */
    public short action; 
    
    /**
     * Even index into directionFrames for the current facing; the byte after it holds the flip
     * bits.
     */
    public byte frameSlot; 
    /**
     * Bit field: 8 (set in the constructor) enables triggers and separation, 16 marks a queued
     * kick whose dest is handed to the ball, 32 and 64 are set by fouls, and 64 removes the player
     * from searches and movement. The low three bits are cleared and set to 5 whenever a player
     * loses the ball in contestBall.
     */
    public byte flags;
    /**
     * Sheets and animation tables shared by all instances and built in loadResources. Both player
     * sheets come from the same file, each loaded with one side's palette.
     */
    public static SpriteLoader playerSprite;
    public static SpriteLoader playerSpriteAlt;
    public static ShapeTable playerAnim;
    public static SpriteLoader keeperSprite;
    public static ShapeTable keeperAnim;
    
    /**
     * Position and velocity are fixed point with 8 fractional bits: handleOutOfBounds shifts by 8
     * before it compares against whole-unit limits such as 288 and 240.
     */
    public Vector2 position; 
    public Vector2 velocity; 
    /**
     * Facing in degrees. update turns angle by one 45-degree step per call toward targetAngle, and
     * inCone only recognises multiples of 45 from 0 to 315. sinTable[angle + 90] serves as the
     * cosine of the facing.
     */
    public short angle;
    public short targetAngle; 
    
    public byte shirtNumber;
    /**
     * Ratings stored by setAttributes. zoneRow is the base of rollStat and rollAdjusted, and
     * zoneDepth is the base of rollDepth.
     */
    public byte zoneCol;
    public byte zoneRow;
    public byte zoneRank;
    public byte zoneDepth;
    /**
     * Derived in setAttributes. maxSpeed caps kick, header and dive strength. runSpeed is the step
     * the AI uses both for moving and for deciding it has arrived.
     */
    public int maxSpeed;
    public int runSpeed;
    
    /**
     * Velocity handed to the ball when a queued kick (flag 16) fires in update or a tackle
     * succeeds in contestBall. setTarget, shootAt and chaseBall fill it.
     */
    public Vector2 dest; 
    /**
     * Counts down once per update. While it is nonzero contestBall ignores contact, so a single
     * touch is not settled again on the next steps.
     */
    public byte cooldown; 
    
    /**
     * AI step marker: 2 after a decision or on arrival, 4 while running toward homePoint, and 1
     * for a newly controlled player. returnHome acts only in phase 2.
     */
    public byte phase; 
    
    /**
     * spriteFrame and mirror are read from the current animation row. frame and frameStep locate
     * that 5-byte row, and frameDelay counts updates until the next row.
     */
    public short spriteFrame; 
    public byte mirror;
    public Frame frame;
    public short animIndex;
    public byte flip;
    public byte frameStep;
    public byte frameDelay; 
    /**
     * Flag byte of the current row. Bit 4 allows turning, jumping and AI decisions. Bit 8 enables
     * ball contact and kick release in update.
     */
    public byte stepFlags; 
    
    /**
     * Starting spot, recorded by updateAi on its first run. Integer.MAX_VALUE in startX marks it
     * as not yet recorded.
     */
    public int startX;
    public int startY;
    /**
     * The AI's current movement target. updateAi rewrites it and stops the player once it is
     * within speed of it.
     */
    public Vector2 homePoint;
    /**
     * Random offset added to steering in open play. randomizeJitter rolls it again whenever
     * jitterTimer runs out.
     */
    public int jitterX;
    public int jitterY;
    public short jitterTimer;
    
    /**
     * pressure goes up by one per overlapping opponent in separate and falls by one on steps
     * without overlap. Above threshold the player counts as pressured in decideMove, and above
     * half of it fieldMove adds aim noise.
     */
    public byte threshold;
    public byte pressure;

    // Frame offset and flip flags for each of the eight facing directions
    public static final byte[] directionFrames = { 
        2, 1, 
        1, 1, 
        0, 0, 
        1, 0, 
        2, 0, 
        3, 0, 
        4, 0, 
        3, 1 
    };
    /**
     * Ball offset for the current pose, set by aimVector from facing and action.
     */
    public static Vector2 ballOffset = new Vector2();
    /**
     * Shared accumulator for the movement offset. updateAi zeroes it before a move, and steer,
     * fieldMove, keeperMove, decideMove and separate add to it.
     */
    private static final Vector2 steering = new Vector2();
    /**
     * Shared scratch vector. Many methods here overwrite it, so no value in it survives a call
     * into another method of this class.
     */
    public static final Vector2 tmpPoint = new Vector2();

    /**
     * Team 20 objects get only a position, so velocity stays null and update and bounceBall return
     * early for them. Teams up to 2 also get the AI vectors used by updateAi, with startX set to
     * Integer.MAX_VALUE so the start spot is recorded later. Every instance starts with flag 8 and
     * threshold 5.
     */
    public Player(int type) 
    {
        this.threshold = 5;
        this.position = new Vector2();
        this.team = (byte) type;

        if (this.team == 20)
        {
        }
        else 
        {
            this.velocity = new Vector2();
            this.targetAngle = 0;
            this.angle = 0;
            this.runSpeed = 0;

            if (type <= 2) 
            {
                this.startX = Integer.MAX_VALUE;
                this.dest = new Vector2();
                this.cooldown = 0;
                this.homePoint = new Vector2(this.position);
                this.jitterX = this.jitterY = 0;
                this.jitterTimer = 0;
                this.waitTimer = 0;
            }

            this.action = 0;
            this.frameSlot = 0;
            // animIndex -1 means no animation has been chosen yet. frame stays null until the
            // first setAction.
            this.animIndex = -1;
            this.pressure = 0;
        }

        this.flags = 8;
    }

    /**
     * Builds a static prop: team 20 skips physics and AI, so only the sprite frame and position
     * are set.
     */
    public static final Player spawn(int spriteFrame, int x, int y, int z) 
    {
        Player player = new Player(20);
        player.spriteFrame = (short) spriteFrame;
        player.position.set(x, y, z);
        return player;
    }

    /**
     * Drops the vectors. The object must not be updated or run through the AI afterwards, because
     * both dereference them.
     */
    public final void dispose() 
    {
        this.homePoint = null;
        this.dest = null;
        this.velocity = null;
        this.position = null;
    }

    /**
     * Both player sheets load the same sprite file, each with a 42-byte palette chunk selected by
     * one side of Tournament.matchup. The animation tables are rebuilt only when
     * MatchScreen.returningToMenu is false, so on that path the previous playerAnim and keeperAnim
     * stay in use. An IOException is printed and stops the remaining loads, which leaves the later
     * fields as they were.
     */
    public static final void loadResources() 
    {
        System.out.println("Player.loadResources()");

        try 
        {
            // One buffer serves both sides: each readChunk overwrites it right before the
            // loadFrames call that uses it, so the order of these pairs matters.
            byte[] pal = new byte[42];
            App.readChunk("/paletas.pal", pal, Tournament.matchup[0]);
            playerSprite = (new SpriteLoader()).loadFrames("/jugador.spr", pal, 0, -1, -1);
            App.readChunk("/paletas.pal", pal, Tournament.matchup[1]);
            playerSpriteAlt = (new SpriteLoader()).loadFrames("/jugador.spr", pal, 0, -1, -1);

            if (!MatchScreen.returningToMenu) 
            {
                playerAnim = (new ShapeTable()).load("/jugador.ani", playerSprite);
            }

            keeperSprite = (new SpriteLoader()).load("/portero.spr");

            if (!MatchScreen.returningToMenu) 
            {
                keeperAnim = (new ShapeTable()).load("/portero.ani", keeperSprite);
            }

            System.gc();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Mirrors loadResources. The animation tables are kept when returningToMenu is set, which
     * matches the load that skips rebuilding them. Calling this before a successful load
     * dereferences null sheets.
     */
    public static final void freeResources() 
    {
        System.out.println("Player.freeResources()");
        playerSprite.release();
        playerSprite = null;
        playerSpriteAlt.release();
        playerSpriteAlt = null;

        if (!MatchScreen.returningToMenu) 
        {
            playerAnim.unload();
            playerAnim = null;
        }

        keeperSprite.release();
        keeperSprite = null;

        if (!MatchScreen.returningToMenu) 
        {
            keeperAnim.unload();
            keeperAnim = null;
        }

    }

    /**
     * Stores the four ratings and derives the speeds. Example: col 3, row 12, depth any, rank 4
     * gives maxSpeed 128 + 384 = 512, runSpeed 152 and threshold 5 + 2 = 7.
     */
    public final void setAttributes(int col, int row, int depth, int rank) 
    {
        this.zoneCol = (byte) col;
        this.zoneRow = (byte) row;
        this.zoneRank = (byte) rank;
        this.zoneDepth = (byte) depth;
        this.maxSpeed = 128 + 128 * this.zoneCol;
        this.runSpeed = 38 * this.zoneRank;
        this.threshold = (byte) (5 + (this.zoneRow - 10));
    }

    /**
     * Adds one plus randomBelow(20) to base. rollStat, rollAdjusted and rollDepth all build on
     * this dice roll.
     */
    private static int rollSkill(int base) 
    {
        return 1 + App.randomBelow(20) + base;
    }

    private int rollStat() 
    {
        return rollSkill(this.zoneRow);
    }

    /**
     * Lowers the roll by adjust >> 13. With a distance of 65536 that is 8 points, so shootAt aims
     * less accurately at distant targets.
     */
    private int rollAdjusted(int adjust) 
    {
        return rollSkill(this.zoneRow) - (adjust >> 8 >> 5);
    }

    private int rollDepth() 
    {
        return rollSkill(this.zoneDepth);
    }

    /**
     * Maps an action number to its first animation index, caching each result in the table for the
     * player's role. Because -1 marks an empty slot, an action the table cannot find is searched
     * again on every call. The matching ShapeTable must already have been built by loadResources.
     */
    private final short lookupFrame(int frameIndex) 
    {
        if (this.role != 8) 
        {
            if (frameCache == null) 
            {
                frameCache = new short[142];

                for (int idx = frameCache.length - 1; idx >= 0; --idx) 
                {
                    frameCache[idx] = -1;
                }
            }

            int result;
            if ((result = frameCache[frameIndex]) == -1) 
            {
                result = frameCache[frameIndex] = (short) playerAnim.findIndex(frameIndex);
            }

            return (short) result;
        } 
        
        else 
        {
            if (keeperFrameCache == null)
            {
                keeperFrameCache = new short[132];

                for (int idx = keeperFrameCache.length - 1; idx >= 0; --idx)
                {
                    keeperFrameCache[idx] = -1;
                }
            }

            int result;
            if ((result = keeperFrameCache[frameIndex]) == -1) 
            {
                result = keeperFrameCache[frameIndex] = (short) keeperAnim.findIndex(frameIndex);
            }

            return (short) result;
        }
    }

    /**
     * Applies the row at frameStep. Each row is 5 bytes: sprite, dx, dy, delay and flags. update
     * advances frameStep by 5 between calls.
     */
    private void loadFrame() 
    {
        try 
        {
            // The sprite byte is masked so values above 127 read unsigned.
            this.spriteFrame = (short) (this.frame.data[this.frameStep] & 255);
        } 
        
        catch (Exception e) 
        {
            e.printStackTrace();
        }

        this.stepFlags = this.frame.data[this.frameStep + 4];
        // & binds tighter than ^, so only the two low flip bits toggle the row's mirror bits.
        this.mirror = (byte) (this.stepFlags ^ this.flip & 3);
        // Per-row displacement, shifted into position units. It is negated on the flipped axes so
        // that mirrored animations move the other way.
        int dx = this.frame.data[this.frameStep + 1] << 8;
        int dy = this.frame.data[this.frameStep + 2] << 8;

        if ((this.flip & 1) != 0) 
        {
            dx = -dx;
        }

        if ((this.flip & 2) != 0) 
        {
            dy = -dy;
        }

        this.position.x += dx;
        this.position.y += dy;
        // Number of updates this row is shown before update advances frameStep.
        this.frameDelay = this.frame.data[this.frameStep + 3];
    }

    /**
     * Zeroes the ball's velocity and sets ballOffset from facing and action, so the held ball sits
     * where the pose expects it. Outfield actions 51 and 61 put it straight above at height 4352.
     * Keepers have their own offsets and heights for 21, 51, 61, 91 and 101. Every other action
     * uses the default point in front.
     */
    private void aimVector() 
    {
        if (this.role != 8) 
        {
            MatchScreen.ball.velocity.set(0, 0);
            switch(this.action) 
            {
                case 51:
                case 61:
                    ballOffset.set(0, 0, 4352);
                    return;
                default:
                    ballOffset.set(5 * MatchScreen.sinTable[this.angle + 90], -3 * MatchScreen.sinTable[this.angle], 0);
                    break;
            }
        } 
        
        else 
        {
            MatchScreen.ball.velocity.set(0, 0, 0);
            switch(this.action) 
            {
                case 21:
                    ballOffset.set(2 * MatchScreen.sinTable[this.angle + 90], -1, 0);
                    return;
                case 51:
                case 61:
                    ballOffset.set(4 * MatchScreen.sinTable[this.angle + 90], -2 * MatchScreen.sinTable[this.angle], 1280);
                    return;
                case 91:
                case 101:
                    // Facing straight along the y axis, the keeper holds the ball closer and
                    // higher.
                    if (this.angle != 90 && this.angle != 270) 
                    {
                        ballOffset.set(5 * MatchScreen.sinTable[this.angle + 90], -3 * MatchScreen.sinTable[this.angle], 1536);
                        return;
                    }

                    ballOffset.set(3 * MatchScreen.sinTable[this.angle + 90], -1 * MatchScreen.sinTable[this.angle], 3840);
                    return;
                default:
                    ballOffset.set(5 * MatchScreen.sinTable[this.angle + 90], -3 * MatchScreen.sinTable[this.angle], 0);
                    break;
            }
        }

    }

    /**
     * Switches to newAction with a facing slot that fits it. Special cases pick the slot first;
     * otherwise it is angle/45 shifted left once, so angle 135 gives slot 6. The animation
     * restarts only if the action or slot changed. Any change clears flag 16, so callers that
     * queue a kick must set that flag after calling this.
     */
    public final void setAction(int newAction) 
    {
        int offset = -1;

        // An idle request from the ball holder who is the restart taker, in state 3 or 6, becomes
        // action 51.
        if (newAction == 1 && this == MatchScreen.ballOwner && this == MatchScreen.kickoffPlayer) 
        {
            switch(MatchScreen.state) 
            {
                case 3:
                    newAction = 51;
                    break;

                case 6:
                    newAction = 51;
            }
        }

        if (this.role != 8) 
        {
            switch(newAction) 
            {
                case 51:
                case 61:
                    // Facing 90 or 270, the slot depends on which side of x = 0 the player stands.
                    if (this.angle == 90) 
                    {
                        offset = this.position.x < 0 ? 2 : 6;
                        break;
                    }

                    if (this.angle == 270) 
                    {
                        offset = this.position.x < 0 ? 14 : 10;
                    }
                default:
                    break;
            }
        } 
        
        else 
        {
            switch(newAction) 
            {
                case 1:
                    // A keeper asked to idle switches to 121 in state 8, or in state 1 when the
                    // ball is inside x ±11904 and not held by the keeper's side. From period 5 on,
                    // only the away side's keeper does this. The slot follows the sign of the
                    // keeper's y.
                    if ((MatchScreen.state == 1 || MatchScreen.state == 8) && (MatchScreen.state == 8 || (MatchScreen.ballOwner == null || this.team != MatchScreen.ballOwner.team) && MatchScreen.ball != null && Math.abs(MatchScreen.ball.position.x) < 11904) && (MatchScreen.period < 5 || this.team == MatchScreen.getAwaySide())) 
                    {
                        newAction = 121;
                        offset = this.position.y < 0 ? 12 : 4;
                    }
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 31:
                case 41:
                case 51:
                case 61:
                case 71:
                default:
                    break;

                case 11:
                    // A keeper running (11) in open play switches to 131 when it is not the
                    // holder, the ball is inside x ±11904 and its own velocity.y is under 256.
                    if (MatchScreen.state == 1 && this != MatchScreen.ballOwner && MatchScreen.ball != null && Math.abs(MatchScreen.ball.position.x) < 11904 && this.velocity.y < 256) 
                    {
                        newAction = 131;
                        offset = this.position.y < 0 ? 12 : 4;
                    }
                    break;
                case 91:
                case 101:
                case 111:
                    // Keeper jumps facing 0 or 180 take a slot that depends on the side of y;
                    // other facings use the default slot.
                    if (this.angle == 180) 
                    {
                        offset = this.position.y < 0 ? 10 : 6;
                    } 
                    
                    else if (this.angle == 0) 
                    {
                        offset = this.position.y < 0 ? 14 : 2;
                    }
                    break;

                case 121:
                case 131:
                    offset = this.position.y < 0 ? 12 : 4;
            }
        }

        if (offset == -1)
        {
            offset = this.angle / 45 << 1;
        }

        int index;
        // The && short-circuits, so lookupFrame runs only when something changed.
        if ((newAction != this.action || this.frameSlot != offset) && (index = this.lookupFrame(newAction) + directionFrames[offset]) != -1) 
        {
            this.animIndex = (short) index;
            this.action = (short) newAction;
            this.frameSlot = (byte) offset;
            // The frame comes from the table that matches the role, the same table lookupFrame
            // searched.
            this.frame = this.role != 8 ? playerAnim.frames[this.animIndex] : keeperAnim.frames[this.animIndex];
            this.flip = directionFrames[offset + 1];
            this.frameStep = 0;
            this.loadFrame();

            // Only the holder repositions the ball, because aimVector also zeroes the ball's
            // velocity.
            if (this == MatchScreen.ballOwner)
            {
                this.aimVector();
            }

            this.flags &= -17;
        }

    }

    /**
     * Faces and moves along an angle. The holder runs at 217/256 of speed: 512 becomes 434, and vx
     * is then 434 × sinTable[angle + 90] >> 8. With freezeAngle true only targetAngle changes, and
     * update turns the body over the following calls.
     */
    public final void kick(int angle, int speed, int action, boolean freezeAngle) 
    {
        if (this == MatchScreen.ballOwner) 
        {
            speed = speed * 217 >> 8;
        }

        this.targetAngle = (short) angle;

        if (!freezeAngle) 
        {
            this.angle = this.targetAngle;
        }

        this.velocity.x = speed * MatchScreen.sinTable[angle + 90] >> 8;
        this.velocity.y = -speed * MatchScreen.sinTable[angle] >> 8;
        this.setAction(action);
    }

    /**
     * Works like kick, but the direction is target, which callers pass with length 256.
     * targetAngle is snapped to one of eight directions by directionAngle, while velocity keeps
     * the exact direction.
     */
    private void runTowards(Vector2 target, int speed, int action, boolean freezeAngle) 
    {
        if (this == MatchScreen.ballOwner) 
        {
            speed = speed * 217 >> 8;
        }

        this.targetAngle = (short) directionAngle(target);

        if (!freezeAngle) 
        {
            this.angle = this.targetAngle;
        }

        this.velocity.copyXY(target);
        this.velocity.scaleXY(speed);
        this.setAction(action);
    }

    /**
     * Builds dest as a launch of strength dist along the facing. The horizontal part is scaled by
     * the cosine of angle and the height is sinTable[angle] × dist >> 8, so angle acts as
     * elevation and 0 gives a flat ball.
     */
    private void setTarget(int dist, int angle) 
    {
        this.dest.set(MatchScreen.sinTable[this.angle + 90] * dist >> 8, -MatchScreen.sinTable[this.angle] * dist >> 8, 0);
        this.dest.scale(MatchScreen.sinTable[angle + 90]);
        this.dest.z = MatchScreen.sinTable[angle] * dist >> 8;
    }

    /**
     * Jumps only from the ground, and only when the current row's bit 4 allows it. Power 0 picks a
     * role-based lift; otherwise power is clamped to at least 256 and at most maxSpeed × 120 >> 8.
     * Example: maxSpeed 512 gives 208 for outfielders and 240 for keepers with power 0, and power
     * 100 becomes 240.
     */
    public final void header(int power) 
    {
        if (this.position.z == 0 && (this.stepFlags & 4) != 0) 
        {
            int lift;
            if (power == 0) 
            {
                lift = this.role != 8 ? this.maxSpeed * 104 >> 8 : this.maxSpeed * 120 >> 8;
            } 
            
            else 
            {
                lift = Math.min(Math.max(power, 256), this.maxSpeed * 120 >> 8);
            }

            this.velocity.z = lift;
            this.setAction(91);
        }
    }

    /**
     * Goes for the ball. Within squared distance 102400 it heads straight at it; farther away it
     * keeps its facing. Keepers move at scale 768 plus half the ball's velocity with lift 409, and
     * outfielders at 230/256 of maxSpeed. dest copies the result, so a winning contact sends the
     * ball on with that velocity.
     */
    public final void chaseBall() 
    {
        if (this.position.distanceSquared(MatchScreen.ball.position) < 102400) 
        {
            this.velocity.copyXY(MatchScreen.ball.position);
            this.velocity.subtract(this.position);
            this.velocity.setLength(256);
        } 
        
        else 
        {
            this.velocity.set(MatchScreen.sinTable[this.angle + 90], -MatchScreen.sinTable[this.angle]);
        }

        if (this.role == 8) 
        {
            this.velocity.scaleXY(768);
            this.velocity.x += MatchScreen.ball.velocity.x >> 1;

            // When ballKicked is 3, which shootAt sets in state 8, the keeper moves only across.
            // If its depth roll is below the last toucher's plus 5, it goes the mirrored way.
            if (MatchScreen.ballKicked == 3) 
            {
                this.velocity.y = 0;
            } 
            
            else 
            {
                this.velocity.y += MatchScreen.ball.velocity.y >> 1;
            }

            this.velocity.z = 409;
            if (MatchScreen.ballKicked == 3 && this.rollDepth() < MatchScreen.lastTouch.rollDepth() + 5) 
            {
                this.velocity.x = -this.velocity.x;
            } 
        } 
        
        else 
        {
            this.velocity.scaleXY(this.maxSpeed * 230 >> 8);
        }

        tmpPoint.set(this.velocity);
        tmpPoint.setLength(256);
        // The facing comes from the normalised velocity, so it snaps to the nearest of the eight
        // directions.
        this.angle = (short) directionAngle(tmpPoint);
        this.setAction(21);

        // Keepers queue no kick here, so their contact goes through the possession branch of
        // contestBall.
        if (this.role != 8) 
        {
            this.flags |= 16;
        }

        this.dest.set(this.velocity);
    }

    /**
     * Turns toward the ball when close, then prepares a flat ball at 230/256 of maxSpeed with
     * action 121. Flag 16 is set after setAction, which clears it.
     */
    public final void interceptBall() 
    {
        tmpPoint.copyXY(MatchScreen.ball.position);
        tmpPoint.subtract(this.position);

        if (tmpPoint.lengthSquared() < 102400) 
        {
            tmpPoint.setLength(256);
            this.angle = (short) directionAngle(tmpPoint);
        }

        this.setTarget(this.maxSpeed * 230 >> 8, 0);
        this.setAction(121);
        this.flags |= 16;
    }

    /**
     * Prepares a flat ball at 179/256 of maxSpeed along the facing, then scales dest by a negative
     * factor so it points the opposite way. Flag 16 is set after setAction.
     */
    public final void clearBall() 
    {
        this.setTarget(this.maxSpeed * 179 >> 8, 0);
        this.dest.scale(-256);
        this.setAction(131);
        this.flags |= 16;
    }

    /**
     * Flat ball at 204/256 of maxSpeed with action 31; the flag comes after setAction for the same
     * reason as in interceptBall.
     */
    public final void shootBall() 
    {
        this.setTarget(this.maxSpeed * 204 >> 8, 0);
        this.setAction(31);
        this.flags |= 16;
    }

    /**
     * Chooses the kick animation. States 3 and 6 use 61. Otherwise 71 is used when the ball is
     * less than 2560 above the player, and 121 when it is higher.
     */
    public final void pickAction() 
    {
        switch(MatchScreen.state) 
        {
            case 3:
                this.setAction(61);
                return;
            case 6:
                this.setAction(61);
                return;
            default:
                if (MatchScreen.ball.position.z < this.position.z + 2560) 
                {
                    this.setAction(71);
                    return;
                }

                this.setAction(121);
        }

    }

    /**
     * In state 3 the elevation is forced to kickZones[1]. ballKicked and flag 16 are set after
     * pickAction, because setAction clears the flag.
     */
    public final void kickTowards(int dist, int angle) 
    {
        if (MatchScreen.state != 3) 
        {
            this.setTarget(dist, angle);       
        } 
        
        else
        {
            this.setTarget(dist, MatchScreen.kickZones[1]);
        }

        this.pickAction();
        MatchScreen.ballKicked = 1;
        this.flags |= 16;
    }

    /**
     * Kicks the ball toward target. The aim gets random spread that grows with distance and
     * shrinks with skill. speed is then used as an elevation index into sinTable, tilting a unit
     * direction. Outside state 8, strength is solved from distance so the ball comes down near the
     * target, capped at maxSpeed. States 3 and 6 cap it at 204/256 and force kickZones[1].
     */
    public final void shootAt(Vector2 target, int speed) 
    {
        int maxSpeed = 0;
        if (MatchScreen.state != 3 && MatchScreen.state != 6) 
        {
            maxSpeed = this.maxSpeed;
        }
        else 
        {
            maxSpeed = this.maxSpeed * 204 >> 8;
            speed = MatchScreen.kickZones[1];
        }

        this.dest.set(target.x, target.y);
        int spread;
        // The shift applies to 32 minus the roll. Example: rollAdjusted 25 gives a spread of 7 <<
        // 8 = 1792 on each axis; a roll of 32 or more gives none.
        if ((spread = 32 - this.rollAdjusted(this.position.distance(target)) << 8) > 0) 
        {
            this.dest.x += App.randomRange(-spread, spread);
            this.dest.y += App.randomRange(-spread, spread);
        }

        // The direction is measured from the ball rather than from the player, so the ball flies
        // at the target.
        this.dest.subtract(MatchScreen.ball.position);
        this.dest.setLength(256);
        this.angle = (short) directionAngle(this.dest);
        this.dest.scale(MatchScreen.sinTable[speed + 90]);
        this.dest.z = MatchScreen.sinTable[speed];

        if (MatchScreen.state != 8) 
        {
            // Elevations under 70 have their height reduced a second time by the cosine.
            if (speed < 70) 
            {
                this.dest.z = this.dest.z * MatchScreen.sinTable[speed + 90] >> 8;
            }

            // Pick the launch speed that makes the ball land near the target
            int lift = 856 * this.dest.z >> 8;
            int forward = MatchScreen.sinTable[speed + 90] * lift >> 8;
            int reduced = forward * MatchScreen.sinTable[speed + 90] >> 8;
            // Strength grows with the square root of the ball's distance to target, scaled up by
            // 16. Farther targets are kicked harder until maxSpeed caps it.
            int min = Math.min(Vector2.sqrt((MatchScreen.ball.position.distance(target) << 8) / (reduced * lift >> 8)) << 4, maxSpeed);
            this.dest.scale(min);
        } 
        
        else 
        {
            this.dest.scale(this.maxSpeed);
        }

        this.pickAction();
        // 3 marks a state 8 kick, which chaseBall, contestBall and keeperMove treat specially.
        MatchScreen.ballKicked = (byte)(MatchScreen.state == 8 ? 3 : 1);
        this.flags |= 16;
    }

    /**
     * Aims a fraction of the way to the receiver. Beyond squared distance 1638400 it uses factor
     * 230 and kickZones[1], otherwise 115 and kickZones[0]. ballKicked is set to 2 after shootAt
     * overwrote it, and contestBall lowers a teammate's difficulty when it sees 2.
     */
    public final void passTo(Player other) 
    {
        MatchScreen.passReceiver = other;
        int farIndex = this.position.distanceSquared(other.position) > 1638400 ? 1 : 0;
        tmpPoint.copyXY(other.position);
        tmpPoint.subtract(this.position);
        tmpPoint.scaleXY(farIndex == 0 ? 115 : 230);
        tmpPoint.addXY(this.position);
        this.shootAt(tmpPoint, MatchScreen.kickZones[farIndex]);
        MatchScreen.ballKicked = 2;
    }

    /**
     * Ground contact, which update calls with height 0. Team 20 is skipped, and action 0 is first
     * replaced by idle. A stopped team 10 object with no holder clears passReceiver. Players in
     * any action except 11 and 131 brake: 21 by a fixed factor, others through damp.
     */
    private void bounceBall(int height) 
    {
        if (this.team == 20) 
        {
        }
        else 
        {
            if (this.action == 0) 
            {
                this.setAction(1);
            }

            if (this.team == 10) 
            {
                if (this.velocity.x == 0 && this.velocity.y == 0 && this.velocity.z == 0) 
                {
                    if (MatchScreen.ballOwner == null) 
                    {
                        MatchScreen.passReceiver = null;
                    }
                } 
                
                else 
                {
                    // Ball bounce: every axis keeps 230/256, then z is reversed at 179/256.
                    // Example: vz -1000 becomes -899 and then 628. z is halved again when someone
                    // holds the ball, and upward speeds under 153 end the bouncing.
                    this.velocity.x = this.velocity.x * 230 >> 8;
                    this.velocity.y = this.velocity.y * 230 >> 8;
                    this.velocity.z = this.velocity.z * 230 >> 8;
                    this.velocity.z = -this.velocity.z * 179 >> 8;

                    if (MatchScreen.ballOwner != null) 
                    {
                        this.velocity.z >>= 1;
                    }

                    if (this.velocity.z > 0 && this.velocity.z < 153) 
                    {
                        this.velocity.z = 0;
                    }

                    this.velocity.clampSmall();

                    // A free ball whose x and y velocity are both under 128 clears passReceiver.
                    if (MatchScreen.passReceiver != null && MatchScreen.ballOwner == null && this.velocity.x < 128 && this.velocity.y < 128) 
                    {
                        MatchScreen.passReceiver = null;
                    }
                }
            } 
            
            else if (this.action != 11 && this.action != 131) 
                {
                // A chase (21) brakes hard: 76/256 for a keeper holding the ball, 179/256
                // otherwise.
                if (this.action == 21) 
                {
                    if (this.role == 8 && this == MatchScreen.ballOwner) 
                    {
                        this.velocity.scale(76);
                    } 
                    
                    else 
                    {
                        this.velocity.scale(179);
                    }
                } 
                
                else 
                {
                    this.velocity.damp(1);
                }

                this.velocity.clampSmall();
            }

            this.position.z = height;
        }
    }

    /**
     * Chooses the action once a non-looping animation ends: 101 while in the air, 41 for a keeper
     * finishing 111 while not facing 90 or 270, and 1 otherwise.
     */
    private void idle() 
    {
        int nextAction = 1;

        if (this.position.z > 0) 
        {
            nextAction = 101;
        } 
        
        else if (this.role == 8 && this.action == 111 && this.angle != 270 && this.angle != 90) 
        {
            nextAction = 41;
        }

        this.setAction(nextAction);
    }

    /**
     * Checks whether the next step leaves the pitch and sets up the restart. Beyond ±288 in y it
     * is a goal if the path is inside x ±11904 and below height 6912; otherwise the last touch
     * decides between state 4 and state 5 and who takes it. Beyond ±240 in x it is state 3 for the
     * side that did not touch last. Any exit also stops play as shown at the end.
     */
    private final void handleOutOfBounds() 
    {
        int throwInTeam = MatchScreen.lastTouch.team == 1 ? 2 : 1;
        int homeSide = MatchScreen.getHomeSide();
        int awaySide = MatchScreen.getAwaySide();
        boolean outOfBounds = false;
        // Next position in whole units, compared with the limits ±288 in y and ±240 in x.
        int nextX = this.position.x + this.velocity.x >> 8;
        int nextY;
        int t = 0;
        if ((nextY = this.position.y + this.velocity.y >> 8) < -288) 
        {
            outOfBounds = true;
            // For a free ball, t is the number of steps to reach y -73728, and x and z are
            // projected to that moment. Example: y -72000 with velocity.y -2000 gives next y -290
            // and t 0, so a current x inside ±11904 with z under 6912 calls scoreGoal(homeSide).
            t = MatchScreen.ballOwner == null ? (-73728 - this.position.y) / this.velocity.y : 1;
            
            if (this.position.x + this.velocity.x * t > -11904 && this.position.x + this.velocity.x * t < 11904 && this.position.z + this.velocity.z * t < 6912) 
            {
                MatchScreen.scoreGoal(homeSide);
            } 
            
            else if (MatchScreen.lastTouch.team == homeSide) 
            {
                MatchScreen.setState((byte) 4, (byte) 1, 32);
                MatchScreen.savedBallY = -68608;
                MatchScreen.savedBallX = 5888;
                MatchScreen.kickoffPlayer = findTeammate(awaySide, 8, null, false);
            } 
            
            else 
            {
                MatchScreen.setState((byte) 5, (byte) 1, 32);
                MatchScreen.savedBallY = -72448;

                if (nextX < 0) 
                {
                    MatchScreen.savedBallX = -60160;
                } 
                
                else 
                {
                    MatchScreen.savedBallX = 60160;
                }

                MatchScreen.kickoffPlayer = nearestToPoint(homeSide, 2, MatchScreen.savedBallX, MatchScreen.savedBallY);
            }    
        } 
        
        else if (nextY > 288) 
        {
            outOfBounds = true;
            // Mirror of the block above for the other end, with the roles of home and away
            // swapped.
            t = MatchScreen.ballOwner == null ? (73728 - this.position.y) / this.velocity.y : 256;
            
            if (this.position.x + this.velocity.x * t > -11904 && this.position.x + this.velocity.x * t < 11904 && this.position.z + this.velocity.z * t < 6912) 
            {
                MatchScreen.scoreGoal(awaySide);
            } 
            
            else if (MatchScreen.lastTouch.team == homeSide) 
            {
                MatchScreen.setState((byte) 5, (byte) 1, 32);
                MatchScreen.savedBallY = 72448;

                if (nextX < 0) 
                {
                    MatchScreen.savedBallX = -60160;
                } 
                
                else 
                {
                    MatchScreen.savedBallX = 60160;
                }

                MatchScreen.kickoffPlayer = nearestToPoint(awaySide, 2, MatchScreen.savedBallX, MatchScreen.savedBallY);
            } 
            
            else 
            {
                MatchScreen.setState((byte) 4, (byte) 1, 32);
                MatchScreen.savedBallY = 68608;
                MatchScreen.savedBallX = 5888;
                MatchScreen.kickoffPlayer = findTeammate(homeSide, 8, null, false);
            }
        }

        // The x checks run independently of the y checks, so a step that crosses both limits runs
        // both blocks.
        if (nextX < -240) 
        {
            outOfBounds = true;
            MatchScreen.setState((byte) 3, (byte) 1, 32);
            MatchScreen.savedBallX = -61440;

            if (MatchScreen.ballOwner == null)
            {
                // For a free ball, savedBallY is where its path meets x -61440. A held ball
                // restarts at the holder's y.
                t = (-61440 - this.position.x) / this.velocity.x;
                MatchScreen.savedBallY = this.position.y + this.velocity.y * t;
            } 
            else 
            {
                MatchScreen.savedBallY = this.position.y;
            }

            MatchScreen.kickoffPlayer = nearestToPoint(throwInTeam, 2, MatchScreen.savedBallX, MatchScreen.savedBallY);
        } 
        
        else if (nextX > 240) 
        {
            outOfBounds = true;
            MatchScreen.savedBallX = 61440;

            if (MatchScreen.ballOwner == null) 
            {
                t = (61440 - this.position.x) / this.velocity.x;
                MatchScreen.savedBallY = this.position.y + this.velocity.y * t;
            } 
            
            else 
            {
                MatchScreen.savedBallY = this.position.y;
            }

            MatchScreen.kickoffPlayer = nearestToPoint(throwInTeam, 2, MatchScreen.savedBallX, MatchScreen.savedBallY);
            MatchScreen.setState((byte) 3, (byte) 1, 32);
        }

        // Any exit drops possession, sends the controlled player through returnHome(true), blows
        // the whistle and shows icon 19 for as long as the new state lasts.
        if (outOfBounds) 
        {
            MatchScreen.ballOwner = null;
            MatchScreen.controlledPlayer.returnHome(true);
            MatchScreen.playWhistle(1);
            MatchScreen.iconTimer = (byte) MatchScreen.stateTimer;
            MatchScreen.iconIndex = 19;
        }
    }

    /**
     * Settles contact between this player and the ball; update calls it when the two overlap. A
     * difficulty dc is built from the holder's roll, or for a free ball from its speed and who
     * touched it last, and compared with this player's roll. With a queued kick (flag 16) the
     * player tackles or strikes; otherwise it takes possession or deflects. The holder and players
     * cooling down are ignored.
     */
    public final void contestBall() 
    {
        if (this == MatchScreen.ballOwner) 
        {
        } 
        
        else if (this.cooldown != 0) 
        {
        } 
            
        else 
        {
            int dc = 0;
            if (MatchScreen.ballOwner != null) 
            {
                // Stealing from a holder: dc is the holder's stat roll minus 2.
                dc = MatchScreen.ballOwner.rollStat() - 2;
            } 
                
            else 
            {
                int spd;
                // A free ball moving faster than 3 whole units per step is harder to control.
                // Example: speed 6 gives dc 24. For an opponent whose last toucher rolls 15, dc
                // becomes (24 × 102 + 15 × 153) >> 8 + 2 = 20. A teammate receiving a pass
                // (ballKicked 2) faces 19.
                if (MatchScreen.lastTouch != null && (spd = MatchScreen.ball.velocity.length() >> 8) > 3) 
                {
                    dc = 18 + spd;
                    if (this.team != MatchScreen.lastTouch.team) 
                    {
                        dc = dc * 102 + MatchScreen.lastTouch.rollStat() * 153 >> 8;
                        dc += 2;
                    } 
                    else if (MatchScreen.ballKicked == 2) 
                    {
                        dc -= 5;
                    }
                }
            }

            int roll = this.rollStat();
                
            // Chasing (21) adds 2 to the roll. Keepers add 2 as well, except when ballKicked is 3,
            // where dc rises by 5 instead.
            if (this.action == 21) 
            {
                roll += 2;
            }

            if (this.role == 8) 
            {
                if (MatchScreen.ballKicked != 3) 
                {
                    roll += 2;
                } 
                
                else 
                {
                    dc += 5;
                }
            }

            if ((this.flags & 16) != 0) 
            {
                if (this.action == 21 && roll >= dc) 
                {
                    if (MatchScreen.ballOwner != null) 
                    {
                        // The robbed holder is popped up with z 768 and action 31 before the
                        // tackle is judged.
                        MatchScreen.ballOwner.velocity.z = 768;
                        MatchScreen.ballOwner.setAction(31);
                        // Positive dist_diff means the tackler is nearer the ball than the holder
                        // is.
                        int dist_diff = this.position.distanceSquared(MatchScreen.ballOwner.position) - this.position.distanceSquared(MatchScreen.ball.position);
                        System.out.println(new StringBuffer().append("dist_diff=").append(dist_diff).toString());
                        System.out.println(new StringBuffer().append("roll=").append(roll).append(", dc=").append(dc).toString());

                        // A clean tackle only knocks the owner over; anything else is a foul
                        if (dist_diff >= 3000 && (dist_diff >= 8000 || roll - dc >= 5)) 
                        {
                            // Clean tackle: the holder keeps its other flags and gets the same
                            // low-bit pattern as every player that loses the ball in this method.
                            MatchScreen.ballOwner.flags &= -8;
                            MatchScreen.ballOwner.flags |= 5;
                        } 
                        else 
                        {
                            int x = MatchScreen.ballOwner.position.x;
                            int y;
                            
                            // The foul spot is judged on the holder's mirrored y. Below 49664, or
                            // wide of x ±30720, it gives state 7 at the foul spot; otherwise state
                            // 8 with the ball at x 0 and mirrored y 54784.
                            if ((y = MatchScreen.ballOwner.mirrorY(MatchScreen.ballOwner.position.y)) < 49664 || x < -30720 || x > 30720) 
                            {
                                MatchScreen.setState((byte) 7, (byte) 1, 48);
                                MatchScreen.kickoffPlayer = MatchScreen.ballOwner;
                                MatchScreen.savedBallX = MatchScreen.ballOwner.position.x;
                                MatchScreen.savedBallY = MatchScreen.ballOwner.position.y;

                                if (y > 15360) 
                                {
                                    // Wall size from distance: y 25600 gives (100 - 60) / 32 + 1 =
                                    // 2 players, y 40960 gives 4, and larger values are capped at
                                    // 4. Spots at or below 15360 leave the count unchanged.
                                    MatchScreen.wallPlayersLeft = (byte)(((y >> 8) - 60) / 32 + 1);
                                    if (MatchScreen.wallPlayersLeft > 4) 
                                    {
                                        MatchScreen.wallPlayersLeft = 4;
                                    }
                                }
                            } else {
                                MatchScreen.setState((byte) 8, (byte) 1, 16);
                                MatchScreen.kickoffPlayer = MatchScreen.ballOwner;
                                MatchScreen.savedBallX = 0;
                                MatchScreen.savedBallY = MatchScreen.kickoffPlayer.mirrorY(54784);
                            }

                            MatchScreen.playWhistle(1);
                            MatchScreen.iconTimer = (byte) MatchScreen.stateTimer;

                            // The more negative dist_diff is, the harder the punishment. Below
                            // -6000 gives icon 22 and flag 64 at once. Below -4000 gives icon 21
                            // the first time and 22 when flag 32 is already set. The holder's
                            // waitTimer is set to 64 or 48 to match.
                            if (dist_diff < -6000) 
                            {
                                MatchScreen.iconIndex = 22;
                                this.flags |= 64;
                                MatchScreen.ballOwner.waitTimer = 64;
                            } else if (dist_diff < -4000) {
                                if ((this.flags & 32) != 0) {
                                    this.flags |= 64;
                                    MatchScreen.iconIndex = 22;
                                } 
                                else 
                                {
                                    MatchScreen.iconIndex = 21;
                                }

                                this.flags |= 32;
                                MatchScreen.ballOwner.waitTimer = 48;
                            } 
                            else 
                            {
                                MatchScreen.iconIndex = 19;
                            }

                            if ((this.flags & 64) != 0) 
                            {
                                // Flag 64 takes the player out of play. If the side would be left
                                // with fewer than 7 players, the match ends 3-0 to the other side;
                                // otherwise switchPosition is called.
                                if (MatchScreen.countPlayers(this.team, -1) < 7) 
                                {
                                    System.out.println("FIN POR EXPULSIONES");

                                    if (this.team == 1) {
                                        MatchScreen.homeGoals = 0;
                                        MatchScreen.awayGoals = 3;
                                    } else {
                                        MatchScreen.homeGoals = 3;
                                        MatchScreen.awayGoals = 0;
                                    }

                                    MatchScreen.updateScoreText();
                                    MatchScreen.endMatch();
                                } else {
                                    MatchScreen.switchPosition(this);
                                }
                            }

                        }

                        // A cooldown that is already running is kept, not restarted.
                        if (MatchScreen.ballOwner.cooldown == 0) 
                        {
                            MatchScreen.ballOwner.cooldown = 10;
                        }

                        MatchScreen.ballOwner = null;
                    }

                    // The ball takes the queued dest, ballKicked returns to 0 and this player
                    // becomes the last toucher.
                    MatchScreen.ball.velocity.set(this.dest);
                    MatchScreen.ballKicked = 0;
                    MatchScreen.lastTouch = this;
                } 
                    
                else if (MatchScreen.ballOwner != null && this.action == 21) 
                {
                    MatchScreen.ballOwner.header(512);
                }

                // Cooldown 15 keeps this player off the ball for the next steps, and flag 16 is
                // used up whatever the outcome.
                if (this.cooldown == 0) 
                {
                    this.cooldown = 15;
                }

                this.flags &= -17;
            } else {
                MatchScreen.passReceiver = null;

                if (roll >= dc) 
                {
                    // A holder in action 71 cannot be robbed this way.
                    if (MatchScreen.ballOwner == null || MatchScreen.ballOwner.action != 71) 
                    {
                        if (this.role == 8) 
                        {
                            // A keeper taking the ball in open play restarts from its own spot:
                            // state 4 if a teammate other than the keeper touched it last, state 6
                            // otherwise.
                            if (MatchScreen.state == 1) 
                            {
                                if (this.action == 21) 
                                {
                                    this.velocity.scale(76);
                                }

                                if (this.team == MatchScreen.lastTouch.team && this != MatchScreen.lastTouch) 
                                {
                                    MatchScreen.setState((byte) 4, (byte) 1, 32);
                                } else {
                                    MatchScreen.setState((byte) 6, (byte) 1, 32);
                                }
                            }

                            MatchScreen.savedBallX = this.position.x;
                            MatchScreen.savedBallY = this.position.y;
                            MatchScreen.kickoffPlayer = this;
                        }

                        // The previous holder gets cooldown 10 and the lost-ball flag pattern.
                        if (MatchScreen.ballOwner != null) 
                        {
                            MatchScreen.ballOwner.cooldown = 10;
                            MatchScreen.ballOwner.flags &= -8;
                            MatchScreen.ballOwner.flags |= 5;
                        }

                        MatchScreen.ballOwner = this;
                        this.aimVector();
                        this.phase = 2;
                        MatchScreen.lastTouch = this;
                        MatchScreen.ballKicked = 0;

                        // Winning the ball on controlledPlayer's side moves control to this
                        // player, and the previous one drops to phase 2.
                        if (this.team == MatchScreen.controlledPlayer.team) 
                        {
                            MatchScreen.controlledPlayer.phase = 2;
                            MatchScreen.controlledPlayer = this;
                            this.phase = 1;
                        }
                    }
                } 
                    
                else {
                    // A close miss on a free ball, within 6 of dc, deflects it: outfielders send
                    // it back at 25/256, while keepers reflect y, add their own velocity and keep
                    // 76/256. A wider miss on a free ball gets the lost-ball flag pattern.
                    if (MatchScreen.ballOwner == null && dc - roll <= 6) {
                        if (this.role != 8) 
                        {
                            MatchScreen.ball.velocity.x = -MatchScreen.ball.velocity.x;
                            MatchScreen.ball.velocity.y = -MatchScreen.ball.velocity.y;
                            MatchScreen.ball.velocity.scale(25);
                        } 
                        
                        else 
                        {
                            if (this.action == 21) 
                            {
                                this.velocity.scale(76);
                            }

                            MatchScreen.ball.velocity.y = -MatchScreen.ball.velocity.y;
                            MatchScreen.ball.velocity.add(this.velocity);
                            MatchScreen.ball.velocity.scale(76);
                        }

                        if (MatchScreen.ballOwner != null) 
                        {
                            if (MatchScreen.ballOwner.cooldown == 0) 
                            {
                                MatchScreen.ballOwner.cooldown = 10;
                            }

                            MatchScreen.ballOwner = null;
                        }

                        MatchScreen.lastTouch = this;
                        MatchScreen.ballKicked = 1;
                    } 
                    
                    else 
                    {
                        if (MatchScreen.ballOwner == null) 
                        {
                            this.flags &= -8;
                            this.flags |= 5;
                        }

                        // A keeper whose chase misses a holder makes the holder hop, as in the
                        // tackle branch.
                        if (MatchScreen.ballOwner != null && this.role == 8 && this.action == 21 && this.cooldown == 0) 
                        {
                            MatchScreen.ballOwner.header(512);
                        }
                    }

                    if (this.cooldown == 0) 
                    {
                        this.cooldown = 5;
                    }
                }

            }
        }
    }

    /**
     * One simulation step. It runs in this order: turning, triggers and out-of-bounds checks,
     * integration with gravity and bounce, action changes, ball contact or kick release, cooldown,
     * then animation. contestBall and setAction can change match state partway through.
     */
    public final void update() 
    {
        if (this.team == 20) 
        {
        }
        else 
        {
            int diff;
            // Turns one 45-degree step per call the shorter way, only when the row allows it.
            // Example: angle 315 with target 0 gives diff -315, whose size is over 180, so angle
            // -= -45 gives 360, which wraps to 0.
            if (this.angle != this.targetAngle && (this.stepFlags & 4) != 0) 
            {
                if (Math.abs(diff = this.targetAngle - this.angle) <= 180) 
                {
                    this.angle += diff >= 0 ? 45 : -45;
                } 
                else 
                {
                    this.angle -= diff >= 0 ? 45 : -45;
                }

                if (this.angle == -45)
                {
                    this.angle = 315;
                }
                else if (this.angle == 360) 
                {
                    this.angle = 0;
                }
            }

            // Team 10 with flag 8 inside x ±32000 runs the first or second group of seven TileMap
            // triggers near either end, and trigger 14 beyond y -73728. TileMap.triggers must
            // therefore hold at least 15 entries.
            if (this.team == 10 && (this.flags & 8) != 0) 
            {
                Trigger[] triggers = TileMap.triggers;
                int idx;

                if (this.position.x > -32000 && this.position.x < 32000) 
                {
                    if (this.position.y < -71168) 
                    {
                        for (idx = 0; idx < 7; ++idx) 
                        {
                            triggers[idx].apply(this);
                        }
                    } 
                    else if (this.position.y > 71168) 
                    {
                        for (idx = 7; idx < 14; ++idx) 
                        {
                            triggers[idx].apply(this);
                        }
                    }
                }

                if (this.position.y < -73728) 
                {
                    triggers[14].apply(this);
                }
            }

            // The out-of-bounds test uses the predicted next position, so it runs before the move.
            if (this.team == 10 && (MatchScreen.state == 1 || MatchScreen.subState == 1 && MatchScreen.ballOwner != null)) 
            {
                this.handleOutOfBounds();
            }

            this.position.add(this.velocity);

            // Gravity of 153 per step while the next height stays above 0; otherwise bounceBall
            // sets z to 0.
            if (this.position.z + this.velocity.z > 0) 
            {
                this.velocity.z -= 153;
            } else {
                this.bounceBall(0);
            }

            boolean stopped = this.velocity.x == 0 && this.velocity.y == 0 && this.velocity.z == 0;

            if (this.position.z == 0) 
            {
                switch(this.action) 
                {
                    // On the ground: a finished chase returns to 1, or 41 for keepers. A stopped
                    // 31 goes to 41, or to the 141 delay when waitTimer is set. Falling 101 lands
                    // as 111.
                    case 21:
                        if (stopped) 
                        {
                            this.setAction(this.role != 8 ? 1 : 41);
                        }
                        break;
                    case 31:
                        if (stopped) 
                        {
                            if (this.waitTimer == 0) 
                            {
                                this.setAction(41);
                            } else {
                                this.kick(225, 0, 141, false);
                            }
                        }
                        break;
                    case 101:
                        this.setAction(111);
                        break;
                    case 141:
                        if (--this.waitTimer == 0) 
                        {
                            this.setAction(41);
                        }
                }
            } else {
                switch(this.action)
                {
                    // The rising jump 91 switches to falling 101 once velocity.z turns negative.
                    case 91:
                        if (this.velocity.z < 0) 
                        {
                            this.setAction(101);
                        }
                }
            }

            // Row bit 8 marks the contact moment. A holder with a queued kick releases the ball
            // with dest; otherwise a ball inside ±1536 by ±1280 and from 768 below to 4096 above
            // the player is contested. Outside open play only the restart taker acts in subState
            // 3, and its release returns play to state 1.
            if ((this.stepFlags & 8) != 0 && (MatchScreen.state == 1 || MatchScreen.subState == 3 && this == MatchScreen.kickoffPlayer)) 
            {
                if ((this.flags & 16) != 0 && this == MatchScreen.ballOwner) 
                {
                    MatchScreen.ball.velocity.set(this.dest);
                    if (this.cooldown == 0) 
                    {
                        this.cooldown = 5;
                    }

                    MatchScreen.lastTouch = this;
                    MatchScreen.ballOwner = null;

                    if (MatchScreen.subState == 3) 
                    {
                        MatchScreen.setState((byte) 1, (byte) 0, 0);
                    }

                    this.flags &= -17;
                } 
                
                else if (Math.abs(MatchScreen.ball.position.x - this.position.x) < 1536 && Math.abs(MatchScreen.ball.position.y - this.position.y) < 1280 && MatchScreen.ball.position.z >= this.position.z - 768 && MatchScreen.ball.position.z <= this.position.z + 4096) 
                {
                    this.contestBall();
                }
            }

            if (this.cooldown != 0) 
            {
                --this.cooldown;
            }

            // Only teams up to 3 animate. When frameDelay reaches 0 the next row is loaded. Past
            // the end, a looping frame jumps back to row loopStep and a non-looping one calls idle
            // to choose the next action.
            if (this.team <= 3) 
            {
                if (this.frameDelay > 0) 
                {
                    --this.frameDelay;
                }

                if (this.frameDelay == 0) 
                {
                    this.frameStep += 5;

                    if (this.frameStep >= this.frame.data.length) 
                    {
                        if (this.frame.loopStep != -1) 
                        {
                            this.frameStep = (byte)(this.frame.loopStep * 5);
                            this.loadFrame();
                        } 
                        
                        else 
                        {
                            this.idle();
                        }
                    } 
                    
                    else 
                    {
                        this.loadFrame();
                    }
                }
            }

        }
    }

    /**
     * Uses the current facing, so a player that is still turning looks along angle rather than
     * targetAngle.
     */
    public final boolean canSee(Player other) 
    {
        return this.inCone(other.position.x, other.position.y, this.angle);
    }

    /**
     * Tests whether a point lies in the wedge ahead for one of eight facings; facing 90 looks
     * toward negative y, matching kick's -sin for velocity.y. Axis facings accept a sideways
     * offset under half the forward one, and diagonals a ratio between 1/3 and 3. Example for
     * facing 0: dx 1000 and dy 400 pass, since -500 < 400 < 500. Any other facing logs and returns
     * false.
     */
    private boolean inCone(int tx, int ty, int facing) 
    {
        int dx = tx - this.position.x;
        int dy = ty - this.position.y;
        switch(facing) 
        {
            case 0:
                if (dy > -dx >> 1 && dy < dx >> 1) {
                    return true;
                }

                return false;
            case 45:
                if (-dy > dx / 3 && -dy < dx * 3) {
                    return true;
                }

                return false;
            case 90:
                if (dx > dy >> 1 && dx < -dy >> 1) {
                    return true;
                }

                return false;
            case 135:
                if (-dy > -dx / 3 && -dy < -dx * 3) {
                    return true;
                }

                return false;
            case 180:
                if (dy > dx >> 1 && dy < -dx >> 1) {
                    return true;
                }

                return false;
            case 225:
                if (dy > -dx / 3 && dy < -dx * 3) {
                    return true;
                }

                return false;
            case 270:
                if (dx > -dy >> 1 && dx < dy >> 1) {
                    return true;
                }

                return false;
            case 315:
                if (dy > dx / 3 && dy < dx * 3) {
                    return true;
                }

                return false;
            default:
                System.out.println("see(): ¡¡¡ERROR!!!");
                return false;
        }
    }

    /**
     * Scans from the end and returns the first player matching team and shirtNumber, or null.
     */
    public static final Player findPlayer(int teamNo, int shirtNo) 
    {
        Player player;
        for (int idx = MatchScreen.players.length - 1; idx >= 0; --idx) 
        {
            if ((player = MatchScreen.players[idx]).team == teamNo && player.shirtNumber == shirtNo) 
            {
                return player;
            }
        }

        return null;
    }

    /**
     * Finds the nearest teammate of the given role that is not sent off and lies beyond squared
     * distance 262144 from except. With angleCheck, candidates that findBlocker says are covered
     * are skipped. except must not be null, and it is returned when nothing qualifies, so callers
     * test the result against themselves.
     */
    private static Player findNearestFree(int teamNo, int role, Player except, boolean angleCheck) 
    {
        int bestDist = Integer.MAX_VALUE;
        Player nearest = except;
        int idx;
        Player cand;
        for (idx = MatchScreen.players.length - 1; idx >= 0; --idx) 
        {
            if ((cand = MatchScreen.players[idx]).team == teamNo && cand.role == role && cand != except && (cand.flags & 64) == 0) 
            {
                int dist;
                if ((dist = except.position.distanceSquared(cand.position)) > 262144 && dist < bestDist && (!angleCheck || findBlocker(except, cand) == null)) 
                {
                    nearest = cand;
                    bestDist = dist;
                }
            }
        }

        return nearest;
    }

    /**
     * Differences are taken as long so squaring cannot overflow an int, and the sum is shifted by
     * 8 before narrowing. Returns null when no player of that team and role is available.
     */
    public static final Player nearestToPoint(int teamNo, int role, int x, int y) 
    {
        int bestDist = Integer.MAX_VALUE;
        Player best = null;
        Player player;
        int idx;
        
        for(idx = MatchScreen.players.length - 1; idx >= 0; --idx) 
        {
            if ((player = MatchScreen.players[idx]).team == teamNo && player.role == role && (player.flags & 64) == 0) 
            {
                long dx = (long)player.position.x - (long)x;
                long dy = (long)player.position.y - (long)y;
                int dist;
                
                if ((dist = (int) (dx * dx + dy * dy >> 8)) < bestDist) 
                {
                    best = player;
                    bestDist = dist;
                }
            }
        }

        return best;
    }

    /**
     * Returns the first opponent, in scan order rather than by distance, that is not team 10, not
     * sent off, inside from's view wedge toward to, and closer to from than to is. Returns null
     * when the lane is open.
     */
    private static Player findBlocker(Player from, Player to) 
    {
        int dist = from.position.distanceSquared(to.position);
        tmpPoint.copyXY(to.position);
        tmpPoint.subtract(from.position);
        tmpPoint.setLength(256);
        int angle = directionAngle(tmpPoint);
        Player player;

        for(int idx = MatchScreen.players.length - 1; idx >= 0; --idx) 
        {
            if ((player = MatchScreen.players[idx]).team != from.team && player.team != 10 && (player.flags & 64) == 0 && from.inCone(player.position.x, player.position.y, angle) && from.position.distanceSquared(player.position) < dist) 
            {
                return player;
            }
        }

        return null;
    }


    /**
     * Returns the first match in scan order, not the nearest, or except when none qualifies. With
     * angleCheck, except is passed to findBlocker and must not be null.
     */
    public static final Player findTeammate(int teamNo, int role, Player except, boolean angleCheck) 
    {
        Player player;
        for (int idx = MatchScreen.players.length - 1; idx >= 0; --idx) 
        {
            if ((player = MatchScreen.players[idx]).team == teamNo && player.role == role && player != except && (player.flags & 64) == 0 && (!angleCheck || findBlocker(except, player) == null)) 
            {
                return player;
            }
        }

        return except;
    }

    /**
     * Snaps a length-256 vector to one of eight aimAngles entries. |y| below sinTable[22] counts
     * as along x (code 1), below sinTable[67] as diagonal (9), and otherwise as along y (8).
     * Negative x flips bits 1 and 2, and positive y flips bits 4 and 8. Example: a diagonal with
     * negative x and y gives 9 ^ 3 = 10.
     */
    private static int directionAngle(Vector2 target) 
    {
        int absY = Math.abs(target.y);
        int direction;
        if (absY < MatchScreen.sinTable[22]) 
        {
            direction = 1;
        }

        else if (absY < MatchScreen.sinTable[67]) 
        {
            direction = 9;
        }

        else 
        {
            direction = 8;
        }

        if ((direction & 1) != 0 && target.x < 0) 
        {
            direction ^= 3;
        }

        if ((direction & 8) != 0 && target.y > 0) 
        {
            direction ^= 12;
        }

        return MatchScreen.aimAngles[direction];
    }

    /**
     * The random wander shrinks with zoneDepth: depth 18 gives a range of 32 << 8 = 8192. Role 1
     * only gets negative y offsets, role 4 half the range and keepers an eighth. Outside open play
     * the jitter is zero. The timer restarts at 16 times a value from 5 to 10.
     */
    private void randomizeJitter() 
    {
        int range = 50 - this.zoneDepth << 8;
        if (MatchScreen.state == 1) 
        {
            switch(this.role) 
            {
                case 1:
                    this.jitterX = App.randomRange(-range, range);
                    this.jitterY = App.randomRange(-range, 0);
                    break;
                case 2:
                    this.jitterX = App.randomRange(-range, range);
                    this.jitterY = App.randomRange(-range, range);
                    break;
                case 4:
                    this.jitterX = App.randomRange(-range >> 1, range >> 1);
                    this.jitterY = App.randomRange(-range >> 1, range >> 1);
                    break;
                case 8:
                    this.jitterX = App.randomRange(-range >> 3, range >> 3);
                    this.jitterY = App.randomRange(-range >> 3, range >> 3);
            }
        } else {
            this.jitterY = 0;
            this.jitterX = 0;
        }

        this.jitterTimer = (short)(16 * App.randomRange(5, 10));
    }

    /**
     * Flips y for team 1 unless the teams are swapped, and for the other side when they are, so
     * code can work in one orientation.
     */
    public final int mirrorY(int value) 
    {
        if (this.team == 1 ^ MatchScreen.teamsSwapped) 
        {
            return -value;
        } 
        
        else 
        {
            return value;
        }
    }

    /**
     * With teams swapped, swaps the 4 and 8 bits of an aimAngles index, because ^12 turns 4 into 8
     * and back.
     */
    private static short mirrorFlags(short flags) 
    {
        if (MatchScreen.teamsSwapped && (flags & 12) != 0) 
        {
            flags ^= 12;
        }

        return flags;
    }

    /**
     * Box at the team's end: x within ±28416 and y between 49664 and 73728 in mirrored form.
     * updateAi calls it on MatchScreen.ball, which is also a Player.
     */
    private boolean inOwnArea(int teamNo) 
    {
        int minY;
        int maxY;
        if (teamNo == 1 ^ MatchScreen.teamsSwapped) 
        {
            minY = 49664;
            maxY = 73728;
        } 
        
        else 
        {
            minY = -73728;
            maxY = -49664;
        }

        if (this.position.x >= -28416 && this.position.x <= 28416 && this.position.y >= minY && this.position.y <= maxY) 
        {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Adds a formation target to steering. In open play the target depends on role and on the
     * reference player. In set pieces it depends on subState and state: players stay put, the
     * taker goes to the ball spot, and the rest take up restart positions. steering must already
     * be zeroed, since this only adds to it.
     */
    private void steer(Player other) 
    {
        int tx = 0;
        int ty = 0;
        // Pull back toward the starting depth. Open-play roles 1 and 2 keep 25/256 and 51/256 of
        // it, and every other case drops it.
        int dy = this.startY - this.position.y;
        
        if (MatchScreen.state == 1) 
        {
            switch(this.role) 
            {
                case 1:
                    tx = this.startX;
                    // Role 1 aims midway between the reference player's y and the mirrored y
                    // 65536, holding its starting x.
                    ty = other.position.y + this.mirrorY(65536) >> 1;
                    dy = dy * 25 >> 8;
                    break;
                case 2:
                    tx = this.startX;
                    ty = other.position.y >> 1;
                    dy = dy * 51 >> 8;
                    break;
                case 4:
                    // Role 4 splits x with the reference player. It holds its start y unless the
                    // other side has the ball deep enough, nearer than 16384 across, in which case
                    // it steps up to the ball.
                    tx = other.position.x + this.startX >> 1;
                    if (MatchScreen.ballOwner != null && this.team == MatchScreen.ballOwner.team || this.mirrorY(MatchScreen.ball.position.y) >= -((32 - this.zoneDepth) * 3) << 8 || Math.abs(this.position.x - MatchScreen.ball.position.x) >= 16384) 
                    {
                        ty = this.startY;
                    } 
                    else 
                    {
                        ty = MatchScreen.ball.position.y - this.mirrorY(10);
                    }

                    dy = 0;
                    break;
                case 8:
                    // A keeper with the ball far from its goal mouth and inside x ±11776 follows
                    // the ball's x on its starting line.
                    if (Math.abs(MatchScreen.ball.position.y - this.mirrorY(-73728)) > 25600 && MatchScreen.ball.position.x > -11776 && MatchScreen.ball.position.x < 11776) 
                    {
                        tx = MatchScreen.ball.position.x;
                        ty = this.startY;
                    } 
                    
                    else
                    {
                        tmpPoint.copyXY(MatchScreen.ball.position);
                        tmpPoint.y -= this.mirrorY(-73728);
                        // Otherwise it stands 13056 from its goal point along the line to the
                        // ball. A new spot within runSpeed of homePoint keeps the old homePoint.
                        tmpPoint.setLength(13056);
                        tmpPoint.y += this.mirrorY(-73728);
                        if (Math.abs(this.homePoint.x - tmpPoint.x) <= this.runSpeed && Math.abs(this.homePoint.y - tmpPoint.y) <= this.runSpeed) 
                        {
                            tx = this.homePoint.x;
                            ty = this.homePoint.y;
                        } 
                        else 
                        {
                            tx = tmpPoint.x;
                            ty = tmpPoint.y;
                        }
                    }

                    dy = 0;
            }
        } 
        
        else
        {
            dy = 0;
            int blend;
            switch(MatchScreen.subState) 
            {
                // subState 1 freezes every player in place.
                case 1:
                    tx = this.position.x;
                    ty = this.position.y;
                    break;
                case 2:
                    if (this == MatchScreen.kickoffPlayer) 
                    {
                        tx = MatchScreen.savedBallX;
                        ty = MatchScreen.savedBallY;
                        break;
                    }

                    tmpPoint.set(this.position.x, this.position.y);
                    blend = 64;
                    int spanX;
                    int jitter;
                    int mirrored;
                    int px;
                    int py;
                    switch(MatchScreen.state) 
                    {
                        case 2:
                        case 9:
                            tmpPoint.set(this.startX, this.startY);
                            tmpPoint.y = App.clamp(tmpPoint.y, this.mirrorY(-73728), this.mirrorY(-13568));
                            blend = 0;
                            break;
                        case 4:
                        case 6:
                            if (this.role != 8) 
                            {
                                // Restart spacing for states 4 and 6: players of the other side
                                // hold at least 64 further back, and non-role-4 players blend
                                // toward or take their starting y. blend 94 keeps them away from
                                // the ball spot.
                                spanX = 194 - App.randomRange(32, 64);
                                if (this.team != MatchScreen.kickoffPlayer.team) 
                                {
                                    if (this.role != 4) 
                                    {
                                        tmpPoint.y = tmpPoint.y + this.startY >> 1;
                                    }

                                    if (this.team != MatchScreen.kickoffPlayer.team) 
                                    {
                                        spanX -= 64;
                                    }
                                } 
                                
                                else if (this.role != 4) 
                                {
                                    tmpPoint.y = this.startY;
                                }

                                tmpPoint.y = App.clamp(tmpPoint.y, MatchScreen.kickoffPlayer.mirrorY(-spanX) << 8, MatchScreen.kickoffPlayer.mirrorY(73728));
                                blend = 94;
                                break;
                            }
                            else 
                            {
                                break;
                            }
                        case 5:
                            if (this.role == 8) 
                            {
                                tmpPoint.set(this.startX, this.startY);
                                blend = 0;
                            }
                            else if (this.role != 4) 
                            {
                                // State 5 scatters non-keepers other than role 4 to random x
                                // within ±143 and mirrored y 162 to 256 units deep, keeping 32
                                // from the ball. It then falls through to the break of case 3.
                                jitter = App.randomRange(-143, 143);
                                mirrored = MatchScreen.kickoffPlayer.mirrorY(288 - App.randomRange(32, 126));
                                tmpPoint.set(jitter << 8, mirrored << 8);
                                blend = 32;
                            }
                        case 3:
                        default:
                            break;
                        case 7:
                            if (MatchScreen.wallPlayersLeft == 0 || this.role != 2 || this.team == MatchScreen.kickoffPlayer.team) 
                            {
                                break;
                            }

                            // Wall: a point 8192 from the ball toward the kicker's far goal line,
                            // then turned sideways by 1280 × (wallPlayersLeft - 2). Each wall
                            // player decrements the count, so successive players stand 1280 apart.
                            tmpPoint.set(0 - MatchScreen.savedBallX, MatchScreen.kickoffPlayer.mirrorY(73728) - MatchScreen.savedBallY);
                            tmpPoint.setLength(8192);
                            px = MatchScreen.savedBallX + tmpPoint.x;
                            py = MatchScreen.savedBallY + tmpPoint.y;
                            tmpPoint.rotate90();
                            tmpPoint.setLength(1280 * (-2 + MatchScreen.wallPlayersLeft));
                            tmpPoint.x += px;
                            tmpPoint.y += py;
                            --MatchScreen.wallPlayersLeft;
                            break;
                        case 8:
                            if (this.role == 8 && this.team != MatchScreen.kickoffPlayer.team) 
                            {
                                // The defending keeper in state 8 stands on its goal line at x 0,
                                // and everyone else stays behind a line at least 134 units back.
                                tmpPoint.set(0, this.mirrorY(-73728));
                                blend = 0;
                            } 
                            
                            else 
                            {
                                spanX = 194 - App.randomRange(32, 64);
                                spanX -= 60;
                                tmpPoint.y = App.clamp(tmpPoint.y, MatchScreen.kickoffPlayer.mirrorY(-73728), MatchScreen.kickoffPlayer.mirrorY(spanX) << 8);
                            }
                    }

                    // Targets are kept inside the playable box before use.
                    tmpPoint.x = App.clamp(tmpPoint.x, -60160, 60160);
                    tmpPoint.y = App.clamp(tmpPoint.y, -72448, 72448);
                    tx = tmpPoint.x;
                    ty = tmpPoint.y;
                    // Example: blend 64 requires 16384; a point 10000 from the spot is pushed out
                    // a further 6384 along the same line.
                    if (blend != 0) 
                    {
                        // Keep at least the given distance from the ball spot
                        tmpPoint.x -= MatchScreen.savedBallX;
                        tmpPoint.y -= MatchScreen.savedBallY;
                        int remaining;
                        if ((remaining = tmpPoint.length()) < blend << 8) 
                        {
                            tmpPoint.setLength((blend << 8) - remaining);
                            tx += tmpPoint.x;
                            ty += tmpPoint.y;
                        }
                    }
                    break;
                default:
                    tx = this.position.x;
                    ty = this.position.y;
            }
        }

        // Adds the offset to the target, the depth pull and, in open play, the jitter.
        steering.x += tx - this.position.x;
        steering.y += ty - this.position.y;
        steering.y += dy;
        if (MatchScreen.state == 1) 
        {
            steering.x += this.jitterX;
            steering.y += this.jitterY;
        }
    }

    /**
     * Pushes this player away from close neighbours. When chasing, the holder uses a per-pair
     * radius; for opponents it is (15 - (zoneRow - other.zoneRow)) << 8, so zoneRow 12 against 10
     * gives 3328 and maxDistSq 43264. Other chasers use a tight fixed radius, and non-chasers a
     * wide one. Keepers and team 10 are never pushed.
     */
    private void separate(boolean enforce) 
    {
        if (this.role == 8) 
        {
        } 
        else 
        {
            int overlaps = 0;
            int maxDelta = 0;
            int maxDistSq = 0;

            int baseX;
            int baseY;

            baseX = this.position.x;
            baseY = this.position.y;

            if (enforce) 
            {
                if (this == MatchScreen.ballOwner) 
                {
                    enforce = true;
                } 
                else 
                {
                    enforce = false;
                    maxDelta = 1792;
                    // 12544 is 1792 squared, shifted right by 8, the same scaling as the opponent
                    // radius.
                    maxDistSq = 12544;
                }
            } else 
            {
                maxDelta = 10240;
                maxDistSq = 409600;
            }

            tmpPoint.set(0, 0, 0);
            Player other;

            for (int idx = MatchScreen.players.length - 1; idx >= 0; --idx) 
            {
                if (this != (other = MatchScreen.players[idx]) && other.team != 10) 
                {
                    if (enforce) 
                    {
                        if (this.team != other.team) 
                        {
                            maxDelta = 15 - (this.zoneRow - other.zoneRow) << 8;
                            maxDistSq = maxDelta * maxDelta >> 8;
                        } else {
                            maxDelta = 1792;
                            maxDistSq = 12544;
                        }
                    }

                    // Only players with flag 8 separate, and each opponent within range adds one
                    // to pressure.
                    if ((this.flags & 8) != 0 && Math.abs(baseX - other.position.x) < maxDelta && Math.abs(baseY - other.position.y) < maxDelta && this.position.distanceSquared(other.position) < maxDistSq) 
                    {
                        tmpPoint.x += this.position.x - other.position.x;
                        tmpPoint.y += this.position.y - other.position.y;
                        if (this.team != other.team) 
                        {
                            overlaps = 1;
                            ++this.pressure;
                        }
                    }
                }

            }

            if (tmpPoint.x != 0 || tmpPoint.y != 0) 
            {
                // The summed push is rescaled to the current steering length, so repulsion is as
                // strong as the intended move.
                tmpPoint.setLength(steering.length());
                steering.addXY(tmpPoint);
            }

            // Pressure decays by one on steps without opponent contact.
            if (overlaps == 0 && this.pressure > 0) 
            {
                --this.pressure;
            }

        }
    }

    /**
     * Chooses a pass receiver by role using rolls and chance. findNearestFree returns this when
     * none qualifies, so the result is another player, this, or null when no search ran. Role 1
     * tries forwards, then role 2, then any forward. Role 2 prefers role 1 when strong, then role
     * 2, else role 2 or 4 at 70/30. Role 4 goes through role 2 and 4. The keeper tries 2, 4 and
     * then 2.
     */
    private Player findPassTarget() 
    {
        Player target = null;
        int strong = this.rollDepth() >= 25 ? 1 : 0;
        
        switch(this.role) 
        {
            case 1:
                if (MatchScreen.subState == 3) 
                {
                    target = findNearestFree(this.team, 2, this, false);
                    break;
                } 

                if (this.rollDepth() >= 20 && (target = findNearestFree(this.team, 1, this, true)) != this || App.randomBelow(100) >= 60 || this.rollDepth() >= 20 && (target = findNearestFree(this.team, 2, this, true)) != this) 
                {
                    break;
                }

                target = findNearestFree(this.team, 1, this, false);
                break;
            case 2:
                if (MatchScreen.subState == 3) 
                {
                    if (MatchScreen.state != 5) 
                    {
                        if (this.rollDepth() >= 20 && (target = findNearestFree(this.team, 2, this, true)) != this) 
                        {
                            break;
                        }

                        target = findNearestFree(this.team, 2, this, false);
                        break;
                    }

                    target = findNearestFree(this.team, 1, this, false);
                } else if (strong == 0 || (target = findNearestFree(this.team, 1, this, true)) == this) 
                {
                    if (this.rollDepth() < 20 || (target = findNearestFree(this.team, 2, this, true)) == this) 
                    {
                        if (App.randomBelow(100) < 70) 
                        {
                            target = findNearestFree(this.team, 2, this, false);
                        } 
                        
                        else 
                        {
                            target = findNearestFree(this.team, 4, this, false);
                        }
                    }
                }
                break;
            case 4:
                if (strong == 0 || (target = findNearestFree(this.team, 2, this, true)) == this) {
                    if (this.rollDepth() >= 20 && (target = findNearestFree(this.team, 4, this, true)) != this) 
                    {
                        break;
                    }

                    if (App.randomBelow(100) < 80) 
                    {
                        target = findNearestFree(this.team, 2, this, false);
                    }
                }
                break;
            case 8:
                if ((this.rollDepth() < 20 || (target = findNearestFree(this.team, 2, this, true)) == this) && (this.rollDepth() < 20 || (target = findNearestFree(this.team, 4, this, true)) == this)) 
                {
                    target = findNearestFree(this.team, 2, this, false);
                }
        }

        return target;
    }

    /**
     * Maps side 1 to 2 and every other value to 1.
     */
    private byte opponentTeam() 
    {
        if (this.team == 1) 
        {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * Picks a point on the far goal line and shoots. A stat roll of 30 or more aims at the half of
     * the goal away from the opposing keeper. Both y bounds are equal, so y is always
     * mirrorY(73728). Outside state 8, the squared distance chooses the elevation kind, and kinds
     * other than 2 push the aim point up to half as far again past the goal line. State 8 uses a
     * random elevation from 0 to 50.
     */
    private void takeShot() 
    {
        int minX = -11264;
        int maxX = 11264;
        int y;
        int y2;

        if (this.rollStat() >= 30) 
        {
            Player target = findTeammate(this.opponentTeam(), 8, null, false);
            if (target.position.x < 0) 
            {
                minX = 0;
            } 
            else 
            {
                maxX = 0;
            }

            System.out.print(new StringBuffer().append("¡tiro chulo! ").append(minX >> 8).append(",").append(maxX >> 8).append(" ").toString());
        }

        y = y2 = this.mirrorY(73728);
        tmpPoint.set(App.randomRange(minX, maxX), App.randomRange(y, y2));
        System.out.println(new StringBuffer().append("x=").append(tmpPoint.x >> 9).toString());
        int zone;
        if (MatchScreen.state != 8) 
        {
            int dist;
            int kind;
            // Kind 0 at 20% inside squared distance 16384, kind 2 at 30% inside 24576, kind 1
            // otherwise.
            if ((dist = this.position.distanceSquared(tmpPoint)) < 16384 && App.randomBelow(100) < 20) 
            {
                kind = 0;
            } 
            
            else if (dist <= 24576 && App.randomBelow(100) >= 70)
            {
                kind = 2;
            } 
            else 
            {
                kind = 1;
            }

            if (kind != 2) 
            {
                tmpPoint.subtract(this.position);
                tmpPoint.scaleXY(App.randomRange(256, 384));
                tmpPoint.addXY(this.position);
            }

            zone = MatchScreen.kickZones[kind];
        } 
        
        else 
        {
            zone = App.randomRange(0, 50);
        }

        this.shootAt(tmpPoint, zone);
    }

    /**
     * Decision for a player whose side has the ball, or who takes a restart. It may shoot at once,
     * pass through findPassTarget, or run to a random point in a role-based box. It returns true
     * when it kicked or needs no movement this step, and false after adding a run to steering.
     * freeAvail allows free running in phase 2, for the taker, or when pressured with a strong
     * depth roll.
     */
    private boolean decideMove()
    {
        boolean hasBall = MatchScreen.subState == 3 && this == MatchScreen.kickoffPlayer;
        boolean pressured = this.pressure > this.threshold;
        boolean forceFree = hasBall || pressured && this.rollDepth() >= 25;
        boolean freeAvail = this.phase == 2 || forceFree;
        int mirroredY = this.mirrorY(this.position.y);
        
        // A shot is reached only on a decision step (cycleCounter 0) or for the taker, outside
        // state 5. It then also needs either a mirrored y beyond 53248 and a 50% roll, or a y
        // beyond (288 - (100 + 5 × zoneRow)) << 8 with a 25% roll, or 60% when pressured. For
        // zoneRow 12 that second line is 32768.
        if (!hasBall && MatchScreen.cycleCounter != 0 || MatchScreen.state == 5 || (mirroredY <= 53248 || App.randomBelow(100) >= 50) && (mirroredY <= 288 - (100 + this.zoneRow * 5) << 8 || App.randomBelow(100) >= 25 && (!pressured || App.randomBelow(100) >= 60))) 
        {
            int dx0 = 0;
            int dy0 = 0;
            int dx1 = 0;
            int dy1 = 0;
            Player target = null;

            switch(this.role) 
            {
                case 1:
                    if (hasBall) 
                    {
                        if (MatchScreen.state != 8) 
                        {
                            target = this.findPassTarget();
                            break;
                        } 

                        this.takeShot();
                        this.phase = 2;
                        return true;
                    } 
                    
                    if (freeAvail) 
                    {
                        if (pressured && App.randomBelow(100) < 90 && (target = this.findPassTarget()) == this) 
                        {
                            target = null;
                            if (mirroredY > 40960 && App.randomBelow(100) < 70) 
                            {
                                this.takeShot();
                                this.phase = 2;
                                return true;
                            }
                        }

                        if (target == null) 
                        {
                            // Run box: x within ±8192 unless near a touchline, where the edge
                            // stays at the current x, and y from 8192 ahead of the player up to
                            // 65536. Role 2 uses ±5120 and 36864, and role 4 stays at or behind
                            // -24576.
                            dx0 = this.position.x < -30720 ? this.position.x : this.position.x - 8192;
                            dx1 = this.position.x > 30720 ? this.position.x : this.position.x + 8192;
                            dy1 = 65536;
                            dy0 = Math.min(mirroredY + 8192, dy1);
                        }
                    }
                    break;
                case 2:
                    if (freeAvail) 
                    {
                        if ((forceFree || App.randomBelow(100) < 30) && (target = this.findPassTarget()) == this) 
                        {
                            target = null;
                        }

                        if (target == null) 
                        {
                            dx0 = this.position.x < -30720 ? this.position.x : this.position.x - 5120;
                            dx1 = this.position.x > 30720 ? this.position.x : this.position.x + 5120;
                            dy1 = 36864;
                            dy0 = Math.min(mirroredY + 8192, dy1);
                        }
                    }
                    break;
                case 4:
                    if (freeAvail) 
                    {
                        if ((forceFree || App.randomBelow(100) < 40) && (target = this.findPassTarget()) == this) {
                            target = null;
                        }

                        if (target == null) 
                        {
                            dx0 = this.position.x < -30720 ? this.position.x : this.position.x - 8192;
                            dx1 = this.position.x > 30720 ? this.position.x : this.position.x + 8192;
                            dy1 = -24576;
                            dy0 = Math.min(mirroredY, -24576);
                        }
                    }
                    break;
                case 8:
                    if (hasBall) 
                    {
                        target = this.findPassTarget();
                    }
                    break;
                default:
                    break;
            }

            // No receiver: run to a random point in the box, mirrored to the team's direction, or
            // back to homePoint when free running is not allowed.
            if (target == null) 
            {
                if (freeAvail) 
                {
                    tmpPoint.set(App.randomRange(dx0, dx1), App.randomRange(dy0, dy1));
                    tmpPoint.y = this.mirrorY(tmpPoint.y);
                } 
                else 
                {
                    tmpPoint.copyXY(this.homePoint);
                }

                tmpPoint.subtract(this.position);
                steering.addXY(tmpPoint);
                this.phase = 4;
                return false;
            }

            // A real receiver gets the pass; target == this means no pass and no run this step.
            // The scaled tmpPoint is overwritten inside passTo.
            if (target != this) 
            {
                tmpPoint.copyXY(target.position);
                tmpPoint.subtract(this.position);
                tmpPoint.scaleXY(204);
                tmpPoint.addXY(this.position);
                this.passTo(target);
            }

            this.phase = 2;
            return true;
        }

        this.takeShot();
        this.phase = 2;
        return true;
    }

    /**
     * Keeper decision. With its side in possession it acts like a field player. If the ball is
     * moving toward its own goal below height 7680, it tracks, claims or dives. Otherwise it
     * tracks the ball with a lead of its velocity, returning false.
     */
    private boolean keeperMove() 
    {
        if (MatchScreen.ballOwner != null && this.team == MatchScreen.ballOwner.team) 
        {
            boolean decided = this.decideMove();
            if (this.pressure > this.threshold) 
            {
                this.pressure = 0;
            }

            return decided;
        } 
        
        else if (MatchScreen.subState == 3 && this != MatchScreen.kickoffPlayer) 
        {
            return false;
        } 
        
        else if (this.mirrorY(App.sign(MatchScreen.ball.velocity.y)) == -1 && (MatchScreen.ball.velocity.x != 0 || MatchScreen.ball.velocity.y != 0) && MatchScreen.ball.position.z < 7680) 
            {
            int dist = this.position.distanceSquared(MatchScreen.ball.position);
            int radius = 40 + this.zoneDepth;
            // Precedence makes the limit (radius × radius) << 8: zoneDepth 10 gives 2500 << 8 =
            // 640000. A ball played by a teammate, or still farther off, is only tracked.
            if ((this.team == MatchScreen.lastTouch.team && this != MatchScreen.lastTouch) || dist >= radius * radius << 8) 
            {
                tmpPoint.copyXY(MatchScreen.ball.position);
                tmpPoint.subtract(this.position);
                steering.addXY(tmpPoint);
                tmpPoint.copyXY(MatchScreen.ball.velocity);
                tmpPoint.scaleXY(512);
                steering.addXY(tmpPoint);
                return false;
            } 
            
            else if (dist < 102400 && MatchScreen.ball.position.z < 1280) 
            {
                // Close and low, inside 102400 and under 1280 high, the keeper goes for the ball
                // directly.
                this.chaseBall();
                return true;
            } 
                
            else 
            {
                if (MatchScreen.ball.velocity.y != 0 && MatchScreen.ball.position.z > 2048) 
                {
                    // Predict where the ball crosses the keeper's line
                    int t = Math.max(1, Math.abs((this.position.y - MatchScreen.ball.position.y << 8) / MatchScreen.ball.velocity.y));
                    int landX = MatchScreen.ball.position.x + (MatchScreen.ball.velocity.x * t >> 8);
                    int gap;
                    int dx;
                    if (MatchScreen.ballKicked != 3) 
                    {
                        // Normal saves add error only when the average of two rolls is below 20.
                        // Example: an average of 14 gives gap 6 and a wobble of ±768. In state 8
                        // the error is 40 minus the average, and a lost depth duel negates landX.
                        if ((gap = this.rollDepth() + this.rollStat() >> 1) < 20) 
                        {
                            gap = 20 - gap;
                            System.out.println(new StringBuffer().append("error_parada=").append(gap).toString());
                            int wobble = gap >> 1 << 8;
                            landX += App.randomRange(-wobble, wobble);
                        }
                    } else {
                        gap = 40 - (this.rollDepth() + this.rollStat() >> 1);
                        System.out.println(new StringBuffer().append("error_penalti=").append(gap).toString());
                        int wobble = gap >> 1 << 8;
                        landX += App.randomRange(-wobble, wobble);
                        if (this.rollDepth() < MatchScreen.lastTouch.rollDepth() + 5) 
                        {
                            System.out.println("OOPS!");
                            landX = -landX;
                        }
                    }

                    // If the landing point is farther across than runSpeed can cover in t, the
                    // keeper dives at up to 896, jumping with the predicted height minus 1280,
                    // divided by 5.
                    if (Math.abs(dx = landX - this.position.x) > this.runSpeed * t >> 8) 
                    {
                        this.velocity.set(dx, (MatchScreen.ball.position.y - this.position.y) / 8);
                        this.velocity.setLength(256);
                        this.angle = (short) directionAngle(this.velocity);
                        int min = Math.min(Math.abs((dx << 8) / t) + 512, 896);
                        this.velocity.scaleXY(min);
                        this.header((MatchScreen.ball.position.z + (MatchScreen.ball.velocity.z * t >> 8) - 1280) / 5);
                        this.phase = 2;
                        return true;
                    }

                    // A high ball arriving within 1536 across gets a standing jump, facing away
                    // from the keeper's own end.
                    if (Math.abs(dx) < 1536 && MatchScreen.ball.position.z > 3072) 
                    {
                        this.velocity.set(0, 0);
                        this.angle = this.position.y < 0 ? (short) 270 : (short) 90;
                        this.header((MatchScreen.ball.position.z + (MatchScreen.ball.velocity.z * t >> 8)) / 5);
                        this.phase = 2;
                        return true;
                    }
                }
                
                tmpPoint.copyXY(MatchScreen.ball.position);
                tmpPoint.subtract(this.position);
                steering.addXY(tmpPoint);
                tmpPoint.copyXY(MatchScreen.ball.velocity);
                tmpPoint.scaleXY(512);
                steering.addXY(tmpPoint);
                return false;
            }
        } 
        
        else 
        {
            tmpPoint.copyXY(MatchScreen.ball.position);
            tmpPoint.subtract(this.position);
            steering.addXY(tmpPoint);
            tmpPoint.copyXY(MatchScreen.ball.velocity);
            tmpPoint.scaleXY(512);
            steering.addXY(tmpPoint);
            return false;
        }
    }

    /**
     * Field-player decision. Keepers go to keeperMove, a side in possession to decideMove, and
     * players waiting on someone else's restart do nothing. Otherwise it may tackle on a decision
     * step, head a high opponent ball, or steer toward the ball with a lead of its velocity. It
     * returns true only when it chased or jumped.
     */
    private boolean fieldMove() 
    {
        if (this.role == 8) 
        {
            return this.keeperMove();
        }
        else if (MatchScreen.ballOwner != null && this.team == MatchScreen.ballOwner.team) 
        {
            boolean decided = this.decideMove();
            if (this.pressure > this.threshold) 
            {
                this.pressure = 0;
            }

            return decided;
        }
        else if (MatchScreen.subState == 3 && this != MatchScreen.kickoffPlayer) 
        {
            return false;
        }

        if (MatchScreen.cycleCounter == 0 && MatchScreen.ballOwner != null) 
        {
            // Tackle chance per decision step: 5% for roles 1 and 2, 10% for role 4, none for
            // others, and only inside squared distance 102400.
            int chance = 0;
            switch(this.role) 
            {
                case 1:
                    chance = 5;
                    break;
                case 2:
                    chance = 5;
                    break;
                case 4:
                    chance = 10;
            }

            if (App.randomBelow(100) < chance && this.position.distanceSquared(MatchScreen.ball.position) < 102400) 
            {
                int diff = this.position.distanceSquared(MatchScreen.ballOwner.position) - this.position.distanceSquared(MatchScreen.ball.position);
                System.out.println(new StringBuffer().append("diff_dist=").append(diff).toString());
                this.chaseBall();
                return true;
            }
        } 
        
        tmpPoint.copyXY(MatchScreen.ball.position);
        // Pressure above half the threshold blurs the aim point by up to ±1280 on each axis.
        if (this.pressure > this.threshold >> 1) 
        {
            tmpPoint.x += App.randomRange(-1280, 1280);
            tmpPoint.y += App.randomRange(-1280, 1280);
        }

        // Role 4 stands off the holder by (zoneDepth - 10) << 8 in y, with the sign set by
        // mirrorY.
        if (this.role == 4 && MatchScreen.ballOwner != null) 
        {
            tmpPoint.y -= this.mirrorY(this.zoneDepth - 10 << 8);
        }

        tmpPoint.subtract(this.position);
        steering.addXY(tmpPoint);
        // Header chance: inside a 5120 box, with the opponent last to touch, the ball above 5120
        // and a stat roll over 20.
        if (Math.abs(this.position.x - MatchScreen.ball.position.x) < 5120 && Math.abs(this.position.y - MatchScreen.ball.position.y) < 5120 && this.team != MatchScreen.lastTouch.team && MatchScreen.ball.position.z > 5120 && this.rollStat() > 20) 
        {
            this.header(0);
            return true;
        } else {
            // Fast balls, with squared velocity over 4096, get an extra lead of twice their
            // velocity.
            if (MatchScreen.ball.velocity.lengthSquared() > 4096) 
            {
                tmpPoint.copyXY(MatchScreen.ball.velocity);
                tmpPoint.scaleXY(512);
                steering.addXY(tmpPoint);
            }

            return false;
        }
    }

    /**
     * In phase 2, on the ground and with row bit 4 set, it stops and faces the ball through kick
     * with speed 0 and freezeAngle true; the taker just idles. force sets phase 2 first. It
     * returns true only when it acted.
     */
    private boolean returnHome(boolean force) 
    {
        if (force) 
        {
            this.phase = 2;
        }

        switch(this.phase) 
        {
            case 2:
                if ((this.stepFlags & 4) != 0 && this.position.z == 0) 
                {
                    this.velocity.set(0, 0);
                    if (this != MatchScreen.kickoffPlayer) 
                    {
                        tmpPoint.copyXY(MatchScreen.ball.position);
                        tmpPoint.subtract(this.position);
                        tmpPoint.setLength(256);
                        this.kick(directionAngle(tmpPoint), 0, 1, true);
                    } 
                    
                    else 
                    {
                        this.setAction(1);
                    }

                    return true;
                }
        }

        return false;
    }

    /**
     * AI step for teams up to 3 when the current row allows decisions. From period 5 in open play
     * only keepers act. Manual control pauses the controlled player outside subState 2 and freezes
     * everyone in subState 1. It works out whether this player chases, whether it may replan this
     * step and how fast, then builds steering and commits it to homePoint and velocity. Arrival
     * sets phase 2, and in subState 2 the taker is snapped to its spot and faces its aim.
     */
    public final void updateAi() 
    {
        if (this.team > 3) 
        {
        } else if ((this.stepFlags & 4) == 0) {
        } else if (MatchScreen.state == 1 && MatchScreen.period >= 5 && this.role != 8) {
        } else {
            if (this.startX == Integer.MAX_VALUE) 
            {
                this.startX = this.position.x;
                this.startY = this.position.y;
            }

            if (!MatchScreen.autoPlay) 
            {
                if (MatchScreen.subState == 1) 
                {
                    this.returnHome(true);
                    return;
                }

                if (this == MatchScreen.controlledPlayer && MatchScreen.subState != 2) 
                {
                    return;
                }
            }

            // Team 1 uses controlledPlayer as its reference for steer, and other sides use
            // activeOpponent.
            Player reference = this.team == 1 ? MatchScreen.controlledPlayer : MatchScreen.activeOpponent;
            
            // Post-decrement: the jitter is rolled again on the call where the timer was 0.
            if (this.jitterTimer-- == 0) 
            {
                this.randomizeJitter();
            }

            // Pinned players always move: the active opponent, and controlledPlayer under
            // autoPlay.
            int pinned = this != MatchScreen.activeOpponent && (!MatchScreen.autoPlay || this != MatchScreen.controlledPlayer) ? 0 : 1;
            int sameTeamBall = MatchScreen.ballOwner != null && this.team == MatchScreen.ballOwner.team ? 1 : 0;
            
            boolean chase;
            
            int max = Math.max(Math.abs(MatchScreen.ball.position.x - this.position.x), Math.abs(MatchScreen.ball.position.y - this.position.y));
            // A player chases when pinned, when it is the pass receiver, or when the ball is free
            // or the other side's and within 8192 on both axes. Keepers chase only while the ball
            // is in their own area.
            if ((chase = pinned != 0 || this == MatchScreen.passReceiver || sameTeamBall == 0 && max < 8192) && this.role == 8 && !MatchScreen.ball.inOwnArea(this.team)) 
            {
                chase = false;
            }

            // In open play, outfielders that are not pinned and not in phase 2 replan only on
            // steps where cycleCounter is 0. Players with flag 64, and everyone in subState 2
            // before waitingForKick, never move.
            int mayMove = MatchScreen.cycleCounter != 0 && MatchScreen.state == 1 && pinned == 0 && this.role != 8 && this.phase != 2 ? 0 : 1;
            
            if (MatchScreen.subState == 2 && !MatchScreen.waitingForKick) 
            {
                mayMove = 0;
            }

            if ((this.flags & 64) != 0) 
            {
                mayMove = 0;
            }

            // Set-piece positioning in subState 2 runs at double speed.
            int speed = MatchScreen.subState != 2 ? this.runSpeed : this.runSpeed << 1;
            if (this.position.z == 0) 
            {
                if (mayMove != 0) 
                {
                    steering.set(0, 0);
                    if (MatchScreen.state == 1 && chase || MatchScreen.subState == 3 && this == MatchScreen.kickoffPlayer) 
                    {
                        // true means fieldMove already kicked, jumped or chased, so the move below
                        // is skipped.
                        if (this.fieldMove()) 
                        {
                            return;
                        }
                    } 
                    
                    else 
                    {
                        this.steer(reference);
                    }

                    // offTarget is set when the new target is more than 8192 from homePoint on
                    // either axis. nextX and nextY are taken before separation.
                    int offTarget = Math.abs(this.position.x + steering.x - this.homePoint.x) <= 8192 && Math.abs(this.position.y + steering.y - this.homePoint.y) <= 8192 ? 0 : 1;
                    int nextX = this.position.x + steering.x;
                    int nextY = this.position.y + steering.y;

                    if (MatchScreen.state == 1) 
                    {
                        this.separate(chase);
                    }

                    // steering becomes an absolute target point.
                    steering.addXY(this.position);
                    // Open play keeps the old plan unless chasing, a keeper, off target or on a
                    // decision step.
                    if (MatchScreen.state != 1 || chase || this.role == 8 || offTarget != 0 || MatchScreen.cycleCounter == 0) 
                    {
                        this.homePoint.copyXY(steering);
                        tmpPoint.copyXY(this.homePoint);
                        tmpPoint.subtract(this.position);
                        // Far targets start a run (11) at speed, with 230/256 for the holder, and
                        // homePoint keeps the unseparated target. Targets within runSpeed are
                        // stepped to directly by using the offset as velocity.
                        if (tmpPoint.length() >= this.runSpeed) 
                        {
                            tmpPoint.setLength(256);
                            if (this == MatchScreen.ballOwner) 
                            {
                                speed = speed * 230 >> 8;
                            }

                            this.runTowards(tmpPoint, speed, 11, true);
                            this.homePoint.set(nextX, nextY);
                            this.phase = 4;
                        } 
                        
                        else 
                        {
                            this.velocity.copyXY(tmpPoint);
                        }
                    }
                } 
                
                else if (this.velocity.x == 0 && this.velocity.y == 0) 
                {
                    // When not replanning, a stopped player away from homePoint resumes the run; a
                    // moving one keeps the run animation.
                    if (this.homePoint.x != this.position.x || this.homePoint.y != this.position.y) 
                    {
                        tmpPoint.copyXY(this.homePoint);
                        tmpPoint.subtract(this.position);
                        tmpPoint.setLength(256);
                        this.runTowards(tmpPoint, speed, 11, true);
                        this.phase = 4;
                    }
                } 
                
                else
                {
                    this.setAction(11);
                }

                int absX = Math.abs(this.position.x - this.homePoint.x);
                int absY = Math.abs(this.position.y - this.homePoint.y);
                // Arrival: within speed on both axes with row bit 4 set.
                if ((absX == 0 || absX < speed) && (absY == 0 || absY < speed) && (this.stepFlags & 4) != 0) 
                {
                    this.phase = 2;
                    if (MatchScreen.subState == 2) 
                    {
                        this.position.set(this.homePoint);
                        if (this == MatchScreen.kickoffPlayer) 
                        {
                            // The aimAngles index uses the directionAngle bits: 1 and 2 for the
                            // side of x, 4 and 8 for the side of y. Kickoff, states 4, 6 and 8 use
                            // fixed ends adjusted by mirrorFlags, and state 3 only uses the x
                            // side.
                            short aimIndex;
                            switch(MatchScreen.state) 
                            {
                                case 2:
                                    aimIndex = mirrorFlags(this.team == 1 ? (short) 4 : (short) 8);
                                    break;
                                case 4:
                                case 6:
                                    aimIndex = mirrorFlags(this.team == 1 ? (short) 8 : (short) 4);
                                    break;
                                case 8:
                                    aimIndex = mirrorFlags(this.team == 1 ? (short) 8 : (short) 4);
                                    break;
                                default:
                                    aimIndex = (short)(0 | (this.position.x < 0 ? 1 : 2));
                                    if (MatchScreen.state != 3) 
                                    {
                                        aimIndex |= this.position.y < 0 ? 4 : 8;
                                    }
                            }

                            // Speed 0 with the current action only turns the taker toward its aim.
                            this.kick(MatchScreen.aimAngles[aimIndex], 0, this.action, true);
                        }
                    }
                }

                // Stops and faces the ball if arrival has just set phase 2.
                this.returnHome(false);
            }
        }
    }

}
