package fi.solnotec.template.model;

/**
 * An IAP item that unlocks a gallery item.
 */
public interface IapItemContent {

	/** Returns the gallery item this purchase unlocks. */
	public GalleryItem getIapItemGalleryItem();

	/** Sets the gallery item this purchase unlocks. */
	public void setIapItemGalleryItem(GalleryItem item);
}
