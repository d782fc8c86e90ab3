// Stand-in for the 360° renderer SDK: the source of a device camera's preview. It is a plain
// stand-in: no camera is opened.
package fi.solnotec.orion360.source;

import android.content.Context;

/**
 * A camera preview source (camera:// URIs).
 */
public class OrionCameraSource extends OrionSource {

    protected static final String TAG = OrionCameraSource.class.getSimpleName();

    /** Creates the source of the camera URI. */
    public OrionCameraSource(Context context, String uri, OrionSourceListener listener) {
        super(uri, listener);
    }
}
