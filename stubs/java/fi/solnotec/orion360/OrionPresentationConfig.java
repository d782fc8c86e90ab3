// Stand-in for the 360° renderer SDK: how the viewports are presented (barrel distortion for VR
// lenses). The stand-in draws nothing, so only the distortion switch is kept.
package fi.solnotec.orion360;

/**
 * Presentation settings shared by viewports.
 */
public class OrionPresentationConfig {

    protected static final String TAG = OrionPresentationConfig.class.getSimpleName();

    private boolean mBarrelDistortionEnabled = false;

    /** Enables or disables barrel distortion (for VR lenses). */
    public void setBarrelDistortionEnabled(boolean enabled) {
        mBarrelDistortionEnabled = enabled;
    }

    /** Returns true if barrel distortion is enabled. */
    public boolean isBarrelDistortionEnabled() {
        return mBarrelDistortionEnabled;
    }

    /** Sets the distortion polynomial's coefficients (drawing only). */
    public void setBarrelDistortionCoeffs(float c0, float c1, float c2, float c3) {
    }

    /** Sets the distortion fill scale (drawing only). */
    public void setBarrelFillScale(float scale) {
    }

    /** Sets the lens centre offset (drawing only). */
    public void setBarrelLensCenterOffset(float x, float y) {
    }
}
