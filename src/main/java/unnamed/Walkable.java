/*
 * Runs a player-controlled character as a state machine whose state lives in targetIndex: 0 idle,
 * 1 walking, 2 attack hold, 3 attacking, 4 launching, 5 frozen, 6 and 7 after a command, 8 dying,
 * 9 dead, 10 hit stun. Each tick, update advances both sprites, counts down the reload in
 * recoverTimer, regenerates health in 16.16 fixed point, and runs the logic for the current state.
 * Every state change goes through setState, which resets stateTime and then calls updateTarget,
 * setAnimSet and playAnimSet, in that order. Walking reads level input and slides along cells
 * flagged 0x100. Moves are Stats objects from the owner's table of six, saved and restored as a
 * group.
 */
package unnamed;

import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

public final class Walkable extends Enemy2 {
    /**
     * -1 means no reload is running; isRecovering is true only while this is above zero. update
     * subtracts dt each tick, so values set from currentMove.gold or 800 count down in
     * milliseconds.
     */
    public int recoverTimer = -1;
    /**
     * Set to 1000 by resetState. It caps both addHealth and the regeneration in update.
     */
    public int hpMax;
    /**
     * currentMove's attack type chooses the sounds, animations and target markers. queuedMove is
     * the last move picked up through startMove that has a nonzero rank.
     */
    public Stats currentMove, queuedMove;
    /**
     * stunned is set when entering state 8 or 10. It is cleared when state 10 is left, or after
     * 1000 ms in state 10. interrupted is cleared by every accepted setState; only freezeLatched
     * sets it.
     */
    public boolean stunned, interrupted;
    /**
     * render draws node 14 instead of the body's usual base node while this is false.
     */
    public boolean landed;
    /**
     * Attack type of the move being replaced. beginTransition is always followed by endTransition
     * when this is 2.
     */
    public int previousMove;
    /**
     * When false, render returns at once and draws nothing.
     */
    public boolean visible;

    /**
     * hitStunTimer is set to 3000 ms by a hit that does not kill. Regeneration waits until it has
     * counted down to zero or below.
     */
    private int healthFixed, hitStunTimer;
    /**
     * Move that idle and walking fall back to when currentMove runs empty and cannot reload.
     */
    private Stats defaultMove;
    /**
     * References copied by saveState and put back by restoreState, together with each Stats' own
     * saved values.
     */
    private Stats savedCurrentMove, savedDefaultMove, savedQueuedMove;
    /**
     * Written by updateGround. While true, walking uses the slowest rate, the saved direction is
     * restored on returning to idle, and setAnimSet picks the ground variants.
     */
    public boolean onGround;
    /**
     * Direction from directionToFreeNeighbor, or -1 when the current cell carries flag 4 or no
     * free neighbour is found.
     */
    private int groundSurface;
    /**
     * Last nonzero input direction, as -1, 0 or 1 per axis. updateTarget aims the body along it.
     * Entering state 3 from idle or walking zeroes it and parks a copy in savedMoveDx/savedMoveDy.
     */
    private int moveDx, moveDy;
    /** The heading that input last set (aimAt); turning the body toward the target leaves it. */
    public int facing;
    /**
     * Direction held across an attack. setState(0) copies it back only when onGround and not
     * coming from walking.
     */
    private int savedMoveDx, savedMoveDy;
    /**
     * Launch origin and velocity captured by startAction. The origin is 5 units above the body,
     * and each velocity component is the distance to the aim point divided by 1000.
     */
    private int startX, startY, startZ, velX, velY, velZ;
    /**
     * Template code passed to startAction. 0x44, 0x45 and 0x46 get extra handling in updateLaunch.
     */
    private int actionCode;
    /**
     * Keeps updateLaunch to a single spawn per launch, even though bodyAnim.isAtEnd() can stay
     * true for several ticks.
     */
    private boolean actionSpawned;
    /**
     * Aim point given to setTarget. It is copied to world.focus and returned by getX/getY/getZ, so
     * those getters do not report the body's own position.
     */
    private int focusX, focusY, focusZ;

    /**
     * Passes everything to Enemy2. The sprites are not assigned until initialize runs.
     */
    public Walkable(GameConfig world, int x, int y, int z, int angle, int triggerCell, int patrolPath) {
        super(world, x, y, z, angle, triggerCell, patrolPath);
    }
    
    /**
     * Must run before update or render, because bodyAnim and headAnim are assigned here.
     */
    public final void initialize() {
        // The two sprites must be assigned before resetState, because resetState ends with
        // playAnimSet, which plays both of them.
        final GameConfig world = level;
        SpriteTableLoader anims = world.spriteTable;
        bodyAnim = anims.getSprite(0);
        headAnim = anims.getSprite(1);
        // With all four directions zero, updateTarget does not re-aim the body until the first
        // walking input arrives.
        moveDy = moveDx = savedMoveDy = savedMoveDx = 0;
        facing = angle;
        removed = false;
        resetState();
    }

    /**
     * Drops the references to all six move slots. update, setAnimSet and playAnimSet dereference
     * currentMove, so resetState (through initialize) must run again before they are called.
     */
    public final void clearCache() {
        super.clearCache();
        currentMove = defaultMove = queuedMove = savedCurrentMove = savedDefaultMove = savedQueuedMove = null;
    }
    
    /**
     * Returns the character to a fresh idle state: full health, no stun, no reload, and move 0 as
     * both the default and the current move.
     */
    public final void resetState() {
        visible = true;
        hpMax = 1000;
        health = hpMax;
        // health holds whole points and healthFixed holds the same value in 16.16 form.
        // Every change to one must resync the other.
        healthFixed = health<<16;
        hitStunTimer = 0;
        stunned = interrupted = false;
        visible = true;

        recoverTimer = -1;
        onGround = false;
        landed = true;

        // The same Stats object becomes defaultMove and currentMove, so refilling or consuming one
        // affects the other until a switch separates them.
        defaultMove = level.owner.getStats(0);
        queuedMove = null;
        currentMove = defaultMove;
        currentMove.reset();
        // startMove passes getTotal()+1 to this same call for moves 4 and 5; here move 4 gets
        // zero.
        level.owner.getStats(4).applyDamage(0);
        // Assigned directly instead of through setState, because setState refuses every change
        // once the state is 9 and all but 9 once it is 8. A direct assignment is the only way back
        // to idle from those states.
        targetIndex = 0;
        stateTime = 0;
        setAnimSet();
        playAnimSet();
    }

