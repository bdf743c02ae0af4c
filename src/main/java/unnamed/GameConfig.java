package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Transform;

/**
 * The gameplay screen: one mission on its CollisionMap. It builds the mission through
 * SceneRegistry, makes and recycles the actors, turns the keys into player actions, runs the stage
 * rules, the camera and the zone timelines, and draws the 3-D pass with the HUD over it.
 *
 * Stages are the rows of the level table: type 0 ends when no hostile soldier is left, type 1
 * when the player enters an exit cell, type 2 when param objectives are destroyed; the row's index
 * names the zone timeline played when the stage starts (255 none) and its flags set the alert (1),
 * shaded (2) and cutscene (4) modes.
 */
public final class GameConfig extends Widget implements KeyCodeTable {

	/** Per mission: detail text, title text, level file, scene header, scene meshes, texture. */
	public static final int[][] entries = {
		{ 71, 72, 70, 71, 72, 38 },
		{ 73, 74, 73, 74, 75, 39 }
	};
	public static byte[] configData;

	private static final int SPRITES = 60, TYPES = 61, MODELS = 62, HUD_SHEET = 20;
	/** Type group of the short-lived effects, and how long they stay. */
	private static final int EFFECTS = 77, EFFECT_MS = 500;
	/**
	 * END_MS is how long the result shows before leaving to screen 0; FLASH_MS is the red tint
	 * after a hit; TRACER_MS is a tracer's lifetime.
	 */
	private static final int END_MS = 3000, HALT_MS = 250, FLASH_MS = 200, TRACER_MS = 120;
	/**
	 * In 16.16: 35 << 16 is 35.0 units of camera distance. AIM_HEIGHT lifts the camera aim and the
	 * tracers 3 units above the player's feet.
	 */
	private static final int ZOOM = 35 << 16, PITCH = 60 << 16, AIM_HEIGHT = 3 << 16;
	/** The line of fire is tested this far, in these steps; a soldier this close is taken down. */
	private static final int AIM_DISTANCE = 24 << 16, AIM_STEP = 2 << 16, TAKEDOWN_RANGE = 3 << 16;
	/** Projection scale for a 60 degree view, 16.16. */
	private static final int FOCAL = 56756;
	private static final int SWITCH = 1 | 1 << 11, FIRE = Game.FIRE | 1 << 5;   // '0' or '#'; fire or '5'

	public CollisionMap collisionMap;
	public Walkable player;
	public Entity2 focus;
	public SpriteTableLoader spriteTable;
	/** Level objects (Enemy) and soldiers (Enemy2) now in play. */
	public final Vector enemies = new Vector();
	public final Vector enemy2s = new Vector();
	public Enemy lockOwner;
	public Enemy targetPending;
	public int barrelSpawnType = 55;
	public int objectsDestroyed;
	public int damageTaken;
	public int hitCount;
	public int chargeOut;
	public int pendingDelay = -1;
	public boolean cutscene;
	public Animation focusClock, markerClock, shellAnim, effectAnim;
	public MenuItem hud;

	private final SceneRegistry registry = new SceneRegistry();
	private Material material;
	private final Vector pool = new Vector();
	private final Vector statics = new Vector();
	private final Vector objectives = new Vector();
	private Enemy thrownCharge;
	private Enemy checkpoint;

	private int stage;
	private int stageFlags;
	private boolean stageDone;
	private int triggerCell = -1;
	private int objectivesDone;
	private int alert;
	private Timeline intro;
	private int haltTime;
	/**
	 * -1 while the mission runs; from 0 it counts the ms since the mission ended.
	 */
	private int endTime = -1;
	private boolean won;
	private int soldiers;
	private int kills;

	private boolean viewSet;
	private int viewDistance, viewPitch, viewX, viewZ;
	private final int[] camera6 = new int[6];
	private final Camera camera = new Camera();
	private final Transform transform = new Transform();
	private AnimatedSprite muzzle;
	private final SceneRenderer tint = new SceneRenderer();

	private int flashTime;
	private int lastCommand;
	private int commandTime;
	private int reloadWeapon = -1;
	/**
	 * Eight slots of five ints: x0, z0, x1, z1 and the ms left. A slot is free once its time is 0
	 * or less.
	 */
	private final int[] tracers = new int[8 * 5];
	private final int[] point = new int[3];
	private final int[] screen = new int[2];
	private int crossX, crossY;
	/**
	 * Number buffers for rounds, the "/" and the reserve, drawn as one right-aligned label.
	 */
	private final byte[][] ammoLabels = { new byte[4], new byte[1], new byte[4] };

