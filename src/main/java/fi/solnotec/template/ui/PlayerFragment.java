/*
 * Plays panoramic video or photos with the Orion360 library on top of OrionFragment, using a
 * panorama sphere with one content group, a camera steered by sensor fusion and touch, a gaze
 * cursor, a gaze-triggered gallery button and a PlayerControls HUD. onCreate must call
 * createOrionObjects before updateOrionObjectBindings, updateViewports and updateGyro, because
 * those read the objects it builds. onResume picks a URI for the first selected gallery item from
 * its purchase and download status and passes it to contentSetSource, which also refreshes the
 * title and schedules the HUD to hide. Paired flags keep requested state apart from applied state
 * (mVRModeEnabled and mVRModeActive, mGyroEnabled and mGyroActive), so viewports are rebuilt and
 * the camera rebound only when the two differ. Display gestures, the VR button and the gallery
 * button all route through setVRModeEnabled, setPlayerControlsVisible and setMenuButtonVisiblity,
 * which keeps HUD and menu state together.
 */
package fi.solnotec.template.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import fi.solnotec.log.Logger;
import fi.solnotec.math.QuatF;
import fi.solnotec.math.Vec2F;
import fi.solnotec.math.Vec3F;
import fi.solnotec.orion360.OrionContentBase;
import fi.solnotec.orion360.OrionContentGroup;
import fi.solnotec.orion360.OrionContentListener;
import fi.solnotec.orion360.OrionContext;
import fi.solnotec.orion360.OrionFragment;
import fi.solnotec.orion360.OrionPresentationConfig;
import fi.solnotec.orion360.OrionViewport;
import fi.solnotec.orion360.OrionViewportConfig;
import fi.solnotec.orion360.controllable.DisplayClickable;
import fi.solnotec.orion360.controller.RotationAligner;
import fi.solnotec.orion360.controller.TouchClickListener;
import fi.solnotec.orion360.controller.TouchPincher;
import fi.solnotec.orion360.controller.TouchRotater;
import fi.solnotec.orion360.extension.Cursor;
import fi.solnotec.orion360.extension.SelectablePointerIcon;
import fi.solnotec.orion360.item.OrionCamera;
import fi.solnotec.orion360.item.OrionPanorama;
import fi.solnotec.template.atmosphaeres.R;
import fi.solnotec.template.main.MyApplication;
import fi.solnotec.template.model.Gallery;
import fi.solnotec.template.model.GalleryItem;
import fi.solnotec.template.model.IapItem;

import java.util.ArrayList;

/**
 * A fragment for playing a video or photo inside an OrionFragment.
 * 
 * <p>
 * Activities containing this fragment must implement the {@code PlayerListener}
 * interface.
 * 
 */