    public final void onAction(int dt) {}

    /**
     * Sprites and stateTime advance every tick. The reload and empty-move handling also runs while
     * the world is not running, but regeneration and per-state logic only run while
     * world.isRunning().
     */
    public final void update(int dt) {
        final GameConfig world = level;
        final CollisionMap map = world.collisionMap;
        bodyAnim.advance(dt);
        headAnim.advance(dt);
        stateTime += dt;

        // When the countdown crosses zero, the move is refilled and the reload display is cleared
        // with -1. The timer stays at zero or below, so isRecovering turns false.
        if (isRecovering()) {
            recoverTimer -= dt;
            if (recoverTimer <= 0) {
                 world.setReloading(-1);
                 currentMove.refill();
                 setAnimSet();
                 playAnimSet();
                 world.command((byte)0x10);
            }
        } else {
            // Handles a move that has run empty while idle or walking. If it can still reload
            // (full or mp > 0), a reload of currentMove.gold ms starts. Otherwise the character
            // drops back to another move.
            if ((targetIndex == 1 || targetIndex == 0) && currentMove.hp <= 0) {
                world.refresh();
                if (currentMove.full || currentMove.mp > 0) {
                    recoverTimer = currentMove.gold;
                    world.setReloading(currentMove.attack);
                    setAnimSet();
                    playAnimSet();
                    world.owner.sound.play(4);
                } else {
                    previousMove = currentMove.attack;
                    world.beginTransition();
                    if (previousMove == 2) {
                        world.endTransition();
                    }
                    // A rank-2 move that is exhausted is discarded completely: its reload display
                    // is cleared, and move 0 replaces the default as well as the current move.
                    if (currentMove.rank == 2) {
                        world.clearReloading(currentMove.attack);
                        defaultMove = currentMove = world.owner.getStats(0);
                    } else {
                        currentMove = defaultMove;
                    }
                }
                world.command((byte)0x38);
            }
        }

        if (world.isRunning()) {
            // 1000 << 16 is 65,536,000, well inside int range. Regeneration stops at this value
            // and never starts from zero or below, so a dead character stays dead.
            final int limit = hpMax << 16;
            if (healthFixed > 0 && healthFixed < limit) {
                if (hitStunTimer > 0) {
                    hitStunTimer -= dt;
                } else {
                    // Adds one health point per 50 ms. For example, dt = 40 gives (40 << 16) / 50
                    // = 52428, about 0.8 of a point. health is taken from the integer part.
                    healthFixed += (dt << 16) / 50; /* recovery rate */
                    if (healthFixed > limit) {
                        healthFixed = limit;
                    }
                    health = healthFixed >> 16;
                }
            }
            // Standing on a blocker kills the character in any state except dying and dead. The
            // return skips the rest of the state logic and the cell update for this tick.
            if (targetIndex != 8
             && targetIndex != 9
             && world.findBlocker(x, z, null) != -1) {
                setState(8);
                return;
            }
            switch (targetIndex) {
                case 0: /* idle */
                    // After more than 3000 ms idle with a partly used move that can reload, a
                    // reload starts by itself. switchMove resets stateTime while idle, so
                    // switching moves restarts this wait.
                    if (stateTime > 3000
                     && !isRecovering() 
                     && (currentMove.hp < currentMove.maxHp)
                     && (currentMove.full || currentMove.mp > 0)) {
                        recoverTimer = currentMove.gold;
                        world.setReloading(currentMove.attack);
                        world.command((byte)0x38);
                        world.owner.sound.play(4);
                        setAnimSet();
                        playAnimSet();
                    } else if (target != null) {
                        updateTarget();
                        setAnimSet();
                        playAnimSet();
                    }
                    break;
                case 3:
                    // The badge set by entering state 3 disappears after 100 ms.
                    if (stateTime > 100) {
                        showBadge = false;
                    }
                    // After currentMove.exp ms, the attack either ends, repeats by restarting
                    // stateTime, or drops to state 2 when there is no space.
                    if (stateTime > currentMove.exp) {
                        // If the move is empty and has a reload time, the attack goes to idle, and
                        // update starts the reload on the next tick. If fire is still held,
                        // stateTime restarts; a luck of -1 also rewinds the body animation to
                        // frame 0.
                        if (currentMove.hp <= 0 && currentMove.gold > 0) {
                            setState(0);
                        } else if (world.fireIfHeld()) {
                            stateTime = 0;
                            if (currentMove.luck == -1) {
                                bodyAnim.setFrame(0);
                            }
                        } else {
                            setState(2);
                        }
                    }
                    break;
                case 6:
                case 7:
                    // States 6 and 7 wait for the body animation to finish. State 6 then starts an
                    // 800 ms reload, refilling first if a reload was already running.
                    if (!bodyAnim.isPlaying()) {
                        if (targetIndex == 6) {
                            if (isRecovering()) {
                                currentMove.refill();
                            }
                            recoverTimer = 800;
                        }
                        world.owner.sound.play(5);
                        setState(0);
                    }
                    break;
                case 1: /* walking */
                    updateMovement(dt);
                    break;
                case 4:
                    updateLaunch(dt);
                    break;
                case 2:
                    // The hold after an attack lasts 200 ms. playAnimSet froze both sprites on
                    // their last frame when the state began.
                    if (stateTime > 200) {
                        setState(0);
                    }
                    break;
                case 5:
                    if (!bodyAnim.isPlaying()) {
                        setState(0);
                    }
                    break;
                case 8:
                    // Dying becomes dead once its animation finishes. Dead has nothing left to do,
                    // and setState refuses to leave it.
                    if (!bodyAnim.isPlaying()) {
                        setState(9);
                    }
                    break;
                case 9:
                    break;
                case 10:
                    // The stun flag can end before the hit animation does. Leaving state 10
                    // through setState also sends 0x7F, so the command is sent whichever comes
                    // first.
                    if (stunned && stateTime > 1000) {
                        stunned = false;
                        world.command((byte)0x7F);
                    }
                    if (!bodyAnim.isPlaying()) {
                        setState(0);
                    }
                    break;
                default:
                    System.out.println("invalid PlayerObject state: " + targetIndex);
            }
            // Only the idle and walking states refresh the character's cells in the collision map.
            if (targetIndex == 1 || targetIndex == 0) {
                map.updateCellsFor(this);
            }
        }
    }

