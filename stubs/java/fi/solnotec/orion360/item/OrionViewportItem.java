// Stand-in for the 360° renderer SDK: an item shown in viewports, with a rotation.
package fi.solnotec.orion360.item;

import fi.solnotec.math.QuatF;
import fi.solnotec.math.Vec3F;

/**
 * An item in the 3D scene (a camera, a panorama...). Unrotated, it faces along -z.
 */
public abstract class OrionViewportItem {

    protected static final String TAG = OrionViewportItem.class.getSimpleName();

    private static final Vec3F FORWARD = new Vec3F(0.0f, 0.0f, -1.0f);

    private QuatF mRotation = new QuatF(1.0f, 0.0f, 0.0f, 0.0f);

    /** Returns the rotation of the item. */
    public QuatF getRotation() {
        return mRotation;
    }

    /** Sets the rotation of the item. */
    public void setRotation(QuatF rotation) {
        mRotation = rotation;
    }

    /** Returns the unit vector the item faces (for a camera, where it looks). */
    public Vec3F getDirection() {
        return mRotation.rotate(FORWARD);
    }
}
