// Stand-in for the 360° renderer SDK: the listener of source events (OrionContext's listener hands
// them on to the contents).
package fi.solnotec.orion360.source;

/**
 * Receives the events of sources.
 */
public interface OrionSourceListener {

    /** The source's URI could not be opened. */
    void onInvalidURI(OrionSource source);

    /** The source started loading its URI. */
    void onSourceURIChanged(OrionSource source);

    /** The video is prepared and can play. */
    void onVideoPrepared(OrionVideoSource player);

    /** A seek to msec started. */
    void onVideoSeekStarted(OrionVideoSource player, int msec);

    /** A seek completed at msec. */
    void onVideoSeekCompleted(OrionVideoSource player, int msec);

    /** The playback position changed to msec. */
    void onVideoPositionChanged(OrionVideoSource player, int msec);

    /** The duration became known (msec). */
    void onVideoDurationUpdate(OrionVideoSource player, int msec);

    /** The video started playing. */
    void onVideoStarted(OrionVideoSource player);

    /** The video played to its end. */
    void onVideoCompleted(OrionVideoSource player);

    /** The video was paused. */
    void onVideoPaused(OrionVideoSource player);

    /** The video was stopped. */
    void onVideoStopped(OrionVideoSource player);

    /** The video's size became known or changed. */
    void onVideoSizeChanged(OrionVideoSource player, int width, int height);

    /** The video started buffering. */
    void onVideoBufferingStart(OrionVideoSource player);

    /** The video stopped buffering. */
    void onVideoBufferingEnd(OrionVideoSource player);

    /** The buffer fill changed from oldfill to newfill percent. */
    void onVideoBufferingUpdate(OrionVideoSource player, int oldfill, int newfill);

    /** The first video frame was rendered. */
    void onVideoRenderingStart(OrionVideoSource player);

    /** The player reported an error. */
    void onVideoError(OrionVideoSource player, int what, int extra);

    /** The player reported information. */
    void onVideoInfo(OrionVideoSource player, int what, String extra);

    /** A camera preview frame arrived; returns how many users took it. */
    int onCameraPreviewFrame(OrionCameraSource player, int maxfps, int w, int h, byte[] yuvdata);
}