    /**
     * Passes the answer to the level as its trigger cell and then checks for an exit.
     */
    public final void onEvent(int answer) {
        level.setTriggerCell(answer);
        level.checkExitCell();
    }

    /**
     * Moves the character along level input and resolves collisions against cells flagged 0x100.
     * The body is a 2×2 unit box centred on (x, z). Speed is dt times a 16.16 rate: 1310 normally,
     * 983 with a pending target, 655 on ground. For example, dt = 50 at 1310 gives 65500, just
     * under one unit per tick along each nonzero input axis.
     */
    private void updateMovement(int dt) { 
        int rate = 1310;
        int newX, newY, dx, dy, speed, oy;

        if (onGround) {
            rate = 655;
        } else if (level.targetPending != null) {
            rate = 983;
        }
        dx = level.getInputX();
        dy = level.getInputY();
        speed = dt * rate;
        // With no input or no time passed, nothing moves and the animations are not replayed.
        if (speed > 0 && (dx != 0 || dy != 0)) {
            final CollisionMap map = level.collisionMap;
            final int[] pt = pointBuffer;
            int halfTile;
            newX = x + speed * dx;
            newY = z + speed * dy;
            oy = z;
            // The direction is stored before any collision change, so the body faces where the
            // player pushed even when it is blocked.
            moveDx = dx;
            moveDy = dy;
            /*
             * Slides along blocked terrain when the destination
             * overlaps it
             */
            if (map.rectTouchesFlag(newX - 0x10000,
                                    newY - 0x10000,
                                    0x20000,
                                    0x20000,
                                    0x100)
             && !level.owner.paused) {
                 // The requested destination is kept before the traces shorten it, so the probe
                 // cells are chosen from where the player tried to go.
                 final int wantX = newX, wantY = newY;
                 // Straight movement along z. The trace pulls newY back from the destination
                 // toward the current z until the box is clear. The x extent is then widened by
                 // halfCellWidth() minus two units on each side. If that span covers two columns,
                 // the box is near a corner and may be nudged sideways.
                 if (dx == 0) {
                     newX = x;
                     map.traceLine(pt,
                                   x, newY,
                                   x, oy,
                                   -0x10000, -0x10000,
                                   0x20000, 0x20000,
                                   0x100);
                     newY = pt[1];
                     halfTile = (map.halfCellWidth() - 0x20000);
                     final int cx1 = map.worldToCellX(newX - 0x10000 - halfTile);
                     final int cx2 = map.worldToCellX(newX + 0x10000 + halfTile);
                     if (cx1 != cx2) {
                         int hy = -0x10000;
                         if (dy >= 0) {
                             hy = 0x10000;
                         }
                         final int cy = map.worldToCellY(wantY + hy);
                         // cy is the row ahead in the direction of motion, and cy2 is the row one
                         // step back from it.
                         final int cy2 = cy - dy;
                         final int blkSW = (map.getTileFlags(cx1, cy)  & 0x100) != 0 ? 1 : 0;
                         final int blkSE = (map.getTileFlags(cx2, cy)  & 0x100) != 0 ? 1 : 0;
                         final int blkNW = (map.getTileFlags(cx1, cy2) & 0x100) != 0 ? 1 : 0;
                         final int blkNE = (map.getTileFlags(cx2, cy2) & 0x100) != 0 ? 1 : 0;
                         // Two blocked cells in the same row, or on a diagonal, leave no gap to
                         // slip through, so x stays put.
                         if ((blkSW != 0 && blkSE != 0)
                          || (blkNW != 0 && blkNE != 0)
                          || (blkNW != 0 && blkSE != 0)
                          || (blkSW != 0 && blkNE != 0)) {
                             newX = x;
                         } else {
                             // A single blocked cell pushes x by one speed step away from its
                             // column. If none is blocked, x drifts toward one side, chosen by
                             // whether a point a quarter cell to the right is still in the same
                             // column.
                             if (blkSW != 0 && blkSE == 0 && blkNE == 0) {
                                 newX += speed;
                             } else if (blkSW == 0 && blkNW == 0 && blkSE != 0) {
                                 newX -= speed;
                             } else if (blkNW != 0 && blkNE == 0 && blkSE == 0) {
                                 newX += speed;
                             } else if (blkNW == 0 && blkSW == 0 && blkNE != 0) {
                                 newX -= speed;
                             } else if(map.worldToCellX(newX)
                                    == map.worldToCellX(newX + (map.halfCellWidth() >> 1))) {
                                 newX -= speed;
                             } else {
                                 newX += speed;
                             }
                         }
                         // halfTile now holds the upper x bound and is no longer a half width. The
                         // nudge is clamped so it cannot carry the box past the two columns
                         // tested.
                         halfTile = map.cellToWorldX(cx2) + 0x10000 + 1;
                         final int borderNeg = map.cellToWorldX(cx1) + 0x10000 - 1;
                         if (newX >= halfTile) {
                             newX = halfTile;
                         } else if (newX <= borderNeg) {
                             newX = borderNeg;
                         } 
                     }
                 } else if (dy == 0) {
                     newY = z;
                     map.traceLine(pt,
                                   newX, z,
                                   x, z,
                                   -0x10000, -0x10000,
                                   0x20000, 0x20000,
                                   0x100);
                     newX = pt[0];
                     halfTile = (map.halfCellHeight() - 0x20000);
                     final int borderNeg = newY - 0x10000 - halfTile;
                     final int cy1 = map.worldToCellY(borderNeg);
                     final int cy2 = map.worldToCellY(newY + 0x10000 + halfTile);
                     if (cy1 != cy2) {
                         int hx = -0x10000;
                         if (dx >= 0) {
                             hx = 0x10000;
                         }
                         final int cx = map.worldToCellX(wantX + hx),
                                         cx2 = cx - dx,
                                         blkSW = (map.getTileFlags(cx, cy1) & 0x100) != 0 ? 1 : 0,
                                         blkNE = (map.getTileFlags(cx, cy2) & 0x100) != 0 ? 1 : 0,
                                         blkSE = (map.getTileFlags(cx2, cy1) & 0x100) != 0 ? 1 : 0,
                                         blkNW = (map.getTileFlags(cx2, cy2) & 0x100) != 0 ? 1 : 0;
                         // Two blocked cells in one column, or on a diagonal, stop any sideways
                         // nudge.
                         if ((blkSW != 0 && blkNE != 0)
                          || (blkSE != 0 && blkNW != 0)
                          || (blkSE != 0 && blkNE != 0)
                          || (blkSW != 0 && blkNW != 0)) {
                             newY = z;
                         } else if (blkSW != 0 && blkNE == 0) {
                             newY += speed;
                         } else if (blkSW == 0 && blkNE != 0) {
                             newY -= speed;
                         } else if (blkSE != 0 && blkNW == 0) {
                             newY += speed;
                         } else if (blkSE == 0 && blkNW != 0) {
                             newY -= speed;
                         } else if(map.worldToCellY(newY)
                                == map.worldToCellY(newY + (map.halfCellHeight() >> 1))) {
                             newY -= speed;
                         } else {
                             newY += speed;
                         }
                         // Clamps the nudge on z to the span of rows cy1 to cy2, as the z branch
                         // does for x.
                         halfTile = map.cellToWorldY(cy1) + 0x10000 - 1;
                         final int borderPos = map.cellToWorldY(cy2) + 0x10000 + 1;
                         if (newY < halfTile) {
                             newY = halfTile;
                         } else if (newY > borderPos) {
                             newY = borderPos;
                         } 
                     }
                 } else {
                     final int h1 = x - 0x10000;
                     if (!map.rectTouchesFlag(h1,
                                          z + speed * dy - 0x10000,
                                          0x20000,
                                          0x20000,
                                          0x100)) {
                        newY = z + speed * dy;
                     } else {
                         map.traceLine(pt,
                                       x, newY,
                                       x, oy,
                                       -0x10000, -0x10000,
                                       0x20000, 0x20000,
                                       0x100);
                         newY = pt[1];
                     }
                     if (!map.rectTouchesFlag(x + speed * dx - 0x10000,
                                          newY - 0x10000,
                                          0x20000,
                                          0x20000,
                                          0x100)) {
                         newX = x + speed * dx;
                     } else {
                         map.traceLine(pt,
                                       newX, newY,
                                       x, newY,
                                       -0x10000, -0x10000,
                                       0x20000, 0x20000,
                                       0x100);
                         newX = pt[0];
                     }
                 }
            }
            // A blocker at the destination cancels the whole step, not just one axis.
            if (level.findBlocker(newX, newY, null) != -1) {
                newX = x;
                newY = z;
            }
            // Each axis is kept only if it stays inside the zone with the other axis left
            // unchanged. Sliding along a zone edge therefore still works.
            if (!map.isInsideZone(newX, 0, newY)) {
                if (!map.isInsideZone(newX, 0, z)) {
                    newX = x;
                }
                if (!map.isInsideZone(x, 0, newY)) {
                    newY = z;
                }
            }
            if (newX != x
             || newY != z) {
                 // dy is reused here to hold the ground height. Position, cell flags and ground
                 // state are refreshed only when the position actually changed.
                 dy = map.interpolateHeight(newX, 0, newY);
                 setPosition(newX, dy, newY);
                 sequence = map.sampleFlags(newX, dy, newY);
                 updateGround();
            }
            // Aim and animation are refreshed on every tick with input, even when collision left
            // the position unchanged.
            updateTarget();
            setAnimSet();
            playAnimSet();
        }
    }

