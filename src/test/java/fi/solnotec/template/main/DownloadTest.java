/*
 * Drives downloads of an owned item through the gallery. buy marks the page's SKU paid in
 * BillingService, buys it and leaves the purchase-complete dialog by a chosen button. complete
 * then plays the DownloadManager's part: it sets a request's status, writes a one-byte file at the
 * app's destination path and sends ACTION_DOWNLOAD_COMPLETE. The shadow DownloadManager numbers
 * requests from 0 in the order they are made, so the second test's three downloads are ids 0, 1
 * and 2. Most steps run two seconds of looper time so that dialogs, toasts and the title bar icon
 * have updated before the asserts.
 */
package fi.solnotec.template.main;

import static fi.solnotec.template.main.PurchaseTest.dialogFragment;
import static fi.solnotec.template.main.PurchaseTest.openPurchaseDialog;
import static fi.solnotec.template.main.PurchaseTest.pageItem;
import static fi.solnotec.template.main.PurchaseTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import fi.solnotec.template.TestApp;
import fi.solnotec.template.atmosphaeres.R;
import fi.solnotec.template.iap.BillingService;
import fi.solnotec.template.model.GalleryItem;
import fi.solnotec.template.ui.PlayerFragment;
import fi.solnotec.template.ui.PurchaseCompleteDialogFragment;
import fi.solnotec.template.ui.PurchaseDialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads of owned items, started from the purchase dialog, and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    @After
    public void tearDown() {
        TestApp.reset();
    }

    @Test
    public void ownedItemDownloadsThenPlaysOffline() throws IOException {
        MainActivity activity = TestApp.startToGallery().get();
        // Closing the complete dialog starts no download, so the purchase dialog still offers one.
        GalleryItem item = buy(activity, R.id.purchase_complete_close);
        View dialog = openPurchaseDialog(activity).getView();
        assertEquals(activity.getString(R.string.purchase_dialog_download_btn_state_download), text(dialog, R.id.purchase_item_dl_text));

        // Starting the download also dismisses the purchase dialog.
        dialog.findViewById(R.id.purchase_item_dl_container).performClick();
        TestApp.idle(2000);
        assertNull(dialogFragment(activity, PurchaseDialogFragment.TAG_FRAGMENT));
        assertEquals(item.getGalleryItemStreamLongUri(), shadowOf(shadowOf(downloads()).getRequest(0)).getUri());
        // The title bar's download icon shows while a download runs and is hidden again once it
        // completes.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.title_item_dl_icon_layout).getVisibility());
        dialog = openPurchaseDialog(activity).getView();
        assertEquals(activity.getString(R.string.purchase_dialog_download_btn_state_downloading), text(dialog, R.id.purchase_item_dl_text));
        dialog.findViewById(R.id.purchase_close).performClick();

        String path = MyApplication.getInstance().getDownloadDestinationPath(item);
        complete(0, DownloadManager.STATUS_SUCCESSFUL, path);
        assertEquals(activity.getString(R.string.download_successful), TestApp.latestToast());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.title_item_dl_icon_layout).getVisibility());

        // Offline, the only media the player can open is the local copy, which is given fake media
        // info here.
        TestApp.goOffline();
        DataSource copy = DataSource.toDataSource(activity, Uri.parse(path));
        ShadowMediaPlayer.addMediaInfo(copy, new ShadowMediaPlayer.MediaInfo(60000, 0));
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        View page = activity.findViewById(R.id.gallery_item_title_panel_right_container);
        // Walks up from the buy panel container, which carries the item as its tag too, to the
        // first ancestor that has that tag; the id check skips the container itself, and the view
        // reached is the page whose click opens the player.
        while (page.getTag() != item || page.getId() == R.id.gallery_item_title_panel_right_container) {
            page = (View) page.getParent();
        }
        page.performClick();
        TestApp.idle(500);
        assertNotNull(activity.getFragmentManager().findFragmentByTag(PlayerFragment.TAG_FRAGMENT));
        // The newest player reads the downloaded file, not the stream URI.
        assertEquals(copy, players.get(players.size() - 1).getDataSource());
    }

    @Test
    public void failureToastCancelAndRemoveDeleteTheCopy() throws IOException {
        MainActivity activity = TestApp.startToGallery().get();
        // The complete dialog's download button starts the download at once and closes that
        // dialog, so this is request 0.
        GalleryItem item = buy(activity, R.id.purchase_complete_dl_btn);
        String path = MyApplication.getInstance().getDownloadDestinationPath(item);
        assertNull(dialogFragment(activity, PurchaseCompleteDialogFragment.TAG_FRAGMENT));
        assertEquals(item.getGalleryItemStreamLongUri(), shadowOf(shadowOf(downloads()).getRequest(0)).getUri());
        // No path is given, so no file is written for a failed download.
        complete(0, DownloadManager.STATUS_FAILED, null);
        assertEquals(activity.getString(R.string.download_failed), TestApp.latestToast());
        assertFalse(MyApplication.getInstance().isDownloading(item));

        // Cancel while downloading: confirmed, it stops the download and deletes the partial file.
        startFromRow(activity);
        // Stands for a partly downloaded file, so the test can see the cancel delete it.
        write(path);
        View dialog = openPurchaseDialog(activity).getView();
        dialog.findViewById(R.id.purchase_item_dl_container).performClick();
        confirm();
        // Request 1 no longer exists in the shadow after the cancel.
        assertNull(shadowOf(downloads()).getRequest(1));
        assertFalse(new File(path).exists());
        // The same dialog view is read again, now back at Download.
        assertEquals(activity.getString(R.string.purchase_dialog_download_btn_state_download), text(dialog, R.id.purchase_item_dl_text));
        dialog.findViewById(R.id.purchase_close).performClick();

        // Remove a finished copy: confirmed, it deletes the file.
        startFromRow(activity);
        // The third download made is request 2.
        complete(2, DownloadManager.STATUS_SUCCESSFUL, path);
        dialog = openPurchaseDialog(activity).getView();
        assertEquals(activity.getString(R.string.purchase_dialog_download_btn_state_remove), text(dialog, R.id.purchase_item_dl_text));
        dialog.findViewById(R.id.purchase_item_dl_container).performClick();
        confirm();
        assertFalse(new File(path).exists());
        assertFalse(MyApplication.getInstance().hasDownloadedContentAvailable(item));
    }

    /** Marks the page's SKU paid, buys it and presses the given button of the purchase-complete dialog. */
    private static GalleryItem buy(MainActivity activity, int completeButton) {
        GalleryItem item = pageItem(activity);
        BillingService.setPurchased(item.getGalleryItemIapItems().get(0).getIapItemSku());
        openPurchaseDialog(activity).getView().findViewById(R.id.purchase_item_dl_container).performClick();
        TestApp.idle(100);
        dialogFragment(activity, PurchaseCompleteDialogFragment.TAG_FRAGMENT).getView().findViewById(completeButton).performClick();
        TestApp.idle(2000);
        return item;
    }

    /**
     * Clicking the row of an owned item starts a new download.
     */
    private static void startFromRow(MainActivity activity) {
        openPurchaseDialog(activity).getView().findViewById(R.id.purchase_item_dl_container).performClick();
        TestApp.idle(2000);
    }

    private static void confirm() {
        // Presses the positive button of the newest alert, the confirmation that cancel and remove
        // ask for.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle(2000);
    }

    private static DownloadManager downloads() {
        return (DownloadManager) MyApplication.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /** Ends download id as the DownloadManager does: status, the file when given, the broadcast. */
    private static void complete(long id, int status, String path) throws IOException {
        // The status and the file are in place before the broadcast goes out.
        shadowOf(shadowOf(downloads()).getRequest(id)).setStatus(status);
        if (path != null) {
            write(path);
        }
        MyApplication.getInstance().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        TestApp.idle(2000);
    }

    private static void write(String path) throws IOException {
        // One byte is enough; the tests only check that the file exists.
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(1);
        }
    }
}
