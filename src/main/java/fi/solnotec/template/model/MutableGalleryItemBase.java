/*
 * Implements the mutable item contract: each setter stores a new value only when it differs from
 * the current one, then reports a ChangeId through notifyChange(). Outside a transaction
 * notifyChange() calls every change listener at once; between beginTransaction() and commit() it
 * collects distinct ChangeIds, which commit() delivers in a single callback per listener. The item
 * also registers itself as listener on each IapItem in its list, so a change inside any of them
 * surfaces as GALLERY_ITEM_IAP_ITEM, and setIapItems() moves that registration from the old list
 * to the new one.
 */
package fi.solnotec.template.model;

import android.net.Uri;

import fi.solnotec.log.Logger;
import fi.solnotec.util.Size;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public abstract class MutableGalleryItemBase extends GalleryItemBase implements MutableGalleryItem, IapItem.IapItemChangeListener {

	// CONSTANTS

	protected static final String TAG = MutableGalleryItemBase.class.getSimpleName();

	// MEMBERS

	private boolean mIsTransactionOpen = false;

	private List<MutableGalleryItem.GalleryItemChangeListener> mGalleryItemChangeListeners;

	/**
	 * Holds each ChangeId once, in first-seen order, for the open transaction.
	 */
	private List<MutableGalleryItem.ChangeId> mTransactionChanges;

	// CONSTRUCTION

	public MutableGalleryItemBase() {
		Logger.logF();

		mGalleryItemChangeListeners = new ArrayList<MutableGalleryItem.GalleryItemChangeListener>();
		mTransactionChanges = new ArrayList<MutableGalleryItem.ChangeId>();
	}

	// PUBLIC INTERFACE

	public boolean addGalleryItemListener(MutableGalleryItem.GalleryItemChangeListener listener) {
		Logger.logF();

		boolean isAdded = false;
		if (!mGalleryItemChangeListeners.contains(listener)) {
			mGalleryItemChangeListeners.add(listener);
			isAdded = true;
		}

		return isAdded;
	}

	public boolean removeGalleryItemListener(MutableGalleryItem.GalleryItemChangeListener listener) {
		Logger.logF();

		boolean isRemoved = false;
		if (mGalleryItemChangeListeners.contains(listener)) {
			mGalleryItemChangeListeners.remove(listener);
			isRemoved = true;
		}

		return isRemoved;
	}

	public boolean beginTransaction() {
		Logger.logF();

		if (!mIsTransactionOpen) {
			mIsTransactionOpen = true;
			return true;
		} else {
			return false;
		}
	}

	public boolean commit() {
		Logger.logF();

		if (mIsTransactionOpen) {
			mIsTransactionOpen = false;

			for (MutableGalleryItem.GalleryItemChangeListener listener : new ArrayList<MutableGalleryItem.GalleryItemChangeListener>(mGalleryItemChangeListeners)) {
				// Listeners get mTransactionChanges itself, which is cleared right after they
				// return, so a listener that keeps the list finds it empty later; a commit with no
				// recorded changes still calls every listener with an empty list.
				listener.onGalleryItemChanged(this, mTransactionChanges);
			}

			mTransactionChanges.clear();

			return true;
		}

		return false;
	}

	public void setGalleryItemId(int galleryItemId) {
		Logger.logF();

		if (mGalleryItemId != galleryItemId) {
			mGalleryItemId = galleryItemId;
			notifyChange(MutableGalleryItem.ChangeId.GALLERY_ITEM_ID);
		}
	}

	public void setGalleryItemContentUri(Uri uri) {
		Logger.logF();

		// A null current value always counts as a change, so setting null over null still fires
		// GALLERY_ITEM_CONTENT_URI; the other object setters below follow the same rule.
		if (mGalleryItemContentUri == null || !mGalleryItemContentUri.equals(uri)) {
			mGalleryItemContentUri = uri;
			notifyChange(MutableGalleryItem.ChangeId.GALLERY_ITEM_CONTENT_URI);
		}
	}

	public void setGalleryItemStreamPreviewUri(Uri uri) {
		Logger.logF();

		if (mGalleryItemStreamPreviewUri == null || !mGalleryItemStreamPreviewUri.equals(uri)) {
			mGalleryItemStreamPreviewUri = uri;
			notifyChange(MutableGalleryItem.ChangeId.GALLERY_ITEM_STREAM_PREVIEW_URI);
		}
	}

	public void setGalleryItemStreamShortUri(Uri uri) {
		Logger.logF();

		if (mGalleryItemStreamShortUri == null || !mGalleryItemStreamShortUri.equals(uri)) {
			mGalleryItemStreamShortUri = uri;
			notifyChange(MutableGalleryItem.ChangeId.GALLERY_ITEM_STREAM_SHORT_URI);
		}
	}

	public void setGalleryItemStreamLongUri(Uri uri) {
		Logger.logF();

		if (mGalleryItemStreamLongUri == null || !mGalleryItemStreamLongUri.equals(uri)) {
			mGalleryItemStreamLongUri = uri;
			notifyChange(MutableGalleryItem.ChangeId.GALLERY_ITEM_STREAM_LONG_URI);
		}
	}

	public void setGalleryItemTitle(String title) {
		Logger.logF();

		if (mGalleryItemTitle == null || !mGalleryItemTitle.equals(title)) {
			mGalleryItemTitle = title;
			notifyChange(MutableGalleryItem.ChangeId.GALLERY_ITEM_TITLE);
		}
	}

	public void setGalleryItemDescription(String description) {
		Logger.logF();

		if (mGalleryItemDescription == null || !mGalleryItemDescription.equals(description)) {
			mGalleryItemDescription = description;
			notifyChange(MutableGalleryItem.ChangeId.GALLERY_ITEM_DESCRIPTION);
		}
	}

	public void setGalleryItemAuthor(String author) {
		Logger.logF();

		if (mGalleryItemAuthor == null || !mGalleryItemAuthor.equals(author)) {
			mGalleryItemAuthor = author;
			notifyChange(MutableGalleryItem.ChangeId.GALLERY_ITEM_AUTHOR);
		}
	}

	public void setGalleryItemCopyright(String copyright) {
		Logger.logF();

		if (mGalleryItemCopyright == null || !mGalleryItemCopyright.equals(copyright)) {
			mGalleryItemCopyright = copyright;
			notifyChange(MutableGalleryItem.ChangeId.GALLERY_ITEM_COPYRIGHT);
		}
	}

	public void setGalleryItemCreationDate(Date creationDate) {
		Logger.logF();

		if (mGalleryItemCreationDate == null || !mGalleryItemCreationDate.equals(creationDate)) {
			mGalleryItemCreationDate = creationDate;
			notifyChange(MutableGalleryItem.ChangeId.GALLERY_ITEM_CREATION_DATE);
		}
	}

	public void setGalleryItemLengthMs(int lengthMs) {
		Logger.logF();

		// Primitive fields compare with !=, so setting the current value fires nothing.
		if (mGalleryItemLengthMs != lengthMs) {
			mGalleryItemLengthMs = lengthMs;
			notifyChange(MutableGalleryItem.ChangeId.GALLERY_ITEM_LENGTH_MS);
		}
	}

	public void setGalleryItemResolutionPixels(Size resolutionPixels) {
		Logger.logF();

		if (mGalleryItemResolutionPixels == null || !mGalleryItemResolutionPixels.equals(resolutionPixels)) {
			mGalleryItemResolutionPixels = resolutionPixels;
			notifyChange(MutableGalleryItem.ChangeId.GALLERY_ITEM_RESOLUTION_PIXELS);
		}
	}

	public void setGalleryItemSizeBytes(long sizeBytes) {
		Logger.logF();

		if (mGalleryItemSizeBytes != sizeBytes) {
			mGalleryItemSizeBytes = sizeBytes;
			notifyChange(MutableGalleryItem.ChangeId.GALLERY_ITEM_SIZE_BYTES);
		}
	}

	public void setGalleryItemThumbnailImageUri(Uri thumbnailImageUri) {
		Logger.logF();

		if (mGalleryItemThumbnailImageUri == null || !mGalleryItemThumbnailImageUri.equals(thumbnailImageUri)) {
			mGalleryItemThumbnailImageUri = thumbnailImageUri;
			notifyChange(MutableGalleryItem.ChangeId.GALLERY_ITEM_THUMBNAIL_IMAGE_URI);
		}
	}

	public void setGalleryItemHoldframeImageUri(Uri holdframeImageUri) {
		Logger.logF();

		if (mGalleryItemHoldframeImageUri == null || !mGalleryItemHoldframeImageUri.equals(holdframeImageUri)) {
			mGalleryItemHoldframeImageUri = holdframeImageUri;
			notifyChange(MutableGalleryItem.ChangeId.GALLERY_ITEM_HOLDFRAME_IMAGE_URI);
		}
	}

	public void setIapItems(List<IapItem> iapItems) {
		Logger.logF();

		// Lists count as equal when sizes match and the old list contains every new item,
		// regardless of order: old [A, B] and new [B, A] keep the old list and fire nothing. Once
		// a list is set, iapItems must be non-null, since its size is read.
		if ((mGalleryItemIapItems == null) ||
				(mGalleryItemIapItems.size() != iapItems.size() || !mGalleryItemIapItems.containsAll(iapItems))) {

			// Unsubscribing before the swap stops items of the old list from reporting into this
			// item; subscribing afterwards covers the new ones.
			unsubscribeFromIapItemChanges();

			mGalleryItemIapItems = iapItems;

			subscribeToIapItemChanges();

			notifyChange(MutableGalleryItem.ChangeId.GALLERY_ITEM_IAP_ITEM_SET);
		}
	}

	@Override
	public void onIapItemChanged(IapItem item) {
		Logger.logF();
		// The change does not say which IapItem changed; inside a transaction it is recorded once
		// however many items change.
		notifyChange(MutableGalleryItem.ChangeId.GALLERY_ITEM_IAP_ITEM);
	}

	// PROTECTED INTERFACE

	protected void notifyChange(MutableGalleryItem.ChangeId... changes) {
		Logger.logF();

		List<MutableGalleryItem.ChangeId> changesArray = Arrays.asList(changes);

		// Example: inside a transaction, setGalleryItemTitle("a"), setGalleryItemTitle("b") and
		// setGalleryItemAuthor("c") record [GALLERY_ITEM_TITLE, GALLERY_ITEM_AUTHOR], delivered
		// once by commit().
		if (mIsTransactionOpen) {
			for (MutableGalleryItem.ChangeId change : changesArray) {
				if (!mTransactionChanges.contains(change)) {
					mTransactionChanges.add(change);
				}
			}
		} else {
			// A copy is iterated, here and in commit(), so a listener may add or remove listeners.
			for (MutableGalleryItem.GalleryItemChangeListener listener : new ArrayList<MutableGalleryItem.GalleryItemChangeListener>(mGalleryItemChangeListeners)) {
				// Outside a transaction, listeners receive the fixed-size list that Arrays.asList
				// builds over the varargs array.
				listener.onGalleryItemChanged(this, changesArray);
			}
		}
	}

	protected void subscribeToIapItemChanges() {
		Logger.logF();

		if (mGalleryItemIapItems != null) {
			for (IapItem iapItem : mGalleryItemIapItems) {
				iapItem.addIapItemListener(this);
			}
		}
	}

	protected void unsubscribeFromIapItemChanges() {
		Logger.logF();

		if (mGalleryItemIapItems != null) {
			for (IapItem iapItem : mGalleryItemIapItems) {
				iapItem.removeIapItemListener(this);
			}
		}
	}
}
