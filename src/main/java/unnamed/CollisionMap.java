/*
 * Keeps one loaded level in memory and answers spatial queries over it. loadLevel reads an archive
 * entry in a fixed order into several structures: a background node grid, a layer bitmask per
 * background cell, a tile flag grid, a height grid, trigger rectangles, anchors, point lists and
 * timelines. It also builds two actor sets: static actors held in an array, and list actors that
 * setLayer spawns from spawn entries. tick and render walk both sets, and removals from the list
 * are queued and applied together by flushRemovals. Collision helpers trace lines and rectangles
 * over the tile grid, and findPath runs A* over a 16x16 tile window. The tile, layer and height
 * grids, the actor snapshot and all search buffers are static, so every instance shares them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

/**
 * Most queries read grids and tables that only loadLevel fills, so a level must be loaded before
 * they are used.
 */
public final class CollisionMap {

	/* ---------------------------------------------------------------
	 * Fixed-point scale: all spatial values are stored at 16.16
	 * 1 world unit == 65536
	 * --------------------------------------------------------------- */
	static final int FP = 1 << 16;

	/* Camera state, all FP */
	public int aimX = 0;
	/**
	 * aim* is the requested focus, and cameraX and cameraZ hold that focus after clampAimToBounds.
	 * aimY is used directly as the camera height. pitch and yaw are degrees in 16.16, since
	 * cameraTransform passes them to Transform.postRotate, which takes degrees.
	 */
	public int aimY = 3 * FP;
	public int aimZ = 0;
	public int cameraX = 0;
	public int cameraZ = 0;
	public int zoom = 55 * FP;
	public int pitch = 60 * FP;
	public int yaw = 0;

	/* Background grid dimensions */
	private int rowCount = 0;
	/**
	 * Background grid size in cells; row i lies at z = i*scaleY and column j at x = j*scaleX.
	 */
	private int columnCount = 0;
	/**
	 * One entry per non-empty background cell, parallel to nodeGroups and transformGroups. Each
	 * entry is that cell's row-major index into frameFlags.
	 */
	private int[] visibleIndices;
	private Node[][] nodeGroups;
	private Transform[][] transformGroups;
	/**
	 * Layer bits per background cell, row-major with columnCount as stride; rows times columns
	 * must fit its 1980 entries.
	 */
	private static int[] frameFlags = new int[33 * 60];

	/* Tile flag grid dimensions */
	public int tileHeight = 0;
	/**
	 * Tiles are half a background cell on each side and are stored row-major in tileFlags with
	 * tileWidth as stride, so tileWidth*tileHeight must not exceed 7920.
	 */
	public int tileWidth = 0;

	/* Tile flag grid */
	private static int[] tileFlags = new int[80 * 99];

	/* Height grid samples */
	private static int[] heightSamples = new int[60 * 33];

	/**
	 * Static actors from kind 0 records; they are never removed, and tick and renderActors visit
	 * every one on each call.
	 */
	private Entity[] actors;
	/**
	 * List actors; every change must set dirty so that snapshotActors recopies them.
	 */
	private java.util.Stack<Entity> actorList = null;
	private SceneLoader mapInfo;
	private Material assets;
	private GameConfig actorFactory;
	/**
	 * Starts at -1 so every layer bit passes until updateLayerMask samples the grid under the
	 * camera.
	 */
	public int layerMask;
	/**
	 * cameraTransform overwrites both on each call: A is returned to the caller and B keeps the
	 * inverse for projectToScreen.
	 */
	private Transform tmpTransformA = new Transform();
	private Transform tmpTransformB = new Transform();
	private java.util.Stack<Entity> removalQueue;
	/**
	 * Seven ints per trigger rectangle: [0] is 1 once triggered, [1] and [2] are its low x and z,
	 * [3] is its width, [4] its depth, [5] a codeTable value, and [6] the subtype, -1 where 0 was
	 * stored.
	 */
	private int[][] cellData;
	private int[][] anchors;
	/**
	 * Each row holds (type, index) pairs read by resolvePoint.
	 */
	private int[][] pathLinks;
	private Timeline[] zones;
	/**
	 * Each entry holds type, index, flags, param, the cellData index of its zone, and a value.
	 * Flags, param and zone are stored one higher, so a zone of -1 turns off every zone clamp and
	 * test.
	 */
	private int[][] levelTable;
	public int currentLevel;
	/**
	 * One row per non-static actor record: [0] is the number of live actors made from it, [1] its
	 * layer bits, [2] its type id, [3..5] x, y and z, [6] param, and [7] and [8] the two
	 * references.
	 */
	private int[][] spawnData;
	private static final int[] scratchInts = new int[3];
	private static final float[] scratchVec = new float[4];
	private static boolean dirty = true;
	/**
	 * Snapshot of actorList shared by all instances; copyInto needs the list to hold at most 80
	 * actors.
	 */
	private static final Entity[] actorCache = new Entity[80];
	private static int startX, startY, goalX, goalY;
	/**
	 * Up to ten hinted cells as x, y pairs, kept across searches until resetHints clears them.
	 */
	private static int[] hintCells;
	private static int hintCount;
	/**
	 * Top-left tile of the 16x16 search window; per-cell search state is indexed relative to it.
	 */
	private static int originX, originY;

	/**
	 * The open and closed lists hold absolute keys x + y*tileWidth.
	 */
	private static int[] openList;
	private static int openCount;
	private static int[] closedList;
	private static int closedCount;
	/**
	 * Indexed [x][y] relative to the origin: cameFrom holds the parent's relative position encoded
	 * as x + y*tileWidth, costGrid the cost from the start, hScore the heuristic, and fScore their
	 * sum.
	 */
	private static int[][] cameFrom;
	private static int[][] fScore;
	private static int[][] costGrid;
	private static int[][] hScore;
	private static int pathScratch[];
	private static int pathLength;

	static {
		/* direction offsets, not referenced */
		byte[] dirDx = { 1, 1, 0, -1, -1, -1, 0, 1 };
		byte[] dirDy = { 0, 1, 1, 1, 0, -1, -1, -1 };
	}

	/**
	 * Allocates the shared search buffers only once; later calls return at once because openList
	 * is already set.
	 */
	public static final void initStatics() {
		initPathBuffers();
	}

	public CollisionMap(SceneLoader mapInfo, Material assets, GameConfig actorFactory) {
		this.mapInfo = mapInfo;
		this.assets = assets;
		this.actorFactory = actorFactory;
		layerMask = -1;
		removalQueue = new java.util.Stack<Entity>();
		removalQueue.ensureCapacity(40);
		initPathBuffers();
	}

	/**
	 * Checks X and Z only: the actor is in view when it is within 30 units of the camera on both
	 * axes, edges included. Height is ignored.
	 */
	private final boolean isInView(Entity entity) {
		int ex = entity.x, ez = entity.z;
		int maxDist = 30 * FP;
		int dx = ex - cameraX;
		if (dx > maxDist || dx < -maxDist) {
			return false;
		}
		int dz = ez - cameraZ;
		if (dz > maxDist || dz < -maxDist) {
			return false;
		}
		return true;
	}

	/**
	 * The list loop reads the snapshot and stops at a count taken beforehand, so actors added
	 * during it are not visited until a later call. The closing flush applies every queued
	 * removal, not only the ones queued here.
	 */
	public final void tick(int action) {

		Entity[] sl = actors;
		for (int i = 0; i < sl.length; i++) {
			Entity entity;
			(entity = sl[i]).onAction(action);
		}

		Vector queue = removalQueue;
		int actorCount = actorList.size();
		Entity[] snapActors = snapshotActors(actorList);
		for (int i = 0; i < actorCount; i++) {
			Entity actor;
			(actor = snapActors[i]).onAction(action);
			if (actor.removed) {
				queue.addElement(actor);
			}
		}
		flushRemovals();
	}

	/**
	 * From then on, only nodes and actors sharing a bit with the background cell under the camera
	 * are drawn.
	 */
	public final void updateLayerMask() {
		layerMask = sampleFlags(cameraX, aimY, cameraZ);
	}

	public final void addActor(Entity item) {
		actorList.addElement(item);
		dirty = true;
	}

