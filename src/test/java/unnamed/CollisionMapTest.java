/*
 * Checks the collision grid two ways: the shipped level 70 against the raw tile bytes of its
 * archive stream, and line of sight, pathfinding and coordinate maths on small maps drawn from
 * strings into the static tile array. Zone and camera tests patch the shared level's private
 * tables by reflection, so each test sets up what it reads and none depends on another having run.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The level grid. The shipped level 70 is built the way GameConfig builds mission 0 (the archive
 * needs the running MIDlet); the path and line tests use a drawn tile grid on a 4 x 6 unit scene.
 */
public class CollisionMapTest {

	private static final int U = 65536;
	/**
	 * These are the stored flags for raw tile bytes 0, 1 and 2. Of bits 0x100 and 0x200, WALL has
	 * both and COVER has only 0x100.
	 */
	private static final int FLOOR = 0x0001, WALL = 0x0700, COVER = 0x0102;

	private static Game game;
	private static SceneLoader scene;
	private static Material material;
	private static GameConfig config;
	private static CollisionMap level;

	@BeforeClass
	public static void build() throws Exception {
		game = Harness.start();
		SceneRegistry registry = new SceneRegistry();
		scene = registry.createScene(71, 72, 38);
		material = registry.getDefaultMaterial(61, 62);
		config = new GameConfig(game);
		level = registry.createLayer(70, scene, material, config, 0);
	}

