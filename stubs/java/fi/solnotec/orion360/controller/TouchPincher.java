// Stand-in for the 360° renderer SDK: the touch controller that zooms a camera by pinching.
package fi.solnotec.orion360.controller;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import fi.solnotec.orion360.item.OrionCamera;

/**
 * Zooms its camera as two fingers pinch on the view, once they are at least the minimum distance
 * apart.
 */
public class TouchPincher implements View.OnTouchListener {

    protected static final String TAG = TouchPincher.class.getSimpleName();

    private OrionCamera mCamera;
    private float mMinimumDistancePx = 0.0f;
    private ScaleGestureDetector mDetector;

    /** Sets the smallest finger distance (dp) that zooms. */
    public void setMinimumDistanceDp(Context context, float dp) {
        mMinimumDistancePx = dp * context.getResources().getDisplayMetrics().density;
    }

    /** Binds the camera to zoom; the priority orders controllers of one camera (the stand-in has one). */
    public void bindControllable(OrionCamera camera, int priority) {
        mCamera = camera;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (mDetector == null) {
            mDetector = new ScaleGestureDetector(view.getContext(),
                    new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                        @Override
                        public boolean onScale(ScaleGestureDetector detector) {
                            if (mCamera == null || detector.getCurrentSpan() < mMinimumDistancePx) {
                                return false;
                            }
                            mCamera.setZoom(mCamera.getZoom() * detector.getScaleFactor());
                            return true;
                        }
                    });
        }
        return mDetector.onTouchEvent(event);
    }
}