	public GameConfig(Game owner) {
		super(owner);
	}

	private int width() {
		return owner.getWidth();
	}

	private int height() {
		return owner.getHeight();
	}

	// ---------------------------------------------------------------- Widget

	public final void onEnter() {
		Game game = owner;
		int[] mission = entries[game.lastIndex];
		game.loadConfig();
		CollisionMap.initStatics();

		spriteTable = new SpriteTableLoader();
		spriteTable.load(game.archive, SPRITES);
		focusClock = clock(5);
		markerClock = clock(6);
		shellAnim = clock(9);
		effectAnim = clock(10);
		hud = MenuItem.load(game.archive, HUD_SHEET, 0);
		muzzle = new AnimatedSprite(true, new Image2D(Image2D.RGB, 48, 16), 16, 16, new int[] { 0, 0, 16, 0, 32, 0 },
				new int[] { 40, 40, 40 });

		SceneLoader scene = registry.createScene(mission[3], mission[4], mission[5]);
		material = registry.getDefaultMaterial(TYPES, MODELS);
		// The player exists before the layer is built because spawn hands out this same object for
		// type 0 instead of making one.
		focus = new Enemy(this, 0, 0, 0, 0, -1, -1);
		player = new Walkable(this, 0, 0, 0, 0, -1, -1);
		collisionMap = registry.createLayer(mission[2], scene, material, this, 0);
		camera.setPerspective(60.0F, (float) width() / height(), 1.0F, 300.0F);

		// The level's spawn entry of type 0 places the player.
		collisionMap.setLayer(0, true);
		// startStage only sets the layer for stages past 0. Layer 0 is set just above, with true.
		startStage(0);
		game.setSoftKeys(7, 0);
		// The first paint needs a camera before any tick has run.
		updateCamera();
	}

	private Animation clock(int sprite) {
		Animation a = spriteTable.getSprite(sprite);
		a.play(0, true, true);
		return a;
	}

	public final void onExit() {
		if (intro != null) {
			intro.release();
		}
		owner.pauseAll();
	}

	public final void onShow() {
	}

	/** Tear-down: the mission's layers, meshes and model set go. */
	public final void onUnload() {
		registry.clear();
		enemies.removeAllElements();
		enemy2s.removeAllElements();
		pool.removeAllElements();
		statics.removeAllElements();
	}

	/** The tick: dt is the elapsed time in ms. */
	public final void onTick(int dt) {
		Game game = owner;
		// An open dialog freezes everything, the end countdown included. Only onKeys feeds it.
		if (game.dialogState > 0) {
			return;
		}
		// The end countdown keeps running through halts and timelines.
		if (endTime >= 0) {
			endTime += dt;
			if (endTime > END_MS) {
				game.nextScreen = 0;
			}
		}
		focusClock.advance(dt);
		markerClock.advance(dt);
		shellAnim.advance(dt);
		effectAnim.advance(dt);
		game.animations.cursor.update(dt);
		muzzle.advance(dt);
		// This may go below zero; only a positive value draws the tint.
		flashTime -= dt;
		commandTime += dt;
		for (int i = 0; i < tracers.length; i += 5) {
			tracers[i + 4] -= dt;
		}

		if (haltTime > 0) {
			// While play halts, only the objects that move on their own keep going.
			haltTime -= dt;
			for (int i = 0; i < enemies.size(); i++) {
				((Enemy) enemies.elementAt(i)).update(dt);
			}
			for (int i = 0; i < enemy2s.size(); i++) {
				((Enemy2) enemy2s.elementAt(i)).updateSpin(dt);
			}
		} else if (intro != null) {
			intro.update(dt);
			if (intro.isFinished()) {
				intro = null;
			}
		} else {
			// After the mission ends, input is ignored but the player and the map still animate.
			if (endTime < 0) {
				walk();
				aim();
			}
			player.update(dt);
			collisionMap.tick(dt);
			// 131072 is 2 units in 16.16. A grab is dropped once the player is farther than that
			// from it.
			if (targetPending != null && !player.isNear(targetPending, 131072)) {
				targetPending = null;
			}
			// endMission sets endTime, so stage rules stop and endMission is reached from here
			// only once.
			if (endTime < 0) {
				checkStage();
			}
		}
		updateCamera();
	}

