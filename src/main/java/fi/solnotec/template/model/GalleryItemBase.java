/*
 * Stores every GalleryItem attribute in a protected field and returns it unchanged from the
 * matching getter, logging each call through Logger.logF(). Subclasses fill the fields, either
 * directly as PhotoItem's constructor does or through the notifying setters of
 * MutableGalleryItemBase. Nothing here validates values, and getters hand out the stored
 * references.
 */
package fi.solnotec.template.model;

import android.net.Uri;

import fi.solnotec.log.Logger;
import fi.solnotec.util.Size;

import java.util.Date;
import java.util.List;

/**
 * Declared abstract, yet it declares no abstract methods of its own and implements every
 * GalleryItem getter.
 */
public abstract class GalleryItemBase implements GalleryItem {

	// CONSTANTS

	protected static final String TAG = GalleryItemBase.class.getSimpleName();

	// MEMBERS

	protected int mGalleryItemId = -1;

	protected Uri mGalleryItemContentUri = null;

	protected Uri mGalleryItemStreamPreviewUri = null;

	protected Uri mGalleryItemStreamShortUri = null;

	protected Uri mGalleryItemStreamLongUri = null;

	protected String mGalleryItemTitle = null;

	protected String mGalleryItemDescription = null;

	protected String mGalleryItemAuthor = null;

	protected String mGalleryItemCopyright = null;

	protected Date mGalleryItemCreationDate = null;

	/**
	 * Length and byte size also start at -1 to mean not set, while the object fields start at
	 * null.
	 */
	protected int mGalleryItemLengthMs = -1;

	protected Size mGalleryItemResolutionPixels = null;

	protected long mGalleryItemSizeBytes = -1L;

	protected Uri mGalleryItemThumbnailImageUri = null;

	protected Uri mGalleryItemHoldframeImageUri = null;

	/**
	 * Returned as stored, so callers share this list with the item.
	 */
	protected List<IapItem> mGalleryItemIapItems = null;

	// CONSTRUCTION

	public GalleryItemBase() {
		Logger.logF();
	}

	// PUBLIC INTERFACE

	@Override
	public int getGalleryItemId() {
		Logger.logF();
		return mGalleryItemId;
	}

	@Override
	public Uri getGalleryItemContentUri() {
		Logger.logF();
		return mGalleryItemContentUri;
	}

	@Override
	public Uri getGalleryItemStreamPreviewUri() {
		Logger.logF();
		return mGalleryItemStreamPreviewUri;
	}

	@Override
	public Uri getGalleryItemStreamShortUri() {
		Logger.logF();
		return mGalleryItemStreamShortUri;
	}

	@Override
	public Uri getGalleryItemStreamLongUri() {
		Logger.logF();
		return mGalleryItemStreamLongUri;
	}

	@Override
	public String getGalleryItemTitle() {
		Logger.logF();
		return mGalleryItemTitle;
	}

	@Override
	public String getGalleryItemDescription() {
		Logger.logF();
		return mGalleryItemDescription;
	}

	@Override
	public String getGalleryItemAuthor() {
		Logger.logF();
		return mGalleryItemAuthor;
	}

	@Override
	public String getGalleryItemCopyright() {
		Logger.logF();
		return mGalleryItemCopyright;
	}

	@Override
	public Date getGalleryItemCreationDate() {
		Logger.logF();
		return mGalleryItemCreationDate;
	}

	@Override
	public int getGalleryItemLengthMs() {
		Logger.logF();
		return mGalleryItemLengthMs;
	}

	@Override
	public Size getGalleryItemResolutionPixels() {
		Logger.logF();
		return mGalleryItemResolutionPixels;
	}

	@Override
	public long getGalleryItemSizeBytes() {
		Logger.logF();
		return mGalleryItemSizeBytes;
	}

	@Override
	public Uri getGalleryItemThumbnailImageUri() {
		Logger.logF();
		return mGalleryItemThumbnailImageUri;
	}

	@Override
	public Uri getGalleryItemHoldframeImageUri() {
		Logger.logF();
		return mGalleryItemHoldframeImageUri;
	}

	@Override
	public List<IapItem> getGalleryItemIapItems() {
		Logger.logF();
		return mGalleryItemIapItems;
	}
}
