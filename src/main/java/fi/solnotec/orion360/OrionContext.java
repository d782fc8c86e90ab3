/*
 * Manages the process-wide state shared by all Orion fragments: native core setup and teardown,
 * license checking, the sensor controller, and the media sources that contents need. Fragments
 * report lifecycle and EGL events here, and their render path calls updateSources to turn the URIs
 * of their required contents into live OrionSource objects keyed by URI. On each drawn frame,
 * onDrawFrame runs any requested native cleanup and reapplies play, pause, stop, seek and looping
 * to those sources from the active fragment's contents. Two dirty flags link the event methods to
 * the render-time work: mSourcesChanged triggers a source rebuild and mSourcePlaybackStateChanged
 * triggers a playback pass. Source events come back through mSourceListener, which forwards each
 * one to every registered content and content group.
 */
package fi.solnotec.orion360;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.RectF;
import android.net.Uri;
import android.opengl.GLES20;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.MimeTypeMap;

import fi.solnotec.licensing.LicenseVerifier;
import fi.solnotec.log.Logger;
import fi.solnotec.orion360.controller.OrionControllerHost;
import fi.solnotec.orion360.controller.SensorFusion;
import fi.solnotec.orion360.source.OrionCameraSource;
import fi.solnotec.orion360.source.OrionImageSource;
import fi.solnotec.orion360.source.OrionSource;
import fi.solnotec.orion360.source.OrionSourceListener;
import fi.solnotec.orion360.source.OrionVideoSource;
import fi.solnotec.util.FileUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * All state is static and guarded by two monitors: mFragments for fragment and EGL bookkeeping,
 * and mSources for sources, contents, groups and the dirty flags. Where both are held at once, as
 * in onFragmentDestroyed calling checkReleaseResources, mFragments is taken first.
 */
public final class OrionContext {

    /**
     * Public so callers can pass it to getLicenseParameterValuesByKey to read the watermark values
     * of the verified license.
     */
    public static final String LICENSE_PARAM_LOGO_KEY = "logo";

    private static final String LICENSE_PARAM_LOGO_VALUE_NONE = "none";
    private static final String LICENSE_PARAM_LOGO_VALUE_SOLNOTEC = "solnotec";
    private static final String LICENSE_PARAM_LOGO_VALUE_KOLOR = "kolor";

    private static final String TAG = "OrionContext";

    static {
        // Runs once, when the class is first loaded, so the native library is present before any
        // native method of this class can be called.
        Logger.logD(TAG, "Loading library 'Orion 360'...");
        System.loadLibrary("orion360");
        Logger.logD(TAG, "Library loaded.");
    }

    /**
     * Source for createObjectID; IDs start at 10 and grow by one per call, so the first three
     * calls return 10, 11 and 12.
     */
    private static int mNextOrionObjectID = 10;

    // Controllers:

    @SuppressLint("UseSparseArrays")
    private static OrionControllerHost mControllers;
    /**
     * Created in init and bound into mControllers; null before init and after destroy.
     */
    private static SensorFusion mSensorFusion;

    // License and watermark:

    /** Params from user package name valid license. */
    private static HashMap<String, ArrayList<String>> mLicenseMessage = null;
    /** User package name valid and license verified. */
    private static boolean mLicenseValid = false;
    /**
     * Verification messages of the invalid license files found, in the order they were checked
     * (assets first, then raw resources).
     */
    private static ArrayList<String> mLicenseVerificationReports = new ArrayList<>();

    /**
     * Non-null only between init and destroy. isReady reports it, and the source rebuild treats
     * null as the signal to drop every source.
     */
    private static Context mAndroidContext = null;
    /**
     * Count of live EGL contexts across all fragments; together with an empty mFragments it lets
     * checkReleaseResources free every source.
     */
    private static int mEGLContextCount = 0;

    /**
     * The single fragment whose required contents drive playback; claimed in isActive and cleared
     * when that fragment's EGL context is destroyed.
     */
    private static OrionFragment mActiveFragment = null;
    private static Set<OrionFragment> mFragments = new HashSet<OrionFragment>();
    /**
     * Live sources keyed by full URI string. This map's monitor also guards contents, content
     * groups and both change flags.
     */
    private static Map<String, OrionSource> mSources = new HashMap<String, OrionSource>();

    private static Set<OrionContent> mContents = new HashSet<OrionContent>();
    private static Set<OrionContentGroup> mContentGroups = new HashSet<OrionContentGroup>();

    /**
     * Raised whenever the set of needed sources may differ from mSources; cleared by the rebuild
     * in updateSources(Set).
     */
    private static boolean mSourcesChanged = false;
    /**
     * Raised when playback must be reapplied; cleared at the start of the next updateSourceState
     * pass that sees it.
     */
    private static boolean mSourcePlaybackStateChanged = false;

    /**
     * GL_MAX_TEXTURE_SIZE of the render context, -1 until updateMaxTextureSize reads it; while not
     * positive, no sources are created.
     */
    private static int mMaxTextureSize = -1;

    /**
     * One flag for all fragments, so the last resume or pause call wins. It starts true, so
     * nothing plays before the first resume.
     */
    private static boolean mIsPaused = true;
    /**
     * Set from any thread by cleanup and consumed on the next onDrawFrame, which runs the native
     * cleanup on the drawing thread.
     */
    private static boolean mCleanupRequested = false;