	public final void onKeys(int keys, int id) {
		Game game = owner;
		if (game.dialogState > 0) {
			game.handleDialogKey(keys, id);
			return;
		}
		if (endTime < 0) {
			if (intro != null) {
				// Fire skips the zone timeline.
				if ((keys & FIRE) != 0) {
					intro.release();
					intro = null;
				}
			} else if (id == 7 || (keys & Game.BACK) != 0) {
				endMission(false);
			} else {
				if ((keys & FIRE) != 0) {
					fire();
				}
				if ((keys & SWITCH) != 0) {
					player.switchMove();
				}
			}
		}
		// Events are cleared even when keys are ignored, so presses do not pile up for later.
		game.clearEvents();
	}

	// ---------------------------------------------------------------- player

	private void walk() {
		if (getInputX() != 0 || getInputY() != 0) {
			if (player.isVisible()) {
				player.startMoving();
			}
		} else if (player.isMoving()) {
			player.returnToIdle();
		}
	}

	public final int getInputX() {
		int held = owner.held;
		// Either of two bits counts for each direction. Holding both directions cancels to 0, so
		// the result is -1, 0 or 1.
		return ((held & (Game.RIGHT | 1 << 6)) != 0 ? 1 : 0) - ((held & (Game.LEFT | 1 << 4)) != 0 ? 1 : 0);
	}

	public final int getInputY() {
		int held = owner.held;
		return ((held & (Game.DOWN | 1 << 8)) != 0 ? 1 : 0) - ((held & (Game.UP | 1 << 2)) != 0 ? 1 : 0);
	}

	/**
	 * The line of fire runs along the heading the player faces by input, which the body's turn
	 * toward the target leaves alone, so the target it picks cannot turn it away. Points of it are
	 * taken every AIM_STEP up to AIM_DISTANCE; the first hostile soldier whose screen box holds one,
	 * or objective or explosive object (flags 8, 16) within AIM_STEP of one, becomes the target,
	 * and the crosshair sits on that point (or on the line's end).
	 */
	private void aim() {
		int heading = FixedMath.toRadians(player.facing);
		int sin = FixedMath.sin(heading);
		int cos = FixedMath.cos(heading);
		// Twelve points at 2, 4 … 24 units. AIM_DISTANCE must stay a multiple of AIM_STEP, or the
		// test below never matches and the old target is kept.
		for (int d = AIM_STEP; d <= AIM_DISTANCE; d += AIM_STEP) {
			int ax = player.x + FixedMath.mul(sin, d);
			int az = player.z + FixedMath.mul(cos, d);
			int ay = collisionMap.interpolateHeight(ax, 0, az);
			point[0] = ax;
			point[1] = ay;
			point[2] = az;
			projectPoint(screen, point);
			// The crosshair follows each point, so it stops on the target's point or on the last
			// one.
			crossX = screen[0];
			crossY = screen[1];
			// At each distance soldiers are tested before objects, so a soldier wins a tie.
			for (int i = 0; i < enemy2s.size(); i++) {
				Enemy2 e = (Enemy2) enemy2s.elementAt(i);
				if (e.isFlying() && e.active && !e.isRemovable() && !e.isRemoved() && e.isInRange(crossX, crossY, 0, 0)) {
					player.setTarget(e, e.getX(), e.getY(), e.getZ());
					return;
				}
			}
			for (int i = 0; i < enemies.size(); i++) {
				Enemy e = (Enemy) enemies.elementAt(i);
				if (e.hasTypeFlag(8 | 16) && e.isVisible() && e.isWithin(ax, az, AIM_STEP)) {
					e.getPosition(point);
					player.setTarget(e, point[0], point[1], point[2]);
					return;
				}
			}
			if (d == AIM_DISTANCE) {
				player.setTarget(null, ax, ay, az);
			}
		}
	}