	/**
	 * Removes the actor without the queue and without recycling it; an actor not in the list is
	 * ignored.
	 */
	public final void removeActor(Entity entity) {
		int i;
		if ((i = actorList.indexOf(entity)) != -1) {
			int[] data;
			if ((data = entity.data) != null) {
				data[0]--;
			}
			actorList.removeElementAt(i);
			dirty = true;
		}
	}

	/**
	 * Removal waits for the next flushRemovals, which also recycles the actor.
	 */
	public final void queueRemoval(Entity entity) {
		removalQueue.addElement(entity);
	}

	/**
	 * Works on scratchInts, so the aim fields keep their values; aimY is not copied back.
	 */
	public final void clampAimToBounds() {
		int[] camPos;

		(camPos = scratchInts)[0] = aimX;
		camPos[1] = aimY;
		camPos[2] = aimZ;
		clampToBounds(camPos);
		cameraX = camPos[0];
		cameraZ = camPos[2];
	}

	/**
	 * Clamps X in outPos[0] and Z in outPos[2] to stay two background cells inside the grid, then
	 * into the current zone. Example: with 4-unit cells and 20 columns, X is kept between 8 and 72
	 * units before the zone clamp.
	 */
	public final void clampToBounds(int[] outPos) {
		int cellW = cellWidth();
		int cellH = cellHeight();

		int maxY = rowCount;
		int maxX = columnCount;

		int minX = cellW * 2;
		int maxXLimit = (maxX - 2) * cellW;
		int minY = cellH * 2;
		int maxYLimit = (maxY - 2) * cellH;

		int x = outPos[0];
		int y = outPos[2];

		if (x < minX)
			x = minX;
		if (x > maxXLimit)
			x = maxXLimit;
		if (y < minY)
			y = minY;
		if (y > maxYLimit)
			y = maxYLimit;

		x = clampCameraX(x);
		y = clampCameraY(y);

		outPos[0] = x;
		outPos[2] = y;
	}

	/**
	 * Keeps posX one and a half cells inside the zone. Example: with 4-unit cells the margin is 6
	 * units, so a zone starting at 10 units and 40 units wide allows 16 to 44. With no zone, posX
	 * is returned unchanged.
	 */
	public final int clampCameraX(int posX) {
		int zoneIdx;
		if ((zoneIdx = levelTable[currentLevel][4]) >= 0) {
			int cellW;
			int margin = (cellW = cellWidth()) + (cellW >> 1);
			int[] zone;
			int lo;
			if ((lo = (zone = cellData[zoneIdx])[1] + margin) > posX) {
				return lo;
			}
			int width = zone[3] - (margin << 1);
			if (lo + width < posX) {
				return lo + width;
			}
		}
		return posX;
	}

	/**
	 * Same as clampCameraX, but on Z, using the zone's z and depth.
	 */
	public final int clampCameraY(int posY) {
		int zIdx;
		if ((zIdx = levelTable[currentLevel][4]) >= 0) {
			int cellH;
			int margin = (cellH = cellHeight()) + (cellH >> 1);
			int lo;
			int[] zone;
			if ((lo = (zone = cellData[zIdx])[2] + margin) > posY) {
				return lo;
			}
			int range = zone[4] - (margin << 1);
			if (lo + range < posY) {
				return lo + range;
			}
		}
		return posY;
	}

	/**
	 * B maps world to view: it moves the focus to the origin, turns by -yaw about Y and then pitch
	 * about X, and pushes the result back by zoom. A applies the inverse steps in reverse order
	 * and is returned. projectToScreen reads B, so it uses the camera from the latest call here.
	 */
	public final Transform cameraTransform() {

		float scale = 1.0f / FP;

		float zoomF = zoom * scale;
		float xF = cameraX * scale;
		float yF = aimY * scale;
		float zF = cameraZ * scale;
		float pitchF = pitch * scale;

		float yawF = yaw * scale;

		{
			(tmpTransformB).setIdentity();

			(tmpTransformB).postTranslate(0.0f, 0.0f, -zoomF);

			(tmpTransformB).postRotate(pitchF, 1.0f, 0.0f, 0.0f);

			(tmpTransformB).postRotate(-yawF, 0.0f, 1.0f, 0.0f);

			(tmpTransformB).postTranslate(-xF, -yF, -zF);
		}
		{

			(tmpTransformA).setIdentity();

			(tmpTransformA).postTranslate(xF, yF, zF);

			(tmpTransformA).postRotate(yawF, 0.0f, 1.0f, 0.0f);

			(tmpTransformA).postRotate(-pitchF, 1.0f, 0.0f, 0.0f);

			(tmpTransformA).postTranslate(0.0f, 0.0f, zoomF);
		}

		return tmpTransformA;
	}

	private void transformPoint(float[] point) {
		(tmpTransformB).transform(point);
	}

	/**
	 * After the view transform, X and Y are scaled by focal divided by view Z, X is negated, and
	 * each is multiplied by the full viewport size and then offset by half of it. Example: view
	 * point (1, 0, 2), focal 1 and width 240 give -0.5*240 + 120 = 0.
	 */
	public final void projectToScreen(int[] out, int[] worldPos, int focal, int vpWidth, int vpHeight) {
		float fScale = 1.0f / FP;
		float focalF = focal * fScale;
		float[] pt3d;
		(pt3d = scratchVec)[0] = worldPos[0] * fScale;
		pt3d[1] = worldPos[1] * fScale;
		pt3d[2] = worldPos[2] * fScale;
		pt3d[3] = 1.0f;
		transformPoint(pt3d);
		float w = pt3d[2];
		float invW = focalF / w;
		float px = -pt3d[0] * invW;
		float py = pt3d[1] * invW;
		float halfW = vpWidth >> 1;
		float halfH = vpHeight >> 1;
		px = px * vpWidth + halfW;
		py = py * vpHeight + halfH;
		out[0] = (int) (px * FP);
		out[1] = (int) (py * FP);
	}

	/**
	 * Background cell size in 16.16; tiles use half of it.
	 */
	public final int cellWidth() {
		return mapInfo.scaleX;
	}

	public final int cellHeight() {
		return mapInfo.scaleY;
	}

	public final int halfCellWidth() {
		return mapInfo.scaleX >> 1;
	}

	public final int halfCellHeight() {
		return mapInfo.scaleY >> 1;
	}

	/**
	 * py is ignored.
	 */
	public final int tileFlagsAt(int px, int py, int pz) {
		return getTileFlags(worldToCellX(px), worldToCellY(pz));
	}

	/**
	 * Off-grid cells read as 0, so no flag test matches outside the tile grid.
	 */
	public final int getTileFlags(int cx, int cy) {
		if (cx < 0 || cx >= tileWidth || cy < 0 || cy >= tileHeight) {
			return 0;
		}
		return (tileFlags[cy * tileWidth + cx]);
	}

	/**
	 * Tests only the four edge neighbours, in offset order (-1,0), (0,-1), (0,1), (1,0). The break
	 * leaves only the inner loop, so the last matching neighbour wins. When no neighbour matches
	 * flagMask, the result is -1.
	 */
	public final int directionToFreeNeighbor(int startX, int startY, int flagMask) {
		int bestX = startX, bestY = startY;
		for (int dx = -1; dx < 2; dx++) {
			for (int dy = -1; dy < 2; dy++) {
				if (dx == 0 && dy == 0) {
					continue;
				}
				if (dx != 0 && dy != 0) {
					continue;
				}
				int flags = getTileFlags(startX + dx, startY + dy);
				if ((flags & flagMask) != 0) {
					bestX = startX + dx;
					bestY = startY + dy;
					break;
				}
			}
		}
		return directionBetween(startX, startY, bestX, bestY);
	}

	/**
	 * The same cell also counts as adjacent.
	 */
	public final boolean isAdjacent(int ax, int ay, int bx, int by) {
		int diffX = bx - ax, diffY = by - ay;
		if (diffX > -2 && diffX < 2 && diffY > -2 && diffY < 2) {
			return true;
		}
		return false;
	}

	/**
	 * Division truncates toward zero before the mask. Examples: angle 0 gives 2, 90 units gives 0,
	 * -90 units gives 3.
	 */
	public static final int quantizeAngle(int angle) {
		/* offset by half a 45-degree step before dividing */
		int pct = angle + 1474560;
		// Each further 45 units of angle lowers the result by one, modulo 8; for example, 45 units
		// gives 1.
		int step = -pct / (45 << 16);
		step += 18;
		step &= 7;
		return step;
	}

