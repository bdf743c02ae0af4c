/*
 * Runs a family of level objects whose behaviour is picked by the integer value of their collision
 * type. restore() clears every field and sets up the model, animation, health, timers and helper
 * entities for that type. update() forwards a tick to onAction() for some types only. onAction()
 * advances the animation, the blink cycle, the launch arc, the position tween and the delay
 * countdown, and then runs the per-type logic. Every state change goes through claim(), which runs
 * the entry actions for the new state and zeroes subState; when delay runs out, onTimeout() picks
 * the next step. render(), drawBody() and paintBar() read the same fields to draw the object, its
 * ground disc and a countdown bar.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

// Level object whose behaviour is selected by its collision type.
public final class Enemy extends Entity2 {
    /**
     * Set in launch() as remaining / totalMs using integer division; for example 128679 / 500
     * gives 257.
     */
    private int stepSize;       // amount taken from remaining per ms
    /**
     * Zero means no tween; onAction() interpolates toward the target only while this is positive.
     */
    private int pathLength;     // total tween duration
    /**
     * Milliseconds since setTarget(); it also drives the rank that a type 71 carrier passes to its
     * marker.
     */
    private int pathTime;       // elapsed tween time
    /**
     * End point of the tween. It is also reused for the launch end point, for the focus position
     * of type 69 and for the random drop point that claim(2) picks for type 11.
     */
    private int targetX, targetY, targetZ;
    /**
     * Copied from the current position in setTarget(), so the tween always starts where the object
     * stood at that call.
     */
    private int startX, startY, startZ;

    // Launch motion
    private int dirX, dirY, dirZ;
    /**
     * In 16.16 fixed point, where 65536 is one unit. Types 82, 57 and 58 count it down as a
     * falling height, and render() draws the ground disc while it is positive.
     */
    private int baseOffset;     // vertical offset of the model
    /**
     * Launch sets it to 65536 (one unit) for entities that match 61, and to zero otherwise.
     */
    private int restOffset;     // vertical offset kept once the launch ends
    /**
     * Used as the angle fed to FixedMath.sin, so the height of the launch arc follows it as it
     * shrinks.
     */
    private int remaining;      // launch progress, counted down to zero
    /**
     * Multiplies the sine during a launch. For falls it is the start height in whole units,
     * shifted left by 16 to give baseOffset.
     */
    private int riseSpeed;
    /**
     * Passed to Transform.postRotate, which takes degrees, about the X axis.
     */
    private int tilt;           // rotation about the X axis
    /**
     * Only used for types with flag 128; tilt settles on this value when the launch ends.
     */
    private int tiltTarget;

    /**
     * Only a positive value counts down; -1 or 0 leaves it idle. A type-specific step fires in
     * onTimeout() once it drops to zero or below.
     */
    public int delay;           // timed state-change countdown (ms)
    /**
     * What this points to depends on the type: an Enemy2 that is held or carried (types 11, 82,
     * 60), an Enemy marker (type 71) or the Walkable drawn in place of this object (type 84).
     */
    public Entity2 target;
    /**
     * A spawned entity whose remove() is called when this object enters state 5.
     */
    private Entity effect;
    /**
     * render() draws this second model only when the value is greater than 0 and inside childIds,
     * so -1 hides it.
     */
    private int animIdx;        // index of the second sub-model
    /**
     * The meaning depends on the type: a spawn counter for type 59, a rank for markers set through
     * setRank(), and 3 for types 11 and 12.
     */
    public int wave;
    /**
     * Null for types that restore() gives no sprite. onAction() and render() check for null, but
     * the claim() paths for types 11 and 13 call it directly, so those types need it set.
     */
    private Animation curAnim;  // the object's single animation
    /**
     * isVisible(), isRemovable() and isRemoved() read this as states 0, 4 and 5.
     */
    private int curState;       // behaviour state, 0..9
    /**
     * claim() zeroes it, and onAction() adds dt at the end of each full tick, so type logic can
     * wait on time spent in a state.
     */
    private int subState;       // ms spent in curState
    /**
     * Zero turns off the blink; onAction() only calls updateShake() when this is nonzero.
     */
    private int shakeDur;
    private int shakeDelay;
    private int shakeMax;

    /**
     * Only forwards to Entity2; per-type setup happens in restore().
     */
    public Enemy(GameConfig gc, int x, int y, int z, int angle, int triggerCell, int patrolPath) {
        super(gc, x, y, z, angle, triggerCell, patrolPath);
    }

    /**
     * Resets all per-object state, then configures the object by collision type. The matches()
     * checks for 61, 73 and 18 run first and return early, so an object that matches one of them
     * never reaches the switch on the raw value. For example, type 12 loads sprite 7, swaps its
     * collision to the template for type 11 and enters state 1 without a held soldier.
     */
    public final void restore() {
        super.restore();
        modelId = 0;
        animIdx = -1;
        curAnim = null;
        curState = 0;
        subState = 0;
        delay = -1;
        dirX = dirY = dirZ = 0;
        remaining = 0;
        stepSize = 0;
        pathTime = pathLength = 0;
        baseOffset = restOffset = riseSpeed = 0;
        targetX = targetY = targetZ = 0;
        startX = startY = startZ = 0;
        tilt = tiltTarget = 0;
        wave = 0;
        target = null;
        shakeDelay = 0;
        shakeDur = 0;
        shakeMax = 0;
        TypeNode collision = this.collision;
        int ct = collision.value;
        SpriteTableLoader st = level.spriteTable;
        if (collision.matches(61)) {
            setShake(500, 400);
            // claim() has no case for 3, so this only sets curState to 3 and zeroes subState.
            // checkTrigger() later looks for state 3 before it moves the object to state 0.
            claim(3);
            return;
        }
        if (collision.matches(73)) {
            setShake(250, 125);
            return;
        }
        if (collision.matches(18)) {
            // These bounds are used only for objects that match 18; all other types get their
            // bounds elsewhere or from case 26.
            setTile(-629145, -104857, 1258290, 209714);
            return;
        }
        switch (ct) {
            // Both types show model 0 with model 1 on top and a clip that keeps looping. delay = 1
            // makes onTimeout() fire on the next tick that has dt of at least 1.
            case 11:
            case 12: {
                modelId = 0;
                animIdx = 1;
                delay = 1;
                curAnim = st.getSprite(7);
                curAnim.play(1, true, true);
                if (ct != 12) {
                    // The soldier is spawned 262144 (four units) further along z and told to go
                    // idle after its attack; claim(1) lets it go again.
                    Enemy2 h = (Enemy2) level.spawn(31, x + 0, y, z + 262144, angle);
                    h.setIdleAfterAttack(true);
                    target = h;
                } else {
                    // switch to collision type 11
                    this.collision = level.collisionMap.templateAt(11);
                    claim(1);
                }
                wave = 3;
                break;
            }
            case 15:
                // health is loaded from speed, so both start at 8. The spawning branch in
                // onAction() takes one health per soldier, which caps type 15 at 8 spawns.
                speed = 8;
                health = speed;
                animIdx = 2;
                curAnim = st.getSprite(8);
                curAnim.play(1, true, true);
                break;
            case 16:
            case 17:
                speed = 8;
                health = speed;
                if (ct == 17) {
                    animIdx = 2;
                }
                break;
            case 13:
                // Same pattern as above, with a start value of 1500.
                speed = 1500;
                health = speed;
                curAnim = st.getSprite(3);
                curAnim.play(0, true, false);
                break;
            case 57:
            case 58:
                riseSpeed = 70;
                // 70 << 16 = 4587520, a fall height of 70 units. This is the same start value that
                // case 82 writes as a literal.
                baseOffset = riseSpeed << 16;
                curAnim = st.getSprite(2);
                curAnim.play(0, true, true);
                modelId = 0;
                animIdx = 2;
                break;
            case 59:
            case 60:
            case 80:
                // A negative modelId fails the bounds test in render(), so these types draw no
                // model.
                modelId = -1;
                break;
            case 82:
                curAnim = st.getSprite(2);
                curAnim.play(0, true, true);
                baseOffset = 4587520;
                // Each restore of a type 82 object alternates the shared barrelSpawnType between
                // 55 and 56; any other stored value gives 55.
                int t2 = level.barrelSpawnType == 55 ? 56 : 55;
                level.barrelSpawnType = t2;
                // The spawned soldier is carried: onAction() case 82 moves it down with baseOffset
                // and lets it go on landing.
                Enemy2 h = (Enemy2) level.spawn(t2, x, y, z, 11796480);
                h.setIdleAfterAttack(true);
                target = h;
                break;
            case 26:
                // onCollide() compares health with 700 to start the burn-down state 6.
                health = 1000;
                setTile(-196608, -196608, 393216, 393216);
                break;
            case 69:
                // Records where level.focus stands at restore time and arms a 6000 ms timeout that
                // leads to claim(2) and the type 69 blast.
                delay = 6000;
                targetX = level.focus.x;
                targetY = level.focus.y;
                targetZ = level.focus.z;
                break;
            case 81:
                curAnim = st.getSprite(2);
                // The clip plays once; when it stops, finishAnim() marks type 81 removed.
                curAnim.play(1, true, false);
                break;
        }
    }

    /**
     * Drops the references to other entities so this object no longer holds them.
     */
    public final void clearCache() {
        super.clearCache();
        target = null;
        effect = null;
    }

    // Blink cycle: the model is drawn while shakeDelay is at most shakeMax and hidden until shakeDelay reaches shakeDur.
    private void setShake(int durMs, int fadeMs) {
        shakeDur = durMs;
        shakeMax = fadeMs;
        // Because shakeDelay starts equal to shakeMax, the first updateShake() call pushes it past
        // shakeMax, so the cycle opens with the hidden phase. setShake(0, 0) turns the blink off
        // and leaves the model drawn.
        shakeDelay = shakeMax;
    }

    /**
     * Sets up a straight-line tween from the current position to the given point over duration ms.
     * onAction() applies it every tick, and while it runs it overrides any velocity.
     */
    public final void setTarget(int x, int y, int z, int duration) {
        startX = this.x; startY = this.y; startZ = this.z;
        targetX = x; targetY = y; targetZ = z;
        pathTime = 0;
        pathLength = duration;
    }

    /**
     * The direction values are movement per millisecond. remaining drops by stepSize per ms, so
     * the arc lasts about totalMs. For example launch(0, 0, 0, 128679, 500, 4) gives stepSize 257,
     * and the arc ends after about 501 ms with no sideways motion.
     */
    public final void launch(int x, int y, int z, int speed, int totalMs, int bounceHeight) {
        dirX = x;
        dirY = y;
        dirZ = z;
        remaining = speed;
        // A positive baseOffset makes render() draw the ground disc from the first frame, before
        // onAction() works out the arc height.
        baseOffset = 1;
        riseSpeed = bounceHeight;
        // A totalMs of zero would throw an ArithmeticException here.
        stepSize = remaining / totalMs;
        targetX = this.x + dirX * totalMs;
        targetY = this.y + dirY * totalMs;
        targetZ = this.z + dirZ * totalMs;
        tilt = 0;
        restOffset = 0;
        // The return means an object that has flag 128 and also matches 61 keeps restOffset at 0.
        if (collision.hasFlag(128)) {
            tiltTarget = -5898240;
            return;
        }
        if (collision.matches(61)) {
            restOffset = 65536;
        }
    }

    /**
     * State 5 is set by claim(5), which also unregisters the object from the level.
     */
    public final boolean isRemoved() { return curState == 5; }

    public final boolean isRemovable() { return curState == 4; }

    public final boolean isVisible() { return curState == 0; }

    /**
     * Runs the entry actions for nextState based on the collision value, then stores the state and
     * zeroes subState. The entry actions can arm timers, play clips, spawn or release entities and
     * start a blast through attack(). One path, the retry for type 11 in case 2, returns before
     * the state changes.
     */
    private void claim(int nextState) {
        int t = collision.value;
        GameConfig level = this.level;
        switch (nextState) {
            case 0:
                if (t == 11) {
                    // jitter with 10000 and 1500 arms the timeout that later sends type 11
                    // to state 2.
                    delay = jitter(10000, 1500);
                    curAnim.play(1, true, true);
                    break;
                }
                if (t == 13) {
                    curAnim.play(0, true, false);
                }
                break;
            case 5: {
                // The object is unregistered before the lock and removal checks, so level lists no
                // longer hold it.
                level.unregister(this);
                boolean playerAlive = !level.player.isRemoved() && !level.player.isRemovable();
                // Objects with flag 8 are not marked removed here. They only give up the level
                // lock, and only while the player is neither removable nor removed.
                if (collision.hasFlag(8)) {
                    if (playerAlive && level.lockOwner == this) {
                        level.setLockOwner(null);
                    }
                }
                else {
                    removed = true;
                }
                if (effect != null) {
                    effect.remove();
                    effect = null;
                    break;
                }
                break;
            }
            case 9:
                // Used by jumpTo(); updateEnter() waits for this clip to end and then returns to
                // state 1.
                curAnim.play(2, true, false);
                break;
            case 1:
                if (t == 11) {
                    // The held soldier is let go, and resumes normal behaviour only if it reports
                    // being engaged. modelId 1 with animIdx -1 shows a single model, and delay -1
                    // cancels any pending timeout.
                    Enemy2 h = (Enemy2) target;
                    target = null;
                    if (h != null && h.isEngaged()) {
                        h.setIdleAfterAttack(false);
                    }
                    modelId = 1;
                    animIdx = -1;
                    delay = -1;
                    curAnim.play(0, true, true);
                    break;
                }
                break;
            case 2:
                if (t == 11) {
                    Entity player = level.player;
                    // Each offset from -2048 to 2048 is shifted left by 8, so the point falls
                    // within ±524288 (±8 units) of the player on x and z.
                    int dx = ((Widget) level).owner.randomInRange(-2048, 2048);
                    int dz = ((Widget) level).owner.randomInRange(-2048, 2048);
                    targetX = player.x + (dx << 8);
                    targetY = player.y;
                    targetZ = player.z + (dz << 8);
                    // If the chosen tile lacks flag bit 1, delay = 1 retries on the next tick:
                    // onTimeout() calls claim(2) again and picks a new point, and curState stays
                    // as it was.
                    if ((level.collisionMap.tileFlagsAt(targetX, targetY, targetZ) & 1) == 0) {
                        delay = 1;
                        return;
                    }
                    delay = -1;
                    curAnim.play(2, true, false);
                    break;
                }
                else if (t == 13) {
                    curAnim.play(1, true, false);
                    break;
                }
                else if (t == 68) {
                    // The arguments are minimum damage, maximum damage, radius and damage type;
                    // 786432 is a 12-unit radius.
                    attack(25, 1550, 786432, 2);
                    break;
                }
                else if (t == 69) {
                    attack(25, 1550, 1310720, 3);
                    level.setThrownCharge(null);
                    break;
                }
                else if (t == 71) {
                    ((Enemy) target).setRank(0);
                    target = null;
                    attack(25, 2000, 786432, 4);
                    break;
                }
                else if (collision.matches(24)) {
                    attack(25, 1550, 983040, 5);
                    break;
                }
                break;
            case 4:
                // For flag 8 types, delay = 2000 means the checks for delay < 1850 in the update
                // methods pass about 150 ms after this point.
                if (collision.hasFlag(8)) {
                    level.register(this);
                    level.setAlert(1);
                    delay = 2000;
                    break;
                }
                break;
        }
        this.curState = nextState;
        subState = 0;
    }

    /**
     * Called from onAction() once delay crosses zero. Types not listed go straight to the removal
     * state 5.
     */
    private void onTimeout() {
        switch (collision.value) {
            case 69:
            case 11:
            case 68:
                claim(2);
                break;
            case 71:
                // The carrier stops where it is and falls 36 units: 36 << 16 = 2359296. In state
                // 3, onAction() sets baseOffset to (500 - subState) * 36 / 500 units, so after 250
                // ms it is 18 units, and at 500 ms it reaches 0 and claim(2) sets off the blast.
                riseSpeed = 36;
                baseOffset = 2359296;
                setPosition(x, 0, z);
                modelId = 0;
                claim(3);
                break;
            case 24:
            case 25:
                claim(2);
                break;
            case 82: {
                if (level.lockOwner == this) {
                    level.setLockOwner(null);
                }
                removed = true;
                break;
            }
            case 80:
                // Only acts in state 0; in any other state the timeout does nothing.
                if (curState == 0) {
                    level.halt();
                    ((Widget) level).owner.beginFadeIn();
                    level.spawn(79, x, y, z, 0);
                    removed = true;
                    break;
                }
                break;
            case 57:
            case 58:
                // The first expiry after a fall hides the model, stops the blink and arms a 20000
                // ms wait. The second expiry finds modelId at -1 and clears delay, which lets
                // updateSpin() arm the object again.
                if (modelId != -1) {
                    delay = 20000;
                    setShake(0, 0);
                    modelId = -1;
                    break;
                }
                delay = -1;
                break;
            default:
                claim(5);
                break;
        }
    }

    /**
     * Called by onAction() on the tick where a launch's remaining reaches zero or below, before
     * the resting offset is applied.
     */
    private void checkTrigger() {
        if (collision.matches(61)) {
            // Only an object still in state 3, as restore() left it, goes to state 0 with a 20000
            // ms timeout.
            if (curState == 3) {
                delay = 20000;
                claim(0);
            }
            return;
        }
        switch (collision.value) {
            case 69:
                dirX = 0;
                dirY = 0;
                dirZ = 0;
                setAngle(5898240);
                break;
            case 70:
                dirX = 0;
                dirY = 0;
                dirZ = 0;
                // Kept in effect so that entering state 5 removes the spawned entity as well.
                effect = level.spawn(86, x, y, z, 0);
                break;
            case 74:
            case 75:
            case 76:
                break;
            default:
                claim(2);
                break;
        }
    }

    /**
     * onAction() calls this on every tick where the animation is not playing, not just once; only
     * type 81 reacts.
     */
    private void finishAnim() {
        if (collision.value == 81) {
            removed = true;
        }
    }

    /**
     * Reacts to a hit according to the collision type. attack() passes damage types 2 to 5, so the
     * type filters below decide which blasts can set off which objects.
     */
    public final void onCollide(int damage, int dmgType, Entity2 attacker) {
        switch (collision.value) {
            case 26: {
                // A hit from a Walkable also spawns type 78, 196608 (three units) higher.
                health -= damage;
                if (attacker instanceof Walkable) {
                    level.spawn(78, x, y + 196608, z, angle);
                }
                // Only the first drop below 700 while in state 0 starts the burn-down. In state 6,
                // onAction() takes dt >> 2 per tick, so from 699 it takes about 2800 ms to go
                // below zero.
                if (curState == 0 && health < 700) {
                    claim(6);
                    effect = level.spawn(85, x, y + 196608, z, 0);
                    return;
                }
                return;
            }
            case 68: {
                // Pins the target to the current position and detonates at once through claim(2).
                targetX = x;
                targetY = y;
                targetZ = z;
                claim(2);
                break;
            }
            case 24:
            case 25: {
                // Blasts of damage type 2 (from types 68 and 26) or type 4 (from carrier 71) light
                // a 300 ms fuse; onTimeout() then calls claim(2). Blasts of type 3 or 5 are
                // ignored.
                if (dmgType == 2 || dmgType == 4) {
                    delay = 300;
                    break;
                }
                return;
            }
            case 13:
            case 15:
            case 16:
            case 17: {
                // Only damage type 3, the type 69 blast, moves these objects to state 4, and the
                // first one hit takes the free level lock.
                if (dmgType != 3) {
                    return;
                }
                claim(4);
                if (level.lockOwner == null) {
                    level.setLockOwner(this);
                    break;
                }
                break;
            }
            case 11: {
                // A hit in any state other than 0 or 2 is ignored.
                if (curState != 0 && curState != 2) {
                    return;
                }
                claim(1);
                return;
            }
        }
    }

    // Runs onAction only for the listed types.
    public final void update(int dt) {
        switch (this.collision.value) {
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 19:
            case 20:
            case 22:
            case 23:
            case 70:
            case 80:
            case 81:
            case 82:
                this.onAction(dt);
                break;
        }
    }

    /**
     * Moves the blink cycle forward. While shakeDelay is below shakeMax it climbs and is clamped
     * to shakeMax (drawn). From shakeMax it keeps climbing (hidden) until it reaches shakeDur and
     * wraps to 0. For example setShake(500, 400) shows the model for about 400 ms and hides it for
     * about 100 ms.
     */
    private void updateShake(int dt) {
        if (shakeDelay >= shakeDur) {
            shakeDelay = 0;
            return;
        }
        if (shakeDelay < shakeMax) {
            shakeDelay += dt;
            if (shakeDelay > shakeMax) {
                shakeDelay = shakeMax;
            }
            return;
        }
        shakeDelay += dt;
    }

    /**
     * The order is fixed: animation, blink, launch arc, tween, move, timeout, per-type logic, then
     * subState. A tween replaces the velocity position, and a timeout returns early, so on that
     * tick the type logic is skipped and subState does not grow.
     */
    public final void onAction(int dt) {
        Animation curAnim = this.curAnim;
        if (curAnim != null) {
            curAnim.advance(dt);
            if (!curAnim.isPlaying()) {
                finishAnim();
            }
        }
        if (shakeDur != 0) {
            updateShake(dt);
        }
        // Velocity per millisecond from launch(), checkTrigger() or attack(); it is zero unless
        // one of them set it.
        int nx = x + dirX * dt;
        int ny = y + dirY * dt;
        int nz = z + dirZ * dt;
        TypeNode collision = this.collision;
        if (remaining > 0) {
            remaining -= stepSize * dt;
            boolean hasFlag = collision.hasFlag(128);
            if (remaining <= 0) {
                checkTrigger();
                // On landing the object settles at restOffset, and flag 128 objects snap to their
                // final tilt.
                baseOffset = restOffset;
                if (hasFlag) {
                    tilt = tiltTarget;
                }
            }
            else {
                // While the arc runs, the height is restOffset plus the sine of remaining scaled
                // by riseSpeed, and tilt is backed off from tiltTarget by the cosine of four times
                // remaining.
                baseOffset = restOffset + FixedMath.sin(remaining) * riseSpeed;
                if (hasFlag) {
                    tilt = tiltTarget - FixedMath.cos(remaining << 2);
                }
            }
        }
        if (pathLength > 0) {
            pathTime += dt;
            // t is a 16.16 weight where 65536 means the end point. For example t = 16384 puts the
            // object three quarters of the way from the start and one quarter of the way from the
            // target.
            int t = FixedMath.fraction(0, pathLength << 16, pathTime << 16);
            nx = FixedMath.mul(startX, 65536 - t) + FixedMath.mul(targetX, t);
            ny = FixedMath.mul(startY, 65536 - t) + FixedMath.mul(targetY, t);
            nz = FixedMath.mul(startZ, 65536 - t) + FixedMath.mul(targetZ, t);
            // The tween is cleared only on the tick after pathTime passes pathLength, so that tick
            // still sets the position one last time.
            if (pathTime > pathLength) {
                pathLength = 0;
                pathTime = 0;
            }
        }
        // setPosition() and computeTile() run only when the position actually changed.
        if (nx != x || ny != y || nz != z) {
            setPosition(nx, ny, nz);
            computeTile();
        }
        if (delay > 0) {
            delay -= dt;
            if (delay <= 0) {
                onTimeout();
                return;
            }
        }
        CollisionMap collisionMap = level.collisionMap;
        // The collision map flags are read again after any move, so the type logic sees the new
        // position.
        sequence = collisionMap.sampleFlags(x, y, z);
        int type = collision.value;
        int curState = this.curState;
        Entity player = level.player;
        // As in restore(), matches() checks win over the switch on the raw value.
        if (collision.matches(4)) {
            updateWait(dt);
        }
        else if (collision.matches(61)) {
            // Within 262144 (four units) of the player in state 0, the level takes the object and
            // it is marked removed.
            if (curState == 0 && player.isNear(this, 262144)) {
                level.claim(this);
                removed = true;
            }
        }
        else if (collision.matches(18)) {
            updateChase(dt);
        }
        else if (collision.matches(24)) {
            updateIdle(dt);
        }
        else {
            switch (type) {
                case 68: {
                    // Touching flag 1024 within a one-by-one unit rectangle detonates the object.
                    if (collisionMap.rectTouchesFlag(x, z, 65536, 65536, 1024)) {
                        claim(2);
                        break;
                    }
                    break;
                }
                case 71: {
                    // The rank follows tween progress. With pathLength 8000: at pathTime 2000,
                    // 6000 < 8000 gives rank 1. At 4000, 12000 is not below 8000 but 6000 is,
                    // giving 2. At 6000 the rank is 3.
                    int rank = 3;
                    if (pathTime * 3 < pathLength) {
                        rank = 1;
                    } else if (pathTime * 3 >> 1 < pathLength) {
                        rank = 2;
                    }
                    // The marker shows the rank by drawing wave - 1 extra nodes in render().
                    Enemy marker = (Enemy) target;
                    marker.setRank(rank);
                    if (curState == 3) {
                        baseOffset = (500 - subState) * riseSpeed / 500;
                        baseOffset <<= 16;
                        if (baseOffset <= 0) {
                            claim(2);
                        }
                    }
                    break;
                }
                case 26: {
                    if (curState == 6) {
                        health -= dt >> 2;
                        if (health < 0) {
                            claim(2);
                            break;
                        }
                        break;
                    }
                    else if (curState == 2 && subState > 300) {
                        attack(25, 1500, 983040, 2);
                        level.spawn(79, x, y, z, angle);
                        claim(5);
                        break;
                    }
                    break;
                }
                case 15: {
                    Enemy2 soldier = (Enemy2) target;
                    if (soldier != null && soldier.isRemoved()) {
                        soldier = null;
                        target = null;
                    }
                    if (isRemovable()) {
                        // When claim(4) set delay to 2000, this fires about 150 ms after the hit
                        // and swaps to model 1 with no animation.
                        if (delay < 1850) {
                            modelId = 1;
                            animIdx = -1;
                            this.curAnim = null;
                            break;
                        }
                    }
                    else if (!isRemoved() && health > 0 && isNear(level.player, 6553600) && !isNear(level.player, 1310720) && soldier == null) {
                        if (((Widget) level).owner.randomInRange(0, 50) == 0) {
                            Enemy2 spawned = (Enemy2) level.spawn(33, x + 786432, y, z, 0);
                            // The new soldier gets triggerCell -2 rather than this object's cell,
                            // then reacquires its target.
                            spawned.triggerCell = -2;
                            spawned.reacquire();
                            --health;
                            target = spawned;
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 59: {
                    updateWave(dt);
                    break;
                }
                case 17:
                case 16: {
                    if (isRemovable() && delay < 1850) {
                        modelId = 1;
                        animIdx = -1;
                        break;
                    }
                    break;
                }
                case 82: {
                    // Carries the soldier down at 1310 per ms. From 4587520 that takes about 3502
                    // ms.
                    if (baseOffset <= 0) {
                        break;
                    }
                    baseOffset -= dt * 1310;
                    if (baseOffset < 0) {
                        baseOffset = 0;
                    }
                    Enemy2 carried = (Enemy2) target;
                    carried.setPosition(x, y + baseOffset, z);
                    carried.computeTile();
                    // On landing it spawns type 81, plays clip 1 once and lets the soldier go. The
                    // 800 ms delay then lets onTimeout() case 82 remove this object.
                    if (baseOffset == 0) {
                        level.spawn(81, x, y, z, angle);
                        this.curAnim.play(1, true, false);
                        delay = 800;
                        carried.setIdleAfterAttack(false);
                        target = null;
                        break;
                    }
                    break;
                }
                case 58:
                case 57: {
                    // Returns rather than breaks, so subState is not advanced for these types.
                    updateSpin(dt);
                    return;
                }
                case 11: {
                    updateEnter(dt);
                    break;
                }
                case 83: {
                    // Within 131072 (two units) the level activates the object and model 1 is
                    // shown.
                    if (isNear(player, 131072)) {
                        level.activate(this);
                        modelId = 1;
                        break;
                    }
                    break;
                }
                case 13: {
                    updateFlag(dt);
                    break;
                }
            }
        }
        subState += dt;
    }

    /**
     * When idle, with no delay and resting on the ground, the object is armed again. Type 58
     * always qualifies. Type 57 qualifies unless the player's current move has attack 2 and
     * nonzero hp. Either type also needs an actor matching mask 256 in triggerCell. It then falls
     * from 70 units, and on landing it shows model 1, launches a reward and starts a 1000 ms
     * blinking timeout.
     */
    private void updateSpin(int dt) {
        int t = this.collision.value;
        Walkable player = this.level.player;
        CollisionMap collisionMap = this.level.collisionMap;
        if (this.delay <= 0 && this.baseOffset <= 0) {
            boolean run = false;
            if (t == 58) {
                run = true;
            }
            else {
                Stats stats = player.currentMove;
                if (stats != null) {
                    if (stats.attack != 2 || stats.hp == 0) {
                        run = true;
                    }
                }
                else {
                    run = true;
                }
            }
            if (run && collisionMap.countActorsInCell(this.triggerCell, 256) != 0) {
                this.riseSpeed = 70;
                this.baseOffset = this.riseSpeed << 16;
                this.curAnim.play(0, true, true);
                this.modelId = 0;
                this.animIdx = 2;
            }
        }
        if (this.baseOffset > 0) {
            this.baseOffset -= dt * 1310;
            if (this.baseOffset <= 0) {
                this.level.spawn(81, this.x, this.y, this.z, this.angle);
                this.baseOffset = 0;
                this.modelId = 1;
                this.animIdx = -1;
                int b = 0;
                int rewardType;
                if (t == 57) {
                    rewardType = 63;
                }
                else {
                    // Type 58 picks reward 62, 64 or 65 from the random value; type 57 always
                    // gives 63.
                    b = ((Widget) this.level).owner.randomInRange(0, 2);
                    if (b == 0) {
                        rewardType = 62;
                    }
                    else if (b == 1) {
                        rewardType = 64;
                    }
                    else {
                        rewardType = 65;
                    }
                }
                Enemy reward = (Enemy) this.level.spawn(rewardType, this.x, this.y, this.z, this.angle);
                // No sideways motion, a 500 ms arc with riseSpeed 4, and stepSize 128679 / 500 =
                // 257.
                reward.launch(0, 0, 0, 128679, 500, 4);
                this.delay = 1000;
                this.setShake(250, 125);
            }
        }
    }

    /**
     * Used by type 59 to run the spawner waves. Each object in level.enemies that matches 60 and
     * has no live spawn gets a new Enemy2 copying its path and cell. wave counts every spawn, so
     * 11 spawns happen in total. Waves 0 to 3 give type 33, 4 to 5 give 31, 6 to 7 give 35, 8 to 9
     * give 37 and wave 10 gives 38.
     */
    private void updateWave(int dt) {
        CollisionMap collisionMap = level.collisionMap;
        // After the last spawn, the stage is completed on each tick where triggerCell has no
        // actors matching mask 4 and the level reports clear.
        if (wave >= 11) {
            if (collisionMap.countActorsInCell(triggerCell, 4) != 0) {
                return;
            }
            if (level.isClear()) {
                level.completeStage();
            }
            return;
        }
        Vector enemies = level.enemies;
        int size = enemies.size();
        for (int i = 0; i < size; ++i) {
            Enemy spawner = (Enemy) enemies.elementAt(i);
            // The wave < 11 test stops spawning partway through the list once the count is
            // reached.
            if (spawner.collision.matches(60) && wave < 11) {
                Enemy2 spawned = (Enemy2) spawner.target;
                if (spawned == null) {
                    int spawnType = 33;
                    if (wave > 9) {
                        spawnType = 38;
                    }
                    else if (wave > 7) {
                        spawnType = 37;
                    }
                    else if (wave > 5) {
                        spawnType = 35;
                    }
                    else if (wave > 3) {
                        spawnType = 31;
                    }
                    Enemy2 created = (Enemy2) level.spawn(spawnType, spawner.x, spawner.y, spawner.z, spawner.angle);
                    created.patrolPath = spawner.patrolPath;
                    created.triggerCell = spawner.triggerCell;
                    created.reacquire();
                    ++wave;
                    spawned = created;
                }
                else if (spawned.isRemoved() || spawned.isRemovable()) {
                    spawned = null;
                }
                spawner.target = spawned;
            }
        }
    }

    /**
     * Draws nothing in the hidden half of the blink. Type 84 hands drawing to its target.
     * Otherwise it draws childIds[modelId] raised by baseOffset and tilted, then the second model
     * at animIdx. Last comes at most one type-specific extra, since each extra branch returns.
     */
    public final void render(Graphics3D g3d, Material material) {
        if (shakeDelay > shakeMax) {
            return;
        }
        int modelId = this.modelId;
        TypeNode collision = this.collision;
        if (collision.value == 84) {
            ((Walkable) target).render(g3d, material);
            return;
        }
        int[] childIds = collision.childIds;
        if (childIds != null && modelId >= 0 && modelId < childIds.length) {
            Node node = material.getNode(childIds[modelId]);
            // drawBody() resets the shared scratchTransform itself, so it must run before that
            // transform is filled for this model.
            if (baseOffset > 0 || collision.matches(71)) {
                drawBody(g3d, material);
            }
            Transform transform = Entity2.scratchTransform;
            transform.set(getTransform(this));
            if (baseOffset != 0) {
                transform.postTranslate(0.0F, FixedMath.toFloat(baseOffset), 0.0F);
            }
            if (tilt != 0) {
                transform.postRotate(FixedMath.toFloat(tilt), 1.0F, 0.0F, 0.0F);
            }
            Animation curAnim = this.curAnim;
            if (curAnim != null) {
                node.animate(curAnim.time);
            }
            g3d.render(node, transform);
            int animIdx = this.animIdx;
            if (animIdx > 0 && animIdx < childIds.length) {
                node = material.getNode(childIds[animIdx]);
                if (curAnim != null) {
                    node.animate(curAnim.time);
                }
                // For type 15 the extra node 93 is drawn on roughly 30 of every 100 frames, giving
                // a flicker.
                if (collision.value == 15 && ((Widget) level).owner.randomInRange(0, 99) < 30) {
                    g3d.render(material.getNode(93), transform);
                }
                g3d.render(node, transform);
            }
            // Objects that match 18 draw the level's effect nodes 16 and 13, pushed 4 along z.
            // This happens in state 6, or in state 7 after 1000 ms.
            if (collision.matches(18) && (this.curState == 7 && this.subState >= 1000 || this.curState == 6)) {
                transform.postTranslate(0.0f, 0.0f, 4.0f);
                Animation effectAnim = this.level.effectAnim;
                node = material.getNode(16);
                node.animate(effectAnim.time);
                g3d.render(node, transform);
                node = material.getNode(13);
                node.animate(effectAnim.time);
                g3d.render(node, transform);
                return;
            }
            if (collision.value == 72 && this.wave > 1) {
                // Rank 3 draws nodes 85 and 86; rank 1 draws none.
                for (int i = 1; i < this.wave; ++i) {
                    g3d.render(material.getNode(84 + i), transform);
                }
                return;
            }
            if (collision.value == 11 && this.curAnim.isHeld()) {
                g3d.render(material.getNode(87), transform);
                return;
            }
            // In state 1 of type 83, node 88 is drawn only while the level reports minions.
            if (collision.value == 83 && this.modelId == 1 && this.level.hasMinions()) {
                g3d.render(material.getNode(88), transform);
            }
        }
    }

    /**
     * Draws node 91 as a flattened disc half a unit above the ground under the object. Its x and z
     * scale is 0.3 plus the fraction of the fall already done, so it grows from 0.3 at the start
     * to 1.3 on landing, and halfway down it is 0.8.
     */
    public final void drawBody(Graphics3D g3d, Material material) {
        CollisionMap collisionMap = this.level.collisionMap;
        Transform transform = Entity2.scratchTransform;
        transform.setIdentity();
        int x = this.x;
        int z = this.z;
        int groundHeight = collisionMap.interpolateHeight(x, 0, z);
        transform.postTranslate(FixedMath.toFloat(x), FixedMath.toFloat(groundHeight + 32768), FixedMath.toFloat(z));
        float s = 0.3f;
        if (this.baseOffset > 0 && this.riseSpeed > 0) {
            float f1 = FixedMath.toFloat(this.riseSpeed << 16);
            float f2 = FixedMath.toFloat(this.baseOffset);
            s += (f1 - f2) / f1;
        }
        transform.postScale(s, 1.0f, s);
        Node node = material.getNode(91);
        node.animate(0);
        g3d.render(node, transform);
    }

    /**
     * Draws a countdown bar where elapsed time is taken as 5000 - delay. For the first 1000 ms the
     * bar sits at the object's projected screen point. Over the next 1000 ms it slides linearly to
     * (width - 40, 32), and after that it stays there.
     */
    public final void paintBar(Graphics g) {
        int[] scratch = Entity2.scratch;
        scratch[0] = this.x;
        scratch[1] = this.y;
        scratch[2] = this.z;
        int[] pointBuffer = Entity2.pointBuffer;
        this.level.projectPoint(pointBuffer, scratch);
        int screenX = pointBuffer[0];
        int screenY = pointBuffer[1];
        // The width grows as delay falls and is capped at 40. At delay 5000, 375 - (375000 >> 10)
        // = 9, and the cap is reached once delay drops below about 4573.
        int barWidth = Math.min(375 - (75 * this.delay >> 10), 40);
        int rightX = ((Displayable) ((Widget) this.level).owner).getWidth() - 40;
        int barX = rightX;
        int barY = 32;
        if (5000 - this.delay < 1000) {
            barX = screenX;
            barY = screenY;
        }
        else {
            int progress;
            if ((progress = 5000 - this.delay - 1000) < 1000) {
                barX = (rightX - screenX) * progress / 1000 + screenX;
                barY = (32 - screenY) * progress / 1000 + screenY;
            }
        }
        g.setColor(12403010);
        g.drawRect(barX - 11, barY + 7, barWidth - 1, 11);
        g.setColor(0);
        g.fillRect(barX - 10, barY + 8, barWidth - 2, 10);
        if (barWidth >= 30) {
            Game game = ((Widget) this.level).owner;
            // Shows whole seconds rounded up: delay 2500 gives 2 + 1 = 3. Text appears only once
            // the bar is at least 30 wide.
            game.drawText(g, game.labelText(this.delay / 1000 + 1), game.getFont(2), barX + 15, barY + 9, 24);
        }
        if (this.delay < 5000) {
            this.level.hud.drawFrame(g, 0, barX, barY);
        }
    }

    /**
     * Explodes the object: stops sound 2, plays sound 6, starts a fade, halts motion and damages
     * everything in range. It then spawns type 79 on the ground, halts the level and marks this
     * object removed.
     */
    private void attack(int minDamage, int maxDamage, int attackRadius, int damageType) {
        CollisionMap collisionMap = level.collisionMap;
        ((Widget) level).owner.sound.stop(2);
        ((Widget) level).owner.sound.play(6);
        ((Widget) level).owner.beginFadeIn();
        dirX = 0;
        dirY = 0;
        dirZ = 0;
        int radiusSq = FixedMath.mul(attackRadius, attackRadius);
        Vector soldiers = level.enemy2s;
        Vector enemies = level.enemies;
        // damage falls off with squared distance, never below minDamage
        if (isNear(level.player, attackRadius) && !level.player.isSafe()) {
            int dx = x - level.player.x;
            int dz = z - level.player.z;
            // Damage is maxDamage times (1 - d²/r²). With max 1550, a 12-unit radius and a target
            // 6 units away: 1550 - 1550 * 36 / 144 = 1162.5, before fixed-point rounding.
            int dmg = maxDamage - FixedMath.div(FixedMath.mul(maxDamage, FixedMath.mul(dx, dx) + FixedMath.mul(dz, dz)), radiusSq);
            int playerDamage = dmg < minDamage ? minDamage : dmg;
            level.player.onCollide(playerDamage, damageType, this);
        }
        int size = soldiers.size();
        for (int i = 0; i < size; ++i) {
            Enemy2 soldier = (Enemy2)soldiers.elementAt(i);
            // The canMoveTo check leaves out soldiers that can still move to the blast centre.
            if (isNear(soldier, attackRadius) && !soldier.canMoveTo(x, z)) {
                int dx = x - soldier.x;
                int dz = z - soldier.z;
                int dmg = maxDamage - FixedMath.div(FixedMath.mul(maxDamage, FixedMath.mul(dx, dx) + FixedMath.mul(dz, dz)), radiusSq);
                int finalDmg = dmg < minDamage ? minDamage : dmg;
                soldier.onCollide(finalDmg, damageType, this);
            }
        }
        int eSize = enemies.size();
        for (int i = 0; i < eSize; ++i) {
            Enemy other = (Enemy)enemies.elementAt(i);
            if (other.hasTypeFlag(16) && isNear(other, attackRadius)) {
                int dx = x - other.x;
                int dz = z - other.z;
                int dmg = maxDamage - FixedMath.div(FixedMath.mul(maxDamage, FixedMath.mul(dx, dx) + FixedMath.mul(dz, dz)), radiusSq);
                int finalDmg = dmg < minDamage ? minDamage : dmg;
                // Only other entities that pass hasTypeFlag(16) are hit; chained explosions happen
                // through their own onCollide.
                other.onCollide(finalDmg, damageType, this);
            }
        }
        // The blast effect is placed at the ground height below the object, not at its current y.
        level.spawn(79, x, collisionMap.interpolateHeight(x, 0, z), z, angle);
        level.halt();
        removed = true;
    }

    /**
     * Runs type 13. States 0 and 2 switch back and forth each time the clip stops, and each
     * claim() plays the next clip. State 4 switches to model 1 and replays sprite 4 once delay is
     * below 1850. State 5 toggles pause on the stopped clip and replays it.
     */
    private void updateFlag(int dt) {
        Animation anim = curAnim;
        int state = curState;
        if (state == 0 && !anim.isPlaying()) {
            claim(2);
        }
        else if (state == 2 && !anim.isPlaying()) {
            claim(0);
        }
        else if (state == 4) {
            if (delay < 1850) {
                Animation sprite = level.spriteTable.getSprite(4);
                sprite.play(0, true, false);
                modelId = 1;
            }
        }
        else if (state == 5 && !anim.isPlaying()) {
            boolean paused = !anim.isPaused();
            anim.setPaused(paused);
            anim.play(0, true, false);
        }
    }

    /**
     * Runs type 11. In state 2, once the clip ends it sends a carrier toward the chosen target and
     * sets state 8 directly, without claim(), so subState is not zeroed. State 8 returns to state
     * 0 when the clip stops. In state 1 the player is grabbed within two units. States 0 and 2 go
     * to state 1 when the held soldier is not engaged or the player is within 10 units.
     */
    private void updateEnter(int dt) {
        int curState = this.curState;
        Walkable player = level.player;
        Animation curAnim = this.curAnim;
        if (curState == 2 && curAnim.isAtEnd()) {
            spawnPair(targetX, targetY, targetZ, 7500);
            this.curState = 8;
        }
        else if (curState == 8 && !curAnim.isPlaying()) {
            claim(0);
        }
        else if (curState == 1) {
            if (isNear(player, 131072)) {
                level.grab(this);
                modelId = 2;
                animIdx = 1;
                curAnim.play(1, true, true);
            }
        }
        else if (curState == 0 || curState == 2) {
            // The cast assumes target holds the soldier spawned in restore(); type 12 objects skip
            // this state because they start in state 1.
            if (((Enemy2) target).isEngaged() && !isNear(player, 655360)) {
                return;
            }
            claim(1);
        }
        else if (curState == 9 && curAnim.isAtEnd()) {
            curState = 1;
            this.curState = curState;
        }
        else if (curState == 1 && !curAnim.isPlaying()) {
            curAnim.play(1, true, true);
            curState = 1;
            this.curState = curState;
        }
    }

    public final void resume() {
        claim(1);
    }

    /**
     * The carrier gets a 500 ms timeout and a 1000 ms tween, and state 9 plays clip 2;
     * updateEnter() returns to state 1 when that clip ends.
     */
    public final void jumpTo(int x, int y, int z) {
        spawnPair(x, y, z, 500);
        claim(9);
    }

    public final void stop() {
        modelId = 0;
    }

    /**
     * Runs objects that match 4. In state 0, a live player within five units is frozen. If the
     * freeze lasts long, a reward is launched and the object blinks in state 4. If the player
     * breaks free first, it goes back to state 0. State 4 removes the object after 300 ms.
     */
    private void updateWait(int dt) {
        int curState = this.curState;
        Walkable player = level.player;
        if (curState == 0) {
            if (!player.isRemovable() && !player.isRemoved() && player.isNear(this, 327680)) {
                claim(1);
                player.startFrozen();
            }
        }
        else if (curState == 1) {
            if (player.isFrozenLong()) {
                ((Widget) level).owner.sound.play(5);
                claim(4);
                modelId = 1;
                setShake(200, 100);
                int t4 = this.collision.value;
                int t3;
                // Types 5 to 9 map to rewards 62 to 66; any other value gives 67.
                if (t4 == 5) {
                    t3 = 62;
                }
                else if (t4 == 6) {
                    t3 = 63;
                }
                else if (t4 == 7) {
                    t3 = 64;
                }
                else if (t4 == 8) {
                    t3 = 65;
                }
                else if (t4 == 9) {
                    t3 = 66;
                }
                else {
                    t3 = 67;
                }
                ++this.level.objectsDestroyed;
                Enemy reward = (Enemy) this.level.spawn(t3, this.x, this.y, this.z, this.angle);
                reward.launch(0, 0, 0, 128679, 500, 4);
            }
            else if (!player.isFrozen()) {
                claim(0);
            }
        }
        else if (curState == 4 && subState > 300) {
            claim(5);
        }
    }

    /**
     * Runs objects that match 18, starting once the level is clear and the trigger cell is empty.
     * It holds the level lock through a 3000 ms lead-in in state 7, then freezes the player within
     * six units the same way updateWait() does, and it is removed 750 ms after success.
     */
    private void updateChase(int dt) {
        int curState = this.curState;
        if (curState == 0) {
            if (!level.isClear()) {
                return;
            }
            int t2 = collision.value;
            int cell = triggerCell;
            // triggerCell -1 means no cell, and the chase never starts.
            if (cell != -1) {
                int mask = 4;
                // Types 20 and 23 check mask 8; all others check mask 4.
                if (t2 == 20 || t2 == 23) {
                    mask = 8;
                }
                if (level.collisionMap.countActorsInCell(cell, mask) == 0) {
                    claim(7);
                    level.setLockOwner(this);
                }
            }
        }
        else if (curState == 7) {
            // State 7 ends once subState reaches 3000 ms; subState is held at 3200 first, so it
            // stays in the 3000 to 3200 window whatever the frame length.
            if (subState >= 3200) {
                subState = 3200;
            }
            if (subState >= 3000) {
                if (level.lockOwner == this) {
                    level.setLockOwner(null);
                }
                claim(6);
            }
        }
        else if (curState == 6) {
            Walkable player = level.player;
            if (!player.isRemovable() && !player.isRemoved() && isNear(player, 393216)) {
                claim(1);
                player.startFrozen();
            }
        }
        else if (curState == 1) {
            Walkable player = level.player;
            if (player.isFrozenLong()) {
                ((Widget) level).owner.sound.play(5);
                claim(4);
                setShake(250, 125);
                modelId = 1;
            }
            else if (!player.isFrozen()) {
                claim(6);
            }
        }
        else if (curState == 4 && subState > 750) {
            claim(5);
        }
    }

    /**
     * Runs objects that match 24, only in state 0. The player within 3.5 units sets them off
     * through claim(2), which for these objects means a 15-unit blast of damage type 5.
     */
    private void updateIdle(int dt) {
        if (curState != 0) return;
        if (isNear(level.player, 229376)) {
            claim(2);
            return;
        }
        Vector soldiers = level.enemy2s;
        int size = soldiers.size();
        for (int i = 0; i < size; ++i) {
            Enemy2 soldier = (Enemy2) soldiers.elementAt(i);
            // Any unarmed soldier within 3.5 units sets off the entity just as the player does.
            if (!soldier.isArmed() && isNear(soldier, 229376)) {
                claim(2);
                return;
            }
        }
    }

    /**
     * Spawns a type 71 carrier 36 units above this object and a rank 1 type 72 marker at the
     * target. The carrier's tween lasts 500 ms longer than its timeout, so it starts to fall
     * before the tween ends. For example, 7500 gives an 8000 ms tween with the drop at 7500 ms.
     */
    public final void spawnPair(int targetX, int targetY, int targetZ, int halfDuration) {
        Enemy carrier = (Enemy) this.level.spawn(71, this.x, this.y + 2359296, this.z, 0);
        Enemy marker = (Enemy) this.level.spawn(72, targetX, targetY, targetZ, 0);
        marker.setRank(1);
        carrier.delay = halfDuration;
        carrier.setTarget(targetX, targetY + 2359296, targetZ, halfDuration + 500);
        carrier.target = marker;
    }

    /**
     * Rank 0 marks the object removed; any other rank only changes how many extra nodes render()
     * draws.
     */
    public final void setRank(int rank) {
        wave = rank;
        if (rank == 0) {
            removed = true;
        }
    }

    /**
     * Writes into the first three slots of coordBuf the position plus a per-type offset in 16.16
     * units. For example, type 17 adds (2, 4, 2), type 15 adds nothing, and other types not listed
     * add six units of height.
     */
    public final void getPosition(int[] coordBuf) {
        int x;
        int y;
        int z;
        if (collision.value == 13) {
            y = 131072;
            z = 196608;
            x = 0;
        }
        else if (collision.value == 15) {
            z = 0;
            y = 0;
            x = 0;
        }
        else if (collision.value == 17) {
            z = 131072;
            x = 131072;
            y = 262144;
        }
        else {
            z = 0;
            x = 0;
            y = 393216;
        }
        coordBuf[0] = this.x + x;
        coordBuf[1] = this.y + y;
        coordBuf[2] = this.z + z;
    }
}
