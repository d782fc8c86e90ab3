/*
 * Plays out the gallery screen through MainActivity: the pager's pages and arrows, playback
 * started by tapping a page, and the title bar's links, network state and download indicator. It
 * also covers the share bar, online and offline. Before each test, setUp makes the shadow media
 * player record every data source it is asked to open, then starts the app at the gallery and
 * finds the pager fragment by its tag. Tests read the pager fragment's fields directly and let
 * TestApp idle so that posted work and animations can run. The helper own makes an item owned
 * through the app's own purchase flow.
 */
package fi.solnotec.template.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.DownloadManager;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import fi.solnotec.template.TestApp;
import fi.solnotec.template.atmosphaeres.R;
import fi.solnotec.template.main.MainActivity;
import fi.solnotec.template.main.MyApplication;
import fi.solnotec.template.model.GalleryItem;
import fi.solnotec.template.model.MutableGalleryItem;
import fi.solnotec.template.model.MutableGalleryItemBase;
import fi.solnotec.template.iap.BillingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The gallery set as a user meets it: the pager, playing from it, the title bar and the share
 * bar, all through MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryScreenTest {

    private MainActivity mActivity;
    private GalleryPagerFragment mPager;
    /** Data sources the media player was asked to open. */
    private final List<DataSource> mOpened = new ArrayList<>();

    @Before
    public void setUp() {
        // Called for each data source the shadow player opens: it records the source and reports a
        // 10000 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            mOpened.add(source);
            return new ShadowMediaPlayer.MediaInfo(10000, 0);
        });
        mActivity = TestApp.startToGallery().get();
        mPager = (GalleryPagerFragment) mActivity.getFragmentManager().findFragmentByTag(GalleryPagerFragment.TAG_FRAGMENT);
    }

    @After
    public void tearDown() {
        TestApp.reset();
    }

    @Test
    public void pagerShowsItemsAndArrowsPageAndSelect() {
        List<GalleryItem> items = MyApplication.getInstance().getGallery().getAll();
        // One page per gallery item, in gallery order.
        assertEquals(items.size(), mPager.mPagerAdapter.getCount());
        GalleryItem item = items.get(0);
        View page = mPager.mPagerAdapter.getPage(0);
        assertEquals(item.getGalleryItemTitle(), text(page, R.id.gallery_item_title_text));
        // The first item is expected to show the default cover and the video content-type icon.
        assertEquals(R.drawable.default_cover, drawableId(page, R.id.gallery_item_thumbnail_image));
        assertEquals(R.drawable.gallery_item_content_type_video, drawableId(page, R.id.gallery_item_content_type));
        // Resolution is shown as "WIDTHxHEIGHT".
        assertEquals(item.getGalleryItemResolutionPixels().getWidth() + "x" + item.getGalleryItemResolutionPixels().getHeight(),
                text(page, R.id.gallery_item_content_resolution));
        // Length is shown as minutes and zero-padded seconds; for example 185000 ms gives s = 185
        // and "3:05".
        int s = item.getGalleryItemLengthMs() / 1000;
        assertEquals(String.format("%d:%02d", s / 60, s % 60), text(page, R.id.gallery_item_content_length));
        // An item not yet owned shows the buy label, with its right panel visible.
        assertEquals(mActivity.getString(R.string.gallery_item_right_panel_text_buy), text(page, R.id.gallery_item_buy_label));
        assertEquals(View.VISIBLE, page.findViewById(R.id.gallery_item_title_panel_right_container).getVisibility());

        View left = mActivity.findViewById(R.id.gallery_pager_left_arrow);
        View right = mActivity.findViewById(R.id.gallery_pager_right_arrow);
        // On the first page there is nothing to the left, so only the right arrow shows.
        assertEquals(View.INVISIBLE, left.getVisibility());
        assertEquals(View.VISIBLE, right.getVisibility());

        int last = items.size() - 1;
        // last clicks move the pager from page 0 to page last, and each page change selects that
        // page's item.
        for (int i = 0; i < last; i++) {
            TestApp.click(mActivity, R.id.gallery_pager_right_arrow);
        }
        assertEquals(last, mPager.mPager.getCurrentItem());
        assertSame(items.get(last), MyApplication.getInstance().getGallery().getSelected().get(0));
        assertEquals(View.VISIBLE, left.getVisibility());
        // On the last page the right arrow plays its out animation, and a further right click
        // leaves the page unchanged.
        assertSame(mPager.mAnimRightButtonOut, right.getAnimation());
        TestApp.click(mActivity, R.id.gallery_pager_right_arrow);
        assertEquals(last, mPager.mPager.getCurrentItem());

        TestApp.click(mActivity, R.id.gallery_pager_left_arrow);
        assertEquals(last - 1, mPager.mPager.getCurrentItem());
        assertSame(items.get(last - 1), MyApplication.getInstance().getGallery().getSelected().get(0));
        // Stepping back from the last page brings the right arrow in again.
        assertSame(mPager.mAnimRightButtonIn, right.getAnimation());
    }

    @Test
    public void pageFollowsOwnershipAndFallsBackToDefaultTitle() {
        GalleryItem item = MyApplication.getInstance().getGallery().get(0);
        own(item);
        View page = mPager.mPagerAdapter.getPage(0);
        // Owning item 0 turns its page's label to "owned" and hides the buy icon and description.
        // Page 1 still shows "buy", so ownership is shown per item.
        assertEquals(mActivity.getString(R.string.gallery_item_right_panel_text_owned), text(page, R.id.gallery_item_buy_label));
        assertEquals(View.INVISIBLE, page.findViewById(R.id.gallery_item_buy_icon).getVisibility());
        assertEquals(View.INVISIBLE, page.findViewById(R.id.gallery_item_buy_description).getVisibility());
        assertEquals(mActivity.getString(R.string.gallery_item_right_panel_text_buy),
                text(mPager.mPagerAdapter.getPage(1), R.id.gallery_item_buy_label));

        ((MutableGalleryItem) item).setGalleryItemTitle(null);
        // The page was fetched before the title was cleared, so it updates in place and falls back
        // to the default title when the title is null.
        assertEquals(mActivity.getString(R.string.gallery_title_default_string), text(page, R.id.gallery_item_title_text));
    }

    @Test
    public void tapOnPageStreamsOnline() throws Exception {
        GalleryItem item = MyApplication.getInstance().getGallery().get(1);
        // Tapping page 1 replaces the pager with the player and selects the item. With item 1 not
        // owned and the app online, the player opens its preview stream.
        tapPage(1);
        assertTrue(isShown(PlayerFragment.TAG_FRAGMENT));
        assertFalse(isShown(GalleryPagerFragment.TAG_FRAGMENT));
        assertSame(item, MyApplication.getInstance().getGallery().getSelected().get(0));
        assertTrue(mOpened.contains(source(item.getGalleryItemStreamPreviewUri())));

        // Back in the gallery only its new pager observes the item; the closed one let go of it.
        mActivity.onBackPressed();
        assertTrue(isShown(GalleryPagerFragment.TAG_FRAGMENT));
        // After the round trip, exactly one change listener must remain on the item.
        assertEquals(1, changeListenerCount(item));
    }

    @Test
    public void tapOnPagePrefersDownloadedCopyAndOfflineWithoutCopyToasts() throws Exception {
        GalleryItem item = MyApplication.getInstance().getGallery().get(0);
        own(item);
        // The item is owned and the app offline but no downloaded copy exists yet, so the tap only
        // toasts and no player opens.
        TestApp.goOffline();

        tapPage(0);
        assertEquals(mActivity.getString(R.string.offline_mode_no_content_msg), TestApp.latestToast());
        assertFalse(isShown(PlayerFragment.TAG_FRAGMENT));

        // An empty file at the item's download destination is enough to count as a downloaded
        // copy.
        File copy = new File(MyApplication.getInstance().getDownloadDestinationPath(item));
        copy.getParentFile().mkdirs();
        assertTrue(copy.createNewFile());
        tapPage(0);
        assertTrue(isShown(PlayerFragment.TAG_FRAGMENT));
        // With the copy present, playback opens the local file's path and not the long stream.
        assertTrue(mOpened.contains(source(Uri.parse(copy.getAbsolutePath()))));
        assertFalse(mOpened.contains(source(item.getGalleryItemStreamLongUri())));
    }

    @Test
    public void titleBarOpensLinksAndFollowsNetworkAndDownloads() {
        // The logo and the title image each start an ACTION_VIEW for their link string.
        TestApp.click(mActivity, R.id.title_bar_logo_button);
        assertView(mActivity.getString(R.string.title_bar_logo_button_link));
        TestApp.click(mActivity, R.id.title_bar_title_image);
        assertView(mActivity.getString(R.string.title_bar_title_text_link));

        ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The online network info is kept so it can be restored after going offline. Each idle
        // lets the network indicator follow the change.
        NetworkInfo online = cm.getActiveNetworkInfo();
        View state = mActivity.findViewById(R.id.title_bar_network_state);
        assertEquals(View.GONE, state.getVisibility());
        TestApp.goOffline();
        TestApp.idle(2000);
        assertEquals(View.VISIBLE, state.getVisibility());
        shadowOf(cm).setActiveNetworkInfo(online);
        TestApp.idle(2000);
        assertEquals(View.GONE, state.getVisibility());

        // A download of an owned item, started from the purchase-complete dialog.
        View indicator = mActivity.findViewById(R.id.title_item_dl_icon_layout);
        assertEquals(View.INVISIBLE, indicator.getVisibility());
        // Owning the item runs the purchase flow, which leaves the purchase-complete dialog
        // showing. Its download button starts a download, and the indicator shows while it runs.
        own(MyApplication.getInstance().getGallery().get(0));
        DialogFragment complete = (DialogFragment) mActivity.getFragmentManager().findFragmentByTag(PurchaseCompleteDialogFragment.TAG_FRAGMENT);
        complete.getDialog().findViewById(R.id.purchase_complete_dl_btn).performClick();
        TestApp.idle(2000);
        assertEquals(View.VISIBLE, indicator.getVisibility());

        DownloadManager dm = (DownloadManager) mActivity.getSystemService(Context.DOWNLOAD_SERVICE);
        // Marking request 0 successful and broadcasting DOWNLOAD_COMPLETE with id 0 ends the
        // download, and the indicator hides again.
        shadowOf(shadowOf(dm).getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        mActivity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        TestApp.idle(2000);
        assertEquals(View.INVISIBLE, indicator.getVisibility());
    }

    @Test
    public void offlineLinksAndSharingOnlyToast() {
        TestApp.goOffline();
        int[] buttons = {R.id.title_bar_logo_button, R.id.title_bar_title_image,
                R.id.button_share_twitter, R.id.button_share_fb, R.id.button_share};
        // Offline, each of the five buttons shows exactly one toast with the offline message. The
        // toast count therefore rises by one per click.
        for (int i = 0; i < buttons.length; i++) {
            TestApp.click(mActivity, buttons[i]);
            assertEquals(i + 1, ShadowToast.shownToastCount());
            assertEquals(mActivity.getString(R.string.offline_mode_msg), TestApp.latestToast());
        }
        // None of them starts an activity or opens a dialog.
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void shareBarOpensWebLinksAndSharesImageToChosenApp() {
        // Twitter and Facebook open their web links, taken from the *_no_app strings. Instagram
        // starts nothing.
        TestApp.click(mActivity, R.id.button_share_twitter);
        assertView(mActivity.getString(R.string.twitter_sharelink_no_app));
        TestApp.click(mActivity, R.id.button_share_fb);
        assertView(mActivity.getString(R.string.fb_sharelink_no_app));
        TestApp.click(mActivity, R.id.button_share_instagram);
        assertNull(shadowOf(mActivity).getNextStartedActivity());

        // One app is registered as handling ACTION_SEND of image/jpeg, so the share dialog's grid
        // lists exactly that one target.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example.photos";
        app.activityInfo.name = "com.example.photos.ShareActivity";
        app.activityInfo.applicationInfo = new ApplicationInfo();
        app.activityInfo.applicationInfo.packageName = app.activityInfo.packageName;
        app.nonLocalizedLabel = "Photos";
        shadowOf(mActivity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("image/jpeg"), app);

        TestApp.click(mActivity, R.id.button_share);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        GridView grid = dialog.findViewById(R.id.share_target_grid);
        assertEquals(1, grid.getAdapter().getCount());
        // Picking the target closes the dialog and sends an explicit ACTION_SEND to that app's
        // component.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        assertFalse(dialog.isShowing());

        Intent sent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(new ComponentName(app.activityInfo.packageName, app.activityInfo.name), sent.getComponent());
        assertEquals(mActivity.getString(R.string.share_post_subject), sent.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = sent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        // The text starts with the plain form of share_post_text and holds the store link built
        // from the package name.
        assertTrue(text.startsWith(Html.fromHtml(mActivity.getString(R.string.share_post_text)).toString()));
        assertTrue(text.contains("https://play.google.com/store/apps/details?id=" + mActivity.getPackageName()));
        // The shared image is written to the public Pictures directory as "<package>_share.jpg"
        // and must not be empty.
        File image = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                mActivity.getPackageName() + "_share.jpg");
        assertEquals(Uri.fromFile(image), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(image.length() > 0);

        // The dialog's own close button also dismisses it.
        TestApp.click(mActivity, R.id.button_share);
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.share_close_button).performClick();
        assertFalse(dialog.isShowing());
    }

    /** Marks the item's SKU paid in the store and runs the app's purchase flow for it. */
    private void own(GalleryItem item) {
        // The item's first in-app item supplies the SKU. The idle lets the purchase flow's posted
        // callbacks run.
        String sku = item.getGalleryItemIapItems().get(0).getIapItemSku();
        BillingService.setPurchased(sku);
        MyApplication.getInstance().launchPurchaseFlow(mActivity, sku);
        TestApp.idle(100);
    }

    private void tapPage(int index) {
        mPager.mPagerAdapter.getPage(index).performClick();
        // The idle gives the fragment change started by the tap time to complete.
        TestApp.idle(200);
    }

    private boolean isShown(String tag) {
        Fragment fragment = mActivity.getFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.isAdded();
    }

    /** How many listeners observe the item's changes. */
    private static int changeListenerCount(GalleryItem item) throws Exception {
        // Reads the private listener list by reflection; this assumes the item is a
        // MutableGalleryItemBase.
        Field listeners = MutableGalleryItemBase.class.getDeclaredField("mGalleryItemChangeListeners");
        listeners.setAccessible(true);
        return ((List<?>) listeners.get(item)).size();
    }

    private void assertView(String url) {
        // Each call takes the next started activity off the queue, so consecutive checks see
        // consecutive intents.
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(url), intent.getData());
    }

    private static DataSource source(Uri uri) {
        // Built the same way as the sources the media player records, so contains() can match them
        // with equals.
        return DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int drawableId(View root, int id) {
        // The shadow reports the resource id the drawable was loaded from.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
