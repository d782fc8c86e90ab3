/*
 * Stand-in for the app store's billing service. It lists the app's products from the small
 * listing below, owns nothing, and answers every purchase unpaid. Only a test's own call to
 * setPurchased marks a SKU paid.
 */
package fi.solnotec.template.iap;

import android.content.Intent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The app store's billing service: product details, owned products and the purchase flow.
 */
public final class BillingService {

    protected static final String TAG = BillingService.class.getSimpleName();

    /** Result data extra: the response code, RESPONSE_OK or RESPONSE_ERROR. */
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    /** Result data extra: the SKU the purchase was for. */
    public static final String RESPONSE_SKU = "RESPONSE_SKU";
    /** The purchase was paid. */
    public static final int RESPONSE_OK = 0;
    /** The purchase was not paid. */
    public static final int RESPONSE_ERROR = 6;

    /** The store's listing: sku, type, price, title, description. */
    private static final String[][] LISTING = {
        { "fi.solnotec.template.atmosphaeres.northern_lights", "inapp", "0,99 €",
            "Northern Lights (360 Gallery)", "Northern Lights in 360°, full length" },
        { "fi.solnotec.template.atmosphaeres.archipelago", "inapp", "0,99 €",
            "Archipelago (360 Gallery)", "Archipelago in 360°, full length" },
    };

    private static final Set<String> mPaid = new HashSet<String>();

    private BillingService() {
    }

    /**
     * Returns the details of the listed products among the given SKUs.
     */
    public static List<SkuDetails> getSkuDetails(List<String> skus) {
        List<SkuDetails> details = new ArrayList<SkuDetails>();
        for (String[] product : LISTING) {
            if (skus.contains(product[0])) {
                details.add(new SkuDetails(product[0], product[1], product[2], product[3], product[4]));
            }
        }
        return details;
    }

    /**
     * Returns the SKUs the user owns.
     */
    public static synchronized List<String> getPurchasedSkus() {
        return new ArrayList<String>(mPaid);
    }

    /**
     * Runs the purchase of a SKU and returns the result data, as the store's purchase screen
     * would: RESPONSE_OK only for a SKU marked paid, else RESPONSE_ERROR.
     */
    public static synchronized Intent purchase(String sku) {
        Intent data = new Intent();
        data.putExtra(RESPONSE_SKU, sku);
        data.putExtra(RESPONSE_CODE, mPaid.contains(sku) ? RESPONSE_OK : RESPONSE_ERROR);
        return data;
    }

    /**
     * For tests only: marks a SKU paid.
     */
    public static synchronized void setPurchased(String sku) {
        mPaid.add(sku);
    }

    /**
     * For tests only: marks every SKU unpaid again.
     */
    public static synchronized void reset() {
        mPaid.clear();
    }
}
