/*
 * Read-only view of one gallery entry: its id, content and stream URIs, text metadata, creation
 * date, length, pixel resolution, byte size, thumbnail and holdframe image URIs, and the IapItem
 * objects tied to it.
 */
package fi.solnotec.template.model;

import android.net.Uri;

import fi.solnotec.util.Size;

import java.util.Date;
import java.util.List;

public interface GalleryItem {
	public int getGalleryItemId();

	public Uri getGalleryItemContentUri();

	public Uri getGalleryItemStreamPreviewUri();

	public Uri getGalleryItemStreamShortUri();

	public Uri getGalleryItemStreamLongUri();

	public String getGalleryItemTitle();

	public String getGalleryItemDescription();

	public String getGalleryItemAuthor();

	public String getGalleryItemCopyright();

	public Date getGalleryItemCreationDate();

	public int getGalleryItemLengthMs();

	public Size getGalleryItemResolutionPixels();

	public long getGalleryItemSizeBytes();

	public Uri getGalleryItemThumbnailImageUri();

	public Uri getGalleryItemHoldframeImageUri();

	public List<IapItem> getGalleryItemIapItems();
}
