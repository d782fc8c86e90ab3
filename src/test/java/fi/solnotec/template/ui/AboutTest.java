/*
 * Drives MainActivity through TestApp on a landscape phone configuration to the About screen. It
 * checks the texts and version line there, the automatic scroll and its pause on touch, and that
 * both the close button and back return to the gallery. A fragment counts as shown only when the
 * manager finds it by tag and it is added. TestApp is reset after each test.
 */
package fi.solnotec.template.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import fi.solnotec.template.TestApp;
import fi.solnotec.template.atmosphaeres.R;
import fi.solnotec.template.main.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * About: opened from the title bar's info button, it shows the third-party text, the
 * copyright and the version line, scrolls by itself, pauses on touch, and its close button and
 * back return to the gallery.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land") // a landscape phone, on which the text is taller than the screen
public class AboutTest {

    /**
     * Runs after every test, so the next one starts from TestApp's reset state.
     */
    @After
    public void tearDown() {
        TestApp.reset();
    }

    @Test
    public void aboutShowsInfoScrollsAndReturnsToGallery() throws Exception {
        MainActivity activity = TestApp.startToGallery().get();
        TestApp.click(activity, R.id.title_bar_info_button);
        assertTrue(isShown(activity, AboutFragment.TAG_FRAGMENT));
        assertFalse(isShown(activity, GalleryPagerFragment.TAG_FRAGMENT));

        PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        // The test build is expected to report version name "1.0".
        assertEquals("1.0", info.versionName);
        // The version line fills the about_version pattern with the debug label, the version name
        // and the version code, in that order.
        assertEquals(String.format(activity.getString(R.string.about_version), activity.getString(R.string.about_debug),
                info.versionName, info.versionCode), text(activity, R.id.about_version_text));
        // Html.fromHtml followed by toString drops the markup, so the comparison is with the plain
        // text the view shows.
        assertEquals(Html.fromHtml(activity.getString(R.string.about_3rdparty)).toString(), text(activity, R.id.about_thirdparty_text));
        assertEquals(Html.fromHtml(activity.getString(R.string.about_copyright)).toString(), text(activity, R.id.about_copyright_text));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.about_logo_image).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.about_background_image).getVisibility());

        ScrollView scroller = activity.findViewById(R.id.about_scroller);
        // About 1.5 s after opening, the scroller must have moved without any input.
        TestApp.idle(1500);
        int scrolled = scroller.getScrollY();
        assertTrue(scrolled > 0);
        long now = SystemClock.uptimeMillis();
        // A DOWN with no UP pauses the scroll: 800 ms later the position is the same. Another
        // second later it moves again, still with no UP sent.
        scroller.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        TestApp.idle(800);
        assertEquals(scrolled, scroller.getScrollY());
        TestApp.idle(1000);
        assertTrue(scroller.getScrollY() > scrolled);

        TestApp.click(activity, R.id.about_close_button);
        assertTrue(isShown(activity, GalleryPagerFragment.TAG_FRAGMENT));
        assertFalse(isShown(activity, AboutFragment.TAG_FRAGMENT));

        TestApp.click(activity, R.id.title_bar_info_button);
        // Back is sent as a key down and up pair. The idle gives the return transition time to
        // finish before the fragments are checked.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        TestApp.idle(1000);
        assertTrue(isShown(activity, GalleryPagerFragment.TAG_FRAGMENT));
        assertFalse(isShown(activity, AboutFragment.TAG_FRAGMENT));
    }

    private static boolean isShown(MainActivity activity, String tag) {
        Fragment fragment = activity.getFragmentManager().findFragmentByTag(tag);
        // A fragment found by tag but no longer added does not count as shown.
        return fragment != null && fragment.isAdded();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
