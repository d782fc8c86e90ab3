// Stand-in for the 360° renderer SDK: viewport layouts.
package fi.solnotec.orion360;

import android.graphics.RectF;

/**
 * Viewport layouts as rectangles of the display in normalized coordinates (0..1).
 */
public class OrionViewportConfig {

    protected static final String TAG = OrionViewportConfig.class.getSimpleName();

    /** How a viewport's rectangle is read. */
    public enum CoordinateType {
        /** Relative to the display in its portrait orientation. */
        FIXED_PORTRAIT
    }

    /** One viewport filling the display. */
    public static final RectF[] VIEWPORT_CONFIG_FULL = {
            new RectF(0.0f, 0.0f, 1.0f, 1.0f)
    };

    /** Two viewports, one per half of the portrait display's height (one per eye in landscape). */
    public static final RectF[] VIEWPORT_CONFIG_SPLIT_VERTICAL = {
            new RectF(0.0f, 0.0f, 1.0f, 0.5f),
            new RectF(0.0f, 0.5f, 1.0f, 1.0f)
    };
}
