/*
 * Runs one hostile unit as a numbered state machine stored in targetIndex. restore loads the
 * unit's per-type stats from one row of the owner's stat table and enters its first state.
 * onAction then runs every frame: updateCommon handles timers, target choice and facing, and a
 * switch hands the current state to its handler. setState picks each state's animation and calls
 * tryAttack on entering state 5 or 10. Walking always heads for returnX/returnZ, which waypoint
 * selection, grid path search, sidestep, steerAway and startEngage set before they enter a walking
 * state that steer carries out, while onCollide takes hits and renders pick one of three drawing
 * routines.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Transform;

/**
 * Ground and flying enemy unit with patrol, chase, and attack behaviors.
 */
public class Enemy2 extends Entity2 {
    /**
     * Set on entering state 10 and cleared by every other setState call and after 100 ms in state
     * 10. While it is set, drawBody and drawFlying render one extra mesh with the body transform.
     */
    public boolean showBadge;
    /**
     * Bit set loaded from stat column 0. The code reads bit 1 (splash damage), bit 2 (fixed aim
     * point and the sweep states 12 and 13), bits 4 and 8 (attack sound), bit 16 (engage), bit 32,
     * bit 64 (retreat), bit 128 (jumping and sidestepping) and bit 256. restore adds bit 256, and
     * onAction keeps updating a unit that has it even when it is inactive.
     */
    private short flags;
    /**
     * This field and every short through helperType come from consecutive columns of the stat row
     * in restore. attackRange is a distance in whole units, shifted left by 16 before distance
     * checks, and it also sets the damage falloff for splash attacks.
     */
    private short attackRange;
    private short sightRange;
    /**
     * Used both as the distance the player must keep from a spawner for a helper to appear and as
     * the hit chance in percent in tryAttack.
     */
    private short alertRange;
    private short hitPower;
    private short minDelay;
    private short maxDelay;
    private short retreatLimit;
    /**
     * Despite the name, state 15 lasts at least this many milliseconds.
     */
    private short patrolTimeMin;
    /**
     * Compared with health in state 15. A unit below this value goes on to the search state 16.
     */
    private short patrolTimeMax;
    private short searchRangeMin;
    private short searchRangeMax;
    private short engageChance;
    private short pauseTime;
    private short pauseSpread;
    private short reactDelay;
    private short reactSpread;
    private short sweepDelay;
    private short sweepSpread;
    private short rechargeDelay;
    private short rechargeSpread;
    private short chaseSpeed;
    private short firstAimTime;
    private short nextAimTime;
    private short knockbackResist;
    private short shotsBeforePause;
    private short burstLength;
    private short dropKind;
    private short helperType;
    /**
     * Delay before the next attack, re-rolled by tryAttack from minDelay and maxDelay. Attacks
     * start only while it is at or below 0. In state 23 it is the interval between helper spawns
     * instead.
     */
    private short stunTimer;
    private short searchTimer;
    private short pauseTimer;
    /**
     * Delay set by onEvent before the unit reacts. 0 means idle, a positive value is counting
     * down, and a negative value means it has expired and chaseStep should call stopChase.
     */
    private short cooldownTimer;
    private short sweepTimer;
    /**
     * Attacks since the last pause in state 11. When it reaches shotsBeforePause, state 10 moves
     * to state 11, which resets it.
     */
    private short chaseCounter;
    /**
     * Attacks in the current burst. It selects firstAimTime or nextAimTime, and setState clears it
     * in states 0 and 11.
     */
    private short burstShots;
    private short missCount;
    /**
     * Number of steerAway moves still to make. chaseStep spends one per call when allowAlert is
     * set.
     */
    private short retreatDir;
    /**
     * Direction mask of the last steerAway move, or -1. It stops the next move from directly
     * reversing the previous one.
     */
    private short lastTurnDir;
    /**
     * Index of the current waypoint on the path in tileX, or -1. waypointStep is +1 or -1 and sets
     * the direction of travel along that path.
     */
    private short waypointIndex;
    private short waypointStep;
    /**
     * Damage taken since the last hit reaction. onCollide reacts only once it reaches
     * retreatLimit, unless other conditions force a reaction.
     */
    private short damageAccum;
    /**
     * Length of state 11 in milliseconds, set by setState when state 11 is entered.
     */
    private short waitLimit;
    /**
     * Counts up to 300 ms while a chase condition holds without a break. The timer is cleared
     * whenever the condition fails, and at 300 the unit acts.
     */
    private short noticeTimer;
    /**
     * Index of the current cell in pathXZ, counted in cells, or -1 when no grid path is being
     * followed.
     */
    private short pathIndex;
    /**
     * The two booleans flip each time their animation is chosen in setState, so successive hit
     * reactions alternate between animations 3 and 4.
     */
    private boolean facingLeft;
    private boolean facingRight;
    /**
     * True when the last hit had kind 6. It selects death animation 23 and stops knockback.
     */
    private boolean jumpFlag;
    public short animSeq;
    /**
     * Set by setState for the walking states 2 to 6 and cleared for all others. updateCommon
     * copies it into hasTargetAhead.
     */
    private boolean alarmed;
    /**
     * When true, updateAnimation plays animation 8 instead of walk animation 0.
     */
    private boolean hasTargetAhead;
    private boolean canTurn;
    /**
     * True when the current target, which need not be the player, is within sightRange and
     * canReach allows it.
     */
    private boolean canSeePlayer;
    private boolean inReach;
    /**
     * Set on entering state 4. When the walk ends, updateWait, state 15 or the landing from state
     * 6 turn it into an attack or an engage.
     */
    private boolean pendingAttack;
    /**
     * Result of the last knockback trace. A set value selects death animation 6.
     */
    private boolean pathBlocked;
    /**
     * Aim point in world coordinates, used by tryAttack for the hit check, impact effects and the
     * tracer end, and by updateAimSweep for the camera.
     */
    private int targetX;
    private int targetZ;
    /**
     * Time already spent in sweep state 12. attackOrChase copies it back into stateTime, so an
     * interrupted sweep resumes where it stopped.
     */
    private int sweepAngle;
    /**
     * Destination for steer in every walking state except 6, which heads for homeDestX/homeDestZ
     * instead, the landing point of a jump.
     */
    private int returnX;
    private int returnZ;
    private int homeDestX;
    private int homeDestZ;
    public Animation bodyAnim;
    public Animation headAnim;
    /**
     * Extra yaw of the upper part relative to angle. turnTarget is the yaw used for the head mesh
     * in drawBody.
     */
    public int turnAngle;
    public int turnTarget;
    public Entity2 target;
    /**
     * Indexed by the player's heading from 0 to 7. pathfind uses them for types 55 and 56 to
     * rotate that heading before choosing offsets.
     */
    private static final short[] turnLeftTable = {7, 0, 1, 2, 5, 6, 7, 0};
    private static final short[] turnRightTable = {1, 2, 3, 4, 3, 4, 5, 6};
    /**
     * Cell offsets read as x,z pairs. The even table holds 13 pairs and the odd one 14, which
     * matches stepCount in pathfind.
     */
    private static final short[] offsetsEven = {2, 0, 2, -1, 2, 1, 1, -2, 1, 2, 0, -2, 0, 2, 1, -1, 1, 1, 1, 0, 0, -1,
            0, 1, -1, 0};
    private static final short[] offsetsOdd = {2, 2, 2, 1, 1, 2, 2, 0, 0, 2, 2, -1, -1, 2, 1, 1, 1, 0, 0, 1, 1, 0, 0,
            1, 0, -1, -1, 0};
    /**
     * Set when a takedown from state 17 kills the unit. setState(18) then calls dropItem.
     */
    private boolean takenDown;
    /**
     * Makes sure a dead unit in state 19 calls level.deactivate only once.
     */
    private boolean disposed;
    /**
     * Set by turnToTarget when the heading is within 196608 of the target angle. A hit in
     * tryAttack needs it.
     */
    private boolean aligned;
    /**
     * Grid path as cell x,z pairs, so pathLength counts ints and the path holds pathLength / 2
     * cells. isCellTaken on other units reads the last pair.
     */
    private int[] pathXZ;
    private int pathLength;
    /**
     * Set when the unit walks toward the player's position. steer then stops it once it is close
     * to the player.
     */
    private boolean repath;
    private boolean pathFound;
    private boolean pathToTarget;
    /**
     * Snapshot of the player's heading and position at the last path search. alertTick and
     * pathfind use it to tell whether the player has moved.
     */
    private int lastTargetType;
    private int lastTargetX;
    private int lastTargetZ;
    /**
     * Time spent active since the last planned reposition. When it reaches rechargeLimit,
     * chaseStep schedules retreatDir moves.
     */
    private int rechargeTimer;
    private int rechargeLimit;
    private int idleTimer;

    /**
     * Maps an entity type to its row in the stat table.
     *
     * @param type entity type identifier
     * @return stat table row, or 0 for unrecognized types
     */
    private static int statRow(int type) {
        // Each row holds 30 shorts, so the result is multiplied by 30 in restore. For example,
        // types 41 and 47 both read row 15, that is indices 450 to 479, and share every stat. Any
        // type not listed falls back to row 0.
        switch(type) {
            case 28:
            case 29:
            case 30:
                return 9;
            case 32:
                return 1;
            case 33:
                return 2;
            case 34:
                return 3;
            case 35:
                return 4;
            case 36:
                return 5;
            case 37:
                return 6;
            case 38:
                return 7;
            case 39:
                return 10;
            case 41:
            case 47:
                return 15;
            case 42:
            case 48:
                return 16;
            case 43:
            case 49:
                return 17;
            case 44:
            case 50:
                return 18;
            case 45:
            case 51:
                return 19;
            case 46:
            case 52:
                return 21;
            case 53:
                return 11;
            case 54:
                return 12;
            case 55:
            case 56:
                return 13;
            default:
                return 0;
        }
    }

    public Enemy2(GameConfig level, int posX, int posY, int posZ, int angle, int triggerCell, int patrolPath) {
        super(level, posX, posY, posZ, angle, triggerCell, patrolPath);
    }

    /**
     * Resets all state and reloads the stats for this entity type.
     */
    public void restore() {
        // The base reset runs first, and this class's fields are overwritten after it.
        super.restore();
        GameConfig level;
        SpriteTableLoader loader = (level = super.level).spriteTable;
        // Flying kinds use sprite 8 for both animations. drawFlying and the non-walking branch of
        // updateAnimation use only bodyAnim.
        if (isBlocked()) {
            this.bodyAnim = loader.getSprite(8);
            this.headAnim = loader.getSprite(8);
        } else {
            this.bodyAnim = loader.getSprite(0);
            this.headAnim = loader.getSprite(1);
        }
        super.modelId = 0;
        // -1 never matches a real state, so the final setState call is never skipped by its
        // same-state check.
        super.targetIndex = -1;
        stateTime = 0;
        this.turnAngle = 0;
        this.turnTarget = 0;
        // The stat row follows the current collision template, and respawn swaps that template
        // before calling restore.
        int type = this.collision.value;
        // Spawners start dormant in state 22. Type 33 is moved to state 8 further down.
        int initialState = isSpawner() ? 22 : 0;
        this.canTurn = true;
        this.stunTimer = 0;
        this.searchTimer = 0;
        this.pauseTimer = 0;
        this.cooldownTimer = 0;
        this.damageAccum = 0;
        this.inReach = false;
        this.canSeePlayer = false;
        this.alarmed = false;
        this.hasTargetAhead = false;
        this.pendingAttack = false;
        this.retreatDir = 0;
        this.lastTurnDir = -1;
        this.pathBlocked = false;
        this.target = null;
        // -65536 (-1.0) marks "no aim point yet". A real aim point is written by trackTarget
        // or turnToTarget before use.
        this.targetX = -65536;
        this.targetZ = -65536;
        this.waypointIndex = -1;
        this.waypointStep = 1;
        this.burstShots = 0;
        this.missCount = 0;
        this.chaseCounter = 0;
        this.idleTimer = 0;
        this.noticeTimer = 0;
        this.rechargeTimer = 0;
        this.pathIndex = -1;
        this.pathLength = 0;
        this.repath = false;
        this.pathFound = false;
        this.pathToTarget = false;
        this.lastTargetType = -1;
        this.lastTargetX = -1;
        this.lastTargetZ = -1;
        this.takenDown = false;
        this.disposed = false;
        this.aligned = true;
        short[] statTable = ((Widget) super.level).owner.statTable;
        // The 30 reads below use the whole row in this fixed order: flags at column 0, speed at 1
        // and so on up to helperType at 29. For example, type 33 maps to row 2 and starts at index
        // 60.
        int index = statRow(type) * 30;
        this.flags = statTable[index++];
        super.speed = statTable[index++];
        // Health starts equal to the second stat column, the same value as speed.
        super.health = super.speed;
        this.attackRange = statTable[index++];
        this.sightRange = statTable[index++];
        this.alertRange = statTable[index++];
        this.hitPower = statTable[index++];
        this.minDelay = statTable[index++];
        this.maxDelay = statTable[index++];
        this.retreatLimit = statTable[index++];
        this.patrolTimeMin = statTable[index++];
        this.patrolTimeMax = statTable[index++];
        this.searchRangeMin = statTable[index++];
        this.searchRangeMax = statTable[index++];
        this.engageChance = statTable[index++];
        this.pauseTime = statTable[index++];
        this.pauseSpread = statTable[index++];
        this.reactDelay = statTable[index++];
        this.reactSpread = statTable[index++];
        this.sweepDelay = statTable[index++];
        this.sweepSpread = statTable[index++];
        this.rechargeDelay = statTable[index++];
        this.rechargeSpread = statTable[index++];
        this.chaseSpeed = statTable[index++];
        this.firstAimTime = statTable[index++];
        this.nextAimTime = statTable[index++];
        this.knockbackResist = statTable[index++];
        this.shotsBeforePause = statTable[index++];
        this.burstLength = statTable[index++];
        this.dropKind = statTable[index++];
        this.helperType = statTable[index];
        // Both timers start from values computed by jitter from a delay and a spread, not from a
        // fixed value.
        this.sweepTimer = (short) jitter(this.sweepDelay, this.sweepSpread);
        this.rechargeLimit = (short) jitter(this.rechargeDelay, this.rechargeSpread);
        this.sweepAngle = 0;
        // Each toggle starts at random, so the first of two alternating animations varies from
        // unit to unit.
        this.facingLeft = ((Widget) super.level).owner.randomInRange(0, 1) == 0;
        this.facingRight = ((Widget) super.level).owner.randomInRange(0, 1) == 0;
        this.jumpFlag = false;
        this.animSeq = 14;
        this.waitLimit = 0;
        // State 8 waits until the player is within 1638400 and then moves to state 0.
        if (type == 33) {
            initialState = 8;
        }
        updateAnimation();
        // All four destination fields start at the spawn point, so steer has a valid target before
        // anything else sets one.
        this.returnX = super.x;
        this.returnZ = super.z;
        this.homeDestX = this.returnX;
        this.homeDestZ = this.returnZ;
        if (isTurret()) {
            setTile(-1212416, -393216, 2162688, 786432);
        } else {
            setTile(0, 0, 0, 0);
        }
        // These kinds, and any unit with flag 2, get bit 256, which keeps onAction running while
        // the unit is inactive.
        if (isSpawner() || isTurret() || isBlocked() || isArmed() || isPatrolling() || (this.flags & 2) != 0) {
            this.flags |= 256;
        }
        // This runs last, so the first state's animation and the values it sets use the freshly
        // loaded stats.
        setState(initialState);
    }

