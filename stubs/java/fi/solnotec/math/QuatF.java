// Stand-in for the 360° renderer SDK: a rotation quaternion. The maths is real.
package fi.solnotec.math;

/**
 * An immutable quaternion w + xi + yj + zk of floats, used as a rotation.
 */
public class QuatF {

    protected static final String TAG = QuatF.class.getSimpleName();

    private final float mW;
    private final float mX;
    private final float mY;
    private final float mZ;

    /** Creates the quaternion w + xi + yj + zk. */
    public QuatF(float w, float x, float y, float z) {
        mW = w;
        mX = x;
        mY = y;
        mZ = z;
    }

    /** Returns the rotation by the given angle (radians, right-handed) about the y axis. */
    public static QuatF fromRotationAxisY(float radians) {
        return new QuatF((float) Math.cos(radians / 2), 0.0f, (float) Math.sin(radians / 2), 0.0f);
    }

    /**
     * Returns the rotation of Euler angles (radians) applied in the order Z, X, Y: first z (roll)
     * about the z axis, then x (pitch, positive up) about the x axis, then y (yaw, positive left)
     * about the y axis; that is qY * qX * qZ.
     */
    public static QuatF fromEulerAnglesZXY(float z, float x, float y) {
        QuatF qz = new QuatF((float) Math.cos(z / 2), 0.0f, 0.0f, (float) Math.sin(z / 2));
        QuatF qx = new QuatF((float) Math.cos(x / 2), (float) Math.sin(x / 2), 0.0f, 0.0f);
        return fromRotationAxisY(y).multiply(qx).multiply(qz);
    }

    /** As {@link #fromEulerAnglesZXY(float, float, float)}, with the angles in degrees. */
    public static QuatF fromEulerAnglesZXYDeg(double z, double x, double y) {
        return fromEulerAnglesZXY((float) Math.toRadians(z), (float) Math.toRadians(x),
                (float) Math.toRadians(y));
    }

    /** Returns the product this * q: the rotation q followed by this rotation. */
    public QuatF multiply(QuatF q) {
        return new QuatF(
                mW * q.mW - mX * q.mX - mY * q.mY - mZ * q.mZ,
                mW * q.mX + mX * q.mW + mY * q.mZ - mZ * q.mY,
                mW * q.mY - mX * q.mZ + mY * q.mW + mZ * q.mX,
                mW * q.mZ + mX * q.mY - mY * q.mX + mZ * q.mW);
    }

    /** Returns the vector v rotated by this (unit) quaternion. */
    public Vec3F rotate(Vec3F v) {
        // v' = v + w t + q x t, where t = 2 (q x v)
        float tx = 2 * (mY * v.mZ - mZ * v.mY);
        float ty = 2 * (mZ * v.mX - mX * v.mZ);
        float tz = 2 * (mX * v.mY - mY * v.mX);
        return new Vec3F(
                v.mX + mW * tx + (mY * tz - mZ * ty),
                v.mY + mW * ty + (mZ * tx - mX * tz),
                v.mZ + mW * tz + (mX * ty - mY * tx));
    }
}