	/** Fire: a takedown up close, a throw for slots 4 and 5, else a shot of the current weapon. */
	private void fire() {
		Stats move = player.currentMove;
		Entity2 target = player.getTarget();
		// Fire is ignored while attacking, acting or recovering, and when the player is neither
		// visible nor moving.
		if (player.isAttacking() || player.isActing() || player.isRecovering() || !player.isVisible() && !player.isMoving()) {
			return;
		}
		// A takedown comes first whatever slot is held.
		if (target instanceof Enemy2 && player.isNear(target, TAKEDOWN_RANGE)) {
			player.freezeLatched();
			((Enemy2) target).startTakedown();
		} else if (move.attack == 4) {
			player.startAction(0x44, player.getX(), player.getY(), player.getZ());
		} else if (move.attack == 5) {
			// One timed charge at a time, each from the slot's count.
			if (thrownCharge == null && move.consumeOne() >= 0) {
				player.startAction(0x45, player.getX(), player.getY(), player.getZ());
			}
		} else if (move.hp > 0) {
			player.startAttack();
			shoot();
		}
	}

	/**
	 * The shot hits a target in clear line, with no other object's box between (the target's own
	 * box holds it), that has no cover from the player; a miss leaves a spark.
	 */
	private void shoot() {
		Entity2 target = player.getTarget();
		Stats move = player.currentMove;
		int x = player.getX();
		int z = player.getZ();
		// The tracer and the muzzle flash show on every shot, hit or miss.
		spawnTracer(player.x, player.z, x, z);
		muzzle.start(true, false);
		if (target != null && collisionMap.hasClearLine(player.x, player.z, target.x, target.z, 512)
				&& !isLineBlocked(player.x, player.z, target.x, target.z, target) && !target.canMoveTo(player.x, player.z)) {
			// Damage uses the slot's level, and the attack slot plus one as the kind.
			target.onCollide(move.level, move.attack + 1, player);
		} else {
			// The spark (type 78) sits on the ground height at the shot's end point.
			spawn(78, x, collisionMap.interpolateHeight(x, 0, z), z, 0);
		}
	}

	/** Fire held with a round left: the round goes on the next shot of the attack. */
	public final boolean fireIfHeld() {
		// Used during an attack: each extra round costs one and shows the 0x10 notice.
		if ((owner.held & FIRE) != 0 && player.currentMove.consumeOne() >= 0) {
			command((byte) 0x10);
			shoot();
			return true;
		}
		return false;
	}

	public final boolean isRunning() {
		return intro == null && endTime < 0;
	}

	public final boolean isModal() {
		return lockOwner != null;
	}

	public final boolean hasOverlay() {
		return endTime >= 0;
	}

	// ---------------------------------------------------------------- stages

	private void startStage(int n) {
		stage = n;
		stageDone = false;
		triggerCell = -1;
		// Revealed cells are per stage.
		collisionMap.clearRevealed();
		if (n > 0) {
			collisionMap.setLayer(n, false);
		}
		// Flags and the zone index are read per stage row: 1 alert, 2 shaded, 4 cutscene.
		stageFlags = collisionMap.levelFlagsAt(n);
		cutscene = (stageFlags & 4) != 0;
		int zone = collisionMap.levelIndex();
		if (zone < 255) {
			intro = collisionMap.getZone(zone);
			intro.audio = owner.sound;
			// The timeline starts from the camera as it is and ends on the one that follows the player.
			intro.setStart(collisionMap.aimX, collisionMap.aimY, collisionMap.aimZ, collisionMap.zoom, collisionMap.pitch,
					collisionMap.yaw);
			intro.setEnd(player.x, player.y + AIM_HEIGHT, player.z, ZOOM, PITCH, 0);
			intro.reset(false);
		}
	}

	private void checkStage() {
		if (player.isRemoved()) {
			// With no checkpoint touched, the player's removal loses the mission.
			if (checkpoint == null) {
				endMission(false);
				return;
			}
			// Back at the last checkpoint with the weapons saved there.
			Entity.reinit(player, checkpoint.x, checkpoint.y, checkpoint.z, 0, -1, -1);
			player.initialize();
			// Restores what activate saved when the checkpoint was touched.
			player.restoreState();
		}
		int type = collisionMap.levelType();
		// Type 1 stages finish through checkExitCell or completeStage setting stageDone, which is
		// seen here on the next tick.
		if (type == 0 && isClear() || type == 2 && objectivesDone >= collisionMap.levelParamAt(stage)) {
			stageDone = true;
		}
		if (stageDone) {
			// After the last row the mission is won.
			if (stage + 1 < collisionMap.stageCount()) {
				startStage(stage + 1);
			} else {
				endMission(true);
			}
		}
	}