	/**
	 * Returns 0 for +x, 2 for +y, 4 for -x and 6 for -y, with odd values between them. A slope
	 * under one half snaps to the x axis, and one over two snaps to the y axis. Example: (3, 1)
	 * gives 0 because 2 < 3, and (2, 2) gives 1.
	 */
	public final int directionBetween(int ax, int ay, int bx, int by) {
		int diffX = bx - ax;
		int diffY = by - ay;
		if (diffX == 0 && diffY == 0) {
			return -1;
		}
		if (diffY == 0) {
			return diffX < 0 ? 4 : 0;
		}
		if (diffX == 0) {
			return diffY < 0 ? 6 : 2;
		}
		if (diffX < 0 && diffY < 0) {
			if (2 * diffY > diffX) {
				return 4;
			}
			if (2 * diffX > diffY) {
				return 6;
			}
			return 5;
		}
		if (diffX > 0 && diffY < 0) {
			if (-(2 * diffY) < diffX) {
				return 0;
			}
			if (2 * diffX < -diffY) {
				return 6;
			}
			return 7;
		}
		if (diffX > 0 && diffY > 0) {
			if (2 * diffY < diffX) {
				return 0;
			}
			if (2 * diffX < diffY) {
				return 2;
			}
			return 1;
		}
		if (diffX < 0 && diffY > 0) {
			if (2 * diffY < -diffX) {
				return 4;
			}
			if (-(2 * diffX) < diffY) {
				return 2;
			}
			return 3;
		}
		return -1;
	}

	/**
	 * Steps half a unit at a time along the longer axis, and a Bresenham error term moves the
	 * other axis by half units. At each position it tests a rayW by rayH rectangle offset by halfW
	 * and halfH. It returns true at the first hit and stops with false once within half a unit of
	 * the target, which is never tested.
	 */
	public final boolean traceLine(int[] out, int lookX, int lookZ, int eyeX, int eyeZ, int halfW, int halfH, int rayW,
			int rayH, int mask) {
		int aimX = lookX, aimZ = lookZ;
		int cx = eyeX, cz = eyeZ;
		int ez = aimZ - cz, ex = aimX - cx;
		/* signed half-unit steps */
		int sz, sx;
		if (ez < 0) {
			ez = -ez;
			sz = -32768;
		} else {
			sz = 32768;
		}
		if (ex < 0) {
			ex = -ex;
			sx = -32768;
		} else {
			sx = 32768;
		}

		// The start is recorded before it is tested, so a hit at the start leaves out at the
		// start; otherwise out is the last clear position.
		out[0] = cx;
		out[1] = cz;
		if (rectTouchesFlag(cx + halfW, cz + halfH, rayW, rayH, mask)) {
			return true;
		}

		// The error increments are twice the deltas. The step before the loop moves past the
		// start, which has already been tested.
		int sdz = ez << 1;
		int sdx;
		if ((sdx = ex << 1) > sdz) {
			int err = sdz - (sdx >> 1);
			if (Math.abs(cx - aimX) < 32768) {
				return false;
			}
			if (err >= 0) {
				cz += sz;
				err -= sdx;
			}
			int x = cx + sx;
			err += sdz;
			while (Math.abs(x - aimX) >= 32768) {
				if (rectTouchesFlag(x + halfW, cz + halfH, rayW, rayH, mask)) {
					return true;
				}

				out[0] = x;
				out[1] = cz;
				if (err >= 0) {
					cz += sz;
					err -= sdx;
				}
				x += sx;
				err += sdz;
			}
		} else {
			int err = sdx - (sdz >> 1);
			if (Math.abs(cz - aimZ) < 32768) {
				return false;
			}
			if (err >= 0) {
				cx += sx;
				err -= sdz;
			}
			int z = cz + sz;
			err += sdx;
			while (Math.abs(z - aimZ) >= 32768) {
				if (rectTouchesFlag(cx + halfW, z + halfH, rayW, rayH, mask)) {
					return true;
				}

				out[0] = cx;
				out[1] = z;
				if (err >= 0) {
					cx += sx;
					err -= sdz;
				}
				z += sz;
				err += sdx;
			}
		}
		return false;
	}

	/**
	 * Example: with scaleX of 4 units, an X of 5 units becomes 2.5 half-cells; the shift keeps the
	 * integer part 2, and adding 1 gives tile 3. cellToWorldX(3) returns 4 units, the low edge of
	 * that tile.
	 */
	public final int worldToCellX(int px) {
		return ((FixedMath.div(px, mapInfo.scaleX >> 1) >> 16) + 1);
	}

	public final int worldToCellY(int pz) {
		return ((FixedMath.div(pz, mapInfo.scaleY >> 1) >> 16) + 1);
	}

	public final int cellToWorldX(int cx) {
		return ((cx - 1) * (mapInfo.scaleX >> 1));
	}

	public final int cellToWorldY(int cy) {
		return ((cy - 1) * (mapInfo.scaleY >> 1));
	}

	/**
	 * Samples only the edge, in steps of scaleX/4 on both axes; the step must be above zero for
	 * the loops to advance. All four corners are sampled but the inside is not, so a large
	 * rectangle can enclose flagged tiles without a hit.
	 */
	public final boolean rectTouchesFlag(int x, int y, int w, int h, int flag) {
		int limitX = x + w, limitH = y + h;
		int dist = mapInfo.scaleX >> 1;
		dist = dist >> 1;

		for (int cx = x; cx < limitX; cx += dist) {
			int flags = tileFlagsAt(cx, 0, y);
			if ((flags & flag) != 0) {
				return true;
			}
		}

		for (int cy = y; cy < limitH; cy += dist) {
			int flags = tileFlagsAt(limitX, 0, cy);
			if ((flags & flag) != 0) {
				return true;
			}
		}

		for (int cx = limitX; cx > x; cx -= dist) {
			int flags = tileFlagsAt(cx, 0, limitH);
			if ((flags & flag) != 0) {
				return true;
			}
		}

		for (int cy = limitH; cy > y; cy -= dist) {
			int flags = tileFlagsAt(x, 0, cy);
			if ((flags & flag) != 0) {
				return true;
			}
		}
		return false;
	}

	public final boolean hasClearLine(int ax, int ay, int bx, int by, int flag) {
		if (firstBlockingCell(ax, ay, bx, by, flag) == -1) {
			return true;
		}
		return false;
	}

	/* Walks the cell line from (bx, by) back towards (ax, ay). */
	public final int firstBlockingCell(int ax, int ay, int bx, int by, int flag) {
		// Starts in b's cell without testing it, and tests a's cell last. Example: from (2,2) to
		// (5,3) it tests (3,2), (4,3) and (5,3). It returns cellIndex of the first tested cell
		// that has a flag bit or lies off the grid, and -1 if there is none.
		int tx = worldToCellX(ax), ty = worldToCellY(ay);
		int cx = worldToCellX(bx), cy = worldToCellY(by);
		int ey = ty - cy, ex = tx - cx;
		int sy, sx;
		if (ey < 0) {
			ey = -ey;
			sy = -1;
		} else {
			sy = 1;
		}
		if (ex < 0) {
			ex = -ex;
			sx = -1;
		} else {
			sx = 1;
		}
		int sdy = ey << 1;
		int sdx;

		if ((sdx = ex << 1) > sdy) {
			int err = sdy - (sdx >> 1);
			while (cx != tx) {
				if (err >= 0) {
					cy += sy;
					err -= sdx;
				}
				cx += sx;
				err += sdy;
				int index;
				if ((index = cellIndex(cx, cy)) == -1 || (tileFlags[index] & flag) != 0) {
					return index;
				}
			}
		} else {
			int err = sdx - (sdy >> 1);
			while (cy != ty) {
				if (err >= 0) {
					cx += sx;
					err -= sdy;
				}
				cy += sy;
				err += sdx;
				int index;
				if ((index = cellIndex(cx, cy)) == -1 || (tileFlags[index] & flag) != 0) {
					return index;
				}
			}
		}
		return -1;
	}

