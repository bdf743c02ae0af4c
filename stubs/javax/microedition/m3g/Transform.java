// Stand-in for the JSR-184 (M3G) class of the same name: it keeps the state it is given and draws nothing.
// Unlike the rest of the stand-in, Transform computes for real: a 4x4 float matrix, row-major,
// acting on column vectors (p' = M p); the post* methods multiply on the right (M = M * T).
package javax.microedition.m3g;

public class Transform {

    private final float[] m = new float[16];
    private final float[] tmp = new float[16];

    public Transform() {
        setIdentity();
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            m[i] = 0f;
        }
        m[0] = m[5] = m[10] = m[15] = 1f;
    }

    public void set(Transform other) {
        if (other == null) {
            throw new NullPointerException("transform is null");
        }
        System.arraycopy(other.m, 0, m, 0, 16);
    }

    public void postTranslate(float tx, float ty, float tz) {
        // M * T where T has (tx,ty,tz) in its last column: only the last column of M changes.
        for (int r = 0; r < 4; r++) {
            int row = r * 4;
            m[row + 3] += m[row] * tx + m[row + 1] * ty + m[row + 2] * tz;
        }
    }

    public void postScale(float sx, float sy, float sz) {
        for (int r = 0; r < 4; r++) {
            int row = r * 4;
            m[row] *= sx;
            m[row + 1] *= sy;
            m[row + 2] *= sz;
        }
    }

    /** Rotation by angle degrees about the axis (ax, ay, az), counter-clockwise looking down the axis. */
    public void postRotate(float angle, float ax, float ay, float az) {
        if (angle == 0f) {
            return;
        }
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        if (len == 0f) {
            throw new IllegalArgumentException("rotation axis is zero");
        }
        float x = ax / len, y = ay / len, z = az / len;
        double rad = Math.toRadians(angle);
        float c = (float) Math.cos(rad);
        float s = (float) Math.sin(rad);
        float t = 1f - c;
        float[] r = tmp;
        r[0] = t * x * x + c;
        r[1] = t * x * y - s * z;
        r[2] = t * x * z + s * y;
        r[3] = 0f;
        r[4] = t * x * y + s * z;
        r[5] = t * y * y + c;
        r[6] = t * y * z - s * x;
        r[7] = 0f;
        r[8] = t * x * z - s * y;
        r[9] = t * y * z + s * x;
        r[10] = t * z * z + c;
        r[11] = 0f;
        r[12] = 0f;
        r[13] = 0f;
        r[14] = 0f;
        r[15] = 1f;
        multiplyRight(r);
    }

    /** m = m * r (r may be tmp). */
    private void multiplyRight(float[] r) {
        for (int row = 0; row < 16; row += 4) {
            float a0 = m[row], a1 = m[row + 1], a2 = m[row + 2], a3 = m[row + 3];
            for (int col = 0; col < 4; col++) {
                m[row + col] = a0 * r[col] + a1 * r[4 + col] + a2 * r[8 + col] + a3 * r[12 + col];
            }
        }
    }

    /** Transforms each (x, y, z, w) 4-vector of the array in place: v = M v. */
    public void transform(float[] vectors) {
        if (vectors == null) {
            throw new NullPointerException("vectors is null");
        }
        if ((vectors.length & 3) != 0) {
            throw new IllegalArgumentException("length must be a multiple of 4");
        }
        for (int i = 0; i < vectors.length; i += 4) {
            float x = vectors[i], y = vectors[i + 1], z = vectors[i + 2], w = vectors[i + 3];
            vectors[i] = m[0] * x + m[1] * y + m[2] * z + m[3] * w;
            vectors[i + 1] = m[4] * x + m[5] * y + m[6] * z + m[7] * w;
            vectors[i + 2] = m[8] * x + m[9] * y + m[10] * z + m[11] * w;
            vectors[i + 3] = m[12] * x + m[13] * y + m[14] * z + m[15] * w;
        }
    }
}
