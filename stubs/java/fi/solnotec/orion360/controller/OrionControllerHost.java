// Stand-in for the 360° renderer SDK: the host of the context's controllers.
package fi.solnotec.orion360.controller;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the controllers bound to it (e.g. the sensor fusion).
 */
public class OrionControllerHost {

    protected static final String TAG = OrionControllerHost.class.getSimpleName();

    private final List<Object> mControllers;

    /** Creates a host with room for the given number of controllers. */
    public OrionControllerHost(int capacity) {
        mControllers = new ArrayList<Object>(capacity);
    }

    /** Binds a controller. */
    public void bindController(Object controller) {
        mControllers.add(controller);
    }

    /** Releases all controllers. */
    public void clearControllers() {
        mControllers.clear();
    }
}