	/**
	 * rowOf and columnOf invert this index.
	 */
	public final int cellIndex(int cx, int cy) {
		if (cx < 0 || cx >= tileWidth || cy < 0 || cy >= tileHeight) {
			return -1;
		}
		cx += cy * tileWidth;
		return cx;
	}

	public final int rowOf(int index) {
		return index / tileWidth;
	}

	public final int columnOf(int index) {
		return index % tileWidth;
	}

	/**
	 * Adding half a cell before dividing rounds to the nearest cell: column j covers j*scale plus
	 * or minus half a cell, centred where loadLevel places that column. Off-grid positions give 0,
	 * and py is unused.
	 */
	public final int sampleFlags(int px, int py, int pz) {
		int stepX = mapInfo.scaleX, stepY = mapInfo.scaleY;

		px += stepX >> 1;
		pz += stepY >> 1;
		px = (FixedMath.div(px, stepX)) >> 16;
		pz = (FixedMath.div(pz, stepY)) >> 16;

		if (px < 0 || px >= columnCount || pz < 0 || pz >= rowCount) {
			return 0;
		}

		int index = pz * columnCount + px;
		return (frameFlags[index]);
	}

	/**
	 * Blends bilinearly over rows of columnCount + 1 samples, where sample i sits half a cell
	 * before column i. Example: with 4-unit cells, X = 5 units gives 1.25 + 0.5 = 1.75, so samples
	 * 1 and 2 are weighted 0.25 and 0.75. If either pair falls outside the array, the result is 0.
	 */
	public final int interpolateHeight(int px, int py, int pz) {

		int stepX = mapInfo.scaleX, stepY = mapInfo.scaleY;

		px = FixedMath.div(px, stepX) + FP / 2;
		pz = FixedMath.div(pz, stepY) + FP / 2;
		int fx = px & 65535;
		int fz = pz & 65535;
		px >>= 16;
		pz >>= 16;

		int index = pz * (columnCount + 1) + px;
		if (index >= 0 && index + 1 < heightSamples.length) {
			py = 0;
		} else {

			return 0;
		}

		int h00 = heightSamples[index], h10 = heightSamples[index + 1];
		int h0 = FixedMath.mul(h00, FP - fx) + FixedMath.mul(h10, fx);
		index += columnCount + 1;
		if (index >= 0 && index + 1 < heightSamples.length) {
		} else {

			return 0;
		}

		int h01 = heightSamples[index], h11 = heightSamples[index + 1];
		int h1 = FixedMath.mul(h01, FP - fx) + FixedMath.mul(h11, fx);
		py = FixedMath.mul(h0, FP - fz) + FixedMath.mul(h1, fz);
		return py;
	}

	public final TypeNode templateAt(int index) {
		return assets.getType(index);
	}

	public final boolean isCellRevealed(int index) {
		if (cellData[index][0] == 1) {
			return true;
		}
		return false;
	}

	public final void revealCell(int index) {
		cellData[index][0] = 1;
	}

	/**
	 * Containment is inclusive. The event fires once per cell, to this entity and to list actors
	 * whose triggerCell equals the cell index. The cell is then marked until clearRevealed.
	 */
	public final void updateCellsFor(Entity entity) {
		// Marked cells are skipped, so a cell fires once until clearRevealed rearms it.
		int[][] cells;
		if ((cells = cellData) == null) {
			return;
		}

		int ex = entity.x, ez = entity.z;
		int x, z;
		Vector list = actorList;

		for (int ix = 0; ix < cells.length; ix++) {
			int[] data;
			if ((data = cells[ix])[0] == 0) {

				if ((x = data[1]) <= ex) {
					if (x + data[3] >= ex) {
						if ((z = data[2]) <= ez) {
							if (z + data[4] >= ez) {
								entity.onEvent(ix);

								for (int i = 0; i < list.size(); i++) {
									Entity temp;
									if ((temp = (Entity) list.elementAt(i)).triggerCell == ix) {
										temp.onEvent(ix);
									}
								}

								data[0] = 1;
							}
						}
					}
				}
			}
		}
	}

	public final void clearRevealed() {
		int[][] cells;
		if ((cells = cellData) == null) {
			return;
		}

		for (int ix = 0; ix < cells.length; ix++) {
			cells[ix][0] = 0;
		}
	}

	/**
	 * Counts actors matching mask that are not removed and lie strictly inside the rectangle,
	 * unlike the inclusive test in updateCellsFor. With no cells loaded or a bad index, the count
	 * is 0.
	 */
	public final int countActorsInCell(int index, int mask) {
		int[][] cells;
		if ((cells = cellData) != null) {
			if (index >= 0 && index < cells.length) {

			} else {
				return 0;
			}
		} else {
			return 0;
		}

		int left, top, right, bottom;
		int[] posData = cells[index];
		left = posData[1];
		top = posData[2];
		right = left + posData[3];
		bottom = top + posData[4];

		int num = 0;
		int x, z;
		for (int i = 0; i < actorList.size(); i++) {
			Entity entity;
			if ((entity = (Entity) actorList.elementAt(i)).hasTypeFlag(mask)) {
				if (!entity.isRemoved()) {
					x = entity.x;
					z = entity.z;

					if (x > left) {
						if (x < right) {
							if (z > top) {
								if (z < bottom) {
									num++;
								}
							}
						}
					}
				}
			}
		}
		return num;
	}

	public final void resolveAnchor(int[] v, int i, int t) {
		resolvePoint(v, pathLinks[i], t);
	}

	/**
	 * Point p is the pair data[2p], data[2p+1]. Type 1 takes the actorList position, which shifts
	 * as actors leave the list. Any type other than 0, 1 or 2 leaves v unchanged.
	 */
	private void resolvePoint(int[] v, int[] data, int point) {
		int i = point << 1;
		int type = data[i + 0];
		int index = data[i + 1];

		if (type == 0) {
			int[] pos = anchors[index];
			v[0] = pos[0];
			v[1] = pos[1];
			v[2] = pos[2];
		} else if (type == 1) {
			Entity entity = (Entity) actorList.elementAt(index);
			v[0] = entity.x;
			v[1] = entity.y;
			v[2] = entity.z;
		} else if (type == 2) {
			v[0] = aimX;
			v[1] = aimY;
			v[2] = aimZ;
		}
	}

	public final int pathPointCount(int index) {
		int[] link;
		return (link = pathLinks[index]).length >> 1;
	}

	public final int cellCategory(int index) {
		return cellData[index][5];
	}

	public final int cellSubtype(int index) {
		return cellData[index][6];
	}

	/**
	 * Copies only when dirty. Entries past the list size are stale, so loops must stop at the list
	 * size.
	 */
	private static final Entity[] snapshotActors(java.util.Stack<Entity> list) {
		if (dirty) {
			list.copyInto(actorCache);
			dirty = false;
		}
		return actorCache;
	}

	public static final void clearActorCache() {
		for (int i = 0; i < actorCache.length; i++) {
			actorCache[i] = null;
		}
		dirty = true;
	}

	/**
	 * Draws static actors that share a layer bit and are in view.
	 */
	private void renderActors(Graphics3D g3d) {

		Entity[] sl;
		Material assets = this.assets;
		int layerMask = this.layerMask;

		Entity entity;
		sl = actors;
		for (int i = 0; i < sl.length; i++) {
			if (((entity = sl[i]).sequence & layerMask) != 0) {

				if (isInView(entity)) {
					entity.render(g3d, assets);
				}
			}
		}

	}

	/**
	 * Sets active to true only for list actors drawn on this call.
	 */
	private void renderSprites(Graphics3D g3d) {
		Entity[] sl;
		Entity a;
		Material assets = this.assets;
		int layerMask = this.layerMask;

		int limit = actorList.size();
		sl = snapshotActors(actorList);
		for (int i = 0; i < limit; i++) {
			if (((a = sl[i]).sequence & layerMask) != 0) {
				if (isInView(a)) {
					a.render(g3d, assets);
					a.active = true;
				} else {
					a.active = false;
				}
			} else {
				a.active = false;
			}
		}
	}

