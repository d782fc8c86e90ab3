/*
 * Covers the purchase dialog that a click on the gallery page's buy panel opens, and what a
 * purchase leads to. The page's GalleryItem is read from the buy panel container's tag. Whether a
 * purchase succeeds depends only on whether the test marked the item's SKU paid with
 * BillingService.setPurchased; an unpaid one fails. The package-level helpers at the end are also
 * used by DownloadTest. Each test starts from the gallery set through TestApp and is reset
 * afterwards, so paid SKUs and the context do not carry into the next test.
 */
package fi.solnotec.template.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fi.solnotec.template.TestApp;
import fi.solnotec.template.atmosphaeres.R;
import fi.solnotec.template.iap.BillingService;
import fi.solnotec.template.model.GalleryItem;
import fi.solnotec.template.model.IapItem;
import fi.solnotec.template.ui.PlayerFragment;
import fi.solnotec.template.ui.PurchaseCompleteDialogFragment;
import fi.solnotec.template.ui.PurchaseDialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * The purchase dialog of a gallery page's buy panel and a completed purchase.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    @After
    public void tearDown() {
        TestApp.reset();
    }

    @Test
    public void buyPanelListsIapItemsAndUnpaidPurchaseFails() {
        MainActivity activity = TestApp.startToGallery().get();
        // Collects the IAP items that the app reports as failed purchases, to compare with the
        // page item's list.
        final List<IapItem> failed = new ArrayList<>();
        MyApplication.getInstance().addIapListener(new MyApplication.IapListener() {
            public void onIapPurchaseCompleted(GalleryItem galleryItem, IapItem iapItem) {
            }

            public void onIapPurchaseFailed(GalleryItem galleryItem, IapItem iapItem) {
                failed.add(iapItem);
            }

            public void onDownloadStateChanged() {
            }
        });

        GalleryItem item = pageItem(activity);
        View dialog = openPurchaseDialog(activity).getView();
        // The expected strings are this page item's data as the dialog shows it; the version text
        // ends in a space.
        assertEquals("Northern Lights ", text(dialog, R.id.purchase_item_version_text));
        assertEquals("3840x1920", text(dialog, R.id.purchase_item_res_text));
        assertEquals("03:05", text(dialog, R.id.purchase_item_len_text));
        assertEquals("412.0 MB", text(dialog, R.id.purchase_item_size_text));
        // While the item is not owned, the download row's button reads BUY with the price.
        assertEquals("BUY 0,99 €", text(dialog, R.id.purchase_item_dl_text));
        // One row an IAP item, with dividers only between rows.
        ViewGroup rows = (ViewGroup) dialog.findViewById(R.id.purchase_item_container);
        assertEquals(1, item.getGalleryItemIapItems().size());
        // The item has one IAP item, so the container holds one row and no divider.
        assertEquals(1, rows.getChildCount());

        dialog.findViewById(R.id.purchase_item_dl_container).performClick();
        TestApp.idle(100);
        // The unpaid SKU fails: the failure is reported for the item's one IAP item, its status
        // stays unpurchased, and the purchase dialog stays open with no complete dialog.
        assertEquals(item.getGalleryItemIapItems(), failed);
        assertFalse(item.getGalleryItemIapItems().get(0).getIapItemPurchaseStatus());
        assertTrue(dialogFragment(activity, PurchaseDialogFragment.TAG_FRAGMENT).getDialog().isShowing());
        assertNull(dialogFragment(activity, PurchaseCompleteDialogFragment.TAG_FRAGMENT));
    }

    @Test
    public void buyPanelOfflineShowsToast() {
        MainActivity activity = TestApp.startToGallery().get();
        TestApp.goOffline();
        // Offline, the buy panel click shows only the offline toast and opens no dialog.
        TestApp.click(activity, R.id.gallery_item_title_panel_right_container);
        assertEquals(activity.getString(R.string.offline_mode_msg), TestApp.latestToast());
        assertNull(dialogFragment(activity, PurchaseDialogFragment.TAG_FRAGMENT));
    }

    @Test
    public void paidPurchaseOffersStreamThatPlaysLongStream() {
        // An activity closed before hears no purchase events; only the one open now does.
        TestApp.startToGallery().pause().stop().destroy();
        MainActivity activity = TestApp.startToGallery().get();
        GalleryItem item = pageItem(activity);
        // Marked paid, so the purchase below succeeds.
        BillingService.setPurchased(item.getGalleryItemIapItems().get(0).getIapItemSku());
        DataSource longStream = DataSource.toDataSource(activity, item.getGalleryItemStreamLongUri());
        ShadowMediaPlayer.addMediaInfo(longStream, new ShadowMediaPlayer.MediaInfo(60000, 0));
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records each new player's shadow, so the newest one can be checked after streaming
        // starts.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        openPurchaseDialog(activity).getView().findViewById(R.id.purchase_item_dl_container).performClick();
        TestApp.idle(100);
        // A successful purchase replaces the purchase dialog with the purchase-complete dialog and
        // marks the IAP item purchased.
        assertNull(dialogFragment(activity, PurchaseDialogFragment.TAG_FRAGMENT));
        DialogFragment complete = dialogFragment(activity, PurchaseCompleteDialogFragment.TAG_FRAGMENT);
        assertTrue(complete.getDialog().isShowing());
        assertTrue(item.getGalleryItemIapItems().get(0).getIapItemPurchaseStatus());

        complete.getView().findViewById(R.id.purchase_complete_stream_btn).performClick();
        TestApp.idle(500);
        assertNull(dialogFragment(activity, PurchaseCompleteDialogFragment.TAG_FRAGMENT));
        assertNotNull(activity.getFragmentManager().findFragmentByTag(PlayerFragment.TAG_FRAGMENT));
        // With the player set shown, the gallery page's buy panel is no longer in the view tree.
        assertNull(activity.findViewById(R.id.gallery_item_title_panel_right_container));
        assertEquals(longStream, players.get(players.size() - 1).getDataSource());
        // The newest player reads the long stream and is started, not merely prepared.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
    }

    static GalleryItem pageItem(MainActivity activity) {
        // The buy panel container carries the shown page's GalleryItem as its tag.
        return (GalleryItem) activity.findViewById(R.id.gallery_item_title_panel_right_container).getTag();
    }

    static PurchaseDialogFragment openPurchaseDialog(MainActivity activity) {
        // Clicks the buy panel and runs what the click posted, so the dialog fragment is found if
        // one opened; the result is null when none did, as when offline.
        TestApp.click(activity, R.id.gallery_item_title_panel_right_container);
        return (PurchaseDialogFragment) dialogFragment(activity, PurchaseDialogFragment.TAG_FRAGMENT);
    }

    static DialogFragment dialogFragment(MainActivity activity, String tag) {
        // Null when no fragment has the tag.
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    static String text(View root, int id) {
        // The text view's text as a string, for comparing with expected labels.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