    /**
     * Releases references held by this entity.
     */
    public void clearCache() {
        super.clearCache();
        this.target = null;
        this.bodyAnim = null;
        this.headAnim = null;
    }

    /**
     * Runs onAction only while the entity is in state 21.
     *
     * @param dt elapsed time in milliseconds
     */
    public final void updateSpin(int dt) {
        // State 21 is the exit from state 20 for armed kinds. It lasts until its body animation
        // ends.
        if (super.targetIndex == 21) {
            onAction(dt);
        }
    }

    /**
     * Common per-frame work: timers, target selection, visibility and
     * facing, then advances the body and head animations.
     *
     * @param dt elapsed time in milliseconds
     */
    private void updateCommon(int dt) {
        int prevState = super.targetIndex;
        Entity2 tgt = getTarget();
        // A blocker at the unit's own position sends it straight to the dying state 18 and skips
        // the rest of this frame. States 18 and 19 are excluded, so it does not restart.
        if (prevState != 18 && prevState != 19 && super.level.findBlocker(super.x, super.z, this) != -1) {
            setState(18);
            return;
        }
        // The attack delay counts down only in state 0 or for turrets. Spawners never get here and
        // count it down in updateSpawner.
        if (this.stunTimer > 0 && (prevState == 0 || isTurret())) {
            this.stunTimer -= dt;
        }
        if (this.pauseTimer > 0) {
            this.pauseTimer -= dt;
        }
        // A countdown that lands exactly on 0 is forced to -1. Without this, 0 would read as "no
        // delay set", and chaseStep would never see the expiry.
        if (this.cooldownTimer > 0) {
            this.cooldownTimer -= dt;
            if (this.cooldownTimer == 0) {
                this.cooldownTimer = -1;
            }
        }
        // The target is chosen again at most every 500 ms. During the aim states 9 and 12 it is
        // not changed, so the aim stays on one target.
        if (this.idleTimer <= 500) {
            this.idleTimer += dt;
        }
        if (this.idleTimer > 500 && prevState != 9 && prevState != 12) {
            this.idleTimer = 0;
            boolean hadTarget = tgt != null;
            findNearestTarget();
            tgt = getTarget();
            // In state 2 the walk animation depends on hasTargetAhead, so gaining or losing a
            // target restarts it.
            if (hadTarget != (tgt != null) && prevState == 2) {
                updateAnimation();
            }
        }
        if (tgt == null) {
            this.canSeePlayer = false;
            this.inReach = false;
            this.hasTargetAhead = this.alarmed;
        } else {
            // The unit must be alive (not in state 18 or 19), within sightRange whole units and
            // able to reach the target. Flying and turret kinds also need the target inside the
            // area isBehindTarget accepts before it counts as in reach.
            this.canSeePlayer = !isRemovable() && !isRemoved() && isNear(tgt, this.sightRange << 16) && canReach(tgt);
            if (this.canSeePlayer && (!isBlocked() && !isTurret() || isBehindTarget(tgt.x, tgt.z))) {
                this.inReach = isNear(tgt, this.attackRange << 16);
            } else {
                this.inReach = false;
            }
            this.hasTargetAhead = this.alarmed && (this.pathFound || isArmed());
        }
        Walkable player = super.level.player;
        // tryAttack treats a player with onGround set as blocked. Clearing the flag here, for a
        // player in reach who cannot move to this spot, lets the attacks through.
        if (tgt == player && this.inReach && player.onGround && !player.canMoveTo(super.x, super.z)) {
            player.onGround = false;
        }
        // Turrets rotate only their upper part. State 6 faces the jump landing. Non-walking states
        // face a visible target when canTurn allows it. Walking states face their destination, and
        // states 3 to 5 also turn the upper part toward a visible target.
        if (isTurret()) {
            if (this.inReach) {
                turnToward(tgt);
            } else {
                this.turnAngle = 0;
            }
        } else if (prevState == 6) {
            facePoint(this.homeDestX, this.homeDestZ);
        } else if (prevState != 2 && prevState != 3 && prevState != 4 && prevState != 5) {
            if (this.canTurn && this.canSeePlayer && !isBlocked()) {
                faceEntity(tgt);
            }
        } else if (this.canSeePlayer && prevState != 2) {
            facePoint(this.returnX, this.returnZ);
            turnToward(tgt);
        } else {
            facePoint(this.returnX, this.returnZ);
        }
        this.bodyAnim.advance(dt);
        this.headAnim.advance(dt);
    }

    /**
     * State 0: picks the nearest waypoint, patrols, attacks when in reach
     * or starts a look-around.
     *
     * @param dt elapsed time in milliseconds
     */
    private void updateWait(int dt) {
        CollisionMap grid = super.level.collisionMap;
        Entity2 tgt = getTarget();
        // This block runs for a pending attack, or for an attached unit that is already on a
        // waypoint.
        if (this.pendingAttack || isAttached() && this.waypointIndex != -1) {
            // The attack is resolved here when the unit is neither patrolling nor attached, or
            // when its target is not a walker, or is a walker that cannot move to this spot while
            // the level is not alert. Otherwise the unit rejoins its path below.
            if (!isPatrolling() && !isAttached() || tgt != null && (!(tgt instanceof Walkable) || !tgt.canMoveTo(super.x, super.z) && !super.level.isAlert())) {
                if (this.pendingAttack) {
                    if (this.inReach) {
                        attackOrChase();
                    } else {
                        steerAway();
                    }
                    this.pendingAttack = false;
                    return;
                }
            } else {
                // Chooses the nearest waypoint by Manhattan distance, skipping any within 196608
                // (3 units). For example, with waypoints 2 and 10 units away, index of the 10-unit
                // one wins, so the unit never picks the point it stands on.
                int count = grid.pathPointCount(super.tileX);
                int bestDist = -1;
                int best = -1;
                for (int k = 0; k < count; k++) {
                    grid.resolveAnchor(Entity2.scratch, super.tileX, k);
                    int dx = super.x - Entity2.scratch[0];
                    int dz = super.z - Entity2.scratch[2];
                    int dist = Math.abs(dx) + Math.abs(dz);
                    if ((bestDist == -1 || dist < bestDist) && dist > 196608) {
                        bestDist = dist;
                        best = k;
                    }
                }
                if (best != -1) {
                    selectWaypoint(best);
                    setState(3);
                    this.pendingAttack = false;
                    return;
                }
            }
        }
        // A true result means chaseStep already changed the state, so nothing else may run this
        // frame.
        if (chaseStep(dt, true)) {
            return;
        }
        // Patrols go back and forth: the step becomes +1 at index 0 and -1 at the last index, so
        // four points give 0,1,2,3,2,1,0. No patrol step starts while a target is within 2293760.
        if (isPatrolling() && this.pauseTimer <= 0 && (tgt == null || !isNear(tgt, 2293760))) {
            if (this.waypointIndex == 0) {
                this.waypointStep = 1;
            } else if (this.waypointIndex == grid.pathPointCount(super.tileX) - 1) {
                this.waypointStep = -1;
            }
            selectWaypoint(this.waypointIndex + this.waypointStep);
            setState(2);
            return;
        }
        // Attacks only when in reach and the attack delay has run out.
        if (this.inReach && this.stunTimer <= 0) {
            attackOrChase();
            return;
        }
        // Ground units that cannot see their target count sweepTimer down and then play the
        // look-around state 7 with a fresh random delay. The exact-zero case becomes -1 so that
        // the "< 0" test fires.
        if (!isBlocked() && !isTurret()) {
            if (this.sweepTimer > 0) {
                this.sweepTimer -= (short) dt;
                if (this.sweepTimer == 0) {
                    this.sweepTimer = -1;
                }
            }
            if (!this.canSeePlayer && this.sweepTimer < 0) {
                this.sweepTimer = (short) jitter(this.sweepDelay, this.sweepSpread);
                setState(7);
            }
        }
    }

    /**
     * State 9: keeps facing the target until the aim time runs out.
     *
     * @param dt elapsed time in milliseconds
     */
    private void updateAim(int dt) {
        Entity2 tgt = getTarget();
        // The first attack of a burst aims for firstAimTime, and later ones for nextAimTime.
        // burstShots is incremented by tryAttack and reset in state 0.
        short limit = this.burstShots == 0 ? this.firstAimTime : this.nextAimTime;
        if (stateTime > limit) {
            if (tgt != null) {
                setState(10);
                return;
            }
            setState(0);
            return;
        }
        if (tgt != null) {
            // Flying kinds turn gradually toward the target, while others face it at once.
            if (isBlocked()) {
                turnToTarget(dt);
                return;
            }
            trackTarget();
            return;
        }
        setState(0);
    }

    /**
     * States 12 and 13: moves the camera view toward the aim point over
     * the course of the attack.
     *
     * @param dt elapsed time in milliseconds
     */
    private void updateAimSweep(int dt) {
        short limit;
        // The last quarter of the aim time is the final phase. For example, an aim time of 1000
        // gives threshold 750 and half 500.
        int threshold = (limit = this.burstShots == 0 ? this.firstAimTime : this.nextAimTime) * 3 / 4;
        int savedAngle = this.sweepAngle;
        int half = limit >> 1;
        int state = super.targetIndex;
        int elapsed = stateTime;
        if (state == 12) {
            this.sweepAngle = elapsed;
            Entity2 tgt;
            if ((tgt = getTarget()) == null) {
                this.sweepAngle = 0;
                setState(0);
                return;
            }
            // The sweep breaks off into the return state 13 when the target leaves reach, or after
            // half the aim time if the target can move to this spot. It also sets a new attack
            // delay.
            if (!this.inReach || savedAngle > half && tgt.canMoveTo(super.x, super.z)) {
                this.stunTimer = (short) jitter(this.minDelay, this.maxDelay);
                setState(13);
                return;
            }
            faceEntity(tgt);
            this.targetX = tgt.x;
            this.targetZ = tgt.z;
            if (elapsed > limit) {
                this.sweepAngle = 0;
                setState(10);
                return;
            }
        } else if (elapsed > 750) {
            this.sweepAngle = 0;
            setState(0);
            return;
        }
        int camDistance;
        int camPitch;
        // During the first three quarters, state 12 slides the aim point from the unit's position
        // toward the target as a fraction of elapsed over threshold. The camera distance grows
        // from 4 to 24, so a saved time of 375 out of a threshold of 750 gives 14, and the pitch
        // moves from 0 to its negative maximum. In the last quarter the distance falls back toward
        // 12 and the pitch takes the positive value.
        if (savedAngle < threshold) {
            if (state == 12) {
                int n = super.x;
                int p = super.z;
                int dx = this.targetX - n;
                int dz = this.targetZ - p;
                int ratio = FixedMath.fraction(0, threshold, elapsed);
                this.targetX = n + FixedMath.mul(dx, ratio);
                this.targetZ = p + FixedMath.mul(dz, ratio);
            }
            camDistance = 4 + 20 * savedAngle / threshold;
            camPitch = -(205887 * savedAngle / threshold);
        } else {
            camDistance = 24 - 12 * (savedAngle - threshold) / (limit - threshold);
            camPitch = 205887;
        }
        // State 13 negates the distance, eases it toward 35 and brings the pitch back to 0 over
        // 750 ms. For example, at elapsed 375 a distance of 24 becomes -(24 + 11 * 375 / 750) =
        // -29.
        if (state == 13) {
            camDistance = -(camDistance + (35 - camDistance) * elapsed / 750);
            camPitch -= camPitch * elapsed / 750;
        }
        super.level.setViewport(camDistance, camPitch, this.targetX, this.targetZ);
    }

