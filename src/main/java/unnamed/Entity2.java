/*
 * Base for level entities that keep health, a tile rectangle and the owning level. Type queries
 * read the inherited collision node: hasFlag tests that node's own mask bits, and matches checks
 * the node and its parents for an id. Movement checks run canMoveTo, then isClearTo, then
 * checkPath. checkPath reads the level's collision map and also needs hasGround to find a free
 * neighbouring cell.
 */
package unnamed;

import javax.microedition.m3g.Transform;

public abstract class Entity2 extends Entity {

	public int health;
	
	public int      speed;
	/** The current state; setState changes it, and stateTime counts the ms spent in it. */
	public int      targetIndex;
	public int      stateTime;
	public int      tileX;
	public int      tileY;
	public int      tileW;
	public int      tileH;
	public GameConfig level;
	public int      activationId = -1;

	/**
	 * One instance is shared by every Entity2 and every subclass, so its contents last only until
	 * the next user writes them.
	 */
	public static final Transform scratchTransform = new Transform();
	public static final int[]     scratch = new int[3];
	public static final int[] pointBuffer = new int[2];

	public Entity2
	(
		GameConfig levelData,
		int x,
		int y,
		int z,
		int angle,
		int triggerCell,
		int patrolPath
	)
	{
		super(-1, x, y, z, angle, triggerCell, patrolPath);

		level       = levelData;
		// With health left at 0, isRemoved reports true until a subclass or caller raises it.
		health    = 0;
		speed       = 1;
		targetIndex = -1;
		stateTime    = 0;
	}

	public void clearCache() {
		animation = null;
	}

	public void restore() {
		super.restore();
	}

	public final boolean hasHidden() {
		return super.collision.hasFlag(64);
	}

	public final boolean isFlying() {
		return super.collision.hasFlag(4);
	}

	public final boolean isSpawner() {
		return super.collision.matches(3);
	}

	public final boolean isBlocked() {
		return super.collision.matches(27);
	}

	public final boolean isTurret() {
		return super.collision.matches(39);
	}

	public final void computeTile() {
		super.sequence = level.collisionMap.sampleFlags(x, y, z);
	}

	public void onCollide
	(
		int damage,
		int type,
		Entity2 entity
	) {
	}

	public boolean isRemoved() {
		return health <= 0;
	}

	public boolean isRemovable() {
		return false;
	}

	public boolean isVisible() {
		return true;
	}

	public boolean isSolid() {
		return false;
	}

	public final void setTile
	(
		int x,
		int y,
		int width,
		int height
	)
	{
		tileX = x;
		tileY = y;
		tileW = width;
		tileH = height;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getZ() {
		return z;
	}

	public final int jitter(int value, int delta) {
		if (delta > 0) {
			// A positive delta is replaced by a random offset in [-delta, delta]; a zero or
			// negative delta is added as given.
			delta = level.owner.randomInRange(-delta, delta);
		}
		
		return value + delta;
	}

	public final boolean canReach(Entity2 other) {
		return level.collisionMap.hasClearLine(
			x,
			z,
			other.x,
			other.z,
			512
		);
	}

	public static final boolean isValidDir(int dir) {
		return dir == 2 || dir == 3 || dir == 5;
	}

	public final boolean canMoveTo
	(
		int x,
		int y
	)
	{
		if (!isVisible()) {
			// Casting to Walkable throws ClassCastException for a hidden entity whose collision
			// value is 0 but which does not implement Walkable.
			if (super.collision.value != 0) {
				return false;
			}

			else if (!((Walkable) this).isMoving()) {
				return false;
			}
		}

		return isClearTo(x, y);
	}

	public final boolean isClearTo
	(
		int x,
		int y
	)
	{
		// The entity's own x and z become the target, so the path is checked from the given point
		// toward this entity.
		return checkPath(x, y, this.x, this.z);
	}

	public final boolean checkPath
	(
		int x,
		int y,
		int targetX,
		int targetY
	)
	{
		CollisionMap map = level.collisionMap;
		
		int tx = map.worldToCellX(targetX);
		int ty = map.worldToCellY(targetY);

		// A target cell whose tile flags carry bit 4 rejects the path at once, as does an entity
		// for which hasGround is false.
		if
		(
			(map.getTileFlags(tx, ty) & 4) == 0 &&
			hasGround()
		)
		{
			// The path is accepted only when isAdjacent holds between the target cell and the cell
			// index that firstBlockingCell returns for the segment from (x, y) to the target.
			int index = map.firstBlockingCell(x, y, targetX, targetY, 2);

			x = map.columnOf(index);
			y = map.rowOf(index);

			return map.isAdjacent(tx, ty, x, y);
		}

		return false;
	}

	public final boolean hasGround() {
		CollisionMap map = level.collisionMap;

		return map.directionToFreeNeighbor
		(
			map.worldToCellX(x),
			map.worldToCellY(z),
			2
		) != -1;
	}
}
