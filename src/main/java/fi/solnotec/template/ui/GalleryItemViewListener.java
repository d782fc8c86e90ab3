/*
 * Callbacks a host implements to hear that a gallery item gained focus, or that its main, details
 * or purchase view was clicked; purchase clicks also pass the enclosing page view.
 */
package fi.solnotec.template.ui;

import android.view.View;

import fi.solnotec.template.model.GalleryItem;

/**
 * GalleryItemViewListener listens click events from a GalleryItemView object.
 */
public interface GalleryItemViewListener {
    public void onGalleryItemMainViewFocused(GalleryItem galleryItem, View view);
    public void onGalleryItemMainViewClicked(GalleryItem galleryItem, View view);
    public void onGalleryItemDetailsViewClicked(GalleryItem galleryItem, View view);
    public void onGalleryItemPurchaseViewClicked(GalleryItem galleryItem, View view, View pageView);
}