	public final void setTriggerCell(int cell) {
		triggerCell = cell;
	}

	/** Applies the cell the player entered: an exit cell (category 1) ends a type-1 stage. */
	public final void checkExitCell() {
		if (collisionMap.levelType() == 1 && collisionMap.cellCategory(triggerCell) == 1) {
			stageDone = true;
		}
	}

	public final void completeStage() {
		stageDone = true;
	}

	public final void setAlert(int alert) {
		this.alert = alert;
	}

	public final void halt() {
		haltTime = HALT_MS;
	}

	/** Ends the mission; its results go to the menu's mission list. */
	private void endMission(boolean success) {
		Game game = owner;
		int mission = game.lastIndex;
		won = success;
		endTime = 0;
		// Soldiers still listed and down are counted here. Those already recycled were counted in
		// recycle.
		for (int k = 0; k < enemy2s.size(); k++) {
			if (isDown((Enemy2) enemy2s.elementAt(k))) {
				kills++;
			}
		}
		// Example: 3 kills, 2 objects, 4 hits taken and a win give 300 + 100 - 40 + 500 = 860,
		// capped at 999. A loss can go negative but is never stored.
		int score = Math.min(999, kills * 100 + objectsDestroyed * 50 - hitCount * 10 + (success ? 500 : 0));
		game.soldiersDown[mission] = kills;
		game.soldiersMet[mission] = soldiers;
		if (success) {
			// A won mission stores at least 1, so a stored score above 0 marks it won.
			game.bestScores[mission] = Math.max(game.bestScores[mission], Math.max(score, 1));
			// Only winning the highest unlocked mission unlocks the next, and never past the last
			// entry.
			if (game.unlocked == mission && mission + 1 < entries.length) {
				game.unlocked++;
			}
			game.startIndex = game.unlocked;
		}
	}

	public final boolean isAlert() {
		return alert > 0 || (stageFlags & 1) != 0;
	}

	public final boolean isShaded() {
		return (stageFlags & 2) != 0;
	}

	/** No hostile soldier or spawner is left in the stage's zone. */
	public final boolean isClear() {
		return collisionMap.isZoneClearOf(4);
	}

	public final boolean hasMinions() {
		return !isClear();
	}

	// ---------------------------------------------------------------- actors

	/** The actor factory: type 0 is the player, 27..56 soldiers (Enemy2), the rest objects (Enemy). */
	public final Entity spawn(TypeNode type, int x, int y, int z, int angle, int refA, int refB) {
		int value = type.value;
		// Both ends are soldiers: 27 and 56 inclusive.
		boolean soldier = value >= 27 && value <= 56;
		Entity2 e;
		if (value == 0) {
			e = player;
		} else {
			e = reuse(soldier);
			if (e == null) {
				e = soldier ? new Enemy2(this, x, y, z, angle, refA, refB) : new Enemy(this, x, y, z, angle, refA, refB);
			}
			if (!soldier) {
				// A pooled object would keep its old box. A width of 0 makes findBlocker skip it
				// until a box is set.
				e.setTile(0, 0, 0, 0);
			}
		}
		e.collision = type;
		Entity.reinit(e, x, y, z, angle, refA, refB);
		e.sequence = collisionMap.sampleFlags(x, y, z);
		if (e == player) {
			player.initialize();
		} else if (soldier) {
			((Enemy2) e).reacquire();
			enemy2s.addElement(e);
			// Only soldiers for which isFlying holds count toward soldiers met and toward kills.
			if (e.isFlying()) {
				soldiers++;
			}
		} else {
			enemies.addElement(e);
			if (type.matches(EFFECTS)) {
				((Enemy) e).delay = EFFECT_MS;
			}
		}
		return e;
	}

	private Entity2 reuse(boolean soldier) {
		for (int i = 0; i < pool.size(); i++) {
			Object e = pool.elementAt(i);
			if (soldier ? e instanceof Enemy2 : e instanceof Enemy) {
				// Taken out of the pool so the same object is never handed out twice.
				pool.removeElementAt(i);
				return (Entity2) e;
			}
		}
		return null;
	}

	public final Entity spawnEntity(TypeNode type, int x, int y, int z, int angle) {
		Entity e = spawn(type, x, y, z, angle, -1, -1);
		// spawn only lists the actor here. This also puts it on the map.
		collisionMap.addActor(e);
		return e;
	}

