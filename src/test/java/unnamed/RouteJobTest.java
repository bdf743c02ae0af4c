package unnamed;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Soldiers that notice the player look for a path to a cell near it, and each follows its
 * own route: the next cell of the path it walks is the one beside it, not a cell of another's.
 */
public class RouteJobTest {

	@Test
	public void twoSoldiersFollowTheirOwnPaths() throws Exception {
		Game game = Harness.start();
		Harness.toMenu(game);
		GameConfig mission = Harness.toMission(game, 0);
		CollisionMap map = mission.collisionMap;
		Harness.run(game, 2000);
		Harness.walk(game, Canvas.RIGHT, 26 << 16);

		int together = 0;
		for (int t = 0; t < 5000; t += 50) {
			Harness.run(game, 50);
			int walking = 0;
			for (int i = 0; i < mission.enemy2s.size(); i++) {
				Enemy2 e = (Enemy2) mission.enemy2s.elementAt(i);
				int[] path = (int[]) Harness.field(e, "pathXZ");
				// pathXZ holds x, z pairs, so pathIndex 3 reads entries 6 and 7.
				int next = Harness.intField(e, "pathIndex") << 1;
				// Only soldiers with targetIndex 2 and a non-empty path are checked.
				if (e.targetIndex != 2 || path == null || next < 0 || Harness.intField(e, "pathLength") == 0) {
					continue;
				}
				walking++;
				int dx = path[next] - map.worldToCellX(e.x), dz = path[next + 1] - map.worldToCellY(e.z);
				// The next cell must be within one cell on both axes of the soldier's own cell.
				assertTrue("soldier " + e.collision.value + " heads " + dx + ", " + dz + " cells off",
						Math.abs(dx) <= 1 && Math.abs(dz) <= 1);
			}
			together = Math.max(together, walking);
		}
		// Two soldiers must walk at once in some tick, or the test would never compare two routes.
		assertTrue("two soldiers walked paths at once", together >= 2);
	}
}
