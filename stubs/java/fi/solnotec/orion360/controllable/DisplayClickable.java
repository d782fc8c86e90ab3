// Stand-in for the 360° renderer SDK: something that can be clicked on the display.
package fi.solnotec.orion360.controllable;

import fi.solnotec.math.Vec2F;

/**
 * Receives clicks on the display (from a {@code TouchClickListener}) and hands them to its listener.
 */
public interface DisplayClickable {

    /** Hears clicks on the display; coordinates are in view pixels. */
    interface Listener {
        /** A single tap. */
        void onDisplayClick(Vec2F coords);

        /** A double tap. */
        void onDisplayDoubleClick(Vec2F coords);

        /** A long press. */
        void onDisplayLongClick(Vec2F coords);
    }

    /** Sets the listener of clicks (null for none). */
    void setDisplayClickableListener(Listener listener);

    /** Returns the listener of clicks, or null. */
    Listener getDisplayClickableListener();
}
