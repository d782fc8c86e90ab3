// Stand-in for the 360° renderer SDK: the sphere that shows 360° contents.
package fi.solnotec.orion360.item;

import fi.solnotec.orion360.OrionContentGroup;
import fi.solnotec.orion360.OrionContext;

import java.util.ArrayList;
import java.util.List;

/**
 * A panorama sphere showing its content groups. A fragment needs the sources of the panoramas bound
 * to its viewports.
 */
public class OrionPanorama extends OrionViewportItem {

    protected static final String TAG = OrionPanorama.class.getSimpleName();

    private final List<OrionContentGroup> mContentGroups = new ArrayList<OrionContentGroup>();

    /** Creates a content group holding one content of the source URI (null for none). */
    public OrionContentGroup createContentGroup(String sourceURI) {
        OrionContentGroup group = OrionContext.createUnboundContentGroup();
        group.addContent(OrionContext.createUnboundContent(sourceURI));
        mContentGroups.add(group);
        OrionContext.updateSources();
        return group;
    }

    /** Returns the content groups of this panorama. */
    public List<OrionContentGroup> getContentGroups() {
        return mContentGroups;
    }

    /**
     * Keeps the panorama fixed to a floating reference that follows slow drift of the sensors
     * (sensor handling only; the stand-in reads no sensor).
     */
    public void setFloatingReference(boolean enabled) {
    }
}
