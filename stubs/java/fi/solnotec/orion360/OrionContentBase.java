// Stand-in for the 360° renderer SDK: the base of contents and content groups. It holds the asked
// playback state and hands the events of its sources on to its listeners.
package fi.solnotec.orion360;

import fi.solnotec.log.Logger;
import fi.solnotec.orion360.source.OrionCameraSource;
import fi.solnotec.orion360.source.OrionSource;
import fi.solnotec.orion360.source.OrionVideoSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A content shown by the renderer: source URIs, the asked playback state (applied to the sources by
 * {@link OrionContext} on the next frame), a pending seek and a looping flag.
 */
public abstract class OrionContentBase {

    protected static final String TAG = OrionContentBase.class.getSimpleName();

    /** The playback state a content asks of its sources. */
    public enum VideoPlaybackState {
        PLAY, PAUSE, STOP
    }

    protected VideoPlaybackState mPlaybackState = VideoPlaybackState.PLAY;
    protected int mSeekPosition = -1;
    protected boolean mLooping = false;
    private final List<OrionContentListener> mListeners = new ArrayList<OrionContentListener>();

    /** Returns the URIs of the sources this content shows (no null or empty ones). */
    public abstract List<String> getSourceURIs();

    /** Returns the asked playback state. */
    public VideoPlaybackState getVideoPlaybackState() {
        return mPlaybackState;
    }

    VideoPlaybackState getVideoPlayState() {
        return mPlaybackState;
    }

    /** Returns the asked seek position (ms) once, then -1 until the next seekTo. */
    int getSeekPosition() {
        int position = mSeekPosition;
        mSeekPosition = -1;
        return position;
    }

    /** Returns true if the sources are asked to loop. */
    public boolean isLooping() {
        return mLooping;
    }

    /** Asks the sources to play. */
    public void play() {
        Logger.logF();
        setState(VideoPlaybackState.PLAY);
    }

    /** Asks the sources to pause. */
    public void pause() {
        Logger.logF();
        setState(VideoPlaybackState.PAUSE);
    }

    /** Asks the sources to stop. */
    public void stop() {
        Logger.logF();
        setState(VideoPlaybackState.STOP);
    }

    /** Asks the sources to seek to the position (ms). */
    public void seekTo(int positionMs) {
        Logger.logF();
        mSeekPosition = positionMs;
        OrionContext.notifyContentPlaybackStateChanged();
    }

    /** Asks the sources to loop or not. */
    public void setLooping(boolean looping) {
        mLooping = looping;
        OrionContext.notifyContentPlaybackStateChanged();
    }

    private void setState(VideoPlaybackState state) {
        mPlaybackState = state;
        OrionContext.notifyContentPlaybackStateChanged();
    }

    /** Registers a listener of the events of this content's sources. */
    public void registerUpdateListener(OrionContentListener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    /** Unregisters a listener. */
    public void unregisterUpdateListener(OrionContentListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    /** The listeners to tell of an event of the source, none when the source is not this content's. */
    private List<OrionContentListener> listenersOf(OrionSource source) {
        if (!getSourceURIs().contains(source.getURI())) {
            return Collections.emptyList();
        }
        synchronized (mListeners) {
            return new ArrayList<OrionContentListener>(mListeners);
        }
    }

    // Source events, from OrionContext's source listener:

    void onInvalidURI(OrionSource s) {
        for (OrionContentListener l : listenersOf(s)) l.onInvalidURI(this, s.getURI());
    }

    void onSourceURIChanged(OrionSource s) {
        for (OrionContentListener l : listenersOf(s)) l.onSourceURIChanged(this, s.getURI());
    }

    void onVideoPrepared(OrionVideoSource s) {
        for (OrionContentListener l : listenersOf(s)) l.onVideoPrepared(this, s.getURI());
    }

    void onVideoSeekStarted(OrionVideoSource s, int msec) {
        for (OrionContentListener l : listenersOf(s)) l.onVideoSeekStarted(this, s.getURI(), msec);
    }

    void onVideoSeekCompleted(OrionVideoSource s, int msec) {
        for (OrionContentListener l : listenersOf(s)) l.onVideoSeekCompleted(this, s.getURI(), msec);
    }

    void onVideoPositionChanged(OrionVideoSource s, int msec) {
        for (OrionContentListener l : listenersOf(s)) l.onVideoPositionChanged(this, s.getURI(), msec);
    }

    void onVideoDurationUpdate(OrionVideoSource s, int msec) {
        for (OrionContentListener l : listenersOf(s)) l.onVideoDurationUpdate(this, s.getURI(), msec);
    }

    void onVideoStarted(OrionVideoSource s) {
        for (OrionContentListener l : listenersOf(s)) l.onVideoStarted(this, s.getURI());
    }

    void onVideoCompleted(OrionVideoSource s) {
        for (OrionContentListener l : listenersOf(s)) l.onVideoCompleted(this, s.getURI());
    }

    void onVideoPaused(OrionVideoSource s) {
        for (OrionContentListener l : listenersOf(s)) l.onVideoPaused(this, s.getURI());
    }

    void onVideoStopped(OrionVideoSource s) {
        for (OrionContentListener l : listenersOf(s)) l.onVideoStopped(this, s.getURI());
    }

    void onVideoSizeChanged(OrionVideoSource s, int width, int height) {
        for (OrionContentListener l : listenersOf(s)) l.onVideoSizeChanged(this, s.getURI(), width, height);
    }

    void onVideoBufferingStart(OrionVideoSource s) {
        for (OrionContentListener l : listenersOf(s)) l.onVideoBufferingStart(this, s.getURI());
    }

    void onVideoBufferingEnd(OrionVideoSource s) {
        for (OrionContentListener l : listenersOf(s)) l.onVideoBufferingEnd(this, s.getURI());
    }

    void onVideoBufferingUpdate(OrionVideoSource s, int oldFill, int newFill) {
        for (OrionContentListener l : listenersOf(s)) l.onVideoBufferingUpdate(this, s.getURI(), oldFill, newFill);
    }

    void onVideoRenderingStart(OrionVideoSource s) {
        for (OrionContentListener l : listenersOf(s)) l.onVideoRenderingStart(this, s.getURI());
    }

    void onVideoError(OrionVideoSource s, int what, int extra) {
        for (OrionContentListener l : listenersOf(s)) l.onVideoError(this, s.getURI(), what, extra);
    }

    void onVideoInfo(OrionVideoSource s, int what, String extra) {
        for (OrionContentListener l : listenersOf(s)) l.onVideoInfo(this, s.getURI(), what, extra);
    }

    /** Returns the number of listeners that used the frame. */
    int onCameraPreviewFrame(OrionCameraSource s, int maxFps, int width, int height, byte[] data) {
        int used = 0;
        for (OrionContentListener l : listenersOf(s)) {
            if (l.onCameraPreviewFrame(this, s.getURI(), maxFps, width, height, data)) {
                used++;
            }
        }
        return used;
    }
}
