// Stand-in for the 360° renderer SDK: the touch controller for taps, double taps and long presses.
package fi.solnotec.orion360.controller;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import fi.solnotec.math.Vec2F;
import fi.solnotec.orion360.controllable.DisplayClickable;

/**
 * Tells its display clickable's listener of taps, double taps and long presses on the view.
 */
public class TouchClickListener implements View.OnTouchListener {

    protected static final String TAG = TouchClickListener.class.getSimpleName();

    private DisplayClickable mClickable;
    private GestureDetector mDetector;

    /** Binds the clickable whose listener hears the clicks. */
    public void bindControllable(DisplayClickable clickable) {
        mClickable = clickable;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (mDetector == null) {
            mDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    DisplayClickable.Listener listener = getListener();
                    if (listener != null) {
                        listener.onDisplayClick(new Vec2F(e.getX(), e.getY()));
                    }
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    DisplayClickable.Listener listener = getListener();
                    if (listener != null) {
                        listener.onDisplayDoubleClick(new Vec2F(e.getX(), e.getY()));
                    }
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    DisplayClickable.Listener listener = getListener();
                    if (listener != null) {
                        listener.onDisplayLongClick(new Vec2F(e.getX(), e.getY()));
                    }
                }
            });
        }
        return mDetector.onTouchEvent(event);
    }

    private DisplayClickable.Listener getListener() {
        return mClickable != null ? mClickable.getDisplayClickableListener() : null;
    }
}