	public final Entity spawn(int type, int x, int y, int z, int angle) {
		return spawnEntity(collisionMap.templateAt(type), x, y, z, angle);
	}

	/**
	 * A removed actor leaves the lists and waits in the pool for reuse; scenery is kept. A hostile
	 * soldier that leaves down counts as brought down.
	 */
	public final void recycle(Entity e) {
		// The actor is in at most one list, so one of these removals does nothing.
		enemies.removeElement(e);
		enemy2s.removeElement(e);
		if (e instanceof Enemy2 && isDown((Enemy2) e)) {
			kills++;
		}
		// The player is never pooled, and statics stay out of the pool.
		if (e != player && e instanceof Entity2 && !statics.contains(e)) {
			((Entity2) e).clearCache();
			pool.addElement(e);
		}
	}

	public final void deactivate(Enemy2 e) {
		// Only a soldier still listed is queued, so repeated calls queue it once.
		if (enemy2s.removeElement(e)) {
			collisionMap.queueRemoval(e);
		}
	}

	private static boolean isDown(Enemy2 e) {
		return e.isFlying() && (e.isRemovable() || e.isRemoved());
	}

	public final void addStatic(Enemy2 e) {
		statics.addElement(e);
	}

	public final void activate(Enemy e) {
		// Touching the same checkpoint again keeps the state saved the first time.
		if (checkpoint != e) {
			checkpoint = e;
			player.saveState();
		}
	}

	public final void register(Enemy e) {
		objectives.addElement(e);
	}

	public final void unregister(Enemy e) {
		// Each registered objective counts once, however often it is unregistered.
		if (objectives.removeElement(e)) {
			objectivesDone++;
		}
	}

	/** The player picks up a reward: its type is the command (weapons, ammo, health). */
	public final void claim(Enemy e) {
		player.handleCommand(e.collision.value);
	}

	public final void grab(Enemy e) {
		targetPending = e;
	}

	public final void setLockOwner(Enemy e) {
		lockOwner = e;
	}

	/** The thrown charge whose countdown the HUD shows; slot 5 waits while one ticks. */
	public final void setThrownCharge(Enemy e) {
		thrownCharge = e;
		// Mirrored as 0 or 1 for the HUD.
		chargeOut = e == null ? 0 : 1;
	}

	public final void attachTarget(Entity2 target) {
		if (thrownCharge != null) {
			thrownCharge.target = target;
		}
	}

	/** Index of an object (or stationary soldier) whose box holds (x, z), other than self; -1 none. */
	public final int findBlocker(int x, int z, Entity2 self) {
		// One index runs over both lists: objects first, then soldiers at i - enemies.size().
		for (int i = 0; i < enemies.size() + enemy2s.size(); i++) {
			Entity2 e = (Entity2) (i < enemies.size() ? enemies.elementAt(i) : enemy2s.elementAt(i - enemies.size()));
			// Boxes are inclusive on all edges. A box of width 0 never blocks.
			if (e != self && e.tileW > 0 && !e.isRemoved() && x >= e.x + e.tileX && x <= e.x + e.tileX + e.tileW
					&& z >= e.z + e.tileY && z <= e.z + e.tileY + e.tileH) {
				return i;
			}
		}
		return -1;
	}

	/** True when a box other than self's lies on the line, tested every half unit. */
	public final boolean isLineBlocked(int x0, int z0, int x1, int z1, Entity2 self) {
		// The shift by 8 keeps the hypot input small; the result's shift by 7 counts half units.
		// Example: 4 units along x gives 262144 >> 8 = 1024, then 1024 >> 7 = 8 steps, so 9 points
		// are tested.
		int steps = FixedMath.hypot(x1 - x0 >> 8, z1 - z0 >> 8) >> 7;
		for (int i = 0; i <= steps; i++) {
			// The long product avoids int overflow of dx * i. With 0 steps only the start point is
			// tested.
			int x = x0 + (steps == 0 ? 0 : (int) ((long) (x1 - x0) * i / steps));
			int z = z0 + (steps == 0 ? 0 : (int) ((long) (z1 - z0) * i / steps));
			if (findBlocker(x, z, self) != -1) {
				return true;
			}
		}
		return false;
	}

	// ---------------------------------------------------------------- camera and HUD state

