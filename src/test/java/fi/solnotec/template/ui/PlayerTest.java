/*
 * Opens the player from the gallery page as a user would, then covers its controls and timing, VR
 * mode, the gaze-driven VR gallery and which stream ownership picks. setUp gives every item's
 * preview, short and long stream URIs a 185 s duration with a 3 s preparation delay. It also
 * records each MediaPlayer as it is created, so mPlayers.get(0) is the first player made. Time
 * moves only through TestApp.idle, in 16 ms steps for frames. Some checks read PlayerFragment
 * fields directly, and OrionFragment's private viewport list by reflection.
 */
package fi.solnotec.template.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import fi.solnotec.math.QuatF;
import fi.solnotec.orion360.OrionFragment;
import fi.solnotec.orion360.item.OrionCamera;
import fi.solnotec.orion360.source.OrionSource;
import fi.solnotec.template.TestApp;
import fi.solnotec.template.atmosphaeres.R;
import fi.solnotec.template.iap.BillingService;
import fi.solnotec.template.main.MainActivity;
import fi.solnotec.template.main.MyApplication;
import fi.solnotec.template.model.GalleryItem;
import fi.solnotec.template.model.MutableGalleryItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * The player, its VR mode and the gaze gallery in VR, reached from the gallery as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * 185000 ms is 3:05, the duration text the seek test expects.
     */
    private static final int DURATION_MS = 185000;
    /**
     * Until this much time has passed the player is still preparing and the spinner shows.
     */
    private static final int PREPARE_MS = 3000;

    private MainActivity mActivity;
    private final List<MediaPlayer> mPlayers = new ArrayList<>();

    @Before
    public void setUp() {
        for (GalleryItem item : MyApplication.getInstance().getGallery().getAll()) {
            for (Uri uri : new Uri[] {item.getGalleryItemStreamPreviewUri(),
                    item.getGalleryItemStreamShortUri(), item.getGalleryItemStreamLongUri()}) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MyApplication.getInstance(), uri),
                        new ShadowMediaPlayer.MediaInfo(DURATION_MS, PREPARE_MS));
            }
        }
        // Players are appended as they are created, so index 0 is the first player of the test.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
        mActivity = TestApp.startToGallery().get();
    }

    @After
    public void tearDown() {
        TestApp.reset();
    }

    @Test
    public void playerShowsControlsPlaysAndReturns() {
        PlayerFragment player = openPlayer(0);
        PlayerControls controls = player.mControlPanel;
        View spinner = mActivity.findViewById(R.id.player_hud_progressbar_normal_image);
        assertEquals(item(0).getGalleryItemTitle(), text(R.id.player_title_panel_title));
        // Before preparation ends the spinner shows and the controls are up.
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertTrue(controls.mControlPanelVisible);

        // Prepared and playing: the spinner goes; the controls hide after 2 s; a tap shows them.
        TestApp.idle(PREPARE_MS + 500);
        // The first player created belongs to the first opened item.
        MediaPlayer media = mPlayers.get(0);
        assertTrue(media.isPlaying());
        assertEquals(View.INVISIBLE, spinner.getVisibility());
        assertFalse(controls.mControlPanelVisible);
        taps(player, 1);
        assertTrue(controls.mControlPanelVisible);

        // A double tap pauses; the user seeks with the bar; the play button plays again.
        taps(player, 2);
        assertFalse(media.isPlaying());
        SeekBar seekBar = mActivity.findViewById(R.id.player_controls_seekbar);
        // The seek bar's maximum is the duration in milliseconds.
        assertEquals(DURATION_MS, seekBar.getMax());
        // The seek happens on stop of tracking: 65000 ms shows as "1:05", and 185000 - 65000 =
        // 120000 ms remaining shows as "-2:00".
        seekBar.setProgress(65000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStartTrackingTouch(seekBar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        TestApp.idle(100);
        assertEquals(65000, media.getCurrentPosition());
        assertEquals("1:05", text(R.id.player_controls_position_text));
        assertEquals("3:05", text(R.id.player_controls_duration_text));
        assertEquals("-2:00", text(R.id.player_controls_remaining_text));
        TestApp.click(mActivity, R.id.player_controls_play_button);
        TestApp.idle(100);
        assertTrue(media.isPlaying());

        TestApp.click(mActivity, R.id.player_controls_audio_button);
        // The audio button mutes by setting the player's volume to zero.
        assertEquals(0.0f, shadowOf(media).getLeftVolume(), 0.0f);

        TestApp.click(mActivity, R.id.player_title_panel_logo_button);
        Intent link = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(mActivity.getString(R.string.title_bar_logo_button_link), link.getDataString());

        // Closing returns to the gallery and leaves the HUD container with no children. Back from
        // a second player does the same.
        TestApp.click(mActivity, R.id.player_title_panel_close_button);
        assertGalleryShown();
        assertEquals(0, ((ViewGroup) mActivity.findViewById(R.id.hud_container)).getChildCount());
        openPlayer(1);
        mActivity.onBackPressed();
        TestApp.idle(100);
        assertGalleryShown();
    }

    @Test
    public void vrModeTogglesViewportsAndControls() throws Exception {
        PlayerFragment player = openPlayer(0);
        // Entering VR gives two viewports, barrel distortion and a 120 degree diagonal field of
        // view, and hides the controls.
        TestApp.click(mActivity, R.id.player_controls_vr_button);
        TestApp.idle(500);
        assertEquals(2, viewportCount(player));
        assertTrue(player.getPresentationConfig().isBarrelDistortionEnabled());
        assertEquals(120.0f, player.getCamera().getPerspectiveDFOVDeg(), 0.0f);
        assertFalse(player.mControlPanel.mControlPanelVisible);

        taps(player, 1);
        // In VR a tap shows the exit guide toast instead of the controls.
        assertEquals(mActivity.getString(R.string.player_vr_exit_guide), TestApp.latestToast());
        assertFalse(player.mControlPanel.mControlPanelVisible);

        // A one-second press leaves VR: one viewport, no distortion, 110 degrees, and the controls
        // shown again.
        press(player, 1000);
        TestApp.idle(500);
        assertEquals(1, viewportCount(player));
        assertFalse(player.getPresentationConfig().isBarrelDistortionEnabled());
        assertEquals(110.0f, player.getCamera().getPerspectiveDFOVDeg(), 0.0f);
        assertTrue(player.mControlPanel.mControlPanelVisible);
    }

    @Test
    public void gazeOpensVrGalleryAndPlaysAnItem() {
        // Animations advance only with the test's time, so each 16 ms is one frame of the player.
        ShadowChoreographer.setPaused(true);
        PlayerFragment player = openPlayer(0);
        OrionCamera camera = player.getCamera();
        // Where the menu button appears when the user looks down at yaw 0.
        QuatF menuButton = QuatF.fromEulerAnglesZXYDeg(-30, -60, 30);

        // Outside VR the menu area is not armed: looking down and at the button does nothing.
        camera.setRotation(QuatF.fromEulerAnglesZXYDeg(0, -85, 0));
        // Even after 100 frames at the button, the source is still the item's preview stream.
        frames(1);
        camera.setRotation(menuButton);
        frames(100);
        assertEquals(item(0).getGalleryItemStreamPreviewUri().toString(), source(player));

        // VR is entered while facing forward; looking down then arms the menu before the camera
        // turns to the button.
        camera.setRotation(QuatF.fromEulerAnglesZXYDeg(0, 0, 0));
        TestApp.click(mActivity, R.id.player_controls_vr_button);
        camera.setRotation(QuatF.fromEulerAnglesZXYDeg(0, -85, 0));
        frames(1);
        camera.setRotation(menuButton);
        // After 74 frames at the button the item is still selected. The 75th frame clears the
        // selection, so the dwell is about 75 × 16 = 1200 ms.
        frames(74);
        assertEquals(1, MyApplication.getInstance().getGallery().getSelected().size());
        frames(1);
        // The VR gallery: its background, no selection, the camera turned back to yaw 0.
        assertTrue(MyApplication.getInstance().getGallery().getSelected().isEmpty());
        // One frame later the source has become the VR gallery background and the yaw has been
        // turned back to 0.
        frames(1);
        assertEquals("asset://vr_gallery_bg.jpg", source(player));
        assertEquals(0.0, camera.getDirection().getYaw(), 1e-4);

        // Icons are centred on yaw 0, a full turn divided by the items per row apart.
        int perRow = mActivity.getResources().getInteger(R.integer.video_carousel_items_per_row);
        int count = MyApplication.getInstance().getGallery().getAll().size();
        // Item 1's icon centre is (1 - (count - 1) / 2) full turns / perRow; with 3 items this is
        // 0, and with 4 items it is -π / perRow.
        double yaw = (1 - (count - 1) / 2.0) * 2 * Math.PI / perRow;
        camera.setRotation(QuatF.fromEulerAnglesZXY(0, 0, (float) yaw));
        // After 119 frames the title already names item 1 but nothing is selected. The 120th
        // selects it, and the next frame switches the source to its content URI.
        frames(119);
        assertEquals(item(1).getGalleryItemTitle(), text(R.id.player_title_panel_title));
        assertTrue(MyApplication.getInstance().getGallery().getSelected().isEmpty());
        frames(1);
        assertEquals(item(1), MyApplication.getInstance().getGallery().getSelected().get(0));
        frames(1);
        assertEquals(item(1).getGalleryItemContentUri().toString(), source(player));
    }

    @Test
    public void ownershipPicksTheStream() {
        GalleryItem item = item(0);
        // Not owned, the player opens the preview stream; once owned it opens the long stream.
        // Without a long URI it falls back to the short one.
        assertEquals(item.getGalleryItemStreamPreviewUri().toString(), source(openPlayer(0)));
        mActivity.onBackPressed();

        String sku = item.getGalleryItemIapItems().get(0).getIapItemSku();
        BillingService.setPurchased(sku);
        MyApplication.getInstance().launchPurchaseFlow(mActivity, sku);
        assertEquals(item.getGalleryItemStreamLongUri().toString(), source(openPlayer(0)));
        mActivity.onBackPressed();

        ((MutableGalleryItem) item).setGalleryItemStreamLongUri(null);
        assertEquals(item.getGalleryItemStreamShortUri().toString(), source(openPlayer(0)));
    }

    // Helpers

    private GalleryItem item(int index) {
        // Index into the gallery's items in their gallery order.
        return MyApplication.getInstance().getGallery().getAll().get(index);
    }

    /** Taps the gallery page of the item and lets the player's first frame run. */
    private PlayerFragment openPlayer(int index) {
        GalleryPagerFragment gallery = (GalleryPagerFragment) mActivity.getFragmentManager()
                .findFragmentByTag(GalleryPagerFragment.TAG_FRAGMENT);
        // The 16 ms idle is one frame, enough for the player fragment to be added.
        gallery.mPagerAdapter.getPage(index).performClick();
        TestApp.idle(16);
        return (PlayerFragment) mActivity.getFragmentManager().findFragmentByTag(PlayerFragment.TAG_FRAGMENT);
    }

    private void assertGalleryShown() {
        assertNotNull(mActivity.getFragmentManager().findFragmentByTag(GalleryPagerFragment.TAG_FRAGMENT));
        assertNull(mActivity.getFragmentManager().findFragmentByTag(PlayerFragment.TAG_FRAGMENT));
    }

    /** Runs the given number of the player's frames (one each 16 ms). */
    private static void frames(int count) {
        for (int i = 0; i < count; i++) {
            TestApp.idle(16);
        }
    }

    private static MotionEvent event(int action, long downTime, long eventTime) {
        // All touches land at (100, 100) with no meta state.
        return MotionEvent.obtain(downTime, eventTime, action, 100, 100, 0);
    }

    /** One tap, or a double tap, on the player's view; then the time for the gesture to settle. */
    private static void taps(OrionFragment player, int count) {
        long t = SystemClock.uptimeMillis();
        // Taps start 150 ms apart and last 50 ms each, so two of them count as a double tap. The
        // final idle lets the double-tap wait expire.
        for (int i = 0; i < count; i++, t += 150) {
            player.getView().dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, t, t));
            player.getView().dispatchTouchEvent(event(MotionEvent.ACTION_UP, t, t + 50));
        }
        TestApp.idle(1000);
    }

    private static void press(OrionFragment player, long ms) {
        long t = SystemClock.uptimeMillis();
        player.getView().dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, t, t));
        // The idle holds the finger down for the given time, and the UP keeps the original down
        // time.
        TestApp.idle(ms);
        player.getView().dispatchTouchEvent(event(MotionEvent.ACTION_UP, t, SystemClock.uptimeMillis()));
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    /** The URI of the player's one source. */
    private static String source(OrionFragment player) {
        // Fails unless the player has exactly one source.
        assertEquals(1, player.getSources().size());
        OrionSource source = player.getSources().iterator().next();
        return source.getURI();
    }

    private static int viewportCount(OrionFragment player) throws Exception {
        // mViewports is private to OrionFragment, so it is read by reflection.
        java.lang.reflect.Field field = OrionFragment.class.getDeclaredField("mViewports");
        field.setAccessible(true);
        return ((List<?>) field.get(player)).size();
    }
}