    /**
     * State 23: periodically spawns helpers while the player stays away.
     *
     * @param dt elapsed time in milliseconds
     */
    private void updateSpawner(int dt) {
        Entity2 tgt = getTarget();
        Walkable player = super.level.player;
        // A spawner with no activation id goes back to dormant state 22 when the player leaves
        // attackRange, or when it is active and its type lacks flag 512.
        if (super.activationId == -1 && (!isNear(player, this.attackRange << 16) || active && !hasTypeFlag(512))) {
            setState(22);
            return;
        }
        // health doubles as a spawn budget here. -1 means unlimited, and reaching 0 ends the
        // spawner in state 19. A new helper appears only after the previous target is gone and the
        // player is outside alertRange.
        if ((super.health == -1 || super.health > 0) && (tgt == null || tgt.isRemoved()) && !isNear(super.level.player, this.alertRange << 16)) {
            // stunTimer is the interval between spawns here. It is re-rolled on each spawn and
            // otherwise counted down.
            if (this.stunTimer <= 0) {
                this.stunTimer = (short) jitter(this.minDelay, this.maxDelay);
                spawnHelper(this.helperType);
                if (super.health != -1) {
                    super.health--;
                }
                if (super.health == 0) {
                    setState(19);
                    return;
                }
            } else {
                this.stunTimer -= (short) dt;
            }
        }
    }

    /**
     * Per-frame update: runs the common logic and then the current state.
     *
     * @param dt elapsed time in milliseconds
     */
    public void onAction(int dt) {
        GameConfig level = super.level;
        // An inactive unit does nothing unless it has bit 256, is attached, or the level is shaded
        // or alert.
        if (!active && (this.flags & 256) == 0 && !isAttached() && !level.isShaded() && !level.isAlert()) {
            return;
        }
        // stateTime holds milliseconds spent in the current state. setState resets it to 0.
        stateTime += dt;
        Entity tgt = getTarget();
        Walkable player = level.player;
        // Spawners skip targeting, timers and facing, and their state handlers do all their own
        // work.
        if (!isSpawner()) {
            updateCommon(dt);
        }
        // A turret away from its return point keeps moving through steer whatever its state.
        if (isTurret() && !isRemovable() && !isRemoved() && (this.returnX != super.x || this.returnZ != super.z)) {
            steer(dt);
        }
        // A flying unit near the player, 1310720 away or less, that has no clear line to the
        // player turns into type 34 through respawn.
        if (isBlocked() && isNear(player, 1310720) && !isClearTo(player.x, player.z)) {
            respawn();
            return;
        }
        Animation bodyAnim = this.bodyAnim;
        int elapsed = stateTime;
        switch (super.targetIndex) {
            case 0:
                updateWait(dt);
                return;
            // State 1 only runs chase checks. It is never drawn and ignores hits.
            case 1:
                {
                    chaseStep(dt, true);
                    return;
                }
            // The walking states. Turrets skip steer here because they already moved above, and
            // they may attack from these states.
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                if (isTurret()) {
                    if (this.inReach && this.stunTimer <= 0) {
                        attackOrChase();
                        return;
                    }
                    return;
                }
                steer(dt);
                return;
            // The look-around ends when its animation stops, or after 800 ms if a target comes
            // into reach.
            case 7:
                if (chaseStep(dt, true)) {
                    return;
                }
                if (bodyAnim.isPlaying() && (!this.inReach || elapsed <= 800)) {
                    return;
                }
                setState(0);
                return;
            case 8:
                if (isNear(player, 1638400)) {
                    setState(0);
                    return;
                }
                return;
            case 9:
                updateAim(dt);
                return;
            // Attack state: the badge shows for 100 ms. Flying and turret kinds leave after 140
            // ms, and the others stay while the animation plays, though chaseStep can still move
            // them.
            case 10:
                if (elapsed > 100) {
                    this.showBadge = false;
                }
                if (isBlocked()) {
                    turnToTarget(dt);
                }
                if (bodyAnim.isPlaying() && (!isBlocked() && !isTurret() || elapsed <= 140)) {
                    if (chaseStep(dt, false)) {
                        return;
                    }
                    return;
                }
                // After shotsBeforePause shots in a row the entity pauses in state 11, and the chase
                // counters are reset there.
                if (this.chaseCounter >= this.shotsBeforePause) {
                    setState(11);
                    return;
                }
                // The burst goes on with another attack while burstShots is below burstLength and
                // the target is in reach.
                if (this.burstShots < this.burstLength && this.inReach) {
                    attackOrChase();
                    return;
                }
                if (chaseStep(dt, true)) {
                    return;
                }
                setState(0);
                return;
            // The pause lasts waitLimit ms. Before that, chaseStep may still move the unit but may
            // not start anything new.
            case 11:
                if (elapsed >= this.waitLimit) {
                    if (chaseStep(dt, true)) {
                        return;
                    }
                    setState(0);
                    return;
                }
                if (chaseStep(dt, false)) {
                    return;
                }
                return;
            case 12:
            case 13:
                updateAimSweep(dt);
                return;
            // The hit reaction falls through to the check after the switch. When the animation
            // ends, the unit dies in state 18 if health is gone, and otherwise recovers in state
            // 15.
            case 14:
                break;
            // Recovery lasts at least patrolTimeMin ms. After that, a pending attack becomes an
            // engage, low health leads to search state 16, and flag 32 sets a new attack delay
            // when the target can move to this spot.
            case 15:
                if (elapsed >= this.patrolTimeMin) {
                    if (this.pendingAttack && tgt != null && tgt instanceof Walkable) {
                        startEngage();
                        return;
                    }
                    if (super.health < this.patrolTimeMax) {
                        setState(16);
                        return;
                    }
                    if ((this.flags & 32) != 0) {
                        if (tgt != null && canMoveTo(tgt.x, tgt.z)) {
                            this.stunTimer = (short) jitter(this.minDelay, this.maxDelay);
                        }
                        setState(0);
                        return;
                    }
                    setState(0);
                    return;
                }
                return;
            // After searchTimer, the unit engages the player with engageChance percent if the
            // player is in reach. Both exits use break, so the check after the switch also runs
            // for this state.
            case 16:
                if (elapsed > this.searchTimer) {
                    if (this.inReach && ((Widget) level).owner.randomInRange(0, 99) < this.engageChance && tgt != null && tgt == player) {
                        startEngage();
                        break;
                    }
                    setState(0);
                }
                break;
            // Takedown: when the player stays frozen long enough the unit dies and drops its item.
            // Once the player is no longer frozen, stateTime is preset so state 16 resolves on the
            // next frame.
            case 17:
                if (player.isFrozenLong()) {
                    this.takenDown = true;
                    setState(18);
                    return;
                }
                if (!player.isFrozen()) {
                    setState(16);
                    stateTime = this.searchTimer;
                    return;
                }
                return;
            // Turrets become a static wreck after 500 ms, with modelId 1 selecting the wreck
            // meshes in drawGround. Other kinds wait for the death animation to end.
            case 18:
                if (isTurret()) {
                    if (elapsed > 500) {
                        setState(19);
                        level.deactivate(this);
                        level.addStatic(this);
                        super.modelId = 1;
                        return;
                    }
                    return;
                }
                if (!bodyAnim.isPlaying()) {
                    setState(19);
                    return;
                }
                return;
            // Dead non-turret units stay for 1024 ms, blinking in render, and are then deactivated
            // once.
            case 19:
                if (!isTurret() && elapsed > 1024 && !this.disposed) {
                    level.deactivate(this);
                    this.disposed = true;
                    return;
                }
                return;
            case 20:
                return;
            case 21:
                if (!bodyAnim.isPlaying()) {
                    setState(0);
                    return;
                }
                return;
            // A dormant spawner with no activation id wakes when the player comes within
            // attackRange.
            case 22:
                if (super.activationId == -1 && isNear(player, this.attackRange << 16)) {
                    setState(23);
                }
                return;
            case 23:
                updateSpawner(dt);
                return;
            default:
                return;
        }
        if (!bodyAnim.isPlaying()) {
            if (super.health <= 0) {
                setState(18);
                return;
            }
            setState(15);
            return;
        }
    }

    /**
     * Chooses between {@link #drawBody}, {@link #drawFlying} and
     * {@link #drawGround} depending on the entity kind.
     *
     * @param g3d Graphics3D to render into
     * @param mat material resource container
     */
    public void render(Graphics3D g3d, Material mat) {
        if (isSpawner()) {
            return;
        }
        int state = super.targetIndex;
        // Dead units blink: bit 256 of stateTime hides them, so they are hidden from 256 to 511
        // ms, shown from 512 to 767 ms, and so on.
        if (!isTurret() && state == 19 && (stateTime & 256) > 0) {
            return;
        }
        // State 1 is never drawn, and state 20 is drawn only for armed kinds.
        if (state == 1 || state == 20 && !isArmed()) {
            return;
        }
        if (isBlocked()) {
            drawFlying(g3d, mat);
        }
        else if (isTurret()) {
            drawGround(g3d, mat);
        }
        else {
            drawBody(g3d, mat);
        }
    }

    /**
     * Renders the head and body meshes, each with its own turn offset.
     *
     * @param g3d Graphics3D
     * @param mat material resource container
     */
    public final void drawBody(Graphics3D g3d, Material mat) {
        TypeNode collision = this.collision;
        // childIds[0] is the head mesh, driven by headAnim, and childIds[1] is the body mesh,
        // driven by bodyAnim.
        int[] parts = collision.childIds;
        Node node = mat.getNode(parts[0]);
        Node node1 = mat.getNode(parts[1]);
        ((Object3D) node).animate(this.headAnim.time);
        ((Object3D) node1).animate(this.bodyAnim.time);
        Transform xf;
        // The head uses turnTarget. The body reuses the same transform unless turnAngle differs,
        // and the shared scratch transform is only overwritten after the head has been rendered.
        if (this.turnTarget != 0) {
            (xf = Entity2.scratchTransform).set(Entity.getTransform(this));
            xf.postRotate(FixedMath.toFloat(this.turnTarget), 0.0F, 1.0F, 0.0F);
        } else {
            xf = Entity.getTransform(this);
        }
        g3d.render(node, xf);
        if (this.turnTarget != this.turnAngle) {
            if (this.turnAngle != 0) {
                (xf = Entity2.scratchTransform).set(Entity.getTransform(this));
                xf.postRotate(FixedMath.toFloat(this.turnAngle), 0.0F, 1.0F, 0.0F);
            } else {
                xf = Entity.getTransform(this);
            }
        }
        g3d.render(node1, xf);
        // The badge mesh follows the body transform.
        if (this.showBadge) {
            g3d.render(mat.getNode(41), xf);
        }
    }

    /**
     * Renders the single-mesh flying model.
     *
     * @param g3d Graphics3D
     * @param mat material resource container
     */
    private void drawFlying(Graphics3D g3d, Material mat) {
        TypeNode collision = this.collision;
        int[] parts = collision.childIds;
        Transform xf;
        (xf = Entity2.scratchTransform).set(Entity.getTransform(this));
        Node node;
        ((Object3D) (node = mat.getNode(parts[0]))).animate(this.bodyAnim.time);
        g3d.render(node, xf);
        if (this.showBadge) {
            g3d.render(mat.getNode(88), xf);
        }
    }

