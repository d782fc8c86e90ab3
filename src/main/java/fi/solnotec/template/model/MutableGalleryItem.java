/*
 * Extends the read-only item with a setter for each attribute and a change-listener mechanism that
 * reports which attributes changed as ChangeId values. Changes can be grouped between
 * beginTransaction() and commit(), so that listeners receive them in one call;
 * MutableGalleryItemBase implements this contract.
 */
package fi.solnotec.template.model;

import android.net.Uri;

import fi.solnotec.util.Size;

import java.util.Date;
import java.util.List;

public interface MutableGalleryItem extends GalleryItem {

	// INTERFACES

	public interface GalleryItemChangeListener {
		public void onGalleryItemChanged(GalleryItem item, List<ChangeId> changes);
	}

	// ENUMS

	public enum ChangeId {
		GALLERY_ITEM_UNKNOWN,
		GALLERY_ITEM_ID,
		GALLERY_ITEM_CONTENT_URI,
		GALLERY_ITEM_TITLE,
		GALLERY_ITEM_DESCRIPTION,
		GALLERY_ITEM_AUTHOR,
		GALLERY_ITEM_COPYRIGHT,
		GALLERY_ITEM_CREATION_DATE,
		GALLERY_ITEM_LENGTH_MS,
		GALLERY_ITEM_RESOLUTION_PIXELS,
		GALLERY_ITEM_SIZE_BYTES,
		GALLERY_ITEM_THUMBNAIL_IMAGE_URI,
		GALLERY_ITEM_HOLDFRAME_IMAGE_URI,
		GALLERY_ITEM_IAP_ITEM_SET,
		GALLERY_ITEM_IAP_ITEM,
		GALLERY_ITEM_STREAM_PREVIEW_URI,
		GALLERY_ITEM_STREAM_SHORT_URI,
		GALLERY_ITEM_STREAM_LONG_URI
	}

	// PUBLIC INTERFACE

	public boolean addGalleryItemListener(GalleryItemChangeListener listener);

	public boolean removeGalleryItemListener(GalleryItemChangeListener listener);

	/**
	 * In MutableGalleryItemBase this returns false when a transaction is already open, and
	 * commit() returns false when none is.
	 */
	public boolean beginTransaction();

	public boolean commit();

	public void setGalleryItemId(int id);

	public void setGalleryItemContentUri(Uri uri);

	public void setGalleryItemStreamPreviewUri(Uri uri);

	public void setGalleryItemStreamShortUri(Uri uri);

	public void setGalleryItemStreamLongUri(Uri uri);

	public void setGalleryItemTitle(String title);

	public void setGalleryItemDescription(String description);

	public void setGalleryItemAuthor(String author);

	public void setGalleryItemCopyright(String copyright);

	public void setGalleryItemCreationDate(Date creationDate);

	public void setGalleryItemLengthMs(int lengthMs);

	public void setGalleryItemResolutionPixels(Size resolutionPixels);

	public void setGalleryItemSizeBytes(long sizeBytes);

	public void setGalleryItemThumbnailImageUri(Uri thumbnailImageUri);

	public void setGalleryItemHoldframeImageUri(Uri holdframeImageUri);

	public void setIapItems(List<IapItem> iapItems);
}
