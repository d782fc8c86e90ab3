// Stand-in for the 360° renderer SDK: a content of one source URI.
package fi.solnotec.orion360;

import android.graphics.RectF;

import fi.solnotec.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * A content of one source URI (or none), made by {@link OrionContext#createUnboundContent}.
 */
public class OrionContent extends OrionContentBase {

    protected static final String TAG = OrionContent.class.getSimpleName();

    private String mSourceURI;

    OrionContent() {
    }

    OrionContent(String sourceURI) {
        mSourceURI = sourceURI;
    }

    /** The rectangles place part of the source's texture on part of the sphere; the stand-in draws nothing. */
    OrionContent(String sourceURI, RectF textureRect, RectF sphereRect) {
        mSourceURI = sourceURI;
    }

    /** Returns the source URI, or null. */
    public String getSourceURI() {
        return mSourceURI;
    }

    /** Sets the source URI (null for none); the sources are updated on the next frame. */
    public void setSourceURI(String sourceURI) {
        Logger.logD(TAG, "setSourceURI(): " + sourceURI);
        mSourceURI = sourceURI;
        OrionContext.updateSources();
    }

    @Override
    public List<String> getSourceURIs() {
        List<String> uris = new ArrayList<String>();
        if (mSourceURI != null && mSourceURI.length() > 0) {
            uris.add(mSourceURI);
        }
        return uris;
    }
}
