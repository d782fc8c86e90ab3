// Stand-in for the 360° renderer SDK: a 3D vector. The maths is real.
package fi.solnotec.math;

/**
 * An immutable 3D vector of floats in a right-handed frame: x right, y up, looking along -z.
 */
public class Vec3F {

    protected static final String TAG = Vec3F.class.getSimpleName();

    final float mX;
    final float mY;
    final float mZ;

    /** Creates the vector (x, y, z). */
    public Vec3F(float x, float y, float z) {
        mX = x;
        mY = y;
        mZ = z;
    }

    /** Returns the dot product of this vector and v. */
    public float dot(Vec3F v) {
        return mX * v.mX + mY * v.mY + mZ * v.mZ;
    }

    /** Returns this vector rotated by the given angle (radians, counterclockwise) about the z axis. */
    public Vec3F rotateZ(float radians) {
        float c = (float) Math.cos(radians);
        float s = (float) Math.sin(radians);
        return new Vec3F(mX * c - mY * s, mX * s + mY * c, mZ);
    }

    /**
     * Returns the heading of this direction in radians: 0 looking along -z, growing clockwise seen
     * from above (towards +x). A rotation of that angle about the y axis turns the heading back to 0.
     */
    public float getYaw() {
        return (float) Math.atan2(mX, -mZ);
    }
}