    /**
     * Renders the stationary variant with its turning top part, or its
     * destroyed meshes.
     *
     * @param g3d Graphics3D
     * @param mat material resource container
     */
    private void drawGround(Graphics3D g3d, Material mat) {
        Transform xf;
        (xf = Entity2.scratchTransform).set(Entity.getTransform(this));
        // modelId 0 is the intact turret. The wreck, modelId 1, is drawn at the end of this
        // method.
        if (super.modelId == 0) {
            Node node;
            ((Object3D) (node = mat.getNode(51))).animate(super.level.shellAnim.time);
            g3d.render(node, xf);
            int moving;
            // The tread mesh switches between 53 and 52 each 128 ms while the turret is away from
            // its return point. (stateTime & 128) is either 0 or 128, so only 0 selects 53.
            g3d.render(mat.getNode((moving = this.returnX == super.x && this.returnZ == super.z ? 0 : 1) != 0 && (stateTime & 128) < 64 ? 53 : 52), xf);
            if (this.turnAngle != 0) {
                int turn;
                // The upper part's yaw is wrapped to one half-turn and then limited to ±1474560.
                if ((turn = wrapAngle(this.turnAngle)) > 1474560) {
                    turn = 1474560;
                } else if (turn < -1474560) {
                    turn = -1474560;
                }
                xf.postRotate(FixedMath.toFloat(turn), 0.0F, 1.0F, 0.0F);
            }
            xf.postTranslate(0.0F, 5.7F, 2.7F);
            g3d.render(mat.getNode(54), xf);
            return;
        }
        g3d.render(mat.getNode(49), xf);
        g3d.render(mat.getNode(50), xf);
    }

    /**
     * Switches to a new state and picks its animation. States 10 and 14
     * may be re-entered; states 5 and 10 perform an attack.
     *
     * @param newState the state index
     */
    private void setState(int newState) {
        // Asking for the current state again does nothing, except for 10 and 14, which restart for
        // every attack and every hit.
        if (super.targetIndex == newState && newState != 14 && newState != 10) {
            return;
        }
        // Clearing these flags first means each case sets only what it needs.
        this.alarmed = false;
        this.canTurn = true;
        this.showBadge = false;
        // States that assign no animation keep the previous animSeq.
        short anim = this.animSeq;
        switch (newState) {
            case 0:
                if (hasGround()) {
                    anim = 9;
                } else {
                    anim = 14;
                }
                // Returning to state 0 ends the burst, so the next attack uses firstAimTime again.
                this.burstShots = 0;
                break;
            case 2:
            case 3:
                this.alarmed = true;
                anim = 0;
                break;
            case 4:
                this.alarmed = true;
                // Marks the walk as an engage, so reaching the destination turns into an attack.
                this.pendingAttack = true;
                anim = 0;
                break;
            case 5:
                this.alarmed = true;
                anim = this.facingRight ? (short) 2 : (short) 2;
                this.facingRight = !this.facingRight;
                // Attacking while walking: the player becomes the target and is aimed at, and
                // tryAttack runs at the end of this method.
                this.target = super.level.player;
                trackTarget();
                break;
            case 6:
                this.canTurn = false;
                this.alarmed = true;
                anim = 18;
                break;
            case 7:
                anim = 34;
                break;
            case 8:
                this.canTurn = false;
                anim = 34;
                break;
            case 9:
            case 12:
            case 13:
                this.canTurn = false;
                anim = 1;
                break;
            case 10:
                this.canTurn = false;
                this.showBadge = true;
                anim = this.facingRight ? (short) 2 : (short) 2;
                this.facingRight = !this.facingRight;
                break;
            case 11:
                this.chaseCounter = 0;
                this.burstShots = 0;
                this.canTurn = false;
                anim = 24;
                break;
            case 14:
                this.canTurn = false;
                anim = this.facingLeft ? (short) 3 : (short) 4;
                this.facingLeft = !this.facingLeft;
                break;
            case 15:
                this.canTurn = false;
                break;
            case 16:
                this.canTurn = false;
                anim = 20;
                this.searchTimer = (short) jitter(this.searchRangeMin, this.searchRangeMax);
                break;
            case 17:
                faceEntity(super.level.player);
                break;
            case 18:
                {
                    this.canTurn = false;
                    super.health = -1;
                    if (this.jumpFlag) {
                        anim = 23;
                    } else if (this.pathBlocked) {
                        anim = 6;
                    } else if (super.targetIndex == 17) {
                        anim = 5;
                    } else {
                        // The death animation is chosen at random among three, unless a jump hit,
                        // a blocked knockback or a takedown has already decided it.
                        switch (((Widget) super.level).owner.randomInRange(0, 2)) {
                            case 1:
                                anim = 6;
                                break;
                            case 2:
                                anim = 21;
                                break;
                            default:
                                anim = 5;
                                break;
                        }
                    }
                    ((Widget) super.level).owner.sound.play(0);
                    // An item drops only from a takedown death.
                    if (this.takenDown) {
                        dropItem();
                    }
                    break;
                }
            case 19:
                // A destroyed turret loses its activation id.
                if (isTurret()) {
                    super.activationId = -1;
                }
                this.canTurn = false;
                break;
            case 20:
                this.canTurn = false;
                if (isArmed()) {
                    anim = 30;
                }
                break;
            case 21:
                this.canTurn = false;
                anim = 31;
                break;
            case 22:
                this.stunTimer = 0;
                break;
            case 23:
                this.stunTimer = (short) jitter(this.minDelay, this.maxDelay);
                break;
            // Unknown state numbers change nothing at all.
            default:
                return;
        }
        this.animSeq = anim;
        super.targetIndex = newState;
        // The animation is started before stateTime is reset, so it already sees the new state.
        updateAnimation();
        stateTime = 0;
        // States 5 and 10 attack right after entering. State 11 gets its length here: 3000 ms for
        // flying kinds, 0 for turrets, which ends it on the next frame, and otherwise the length
        // of the body animation that just started.
        if (newState != 10 && newState != 5) {
            if (newState == 11) {
                if (isBlocked()) {
                    this.waitLimit = 3000;
                    return;
                }
                if (isTurret()) {
                    this.waitLimit = 0;
                    return;
                }
                this.waitLimit = (short) this.bodyAnim.getLength();
            }
            return;
        }
        tryAttack();
    }

    /**
     * Switches to state 17.
     */
    public final void startTakedown() {
        setState(17);
    }

    /**
     * @return true if in state 19
     */
    public boolean isRemoved() {
        if (super.targetIndex == 19) {
            return true;
        }
        return false;
    }

    /**
     * @return true if in state 18
     */
    public boolean isRemovable() {
        if (super.targetIndex == 18) {
            return true;
        }
        return false;
    }

    /**
     * @return true if in state 16
     */
    public final boolean isSearching() {
        if (super.targetIndex == 16) {
            return true;
        }
        return false;
    }

    /**
     * @return true if in state 14
     */
    public boolean isSolid() {
        if (super.targetIndex == 14) {
            return true;
        }
        return false;
    }

    /**
     * @return true in state 0, for flying or stationary entities, or in
     *         states 14 and 15 when flag 32 is set
     */
    public boolean isVisible() {
        int state;
        // Units that fail the check are hidden, except in state 0. Flying and turret kinds are
        // always visible. Others with flag 32 are also visible in states 14 and 15.
        if ((state = super.targetIndex) != 0 && !isBlocked() && !isTurret() && ((this.flags & 32) == 0 || state != 14 && state != 15)) {
            return false;
        }
        return true;
    }

    /**
     * Progress through state 11.
     *
     * @param scale value the progress is scaled to
     * @return elapsed part of {@code waitLimit} scaled to {@code scale}, or -1
     */
    public final int getProgress(int scale) {
        if (super.targetIndex == 11 && this.waitLimit > 0) {
            int progress;
            // Shifting scale by 16 keeps integer precision. For example, stateTime 500, scale 100
            // and waitLimit 1000 give 50. Large scales times stateTime can overflow int.
            return (progress = stateTime * (scale << 16) / this.waitLimit) >> 16;
        }
        return -1;
    }

    /**
     * @return true if the type has flag 55
     */
    public final boolean isArmed() {
        // Reads flag 55 of the collision template, not a bit of this unit's flags field.
        return this.collision.hasFlag(55);
    }

    /**
     * @return true if on a path without an activation id and not armed
     */
    public final boolean isPatrolling() {
        // No unit is more than one of these three at once. Patrolling needs a path and no
        // activation id, attached needs both, and perched needs an activation id but no path.
        if (super.tileX != -1 && super.activationId == -1 && !isArmed()) {
            return true;
        }
        return false;
    }

    /**
     * @return true if off path, with an activation id, flying and not stationary
     */
    public final boolean isPerched() {
        if (super.tileX == -1 && super.activationId != -1 && isFlying() && !isTurret()) {
            return true;
        }
        return false;
    }

    /**
     * @return true if on a path and with an activation id
     */
    public final boolean isAttached() {
        if (super.tileX != -1 && super.activationId != -1) {
            return true;
        }
        return false;
    }

    /**
     * Turns the head around when the body faces away from the target.
     */
    public final void faceTarget() {
        boolean flag = false;
        if (this.target != null) {
            int angle;
            // turnAngle is first brought into 0..23592960 and then folded to 0..11796480. Beyond
            // 5898240 the head turns half a revolution and is flipped. For example, -100 degrees
            // becomes 260, then 100, and the head turns around.
            if ((angle = this.turnAngle) >= 23592960) {
                angle -= 23592960;
            }
            if (angle < 0) {
                angle += 23592960;
            }
            if (angle > 11796480) {
                angle = 23592960 - angle;
            }
            if (angle > 5898240) {
                this.turnTarget = 11796480;
                flag = true;
            } else {
                this.turnTarget = 0;
            }
        }
        this.headAnim.setFlipped(flag);
    }

    /**
     * Snaps the head turn to 0, +/-90 or 180 degrees depending on the body turn.
     */
    public final void startTurn() {
        this.headAnim.setFlipped(false);
        int turn = 0;
        if (this.target != null) {
            int angle;
            // Bands on the normalized angle: below 2949120 the head turn is 0, below 8847360 a
            // quarter turn with the angle's sign, and anything more a half turn. For example, 100
            // degrees snaps to 90.
            if ((angle = this.turnAngle) >= 11796480) {
                angle -= 23592960;
            }
            if (angle < -11796480) {
                angle += 23592960;
            }
            int abs;
            if ((abs = Math.abs(angle)) < 2949120) {
                turn = 0;
            } else if (abs < 8847360) {
                turn = angle > 0 ? 5898240 : -5898240;
            } else {
                turn = 11796480;
            }
        }
        this.turnTarget = turn;
    }

    /**
     * Faces along the given direction vector.
     *
     * @param x direction X
     * @param z direction Z
     */
    public final void aimAt(int x, int z) {
        // Both turn offsets are cleared, so the whole model points along the vector.
        setAngle(29491200 - FixedMath.toDegrees(FixedMath.atan2(z, x)));
        this.turnAngle = 0;
        this.turnTarget = 0;
    }

    /**
     * Faces an entity.
     *
     * @param tgt the target entity
     */
    public final void faceEntity(Entity2 tgt) {
        facePoint(tgt.x, tgt.z);
    }

    /**
     * Faces a point and clears the turn offsets.
     *
     * @param x target X
     * @param z target Z
     */
    public final void facePoint(int x, int z) {
        setAngle(angleTo(x, z));
        this.turnAngle = 0;
        this.turnTarget = 0;
    }

    /**
     * Turns the upper part toward an entity.
     *
     * @param tgt the target entity
     */
    public final void turnToward(Entity2 tgt) {
        faceXY(tgt.x, tgt.z);
    }

    /**
     * Sets the turn offset toward a point.
     *
     * @param x target X
     * @param z target Z
     */
    public final void faceXY(int x, int z) {
        // This is a relative yaw and may exceed a half-turn. drawGround wraps it before drawing.
        this.turnAngle = angleTo(x, z) - super.angle;
    }

    /**
     * @return normalized current heading angle
     */
    public final int getHeading() {
        return CollisionMap.quantizeAngle(super.angle);
    }

    /**
     * @return normalized heading including the turn offset
     */
    public final int getTargetHeading() {
        return CollisionMap.quantizeAngle(super.angle + this.turnAngle);
    }

    /**
     * Starts the body and head animations that match the current state.
     */
    private void updateAnimation() {
        if (isSpawner()) {
            return;
        }
        Animation bodyAnim = this.bodyAnim;
        Animation headAnim = this.headAnim;
        // Walking kinds play full body and head clips chosen from animSeq. States 1, 15 and 19
        // leave the running animations untouched.
        if (!isBlocked() && !isTurret()) {
            short s;
            if (this.animSeq == 0 && this.hasTargetAhead) {
                s = 8;
            } else {
                s = this.animSeq;
            }
            switch (super.targetIndex) {
                case 1:
                case 15:
                case 19:
                    return;
                case 5:
                    bodyAnim.play(s, true, false);
                    headAnim.play(8, false, true);
                    return;
                case 6:
                case 7:
                case 10:
                case 11:
                case 14:
                case 17:
                case 18:
                case 21:
                    bodyAnim.play(s, true, false);
                    headAnim.play(s, true, false);
                    return;
                case 20:
                    if (isArmed()) {
                        bodyAnim.play(s, false, true);
                        headAnim.play(s, false, true);
                    }
                    return;
                default:
                    bodyAnim.play(s, false, true);
                    headAnim.play(s, false, true);
                    return;
            }
        }
        int i;
        // Flying and turret kinds play only the body clip: 1 in state 10, or in state 9 after the
        // first attack of a burst, and 0 otherwise.
        if (super.targetIndex != 10 && (super.targetIndex != 9 || this.burstShots <= 0)) {
            i = 0;
        } else {
            i = 1;
        }
        bodyAnim.play(i, false, true);
    }

