// Stand-in for the 360° renderer SDK: an icon on the sphere selected by gazing at it. It draws
// nothing, but tests on each frame of its fragment where its pointer camera looks.
package fi.solnotec.orion360.extension;

import fi.solnotec.math.QuatF;
import fi.solnotec.math.Vec3F;
import fi.solnotec.orion360.OrionFragment;
import fi.solnotec.orion360.item.OrionViewportItem;

/**
 * An icon at a polar rotation around the viewer. While enabled, on each frame it measures the
 * angle between its direction and its pointer's: within size * watcher range it is focused, within
 * size * distant watcher range approached (size is the larger scale). After its selection trigger
 * count of focused frames it is triggered, once per focus. The listener is called on the UI thread.
 */
public class SelectablePointerIcon {

    protected static final String TAG = SelectablePointerIcon.class.getSimpleName();

    /** Hears the gaze events of the icon, on the UI thread. */
    public interface Listener {
        /** The pointer came within the watcher range. */
        void onGazeSelectionFocusGained();

        /** The pointer left the watcher range. */
        void onGazeSelectionFocusLost();

        /** The pointer stayed on the icon for the selection trigger count of frames. */
        void onGazeSelectionTrigger();

        /** The pointer came within the distant watcher range. */
        void onGazeApproach();

        /** The pointer left the distant watcher range. */
        void onGazeRetreat();

        /** The icon was clicked. */
        void onClick();

        /** The icon was double clicked. */
        void onDoubleClick();

        /** The icon was long clicked. */
        void onLongClick();

        /** A focused frame passed; countdown frames are left before the trigger. */
        void onSelectionCountUpdate(int countdown);
    }

    private static final Vec3F FORWARD = new Vec3F(0.0f, 0.0f, -1.0f);

    private boolean mEnabled = true;
    private QuatF mPolarRotation = new QuatF(1.0f, 0.0f, 0.0f, 0.0f);
    private float mScaleX = 1.0f;
    private float mScaleY = 1.0f;
    private float mWatcherRangePercent = 1.0f;
    private float mDistantWatcherRangePercent = 2.0f;
    private int mSelectionTrigger = 60;
    private OrionViewportItem mPointer;
    private Listener mListener;

    private boolean mFocused = false;
    private boolean mApproached = false;
    private int mSelectionCount = 0;

    /** Creates the icon in the fragment; it is tested on each of the fragment's frames. */
    public SelectablePointerIcon(OrionFragment fragment) {
        fragment.bindExtension(this);
    }

    /** Enables or disables the icon; disabling clears its focus without calls. */
    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
        if (!enabled) {
            mFocused = false;
            mApproached = false;
            mSelectionCount = 0;
        }
    }

    /** Places the icon: it lies where this rotation turns the forward (-z) direction. */
    public void setPolarRotation(QuatF rotation) {
        mPolarRotation = rotation;
    }

    /** Sets the icon's width and height (at unit distance). */
    public void setScale(float x, float y) {
        mScaleX = x;
        mScaleY = y;
    }

    /** Sets the focus range as a share of the icon's size. */
    public void setWatcherRangePercent(float percent) {
        mWatcherRangePercent = percent;
    }

    /** Sets the approach range as a share of the icon's size. */
    public void setDistantWatcherRangePercent(float percent) {
        mDistantWatcherRangePercent = percent;
    }

    /** Sets the number of focused frames that trigger the selection. */
    public void setSelectionTrigger(int frames) {
        mSelectionTrigger = frames;
    }

    /** Sets the item (e.g. the camera) whose direction points at icons. */
    public void setPointer(OrionViewportItem pointer) {
        mPointer = pointer;
    }

    /** Sets the listener, called on the UI thread. */
    public void setUiThreadListener(Listener listener) {
        mListener = listener;
    }

    /** Sets the icon's image URI (drawing only). */
    public void setTextureURI(String uri) {
    }

    /** Sets the selection progress image (drawing only). */
    public void setPieFXTextureAsset(String uri) {
    }

    /** Sets the focus glow image (drawing only). */
    public void setFocusFXTextureAsset(String uri) {
    }

    /** Sets the focus glow scale (drawing only). */
    public void setFocusFxScale(Vec3F scale, boolean relative) {
    }

    /** Tests the pointer's direction; called by the fragment on each frame, on the UI thread. */
    public void update() {
        if (!mEnabled || mPointer == null) {
            return;
        }
        float cos = mPolarRotation.rotate(FORWARD).dot(mPointer.getDirection());
        float angle = (float) Math.acos(Math.max(-1.0f, Math.min(1.0f, cos)));
        float size = Math.max(mScaleX, mScaleY);

        boolean approached = angle <= size * mDistantWatcherRangePercent;
        boolean focused = angle <= size * mWatcherRangePercent;

        // Leaving: focus lost before retreat; coming: approach before focus gained. A listener
        // may disable the icon, which ends the test.
        if (mFocused && !focused) {
            mFocused = false;
            if (mListener != null) {
                mListener.onGazeSelectionFocusLost();
            }
        }
        if (mEnabled && approached != mApproached) {
            mApproached = approached;
            if (mListener != null) {
                if (approached) {
                    mListener.onGazeApproach();
                } else {
                    mListener.onGazeRetreat();
                }
            }
        }
        if (mEnabled && focused && !mFocused) {
            mFocused = true;
            mSelectionCount = 0;
            if (mListener != null) {
                mListener.onGazeSelectionFocusGained();
            }
        }

        if (mFocused && mSelectionCount < mSelectionTrigger) {
            mSelectionCount++;
            if (mListener != null) {
                mListener.onSelectionCountUpdate(mSelectionTrigger - mSelectionCount);
                if (mSelectionCount == mSelectionTrigger) {
                    mListener.onGazeSelectionTrigger();
                }
            }
        }
    }
}