    /**
     * Scratch sets of URIs filled and emptied within one updateSourceState pass.
     */
    private static Set<String> mPlaySources = new HashSet<String>();
    private static Set<String> mPauseSources = new HashSet<String>();
    private static Set<String> mStopSources = new HashSet<String>();

    /**
     * Per-URI seek positions and looping flags gathered in the same pass; when several contents
     * share a URI, the last one visited overwrites the others.
     */
    private static Map<String, Integer> mSeekSources = new HashMap<String, Integer>();
    private static Map<String, Boolean> mLoopingSources = new HashMap<String, Boolean>();

    /**
     * True between init and destroy.
     */
    public synchronized static boolean isReady() {
        return mAndroidContext != null;
    }

    /**
     * Only the first non-null context takes effect; a null context is ignored, and a second init
     * logs a warning and changes nothing.
     */
    public synchronized static void init(final Context appContext) {
        if (appContext != null) {
            if (mAndroidContext != null) {
                Log.w(TAG, "OrionContext already initialized");
            } else {
                Logger.logI(TAG, "Creating Orion 360 Context");
                // Assigned before verifyLicense because license checking reads the assets and
                // package name through mAndroidContext.
                mAndroidContext = appContext;

                nativeCreate();
                nativeSetApplicationDataDir(appContext.getFilesDir().getAbsolutePath());

                // The result is not used here; callers read it later through isLicenseValid and
                // getLicenseVerificationReports.
                OrionContext.verifyLicense();

                nativeSetAssetManager(mAndroidContext.getAssets());

                DisplayMetrics metrics = mAndroidContext.getResources().getDisplayMetrics();
                nativeSetDisplayDpi(metrics.xdpi, metrics.ydpi);

                // The sensor fusion controller is created and bound only here, so getControllers
                // and getSensorFusion return null before init.
                mControllers = new OrionControllerHost(1);
                mSensorFusion = new SensorFusion(mAndroidContext);
                mSensorFusion.setFloatingReference(true);
                mControllers.bindController(mSensorFusion);
            }
        }
    }

    /**
     * Does nothing if init never ran or destroy already ran; otherwise it tears down in a fixed
     * order.
     */
    public synchronized static void destroy() {
        if (mAndroidContext != null) {
            Logger.logI(TAG, "Destroying Orion 360 Context");

            // Cleared before the source update so that updateSources(Set) sees no context and puts
            // every existing URI in its remove set. The null localSources forces the rebuild even
            // when mSourcesChanged is false.
            mAndroidContext = null;

            // Force release of all sources.
            updateSources(null, null);

            // Controllers and sensors are stopped before nativeDestroy, and the sensor reference
            // is dropped so a later init builds a fresh one.
            mControllers.clearControllers();
            mSensorFusion.stopListening();
            mSensorFusion.setFloatingReference(false);
            mSensorFusion = null;

            nativeDestroy();
        }
    }

    /** Request cleanup operations (e.g., releasing temporary data). */
    public synchronized static void cleanup() {
        // Only marks the request; nativeCleanup runs on the next onDrawFrame.
        mCleanupRequested = true;
    }

    /**
     * Flush internal queues and create/release content sources.
     */
    public static void updateSources() {
        // Raises the flag only; the rebuild happens when a fragment next calls
        // updateSources(fragment, localSources).
        synchronized (mSources) {
            mSourcesChanged = true;
        }
    }

    /**
     * Returns true for the fragment that already owns playback. If no fragment owns it, the caller
     * claims it and both flags are raised so its sources are rebuilt and its playback state
     * applied. Any other fragment gets false until the owner's EGL context is destroyed; a null
     * fragment always gets false.
     */
    public static boolean isActive(OrionFragment fragment) {
        boolean ret = false;

        if (fragment != null) {
            synchronized (mFragments) {
                if (mActiveFragment == fragment) {
                    ret = true;
                } else if (mActiveFragment == null) {
                    Logger.logD(TAG, "OrionFragment " + fragment.getOrionObjectID() + ": Activating");

                    mActiveFragment = fragment;
                    mSourcesChanged = true;
                    mSourcePlaybackStateChanged = true;
                    ret = true;
                }
            }
        }

        return ret;
    }

    /**
     * Synchronized on the class, so concurrent callers never receive the same ID.
     */
    synchronized static int createObjectID() {
        return mNextOrionObjectID++;
    }

    /**
     * Create a new content component and return a handle to it.
     */
    public static OrionContent createUnboundContent() {
        // Registering the content in mContents lets mSourceListener forward source events to it.
        // It stays registered until checkReleaseResources clears the set.
        synchronized (mSources) {
            OrionContent content = new OrionContent();
            mContents.add(content);
            return content;
        }
    }

    /**
     * Create a new content component and return a handle to it.
     */
    public static OrionContent createUnboundContent(String fullSourceURI) {
        // Same registration as the no-argument overload, with the content built from a source URI.
        synchronized (mSources) {
            OrionContent content = new OrionContent(fullSourceURI);
            mContents.add(content);
            return content;
        }
    }

    /**
     * Create a new content component and return a handle to it.
     */
    public static OrionContent createUnboundContent(String fullSourceURI, RectF textureRect, RectF sphereRect) {
        // Same registration, with texture and sphere rectangles passed to the content as given.
        synchronized (mSources) {
            OrionContent content = new OrionContent(fullSourceURI, textureRect, sphereRect);
            mContents.add(content);
            return content;
        }
    }

