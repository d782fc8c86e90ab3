/*
 * Checks MainActivity's start, back key and fragment sets by reading which tagged fragments are
 * added. A fragment counts as shown only when the FragmentManager finds its tag and it is added,
 * so a set that was switched away from reads as not shown. Time is moved with the main looper; the
 * splash is timed from just before the activity is built, because building it already uses host
 * time. The back key goes through dispatchKeyEvent as a down-up pair, as a hardware press would.
 */
package fi.solnotec.template.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import fi.solnotec.app.ui.SplashFragmentTimer;
import fi.solnotec.template.TestApp;
import fi.solnotec.template.atmosphaeres.R;
import fi.solnotec.template.model.GalleryItem;
import fi.solnotec.template.ui.AboutFragment;
import fi.solnotec.template.ui.GalleryPagerFragment;
import fi.solnotec.template.ui.PlayerFragment;
import fi.solnotec.template.ui.ShareBarFragment;
import fi.solnotec.template.ui.TitleBarFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Start, back key and the switching of fragment sets through MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void tearDown() {
        TestApp.reset();
    }

    @Test
    public void startShowsSplashUntilItsTimeThenGallerySet() {
        // Taken before the activity is built, because the splash's time counts from there.
        long start = SystemClock.uptimeMillis();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertSame(MyApplication.getInstance(), activity.getApplication());
        int splashMs = activity.getResources().getInteger(R.integer.splash_min_display_time_ms);

        // The splash's time runs from its start; starting the activity itself takes host time.
        TestApp.idle(start + splashMs - 1 - SystemClock.uptimeMillis());
        assertTrue(shown(activity, SplashFragmentTimer.TAG_FRAGMENT));
        assertFalse(shown(activity, GalleryPagerFragment.TAG_FRAGMENT));

        TestApp.idle(1);
        assertTrue(shown(activity, GalleryPagerFragment.TAG_FRAGMENT));
        assertTrue(shown(activity, TitleBarFragment.TAG_FRAGMENT));
        assertTrue(shown(activity, ShareBarFragment.TAG_FRAGMENT));
        // The pager view is on screen, not only its fragment added.
        assertTrue(activity.findViewById(R.id.gallery_pager).isShown());
        assertFalse(shown(activity, SplashFragmentTimer.TAG_FRAGMENT));
    }

    @Test
    public void backDoesNothingOnSplashAndTwiceSoonExitsGallery() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // On the splash, back neither finishes the activity nor shows a toast.
        pressBack(activity);
        assertFalse(activity.isFinishing());
        assertNull(TestApp.latestToast());
        assertTrue(shown(activity, SplashFragmentTimer.TAG_FRAGMENT));

        TestApp.idle(activity.getResources().getInteger(R.integer.splash_min_display_time_ms));
        String notification = activity.getString(R.string.double_back_exit_notification);
        // The first press in the gallery only shows the exit notification.
        pressBack(activity);
        assertEquals(notification, TestApp.latestToast());
        assertFalse(activity.isFinishing());

        // A press after the double-press window only notifies again; one soon after it finishes.
        TestApp.idle(5000);
        pressBack(activity);
        // After 5000 ms the press is no longer the second of a pair, so it shows a second toast
        // and does not exit.
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());

        TestApp.idle(500);
        // Pressed 500 ms after the previous one, this counts as the second press and finishes the
        // activity.
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void switchingSetsRemovesTheOldSetsFragments() {
        MainActivity activity = TestApp.startToGallery().get();
        // The info button swaps the gallery set for the about set; the gallery pager and title bar
        // are removed.
        TestApp.click(activity, R.id.title_bar_info_button);
        assertTrue(shown(activity, AboutFragment.TAG_FRAGMENT));
        assertFalse(shown(activity, GalleryPagerFragment.TAG_FRAGMENT));
        assertFalse(shown(activity, TitleBarFragment.TAG_FRAGMENT));

        pressBack(activity);
        TestApp.idle(1000);
        assertFalse(shown(activity, AboutFragment.TAG_FRAGMENT));
        assertTrue(shown(activity, GalleryPagerFragment.TAG_FRAGMENT));
        assertTrue(shown(activity, ShareBarFragment.TAG_FRAGMENT));

        // A tap on the shown page plays its preview stream in the player set, which keeps the screen on.
        View page = ((ViewPager) activity.findViewById(R.id.gallery_pager)).getChildAt(0);
        GalleryItem item = (GalleryItem) page.getTag();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, item.getGalleryItemStreamPreviewUri()),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
        page.performClick();
        TestApp.idle(100);
        assertTrue(shown(activity, PlayerFragment.TAG_FRAGMENT));
        assertFalse(shown(activity, GalleryPagerFragment.TAG_FRAGMENT));
        assertTrue(keepsScreenOn(activity));

        pressBack(activity);
        TestApp.idle(100);
        assertFalse(shown(activity, PlayerFragment.TAG_FRAGMENT));
        assertTrue(shown(activity, TitleBarFragment.TAG_FRAGMENT));
        // Leaving the player set clears the keep-screen-on flag again.
        assertFalse(keepsScreenOn(activity));
    }

    private static void pressBack(MainActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static boolean shown(MainActivity activity, String tag) {
        Fragment fragment = activity.getFragmentManager().findFragmentByTag(tag);
        // A fragment that was removed either has no tag match or is no longer added.
        return fragment != null && fragment.isAdded();
    }

    private static boolean keepsScreenOn(MainActivity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }
}