    /**
     * Picks the nearest hostile entity within sight range; the player
     * counts as a candidate for flying entities.
     */
    private void findNearestTarget() {
        Vector enemy2s = super.level.enemy2s;
        // The range is compared with the squared distance in whole units. For example, sightRange
        // 10 gives 100, and a candidate 6 and 8 units away, at exactly 100, is rejected.
        int range = this.sightRange * this.sightRange;
        int bestDist = -1;
        Enemy2 best = null;
        Walkable player = super.level.player;
        int count;
        // The player is one extra candidate, at index count, for flying units only. Other units
        // count only when their flying status differs from this unit's.
        int total = (count = enemy2s.size()) + (isFlying() ? 1 : 0);
        for (int k = 0; k < total; k++) {
            Enemy2 cand;
            int kind;
            if (k == count) {
                cand = player;
                kind = 1;
            } else {
                kind = (cand = (Enemy2) enemy2s.elementAt(k)).isFlying() != isFlying() ? 1 : 0;
            }
            if (cand != null && !cand.isRemovable() && !cand.isRemoved() && kind != 0) {
                int dx = super.x - cand.x >> 16;
                int dz = super.z - cand.z >> 16;
                int dist;
                // Turrets are never chosen. Flying and turret seekers also need the candidate
                // inside the area isBehindTarget accepts.
                if ((!isBlocked() && !isTurret() || isBehindTarget(cand.x, cand.z)) && !cand.isTurret()
                        && (dist = dx * dx + dz * dz) < range && (bestDist == -1 || dist < bestDist)) {
                    bestDist = dist;
                    best = cand;
                }
            }
        }
        this.target = best;
    }

    /**
     * Returns the current target, dropping it when it is dying or removed.
     *
     * @return current target or null
     */
    public Entity2 getTarget() {
        Entity2 tgt;
        // A dying or dead target is dropped here, so every caller sees null for it.
        if ((tgt = this.target) != null && (tgt.isRemovable() || tgt.isRemoved())) {
            this.target = null;
            tgt = null;
        }
        return tgt;
    }

    /**
     * Aims at the target and enters the matching attack state.
     */
    private void attackOrChase() {
        if (getTarget() != null) {
            // Flag 2 aims at the unit's own position. Flying kinds turn one 10 ms step toward the
            // target.
            if ((this.flags & 2) != 0) {
                this.targetX = super.x;
                this.targetZ = super.z;
            } else if (isBlocked()) {
                turnToTarget(10);
            } else {
                trackTarget();
            }
            // A zero aim time for this shot of the burst fires at once.
            if (this.burstShots == 0 && this.firstAimTime == 0 || this.burstShots > 0 && this.nextAimTime == 0) {
                setState(10);
                return;
            }
            if ((this.flags & 2) != 0) {
                setState(12);
                // stateTime is set after setState, which zeroes it, so the sweep resumes at its
                // saved time.
                stateTime = this.sweepAngle;
                return;
            }
            setState(9);
            return;
        }
        setState(0);
    }

    /**
     * Stores the target position as aim point (unless flag 2 is set) and
     * faces it when not stationary.
     */
    private void trackTarget() {
        Entity2 tgt;
        if ((tgt = getTarget()) == null) {
            return;
        }
        if ((this.flags & 2) == 0) {
            this.targetX = tgt.x;
            this.targetZ = tgt.z;
        }
        if (!isTurret()) {
            faceEntity(tgt);
        }
    }

    /**
     * Normalizes an angle to the range -11796480..11796480.
     *
     * @param angle angle to normalize
     * @return normalized angle
     */
    private static int wrapAngle(int angle) {
        // One add or subtract, so inputs must already lie within one extra turn. For example, 200
        // degrees becomes -160.
        if (angle > 11796480) {
            angle -= 23592960;
        } else if (angle < -11796480) {
            angle += 23592960;
        }
        return angle;
    }

    /**
     * Turns gradually toward the target and records whether it is aligned.
     *
     * @param dt elapsed time in milliseconds
     */
    private void turnToTarget(int dt) {
        Entity tgt;
        if ((tgt = getTarget()) == null) {
            return;
        }
        this.targetX = tgt.x;
        this.targetZ = tgt.z;
        int angle = super.angle;
        int targetAngle = wrapAngle(angleTo(tgt.x, tgt.z));
        int curAngle = wrapAngle(angle);
        // Turn rate is 2621 per millisecond. The step's sign follows the wrapped difference, and
        // overshoot is clamped to the target angle.
        int step = dt * 2621;
        if (curAngle - targetAngle > 0) {
            step = -step;
        }
        int next = curAngle + step;
        if (step > 0 && next > targetAngle || step < 0 && next < targetAngle || next == targetAngle) {
            next = targetAngle;
        }
        this.aligned = Math.abs(targetAngle - next) < 196608;
        setAngle(next);
    }

    /**
     * Performs one attack: rolls to hit, deals damage, spawns impact
     * effects and plays the attack sound.
     */
    private void tryAttack() {
        Entity2 tgt;
        if ((tgt = getTarget()) == null) {
            return;
        }
        GameConfig level;
        Game game = ((Widget) (level = super.level)).owner;
        Walkable player = level.player;
        boolean blocked = false;
        // A walker target counts as blocked when the player has onGround set, and otherwise when
        // the line to it is blocked.
        if (tgt instanceof Walkable) {
            if (player.onGround) {
                blocked = true;
            } else {
                blocked = level.isLineBlocked(tgt.x, tgt.z, super.x, super.z, this);
            }
        }
        int flagA = !isBlocked() && !isTurret() || !tgt.isTurret() || !tgt.isSolid() ? 0 : 1;
        // A hit needs all of these: a roll below alertRange percent, no block, aligned, the target
        // within 131072 of the aim point, and a target that cannot move to this spot.
        int roll = game.randomInRange(0, 99) < this.alertRange && !blocked && flagA == 0 && this.aligned && tgt.isWithin(this.targetX, this.targetZ, 131072) && !tgt.canMoveTo(super.x, super.z) ? 1 : 0;
        short flagsLocal;
        int flagB = ((flagsLocal = this.flags) & 1) != 0 ? 1 : 0;
        int damage = this.hitPower;
        int dirX = 0;
        int dirZ = 0;
        // dirX is the distance in whole units, and dirZ the same distance in full fixed point.
        if (flagB != 0 && roll != 0 || roll == 0 && isBlocked() && !this.aligned) {
            dirX = (dirZ = FixedMath.hypot(super.x - tgt.x, super.z - tgt.z)) >> 16;
        }
        // Splash damage falls off linearly. For example, hitPower 20 and attackRange 10 at 4 units
        // give 20 * 6 / 10 = 12, and distance is capped at attackRange - 1, so the least is 20 * 1
        // / 10 = 2.
        if (roll != 0) {
            if (flagB != 0) {
                if (dirX >= this.attackRange) {
                    dirX = this.attackRange - 1;
                }
                damage = damage * (this.attackRange - dirX) / this.attackRange;
            }
            tgt.onCollide(damage, 0, this);
            this.missCount = 0;
        } else {
            this.missCount++;
            // A miss by an unaligned flying unit moves the aim point sideways, at the target's
            // distance, off the current heading.
            if (isBlocked() && !this.aligned) {
                int dirAngle;
                int offX = FixedMath.mul(FixedMath.cos(dirAngle = FixedMath.toRadians(super.angle - 5898240)), dirZ);
                int offZ = -FixedMath.mul(FixedMath.sin(dirAngle), dirZ);
                this.targetX = super.x + offX;
                this.targetZ = super.z + offZ;
            }
        }
        int dx = 0;
        int dz = 0;
        CollisionMap grid = level.collisionMap;
        // A miss spawns one impact effect and splash spawns four, each at a random offset up to
        // 229376 around the aim point.
        if (roll == 0 || flagB != 0) {
            int tries = flagB != 0 ? 4 : 1;
            for (int t = 0; t < tries; t++) {
                dx = game.randomInRange(-229376, 229376);
                dz = game.randomInRange(-229376, 229376);
                int px = this.targetX + dx;
                int pz = this.targetZ + dz;
                level.spawn(78, px, grid.interpolateHeight(px, 0, pz), pz, 0);
            }
        }
        // The tracer ends at the last impact offset, or on the aim point itself after a plain hit,
        // where dx and dz stay 0.
        if (flagB == 0) {
            level.spawnTracer(super.x, super.z, this.targetX + dx, this.targetZ + dz);
        }
        // Sound 3 for splash, 2 for flags 4 or 8, and 1 otherwise. With flag 8 a sound that is
        // already playing is not restarted.
        int stepKind = 1;
        if (flagB != 0) {
            stepKind = 3;
        } else if ((flagsLocal & 4) != 0 || (flagsLocal & 8) != 0) {
            stepKind = 2;
        }
        if (!game.sound.isPlaying(stepKind) || (flagsLocal & 8) == 0) {
            game.sound.play(stepKind);
        }
        this.stunTimer = (short) jitter(this.minDelay, this.maxDelay);
        this.burstShots++;
        this.chaseCounter++;
    }

    /**
     * Applies damage from a hit, spawns a hit effect and, once enough damage
     * has been taken, knocks the entity back and switches to state 14 or 18.
     *
     * @param dmg      damage amount
     * @param kind     kind of hit
     * @param attacker source entity or null
     */
    public void onCollide(int dmg, int kind, Entity2 attacker) {
        // Dying units and state 1 ignore hits, and turrets take only hits of kind 4.
        if (isRemovable() || super.targetIndex == 1) {
            return;
        }
        if (isTurret() && kind != 4) {
            return;
        }
        // Any accepted hit on a flying unit first turns it into type 34.
        if (isBlocked()) {
            respawn();
        }
        this.jumpFlag = kind == 6;
        super.health -= dmg;
        super.level.damageTaken += dmg;
        this.damageAccum += (short) dmg;
        this.inReach = false;
        Entity player = super.level.player;
        int range = 65536;
        Game game = ((Widget) super.level).owner;
        super.level.spawn(87, game.randomInRange(super.x - range, super.x + range), game.randomInRange(super.y + 425984 - range, super.y + 425984 + range), game.randomInRange(super.z - range, super.z + range), 0);
        // A survivor does not react in state 6 (mid-jump), or while damage since the last reaction
        // stays below retreatLimit outside search. For example, with retreatLimit 30, hits of 10
        // and 10 pass and the third triggers the reaction.
        if (super.health > 0 && (super.targetIndex == 6 || (this.damageAccum < this.retreatLimit && !isSearching()))) {
            return;
        }
        if (!isTurret()) {
            int dx;
            int dz;
            if (attacker != null) {
                dx = super.x - attacker.x;
                dz = super.z - attacker.z;
                int distSq;
                // An attacker of type 68 closer than 8 whole units makes the unit face the player
                // instead of the attacker.
                if ((distSq = (dx >> 16) * (dx >> 16) + (dz >> 16) * (dz >> 16)) < 64 && attacker.collision.value == 68) {
                    dx = super.x - player.x;
                    dz = super.z - player.z;
                    aimAt(-dx, -dz);
                } else {
                    aimAt(-dx, -dz);
                }
            } else {
                dx = super.x - player.x;
                dz = super.z - player.z;
                aimAt(-dx, -dz);
            }
            int dist;
            // Knockback needs some distance from the hit source, no jump hit, and a valid
            // direction kind, kind 1 or a blocked line to the attacker. Per axis it is dmg divided
            // by twice knockbackResist along the push direction. For example, 12 damage with
            // resistance 2, pushed straight along x, gives 3 units, right at the clamp.
            if ((dist = FixedMath.hypot(dx >> 8, dz >> 8)) > 2048 && !this.jumpFlag && (Entity2.isValidDir(kind) || kind == 1 || attacker != null && !isClearTo(attacker.x, attacker.z))) {
                int kx = FixedMath.div(dx, dist) >> 8;
                int kz = FixedMath.div(dz, dist) >> 8;
                int scaled = dmg << 16;
                // Knockback is damage divided by twice knockbackResist, and is clamped per axis to
                // 3 units.
                int push = this.knockbackResist << 17;
                int knockX = FixedMath.div(FixedMath.mul(kx, scaled), push);
                int knockZ = FixedMath.div(FixedMath.mul(kz, scaled), push);
                knockback(Math.abs(knockX) > 196608 ? 196608 * (knockX > 0 ? 1 : -1) : knockX,
                          Math.abs(knockZ) > 196608 ? 196608 * (knockZ > 0 ? 1 : -1) : knockZ);
            }
        }
        if (super.health <= 0) {
            setState(18);
        } else {
            setState(14);
        }
        this.damageAccum = 0;
    }

