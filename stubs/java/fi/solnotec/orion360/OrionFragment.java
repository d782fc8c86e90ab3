// Stand-in for the 360° renderer SDK: the fragment that shows 360° contents. It draws nothing, but
// runs a frame on the main looper while resumed doing what the renderer's GL frame does with
// OrionContext, passes touches to its controllers and reports its lifecycle to OrionContext.
package fi.solnotec.orion360;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import fi.solnotec.log.Logger;
import fi.solnotec.orion360.controllable.DisplayClickable;
import fi.solnotec.orion360.controller.RotationAligner;
import fi.solnotec.orion360.extension.ControlPanel;
import fi.solnotec.orion360.extension.SelectablePointerIcon;
import fi.solnotec.orion360.item.OrionCamera;
import fi.solnotec.orion360.item.OrionPanorama;
import fi.solnotec.orion360.item.OrionViewportItem;
import fi.solnotec.orion360.source.OrionSource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A fragment showing the panoramas bound to its viewports. While resumed, a frame runs about every
 * {@value #FRAME_INTERVAL_MS} ms on the main looper: it reads the GPU's texture size, asks
 * {@link OrionContext} whether this fragment is the active one and, if so, updates its sources,
 * lets them report their progress, applies the contents' playback state and lets its gaze icons
 * test the camera's direction.
 */
public class OrionFragment extends Fragment implements DisplayClickable {

    protected static final String TAG = OrionFragment.class.getSimpleName();

    /** Identifier for the fragment with a FragmentManager. */
    public static final String TAG_FRAGMENT = TAG;

    private static final long FRAME_INTERVAL_MS = 16;

    /** The viewports, in the order bound. */
    protected List<OrionViewport> mViewports = new ArrayList<OrionViewport>();

    private final int mOrionObjectID = OrionContext.createObjectID();
    private final List<View.OnTouchListener> mControllers = new ArrayList<View.OnTouchListener>();
    private final List<ControlPanel> mControlPanels = new ArrayList<ControlPanel>();
    private final List<SelectablePointerIcon> mIcons = new ArrayList<SelectablePointerIcon>();
    private OrionCamera mDefaultCamera;
    private RotationAligner mDefaultRotationAligner;
    private DisplayClickable.Listener mDisplayClickableListener;
    private Set<OrionSource> mSources;
    private final Handler mFrameHandler = new Handler(Looper.getMainLooper());

    private final Runnable mFrameRunnable = new Runnable() {
        @Override
        public void run() {
            drawFrame();
            mFrameHandler.postDelayed(this, FRAME_INTERVAL_MS);
        }
    };

    /** Returns the fragment's object ID in OrionContext. */
    public int getOrionObjectID() {
        return mOrionObjectID;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logF();
        OrionContext.onFragmentCreated(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logF();
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                for (View.OnTouchListener controller : new ArrayList<View.OnTouchListener>(mControllers)) {
                    controller.onTouch(v, event);
                }
                return true;
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.logF();
        OrionContext.onFragmentStart(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logF();
        OrionContext.onFragmentResume(this);
        OrionContext.onEGLContextCreated();
        mFrameHandler.post(mFrameRunnable);
    }

    @Override
    public void onPause() {
        Logger.logF();
        OrionContext.onFragmentPause(this);
        // A last frame applies the pause to the sources before the frames stop.
        drawFrame();
        mFrameHandler.removeCallbacks(mFrameRunnable);
        OrionContext.onEGLContextDestroyed(this);
        mSources = null;
        super.onPause();
    }

    @Override
    public void onStop() {
        Logger.logF();
        OrionContext.onFragmentStop(this);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Logger.logF();
        OrionContext.onFragmentDestroyed(this);
        for (ControlPanel controlPanel : mControlPanels) {
            controlPanel.removeFromAnchorView();
        }
        super.onDestroy();
    }

    /** One frame: what the renderer's GL frame does with OrionContext, and the gaze tests. */
    private void drawFrame() {
        OrionContext.updateMaxTextureSize();
        if (OrionContext.isActive(this)) {
            mSources = OrionContext.updateSources(this, mSources);
            for (OrionSource source : mSources) {
                source.update();
            }
            OrionContext.onDrawFrame();
            for (SelectablePointerIcon icon : new ArrayList<SelectablePointerIcon>(mIcons)) {
                icon.update();
            }
        }
    }

    /** Returns the contents of the panoramas bound to the viewports. */
    Set<OrionContentBase> getRequiredContents() {
        Set<OrionContentBase> contents = new HashSet<OrionContentBase>();
        for (OrionViewport viewport : mViewports) {
            for (OrionViewportItem item : viewport.getViewportItems()) {
                if (item instanceof OrionPanorama) {
                    for (OrionContentGroup group : ((OrionPanorama) item).getContentGroups()) {
                        contents.addAll(group.getContents());
                    }
                }
            }
        }
        return contents;
    }

    /** Returns the sources this fragment shows (as of its last frame), or null before one. */
    public Set<OrionSource> getSources() {
        return mSources;
    }

    /** Binds a viewport. */
    public void bindViewport(OrionViewport viewport) {
        mViewports.add(viewport);
        OrionContext.updateSources();
    }

    /** Removes all viewports. */
    public void clearViewports() {
        mViewports.clear();
        OrionContext.updateSources();
    }

    /** Sets the camera that views the viewports' items. */
    public void bindDefaultCamera(OrionCamera camera) {
        mDefaultCamera = camera;
    }

    /** Releases the default camera. */
    public void releaseDefaultCamera() {
        mDefaultCamera = null;
    }

    /** Sets the rotation aligner of the default camera. */
    public void bindDefaultRotationAligner(RotationAligner aligner) {
        mDefaultRotationAligner = aligner;
    }

    /** Binds a touch controller: it gets every touch on the fragment's view. */
    public void bindController(View.OnTouchListener controller) {
        mControllers.add(controller);
    }

    /** Binds a control panel. */
    public void bindExtension(ControlPanel controlPanel) {
        mControlPanels.add(controlPanel);
    }

    /** Binds a gaze icon, tested on each frame. */
    public void bindExtension(SelectablePointerIcon icon) {
        mIcons.add(icon);
    }

    @Override
    public void setDisplayClickableListener(DisplayClickable.Listener listener) {
        mDisplayClickableListener = listener;
    }

    @Override
    public DisplayClickable.Listener getDisplayClickableListener() {
        return mDisplayClickableListener;
    }

    /** Returns how many degrees the display is rotated from its natural orientation (0, 90, 180, 270). */
    @SuppressWarnings("deprecation")
    public int getDisplayRotationDegreesFromNatural() {
        return getActivity().getWindowManager().getDefaultDisplay().getRotation() * 90;
    }
}