    /**
     * Create a new content component group and return a handle to it.
     */
    public static OrionContentGroup createUnboundContentGroup() {
        // Groups are registered in their own set, and the listener forwards events to them after
        // the plain contents.
        synchronized (mSources) {
            OrionContentGroup content = new OrionContentGroup();
            mContentGroups.add(content);
            return content;
        }
    }

    public static OrionControllerHost getControllers() {
        return mControllers;
    }

    public static SensorFusion getSensorFusion() {
        return mSensorFusion;
    }

    public static Context getContext() {
        return mAndroidContext;
    }

    /**
     * Registration keeps checkReleaseResources from freeing sources while this fragment exists;
     * null is ignored.
     */
    static void onFragmentCreated(OrionFragment fragment) {
        if (fragment != null) {
            synchronized (mFragments) {
                mFragments.add(fragment);
            }
        }
    }

    static void onFragmentDestroyed(OrionFragment fragment) {
        if (fragment != null) {
            synchronized (mFragments) {
                // The flag makes the next rebuild by a remaining fragment drop sources that only
                // this fragment needed; after removal, everything is released if no fragment or
                // EGL context remains.
                mSourcesChanged = true;
                mFragments.remove(fragment);
                checkReleaseResources();
            }
        }
    }

    /**
     * Start and stop only request a playback pass; unlike resume and pause, they do not change
     * mIsPaused.
     */
    static void onFragmentStart(OrionFragment fragment) {
        synchronized (mSources) {
            mSourcePlaybackStateChanged = true;
        }
    }

    static void onFragmentResume(OrionFragment fragment) {
        synchronized (mSources) {
            // Clears the shared pause flag so the next pass applies the active fragment's
            // requested states instead of pausing all sources.
            mIsPaused = false;
            mSourcePlaybackStateChanged = true;
        }
    }

    static void onFragmentPause(OrionFragment fragment) {
        synchronized (mSources) {
            // With mIsPaused set, the next pass collects no contents, so every source in mSources
            // ends up paused.
            mIsPaused = true;
            mSourcePlaybackStateChanged = true;
        }
    }

    static void onFragmentStop(OrionFragment fragment) {
        // Only requests a new playback pass.
        synchronized (mSources) {
            mSourcePlaybackStateChanged = true;
        }
    }

    static void onEGLContextCreated() {
        synchronized (mFragments) {
            // Paired with the decrement in onEGLContextDestroyed; the count must reach zero before
            // checkReleaseResources can free sources.
            mEGLContextCount++;
        }
    }

    static void onEGLContextDestroyed(OrionFragment fragment) {
        // When the destroyed context belonged to the active fragment, the active slot is emptied
        // so the next fragment calling isActive can claim it.
        if (mActiveFragment == fragment) {
            Logger.logD(TAG, "OrionFragment " + mActiveFragment.getOrionObjectID() + ": Deactivating");

            synchronized (mFragments) {
                mEGLContextCount--;
                mActiveFragment = null;
            }
        } else {
            synchronized (mFragments) {
                mEGLContextCount--;
            }
        }

        // Called for every destroyed context, so the last context to go can trigger the full
        // release.
        checkReleaseResources();
    }

    /**
     * Frees all sources only when no fragment is registered and no EGL context is alive, for
     * example after the last fragment is destroyed and its context torn down, in either order.
     */
    private static void checkReleaseResources() {
        boolean allDestroyed = false;

        synchronized (mFragments) {
            if (mFragments.size() == 0 && mEGLContextCount == 0) {
                allDestroyed = true;
            }
        }

        if (allDestroyed) {
            synchronized (mSources) {
                // Each source is released and then destroyed, the same order used for dropped
                // sources in updateSources(Set).
                for (OrionSource source : mSources.values()) {
                    source.releaseSource();
                    source.destroy();
                }
                mSources.clear();

                // After this, previously created content handles no longer receive source events
                // until they are created again.
                mContents.clear();
                mContentGroups.clear();
            }
        }
    }

