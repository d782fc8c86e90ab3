package fi.solnotec.template.iap;

/**
 * The store's details of one product (SKU): type, localized price, title and description.
 */
public class SkuDetails {

    protected static final String TAG = SkuDetails.class.getSimpleName();

    private final String mSku;
    private final String mType;
    private final String mPrice;
    private final String mTitle;
    private final String mDescription;

    /**
     * Creates the details of a product as the store lists it.
     */
    public SkuDetails(String sku, String type, String price, String title, String description) {
        mSku = sku;
        mType = type;
        mPrice = price;
        mTitle = title;
        mDescription = description;
    }

    /** Returns the product id. */
    public String getSku() {
        return mSku;
    }

    /** Returns the product type, e.g. "inapp". */
    public String getType() {
        return mType;
    }

    /** Returns the formatted price. */
    public String getPrice() {
        return mPrice;
    }

    /** Returns the title, which ends in " (app name)". */
    public String getTitle() {
        return mTitle;
    }

    /** Returns the description. */
    public String getDescription() {
        return mDescription;
    }
}
