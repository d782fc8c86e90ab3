package fi.solnotec.template.model;

import fi.solnotec.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the store fields of an IAP item. Subclasses may assign fields directly, which skips any
 * change notification; the setters notify the listeners on a change.
 */
public abstract class IapItemBase implements IapItem {

	// CONSTANTS

	protected static final String TAG = IapItemBase.class.getSimpleName();

	// MEMBERS

	protected String mIapItemSku = null;

	protected String mIapItemType = null;

	protected String mIapItemPrice = null;

	protected String mIapItemTitle = null;

	protected String mIapItemDescription = null;

	protected boolean mIapItemPurchaseStatus = false;

	private List<IapItemChangeListener> mListeners = new ArrayList<IapItemChangeListener>();

	// PUBLIC INTERFACE

	@Override
	public String getIapItemSku() {
		Logger.logF();
		return mIapItemSku;
	}

	@Override
	public String getIapItemTitle() {
		Logger.logF();
		return mIapItemTitle;
	}

	@Override
	public String getIapItemPrice() {
		Logger.logF();
		return mIapItemPrice;
	}

	@Override
	public boolean getIapItemPurchaseStatus() {
		Logger.logF();
		return mIapItemPurchaseStatus;
	}

	/**
	 * Sets the product id; listeners are told when it changes.
	 */
	public void setIapItemSku(String sku) {
		Logger.logF();
		if (mIapItemSku == null || !mIapItemSku.equals(sku)) {
			mIapItemSku = sku;
			notifyChange();
		}
	}

	/**
	 * Sets whether the user owns this item; listeners are told when it changes.
	 */
	public void setIapItemPurchaseStatus(boolean purchased) {
		Logger.logF();
		if (mIapItemPurchaseStatus != purchased) {
			mIapItemPurchaseStatus = purchased;
			notifyChange();
		}
	}

	@Override
	public boolean addIapItemListener(IapItemChangeListener listener) {
		Logger.logF();
		if (mListeners.contains(listener)) {
			return false;
		}
		return mListeners.add(listener);
	}

	@Override
	public boolean removeIapItemListener(IapItemChangeListener listener) {
		Logger.logF();
		return mListeners.remove(listener);
	}

	// PROTECTED INTERFACE

	/**
	 * Tells every listener, in registration order, that this item changed.
	 */
	protected void notifyChange() {
		Logger.logF();
		for (IapItemChangeListener listener : mListeners) {
			listener.onIapItemChanged(this);
		}
	}
}
