// Stand-in for the 360° renderer SDK: a viewport of the fragment and the items it shows.
package fi.solnotec.orion360;

import android.graphics.RectF;

import fi.solnotec.orion360.item.OrionViewportItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A rectangle of the display that shows the items bound to it.
 */
public class OrionViewport {

    protected static final String TAG = OrionViewport.class.getSimpleName();

    private final List<OrionViewportItem> mItems = new ArrayList<OrionViewportItem>();

    /**
     * Creates a viewport of the rectangle, read as the coordinate type, presented as configured
     * (drawing only: the stand-in draws nothing).
     */
    public OrionViewport(RectF rect, OrionViewportConfig.CoordinateType coordinateType,
            OrionPresentationConfig presentationConfig) {
    }

    /** Binds an item (e.g. a panorama) to be shown in this viewport. */
    public void bindViewportItem(OrionViewportItem item) {
        mItems.add(item);
        OrionContext.updateSources();
    }

    List<OrionViewportItem> getViewportItems() {
        return mItems;
    }
}