	/**
	 * Draws every node of a cell when the cell's frameFlags share a bit with layerMask.
	 */
	private void renderNodes(Graphics3D g3d) {

		Node[][] nodeGroups;
		Transform[][] transformGroups;
		Node[] nodes;
		Transform[] trans;

		int layerMask = this.layerMask;
		int[] flags = frameFlags;
		int flag = 0;

		int[] idx = visibleIndices;
		nodeGroups = this.nodeGroups;
		transformGroups = this.transformGroups;
		for (int i = 0; i < nodeGroups.length; i++) {

			if (((flag = flags[idx[i]]) & layerMask) != 0) {
				{

					nodes = (nodeGroups)[i];
					trans = (transformGroups)[i];
				}
				{
					for (int j = 0; j < nodes.length; j++) {
						g3d.render(nodes[j], trans[j]);
					}
				}

			}
		}
	}

	public final void render(Graphics3D g3d) {
		renderActors(g3d);
		renderNodes(g3d);
		renderSprites(g3d);
	}

	/**
	 * The reads below follow the file format in order. An IOException ends loading silently:
	 * fields already assigned keep their new values and the rest keep their old ones.
	 */
	public final void loadLevel(int levelIndex, int state) {
		DataInputStream in = new DataInputStream(Game.getInstance().archive.openStream(levelIndex));

		try {
			int[] codeTable = LookupTables.codeTable;

			// Three leading bytes, and later a short after the grid size, are read and discarded.
			in.skip(3);

			rowCount = (in.readUnsignedShort());
			columnCount = (in.readUnsignedShort());

			Vector bgNodeList = new java.util.Stack<Node[]>();
			Vector idxList = new java.util.Stack<Integer>();
			Vector bgTransList = new java.util.Stack<Transform[]>();
			in.readUnsignedShort();

			SceneLoader mapInfo = this.mapInfo;
			int scaleX = mapInfo.scaleX, scaleY = mapInfo.scaleY;

			// Each background cell stores a count byte, then an index byte and a rotation byte for
			// each node; the low two bits of the rotation byte give quarter turns about Y.
			for (int i = 0; i < rowCount; i++) {

				int rowZ = (i * scaleY);

				for (int j = 0; j < columnCount; j++) {

					int bgCount;
					if ((bgCount = in.readUnsignedByte()) != 0) {
						Node[] nodes = new Node[bgCount];
						Transform[] trans = new Transform[bgCount];

						int columnX = (j * scaleX);

						for (int k = 0; k < bgCount; k++) {
							int nodeIndex = in.readUnsignedByte();
							int rotate = (in.readUnsignedByte() & 3);

							float tx = FixedMath.toFloat(columnX);
							float ty = 0;
							float tz = FixedMath.toFloat(rowZ);

							// A new Transform is identity, so the node sits at its cell's grid
							// point before it is turned.
							Transform xform = new Transform();
							xform.postTranslate(tx, ty, tz);
							if (rotate != 0) {
								xform.postRotate(rotate * 90.f, 0, 1, 0);
							}

							nodes[k] = mapInfo.getNode(nodeIndex);
							trans[k] = xform;
						}
						idxList.addElement(new Integer(i * columnCount + j));
						bgNodeList.addElement(nodes);
						bgTransList.addElement(trans);
					}

				}
			}
			{
				visibleIndices = new int[idxList.size()];
				for (int i = 0; i < visibleIndices.length; i++) {
					int j = ((Integer) idxList.elementAt(i)).intValue();
					visibleIndices[i] = j;
				}
			}
			nodeGroups = new Node[bgNodeList.size()][];
			(bgNodeList).copyInto(nodeGroups);

			transformGroups = new Transform[bgTransList.size()][];
			(bgTransList).copyInto(transformGroups);

			System.gc();
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
			}
			Thread.yield();

			tileHeight = (in.readUnsignedShort());

			tileWidth = (in.readUnsignedShort());

			int tileCount = tileHeight * tileWidth;
			for (int ix = 0; ix < tileCount; ix++) {
				int flag;
				// A byte with no bits outside 0xF0 gains 0x200. If bit 0x01 is clear it gains
				// 0x100, which isWalkable rejects. If it then has 0x200 without 0x20, it gains
				// 0x400. Examples: 0x00 becomes 0x700, 0x20 becomes 0x320, and 0x01 stays 0x01.
				if (((flag = in.readUnsignedByte()) & ~0xf0) == 0) {
					flag |= 0x0200;
				}
				if ((flag & 0x01) == 0) {
					flag |= 0x0100;
				}
				if ((flag & 0x0200) != 0 && (flag & 0x0020) == 0) {
					flag |= 0x0400;
				}
				tileFlags[ix] = flag;
			}

			// The two stored dimensions are only multiplied together.
			int flagCount = (in.readUnsignedShort() * in.readUnsignedShort());

			int[] idata = frameFlags;
			for (int ix = 0; ix < flagCount; ix++) {
				idata[ix] = in.readInt();
			}

			// Each sample is a byte times step plus base. Example: a byte of 10 with base 1 and
			// step 0.5 gives 6 units.
			int sampleCount = in.readUnsignedShort() * in.readUnsignedShort();
			int heightBase = (int) (in.readFloat() * FP);
			int heightStep = (int) (in.readFloat() * FP);
			for (int ix = 0; ix < sampleCount; ix++) {
				heightSamples[ix] = heightStep * in.readUnsignedByte() + heightBase;
			}

			int levelCount = in.readUnsignedShort();
			int[][] levelData = new int[levelCount][];
			for (int i = 0; i < levelCount; i++) {
				int type = in.readUnsignedByte();
				int index = in.readUnsignedByte();
				int flags = in.readUnsignedByte() - 1;
				int param = in.readUnsignedByte() - 1;
				int zoneIndex = in.readUnsignedByte() - 1;
				int value = in.readInt();
				int[] entry = new int[6];
				entry[0] = type;
				entry[1] = index;
				entry[2] = flags;
				entry[3] = param;
				entry[4] = zoneIndex;
				entry[5] = value;
				levelData[i] = entry;
			}
			levelTable = levelData;

			/* map data is stored centred on the origin */
			int startX = (scaleX * (columnCount - 1)) >> 1;
			// File positions are relative to the grid centre; adding half the grid span moves them
			// into grid space. Example: with 4-unit cells and 11 columns, the shift is 20 units. Y
			// is not shifted.
			int startZ = (scaleY * (rowCount - 1)) >> 1;

			int actorCount = in.readUnsignedShort();

			Vector staticActors = new java.util.Stack<Entity>();
			staticActors.ensureCapacity(actorCount);

			actorList = new java.util.Stack<Entity>();
			actorList.ensureCapacity(actorCount);

			Vector moving = new java.util.Stack<int[]>();
			moving.ensureCapacity(actorCount);

			for (int ix = 0; ix < actorCount; ix++) {
				int kind = in.readUnsignedByte();
				int id = in.readInt();
				int x = (int) (in.readFloat() * FP) + startX;
				int y = (int) (in.readFloat() * FP);
				int z = (int) (in.readFloat() * FP) + startZ;
				int param = (int) (in.readFloat() * FP);
				int refA = in.readUnsignedByte() - 1;
				int refB = in.readUnsignedByte() - 1;

				// Kind 0 records become static actors tagged with their cell's layer bits. Other
				// kinds read an extra layer-bits int and become spawn entries with a live count of
				// 0, which setLayer later turns into actors.
				if (kind == 0) {
					Entity entity = new Entity(id, x, y, z, param, refA, refB);
					entity.sequence = sampleFlags(x, y, z);
					staticActors.addElement(entity);
				} else {
					int layerBits = in.readInt();
					moving.addElement(new int[] { 0, layerBits, id, x, y, z, param, refA, refB });
				}
			}

			spawnData = new int[moving.size()][];
			(moving).copyInto(spawnData);

			actors = new Entity[staticActors.size()];
			(staticActors).copyInto(actors);

			System.gc();
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
			}
			Thread.yield();

			// Only the corner is shifted to grid space; width and depth stay as read.
			int cellCount = in.readUnsignedShort();
			int[][] cells = new int[cellCount][7];

