// Stand-in for the 360° renderer SDK: the gaze cursor (a crosshair and a selection progress drawn
// at the centre of the view). The stand-in draws nothing, so the cursor's settings are not kept.
package fi.solnotec.orion360.extension;

import fi.solnotec.orion360.OrionFragment;

/**
 * A crosshair at the centre of the fragment's view, with a selection progress ring.
 */
public class Cursor {

    protected static final String TAG = Cursor.class.getSimpleName();

    /** Creates the cursor of the fragment. */
    public Cursor(OrionFragment fragment) {
    }

    /** Shows or hides the whole cursor (drawing only). */
    public void setEnabled(boolean enabled) {
    }

    /** Sets the crosshair image URI (drawing only). */
    public void setCrosshairTextureURI(String uri) {
    }

    /** Sets the crosshair scale (drawing only). */
    public void setCrosshairScale(float scale) {
    }

    /** Shows or hides the crosshair (drawing only). */
    public void setCrosshairEnabled(boolean enabled) {
    }

    /** Sets the crosshair alpha (drawing only). */
    public void setCrosshairAlpha(float alpha) {
    }

    /** Sets the progress ring scale (drawing only). */
    public void setProgressScale(float scale) {
    }

    /** Shows or hides the progress ring (drawing only). */
    public void setProgressEnabled(boolean enabled) {
    }
}