    /**
     * Runs state 4. The projectile is spawned once, when the body animation reaches its end. The
     * state then stays until the animation stops playing.
     */
    private void updateLaunch(int dt) {
        final GameConfig world = level;
        final CollisionMap map = world.collisionMap;
        Enemy star;

        if (!actionSpawned && bodyAnim.isAtEnd()) {
            star = (Enemy)world.spawnEntity(map.templateAt(actionCode),
                                          startX, 
                                          startY, 
                                          startZ, 
                                          angle);
            // For code 0x45 the level is told about the spawned entity before launch, and
            // attachTarget runs afterwards with the current target.
            if (actionCode == 0x45) {
                world.setThrownCharge(star);
            }
            star.launch(velX, 
                        velY, 
                        velZ, 
                        0x2BFB7, 
                        1000, 
                        8);
            if (actionCode == 0x46) {
                star.delay = world.pendingDelay;
            }
            // Only code 0x44 uses up the current move. startAction rejects 0x44 when the move's
            // total is zero or below.
            if (actionCode == 0x44) {
               currentMove.consumeOne();
               world.command((byte)0x10);
            } 
            if (actionCode == 0x45) {
                world.attachTarget(target);
            }
            actionSpawned = true;
        }
        if (!bodyAnim.isPlaying()) {
            // An exhausted 0x44 move sends the character back to its default move.
            // resetToDefaultMove also switches to idle.
            if (actionCode == 0x44 && !currentMove.hasAny()) {
                resetToDefaultMove();
            } else {
                setState(0); /* return to idle state */
            }
        }
    }
    