			for (int index = 0; index < cellCount; index++) {

				in.readUnsignedByte();

				int x = (int) (in.readFloat() * FP);
				int z = (int) (in.readFloat() * FP);
				int width = (int) (in.readFloat() * FP);
				int h = (int) (in.readFloat() * FP);
				int category = in.readUnsignedShort();
				int subtype = in.readUnsignedByte() - 1;

				int[] data = cells[index];
				data[0] = 0;
				data[1] = x + startX;
				data[2] = z + startZ;
				data[3] = width;
				data[4] = h;

				data[5] = codeTable[category];
				data[6] = subtype;

			}

			cellData = cells;

			int anchorCount = in.readUnsignedShort();
			int[][] anchorTable = new int[anchorCount][3];
			for (int index = 0; index < anchorCount; index++) {
				int x = (int) (in.readFloat() * FP) + startX;
				int y = (int) (in.readFloat() * FP);
				int z = (int) (in.readFloat() * FP) + startZ;

				int[] pos = anchorTable[index];
				pos[0] = x;
				pos[1] = y;
				pos[2] = z;
			}
			anchors = anchorTable;

			int linkCount = in.readUnsignedShort();
			int[][] linkData = new int[linkCount][];
			{
				for (int i = 0; i < linkCount; i++) {
					int numPoints = (in.readUnsignedShort());
					int[] points = new int[numPoints * 2];
					for (int ix = 0; ix < numPoints; ix++) {
						int type = in.readUnsignedByte();
						int index = in.readUnsignedShort();
						int slot = ix * 2;
						points[slot + 0] = type;
						points[slot + 1] = index;
					}
					linkData[i] = points;
				}
			}
			pathLinks = linkData;

			// Each track reads, in order, frames, events, flags, segments and keys, and every code
			// is mapped through codeTable.
			int zoneCount = in.readUnsignedShort();
			Timeline[] timelines = new Timeline[zoneCount];
			for (int i = 0; i < zoneCount; i++) {
				Timeline timeline = new Timeline(this);
				timeline.index = i;
				int trackCount = in.readUnsignedShort();
				timeline.allocateSegments(trackCount);
				for (int n = 0; n < trackCount; n++) {
					int code = codeTable[in.readUnsignedShort()];
					int param = in.readUnsignedShort();
					int mode = in.readUnsignedByte();
					int waypointCount = in.readUnsignedShort();
					EventQueue track = new EventQueue();
					track.limit = param;
					track.id = code;
					track.looping = mode == 0;
					track.allocFrames(waypointCount);
					for (int k = 0; k < waypointCount; k++) {
						int startArg = in.readUnsignedShort();
						int endArg = in.readUnsignedShort();
						// Stored anchor values are two above the anchorTable index, so stored 0
						// and 1 give -2 and -1.
						int anchor = in.readUnsignedShort() - 2;
						int timeA = in.readUnsignedShort();
						int timeB = in.readUnsignedShort();
						int timeC = in.readUnsignedShort();
						int ax, ay, az;
						/* negative anchor values are passed through as markers */
						if (anchor < 0) {
							az = anchor;
							ay = anchor;
							ax = anchor;
						} else {
							ax = anchorTable[anchor][0];
							ay = anchorTable[anchor][1];
							az = anchorTable[anchor][2];
						}
						// A zero first time becomes 35; all three times go in as 16.16.
						if (timeA == 0) {
							timeA = 35;
						}
						track.addFrame(ax, ay, az, startArg, endArg, timeA << 16, timeB << 16, timeC << 16);
					}

					int linkTotal = in.readUnsignedShort();
					track.allocEvents(linkTotal);
					for (int k = 0; k < linkTotal; k++) {
						int codeA = codeTable[in.readUnsignedShort()];
						int codeB = codeTable[in.readUnsignedShort()];
						int codeC = codeTable[in.readUnsignedShort()];
						int from = in.readUnsignedShort();
						int to = in.readUnsignedShort();
						int argA = in.readUnsignedShort();
						int argB = in.readUnsignedShort();
						int argC = in.readUnsignedShort();
						int linkMode = in.readUnsignedByte();
						int time = in.readUnsignedShort() << 16;
						// Event anchors are direct anchorTable indexes, with no offset.
						track.addEvent(codeA, codeB, codeC, anchorTable[from][0], anchorTable[from][1], anchorTable[from][2],
								anchorTable[to][0], anchorTable[to][1], anchorTable[to][2], argA, argB, argC, linkMode, time);
					}

					int codeCount = in.readUnsignedShort();
					track.allocFlags(codeCount);
					for (int k = 0; k < codeCount; k++) {
						track.addFlag(codeTable[in.readUnsignedShort()], in.readUnsignedShort());
					}

					int commandCount = in.readUnsignedShort();
					track.allocSegments(commandCount);
					for (int k = 0; k < commandCount; k++) {
						track.addSegment(in.readUnsignedByte(), in.readUnsignedShort(), in.readUnsignedShort(),
								in.readUnsignedShort(), in.readUnsignedShort(), 0);
					}

					int targetCount = in.readUnsignedShort();
					track.allocKeys(targetCount);
					for (int k = 0; k < targetCount; k++) {
						int targetCode = codeTable[in.readUnsignedShort()];
						int value = in.readUnsignedShort();
						int anchor = in.readUnsignedShort();
						track.addKey(targetCode, value, anchorTable[anchor][0], anchorTable[anchor][1], anchorTable[anchor][2]);
					}
					timeline.addSegment(track);
				}
				timelines[i] = timeline;
			}
			zones = timelines;

