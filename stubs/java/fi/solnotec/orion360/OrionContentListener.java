// Stand-in for the 360° renderer SDK: the listener of a content's source events.
package fi.solnotec.orion360;

/**
 * Receives the events of the sources of a content (registered with
 * {@link OrionContentBase#registerUpdateListener}). Each call names the content and the source URI.
 */
public interface OrionContentListener {

    /** The source URI could not be opened. */
    void onInvalidURI(OrionContentBase content, String uri);

    /** A source started loading the URI. */
    void onSourceURIChanged(OrionContentBase content, String uri);

    /** The video started playing. */
    void onVideoStarted(OrionContentBase content, String uri);

    /** The video was paused. */
    void onVideoPaused(OrionContentBase content, String uri);

    /** The video was stopped. */
    void onVideoStopped(OrionContentBase content, String uri);

    /** The video played to its end. */
    void onVideoCompleted(OrionContentBase content, String uri);

    /** The video's size became known or changed. */
    void onVideoSizeChanged(OrionContentBase content, String uri, int width, int height);

    /** The video started buffering. */
    void onVideoBufferingStart(OrionContentBase content, String uri);

    /** The video stopped buffering. */
    void onVideoBufferingEnd(OrionContentBase content, String uri);

    /** The buffer fill of a stream changed, in percent. */
    void onVideoBufferingUpdate(OrionContentBase content, String uri, int fromPercent, int toPercent);

    /** The first video frame was rendered. */
    void onVideoRenderingStart(OrionContentBase content, String uri);

    /** The player reported an error. */
    void onVideoError(OrionContentBase content, String uri, int what, int extra);

    /** The player reported information. */
    void onVideoInfo(OrionContentBase content, String uri, int what, String message);

    /** The video is prepared and can play. */
    void onVideoPrepared(OrionContentBase content, String uri);

    /** A seek to pos (ms) started. */
    void onVideoSeekStarted(OrionContentBase content, String uri, int pos);

    /** A seek completed at pos (ms). */
    void onVideoSeekCompleted(OrionContentBase content, String uri, int pos);

    /** The playback position changed to pos (ms). */
    void onVideoPositionChanged(OrionContentBase content, String uri, int pos);

    /** The video's duration became known (ms). */
    void onVideoDurationUpdate(OrionContentBase content, String uri, int durationMs);

    /** A camera preview frame arrived; returns true if the listener used it. */
    boolean onCameraPreviewFrame(OrionContentBase content, String uri, int maxFps, int width, int height,
            byte[] data);
}