    /**
     * A cell flagged 4 is never ground. Otherwise the character is on ground when
     * directionToFreeNeighbor returns anything other than -1.
     */
    private void updateGround() {
        final CollisionMap map = level.collisionMap;
        /* Set ground state depending on current flags */
        int cx = map.worldToCellX(x),
                cy = map.worldToCellY(z);
        if ((map.getTileFlags(cx, cy) & 4) != 0) {
            onGround = false;
            groundSurface = -1;
        } else {
            groundSurface = map.directionToFreeNeighbor(cx, cy, 2);
            onGround = groundSurface != -1;
        }
    }

    /**
     * Points the body along moveDx/moveDy, which are shifted into 16.16 for aimAt, and records the
     * result in facing. While walking, a target makes the body turn toward it: at once off ground,
     * through startTurn on ground. In other states the body faces the target directly and the head
     * sprite is hidden.
     */
    public final void updateTarget() {
        int hx = moveDx,
            hy = moveDy;

        if (hx != 0 || hy != 0) {
            aimAt(hx << 0x10, hy << 0x10);
            facing = angle;
        }
        final Entity2 e = target;
        if (e != null) {
            if (targetIndex == 1) { /* walking */
                turnToward(e);
                turnTarget = 0;
                if (!onGround || e == null) {
                    faceTarget();
                } else {
                    startTurn();
                }
            } else {
                faceEntity(e);
                headAnim.setVisible(false);
            }
        } else {
            turnTarget = turnAngle = 0;
            headAnim.setVisible(false);
        }
    }

    /**
     * A target counts as new only if it differs from the current one outside states 4 and 5. Only
     * then are the turn and animations refreshed. The focus point is stored, and world.focus is
     * moved, on every call.
     */
    public final void setTarget(Entity2 object, int x, int y, int z) {
        final GameConfig world = level;
        final boolean newTgt = ((this.target != object) && (targetIndex != 4) && (targetIndex != 5));
        this.target = object;
        focusX = x;
        focusY = y;
        focusZ = z;
        if (newTgt) {
            if (!onGround && object != null) {
                turnToward(object);
                turnTarget = 0;
            }
            updateTarget();
            setAnimSet();
            playAnimSet();
        }
        final Entity2 focus = world.focus;
        focus.setPosition(focusX, focusY, focusZ);
        focus.computeTile();
    }

    public final Entity2 getTarget() { return target; }

    public final int getX() { return focusX; }

    public final int getY() { return focusY; }

    public final int getZ() { return focusZ; }

    /**
     * Ignored while already attacking. The sound is 3 for attack type 1, 2 for type 3, and 1 for
     * every other type, including 2, which falls through to the default.
     */
    public final void startAttack() {
        if (targetIndex != 3) {
            currentMove.consumeOne();
            level.command((byte)0x10);
            int soundIndex = 1;
            switch (currentMove.attack) {
                case 1:
                    soundIndex = 3;
                    break;
                case 3:
                    soundIndex = 2;
                    break;
                case 2: 
                    soundIndex = 1;
                case 0:
                default:
                    soundIndex = 1;
            }
            level.owner.sound.play(soundIndex);
            setState(3);
        }
    }

    /**
     * Example: an aim point 10 units (655360) to the right gives velX = 655360 / 1000 = 655.
     * Integer division truncates toward zero, so very short distances become zero velocity.
     */
    public final void startAction(int code, int x, int y, int z) {
        if (code == 0x44 && 0 >= currentMove.getTotal()) {
            return;
        }
        // No new action may start during an attack, an attack hold, or another launch.
        if (targetIndex == 3 || targetIndex == 2 || targetIndex == 4) {
            return;
        }
        actionCode = code;
        actionSpawned = false;
        startX = this.x;
        startY = this.y + 0x50000;
        startZ = this.z;
        velX = (x - this.startX) / 1000;
        velY = (y - this.startY) / 1000;
        velZ = (z - this.startZ) / 1000;
        setState(4);
    }

    /**
     * Any command first ends a running reload, refilling the move, and leaves recoverTimer at -1.
     * 0x3E to 0x40 pick up moves 1 to 3, so 0x3F becomes startMove(2). These, and any unlisted
     * code, enter state 6; 0x41, 0x42 and 0x43 enter state 7.
     */
    public final void handleCommand(int k) {
        boolean attacking = true;
        if (isRecovering()) {
            currentMove.refill();
        }
        recoverTimer = -1;
        switch (k) {
        case 0x3e:
        case 0x3f:
        case 0x40:
            startMove(k - 0x3e + 1);
            break;
        case 0x41:
            attacking = false;
            startMove(4);
            break;
        case 0x42:
            attacking = false;
            startMove(5);
            break;
        case 0x43:
            attacking = false;
            addHealth(hpMax);
        }        
        setState(attacking ? 6 : 7);
    }

    /**
     * Clamps only at the top and then resyncs healthFixed. Passing hpMax therefore always fills
     * health from any value of zero or more.
     */
    public final void addHealth(int amount) {
        health += amount;
        if (health > hpMax) {
            health = hpMax;
        }
        healthFixed = health << 0x10;
    }

    /**
     * The base node is 12. It is 14 when not landed, otherwise 13 when off ground or in a state
     * other than idle and walking: isVisible is true only in state 0, isMoving only in state 1.
     */
    public final void render(Graphics3D g3, Material gobj) {
        if (!visible) { return; }
        final Transform xform = getTransform(this);

        int nodeIndex = 12;
        if (!landed) {
            nodeIndex = 14;
        } else if (!onGround || (!isVisible() && !isMoving())) {
            nodeIndex = 13;
        }

        final Node node = gobj.getNode(nodeIndex);
        node.animate(0);
        g3.render(node, xform);
        drawBody(g3, gobj);
    }