    /**
     * Moves the entity by the given displacement as far as the map allows.
     *
     * @param dx X displacement
     * @param dz Z displacement
     */
    private void knockback(int dx, int dz) {
        CollisionMap grid = super.level.collisionMap;
        int[] pt = Entity2.scratch;
        // traceLine stops the move at the first cell flagged 256 and returns whether it was
        // stopped. That result feeds the death animation.
        this.pathBlocked = grid.traceLine(pt, super.x + dx, super.z + dz, super.x, super.z, -65536, -65536, 131072, 131072, 256);
        int d = grid.interpolateHeight(pt[0], 0, pt[1]);
        setPosition(pt[0], d, pt[1]);
        computeTile();
    }

    /**
     * Walks toward the current destination, jumps over obstacles when
     * allowed and decides what to do once the destination is reached or
     * the way is blocked.
     *
     * @param dt elapsed time in milliseconds
     */
    public final void steer(int dt) {
        CollisionMap grid = super.level.collisionMap;
        Entity2 tgt = getTarget();
        int prevState = super.targetIndex;
        // A patroller or attached unit walking in state 2 engages a visible walker instead, unless
        // the walker is in reach at a distance between 1146880 and 2293760.
        if (!isAttached() && !isPatrolling() || prevState != 2 || !this.canSeePlayer || isTurret() || tgt == null || !(tgt instanceof Walkable) || this.inReach && isNear(tgt, 2293760) && !isNear(tgt, 1146880)) {
            // After 200 ms of an engage walk with the target in reach, the unit switches to
            // attacking while walking.
            if (prevState == 4 && stateTime > 200 && this.inReach) {
                setState(5);
            }
            int mask = isFlying() ? 983040 : 131072;
            // After startEngage, walking stops once the unit is within 983040 of the player if
            // flying, or 131072 if not, by making the current spot the destination.
            if (this.repath && isNear(super.level.player, mask - 1)) {
                this.repath = false;
                this.returnX = super.x;
                this.returnZ = super.z;
            }
            int cx;
            int cz;
            if (prevState == 6) {
                cx = this.homeDestX;
                cz = this.homeDestZ;
            } else {
                cx = this.returnX;
                cz = this.returnZ;
            }
            int stop = 0;
            int blockedNow = 0;
            int sameDist = 0;
            int moved = 0;
            int dx = cx - super.x >> 8;
            int dz = cz - super.z >> 8;
            int dist;
            int nx;
            int nz;
            // dx and dz are divided by 256, so an arrival radius of 128 is half a unit.
            if ((dist = FixedMath.hypot(dx, dz)) <= 128) {
                nx = cx;
                nz = cz;
                stop = 1;
            } else {
                int ux = FixedMath.div(dx << 8, dist << 8);
                int uz = FixedMath.div(dz << 8, dist << 8);
                int spd = this.chaseSpeed;
                if (prevState == 6) {
                    // Jump speed is fixed at 8000 / 400 = 20 for a straight z move and 8000 / 550
                    // = 14 otherwise.
                    spd = 8000 / (ux == 0 ? 400 : 550);
                }
                int mx = FixedMath.div(ux * dt * spd, 65536000);
                int mz = FixedMath.div(uz * dt * spd, 65536000);
                int bx = super.x;
                int bz = super.z;
                nx = bx + mx;
                nz = bz + mz;
                if (super.level.findBlocker(nx, nz, this) != -1) {
                    nx = bx;
                    nz = bz;
                    stop = 1;
                    blockedNow = 1;
                }
                // Clamps any overshoot per axis, so the unit never passes its destination.
                if (ux < 0 && nx < cx || ux > 0 && nx > cx) {
                    nx = cx;
                }
                if (uz < 0 && nz < cz || uz > 0 && nz > cz) {
                    nz = cz;
                }
                if (nx == cx && nz == cz) {
                    stop = 1;
                }
                // A cell flagged 256 ahead stops the move. With flag 128 the unit first tries to
                // jump 524288 past it, along the main axis and then the other. The landing must be
                // free, the current spot must carry flag 2, and the line must be clear, or the
                // unit stays where it is.
                if (stop == 0 && blockedNow == 0 && prevState != 6 && grid.rectTouchesFlag(nx - 65536, nz - 65536, 131072, 131072, 256)) {
                    if ((this.flags & 128) != 0) {
                        int horiz = Math.abs(ux) > Math.abs(uz) ? 1 : 0;
                        for (int k = 0; k < 2; k++) {
                            int sx;
                            int sz;
                            if (horiz != 0) {
                                sx = nx + 524288 * (ux < 0 ? -1 : 1);
                                sz = nz;
                            } else {
                                sx = nx;
                                sz = nz + 524288 * (uz < 0 ? -1 : 1);
                            }
                            horiz = horiz == 0 ? 1 : 0;
                            if (!grid.rectTouchesFlag(sx - 65536, sz - 65536, 131072, 131072, 256) && grid.rectTouchesFlag(nx - 65536, nz - 65536, 131072, 131072, 2) && !super.level.isLineBlocked(nx, nz, sx, sz, null)) {
                                this.homeDestX = sx;
                                this.homeDestZ = sz;
                                setState(6);
                                setPosition(nx, grid.interpolateHeight(nx, 0, nz), nz);
                                computeTile();
                                return;
                            }
                        }
                    }
                    nx = bx;
                    nz = bz;
                    stop = 1;
                    blockedNow = 1;
                }
            }
            setPosition(nx, grid.interpolateHeight(nx, 0, nz), nz);
            computeTile();
            this.pathBlocked = false;
            if (stop != 0 || blockedNow != 0) {
                // A jump landing turns into an engage if one was pending, and otherwise walking
                // resumes.
                if (prevState == 6) {
                    if (this.pendingAttack && tgt != null && tgt instanceof Walkable) {
                        startEngage();
                        return;
                    }
                    setState(2);
                    return;
                }
                if (this.pathIndex != -1) {
                    // pathLength counts ints, so half is the cell count. Armed kinds search again
                    // at each cell, and other units go on to the next cell until the last one or
                    // until they are blocked.
                    int half = this.pathLength >> 1;
                    if (blockedNow == 0 && this.pathIndex < half - 1) {
                        if (isArmed()) {
                            pathfind();
                            return;
                        }
                        setPathIndex(this.pathIndex + 1);
                        return;
                    }
                    this.pathIndex = -1;
                    this.pathLength = 0;
                    setState(0);
                    return;
                }
                if (this.waypointIndex != -1 && !this.pendingAttack) {
                    // Attached units keep walking in their direction until the end of the path.
                    // There they drop the path and become free, while patrollers pause.
                    if (isAttached() && (this.waypointStep > 0 && this.waypointIndex < grid.pathPointCount(super.tileX) - 1 || this.waypointStep < 0 && this.waypointIndex > 0)) {
                        selectWaypoint(this.waypointIndex + this.waypointStep);
                        return;
                    }
                    if (isAttached()) {
                        super.tileX = -1;
                        this.waypointIndex = -1;
                    } else if (isPatrolling()) {
                        this.pauseTimer = (short) jitter(this.pauseTime, this.pauseSpread);
                    }
                    setState(0);
                    return;
                }
                // A blocked attached unit drops both its path and its activation id and stays in
                // its current state.
                if (isAttached() && blockedNow != 0) {
                    super.tileX = -1;
                    super.activationId = -1;
                    this.waypointIndex = -1;
                    return;
                }
                setState(0);
            }
            return;
        }
        startEngage();
    }

    /**
     * Decides whether to dodge, sidestep, engage or path toward the player.
     *
     * @param dt         elapsed time in milliseconds
     * @param allowAlert whether a new movement may be started
     * @return true if the state changed
     */
    private boolean chaseStep(int dt, boolean allowAlert) {
        int prevState = super.targetIndex;
        Entity tgt = getTarget();
        // An expired reaction delay wins over everything else, but only when new movement is
        // allowed.
        if (this.cooldownTimer < 0 && allowAlert) {
            stopChase();
        } else if (isArmed()) {
            alertTick(dt, allowAlert);
        } else if (!isAttached() && !isPerched() && (!isPatrolling() || tgt != null && isNear(tgt, 2293760)) && !isBlocked() && !isTurret()) {
            int wantsRetreat = (this.flags & 64) != 0 ? 1 : 0;
            // Six misses in a row give a non-grounded unit without flag 64 four repositioning
            // moves.
            if (this.missCount >= 6 && tgt != null && this.retreatDir == 0 && !hasGround() && wantsRetreat == 0) {
                this.retreatDir = 4;
                this.lastTurnDir = -1;
                this.missCount = 0;
            }
            int fleeing = 0;
            // With flags 64 and 128 the unit sidesteps whenever its line to the target is not
            // clear.
            if (wantsRetreat != 0 && (this.flags & 128) != 0) {
                fleeing = tgt != null && !isClearTo(tgt.x, tgt.z) ? 1 : 0;
            }
            int engageNow = 0;
            // Flag 16 units engage a walker within twice attackRange that they can see but cannot
            // reach.
            if (tgt != null && tgt instanceof Walkable && (this.flags & 16) != 0 && isNear(tgt, this.attackRange << 17)) {
                engageNow = this.canSeePlayer && !this.inReach ? 1 : 0;
            }
            if (fleeing == 0 && engageNow == 0) {
                this.noticeTimer = 0;
            } else if (this.noticeTimer < 300) {
                this.noticeTimer += (short) dt;
            }
            if (allowAlert && this.retreatDir <= 0 && (fleeing != 0 || this.noticeTimer >= 300)) {
                if (fleeing != 0) {
                    sidestep();
                } else if (engageNow != 0) {
                    this.noticeTimer = 0;
                    startEngage();
                }
            } else {
                // The recharge time only builds up while the unit is active. When it fills, it
                // plans one move for flag 64 units and two for others, and draws a new limit.
                if (active) {
                    if (this.rechargeTimer < this.rechargeLimit) {
                        this.rechargeTimer += (short) dt;
                    }
                } else {
                    this.rechargeTimer = 0;
                }
                if (this.retreatDir <= 0 && this.rechargeTimer >= this.rechargeLimit) {
                    this.rechargeLimit = (short) jitter(this.rechargeDelay, this.rechargeSpread);
                    this.rechargeTimer = 0;
                    if (wantsRetreat != 0) {
                        this.retreatDir = 1;
                    } else {
                        this.retreatDir = 2;
                    }
                }
                if (allowAlert && this.retreatDir > 0) {
                    steerAway();
                    this.retreatDir--;
                }
            }
        }
        // Callers learn only whether the state number changed.
        if (prevState != super.targetIndex) {
            return true;
        }
        return false;
    }

    /**
     * Counts up while a new path toward the player is needed and starts
     * path finding once the timer is full.
     */
    private void alertTick(int dt, boolean allowAlert) {
        Walkable player = super.level.player;
        Entity2 tgt = getTarget();
        // playerMoved is 1 when the player has moved or turned since the last path search.
        int playerMoved = this.lastTargetType == player.getHeading() && this.lastTargetX == player.x && this.lastTargetZ == player.z ? 0 : 1;
        if (this.pathToTarget && playerMoved != 0) {
            this.pathToTarget = false;
        }
        if (this.pathFound && this.pathLength == 0) {
            this.pathFound = false;
        }
        boolean inRange = hasGround();
        // noticeTimer fills while no path is active and the player is far with no target, very
        // close, or the unit has no ground or sees a target out of reach. It also fills when the
        // player has moved while the unit has neither target nor ground, or while inactive, and
        // any other case resets it.
        if (!this.pathFound && !this.pathToTarget && (!isNear(player, 1179648) && tgt == null || isNear(player, 131072) || !inRange || this.canSeePlayer && !this.inReach) || tgt == null && !inRange && playerMoved != 0 || !active) {
            if (this.noticeTimer < 300) {
                this.noticeTimer += (short) dt;
            }
        } else {
            this.noticeTimer = 0;
        }
        if (allowAlert && this.noticeTimer >= 300) {
            this.noticeTimer = 0;
            pathfind();
        }
    }

    /**
     * Sets the walk destination; falls back to the current position unless
     * both coordinates are positive.
     *
     * @param tx target X
     * @param tz target Z
     */
    private final void setPatrolTarget(int tx, int tz) {
        // A destination with either coordinate zero or negative means staying put. For example,
        // (-1, 5) keeps the unit where it is.
        if (tx > 0 && tz > 0) {
            this.returnX = tx;
            this.returnZ = tz;
            return;
        }
        this.returnX = super.x;
        this.returnZ = super.z;
    }

