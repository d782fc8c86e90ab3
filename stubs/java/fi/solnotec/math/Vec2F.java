// Stand-in for the 360° renderer SDK: a 2D vector (e.g. touch coordinates on the display).
package fi.solnotec.math;

/**
 * An immutable 2D vector of floats.
 */
public class Vec2F {

    protected static final String TAG = Vec2F.class.getSimpleName();

    private final float mX;
    private final float mY;

    /** Creates the vector (x, y). */
    public Vec2F(float x, float y) {
        mX = x;
        mY = y;
    }
}
