package unnamed;

/**
 * 16.16 fixed-point helpers (65536 = 1.0). Angles are 16.16 radians unless a name says degrees.
 */
public final class FixedMath {

    public static final int mul(int a, int b) {
        // The product is taken in long so it cannot overflow: mul(98304, 131072) = 196608, i.e.
        // 1.5 × 2.0 = 3.0.
        return (int) ((long) a * b >> 16);
    }

    public static final int div(int a, int b) {
        // b = 0 throws ArithmeticException. div(65536, 131072) = 32768, i.e. 0.5.
        return (int) (((long) a << 16) / b);
    }

    /**
     * Where t lies between from and to, as 0..65536. An empty or inverted range acts as a step at
     * to: 65536 once t has reached it, 0 before.
     */
    public static final int fraction(int from, int to, int t) {
        if (to <= from) {
            return t >= to ? 65536 : 0;
        }
        if (t <= from) {
            return 0;
        }
        if (t >= to) {
            return 65536;
        }
        // fraction(0, 200, 50) = 16384, a quarter.
        return (int) ((((long) t - from) << 16) / ((long) to - from));
    }

    /**
     * Smoothstep of fraction: 3f^2 - 2f^3, so the motion starts and ends at zero speed.
     */
    public static final int ease(int from, int to, int t) {
        int f = fraction(from, to, t);
        // Written as f²·(3 − 2f): at f = 32768, mul(f, f) = 16384 and mul(16384, 131072) = 32768,
        // so the midpoint stays at 0.5.
        int e = mul(mul(f, f), 3 * 65536 - 2 * f);
        if (e < 0) {
            return 0;
        }
        if (e > 65536) {
            return 65536;
        }
        return e;
    }

    public static final int toFixed(float f) {
        return (int) ((double) f * 65536.0);
    }

    public static final float toFloat(int a) {
        return a / 65536.0f;
    }

    public static final int atan2(int y, int x) {
        return (int) (Math.atan2(y, x) * 65536.0);
    }

    public static final int toDegrees(int rad) {
        // The scale is kept: 16.16 radians give 16.16 degrees.
        return (int) (rad * 180.0 / Math.PI);
    }

    public static final int toRadians(int deg) {
        return (int) (deg * Math.PI / 180.0);
    }

    public static final int sin(int rad) {
        return (int) (Math.sin(rad / 65536.0) * 65536.0);
    }

    public static final int cos(int rad) {
        return (int) (Math.cos(rad / 65536.0) * 65536.0);
    }

    // Plain Euclidean length: the result has the same scale as a and b.
    public static final int hypot(int a, int b) {
        // The squares are taken in long, so large coordinates do not overflow.
        return (int) Math.sqrt((double) ((long) a * a + (long) b * b));
    }

    public static final int lengthSquared(int a, int b) {
        return mul(a, a) + mul(b, b);
    }
}