    /**
     * Must run on a thread with a current GL context. It queries only while the size is unknown,
     * so the driver is asked once per process unless the query yields a non-positive value.
     */
    static void updateMaxTextureSize() {
        if (mMaxTextureSize <= 0) {
            int[] params = new int[1];
            GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, params, 0);
            // Drains and logs any GL errors so later checks do not report them against another
            // call.
            checkGlError("glGetIntegerv - GL_MAX_TEXTURE_SIZE");
            if (mMaxTextureSize != params[0]) {
                mMaxTextureSize = params[0];
            }
        }
    }

    /**
     * Returns the caller's cached set unchanged unless a change is flagged or no cache exists, so
     * callers keep the result and pass it back on each call. With a null fragment, the required
     * URI set is empty, which drops every source.
     */
    static Set<OrionSource> updateSources(OrionFragment fragment, Set<OrionSource> localSources) {
        if (mSourcesChanged || localSources == null) {
            Set<String> fragmentSources = new HashSet<String>();
            if (fragment != null) {
                synchronized (mFragments) {
                    // The URIs of every content the fragment requires are merged, so a URI used by
                    // several contents yields one source.
                    Set<OrionContentBase> fragmentContents = fragment.getRequiredContents();
                    for (OrionContentBase content : fragmentContents) {
                        fragmentSources.addAll(content.getSourceURIs());
                    }
                }
            }
            // Rebuilds the shared map and returns all of its live sources, not only the ones this
            // fragment needs.
            localSources = updateSources(fragmentSources);
        }
        return localSources;
    }

    /**
     * Makes mSources match the given URI set: it adds missing URIs, drops those no longer listed
     * and returns every remaining source. Because mSources is shared, a source needed only by a
     * fragment other than the caller is dropped too.
     */
    private static Set<OrionSource> updateSources(Set<String> fragmentSources) {
        Set<OrionSource> returnSources = new HashSet<OrionSource>();

        List<OrionSource> sourcesToRelease = new LinkedList<OrionSource>();

        synchronized (mSources) {
            // Before the texture size is known, an empty set is returned and mSourcesChanged stays
            // set, so the next call tries again.
            if (mMaxTextureSize <= 0) {
                return returnSources;
            }
            mSourcesChanged = false;

            // Check which sources have to be added:
            HashSet<String> sourcesToAdd = new HashSet<String>();
            if (mAndroidContext != null) {
                for (String fragmentSourceURI : fragmentSources) {
                    // Empty URIs are never turned into sources.
                    if (!mSources.containsKey(fragmentSourceURI) && fragmentSourceURI.length() > 0) {
                        sourcesToAdd.add(fragmentSourceURI);
                    }
                }
            }

            // Check which sources have to be removed:
            HashSet<String> sourcesToRemove = new HashSet<String>();
            if (mAndroidContext != null) {
                for (String sourceURI : mSources.keySet()) {
                    // Empty keys are skipped here as well, so the remove set only holds non-empty
                    // URIs while a context exists.
                    if (!fragmentSources.contains(sourceURI) && sourceURI.length() > 0)
                        sourcesToRemove.add(sourceURI);
                }
            } else {
                // Without a context, as during destroy, every source is dropped.
                sourcesToRemove.addAll(mSources.keySet());
            }

            // Add the needed sources:
            if (sourcesToAdd.size() > 0) {
                for (String currentSourceURI : sourcesToAdd) {
                    // A URI whose source cannot be created is not stored, so the next rebuild
                    // tries it again.
                    OrionSource newSource = createSourceFromURI(currentSourceURI);
                    if (newSource != null) {
                        mSources.put(currentSourceURI, newSource);
                    }
                }
            }

            // Remove the sources that are not needed:
            if (sourcesToRemove.size() > 0) {
                for (String currentSourceURI : sourcesToRemove) {
                    Logger.logD(TAG, "Releasing source, URI = " + currentSourceURI);
                    // The source is taken out of the map under the lock but released only after
                    // the lock is dropped.
                    OrionSource currentSource = mSources.get(currentSourceURI);
                    sourcesToRelease.add(currentSource);
                    mSources.remove(currentSourceURI);
                }
            }

            if (sourcesToAdd.size() > 0 || sourcesToRemove.size() > 0) {
                // Any added or removed source forces a playback pass, so new sources receive their
                // play state and looping flag.
                mSourcePlaybackStateChanged = true;
            }

            returnSources.addAll(mSources.values());
        }

        // Release and destroy run outside the mSources monitor, which the listener callbacks also
        // take.
        for (OrionSource source : sourcesToRelease) {
            source.releaseSource();
            source.destroy();
        }

        return returnSources;
    }

    /**
     * Lets contents request a playback pass after changing play state, seek position or looping.
     */
    static void notifyContentPlaybackStateChanged() {
        synchronized (mSources) {
            mSourcePlaybackStateChanged = true;
        }
    }

    /**
     * Called once per drawn frame; the cleanup flag is cleared before nativeCleanup, so a request
     * made during cleanup runs on the next frame.
     */
    static void onDrawFrame() {
        if (mCleanupRequested) {
            mCleanupRequested = false;
            nativeCleanup();
        }
        updateSourceState();
    }

    /**
     * Runs only when a pass was requested. It collects the wanted state per URI from the active
     * fragment's contents, resolves conflicts and then drives every source.
     */
    private static void updateSourceState() {
        if (mSourcePlaybackStateChanged) {
            Set<OrionContentBase> stateChangedContents = new HashSet<OrionContentBase>();

            synchronized (mFragments) {
                // With no active fragment, an invisible one, or a paused context, no content is
                // collected, and the later default step pauses every source.
                if (mActiveFragment != null && mActiveFragment.isVisible() && !mIsPaused) {
                    stateChangedContents.addAll(mActiveFragment.getRequiredContents());
                }
            }

            synchronized (mSources) {
                mSourcePlaybackStateChanged = false;

                for (OrionContentBase source : stateChangedContents) {
                    List<String> uris = source.getSourceURIs();

                    for (String uri : uris) {
                        // URIs without a live source, for example one that failed to be created,
                        // are skipped.
                        if (mSources.containsKey(uri)) {
                            // Each content adds its URIs to the set of its play state, and only
                            // the PLAY, PAUSE and STOP states add anything.
                            switch (source.getVideoPlayState()) {
                                case PLAY:
                                    mPlaySources.add(uri);
                                    break;
                                case PAUSE:
                                    mPauseSources.add(uri);
                                    break;
                                case STOP:
                                    mStopSources.add(uri);
                                    break;
                            }

                            int seekPosition = source.getSeekPosition();
                            // Only non-negative positions are treated as a seek request.
                            if (seekPosition >= 0) {
                                mSeekSources.put(uri, seekPosition);
                            }

                            mLoopingSources.put(uri, source.isLooping());
                        }
                    }
                }

                // Decide preferred playback state.

                for (String source : mPlaySources) {
                    // Example with sources A, B and C: one content asks A to PLAY and another asks
                    // A to PAUSE and B to STOP. This loop takes A out of the pause set, giving
                    // PLAY {A}, PAUSE {}, STOP {B}. The default step below then adds C to PAUSE,
                    // so A plays, B stops and C pauses.
                    mPauseSources.remove(source);
                    mStopSources.remove(source); // PLAY overrides PAUSE and STOP
                }
                for (String source : mPauseSources) {
                    // After the PLAY step, a URI left in both PAUSE and STOP is paused.
                    mStopSources.remove(source); // PAUSE overrides STOP
                }

                // All sources that need to be paused but aren't yet
                // paused do not appear in the Play or Stop lists.
                for (String source : mSources.keySet()) {
                    // Any live source that no collected content asked to play or stop is paused,
                    // including sources required only by inactive fragments.
                    if (!mPlaySources.contains(source) && !mStopSources.contains(source)) {
                        mPauseSources.add(source); // Pause sources that are not being played or stopped.
                    }
                }

                // Update source playback state.

                for (String source : mPlaySources) {
                    // Every URI in these sets came from mSources keys, so the lookups find a
                    // source.
                    mSources.get(source).play();
                }
                for (String source : mPauseSources) {
                    mSources.get(source).pause();
                }
                for (String source : mStopSources) {
                    mSources.get(source).stop();
                }

                // Seek to the specified position.

                for (Map.Entry<String, Integer> entry : mSeekSources.entrySet()) {
                    // Seeks run after the play, pause and stop calls of the same pass.
                    mSources.get(entry.getKey()).seekTo(entry.getValue());
                }

                // Update looping state for the sources.

                for (Map.Entry<String, Boolean> entry : mLoopingSources.entrySet()) {
                    // Looping is sent for every URI that some collected content mentioned, whether
                    // or not its play state changed.
                    mSources.get(entry.getKey()).setLooping(entry.getValue());
                }
            }

            //
            // Clean-up for the next round.
            //

            mPlaySources.clear();
            // The scratch collections are emptied so the next pass sees only what contents request
            // at that time.
            mPauseSources.clear();
            mStopSources.clear();
            mSeekSources.clear();
            mLoopingSources.clear();
        }
    }

    /**
     * Chooses the source kind from the file extension first and falls back to the URI scheme only
     * when there is no extension. It returns null for an empty URI or when no rule matches.
     */
    private static OrionSource createSourceFromURI(String sourceURI) {
        OrionSource source = null;

        if (sourceURI == null || sourceURI.length() == 0) {
            return null;
        }

        Uri sourceUri = Uri.parse(sourceURI);
        // For a URI without a path, the authority is used as the name to take the extension from.
        String filename = sourceUri.getLastPathSegment();
        if (filename == null) {
            filename = sourceUri.getAuthority();
        }
        String extension = FileUtils.getExtension(filename, false);

        if (extension.length() > 0) {
            // Create a content source.
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String mimeType = mime.getMimeTypeFromExtension(extension);

            if (mimeType != null) {
                // Only the MIME prefix counts, so any video type gives a video source and any
                // image type gives an image source. Other known types give no source.
                if (mimeType.startsWith("video")) {
                    Logger.logD(TAG, "Creating video source, URI = " + sourceURI);
                    source = new OrionVideoSource(mAndroidContext, sourceURI, mSourceListener);
                } else if (mimeType.startsWith("image")) {
                    Logger.logD(TAG, "Creating image source, URI = " + sourceURI);
                    source = new OrionImageSource(mAndroidContext, sourceURI, mSourceListener);
                }
            } else if (extension.toLowerCase().startsWith("m3u8")) {
                Logger.logD(TAG, "Creating HLS video source, URI = " + sourceURI);
                source = new OrionVideoSource(mAndroidContext, sourceURI, mSourceListener);
            } else if (extension.toLowerCase().startsWith("jpg")) {
                Logger.logD(TAG, "Creating JPG image source, URI = " + sourceURI);
                source = new OrionImageSource(mAndroidContext, sourceURI, mSourceListener);
            }

        } else if (sourceUri.getScheme() == null) {
            // No extension and no scheme: the kind can't be told, which is reported below.
        } else if (sourceUri.getScheme().startsWith("android.resource")) {
            // A URI with this scheme and no extension is always treated as video.
            Logger.logD(TAG, "Creating video source, URI = " + sourceURI);
            source = new OrionVideoSource(mAndroidContext, sourceURI, mSourceListener);
        } else if (sourceUri.getScheme().startsWith("camera")) {
            // A URI with this scheme and no extension creates a camera source.
            Logger.logD(TAG, "Creating camera source, URI = " + sourceURI);
            source = new OrionCameraSource(mAndroidContext, sourceURI, mSourceListener);
        }

        if (source != null) {
            if (mMaxTextureSize > 0) {
                // Sources created before the texture size is known do not receive it;
                // updateSources(Set) returns before creating any source until then.
                source.setMaxTextureSize(mMaxTextureSize);
            }
        } else {
            // Logged for every null result, including an unmatched scheme and a known but
            // unsupported MIME type.
            Logger.logE(TAG, "Could not create OrionSource: could not deduce MIME type from file extension. URI = " + sourceURI);
        }

        return source;
    }

    // License code:

    /**
     * Returns the list of license validation reports for the invalid license files found in the
     * "assets" folder and the raw resources of the APK.
     *
     * @return list of messages (one per license file) from the license validation process
     */
    public static ArrayList<String> getLicenseVerificationReports() {
        // Filled by verifyLicense at init; it holds one entry per license file that failed, and
        // none if the first file checked is valid.
        return OrionContext.mLicenseVerificationReports;
    }

    /** Checks if a valid license file was detected in the assets or raw resources of the APK. */
    public static boolean isLicenseValid() {
        // Reflects the last verifyLicense run, which happens once in init.
        return OrionContext.mLicenseValid;
    }

    /**
     * Validates the {@code .lic} files in the assets folder and then the {@code *_lic} raw
     * resources, stopping at the first valid license. If a valid license is found, it is set to
     * the Orion core.
     *
     * @return true if one of the license files included in the application is valid
     */
    private static boolean verifyLicense() {
        // Reset first so results reflect only this run.
        mLicenseVerificationReports.clear();
        mLicenseValid = false;
        LicenseVerifier lv = null;
        try {
            // Verify assets:

            for (String assetfilename : mAndroidContext.getAssets().list("")) {
                // Only file names in the root of the asset folder are listed, and only those
                // ending in ".lic" are checked, in the order the asset listing returns them.
                if (!assetfilename.endsWith(".lic")) continue;
                Log.i(TAG, "Verifying license asset: " + assetfilename);

                lv = new LicenseVerifier();
                mLicenseValid = lv.verifyLicense(mAndroidContext, assetfilename);

                // Print version:

                if (lv.getLicenseMessage() != null) {
                    // The "version" entry is logged when present, and "default" is logged when it
                    // is missing or empty.
                    List<String> version = lv.getLicenseMessage().get("version");
                    if (version != null && version.size() > 0) {
                        Log.i(TAG, "License version: " + version.get(0));
                    } else {
                        Log.i(TAG, "License version: default");
                    }
                }

                // Break on finding one valid license:

                if (mLicenseValid) {
                    Log.i(TAG, "License verified successfully");
                    mLicenseMessage = lv.getLicenseMessage();
                    break;
                } else {
                    // Each invalid file adds one "name: status message" entry, in the order
                    // checked.
                    mLicenseVerificationReports.add(lv.getFilename() + ": " + lv.getLicenseStatus().getMessage());
                }
            }

            // Verify raw resources:

            if (!mLicenseValid) {
                // Raw resources are found by reflection on the app's generated R$raw class, so
                // only resources compiled into the app's own package are seen.
                String packagename = OrionContext.mAndroidContext.getPackageName();
                String rawclassname = packagename + ".R$raw";
                try {
                    // Find all license files in RESOURCES/raw-dir:

                    Class<?> raw = Class.forName(rawclassname);
                    ArrayList<Integer> validateRaws = new ArrayList<Integer>();

                    for (Field f : raw.getFields()) {
                        final String rescompletename = packagename + ".R$raw." + f.getName();
                        // Look for files that are likely to be license files
                        if (f.getName().endsWith("_lic")) {
                            Log.i(TAG, "License resource found: " + rescompletename);
                            // Static int fields are read with a null receiver, giving the resource
                            // ID that the verifier loads.
                            validateRaws.add(f.getInt(null));
                        }
                    }

                    // Test all found license files and break on finding one valid license:
                    for (int rid : validateRaws) {
                        lv = new LicenseVerifier();
                        mLicenseValid = lv.verifyLicense(OrionContext.mAndroidContext, rid);
                        if (mLicenseValid) {
                            Log.i(TAG, "License verified successfully");
                            mLicenseMessage = lv.getLicenseMessage();
                            break;
                        } else {
                            mLicenseVerificationReports.add(lv.getFilename() + ": " + lv.getLicenseStatus().getMessage());
                        }
                    }

                } catch (ClassNotFoundException e) {
                    // A missing R$raw class, for example in an app with no raw resources, only
                    // logs a warning and leaves the license invalid.
                    Logger.logW(TAG, "Could not look for license in raw resources: Class " + rawclassname + " could not be found");
                } catch (IllegalArgumentException e) {
                    Logger.logE(TAG, Log.getStackTraceString(e));
                } catch (IllegalAccessException e) {
                    Logger.logE(TAG, Log.getStackTraceString(e));
                }
            }

        } catch (IOException e) {
            // An IOException from listing assets ends the whole check, so raw resources are not
            // tried either.
            Logger.logE(TAG, "Encountered exception while validating license: " + e.getMessage());
            mLicenseValid = false;
        }

        //
        // Set license to the Orion core, or print error message:
        //

        if (mLicenseValid) {
            // lv here is the verifier that succeeded, because both loops break right after a valid
            // result.
            nativeSetLicense(lv.getLicenseBytes());
        } else {
            Logger.logW(TAG, "Could not find a valid license!");
        }

        return mLicenseValid;
    }

    /**
     * Returns an array-list for the given key from the current parsed license parameters message.
     * Will return null if the key didn't match any element or if an empty parameter collection was
     * registered.
     */
    public static List<String> getLicenseParameterValuesByKey(String key) {
        // Returns a copy of the list, so callers can change it freely. It returns null when no
        // license was verified, the key is absent or its list is empty.
        List<String> values = null;

        if (mLicenseMessage != null) {
            List<String> val = mLicenseMessage.get(key);
            if (val != null && val.size() > 0) {
                values = new ArrayList<String>(val);
            }
        }

        return values;
    }

    /**
     * Interprets the key/value pairs received from the decoded license payload. The parameters that
     * are supported are:
     *
     * <ul>
     * <li><b>logo</b>: list of watermark values</li>
     * </ul>
     *
     * Previously enabled watermarks are always cleared first. In the case that no value is
     * registered for the "logo" key, the default watermarks are enabled. The meaning of the values
     * of this key are:
     *
     * <ul>
     * <li><b>{@value #LICENSE_PARAM_LOGO_VALUE_NONE}</b>: No watermarks are enabled.</li>
     * <li><b>{@value #LICENSE_PARAM_LOGO_VALUE_SOLNOTEC}</b>: Add the Solnotec watermark.</li>
     * <li><b>{@value #LICENSE_PARAM_LOGO_VALUE_KOLOR}</b>: Add the kolor watermark.</li>
     * </ul>
     *
     */
    private static void applyLicenseParams(HashMap<String, ArrayList<String>> params) {
        if (mLicenseMessage != null) {

            // Construct the enabled watermark list:

            ArrayList<String> logos = mLicenseMessage.get(LICENSE_PARAM_LOGO_KEY);

            nativeClearWatermarks();

            if (logos == null || logos.size() == 0) {
                // Add default watermarks:
                nativeEnableWatermark(LICENSE_PARAM_LOGO_VALUE_SOLNOTEC);
                nativeEnableWatermark(LICENSE_PARAM_LOGO_VALUE_KOLOR);
            } else if (!logos.contains(LICENSE_PARAM_LOGO_VALUE_NONE)) {
                for (String logo : logos) {
                    nativeEnableWatermark(logo);
                }
            }
        }
    }

    protected static native void nativeLock();

    protected static native void nativeUnlock();

    private static native void nativeCreate();

    private static native void nativeDestroy();

    private static native void nativeCleanup();

    private static native void nativeSetAssetManager(AssetManager assets);

    private static native void nativeSetApplicationDataDir(String app_data_dir);

    private static native void nativeSetDisplayDpi(float xdpi, float ydpi);

    private static native void nativeEnableWatermark(String watermark);

    private static native void nativeClearWatermarks();

    private static native void nativeSetLicense(byte[] license);

    /**
     * Forwards every source event to all registered contents and then all content groups, each
     * under the mSources monitor, so forwarding never overlaps a source rebuild or playback pass.
     */
    static OrionSourceListener mSourceListener = new OrionSourceListener() {
        @Override
        public void onInvalidURI(OrionSource source) {
            synchronized (mSources) {
                // Iterating over copies means a callback that registers a new content or group on
                // the same thread, which the reentrant monitor allows, does not break the loop.
                for (OrionContent content : new HashSet<>(mContents)) {
                    content.onInvalidURI(source);
                }
                for (OrionContentGroup contentgroup : new HashSet<>(mContentGroups)) {
                    contentgroup.onInvalidURI(source);
                }
            }
        }

        @Override
        public void onSourceURIChanged(OrionSource source) {
            synchronized (mSources) {
                for (OrionContent content : new HashSet<>(mContents)) {
                    content.onSourceURIChanged(source);
                }
                for (OrionContentGroup contentgroup : new HashSet<>(mContentGroups)) {
                    contentgroup.onSourceURIChanged(source);
                }
            }
        }

        @Override
        public void onVideoPrepared(OrionVideoSource player) {
            synchronized (mSources) {
                for (OrionContent content : new HashSet<>(mContents)) {
                    content.onVideoPrepared(player);
                }
                for (OrionContentGroup contentgroup : new HashSet<>(mContentGroups)) {
                    contentgroup.onVideoPrepared(player);
                }
            }
        }

        @Override
        public void onVideoSeekStarted(OrionVideoSource player, int msec) {
            synchronized (mSources) {
                for (OrionContent content : new HashSet<>(mContents)) {
                    content.onVideoSeekStarted(player, msec);
                }
                for (OrionContentGroup contentgroup : new HashSet<>(mContentGroups)) {
                    contentgroup.onVideoSeekStarted(player, msec);
                }
            }
        }

        @Override
        public void onVideoSeekCompleted(OrionVideoSource player, int msec) {
            synchronized (mSources) {
                for (OrionContent content : new HashSet<>(mContents)) {
                    content.onVideoSeekCompleted(player, msec);
                }
                for (OrionContentGroup contentgroup : new HashSet<>(mContentGroups)) {
                    contentgroup.onVideoSeekCompleted(player, msec);
                }
            }
        }

        @Override
        public void onVideoPositionChanged(OrionVideoSource player, int msec) {
            synchronized (mSources) {
                for (OrionContent content : new HashSet<>(mContents)) {
                    content.onVideoPositionChanged(player, msec);
                }
                for (OrionContentGroup contentgroup : new HashSet<>(mContentGroups)) {
                    contentgroup.onVideoPositionChanged(player, msec);
                }
            }
        }

        @Override
        public void onVideoDurationUpdate(OrionVideoSource player, int msec) {
            synchronized (mSources) {
                for (OrionContent content : new HashSet<>(mContents)) {
                    content.onVideoDurationUpdate(player, msec);
                }
                for (OrionContentGroup contentgroup : new HashSet<>(mContentGroups)) {
                    contentgroup.onVideoDurationUpdate(player, msec);
                }
            }
        }

        @Override
        public void onVideoStarted(OrionVideoSource player) {
            synchronized (mSources) {
                for (OrionContent content : new HashSet<>(mContents)) {
                    content.onVideoStarted(player);
                }
                for (OrionContentGroup contentgroup : new HashSet<>(mContentGroups)) {
                    contentgroup.onVideoStarted(player);
                }
            }
        }

        @Override
        public void onVideoCompleted(OrionVideoSource player) {
            synchronized (mSources) {
                for (OrionContent content : new HashSet<>(mContents)) {
                    content.onVideoCompleted(player);
                }
                for (OrionContentGroup contentgroup : new HashSet<>(mContentGroups)) {
                    contentgroup.onVideoCompleted(player);
                }
            }
        }

        @Override
        public void onVideoPaused(OrionVideoSource player) {
            synchronized (mSources) {
                for (OrionContent content : new HashSet<>(mContents)) {
                    content.onVideoPaused(player);
                }
                for (OrionContentGroup contentgroup : new HashSet<>(mContentGroups)) {
                    contentgroup.onVideoPaused(player);
                }
            }
        }

        @Override
        public void onVideoStopped(OrionVideoSource player) {
            synchronized (mSources) {
                for (OrionContent content : new HashSet<>(mContents)) {
                    content.onVideoStopped(player);
                }
                for (OrionContentGroup contentgroup : new HashSet<>(mContentGroups)) {
                    contentgroup.onVideoStopped(player);
                }
            }
        }

        @Override
        public void onVideoSizeChanged(OrionVideoSource player, int width, int height) {
            synchronized (mSources) {
                for (OrionContent content : new HashSet<>(mContents)) {
                    content.onVideoSizeChanged(player, width, height);
                }
                for (OrionContentGroup contentgroup : new HashSet<>(mContentGroups)) {
                    contentgroup.onVideoSizeChanged(player, width, height);
                }
            }
        }

        @Override
        public void onVideoBufferingStart(OrionVideoSource player) {
            synchronized (mSources) {
                for (OrionContent content : new HashSet<>(mContents)) {
                    content.onVideoBufferingStart(player);
                }
                for (OrionContentGroup contentgroup : new HashSet<>(mContentGroups)) {
                    contentgroup.onVideoBufferingStart(player);
                }
            }
        }

        @Override
        public void onVideoBufferingEnd(OrionVideoSource player) {
            synchronized (mSources) {
                for (OrionContent content : new HashSet<>(mContents)) {
                    content.onVideoBufferingEnd(player);
                }
                for (OrionContentGroup contentgroup : new HashSet<>(mContentGroups)) {
                    contentgroup.onVideoBufferingEnd(player);
                }
            }
        }

        @Override
        public void onVideoBufferingUpdate(OrionVideoSource player, int oldfill, int newfill) {
            synchronized (mSources) {
                for (OrionContent content : new HashSet<>(mContents)) {
                    content.onVideoBufferingUpdate(player, oldfill, newfill);
                }
                for (OrionContentGroup contentgroup : new HashSet<>(mContentGroups)) {
                    contentgroup.onVideoBufferingUpdate(player, oldfill, newfill);
                }
            }
        }

        @Override
        public void onVideoRenderingStart(OrionVideoSource player) {
            synchronized (mSources) {
                for (OrionContent content : new HashSet<>(mContents)) {
                    content.onVideoRenderingStart(player);
                }
                for (OrionContentGroup contentgroup : new HashSet<>(mContentGroups)) {
                    contentgroup.onVideoRenderingStart(player);
                }
            }
        }

        @Override
        public void onVideoError(OrionVideoSource player, int what, int extra) {
            synchronized (mSources) {
                for (OrionContent content : new HashSet<>(mContents)) {
                    content.onVideoError(player, what, extra);
                }
                for (OrionContentGroup contentgroup : new HashSet<>(mContentGroups)) {
                    contentgroup.onVideoError(player, what, extra);
                }
            }
        }

        @Override
        public void onVideoInfo(OrionVideoSource player, int what, String extra) {
            synchronized (mSources) {
                for (OrionContent content : new HashSet<>(mContents)) {
                    content.onVideoInfo(player, what, extra);
                }
                for (OrionContentGroup contentgroup : new HashSet<>(mContentGroups)) {
                    contentgroup.onVideoInfo(player, what, extra);
                }
            }
        }

        @Override
        public int onCameraPreviewFrame(OrionCameraSource player, int maxfps, int w, int h, byte[] yuvdata) {
            // The result is the sum of the positive values returned by contents and groups; for
            // example, returns of 1, 0 and 2 give 3, and zero or negative returns add nothing.
            int ref = 0;
            synchronized (mSources) {
                for (OrionContent content : new HashSet<>(mContents)) {
                    int r = content.onCameraPreviewFrame(player, maxfps, w, h, yuvdata);
                    if (r > 0) {
                        ref += r;
                    }
                }
                for (OrionContentGroup contentgroup : new HashSet<>(mContentGroups)) {
                    int r = contentgroup.onCameraPreviewFrame(player, maxfps, w, h, yuvdata);
                    if (r > 0) {
                        ref += r;
                    }
                }
            }
            return ref;
        }
    };

    /**
     * glGetError returns one error at a time, so the loop logs each pending error until
     * GL_NO_ERROR and leaves the error state clear for the next check.
     */
    public static void checkGlError(String op) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Logger.logE(TAG, op + ": glError " + error);
        }
    }
}
