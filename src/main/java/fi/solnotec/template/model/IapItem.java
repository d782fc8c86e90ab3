package fi.solnotec.template.model;

/**
 * A read-only view of one in-app purchase item (a SKU) and its purchase status.
 */
public interface IapItem {

	// INTERFACES

	/**
	 * Told when any field or the purchase status of an IAP item changes.
	 */
	public interface IapItemChangeListener {
		public void onIapItemChanged(IapItem item);
	}

	// PUBLIC INTERFACE

	/** Returns the store's product id. */
	public String getIapItemSku();

	/** Returns the store title, which ends in " (app name)". */
	public String getIapItemTitle();

	/** Returns the formatted price, e.g. "0,99 €". */
	public String getIapItemPrice();

	/** Returns true when the user owns this item. */
	public boolean getIapItemPurchaseStatus();

	/** Adds a listener once; returns false if it was already added. */
	public boolean addIapItemListener(IapItemChangeListener listener);

	/** Removes a listener; returns false if it was not added. */
	public boolean removeIapItemListener(IapItemChangeListener listener);
}