    /**
     * Draws two marker layers. The first sits at world.focus and is drawn when the target is
     * unmarked and there is a target, a modal view, or attack type 4 or 5. The second sits at the
     * target's own position and is drawn unless an overlay or modal view is active.
     */
    public final void renderEffects(Graphics3D g3, Material gobj) {
        final GameConfig world = level;
        if (!world.isRunning()) { return; }
        final Transform xform = scratchTransform;
        final Entity2 target = this.target;
        final Entity focus = world.focus;
        final short type = currentMove.attack;
        // inView needs a target, an attack type other than 4, a target that is not blocked when
        // the type is 2, and a target that canMoveTo reports as reachable from this position.
        final boolean inView = target != null && ((type != 4) && !(type == 2 && target.isBlocked()) && target.canMoveTo(x, z)),
                      marked = target != null && target.hasTypeFlag(8),
                      isOverlayActive = world.hasOverlay(),
                      modal = world.isModal();

        if (!marked && (target != null || modal || type == 5 || type == 4)) {
            int indices[] = { -1, -1, -1 };
            int frame = world.focusClock.time;
            xform.setIdentity();
            xform.postTranslate(FixedMath.toFloat(focus.x), FixedMath.toFloat(focus.y), FixedMath.toFloat(focus.z));
            if (modal) {
                indices[0] = 0x24;
                indices[1] = 0xF;
                indices[2] = 0xC;
            } else if (type == 4) {
                // Returning here also skips the target marker, which would need a target anyway.
                if (target == null) {
                    return;
                }
                indices[0] = 0x20;
                indices[1] = 0x21;
            } else if (type == 5) {
                if (world.cutscene) {
                    indices[0] = 0x22;
                    indices[1] = 0xF;
                    indices[2] = 0xC;
                } else {
                    indices[0] = 0x23;
                    indices[1] = 0x11;
                    indices[2] = 0xE;
                }
            }
            for (int i = 0; i < 3; i++) {
                if (indices[i] != -1) {
                    final Node obj = gobj.getNode(indices[i]);
                    obj.animate(frame);
                    g3.render(obj, xform);
                }
            }
        }
        if (!isOverlayActive && !modal && target != null) {
            int nodeIndex = -1;
            if (marked) {
                // A marked target gets node 0x1F or 0x1E, depending on whether its collision
                // matches 0xF.
                nodeIndex = target.collision.matches(0xF) ? 0x1F : 0x1E;
            } else {
                // Types 1, 3 and 0/2 pick a brighter node when inView. Type 4 always uses 0x19.
                // Other types leave -1, and nothing is drawn.
                switch (type) {
                case 1:
                    nodeIndex = inView ? 0x1B : 0x17;
                    break;
                case 3:
                    nodeIndex = inView ? 0x1C : 0x18;
                    break;
                case 0:
                case 2:
                    nodeIndex = inView ? 0x1A : 0x16;
                    break;
                case 4:
                    nodeIndex = 0x19;
            }
            }
            if (nodeIndex == -1) { return; }
            final Node obj = gobj.getNode(nodeIndex);
            xform.setIdentity();
            xform.postTranslate(FixedMath.toFloat(target.getX()), FixedMath.toFloat(target.getY()), FixedMath.toFloat(target.getZ()));
            obj.animate(world.markerClock.time);
            g3.render(obj, xform);
        }
    }

    /**
     * Maps the turn goal to a walking animation: 90<<16 gives 11, 180<<16 gives 13, -90<<16 gives
     * 10, and any other angle gives 12.
     */
    private short getSurfaceAnim() {
        final int targetAngle = turnTarget;
        if (targetAngle == 0x5A0000) {
            return 11;
        }
        if (targetAngle == 0xB40000) {
            return 13;
        }
        if (targetAngle == -0x5A0000) {
            return 10;
        }
        return 12;
    }
    
    /**
     * During a reload (except for attack type 4), the body keeps looping animSeq without
     * restarting. The head plays the surface turn animation, or 0 off ground, while walking.
     * Otherwise restart and loop depend on the state, and state 2 freezes both sprites on their
     * last frame.
     */
    public final void playAnimSet() {
        short anim = animSeq;
        short type = currentMove.attack;
        boolean restart = false,
                loop = true;

        if (isRecovering() && (type != 4)) {
            bodyAnim.play(anim, false, true);
            if (targetIndex == 1) { /* walking */
                if (onGround) {
                    anim = getSurfaceAnim();
                } else {
                    anim = 0;
                }
            }
            headAnim.play(anim, false, true);
        } else {
            switch (targetIndex) {
            case 0: /* idle */
                restart = true;
                break;
            case 3:
                // For attack type 3 the attack animation keeps looping without a restart, so a
                // held fire does not rewind it.
                if (type != 3) {
                    loop = false;
                    restart = true;
                }
                break;
            case 2:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10: 
            // Every state from case 2 down to here restarts the animation and plays it once. The
            // fall-through into case 1 has no effect.
            case 4:
                restart = true;
                loop = false;
            case 1: /* walking */
            }
            bodyAnim.play(anim, restart, loop);
            headAnim.play(anim, restart, loop);
            
            if (targetIndex == 2) {
                bodyAnim.setFrame(bodyAnim.getFrameCount() - 1);
                bodyAnim.setPlaying(false);
                headAnim.setFrame(headAnim.getFrameCount() - 1);
                headAnim.setPlaying(false);
            }
        }
    }
    
