package unnamed;

/**
 * One weapon slot; Game.loadConfig reads six of them. attack is the weapon kind (4 grenades, 5 the
 * timed charge). hp is the rounds ready to fire, up to maxHp; mp the rounds in reserve, up to
 * maxMp. exp is how long a shot lasts and gold how long a reload takes, both in ms; level is the
 * damage a hit does. A full slot reloads without spending its reserve.
 */
public final class Stats {

	public short hp;
	public short mp;

	private short savedHp;
	private short savedMp;

	public short attack;
	public short defense;
	public short speed;
	public short level;

	public short exp;
	public short gold;
	public short luck;
	public short rank;

	public short maxHp;
	public short maxMp;

	public boolean full;
	public boolean dirty;

	public Stats() {
	}

	public final int getRatio() {
		// Integer division, with mp divided by maxHp, not maxMp; a maxHp of 0 throws
		// ArithmeticException.
		return mp / maxHp;
	}

	public final int getTotal() {
		return hp + mp;
	}

	public final void saveState() {
		savedHp = hp;
		savedMp = mp;
	}

	public final void restoreState() {
		hp = savedHp;
		mp = savedMp;

		if (maxHp < hp) {
			maxHp = hp;
		}
	}

	public final void setHp(int currentHP) {
		// Sets current and maximum together, cast to short, so values outside the short range
		// wrap.
		hp = maxHp = (short) currentHP;
	}

	public static final int hudFrameOf(int ordinal) {
		// Ordinal 1 and any ordinal not listed fall back to 49.
		int keyCode = 49;

		switch (ordinal) {
			case 0:
				keyCode = 39;
				break;
			case 2:
				keyCode = 44;
				break;
			case 3:
				keyCode = 48;
				break;
			case 4:
				keyCode = 46;
				break;
			case 5:
				keyCode = 43;
				break;
		}

		return keyCode;
	}

	public final boolean hasAny() {
		return hp != 0 || mp != 0;
	}

	public final void reset() {
		hp = maxHp;
		mp = maxMp;
	}

	public final void applyDamage(int damage) {
		if (damage == -1) {
			// -1 is a sentinel that sets both pools to -1 with no clamping.
			hp = mp = -1;
		}

		else {
			// Fills hp up to maxHp and puts the rest into mp, capped at maxMp; e.g. maxHp 50,
			// damage 70 gives hp 50, mp 20.
			hp = (short) ((damage > maxHp) ? maxHp : damage);
			mp = (short) (damage - hp);

			if (mp > maxMp) {
				mp = maxMp;
			}
		}
	}

	public final int consumeOne() {
		// Returns -1 once empty, otherwise the hp left after the decrement.
		return (hp <= 0) ? -1 : --hp;
	}

	public final void refill() {
		if (full) {
			hp = maxHp;
		} else {
			// Moves mp into hp up to the missing amount; the full flag instead fills hp without
			// spending mp.
			int spare = (maxHp - hp);

			if (mp > spare) {
				hp = maxHp;
				mp -= spare;
			} else {
				hp += mp;
				mp = 0;
			}
		}
	}
}
