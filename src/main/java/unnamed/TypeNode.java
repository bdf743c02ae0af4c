/*
 * A type node linked to its parent. matches(v) is true when v equals the value of this node or of
 * any ancestor, so a node valued 39 under a parent valued 3 matches both; hasFlag tests only this
 * node's own mask bits.
 */
package unnamed;

public final class TypeNode {

	public final int        value;
	public final int        mask;
	public final TypeNode   parent;
	public final int[]      childIds;

	public TypeNode(int value, TypeNode parent, int[] childIds, int mask) {
		this.mask     = mask;
		this.value    = value;
		this.parent   = parent;
		this.childIds = childIds;
	}

	private static final boolean chainContains(TypeNode node, int value) {
		boolean found = false;

		if (node.value == value) {
			found = true;
		}

		else if (node.parent != null) {
			found = chainContains(node.parent, value);
		}

		return found;
	}

	public final boolean matches(int value) {
		boolean found = false;

		if (this.value == value) {
			found = true;
		}

		else if (parent != null) {
			found = chainContains(parent, value);
		}

		return found;
	}

	public final boolean hasFlag(int flag) {
		boolean result = false;

		if ((mask & flag) != 0) {
			result = true;
		}

		return result;
	}
}