    /**
     * Chooses animSeq from the state, the attack type and onGround. During a reload (except for
     * type 4), only the two reload sequences are used. An unknown state logs and leaves animSeq
     * unchanged.
     */
    public final void setAnimSet() {
        final GameConfig world = level;
        short s;
        int state = targetIndex;

        if (!isRecovering() || (currentMove.attack == 4)) {
            switch (state) {
            case 0: /* Idle */
                if ((currentMove.attack == 4)
                 || (currentMove.attack == 5)) {
                    if (onGround) {
                        s = 9;
                    } else {
                        s = 14;
                    }
                } else {
                    if (onGround) {
                        s = 9;
                    } else {
                        s = 14;
                    }
                }
                break;
            case 1:
                if ((currentMove.attack == 4)
                 || (currentMove.attack == 5)) {
                    if (onGround) {
                        s = 12;
                    } else {
                        s = 8;
                    }
                } else {
                    // Walking on ground uses the turn-dependent sequence. Off ground, a present
                    // target selects sequence 0.
                    if (onGround) {
                        s = getSurfaceAnim();
                    } else if (target != null) {
                        s = 0;
                    } else {
                        s = 8;
                    }
                }
                break;
            case 3:
            case 2:
                s = 2;
                if (currentMove.attack == 1) {
                    if (targetIndex == 2) {
                        s = 1;
                    } else {
                        s = 2;
                    }
                } else if (currentMove.attack == 3) {
                    s = 2;
                }
                // Attack, frozen, hit, dying, command and launch states all clear the body turn,
                // so a turn left over from walking does not carry into them.
                turnTarget = turnAngle = 0;
                break;
            case 5:
               s = 19;
               turnTarget = turnAngle = 0;
               break;
            case 10:
                // randomInRange(0, 1) picks one of two hit animations, and the dying states below
                // use the same choice.
                if (world.owner.randomInRange(0, 1) == 0) {
                    s = 3;
                } else {
                    s = 4;
                }
                turnTarget = turnAngle = 0;
                break;
            case 8:
            case 9:
                if (world.owner.randomInRange(0, 1) == 0) {
                    s = 5;
                } else {
                    s = 6;
                }
                turnTarget = turnAngle = 0;
                break;
            case 6:
            case 7:
                s = 22;
                turnTarget = turnAngle = 0;
                break;
            case 4: 
                s = 7;
                turnTarget = turnAngle = 0;
                break;
            default:
                System.out.println("invalid state in PlayerObject.setAnimSets: " + state);
                return;
            }
        } else {
            if (onGround) {
                s = 0x20;
            } else {
                s = 0x18;
            }
        }
        animSeq = s;
    }

    /**
     * Because && binds tighter than ||, state 9 accepts nothing, and state 8 accepts only 9. An
     * unknown state is logged and rejected before targetIndex changes.
     */
    private void setState(int state) {
        final GameConfig world = level;
        // State 9 is final, and state 8 (dying) leads only on to it.
        if (isRemoved() || isRemovable() && state != 9) {
            return;
        }
        // Re-entering the current state is a no-op, so stateTime is not reset.
        if (state == targetIndex) { return; }
        // Leaving state 10 always ends the stun and sends 0x7F, even if update has not yet done
        // so.
        switch (targetIndex) {
        case 10:
            stunned = false;
            world.command((byte)0x7F);
            break;
        }
        showBadge = interrupted = false;
        switch (state) {
        case 10:
            stunned = true;
            world.owner.pauseAll();
            break;
        case 8:
            world.owner.sound.play(0);
            stunned = true;
            break;
        case 0: /* idle */
            // The direction held over an attack comes back only when returning to idle on ground
            // from a state other than walking.
            if (onGround && targetIndex != 1) {
                moveDx = savedMoveDx;
                moveDy = savedMoveDy;
            }
            break;
        case 1: /* walking */
        case 9:
        case 2:
        case 4:
        case 5:
        case 6:
        case 7:
            break;
        case 3:
            showBadge = true;
            // The walking direction is parked and zeroed, so updateTarget does not re-aim the body
            // during the attack.
            if (targetIndex == 1 || targetIndex == 0) {
                savedMoveDx = moveDx;
                savedMoveDy = moveDy;
                moveDy = moveDx = 0;
            }
            break;
        default:
            world.owner.log("invalid Player state: " + state);
            return;
        }
        targetIndex = state;
        stateTime = 0;
        updateTarget();
        setAnimSet();
        playAnimSet();
    }

    /**
     * Always returns true, even when setState refused the change.
     */
    public final boolean startMoving() {
        setState(1);
        return true;
    }

    public final boolean returnToIdle() {
        setState(0);
        return true;
    }

    /**
     * Enters state 5. If the state is already 5, nothing changes and stateTime keeps running.
     */
    public final void startFrozen() { setState(5); }

    /**
     * interrupted must be set after setState, because setState clears it.
     */
    public final void freezeLatched() { setState(5); interrupted = true; }

    /**
     * Cycles attack types in the order (attack + 1) mod 6 until it finds a move with something
     * left, whose rank is 0 or which is the default or queued move. Type 5 is skipped while a
     * charge is out or a delay is pending. Example: from type 3 the types tried are 4, 5, 0, and
     * so on.
     */
    public final void switchMove() {
        final GameConfig world = level;
        Stats next;
        int typeIndex;
        final AnimationTable table = world.owner.animations;

        // Switching cancels a running reload, refilling the move first, and leaves the timer at 0.
        if (recoverTimer > 0) {
            recoverTimer = 0;
            currentMove.refill();
        }
        world.refresh();
        if (currentMove.attack == 5) {
            table.queue(0x2B);
        }
        // True when at least one charge is out or a pending delay has been set (zero or more).
        boolean hasOnField = world.chargeOut >= 1 || world.pendingDelay >= 0;
        final Game game = world.owner;
        next = currentMove;
        typeIndex = next.attack;
        do {
            typeIndex = (typeIndex + 1) % 6;
            next = game.getStats(typeIndex);
        } while ((!next.hasAny())
               || ((next.rank != 0
                 && next != defaultMove
                 && next != queuedMove))
               || ((typeIndex == 5)
                 && hasOnField));
        if (next != null && next != currentMove) {
            previousMove = currentMove.attack;
            currentMove = next;
            world.beginTransition();
            if (previousMove == 2) {
                world.endTransition();
            }
        }
        if (currentMove.attack == 5) {
            table.play(0x2B, true, true);
        }
        // Restarting stateTime in idle also restarts the 3000 ms wait before an automatic reload.
        if (targetIndex == 0) { /* idle mode */
            stateTime = 0;
        }
        setAnimSet();
        playAnimSet();
    }
    