			return;
		} catch (IOException ex) {
		}

	}

	/**
	 * Each queued actor lowers its spawn entry's live count, leaves the list and goes to
	 * actorFactory.recycle. removeAllElements also clears entries queued while the loop ran,
	 * without processing them.
	 */
	public final void flushRemovals() {
		int queueLength;
		java.util.Stack<Entity> queue;
		queueLength = (queue = removalQueue).size();

		{
			for (int i = 0; i < queueLength; i++) {
				Entity a;
				int[] data;
				if ((data = (a = (Entity) queue.elementAt(i)).data) != null) {
					data[0]--;
				}
				actorList.removeElement(a);
				actorFactory.recycle(a);
			}
			if (queue.size() > 0) {
				dirty = true;
			}
			queue.removeAllElements();
		}

	}

	/**
	 * A null entry gives false and a live count of 0 gives true. Otherwise it returns isRemoved of
	 * the list actor holding this same array, or false if no actor holds it.
	 */
	public final boolean isSpawnGone(int index) {
		int[] spawn;
		if ((spawn = spawnData[index]) == null) {
			return false;
		}
		if (spawn[0] == 0) {
			return true;
		}
		for (int i = 0; i < actorList.size(); i++) {
			Entity entity;
			int[] data;
			if ((data = (entity = (Entity) actorList.elementAt(i)).data) != null) {
				// equals on arrays is reference identity; it matches here because entity.data is the
				// very spawn array.
				if (spawn.equals(data)) {
					return entity.isRemoved();
				}
			}
		}
		return false;
	}

	/**
	 * Returns false for any actor inside the zone that is not removed and either has a type flag
	 * in mask, or matches 3 while mask has bit 4. With no zone, every position counts as inside.
	 */
	public final boolean isZoneClearOf(int mask) {

		int x, y, z;

		for (int i = 0; i < actorList.size(); i++) {
			Entity entity = (Entity) actorList.elementAt(i);
			x = entity.x;
			y = entity.y;
			z = entity.z;
			if (isInsideZone(x, y, z)) {

				TypeNode tnode = entity.collision;
				if ((mask & 4) != 0) {
					if (tnode.matches(3)) {
						if (!entity.isRemoved()) {
							return false;
						}
					}
				}

				if (tnode.hasFlag(mask)) {
					if (!entity.isRemoved()) {
						return false;
					}
				}
			}
		}
		return true;
	}

	public final int stageCount() {
		return levelTable.length;
	}

	/**
	 * levelFlagsAt and levelParamAt take any entry and give -1 where 0 was stored.
	 */
	public final int levelType() {
		return levelTable[currentLevel][0];
	}

	public final int levelIndex() {
		return levelTable[currentLevel][1];
	}

	public final int levelFlagsAt(int num) {
		return levelTable[num][2];
	}

	public final int levelParamAt(int num) {
		return levelTable[num][3];
	}

	/**
	 * layer should be 0..31; out-of-range values only print a message. Without force, entries
	 * carrying the previous layer's bit are not respawned, so actors removed there stay gone.
	 * currentLevel changes last, so that bit comes from the old layer.
	 */
	public final void setLayer(int layer, boolean force) {

		if (layer < 0) {
			System.out.println("error: cp < 0");
		} else if (layer > 31) {
			System.out.println("error: cp > 31");
		}

		boolean hasBaseLayer;

		hasBaseLayer = ((layer == 0) && (force));

		Entity a;
		int[] data;
		int layerBit = 1 << layer;

		boolean exempt;

		int actorCount = actorList.size();
		for (int i = 0; i < actorCount; i++) {
			a = ((Entity) actorList.elementAt(i));
			data = a.data;

			// The else branch also queues exempt actors that have no spawn entry, so under force
			// the 1024 exemption only spares actors whose entry holds the new layer bit.
			exempt = (!hasBaseLayer) && (a.hasTypeFlag(1024));
			// With force, every actor is queued except those matching hasTypeFlag(1024), unless
			// switching to layer 0 with force. Without force, only actors whose spawn entry lacks
			// the new layer bit are queued.
			if (((force) && (!exempt))
					|| ((data != null) && ((data[1] & layerBit) == 0))) {
				removalQueue.addElement(a);
			} else if ((force) && (data == null)) {
				removalQueue.addElement(a);
			}
		}
		flushRemovals();

		int bit = 1 << currentLevel;
		int spawnBit = 1 << layer;
		int[] spawn;
		int flags;

		{
			for (int i = 0; i < spawnData.length; i++) {
				if ((spawn = spawnData[i])[0] == 0) {

					if (((flags = spawn[1]) & spawnBit) != 0) {
						if ((force) || ((flags & bit) == 0)) {

							{
								TypeNode template = assets.getType(spawn[2]);
								if ((a = actorFactory.spawn(template, spawn[3], spawn[4], spawn[5], spawn[6],
										spawn[7], spawn[8])) != null) {

									// The actor shares the entry array, which is how flushRemovals
									// and isSpawnGone find it again.
									spawn[0]++;
									a.data = spawn;
									a.sequence = sampleFlags(a.x, a.y, a.z);
									actorList.addElement(a);
								}
							}

						}
					}
				}
			}
		}
		dirty = true;
		currentLevel = layer;
	}

	public final int spawnEntryCount() {
		return spawnData.length;
	}

	public final int spawnValueAt(int index, int field) {
		return spawnData[index][field];
	}

	/**
	 * The actor has no spawn entry, param 0 and references -1. When the factory returns null,
	 * nothing is added.
	 */
	public final Entity spawnActor(int typeId, int x, int y, int z) {
		Entity actor;
		{
			TypeNode template = assets.getType(typeId);
			if ((actor = actorFactory.spawn(template, x, y, z, 0, -1, -1)) != null) {

				actor.collision = template;
				actor.data = null;
				actor.sequence = sampleFlags(actor.x, actor.y, actor.z);
				actorList.addElement(actor);
				dirty = true;

			}
		}
		return actor;
	}

	/**
	 * Also applies any removals already queued.
	 */
	public final void removeImmediate(Entity actor) {
		removalQueue.addElement(actor);
		flushRemovals();
	}

	/**
	 * Inclusive on X and Z; py is unused, and with no zone the result is true.
	 */
	public final boolean isInsideZone(int px, int py, int pz) {
		int zIdx;
		if ((zIdx = levelTable[currentLevel][4]) >= 0) {
			int[] zone;
			int x;
			int z;
			if ((x = (zone = cellData[zIdx])[1]) > px) {
				return false;
			}
			if (x + zone[3] < px) {
				return false;
			}
			if ((z = zone[2]) > pz) {
				return false;
			}
			if (z + zone[4] < pz) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Example: a zone at 10 units, 40 wide, with pad 2 maps 5 to 12 and 60 to 48.
	 */
	public final int clampToZoneX(int px, int pad) {
		int zIdx;
		if ((zIdx = levelTable[currentLevel][4]) >= 0) {
			int[] zone;
			int x, w;
			if ((x = (zone = cellData[zIdx])[1]) > px - pad) {
				return x + pad;
			}
			if (x + (w = zone[3]) < px + pad) {
				return x + w - pad;
			}
		}
		return px;
	}

	/**
	 * Same as clampToZoneX, but on Z, using the zone's z and depth.
	 */
	public final int clampToZoneY(int pz, int pad) {
		int zIdx;
		if ((zIdx = levelTable[currentLevel][4]) >= 0) {
			int[] zone;
			int z, h;
			if ((z = (zone = cellData[zIdx])[2]) > pz - pad) {
				return z + pad;
			}
			if (z + (h = zone[4]) < pz + pad) {
				return z + h - pad;
			}
		}
		return pz;
	}

	public final Timeline getZone(int num) {
		return zones[num];
	}

	/**
	 * Only this call clears hints; resetPathing keeps them.
	 */
	public final void resetHints() {
		hintCount = 0;
	}

	/**
	 * Once ten hints are stored, further ones are dropped.
	 */
	public final void addHint(int x, int z) {
		if (hintCount < 10) {
			int i = hintCount << 1;
			hintCells[i] = x;
			hintCells[i + 1] = z;
			hintCount++;
		}
	}

	/* A* search limited to a 16x16 window between start and goal; fills route with x,y pairs. */
	public final int findPath(int[] route, int startX, int startY, int targetX, int targetY) {
		// Step costs are 10 orthogonal and 15 diagonal, and the heuristic is Manhattan distance
		// times 10. All state lives in shared static buffers, so searches must not overlap. The
		// return value is the count of ints written to route: two per step, start excluded, ordered
		// from start to goal. It is 0 when the goal cell never got a parent.
		int cap = tileWidth;

		resetPathing();

		this.startX = startX;
		this.startY = startY;
		goalX = targetX;
		goalY = targetY;

		// Centres the window between start and goal. Example: start 10 and goal 20 give origin 7,
		// covering 7 to 22. If start and goal are about 16 or more tiles apart, the start falls
		// outside the window, lowestOpenIndex skips it, and no path is found.
		originX = (startX + targetX - 16) >> 1;
		originY = (startY + targetY - 16) >> 1;

		addToOpen(this.startX, this.startY);

		int done = 0;
		int curr;
		// The start is picked first because its fScore is still 0.
		while (done == 0 && (curr = lowestOpenIndex()) != -1) {
			int curX = (openList)[curr] % cap;
			int curY = (openList)[curr] / cap;
			// The nine cells include the current one, which is still open, so it adds nothing.
			for (int nx = curX - 1; nx <= curX + 1; nx++) {
				for (int ny = curY - 1; ny <= curY + 1; ny++) {

					if (isCornerBlocked(nx, ny, curX, curY)) {
						continue;
					}
					if (isClosedOrBlocked(nx, ny)) {
						continue;
					}

					// A revisited cell keeps its heuristic and takes the new parent only when the
					// path through it is cheaper.
					if (addToOpen(nx, ny)) {
						setCameFrom(nx, ny, curX, curY);
						updateGCost(nx, ny);
						setHeuristic(nx, ny);
						setFScore(nx, ny);
					} else if (isBetterNeighbor(nx, ny, curX, curY)) {
						setCameFrom(nx, ny, curX, curY);
						updateGCost(nx, ny);
						setFScore(nx, ny);
					}
				}
			}

			moveToClosed(curr);
			// The goal is tested after expansion, so the search ends once the goal is closed or
			// the window has no open cell left.
			if (curX == goalX && curY == goalY) {
				done = 1;
			}
		}

		int prevX = -1;
		int prevY = -1;
		// Stops at the start, at the window edge, at a cell with no parent, or on a repeated cell;
		// the start itself is not stored.
		int x = goalX - originX;
		int y = goalY - originY;
		int parent;
		while (x >= 0 && y >= 0 && x < 16 && y < 16) {
			if (x == this.startX - originX && y == this.startY - originY) {
				break;
			}
			if (prevX == x && prevY == y) {
				break;
			}

			parent = (cameFrom)[x][y];

			if (parent == -1) {
				break;
			}

			(pathScratch)[pathLength] = (x + originX) + (y + originY) * cap;
			pathLength++;
			prevX = x;
			prevY = y;

			x = parent % cap;
			y = parent / cap;
		}

		int index;
		// Example: start (5,5) with trail (7,6), (6,5) gives route 6, 5, 7, 6 and returns 4.
		for (int i = 0; i < pathLength; i++) {
			index = pathLength - i - 1;
			route[(i << 1) + 0] = (pathScratch)[index] % cap;
			route[(i << 1) + 1] = (pathScratch)[index] / cap;
		}

		return pathLength << 1;
	}

	public static final void initPathBuffers() {
		if (openList != null) {
			return;
		}

		openList = new int[16 * 16];
		openCount = 0;
		closedList = new int[16 * 16];
		closedCount = 0;

		cameFrom = new int[16][16];
		costGrid = new int[16][16];
		fScore = new int[16][16];
		hScore = new int[16][16];

		pathScratch = new int[16 * 4];
		pathLength = 0;

		hintCount = 0;
		hintCells = new int[10 << 1];
	}

	/**
	 * Returns whether the cell was newly added; findPath uses this to tell new cells from
	 * revisits.
	 */
	public final boolean addToOpen(int x, int y) {

		int cell = x + y * tileWidth;

		for (int i = 0; i < openCount; i++) {
			if ((openList)[i] == cell) {
				return false;
			}
		}

		(openList)[openCount] = cell;
		openCount++;
		return true;
	}

	/**
	 * Takes an openList position, not a cell key, and shifts later entries down.
	 */
	public final void moveToClosed(int cell) {
		(closedList)[closedCount] = (openList)[cell];
		closedCount++;
		for (int i = cell; i < openCount - 1; i++) {
			(openList)[i] = (openList)[i + 1];
		}
		openCount--;
	}

	/**
	 * Example: origin (7,3), parent (9,5) and tileWidth 40 store 2 + 2*40 = 82; 82 % 40 = 2 and 82
	 * / 40 = 2 decode it. Cells outside the window are ignored.
	 */
	public final void setCameFrom(int curX, int curY, int prevX, int prevY) {
		int x = curX - originX;
		int y = curY - originY;

		if (x < 0 || y < 0 || x >= 16 || y >= 16) {
			return;
		}

		int cap = tileWidth;
		(cameFrom)[x][y] = (prevX - originX) + ((prevY - originY) * cap);

	}

	/**
	 * A diagonal step from the stored parent costs 15 and a straight one costs 10.
	 */
	public final void updateGCost(int x, int y) {
		int cap = tileWidth;

		int adjX = x - originX;
		int adjY = y - originY;
		if (adjX < 0 || adjY < 0 || adjX >= 16 || adjY >= 16) {
			return;
		}

		int parentX = (cameFrom)[adjX][adjY] % cap;
		int parentY = (cameFrom)[adjX][adjY] / cap;
		if (parentX < 0 || parentY < 0 || parentX >= 16 || parentY >= 16) {
			return;
		}

		int parentG = (costGrid)[parentX][parentY];

		if ((parentX - adjX != 0) && (parentY - adjY != 0)) {

			(costGrid)[adjX][adjY] = parentG + 15;
			return;
		}
		(costGrid)[adjX][adjY] = parentG + 10;
	}

	public final boolean isBetterNeighbor(int curX, int curY, int prevX, int prevY) {
		int x = curX - originX;
		int y = curY - originY;
		int parentX = prevX - originX;
		int parentY = prevY - originY;
		int newG;

		if (x < 0 || y < 0 || x >= 16 || y >= 16 || parentX < 0 || parentY < 0 || parentX >= 16 || parentY >= 16) {
			return false;
		}

		int oldG = (costGrid)[x][y];

		int parentGValue = (costGrid)[parentX][parentY];
		if ((parentX - x != 0) && (parentY - y != 0)) {
			newG = parentGValue + 15;
		} else {
			newG = parentGValue + 10;
		}
		if (newG < oldG) {
			return true;
		}
		return false;
	}

	/**
	 * Example: cell (3,4) with goal (6,8) gives 30 + 40 = 70. The first hint adds 150. Later hints
	 * and unwalkable cells add 99999, which pushes their total above the 100000 that
	 * lowestOpenIndex starts from, so they are never expanded.
	 */
	public final void setHeuristic(int x, int y) {
		int distX = goalX - x;
		int distY = goalY - y;
		if (distX < 0) {
			distX = -distX;
		}
		if (distY < 0) {
			distY = -distY;
		}

		int extra = 0;
		int diffX = x - originX;
		int diffY = y - originY;
		if (diffX < 0 || diffY < 0 || diffX >= 16 || diffY >= 16) {
			return;
		}

		if (isWalkable(x, y)) {
			for (int i = 0; i < hintCount; i++) {
				int h = i << 1;
				if (x == hintCells[h] && y == hintCells[h + 1]) {
					extra = i == 0 ? 150 : 99999;
					break;
				}
			}
		} else {
			extra = 99999;
		}

		(hScore)[diffX][diffY] = (distX * 10) + (distY * 10) + extra;
	}

	/**
	 * setHeuristic must have run for the cell first.
	 */
	public final void setFScore(int x, int y) {
		int diffX = x - originX;
		int diffY = y - originY;
		if (diffX < 0 || diffY < 0 || diffX >= 16 || diffY >= 16) {
			return;
		}
		(fScore)[diffX][diffY] = (hScore)[diffX][diffY] + (costGrid)[diffX][diffY];
	}

	/**
	 * Ties go to the earliest open position; if no open cell is inside the window, the result is
	 * -1.
	 */
	public final int lowestOpenIndex() {
		int best = -1;
		int fValue = 99999 + 1;
		int diffX, diffY;
		int cap = tileWidth;
		for (int i = 0; i < openCount; i++) {
			diffX = ((openList)[i] % cap) - originX;
			diffY = ((openList)[i] / cap) - originY;

			if (diffX < 0 || diffY < 0 || diffX >= 16 || diffY >= 16) {
				continue;
			}

			if (fValue > (fScore)[diffX][diffY]) {
				fValue = (fScore)[diffX][diffY];
				best = i;
			}
		}
		return best;
	}

	/**
	 * Off-grid tiles read as 0 and so count as walkable here.
	 */
	public final boolean isWalkable(int x, int y) {

		if ((getTileFlags(x, y) & 0x0100) == 0) {
			return true;
		}
		return false;
	}

	public final boolean isClosedOrBlocked(int x, int y) {
		int cap = tileWidth;
		int capy = tileHeight;

		if (x < 0 || y < 0 || x >= cap || y >= capy) {
			return true;
		}

		if (x < originX || y < originY || x >= originX + 16 || y >= originY + 16) {
			return true;
		}

		if (!isWalkable(x, y)) {
			return true;
		}

		int cell = x + y * cap;

		for (int i = 0; i < closedCount; i++) {
			if (cell == (closedList)[i]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Refuses a diagonal step unless both straight neighbours are walkable. Off-grid targets
	 * return false here and are rejected by isClosedOrBlocked instead.
	 */
	public final boolean isCornerBlocked(int x, int y, int fromX, int fromY) {

		int cap = tileWidth;
		int capy = tileHeight;
		if (x < 0 || y < 0 || x >= cap || y >= capy) {
			return false;
		}

		int diffX = x - fromX;
		int diffY = y - fromY;
		if (diffX == 0 || diffY == 0) {
			return false;
		}

		if (isWalkable(fromX + diffX, fromY) && isWalkable(fromX, fromY + diffY)) {
			return false;
		}
		return true;
	}

	/**
	 * The counters empty the lists; the -1 writes only clear the used slots.
	 */
	public final void resetPathing() {

		for (int i = 0; i < closedCount; i++) {
			(closedList)[i] = -1;
		}
		closedCount = 0;

		for (int i = 0; i < openCount; i++) {
			(openList)[i] = -1;
		}
		openCount = 0;

		pathLength = 0;

		int j;
		for (int i = 0; i < 16; i++) {
			for (j = 0; j < 16; j++) {
				cameFrom[i][j] = -1;
				costGrid[i][j] = 0;
				fScore[i][j] = 0;
				hScore[i][j] = 0;
			}
		}
	}
}
