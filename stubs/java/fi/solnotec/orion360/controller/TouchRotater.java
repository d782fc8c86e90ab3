// Stand-in for the 360° renderer SDK: the touch controller that turns a camera by dragging.
package fi.solnotec.orion360.controller;

import android.view.MotionEvent;
import android.view.View;

import fi.solnotec.math.QuatF;
import fi.solnotec.orion360.item.OrionCamera;

/**
 * Turns its camera as one finger drags on the view: the scene follows the finger, at the camera's
 * field of view per view diagonal.
 */
public class TouchRotater implements View.OnTouchListener {

    protected static final String TAG = TouchRotater.class.getSimpleName();

    private OrionCamera mCamera;
    private boolean mDragging = false;
    private float mLastX;
    private float mLastY;

    /** Binds the camera to turn. */
    public void bindControllable(OrionCamera camera) {
        mCamera = camera;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDragging = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDragging && mCamera != null && event.getPointerCount() == 1) {
                    double diagonal = Math.max(1.0, Math.hypot(view.getWidth(), view.getHeight()));
                    float radiansPerPixel = (float) (Math.toRadians(mCamera.getPerspectiveDFOVDeg())
                            / diagonal / mCamera.getZoom());
                    // Yaw about the world's vertical axis, pitch about the camera's own x axis.
                    QuatF yaw = QuatF.fromRotationAxisY((event.getX() - mLastX) * radiansPerPixel);
                    QuatF pitch = QuatF.fromEulerAnglesZXY(0.0f, (event.getY() - mLastY) * radiansPerPixel, 0.0f);
                    mCamera.setRotation(yaw.multiply(mCamera.getRotation()).multiply(pitch));
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A second finger pinches; the drag resumes only with a new touch.
                mDragging = false;
                break;
        }
        mLastX = event.getX();
        mLastY = event.getY();
        return mDragging;
    }
}
