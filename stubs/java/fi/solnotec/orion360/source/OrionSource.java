// Stand-in for the 360° renderer SDK: the base of sources (one per URI, made by OrionContext).
package fi.solnotec.orion360.source;

/**
 * A source of pixels for contents, of one URI. Playback calls do nothing unless the source plays.
 */
public abstract class OrionSource {

    protected static final String TAG = OrionSource.class.getSimpleName();

    /** The scheme of URIs of files in the app's assets. */
    protected static final String ASSET_SCHEME = "asset://";

    protected final String mURI;
    protected final OrionSourceListener mListener;
    protected int mMaxTextureSize = 0;

    protected OrionSource(String uri, OrionSourceListener listener) {
        mURI = uri;
        mListener = listener;
    }

    /** Returns the source's URI. */
    public String getURI() {
        return mURI;
    }

    /** Returns the asset path of an asset:// URI, or null for other URIs. */
    protected String getAssetPath() {
        return mURI.startsWith(ASSET_SCHEME) ? mURI.substring(ASSET_SCHEME.length()) : null;
    }

    /** Sets the largest texture size the GPU takes. */
    public void setMaxTextureSize(int size) {
        mMaxTextureSize = size;
    }

    /** Called on each frame of the fragment that shows the source. */
    public void update() {
    }

    /** Plays. */
    public void play() {
    }

    /** Pauses. */
    public void pause() {
    }

    /** Stops. */
    public void stop() {
    }

    /** Seeks to the position (ms). */
    public void seekTo(int positionMs) {
    }

    /** Loops or not. */
    public void setLooping(boolean looping) {
    }

    /** Releases what the source holds (player, image). */
    public void releaseSource() {
    }

    /** Destroys the source; it is not used after this. */
    public void destroy() {
    }
}
