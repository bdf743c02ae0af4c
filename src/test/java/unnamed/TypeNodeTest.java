/*
 * Checks that matches walks up the parent chain by id, and that hasFlag tests for any bit shared
 * with the node's flags.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TypeNodeTest {

	private static final TypeNode ROOT = new TypeNode(1, null, new int[0], 4 | 8);
	private static final TypeNode CHILD = new TypeNode(2, ROOT, new int[0], 16);
	private static final TypeNode LEAF = new TypeNode(3, CHILD, new int[0], 0);

	@Test
	public void matchesThisNodeOrAnyAncestorButNoDescendant() {
		assertTrue(LEAF.matches(3));
		assertTrue(LEAF.matches(2));
		assertTrue(LEAF.matches(1));
		assertFalse(LEAF.matches(4));
		assertFalse(ROOT.matches(2));
	}

	@Test
	public void hasFlagIsTrueForAnySharedBit() {
		assertTrue(ROOT.hasFlag(4));
		assertTrue(ROOT.hasFlag(4 | 32));
		// ROOT's flags 12 share no bit with 48, so this is false.
		assertFalse(ROOT.hasFlag(16 | 32));
		assertFalse(LEAF.hasFlag(-1));
	}
}