public class PlayerFragment extends OrionFragment implements
        GalleryItemViewListener {

    /**
     * Diagonal field of view in degrees that setVRModeEnabled applies to the default camera: 110
     * in full screen and 120 in split-screen VR.
     */
    private static final float FOV_NORMAL = 110.0f;
    private static final float FOV_VR = 120.0f;

    /**
     * Log tag, also reused as the fragment tag.
     */
    protected static final String TAG = PlayerFragment.class.getSimpleName();

    /** Identifier for a fragment for use with {@link FragmentManager}. */
    public static final String TAG_FRAGMENT = TAG;

    /**
     * The activity hosting the fragment must implement this interface.
     */
    public interface PlayerListener {
        /** Called when close button is clicked. */
        void playerCloseButtonClicked();

        /** Called when logo button is clicked. */
        void playerLogoButtonClicked();

        /**
         * Hint to activity that navigation bar should be hidden.
         */
        void playerRequestHideNaviBar();

        /**
         * Hint to activity that navigation bar should be shown.
         */
        void playerRequestShowNaviBar();
    }

    /**
     * Set in onAttach only when the host implements PlayerListener, otherwise left null, so every
     * call through it checks for null first; cleared again in onDetach.
     */
    private PlayerListener mListener;

    private Context mContext;
    private TouchPincher mTouchPincher;
    private TouchRotater mTouchRotater;
    private TouchClickListener mTouchClickListener;
    /**
     * Listener currently registered on mContentGroup; contentSetListener compares against it so
     * the same listener is never registered twice.
     */
    private OrionContentListener mContentListener;
    /**
     * Holds the device down vector that sensor fusion uses for alignment; its vector is set in
     * createOrionObjects and it is bound in updateOrionObjectBindings.
     */
    private RotationAligner mRotationAligner;

    /** Media controls allow user to control video. */
    protected PlayerControls mControlPanel;

    /**
     * Starts true, so the first setPlayerControlsVisible(true) does nothing and the first call
     * with false hides both panels; setPlayerControlsVisible acts only on a change of state.
     */
    private boolean mControlsVisible = true;

    /**
     * Delay before mHUDHideRunnable hides the controls after contentSetSource shows them; the
     * Handler posts to the Looper of the thread that constructs the fragment.
     */
    protected int mHUDHideDelayMs = 2000;
    protected Handler mHUDHideHandler = new Handler();

    /**
     * Enabled is the requested VR mode and Active is the mode the viewports were last built for;
     * updateViewports rebuilds only when they differ.
     */
    private boolean mVRModeEnabled = false;
    private boolean mVRModeActive = false;
    /**
     * Enabled is the requested gyro state and Active records whether updateGyro currently has the
     * default camera bound to sensor fusion.
     */
    private boolean mGyroEnabled = true;
    private boolean mGyroActive = false;

    /** Panorama is the primary sphere for showing video or images. */
    private OrionPanorama mPanorama;

    /** Panorama's immediate content group. */
    private OrionContentGroup mContentGroup;

    /**
     * Default camera used to view the contents.
     */
    private OrionCamera mDefaultCamera;

    /**
     * Shared by every viewport that updateViewports creates, so toggling barrel distortion in
     * setVRModeEnabled affects all of them at once.
     */
    protected OrionPresentationConfig mPresConf;

    // Gallery things

    private PlayerGallery mGallery = new PlayerGallery(this);
    /**
     * Gaze-selectable menu icon that opens the gallery; it stays disabled until gaze enters
     * mGalleryButtonArea, which also moves it in front of the viewer.
     */
    private SelectablePointerIcon mGalleryButton = new SelectablePointerIcon(
            this);
    /**
     * Invisible, larger gaze target below the viewer; gaining focus on it enables and positions
     * mGalleryButton, and losing focus disables it again. Its trigger callback is empty, so only
     * focus changes matter.
     */
    private SelectablePointerIcon mGalleryButtonArea = new SelectablePointerIcon(
            this);
    /**
     * Gallery selection saved when the gallery button triggers, just before the shared selection
     * is cleared.
     */
    private ArrayList<GalleryItem> mPreviousSelection = new ArrayList<GalleryItem>();

    // Use cursor (crosshair) in this app

    private Cursor mCursor = new Cursor(this);
    /**
     * Current crosshair fade; showCursor ends a running one before starting the next so two fades
     * never fight over the alpha.
     */
    private ValueAnimator mCursorFadeInOut;

    // Construction

    /**
     * Use this factory method to create a new instance of this fragment using
     * the provided parameters.
     * 
     * @return A new instance of fragment PlayerFragment.
     */
    public static PlayerFragment newInstance() {
        PlayerFragment fragment = new PlayerFragment();
        // An empty arguments bundle is attached, so getArguments returns a bundle rather than null
        // for instances made here.
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    // Standard methods

    public PlayerFragment() {
    }

    /**
     * Stores the host as listener and context. A host that does not implement PlayerListener only
     * produces a warning, and the close and logo callbacks are then silently dropped.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Logger.logF();

        try {
            mListener = (PlayerListener) activity;
        } catch (ClassCastException e) {
            Logger.logW(TAG,
                    activity.toString()
                            + " does not implement interface "
                            + PlayerListener.class.getSimpleName());
        }

        // Remember context
        mContext = activity;
    }

    /**
     * Builds and binds all Orion objects here rather than in onCreateView. createOrionObjects
     * calls getActivity and looks up hud_container, so the host's layout must already contain that
     * view when this runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Construct OrionObjects
        createOrionObjects();

        // Bind objects
        updateOrionObjectBindings();

        // Viewport things
        updateViewports();

        // Update gyro state
        updateGyro();

        // Refreshes content sources once the panorama, camera and viewports are bound.
        OrionContext.updateSources();

        // Single tap toggles the HUD or, in VR, shows a hint on how to exit; double tap toggles
        // play and pause outside VR; long press switches VR mode on or off.
        setDisplayClickableListener(new DisplayClickable.Listener() {
            @Override
            public void onDisplayClick(Vec2F coords) {
                Logger.logF();

                final Activity activity = getActivity();
                if (activity != null) {
                    // The toast and the view changes are posted through the activity to the UI
                    // thread; if the fragment is detached and getActivity returns null, the tap is
                    // ignored.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // In VR the HUD stays hidden, so a tap only shows the hint about
                            // leaving VR.
                            if (mVRModeEnabled) {
                                Toast.makeText(activity,
                                        R.string.player_vr_exit_guide,
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                setPlayerControlsVisible(!mControlsVisible);
                            }
                        }
                    });
                }
            }

            @Override
            public void onDisplayDoubleClick(Vec2F coords) {
                Logger.logF();

                if (!mVRModeEnabled) {
                    final Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Any state other than PLAY, including null when neither a control
                                // panel nor a content group exists, leads to contentPlay, which
                                // does nothing in that last case.
                                if (contentPlaybackState() == OrionContentBase.VideoPlaybackState.PLAY) {
                                    contentPause();
                                } else {
                                    contentPlay();
                                }
                            }
                        });
                    }
                }
            }

            @SuppressWarnings("unused")
            @Override
            public void onDisplayLongClick(Vec2F coords) {
                Logger.logF();

                // setVRModeEnabled runs on the callback's own thread, while the HUD changes are
                // posted to the UI thread. Leaving VR also disables the menu area, and entering VR
                // enables it.
                if (mVRModeEnabled) {
                    setVRModeEnabled(false);
                    setMenuButtonVisiblity(false);
                    final Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setPlayerControlsVisible(true);
                                // When the progress bar is showing, it is shown again so that
                                // showProgressBar receives the new mVRModeEnabled value and lays
                                // it out for the new mode.
                                if (mControlPanel.isProgressBarVisible()) {
                                    setPlayerProgressBarVisibility(true);
                                }
                            }
                        });
                    }
                } else {
                    setVRModeEnabled(true);
                    setMenuButtonVisiblity(true);
                    final Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setPlayerControlsVisible(false);
                                if (mControlPanel.isProgressBarVisible()) {
                                    setPlayerProgressBarVisibility(true);
                                }
                            }
                        });
                    }
                }
            }

            private void showProgressBar(boolean show) {
            }

        });

        // Use only gyro without magnetometer
        OrionContext.getSensorFusion().setMagnetometerEnabled(false);
    }

    /**
     * Refreshes content sources again before the base class builds the view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Logger.logF();
        OrionContext.updateSources();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Chooses the source for the first selected item. An unowned item always gets its preview
     * stream. An owned item gets its local content if it has been downloaded, otherwise its long
     * stream, then its short stream, then its preview. Example: owned, not downloaded, long URI
     * null, short URI set, so the short stream plays. Only the first IapItem is consulted, so the
     * item must have at least one.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.logF();

        Gallery gallery = MyApplication.getInstance().getGallery();
        ArrayList<GalleryItem> selected = gallery.getSelected();
        if (selected.size() > 0) {
            GalleryItem selectedItem = selected.get(0);

            // Get Uri according to purchase status
            IapItem iapItem = selectedItem.getGalleryItemIapItems().get(0);
            boolean owned = iapItem.getIapItemPurchaseStatus();
            Uri uri;
            if (owned) {
                boolean localAvailable = MyApplication.getInstance()
                        .hasDownloadedContentAvailable(selectedItem);
                if (localAvailable) {
                    uri = selectedItem.getGalleryItemContentUri();
                } else {
                    if (selectedItem.getGalleryItemStreamLongUri() != null) {
                        uri = selectedItem.getGalleryItemStreamLongUri();
                    } else if (selectedItem.getGalleryItemStreamShortUri() != null) {
                        uri = selectedItem.getGalleryItemStreamShortUri();
                    } else {
                        uri = selectedItem.getGalleryItemStreamPreviewUri();
                    }
                }
            } else {
                uri = selectedItem.getGalleryItemStreamPreviewUri();
            }

            // With no usable URI the previous source is left in place.
            if (uri != null) {
                contentSetSource(uri.toString());
            }
        }
    }

    @Override
    public void onPause() {
        Logger.logF();
        super.onPause();
    }

    /**
     * Orion objects are released before the base class is destroyed.
     */
    @Override
    public void onDestroy() {
        Logger.logF();
        destroyOrionObjects();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        Logger.logF();
        mListener = null;
        super.onDetach();
    }

    // Interface listeners

    @Override
    public void onGalleryItemMainViewFocused(GalleryItem item, View view) {
        // A null item clears the title, and any other item shows its title in the control panel.
        Logger.logF();
        if (item == null) {
            mControlPanel.setTitleText(null);
        } else {
            String title = item.getGalleryItemTitle();
            mControlPanel.setTitleText(title);
        }
    }

    /**
     * Selects the clicked item in the shared gallery, closes the gallery, re-enables the menu area
     * and plays the item's content URI directly, without the purchase-based choice that onResume
     * makes, then re-centres the view heading.
     */
    @Override
    public void onGalleryItemMainViewClicked(GalleryItem item, View view) {
        Logger.logF();

        // Change content source to the selected item
        MyApplication.getInstance().getGallery().select(item);
        // Hiding the gallery before contentSetSource matters: setPlayerControlsVisible shows the
        // control panel only while the gallery is not visible.
        mGallery.hide();

        setMenuButtonVisiblity(true);

        // Start playback
        Uri uri = item.getGalleryItemContentUri();
        if (uri != null) {
            contentSetSource(uri.toString());
        }
        turnCameraToDefaultYaw();
    }

    @Override
    public void onGalleryItemDetailsViewClicked(GalleryItem item, View view) {
        Logger.logF();
    }

    @Override
    public void onGalleryItemPurchaseViewClicked(GalleryItem item, View view,
            View parent) {
        Logger.logF();
    }

    // Private methods

    private void createOrionObjects() {
        // Panorama is the primary rendering sphere for display video and images
        mPanorama = new OrionPanorama();
        // Reverted with setFloatingReference(false) in destroyOrionObjects.
        mPanorama.setFloatingReference(true);

        // Create an initial content group for the panorama
        mContentGroup = mPanorama.createContentGroup(null);

        // Create a default camera
        mDefaultCamera = new OrionCamera();
        // Zoom is capped at three times, and setVRModeEnabled resets it to 1 on every mode change.
        mDefaultCamera.setZoomMax(3.0f);
        mDefaultCamera.setVRCameraDistance(0.035f);
        mDefaultCamera.setVRCameraFocalDistance(1.5f);

        // Configure presentation
        mPresConf = new OrionPresentationConfig();
        // Distortion starts off and is switched together with VR mode in setVRModeEnabled; the
        // coefficients, fill scale and lens offset set here stay fixed.
        mPresConf.setBarrelDistortionEnabled(false);
        mPresConf.setBarrelDistortionCoeffs(1.0f, 0.39f, -0.35f, 0.19f);
        mPresConf.setBarrelFillScale(1.0f);
        mPresConf.setBarrelLensCenterOffset(0.0f, 0.0f);

        // Sensor rotations (will be bound to OSF later)
        mRotationAligner = new RotationAligner();

        // Align device down vector, compensating display rotation
        Vec3F downVector = new Vec3F(0.0f, -1.0f, 0.0f);
        // The display rotation is compensated so down is expressed in the device's natural frame:
        // a display turned 90 degrees rotates (0, -1, 0) by -90 degrees about Z.
        int displayRotationDegrees = getDisplayRotationDegreesFromNatural();
        mRotationAligner.setDeviceAlignVector(downVector.rotateZ(
                (float) Math.toRadians(-displayRotationDegrees)));

        // Create touch controllers (will be bound before use)
        mTouchPincher = new TouchPincher();
        // Pinch zoom needs the fingers at least 20 dp apart. This uses getActivity, so the
        // fragment must already be attached.
        mTouchPincher.setMinimumDistanceDp(getActivity(), 20.0f);
        mTouchRotater = new TouchRotater();
        mTouchClickListener = new TouchClickListener();

        // Create GUI

        // Create all gallery item instances at startup
        mGallery.setListener(this);
        // Every gallery item is created once here and given the default camera to aim with, so
        // showing the gallery later builds nothing new.
        mGallery.createItems(mDefaultCamera);

        // Set default cursor
        mCursor.setCrosshairTextureURI("asset://cursor.png");
        // The crosshair starts fully transparent with the progress ring off; showCursor fades it
        // in when gaze approaches the gallery button.
        mCursor.setCrosshairScale(0.075f);
        mCursor.setProgressScale(0.11f);
        mCursor.setCrosshairEnabled(true);
        mCursor.setProgressEnabled(false);
        mCursor.setCrosshairAlpha(0.0f);

        // Set gallery button angle
        mGalleryButton.setPolarRotation(QuatF.fromEulerAnglesZXYDeg(0.0, -70.0,
                0.0));

        // Set gallery button icon
        mGalleryButton.setTextureURI("asset://menu.png");
        // Glow texture drawn around the icon while it is being selected.
        mGalleryButton.setPieFXTextureAsset("asset://select_glow_300.png");

        // Set button scale
        mGalleryButton.setScale(0.13f, 0.13f);

        // Set selection trigger
        mGalleryButton.setSelectionTrigger(75);

        // Let camera aim the gallery button
        mGalleryButton.setPointer(mDefaultCamera);

        // Set selection listener
        mGalleryButton
                .setUiThreadListener(new SelectablePointerIcon.Listener() {
                    @Override
                    public void onGazeSelectionFocusGained() {
                    }

                    @Override
                    public void onGazeSelectionFocusLost() {
                    }

                    @Override
                    public void onGazeSelectionTrigger() {
                        // Switches into gallery mode: it disables the cursor and progress bar,
                        // saves and then clears the selection, hides the controls, loads the
                        // gallery background, shows the gallery, hides the menu button and
                        // re-centres the heading.
                        Logger.logF();

                        // The cursor is switched off while the gallery is open.
                        mCursor.setEnabled(false);
                        setPlayerProgressBarVisibility(false);

                        // Save current selection
                        mPreviousSelection = MyApplication.getInstance()
                                .getGallery().getSelected();

                        // Clear selection
                        MyApplication.getInstance().getGallery()
                                .clearSelection();

                        // Clearing the selection first makes contentSetSource take its no-content
                        // branch, which clears the title and skips the automatic HUD reveal for
                        // the background image.
                        mControlPanel.hideControlPanel();

                        // Show gallery
                        contentSetSource("asset://vr_gallery_bg.jpg");
                        mGallery.show();

                        setMenuButtonVisiblity(false);
                        turnCameraToDefaultYaw();
                    }

                    @Override
                    public void onGazeApproach() {
                        // Fades the crosshair in as gaze nears the button; the fade-out happens
                        // when gaze leaves mGalleryButtonArea.
                        showCursor(true);
                    }

                    @Override
                    public void onGazeRetreat() {
                    }

                    @Override
                    public void onClick() {
                    }

                    @Override
                    public void onDoubleClick() {
                    }

                    @Override
                    public void onLongClick() {
                    }

                    @SuppressWarnings("unused")
                    @Override
                    public void onSelectionCountUpdate(int countdown) {
                    }
                });

        // By default disabled
        mGalleryButton.setEnabled(false);

        // Set area around/on main menu button for causing button to
        // appear. Button is hidden by default initially
        mGalleryButtonArea.setPolarRotation(QuatF
                .fromEulerAnglesZXYDeg(0.0, -90.0, 0.0));
        mGalleryButtonArea.setTextureURI(null); // None
        mGalleryButtonArea.setPieFXTextureAsset(null); // None
        mGalleryButtonArea.setScale(0.8f, 0.8f); // Use larger than button
        mGalleryButtonArea.setSelectionTrigger(10000);
        // Let camera aim the gallery button
        mGalleryButtonArea.setPointer(mDefaultCamera);

        // Set listener
        mGalleryButtonArea
                .setUiThreadListener(new SelectablePointerIcon.Listener() {
                    @Override
                    public void onGazeSelectionFocusGained() {
                        // Moves the button to the viewer's current heading each time gaze enters
                        // the area, then enables it.
                        Logger.logF();

                        // Rotate the button to be visible
                        Vec3F dir = mDefaultCamera.getDirection();
                        // Heading of the camera in degrees, read at the moment gaze enters the
                        // area.
                        float yaw = (float) Math.toDegrees(dir.getYaw());
                        float iconYaw = 30.0f;

                        // The -yaw term turns the button to the viewer's heading and iconYaw
                        // offsets it. Example: a heading of 90 degrees gives Euler angles (-30,
                        // -60, -60).
                        mGalleryButton.setPolarRotation(QuatF
                                .fromEulerAnglesZXYDeg(-iconYaw, -60.0f, -yaw
                                        + iconYaw));

                        // Activate button
                        mGalleryButton.setEnabled(true);
                    }

                    @Override
                    public void onGazeSelectionFocusLost() {
                        // Leaving the area fades the crosshair out and disables the button, so it
                        // cannot be triggered from elsewhere.
                        Logger.logF();

                        // Hide button
                        showCursor(false);
                        mGalleryButton.setEnabled(false);
                    }

                    @Override
                    public void onGazeSelectionTrigger() {
                    }

                    @Override
                    public void onGazeApproach() {
                    }

                    @Override
                    public void onGazeRetreat() {
                    }

                    @Override
                    public void onClick() {
                    }

                    @Override
                    public void onDoubleClick() {
                    }

                    @Override
                    public void onLongClick() {
                    }

                    @Override
                    public void onSelectionCountUpdate(int countdown) {
                    }
                });

        // By default disabled
        mGalleryButtonArea.setEnabled(false);

        // Create controls
        Activity activity = getActivity();
        // Anchors the HUD to hud_container in the host activity's layout.
        PlayerControls playerControls = new PlayerControls(activity, this);
        ViewGroup hudContainer = (ViewGroup) activity
                .findViewById(R.id.hud_container);
        playerControls.setAnchorView(hudContainer);
        // Logo and close clicks are forwarded to the host when there is one; the VR button toggles
        // mode with the same steps as a long press.
        playerControls.setPlayerControlsListener(new PlayerControls.PlayerControlsListener() {

            @Override
            public void onLogoButtonClicked() {
                Logger.logF();
                if (mListener != null) {
                    mListener.playerLogoButtonClicked();
                }
            }

            @Override
            public void onCloseButtonClicked() {
                Logger.logF();
                if (mListener != null) {
                    mListener.playerCloseButtonClicked();
                }
            }

            @Override
            public void onVRModeButtonClicked() {
                Logger.logF();
                // Entering VR hides the HUD and enables the gaze menu area; leaving VR shows the
                // HUD and disables the area.
                if (mVRModeEnabled) {
                    setVRModeEnabled(false);
                    setPlayerControlsVisible(true);
                    setMenuButtonVisiblity(false);
                } else {
                    setVRModeEnabled(true);
                    setPlayerControlsVisible(false);
                    setMenuButtonVisiblity(true);
                }

                // When the progress bar is showing, it is shown again so it is laid out for the
                // new mode.
                if (mControlPanel.isProgressBarVisible()) {
                    setPlayerProgressBarVisibility(true);
                }
            }
        });

        // mContentGroup and mDefaultCamera already exist at this point, so the new panel is bound
        // to both at once.
        contentSetControlPanel(playerControls);

        // Create and register listener
        contentSetListener(new MyOrionContentListener());
    }

    /**
     * Must run after createOrionObjects. The camera becomes primary first, because getCamera is
     * read by every later bind; sensor fusion then drives both the camera and the rotation
     * aligner.
     */
    private void updateOrionObjectBindings() {
        // Default camera is to be primary
        bindDefaultCamera(mDefaultCamera);

        // Sensor fusion to control the primary camera
        OrionContext.getSensorFusion().bindControllable(getCamera());

        // Set and bind rotation align to OSF
        mRotationAligner.bindControllable(getCamera());
        // The aligner is bound to the camera first and then registered with sensor fusion.
        OrionContext.getSensorFusion().bindControllable(mRotationAligner);
        bindDefaultRotationAligner(mRotationAligner);

        // Bind touch listeners to view
        mTouchPincher.bindControllable(getCamera(), 10);
        // Pinch, rotate and click controllers each target an object and are then registered with
        // the fragment.
        bindController(mTouchPincher);

        mTouchRotater.bindControllable(getCamera());
        bindController(mTouchRotater);
        // Click events go to the fragment itself, which forwards them to the DisplayClickable
        // listener set in onCreate.
        mTouchClickListener.bindControllable(this);
        bindController(mTouchClickListener);

        // Bind control panel
        bindExtension(mControlPanel);
    }

    /**
     * Builds one viewport for each rectangle in the chosen layout, split vertically in VR and full
     * screen otherwise. Each viewport shares mPresConf and renders the panorama. Example: enabling
     * VR with one full-screen viewport clears it and builds one viewport per split rectangle.
     */
    private void updateViewports() {
        // Rebuild viewports if none exist or VR mode has changed
        if (mViewports.size() <= 0 || mVRModeEnabled != mVRModeActive) {
            // Remove previous config(s)
            clearViewports();

            // Create viewport configuration
            RectF[] config;
            if (mVRModeEnabled) {
                config = OrionViewportConfig.VIEWPORT_CONFIG_SPLIT_VERTICAL;
            } else {
                config = OrionViewportConfig.VIEWPORT_CONFIG_FULL;
            }

            for (int i = 0; i < config.length; ++i) {
                OrionViewport viewport = new OrionViewport(config[i],
                        OrionViewportConfig.CoordinateType.FIXED_PORTRAIT, mPresConf);

                // Add items to be rendered
                updateViewportItems(viewport);

                // Bind viewport
                bindViewport(viewport);
            }

            // Records the applied mode, so further calls with the same mode change nothing.
            mVRModeActive = mVRModeEnabled;

        }
    }

    /**
     * Only the panorama is bound to each viewport here.
     */
    private void updateViewportItems(OrionViewport viewport) {
        // Bind panorama to viewport
        viewport.bindViewportItem(mPanorama);
    }

    /**
     * Binds the default camera to sensor fusion or releases it when the requested and applied gyro
     * states differ. If the camera is still null, Active is left unchanged, so a later call tries
     * again.
     */
    private void updateGyro() {
        if (mGyroEnabled != mGyroActive) {
            if (mGyroEnabled) {
                if (!mGyroActive) {
                    if (mDefaultCamera != null) {
                        OrionContext.getSensorFusion().bindControllable(
                                mDefaultCamera);
                        mGyroActive = true;
                    }
                }
            } else {
                if (mGyroActive) {
                    if (mDefaultCamera != null) {
                        OrionContext.getSensorFusion().releaseControllable(
                                mDefaultCamera);
                        mGyroActive = false;
                    }
                }
            }
        }
    }

    /**
     * Releases the camera, then the viewports, then the content listener, and finally drops the
     * panorama.
     */
    private void destroyOrionObjects() {
        releaseDefaultCamera();

        clearViewports();

        if (mContentGroup != null) {
            // This must run before mContentGroup is cleared: contentSetListener returns early when
            // the group is null, and the listener would stay registered.
            contentSetListener(null);
            mContentGroup = null;
        }

        if (mPanorama != null) {
            mPanorama.setFloatingReference(false);
            mPanorama = null;
        }
    }

    // Helpers

    public void turnCameraToDefaultYaw() {
        // Reads the camera's current yaw and pre-multiplies the rotation by a turn of that angle
        // about Y. The heading is logged before and after, so the result can be checked.
        Logger.logF();

        // Compensate yaw according to default setting

        Vec3F dir = mDefaultCamera.getDirection();
        float yaw = dir.getYaw();

        Logger.logD(TAG, "Yaw angle, current (degrees): "
                + Math.toDegrees(yaw));

        QuatF r = QuatF.fromRotationAxisY(yaw);
        mDefaultCamera.setRotation(r.multiply(mDefaultCamera.getRotation()));

        // Log compensated state
        dir = mDefaultCamera.getDirection();
        yaw = dir.getYaw();
        Logger.logD(TAG, "Yaw angle, compensated (degrees): "
                + Math.toDegrees(yaw));
    }

    // Package accessors

    public OrionCamera getCamera() {
        // Returns null until createOrionObjects has run.
        return mDefaultCamera;
    }

    public OrionPresentationConfig getPresentationConfig() {
        return mPresConf;
    }

    /**
     * Turns barrel distortion, field of view, zoom reset and viewport rebuild on or off together.
     * Example: enabling gives distortion on, a diagonal field of view of 120 degrees, zoom 1 and
     * split viewports. HUD and menu visibility are left to the caller.
     */
    public void setVRModeEnabled(boolean enable) {
        mVRModeEnabled = enable;
        mPresConf.setBarrelDistortionEnabled(enable);
        if (mVRModeEnabled) {
            mDefaultCamera.setPerspectiveDFOVDeg(FOV_VR);
        } else {
            mDefaultCamera.setPerspectiveDFOVDeg(FOV_NORMAL);
        }
        mDefaultCamera.setZoom(1.0f); // Default zoom level
        updateViewports();
    }

    /**
     * Stores the request; updateGyro applies it only when it differs from the current binding.
     */
    public void setGyroEnabled(boolean enable) {
        mGyroEnabled = enable;
        updateGyro();
    }

    /**
     * Acts only on a change of state. Showing always restores the title panel, but the control
     * panel stays hidden while the gallery is visible.
     */
    public void setPlayerControlsVisible(boolean visible) {
        if (mControlsVisible && !visible) {
            mControlPanel.hideTitlePanel();
            mControlPanel.hideControlPanel();
            mControlsVisible = false;
        } else if (!mControlsVisible && visible) {
            mControlPanel.showTitlePanel();
            if (!mGallery.isVisible()) {
                mControlPanel.showControlPanel();
            }
            mControlsVisible = true;
        }
    }

    /**
     * Sets the URI of the group's first content. If the URI is already set, it returns before
     * refreshing sources or touching the HUD; passing null clears the source. After a change it
     * refreshes sources, sets the title from the first selected gallery item and, outside VR,
     * shows the HUD and schedules it to hide after mHUDHideDelayMs.
     */
    public void contentSetSource(String source) {
        if (mContentGroup != null) {
            if (source != null) {
                String currentSource = mContentGroup.getContent(0)
                        .getSourceURI();
                // Reference equality gives a quick match, and equals catches equal strings held in
                // different objects; only a different or newly set URI is applied.
                if (source != currentSource
                        && (source == null || currentSource == null || currentSource
                                .equals(source) == false)) {
                    // Different source
                    mContentGroup.getContent(0).setSourceURI(source);
                } else {
                    // Same was already set
                    return;
                }
            } else {
                // Clear source
                mContentGroup.getContent(0).setSourceURI(null);
            }

            // Refresh content sources
            OrionContext.updateSources();

            // Update title in control panel
            if (mControlPanel != null) {
                // The title comes from the gallery selection, not from the URI, so a background
                // loaded with an empty selection clears the title.
                Gallery gallery = MyApplication.getInstance().getGallery();
                if (gallery.getSelected().size() > 0) {
                    mControlPanel.setTitleText(gallery.getSelected().get(0)
                            .getGalleryItemTitle());

                    // In VR the HUD stays hidden and no hide is scheduled.
                    if (!mVRModeEnabled) {
                        setPlayerControlsVisible(true);
                        mHUDHideHandler.postDelayed(mHUDHideRunnable,
                                mHUDHideDelayMs);
                    }
                } else {
                    // No content
                    mControlPanel.setTitleText(null);
                }
            }
        }
    }

    /**
     * Returns false when the listener is already registered or when there is no content group;
     * otherwise it unregisters the old listener, registers the new one and returns true. Passing
     * null only unregisters.
     */
    public final boolean contentSetListener(OrionContentListener listener) {
        // Check that listener should be really set
        if (mContentListener == listener || mContentGroup == null) {
            return false;
        }

        if (mContentListener != null) {
            mContentGroup.unregisterUpdateListener(mContentListener);
        }

        mContentListener = listener;

        if (mContentListener != null) {
            mContentGroup.registerUpdateListener(listener);
        }

        return true;
    }

    /**
     * Prefers the control panel's view of the state and falls back to the first content; returns
     * null if neither exists.
     */
    public final OrionContentBase.VideoPlaybackState contentPlaybackState() {
        Logger.logF();
        return mControlPanel != null ? mControlPanel.getPlaybackState()
                : mContentGroup != null ? mContentGroup.getContent(0)
                        .getVideoPlaybackState() : null;
    }

    /**
     * With a control panel, the play animation starts before playback; without one, the first
     * content is played directly.
     */
    public final void contentPlay() {
        Logger.logF();
        if (mControlPanel != null) {
            mControlPanel.runPlayAnimation();
            mControlPanel.play();
        } else if (mContentGroup != null) {
            mContentGroup.getContent(0).play();
        }
    }

    /**
     * Stops through the control panel when one is bound, otherwise through the first content
     * directly.
     */
    public final void contentStop() {
        Logger.logF();
        if (mControlPanel != null) {
            mControlPanel.stop();
        } else if (mContentGroup != null) {
            mContentGroup.getContent(0).stop();
        }
    }

    /**
     * Pauses before running the pause animation, the reverse of the order in contentPlay.
     */
    public final void contentPause() {
        Logger.logF();
        if (mControlPanel != null) {
            mControlPanel.pause();
            mControlPanel.runPauseAnimation();
        } else if (mContentGroup != null) {
            mContentGroup.getContent(0).pause();
        }
    }

    /**
     * Seeks the first content directly, even when a control panel is bound.
     */
    public final void contentSeekTo(int pos) {
        if (mContentGroup != null) {
            mContentGroup.getContent(0).seekTo(pos);
        }
    }

    /**
     * Detaches the previous panel from content and camera before binding the new one; setting the
     * same panel again does nothing.
     */
    public final void contentSetControlPanel(PlayerControls controlPanel) {
        if (mControlPanel != controlPanel) {
            // Unbind previous if any
            if (mControlPanel != null) {
                mControlPanel.setControlledContent(null);
                mControlPanel.setControlledCamera(null);
            }

            mControlPanel = controlPanel;

            if (mControlPanel != null) {
                // Bind new
                mControlPanel.setControlledContent(mContentGroup);
                mControlPanel.setControlledCamera(mDefaultCamera);
            }
        }
    }

    /**
     * Hiding disables both the button and its gaze area. Showing enables only the area, and the
     * button itself is enabled later when gaze focuses on the area.
     */
    public final void setMenuButtonVisiblity(boolean visible) {
        Logger.logF();
        if (visible == false)
            mGalleryButton.setEnabled(false);
        mGalleryButtonArea.setEnabled(visible);
    }

    /**
     * Expects mControlPanel to be set. The VR flag is passed along so the bar is shown in the
     * layout for the current mode.
     */
    public void setPlayerProgressBarVisibility(boolean visible) {
        if (visible == false) {
            mControlPanel.hideProgressBar();
        } else if (visible == true) {
            mControlPanel.showProgressBar(mVRModeEnabled);
        }
    }

    /**
     * Show or hide the cursor.
     * 
     * @param visible
     *            {@code true} to show cursor, {@code false} to hide it.
     */
    public void showCursor(final boolean visible) {
        // A running fade is ended rather than cancelled, so it jumps to its final value and its
        // end listener runs with its own visible flag. Example: a fade-out interrupted by a
        // fade-in first disables the crosshair and resets alpha to 1, then the new fade starts at
        // 0 and re-enables it.
        Logger.logD(TAG, "showCursor(): " + visible);

        if (mCursorFadeInOut != null && mCursorFadeInOut.isRunning()) {
            mCursorFadeInOut.end();
            mCursorFadeInOut = null;
        }

        if (visible) {
            mCursorFadeInOut = ValueAnimator.ofFloat(0.0f, 1.0f);
        } else {
            mCursorFadeInOut = ValueAnimator.ofFloat(1.0f, 0.0f);
        }
        // Each fade takes 300 ms.
        mCursorFadeInOut.setDuration(300);
        mCursorFadeInOut.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (mCursor != null) {
                    float alpha = (Float) animation.getAnimatedValue();
                    mCursor.setCrosshairAlpha(alpha);
                }
            }
        });
        mCursorFadeInOut.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The crosshair is enabled at the start of both fades, so a fade-in is visible
                // right away.
                mCursor.setCrosshairEnabled(true);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // After a fade-out the crosshair is disabled and its alpha reset to 1, so a later
                // direct enable does not leave it invisible.
                if (!visible) {
                    mCursor.setCrosshairEnabled(false);
                    mCursor.setCrosshairAlpha(1.0f);
                }
            }

            @SuppressWarnings("unused")
            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @SuppressWarnings("unused")
            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        mCursorFadeInOut.start();
    }

    // Runnables

    protected Runnable mHUDHideRunnable = new Runnable() {
        @Override
        public void run() {
            // Posted by contentSetSource after the HUD is shown; it hides both panels.
            Logger.logF();
            setPlayerControlsVisible(false);
        }
    };

    // Inner classes

    protected class MyOrionContentListener implements OrionContentListener {
        /**
         * Shows or hides the progress bar as playback state changes: shown when a new source is
         * set and when buffering starts, hidden when video starts, when rendering starts, when
         * buffering ends and when the position advances.
         */
        @Override
        public void onInvalidURI(OrionContentBase content, String uri) {
        }

        @Override
        public void onSourceURIChanged(OrionContentBase content, String uri) {
            setPlayerProgressBarVisibility(true);
        }

        @Override
        public void onVideoStarted(OrionContentBase content, String uri) {
            setPlayerProgressBarVisibility(false);
        }

        @Override
        public void onVideoPaused(OrionContentBase content, String uri) {
        }

        @Override
        public void onVideoStopped(OrionContentBase content, String uri) {
        }

        @Override
        public void onVideoCompleted(OrionContentBase content, String uri) {
        }

        @Override
        public void onVideoSizeChanged(OrionContentBase content, String uri,
                int width, int height) {
        }

        @Override
        public void onVideoBufferingStart(OrionContentBase content, String uri) {
            setPlayerProgressBarVisibility(true);
        }

        @Override
        public void onVideoBufferingEnd(OrionContentBase content, String uri) {
            setPlayerProgressBarVisibility(false);
        }

        @Override
        public void onVideoBufferingUpdate(OrionContentBase content,
                String uri, int fromPercent, int toPercent) {
        }

        @Override
        public void onVideoRenderingStart(OrionContentBase content, String uri) {
            setPlayerProgressBarVisibility(false);
        }

        @Override
        public void onVideoError(OrionContentBase content, String uri, int what,
                int extra) {
        }

        @Override
        public void onVideoInfo(OrionContentBase content, String uri, int what,
                String message) {
        }

        @Override
        public void onVideoPrepared(OrionContentBase content, String uri) {
        }

        @Override
        public void onVideoSeekStarted(OrionContentBase content, String uri,
                int pos) {
        }

        @Override
        public void onVideoSeekCompleted(OrionContentBase content, String uri,
                int pos) {
        }

        @Override
        public void onVideoPositionChanged(OrionContentBase content,
                String uri, int pos) {
            // A moving position means playback is under way, so any loading indicator is removed.
            setPlayerProgressBarVisibility(false);
        }

        @Override
        public void onVideoDurationUpdate(OrionContentBase content, String uri,
                int durationMs) {
        }

        @Override
        public boolean onCameraPreviewFrame(OrionContentBase content,
                String uri, int maxFps, int width, int height, byte[] data) {
            return false;
        }
    }

}