	/**
	 * Looks the field up on CollisionMap rather than on o's class, so a null o reads a static
	 * field.
	 */
	private static Object field(Object o, String name) throws Exception {
		Field f = CollisionMap.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** A map over the shared tile array: '.' floor, '#' wall, 'c' cover. */
	private static CollisionMap grid(String[] rows) throws Exception {
		SceneLoader s = new SceneLoader();
		s.scaleX = 4 * U;
		s.scaleY = 6 * U;
		CollisionMap map = new CollisionMap(s, null, null);
		map.tileHeight = rows.length;
		map.tileWidth = rows[0].length();
		// tileFlags is static, so this overwrites the tiles that every map reads, the shared
		// level's included, at index y * tileWidth + x.
		int[] tiles = (int[]) field(null, "tileFlags");
		for (int y = 0; y < rows.length; y++) {
			for (int x = 0; x < map.tileWidth; x++) {
				char c = rows[y].charAt(x);
				tiles[y * map.tileWidth + x] = c == '#' ? WALL : c == 'c' ? COVER : FLOOR;
			}
		}
		return map;
	}

	private static final String[] WALLED = {
		"....................",
		"........#...........",
		"........#...........",
		"........#...c.......",
		"........#...........",
		"....................",
		"....................",
		"....................",
	};

	@Test
	public void loadLevelMarksWallsBlockedAndKeepsFloorAndCover() throws Exception {
		// Reloads level 70 first because grid() in other tests may have overwritten the static
		// tiles, and JUnit fixes no test order.
		level.loadLevel(70, 0);
		DataInputStream in = new DataInputStream(game.archive.openStream(70));
		// Walks the stream up to the tile bytes: three header bytes, two shorts whose product is
		// the cell count, one more short, then for each cell a count byte and that many 2-byte
		// entries.
		in.skipBytes(3);
		int cells = in.readUnsignedShort() * in.readUnsignedShort();
		in.readUnsignedShort();
		for (int i = 0; i < cells; i++) {
			in.skipBytes(2 * in.readUnsignedByte());
		}
		assertEquals(level.tileHeight, in.readUnsignedShort());
		assertEquals(level.tileWidth, in.readUnsignedShort());
		int[] expected = new int[] { WALL, FLOOR, COVER };
		boolean[] seen = new boolean[3];
		for (int i = 0; i < level.tileWidth * level.tileHeight; i++) {
			int raw = in.readUnsignedByte();
			// Only raw bytes 0 to 2 are compared, and seen demands that the level holds at least
			// one of each.
			if (raw < 3) {
				assertEquals("raw " + raw + " at " + i, expected[raw], level.getTileFlags(i % level.tileWidth, i / level.tileWidth));
				seen[raw] = true;
			}
		}
		assertTrue(seen[0] && seen[1] && seen[2]);
		in.close();
	}

	@Test
	public void worldAndCellCoordinatesRoundTripWithTheOneCellOffset() throws Exception {
		CollisionMap map = grid(WALLED);
		// With scaleX 4U and scaleY 6U, x cells are 2 units wide and y cells 3 deep, numbered from
		// 1. So world 0 to 2U - 1 is cell 1, and 6U is cell 6 / 3 + 1 = 3.
		assertEquals(1, map.worldToCellX(0));
		assertEquals(1, map.worldToCellX(2 * U - 1));
		assertEquals(2, map.worldToCellX(2 * U));
		assertEquals(3, map.worldToCellY(6 * U));
		assertEquals(2, map.worldToCellY(6 * U - 1));
		// The inverse gives a cell's low edge: cell 5 lies at (5 - 1) * 2U = 8U in x and (5 - 1) *
		// 3U = 12U in y.
		assertEquals(0, map.cellToWorldX(1));
		assertEquals(8 * U, map.cellToWorldX(5));
		assertEquals(12 * U, map.cellToWorldY(5));
		for (int c = 1; c < 20; c++) {
			assertEquals(c, map.worldToCellX(map.cellToWorldX(c)));
			assertEquals(c, map.worldToCellY(map.cellToWorldY(c) + 3 * U - 1));
		}
	}

	@Test
	public void directionBetweenOnTheAxesAndForTheSameCell() {
		// Returns -1 for the same cell, else one of eight directions: 0 toward +x, 2 toward +y, 4
		// toward -x, 6 toward -y, with odd values on the diagonals between them.
		assertEquals(-1, level.directionBetween(4, 4, 4, 4));
		assertEquals(0, level.directionBetween(4, 4, 9, 4));
		assertEquals(2, level.directionBetween(4, 4, 4, 9));
		assertEquals(4, level.directionBetween(4, 4, 1, 4));
		assertEquals(6, level.directionBetween(4, 4, 4, 1));
	}

	@Test
	public void directionBetweenPicksTheAxisWhenTheOtherPartIsUnderHalf() {
		// For (3, 1), 1 is under half of 3, so the result is axis 0. For (2, 1), 1 is exactly half
		// of 2, so it is diagonal 1.
		assertEquals(0, level.directionBetween(0, 0, 3, 1));
		assertEquals(1, level.directionBetween(0, 0, 2, 1));
		assertEquals(2, level.directionBetween(0, 0, 1, 3));
		assertEquals(3, level.directionBetween(0, 0, -2, 2));
		assertEquals(4, level.directionBetween(0, 0, -3, 1));
		assertEquals(2, level.directionBetween(0, 0, -1, 3));
		assertEquals(4, level.directionBetween(0, 0, -3, -1));
		assertEquals(5, level.directionBetween(0, 0, -2, -1));
		assertEquals(6, level.directionBetween(0, 0, -1, -3));
		assertEquals(0, level.directionBetween(0, 0, 3, -1));
		assertEquals(7, level.directionBetween(0, 0, 2, -2));
		assertEquals(6, level.directionBetween(0, 0, 1, -3));
	}

	/** World point in the middle of cell (cx, cy) of a grid() map. */
	private static int[] at(CollisionMap map, int cx, int cy) {
		// Half a cell past the low corner: U of the 2U width and 3U/2 of the 3U depth.
		return new int[] { map.cellToWorldX(cx) + U, map.cellToWorldY(cy) + 3 * U / 2 };
	}

	private static boolean clear(CollisionMap map, int ax, int ay, int bx, int by, int flag) {
		int[] a = at(map, ax, ay), b = at(map, bx, by);
		return map.hasClearLine(a[0], a[1], b[0], b[1], flag);
	}

	@Test
	public void aWallBlocksTheLineOfSightButCoverAndFloorDoNot() throws Exception {
		CollisionMap map = grid(WALLED);
		// Row 2 and the diagonal from (11, 4) to (5, 1) cross the wall in column 8; rows 6 and 0
		// pass beside it.
		assertFalse(clear(map, 5, 2, 11, 2, 512));
		assertFalse(clear(map, 11, 4, 5, 1, 512));
		assertTrue(clear(map, 5, 6, 11, 6, 512));
		assertTrue(clear(map, 5, 0, 11, 0, 512));
		// 512 is bit 0x200, set in WALL only, and 256 is bit 0x100, set in both WALL and COVER,
		// which matches which tiles block each line.
		assertTrue("sight passes over cover", clear(map, 10, 3, 15, 3, 512));
		assertFalse("cover blocks movement", clear(map, 10, 3, 15, 3, 256));
	}

	private static void assertPath(CollisionMap map, int[] path, int n, int sx, int sy, int gx, int gy) {
		assertTrue("a path was found", n > 0);
		int x = sx, y = sy;
		for (int i = 0; i < n; i += 2) {
			int nx = path[i], ny = path[i + 1];
			assertTrue("step " + i / 2 + " is adjacent", map.isAdjacent(x, y, nx, ny) && (nx != x || ny != y));
			assertTrue("step " + i / 2 + " is walkable", map.isWalkable(nx, ny));
			// A diagonal step needs both orthogonal neighbours to be walkable, so no wall corner
			// is cut.
			assertTrue("no corner cut at step " + i / 2, map.isWalkable(nx, y) && map.isWalkable(x, ny));
			x = nx;
			y = ny;
		}
		assertEquals(gx, x);
		assertEquals(gy, y);
	}

	@Test
	public void findPathGoesAroundAWall() throws Exception {
		CollisionMap map = grid(WALLED);
		int[] path = new int[64];
		int n = map.findPath(path, 6, 2, 10, 2);
		assertPath(map, path, n, 6, 2, 10, 2);
		// A straight run from column 6 to 10 is 4 steps, or 8 ints, so the wall in column 8, rows
		// 1 to 4, forces a longer detour.
		assertTrue(n > 8);
	}

	@Test
	public void findPathGivesNothingForAGoalItCannotReach() throws Exception {
		String[] split = WALLED.clone();
		for (int y = 0; y < split.length; y++) {
			split[y] = "........#...........";
		}
		CollisionMap map = grid(split);
		int[] path = new int[64];
		assertEquals(0, map.findPath(path, 6, 2, 10, 2));
		assertEquals("a wall cell as goal", 0, map.findPath(path, 6, 2, 8, 2));
	}

	@Test
	public void findPathSearchesOnlyAWindowAroundStartAndGoal() throws Exception {
		CollisionMap map = grid(WALLED);
		int[] path = new int[64];
		// Row 7 is all floor, so the 0 for columns 1 to 18 comes from the search window and not
		// from a wall; 2 to 16 still fits.
		int n = map.findPath(path, 2, 7, 16, 7);
		assertPath(map, path, n, 2, 7, 16, 7);
		assertEquals(0, map.findPath(path, 1, 7, 18, 7));
	}

	/** Makes zone 0 of stage 0 (the current one) span x 10..50 and z 30..50. */
	private static int[] zone() throws Exception {
		// levelTable[0][4] = 0 picks zone 0 for stage 0. cellData[0][1..4] hold its x, z, width
		// and depth, giving x 10..50 and z 30..50.
		level.currentLevel = 0;
		int[][] table = (int[][]) field(level, "levelTable");
		table[0][4] = 0;
		int[] z = ((int[][]) field(level, "cellData"))[0];
		z[1] = 10 * U;
		z[2] = 30 * U;
		z[3] = 40 * U;
		z[4] = 20 * U;
		return z;
	}

	@Test
	public void cameraStaysACellAndAHalfInsideTheZone() throws Exception {
		zone();
		// Pins scaleX because the margin, 6U on both axes, is one and a half times it. So x clamps
		// to 16..44 and z to 36..44.
		assertEquals(4 * U, scene.scaleX);
		assertEquals(16 * U, level.clampCameraX(0));
		assertEquals(30 * U, level.clampCameraX(30 * U));
		assertEquals(44 * U, level.clampCameraX(45 * U));
		assertEquals(36 * U, level.clampCameraY(35 * U));
		assertEquals(44 * U, level.clampCameraY(60 * U));
	}

	@Test
	public void insideZoneIncludesItsEdges() throws Exception {
		zone();
		// Edges count as inside, and one raw unit past any edge is outside.
		assertTrue(level.isInsideZone(10 * U, 0, 30 * U));
		assertTrue(level.isInsideZone(50 * U, 0, 50 * U));
		assertFalse(level.isInsideZone(10 * U - 1, 0, 40 * U));
		assertFalse(level.isInsideZone(50 * U + 1, 0, 40 * U));
		assertFalse(level.isInsideZone(30 * U, 0, 30 * U - 1));
		assertFalse(level.isInsideZone(30 * U, 0, 50 * U + 1));
	}

	@Test
	public void withoutAZoneNothingIsClampedAndEverythingIsInside() throws Exception {
		zone();
		((int[][]) field(level, "levelTable"))[0][4] = -1;
		assertTrue(level.isInsideZone(-500 * U, 0, 900 * U));
		assertEquals(-7 * U, level.clampCameraX(-7 * U));
		assertEquals(-7 * U, level.clampCameraY(-7 * U));
	}

	@Test
	public void quantizeAngleTruncatesTowardZero() {
		assertEquals(2, CollisionMap.quantizeAngle(0));
		assertEquals(0, CollisionMap.quantizeAngle(90 * U));
		assertEquals(3, CollisionMap.quantizeAngle(-90 * U));
		assertEquals(6, CollisionMap.quantizeAngle(180 * U));
		assertEquals(4, CollisionMap.quantizeAngle(270 * U));
		assertEquals(1, CollisionMap.quantizeAngle(45 * U));
	}
}