    /**
     * Makes the given waypoint of the current path the walk destination.
     *
     * @param idx waypoint index
     */
    private final void selectWaypoint(int idx) {
        // resolveAnchor fills scratch with x at index 0 and z at index 2.
        super.level.collisionMap.resolveAnchor(Entity2.scratch, super.tileX, idx);
        this.waypointIndex = (short) idx;
        setPatrolTarget(Entity2.scratch[0], Entity2.scratch[2]);
    }

    /**
     * Makes the center of the given path cell the walk destination.
     *
     * @param idx path index
     */
    private final void setPathIndex(int idx) {
        CollisionMap grid = super.level.collisionMap;
        this.pathIndex = (short) idx;
        // Cell x is at even indices and cell z at odd ones, and the destination is the cell's
        // center.
        setPatrolTarget(grid.cellToWorldX(this.pathXZ[(this.pathIndex << 1) + 0]) + (grid.cellWidth() >> 1), grid.cellToWorldY(this.pathXZ[(this.pathIndex << 1) + 1]) + (grid.cellHeight() >> 1));
    }

    /**
     * Reacts to an event: activates state 23 for swimming entities,
     * otherwise delays or starts the reaction.
     *
     * @param ev event identifier
     */
    public void onEvent(int ev) {
        // Only a dormant spawner reacts. Other spawner states ignore the event.
        if (isSpawner()) {
            if (super.targetIndex == 22) {
                setState(23);
                return;
            }
        } else {
            // A perched flag-2 unit just loses its activation id and so stops being perched.
            if ((this.flags & 2) != 0 && isPerched()) {
                super.activationId = -1;
                return;
            }
            // A positive reactDelay delays the reaction through cooldownTimer. Otherwise the
            // entity reacts at once.
            if (this.reactDelay > 0) {
                this.cooldownTimer = (short) jitter(this.reactDelay, this.reactSpread);
                return;
            }
            stopChase();
        }
    }

    /**
     * Clears the attack counters and starts moving: along the path when
     * attached, toward the player when perched.
     */
    public final void stopChase() {
        this.cooldownTimer = 0;
        this.chaseCounter = 0;
        this.burstShots = 0;
        // An attached unit starts at waypoint 0. A perched one targets the player and engages,
        // then loses its activation id so that it is no longer perched.
        if (isAttached()) {
            selectWaypoint(0);
            setState(2);
            return;
        }
        if (isPerched()) {
            this.target = super.level.player;
            startEngage();
            super.activationId = -1;
        }
    }

    /**
     * Picks a cell near the player, relative to the player's heading, and
     * finds a grid path to it.
     */
    private void pathfind() {
        CollisionMap grid = super.level.collisionMap;
        int tx = 0;
        int tz = 0;
        // The end cell of the previous path is kept as a fallback destination.
        if (this.pathXZ != null && this.pathLength > 0) {
            tx = grid.cellToWorldX(this.pathXZ[this.pathLength - 2]) + (grid.cellWidth() >> 1);
            tz = grid.cellToWorldY(this.pathXZ[this.pathLength - 1]) + (grid.cellHeight() >> 1);
        }
        Walkable player = super.level.player;
        // keepPath holds when the previous path was found and not finished. sameAsLast holds when
        // the player has not moved since a search that aimed straight at the player.
        int keepPath = this.pathFound && this.pathXZ != null && this.pathIndex < this.pathLength >> 1 ? 1 : 0;
        int pcx = player.getHeading();
        int pn = player.x;
        int pp = player.z;
        int sameAsLast = this.pathToTarget && this.lastTargetType == pcx && this.lastTargetX == pn && this.lastTargetZ == pp ? 1 : 0;
        this.pathLength = 0;
        this.pathIndex = -1;
        this.repath = false;
        this.pathFound = false;
        this.pathToTarget = false;
        this.lastTargetType = pcx;
        this.lastTargetX = pn;
        this.lastTargetZ = pp;
        int startX = super.x;
        int startZ = super.z;
        int sx = startX;
        int sz = startZ;
        int cellX = grid.worldToCellX(pn);
        int cellZ = grid.worldToCellY(pp);
        int tKind = this.lastTargetType;
        int kind;
        // Types 55 and 56 rotate the player's heading through a table first, so tKind must stay in
        // 0..7.
        int turnsLeft = (kind = this.collision.value) == 55 ? 1 : 0;
        int turnsRight = kind == 56 ? 1 : 0;
        if (turnsLeft != 0) {
            tKind = turnLeftTable[tKind];
        }
        if (turnsRight != 0) {
            tKind = turnRightTable[tKind];
        }
        int offsetSel;
        // Odd headings use the 14-pair table and even ones the 13-pair table.
        int stepCount = (offsetSel = (tKind & 1) != 0 ? 1 : 0) != 0 ? 14 : 13;
        short[] offsets = offsetSel != 0 ? offsetsOdd : offsetsEven;
        int firstX = 0;
        int firstY = 0;
        int fallbackX = 0;
        int fallbackZ = 0;
        int dirA = -1;
        int dirB = -1;
        int dirC = -1;
        Entity tgt;
        if ((tgt = getTarget()) != null) {
            // dirA is the grid direction to the target, and dirB and dirC are its neighbors modulo
            // 8. For example, dirA 0 gives 1 and 7.
            dirB = ((dirA = grid.directionBetween(super.x, super.z, tgt.x, tgt.z)) + 8 + 1) % 8;
            dirC = (dirA + 8 - 1) % 8;
        }
        int ok = 1;
        int i19;
        for (i19 = 0; i19 < stepCount; i19++) {
            int ia = (i19 << 1) + 0;
            int ib = (i19 << 1) + 1;
            int dxStep = 0;
            int dzStep = 0;
            int sx1;
            int sz1;
            // Each heading mirrors or swaps the stored x,z offset.
            switch (tKind) {
                case 1: sx1 = offsets[ia]; sz1 = offsets[ib]; break;
                case 2: sx1 = offsets[ib]; sz1 = offsets[ia]; break;
                case 3: sx1 = -offsets[ia]; sz1 = offsets[ib]; break;
                case 4: sx1 = -offsets[ia]; sz1 = offsets[ib]; break;
                case 5: sx1 = -offsets[ia]; sz1 = -offsets[ib]; break;
                case 6: sx1 = offsets[ib]; sz1 = -offsets[ia]; break;
                case 7: sx1 = offsets[ia]; sz1 = -offsets[ib]; break;
                default: sx1 = offsets[ia]; sz1 = offsets[ib]; break;
            }
            if (sx1 != 0 || sz1 != 0) {
                firstX = cellX + sx1;
                firstY = cellZ + sz1;
                // A candidate cell near the player must be inside the grid and not taken by
                // another unit or path.
                if (!isCellTaken(firstX, firstY) && firstX >= 0 && firstY >= 0
                        && firstX < grid.tileWidth && firstY < grid.tileHeight) {
                    int occupied = 0;
                    // The enemy list is scanned again only while some earlier scan found a flag-24
                    // enemy. Once a scan finds none, later candidates skip it.
                    if (ok != 0) {
                        ok = 0;
                        Vector others;
                        int size = (others = super.level.enemies).size();
                        for (int q = 0; q < size && occupied == 0; q++) {
                            Entity other;
                            if ((other = (Enemy) others.elementAt(q)).collision.hasFlag(24)) {
                                ok = 1;
                                int ocx = grid.worldToCellX(other.x);
                                int ocz = grid.worldToCellY(other.z);
                                if (firstX == ocx && firstY == ocz) {
                                    occupied = 1;
                                }
                            }
                        }
                    }
                    if (occupied == 0) {
                        int flagsCell;
                        // The first reachable candidate without flag 256 is kept as a fallback.
                        if (((flagsCell = grid.getTileFlags(firstX, firstY)) & 256) == 0
                                && fallbackX == 0 && fallbackZ == 0) {
                            fallbackX = sx1;
                            fallbackZ = sz1;
                        }
                        int link = grid.directionToFreeNeighbor(firstX, firstY, 2);
                        // A candidate is accepted when it has neither flag 256 nor flag 4 and has
                        // a free neighbor. With a target, that neighbor must also point toward the
                        // target or one step to either side.
                        if ((flagsCell & 256) == 0 && (flagsCell & 4) == 0 && link != -1
                                && (tgt == null || link == dirA || link == dirB || link == dirC)) {
                            break;
                        }
                    }
                }
            }
        }
        // Destination order: accepted cell, unfinished previous path, repeated earlier
        // destination, fallback cell, and last the player's own position unless the unit is
        // already within 131072.
        if (i19 < stepCount) {
            sx = grid.cellToWorldX(firstX) + (grid.cellWidth() >> 1);
            sz = grid.cellToWorldY(firstY) + (grid.cellHeight() >> 1);
            this.pathFound = true;
        } else if (keepPath != 0 && tx != 0 && tz != 0) {
            sx = tx;
            sz = tz;
            this.pathFound = true;
        } else if (sameAsLast != 0 && tx != 0 && tz != 0) {
            sx = tx;
            sz = tz;
            this.pathToTarget = true;
        } else if (fallbackX == 0 && fallbackZ == 0) {
            if (!isNear(player, 131072)) {
                sx = pn;
                sz = pp;
                this.repath = true;
            }
        } else {
            int ix = fallbackX + cellX;
            int iz = fallbackZ + cellZ;
            sx = grid.cellToWorldX(ix) + (grid.cellWidth() >> 1);
            sz = grid.cellToWorldY(iz) + (grid.cellHeight() >> 1);
            this.pathToTarget = true;
        }
        // With no new destination, the unit idles in state 0.
        if (sx == startX && sz == startZ) {
            setState(0);
            return;
        }
        // The player's cell and every flag-24 enemy's cell are passed as hints before the search.
        grid.resetHints();
        grid.addHint(cellX, cellZ);
        Vector others2;
        int size2 = (others2 = super.level.enemies).size();
        for (int q2 = 0; q2 < size2; q2++) {
            Entity other2;
            if ((other2 = (Enemy) others2.elementAt(q2)).collision
                    .hasFlag(24)) {
                grid.addHint(grid.worldToCellX(other2.x),
                        grid.worldToCellY(other2.z));
            }
        }
        if (this.pathXZ == null) {
            // Each entity keeps its own 64-int buffer, so one path holds at most 32 cells, and other
            // entities read it in isCellTaken.
            this.pathXZ = new int[64];
        }
        // findPath returns the number of ints written, and the walk starts at the first cell.
        this.pathLength = grid.findPath(this.pathXZ, grid
                .worldToCellX(startX), grid.worldToCellY(startZ),
                grid.worldToCellX(sx), grid.worldToCellY(sz));
        if (this.pathXZ != null && this.pathLength > 0) {
            setPathIndex(0);
            setState(2);
            return;
        }
        setState(0);
    }

    /**
     * Looks for a free cell two cells away in one of the four directions
     * and walks there if the target can be reached from it.
     */
    private void sidestep() {
        Entity tgt;
        if ((tgt = getTarget()) == null) {
            return;
        }
        CollisionMap grid = super.level.collisionMap;
        int ox = super.x;
        int oz = super.z;
        int px = ox;
        int pz = oz;
        int cx = grid.worldToCellX(ox);
        int cz = grid.worldToCellY(oz);
        // Starts at a random one of four directions. The second flag flips each pass and the first
        // after the second pass, so all four are tried, for example down, right, up, left.
        int dirFirst = ((Widget) super.level).owner.randomInRange(0, 99) < 50 ? 1 : 0;
        int dirSecond = ((Widget) super.level).owner.randomInRange(0, 99) < 50 ? 1 : 0;
        int half = grid.cellWidth() >> 1;
        for (int k = 0; k < 4; k++) {
            int sxa;
            int sza;
            if (dirFirst != 0) {
                if (dirSecond != 0) {
                    sxa = 0;
                    sza = -1;
                } else {
                    sxa = 0;
                    sza = 1;
                }
            } else if (dirSecond != 0) {
                sxa = -1;
                sza = 0;
            } else {
                sxa = 1;
                sza = 0;
            }
            int a = grid.getTileFlags(cx + sxa, cz + sza);
            int a1 = grid.getTileFlags(cx + (sxa << 1), cz + (sza << 1));
            // The next cell must have flag 2 and the cell two away must lack 256. The target must
            // have a checked path to that cell, and the unit a clear line to it.
            if ((a & 2) != 0 && (a1 & 256) == 0) {
                int i8 = grid.cellToWorldX(cx + (sxa << 1)) + half;
                int i9 = grid.cellToWorldY(cz + (sza << 1)) + half;
                if (checkPath(tgt.x, tgt.z, i8, i9) && !super.level.isLineBlocked(ox, oz, i8, i9, null)) {
                    px = i8;
                    pz = i9;
                    break;
                }
            }
            if (k == 1) {
                dirFirst = dirFirst == 0 ? 1 : 0;
            }
            dirSecond = dirSecond == 0 ? 1 : 0;
        }
        // When no sidestep is found, the unit falls back to steerAway only after noticeTimer has
        // passed 300.
        if (px == ox && pz == oz) {
            if (this.noticeTimer > 300) {
                this.noticeTimer = 0;
                steerAway();
            }
            return;
        }
        this.noticeTimer = 0;
        setPatrolTarget(px, pz);
        setState(3);
    }