    /**
     * Switches back to the default move with the same transition calls that update and switchMove
     * use. It then goes to idle and sends 0x38.
     */
    public final void resetToDefaultMove() {
        previousMove = currentMove.attack;
        level.beginTransition();
        if (previousMove == 2) {
            level.endTransition();
        }
        currentMove = defaultMove;
        setState(0);
        level.command((byte)0x38);
    }

    /**
     * Moves other than 4 and 5 are reset. Moves 4 and 5 gain one through applyDamage(getTotal() +
     * 1). Move 5 also raises its limit: with maxHp 3 and a total of 3, count is 4, so setHp(4)
     * runs before applyDamage(4).
     */
    public final void startMove(int index) {
        final Stats move = level.owner.getStats(index);
        if (index != 4 && index != 5) {
            move.reset();
        } else {
            short max = move.maxHp;
            int count;
            /* grow the limit when move 5 is picked up past it */
            if ((count = move.getTotal() + 1) > max && index == 5) {
                move.setHp(count);
            }
            move.applyDamage(count);
        }
        // A move with a nonzero rank replaces any other queued move and clears that move's reload
        // display. An attack-type-2 move is queued, but the default stays current.
        if (move.rank != 0) {
            if (queuedMove != null && queuedMove != move) {
                level.clearReloading(queuedMove.attack);
            }
            queuedMove = move;
            if (queuedMove.attack == 2) {
                currentMove = defaultMove;
            } else {
                currentMove = queuedMove;
            }
        }
        level.command((byte)0x18);
    }

    /**
     * Saves the three move references and asks each of the six Stats to save its own values.
     * restoreState reverses both.
     */
    public final void saveState() {
        savedCurrentMove = currentMove;
        savedQueuedMove = queuedMove;
        savedDefaultMove = defaultMove;
        for (int i = 0; i < 6; i++) {
            level.owner.getStats(i).saveState();
        }
    }

    public final void restoreState() {
        for (int i = 0; i < 6; i++) {
            level.owner.getStats(i).restoreState();
        }
        currentMove = savedCurrentMove;
        queuedMove = savedQueuedMove;
        defaultMove = savedDefaultMove;
    }    

    /**
     * A hit is ignored while the level has a lock owner, in state 4 unless the type is 2, in
     * states 5 to 7, or once health is zero or below. In god mode the hit is still counted and
     * still stuns, but no health is lost. Example: health 1000 and dmg 250 leave 750.
     */
    public final void onCollide(int dmg, int type, Entity2 object) {
        final int state = targetIndex;
        final GameConfig world = level;

        if (world.lockOwner != null) { return; }
        if (state == 4 && type != 2) { return; }
        if (state == 5 || state == 6 || state == 7) { return; }
        if (healthFixed > 0) {
            world.refresh();
            world.hitCount++;
            world.damageTaken += dmg;
            if (!world.owner.godMode) {
                healthFixed -= dmg << 0x10;
            }
            health = healthFixed >> 16;
            world.command((byte)4);
            // A hit cancels a running reload and refills the move.
            if (isRecovering()) {
                recoverTimer = -1;
                currentMove.refill();
            }
            if (healthFixed <= 0) {
                // resetToDefaultMove briefly sets state 0 before state 8, so the attack-type-2
                // move is dropped before dying.
                if(currentMove.attack == 2) {
                    resetToDefaultMove();
                }
                setState(8);
            } else {
                // A hit while already in state 10 leaves the state and its stateTime alone,
                // because setState ignores re-entry. It still restarts the 3000 ms regeneration
                // delay.
                hitStunTimer = 3000;
                setState(10);
            }
        }
    }

    public final boolean isFrozen() {
        if (targetIndex == 5) {
            return true;
        }
        return false;
    }

    /**
     * True only once the body animation has been running for more than 100 ms in state 5.
     */
    public final boolean isFrozenLong() {
        if (targetIndex == 5 && bodyAnim.getElapsed() > 100) {
            return true;
        }
        return false;
    }

    /**
     * True only while recoverTimer is above zero; the resting values are -1 or 0.
     */
    public final boolean isRecovering() {
        if (recoverTimer > 0) {
            return true;
        }
        return false;
    }

    /**
     * Covers both the attack itself (3) and the hold that follows it (2).
     */
    public final boolean isAttacking() {
        if (targetIndex == 3
         || targetIndex == 2) {
            return true;
        }
        return false;
    }

    /**
     * True only in the launch state 4.
     */
    public final boolean isActing() {
        if (targetIndex == 4) {
            return true;
        }
        return false;
    }

    /**
     * True only in the walking state 1.
     */
    public final boolean isMoving() {
        if (targetIndex == 1) {
            return true;
        }
        return false;
    }

    /**
     * True only in state 9, from which setState allows no exit.
     */
    public final boolean isRemoved() {
        if (targetIndex == 9) {
            return true;
        }   
        return false;
    }

    /**
     * True only in the dying state 8.
     */
    public final boolean isRemovable() {
        if (targetIndex == 8) {
            return true;
        }   
        return false;
    }

    /**
     * A dying or dead player takes no more blast damage.
     */
    public final boolean isSafe() {
        return isRemovable() || isRemoved();
    }

    /**
     * True only in the idle state 0. render uses this when choosing the base node.
     */
    public final boolean isVisible() {
        if (targetIndex == 0) {
            return true;
        }
        return false;
    }
    
    /**
     * True only during hit stun, state 10.
     */
    public final boolean isSolid() {
        if (targetIndex == 10) {
            return true;
        }
        return false;
    }
}
