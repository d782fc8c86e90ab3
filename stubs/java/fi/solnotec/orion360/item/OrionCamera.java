// Stand-in for the 360° renderer SDK: the camera that views the scene.
package fi.solnotec.orion360.item;

/**
 * A camera: its rotation (where it looks), zoom and diagonal field of view.
 */
public class OrionCamera extends OrionViewportItem {

    protected static final String TAG = OrionCamera.class.getSimpleName();

    private float mZoom = 1.0f;
    private float mZoomMax = 1.0f;
    private float mPerspectiveDFOVDeg = 110.0f;

    /** Sets the largest zoom factor. */
    public void setZoomMax(float zoomMax) {
        mZoomMax = zoomMax;
        setZoom(mZoom);
    }

    /** Sets the zoom factor, kept within 1 and the largest zoom. */
    public void setZoom(float zoom) {
        mZoom = Math.max(1.0f, Math.min(zoom, mZoomMax));
    }

    /** Returns the zoom factor. */
    public float getZoom() {
        return mZoom;
    }

    /** Sets the diagonal field of view in degrees. */
    public void setPerspectiveDFOVDeg(float degrees) {
        mPerspectiveDFOVDeg = degrees;
    }

    /** Returns the diagonal field of view in degrees. */
    public float getPerspectiveDFOVDeg() {
        return mPerspectiveDFOVDeg;
    }

    /** Sets the distance between the eyes in VR (drawing only). */
    public void setVRCameraDistance(float distance) {
    }

    /** Sets the focal distance in VR (drawing only). */
    public void setVRCameraFocalDistance(float distance) {
    }
}