    /**
     * Walks toward the target's position (state 4).
     */
    public final void startEngage() {
        Entity tgt;
        if ((tgt = getTarget()) == null) {
            return;
        }
        // Setting repath makes steer stop the walk once the unit is near the player.
        this.repath = true;
        setPatrolTarget(tgt.x, tgt.z);
        setState(4);
    }

    /**
     * Picks a position toward, away from or beside the target depending on
     * the distance and walks there (state 3).
     */
    public final void steerAway() {
        Entity2 tgt;
        if ((tgt = getTarget()) == null) {
            return;
        }
        CollisionMap grid = super.level.collisionMap;
        int ox = super.x;
        int oz = super.z;
        int px = ox;
        int pz = oz;
        int dx0 = tgt.x - ox;
        int dz0 = tgt.z - oz;
        int dist;
        // A target closer than 16385 leaves the unit where it is.
        if ((dist = FixedMath.hypot(dx0 >> 8, dz0 >> 8) << 8) < 16385) {
            return;
        }
        int nx = FixedMath.div(dx0, dist);
        int nz = FixedMath.div(dz0, dist);
        // For example, attackRange 40 gives maxDist 10 units (at least 8) and minDist 30 units.
        // Closer than maxDist the unit moves away, farther than minDist it moves closer, and in
        // between it rolls.
        int maxDist = Math.max(this.attackRange << 14, 524288);
        int minDist = this.attackRange * 3 / 4 << 16;
        Game game = ((Widget) super.level).owner;
        int rotA;
        int rotB;
        if (dist < maxDist) {
            rotA = 1;
            rotB = 1;
        } else if (dist > minDist) {
            rotA = 1;
            rotB = 0;
        } else {
            rotA = game.randomInRange(0, 99) < 30 ? 1 : 0;
            rotB = game.randomInRange(0, 99) < 50 ? 1 : 0;
        }
        int flagsLocal = (this.flags & 64) != 0 ? 1 : 0;
        boolean grounded = hasGround();
        // Moves are normally 5 units. During the first repositioning moves of a non-grounded unit
        // without flag 64, they are 5 to 20 random units.
        int stepLen = this.retreatDir > 2 && !grounded
                && flagsLocal == 0 ? game.randomInRange(5, 20) << 16 : 327680;
        int sa = FixedMath.mul(nx, stepLen);
        int sb = FixedMath.mul(nz, stepLen);
        short bestMask = -1;
        for (int i10 = 0; i10 < 4; i10++) {
            int maskA = (rotA != 0 ? 1 : 0)
                    | (rotB != 0 ? 2 : 0);
            int maskB = (rotA != 0 ? 1 : 0)
                    | (rotB != 0 ? 0 : 2);
            int tx;
            int tz;
            // Both bits mean away, rotA alone means toward, and otherwise the move is sideways.
            if (rotA != 0) {
                if (rotB != 0) {
                    tx = -sa;
                    tz = -sb;
                } else {
                    tx = sa;
                    tz = sb;
                }
            } else if (rotB != 0) {
                tx = sb;
                tz = -sa;
            } else {
                tx = -sb;
                tz = sa;
            }
            int[] pt = Entity2.scratch;
            // The candidate point is cut short at the first cell flagged 256.
            grid.traceLine(pt, ox + tx, oz + tz, ox, oz, -65536, -65536, 131072, 131072, 256);
            int cxp = pt[0];
            int czp = pt[1];
            // A move must cover at least 2 units and end away from other units. An away move must
            // still end within minDist of the target, a move toward must stay out of maxDist, and
            // any move that would directly undo the previous one is skipped.
            if (Math.abs(ox - cxp) + Math.abs(oz - czp) >= 131072 && !isOccupied(cxp, czp)
                    && (rotA == 0 || rotB == 0 && !tgt.isWithin(cxp, czp, maxDist) || rotB != 0 && tgt.isWithin(cxp, czp, minDist))
                    && this.lastTurnDir != maskB) {
                int hasLink = grid.directionToFreeNeighbor(grid.worldToCellX(cxp), grid.worldToCellY(czp), 2) != -1 ? 1 : 0;
                int good = 0;
                int stop = 0;
                // The first acceptable point is kept. A point with a free neighbor, or hidden from
                // the target, ends the search at once.
                if (px == ox && pz == oz && (flagsLocal == 0 || hasLink != 0 || !grounded)) {
                    good = 1;
                }
                if ((hasLink != 0 || !this.canSeePlayer && grid.hasClearLine(ox, oz, cxp, czp, 512) || !tgt.isClearTo(cxp, czp))
                        && (hasLink != 0 || flagsLocal == 0)) {
                    good = 1;
                    stop = 1;
                }
                if (good != 0) {
                    bestMask = (short) maskA;
                    px = cxp;
                    pz = czp;
                }
                if (stop != 0) {
                    break;
                }
            }
            if (i10 == 1) {
                rotA = rotA == 0 ? 1 : 0;
            }
            rotB = rotB == 0 ? 1 : 0;
        }
        if (px == ox && pz == oz) {
            this.lastTurnDir = -1;
            return;
        }
        this.lastTurnDir = bestMask;
        setPatrolTarget(px, pz);
        setState(3);
    }

    /**
     * Checks if any other enemy or the player is close to the given position.
     *
     * @param x world X position
     * @param z world Z position
     * @return true if an entity is nearby
     */
    public final boolean isOccupied(int x, int z) {
        Vector others;
        int size = (others = super.level.enemy2s).size();
        // The extra final pass checks the player within the 524288 radius.
        for (int k = 0; k < size + 1; k++) {
            Entity other;
            if ((other = k < size ? (Enemy2) others.elementAt(k) : super.level.player) != this && other.isWithin(x, z, 524288)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether the given cell is occupied by another enemy or is the
     * end of its path.
     *
     * @param cx cell X coordinate
     * @param cz cell Z coordinate
     * @return true if the cell is occupied or reserved
     */
    public final boolean isCellTaken(int cx, int cz) {
        CollisionMap grid = super.level.collisionMap;
        Vector others;
        int size = (others = super.level.enemy2s).size();
        for (int k = 0; k < size; k++) {
            Enemy2 other;
            if ((other = (Enemy2) others.elementAt(k)) != this) {
                if (grid.worldToCellX(other.x) == cx && grid.worldToCellY(other.z) == cz) {
                    return true;
                }
                int[] otherPath = other.pathXZ;
                int otherLen = other.pathLength;
                // The last pair of another unit's path marks that cell as reserved.
                if (otherPath != null && otherLen != 0 && otherPath[otherLen - 2] == cx && otherPath[otherLen - 1] == cz) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Spawns and launches the item type selected by {@code dropKind}.
     */
    private void dropItem() {
        int kind = -1;
        switch (this.dropKind) {
            case 1:
                kind = 62;
                break;
            case 2:
                kind = 63;
                break;
            case 3:
                kind = 64;
                break;
            case 4:
                kind = 65;
                break;
            default:
                break;
        }
        if (kind != -1) {
            TypeNode type = super.level.collisionMap.templateAt(kind);
            Enemy item;
            (item = (Enemy) super.level.spawnEntity(type, super.x, super.y, super.z, super.angle)).launch(0, 0, 0, 128679, 500, 4);
        }
    }

    /**
     * Spawns a helper enemy of the given type on this entity's path and
     * makes it the current target.
     *
     * @param type entity type to spawn
     */
    public final void spawnHelper(int type) {
        Enemy2 helper;
        if ((helper = (Enemy2) super.level.spawn(type, super.x, super.y, super.z, super.angle)) != null) {
            // activationId 0 together with this unit's path makes the helper attached, so
            // stopChase starts it walking. Because it becomes the target, no new helper spawns
            // until it dies.
            helper.activationId = 0;
            helper.tileX = super.tileX;
            helper.stopChase();
            this.target = helper;
        }
    }

    /**
     * Checks whether a position lies in the quadrant this entity type covers.
     *
     * @param tx target X
     * @param tz target Z
     * @return true if the position is covered
     */
    public final boolean isBehindTarget(int tx, int tz) {
        int dx = super.x - tx;
        int dz = super.z - tz;
        int kind;
        switch (kind = this.collision.value) {
            case 28:
                // Offsets run from the target to this unit. Type 28 covers the wedge dz <= -|dx|,
                // so a target at dx -1, dz -3 counts. Type 30 covers one quadrant, type 39 a
                // half-plane, and the rest the quadrant dx, dz <= 0.
                if (dx < 0 && dz <= dx || dx == 0 && dz <= 0 || dx > 0 && dz <= -dx) {
                    return true;
                }
                return false;
            case 30:
                if (dx >= 0 && dz <= 0) {
                    return true;
                }
                return false;
            case 39:
                if (dx >= 0) {
                    return true;
                }
                return false;
            default:
                if (dx <= 0 && dz <= 0) {
                    return true;
                }
                return false;
        }
    }

    /**
     * Spawns an effect, turns this entity into type 34 at its offset
     * position and restores it, keeping the current health.
     */
    private void respawn() {
        super.level.spawn(83, super.x, super.y, super.z, super.angle);
        // getX and getZ include the flying model's offset, so the new type 34 unit appears where
        // the old model was drawn. Health survives the restore.
        int newX = getX();
        int newZ = getZ();
        setPosition(newX, super.y, newZ);
        computeTile();
        this.collision = super.level.collisionMap.templateAt(34);
        int savedHealth = super.health;
        restore();
        super.health = savedHealth;
    }

    /**
     * @return true if in state 20
     */
    public final boolean isEngaged() {
        if (super.targetIndex == 20) {
            return true;
        }
        return false;
    }

    /**
     * Enters state 20, or leaves it for state 21 (armed) or 0.
     *
     * @param flag true to enter state 20
     */
    public final void setIdleAfterAttack(boolean flag) {
        if (!flag) {
            if (isArmed()) {
                setState(21);
                return;
            }
            setState(0);
            return;
        }
        setState(20);
    }

    /**
     * Takes the trigger cell (triggerCell, -1 none) and patrol path (patrolPath, -1 none) after a spawn. The
     * stationary kind keeps tileX, which holds its bounding box.
     */
    public final void reacquire() {
        super.activationId = super.triggerCell;
        if (!isTurret()) {
            super.tileX = super.patrolPath;
        }
    }

    /**
     * Checks whether a screen point lies in the box around this entity's
     * projected position.
     *
     * @param dx screen X
     * @param dz screen Y
     * @param rangeX extra margin on the left
     * @param rangeZ extra margin on the top
     * @return true if inside the box
     */
    public final boolean isInRange(int dx, int dz, int rangeX, int rangeZ) {
        int[] pt;
        (pt = Entity2.scratch)[0] = getX();
        pt[1] = getY();
        pt[2] = getZ();
        int[] out = Entity2.pointBuffer;
        super.level.projectPoint(out, pt);
        int px = out[0];
        int pz = out[1];
        // The box is 28 wide and 42 tall above the projected point, extended left by rangeX and up
        // by rangeZ. For px 100, dx may range from 86 - rangeX to 114.
        if (dx - (px - 14) < -rangeX) {
            return false;
        }
        if (dx - (px - 14) > 28) {
            return false;
        }
        if (dz - (pz - 42) < -rangeZ) {
            return false;
        }
        if (dz - (pz - 42) > 42) {
            return false;
        }
        return true;
    }

    /**
     * Returns the X coordinate; flying entities are offset along their heading.
     *
     * @return adjusted X
     */
    public int getX() {
        int x = super.x;
        if (isBlocked()) {
            // Flying models sit 294912 ahead along their heading.
            x += -FixedMath.mul(FixedMath.sin(FixedMath.toRadians(super.angle)), 294912);
        }
        return x;
    }

    /**
     * Returns the Y coordinate, lowered while animation 9 is used.
     *
     * @return adjusted Y
     */
    public int getY() {
        if (this.animSeq == 9) {
            // Animation 9 lowers the reported height by 131072.
            return super.y - 131072;
        }
        return super.y;
    }

    /**
     * Returns the Z coordinate; flying entities are offset along their
     * heading and state 20 shifts it further.
     *
     * @return adjusted Z
     */
    public int getZ() {
        int z = super.z;
        if (isBlocked()) {
            z += -FixedMath.mul(FixedMath.cos(FixedMath.toRadians(super.angle)), 294912);
        }
        // State 20 shifts the reported Z by 131072.
        if (super.targetIndex == 20) {
            z -= 131072;
        }
        return z;
    }
}