	/** An aiming soldier takes the camera for this frame: a negative distance eases back. */
	public final void setViewport(int distance, int pitch, int x, int z) {
		// viewSet lasts one updateCamera, so the caller must set it every frame to keep the
		// camera.
		viewSet = true;
		viewDistance = distance;
		viewPitch = pitch;
		viewX = x;
		viewZ = z;
	}

	private void updateCamera() {
		CollisionMap map = collisionMap;
		if (intro != null) {
			intro.fillValues(camera6);
			map.aimX = camera6[0];
			map.aimY = camera6[1];
			map.aimZ = camera6[2];
			map.zoom = camera6[3];
			map.pitch = camera6[4];
			map.yaw = camera6[5];
		} else {
			// A timeline drives the camera. Otherwise it follows the player or the viewport set
			// this frame.
			map.aimX = viewSet ? viewX : player.x;
			map.aimY = player.y + AIM_HEIGHT;
			map.aimZ = viewSet ? viewZ : player.z;
			// The distance is in whole units, shifted here to 16.16.
			map.zoom = viewSet ? Math.abs(viewDistance) << 16 : ZOOM;
			map.pitch = PITCH + (viewSet ? viewPitch : 0);
			map.yaw = 0;
			viewSet = false;
		}
		// Clamping applies to both paths, the timeline included.
		map.clampAimToBounds();
		map.cameraTransform();
		map.updateLayerMask();
	}

	public final void projectPoint(int[] out, int[] world) {
		collisionMap.projectToScreen(out, world, FOCAL, width(), height());
		// 16.16 screen coordinates become whole pixels.
		out[0] >>= 16;
		out[1] >>= 16;
	}

	public final void spawnTracer(int x0, int z0, int x1, int z1) {
		for (int i = 0; i < tracers.length; i += 5) {
			if (tracers[i + 4] <= 0) {
				tracers[i] = x0;
				tracers[i + 1] = z0;
				tracers[i + 2] = x1;
				tracers[i + 3] = z1;
				tracers[i + 4] = TRACER_MS;
				// With all eight slots busy the tracer is dropped.
				return;
			}
		}
	}

	/** HUD notices: 0x04 hit, 0x10 rounds, 0x18 pick-up, 0x38 weapon or reload, 0x7F stun over. */
	public final void command(byte code) {
		lastCommand = code;
		commandTime = 0;
		if (code == 0x04) {
			// A hit starts the red flash, and 0x7F cuts it short.
			flashTime = FLASH_MS;
		} else if (code == 0x7F) {
			flashTime = 0;
		}
	}

	public final void beginTransition() {
		command((byte) 0x38);
	}

	/** Putting the charge away (weapon 2) drops its reload bar. */
	public final void endTransition() {
		clearReloading(2);
	}

	public final void setReloading(int weapon) {
		reloadWeapon = weapon;
	}

	public final void clearReloading(int weapon) {
		if (reloadWeapon == weapon) {
			reloadWeapon = -1;
		}
	}

	public final void refresh() {
		owner.refresh();
	}

	// ---------------------------------------------------------------- paint

	public final void paint(Graphics g) {
		Game game = owner;
		int w = width();
		int h = height();
		g.setClip(0, 0, w, h);
		g.setColor(0);
		g.fillRect(0, 0, w, h);

		Graphics3D g3d = Graphics3D.getInstance();
		g3d.bindTarget(g);
		// The target must be released even if rendering throws, and before the 2-D tint and HUD
		// draw.
		try {
			g3d.setViewport(0, 0, w, h);
			g3d.setCamera(camera, collisionMap.cameraTransform());
			collisionMap.render(g3d);
			for (int i = 0; i < statics.size(); i++) {
				((Entity) statics.elementAt(i)).render(g3d, material);
			}
			player.renderEffects(g3d, material);
			if (muzzle.playing) {
				transform.set(Entity.getTransform(player));
				// The flash sits 5 units up and 1.5 forward in the player's own frame.
				transform.postTranslate(0.0F, 5.0F, 1.5F);
				g3d.render(muzzle, transform);
			}
		} finally {
			g3d.releaseTarget();
		}
		if (flashTime > 0) {
			tint.ambientColor = 0xFF6060;
			tint.setViewport(0, 0, w, h);
			tint.render(g);
		}
		drawTracers(g);
		drawHud(g, w, h);
		if (game.dialogState > 0) {
			game.drawDialog(g);
		}
		game.drawOverlay(g);
	}

