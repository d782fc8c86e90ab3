// Stand-in for the 360° renderer SDK: aligns the sensor rotation to the device's orientation.
// Sensors are a device: the stand-in only holds what it is given.
package fi.solnotec.orion360.controller;

import fi.solnotec.math.Vec3F;

/**
 * Aligns the rotation of its controllable (a camera) with the device's down vector.
 */
public class RotationAligner {

    protected static final String TAG = RotationAligner.class.getSimpleName();

    private Object mControllable;
    private Vec3F mDeviceAlignVector = new Vec3F(0.0f, -1.0f, 0.0f);

    /** Binds the controllable (e.g. a camera) to align. */
    public void bindControllable(Object controllable) {
        mControllable = controllable;
    }

    /** Sets the device's down vector in display coordinates. */
    public void setDeviceAlignVector(Vec3F vector) {
        mDeviceAlignVector = vector;
    }
}
