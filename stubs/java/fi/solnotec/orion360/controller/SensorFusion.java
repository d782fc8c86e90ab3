// Stand-in for the 360° renderer SDK: the fusion of the device's rotation sensors. Sensors are a
// device: the stand-in reads none and only holds what it is given.
package fi.solnotec.orion360.controller;

import android.content.Context;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Turns the bound controllables (cameras, rotation aligners) as the device turns.
 */
public class SensorFusion {

    protected static final String TAG = SensorFusion.class.getSimpleName();

    private final Set<Object> mControllables = new LinkedHashSet<Object>();
    private boolean mMagnetometerEnabled = true;
    private boolean mFloatingReference = false;

    /** Creates the sensor fusion for the context. */
    public SensorFusion(Context context) {
    }

    /** Binds a controllable (a camera or a rotation aligner) to be turned by the device rotation. */
    public void bindControllable(Object controllable) {
        mControllables.add(controllable);
    }

    /** Releases a controllable. */
    public void releaseControllable(Object controllable) {
        mControllables.remove(controllable);
    }

    /** Uses the magnetometer or not (gyroscope and accelerometer only). */
    public void setMagnetometerEnabled(boolean enabled) {
        mMagnetometerEnabled = enabled;
    }

    /** Follows a floating reference (slow drift correction) or not. */
    public void setFloatingReference(boolean enabled) {
        mFloatingReference = enabled;
    }

    /** Stops listening to the sensors and releases the controllables. */
    public void stopListening() {
        mControllables.clear();
    }
}