	private void drawTracers(Graphics g) {
		g.setColor(0xFFE080);
		for (int i = 0; i < tracers.length; i += 5) {
			if (tracers[i + 4] > 0) {
				point[0] = tracers[i];
				// Both ends use the player's current height, not the height when fired.
				point[1] = player.y + AIM_HEIGHT;
				point[2] = tracers[i + 1];
				projectPoint(screen, point);
				int sx = screen[0];
				int sy = screen[1];
				point[0] = tracers[i + 2];
				point[2] = tracers[i + 3];
				projectPoint(screen, point);
				g.drawLine(sx, sy, screen[0], screen[1]);
			}
		}
	}

	private void drawHud(Graphics g, int w, int h) {
		Game game = owner;
		MenuItem font = game.getFont(3);
		Stats move = player.currentMove;

		if (intro != null) {
			// The timeline's ramp value is the height of the film bars, in tenths of a pixel.
			int bar = intro.getCurrentValue() / 10;
			g.setColor(0);
			g.fillRect(0, 0, w, bar);
			g.fillRect(0, h - bar, w, bar);
			return;
		}

		// Health
		hud.drawFrame(g, hudFrames[0], 2, 2);
		g.setColor(0x404040);
		g.fillRect(14, 3, 50, 6);
		// Green only above a third: 40 of 100 gives 120 > 100; 33 gives 99, which is red.
		g.setColor(player.health * 3 > player.hpMax ? 0x40C040 : 0xE04040);
		g.fillRect(14, 3, Math.max(0, 50 * player.health / player.hpMax), 6);

		// Weapon, rounds and reserve
		hud.drawFrame(g, Stats.hudFrameOf(move.attack), w - 64, 2);
		hud.drawFrame(g, hudFrames[1], w - 52, 2);
		game.setNumber(ammoLabels[0], move.hp);
		game.setText(ammoLabels[1], "/");
		game.setNumber(ammoLabels[2], move.mp);
		game.drawLabels(g, ammoLabels, font, w - 2, 2, Graphics.TOP | Graphics.RIGHT);

		// Slots held, in weaponSlots order
		int x = 2;
		// weaponSlots ends with -1. Slots holding nothing leave no gap.
		for (int i = 0; weaponSlots[i] != -1; i++) {
			if (game.getStats(weaponSlots[i]).hasAny()) {
				hud.drawFrame(g, Stats.hudFrameOf(weaponSlots[i]), x, h - 10);
				x += 12;
			}
		}
		hud.drawFrame(g, hudFrames[3], w - 40, h - 10);
		game.drawText(g, game.labelText(kills), font, w - 2, h - 10, Graphics.TOP | Graphics.RIGHT);

		// Reload progress, and the weapon banner after a switch or pick-up
		if (reloadWeapon >= 0 && move.gold > 0) {
			g.setColor(0xC0C0C0);
			g.drawRect(w - 54, 12, 51, 4);
			// gold is the full reload time. Example: gold 1000 with 250 ms left fills 50 - 12 = 38
			// pixels.
			g.fillRect(w - 53, 13, 50 - 50 * Math.max(0, player.recoverTimer) / move.gold, 3);
		}
		// The weapon banner shows for 1.5 s after a 0x38 or 0x18 notice.
		if ((lastCommand == 0x38 || lastCommand == 0x18) && commandTime < 1500) {
			hud.drawFrame(g, hudFrames[2], (w >> 1) - 5, 14);
		}
		AnimationTable table = game.animations;
		if (table.cursor.active) {
			table.drawAnim(g, table.cursor.groupIndex, table.cursor.position, w >> 1, h - 24);
		}

		if (thrownCharge != null) {
			thrownCharge.paintBar(g);
		}

		g.setColor(player.getTarget() != null ? 0xFF3030 : 0xFFFFFF);
		g.drawLine(crossX - 4, crossY, crossX + 4, crossY);
		g.drawLine(crossX, crossY - 4, crossX, crossY + 4);

		if (endTime >= 0) {
			game.drawString(g, won ? 86 : 87, game.getFont(2), w >> 1, h >> 1, Graphics.HCENTER | Graphics.VCENTER);
		} else {
			game.drawSoftKeys(g);
		}
	}
}
