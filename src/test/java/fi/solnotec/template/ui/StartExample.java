/*
 * Starts MainActivity under Robolectric through its full setup and notes whether the splash
 * fragment is present. It then advances the main looper by the configured splash time so the
 * gallery fragment can take over. Last, it prints each gallery page's visible texts and whether
 * the title-bar and share controls are shown, as a readable snapshot rather than assertions.
 */
package fi.solnotec.template.ui;

import android.view.View;
import android.widget.TextView;

import fi.solnotec.app.ui.SplashFragmentTimer;
import fi.solnotec.template.atmosphaeres.R;
import fi.solnotec.template.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Start example: opens the app under Robolectric the way a user does (the application, then
 * MainActivity), lets the splash time pass and prints what the screen then shows.
 * Run with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        int splashMs = activity.getResources().getInteger(R.integer.splash_min_display_time_ms);
        System.out.println("Splash shown: " + (activity.getFragmentManager().findFragmentByTag(SplashFragmentTimer.TAG_FRAGMENT) != null)
                + ", for " + splashMs + " ms");
        // Advances the main looper's clock by the splash time and runs every task due by then, so
        // delayed work the splash posted fires without a real wait.
        ShadowLooper.idleMainLooper(splashMs, TimeUnit.MILLISECONDS);

        // The gallery must be in place by now; if no fragment has this tag, the cast yields null
        // and the next line throws.
        GalleryPagerFragment gallery = (GalleryPagerFragment) activity.getFragmentManager()
                .findFragmentByTag(GalleryPagerFragment.TAG_FRAGMENT);
        System.out.println("Gallery: " + gallery.mPagerAdapter.getCount() + " pages");
        for (int i = 0; i < gallery.mPagerAdapter.getCount(); i++) {
            View page = gallery.mPagerAdapter.getPage(i);
            System.out.println("  page " + (i + 1) + ": " + text(page, R.id.gallery_item_title_text)
                    + " | " + text(page, R.id.gallery_item_content_resolution)
                    + " | " + text(page, R.id.gallery_item_content_length)
                    + " | panel: " + text(page, R.id.gallery_item_buy_label)
                    + " " + text(page, R.id.gallery_item_buy_description));
        }
        System.out.println("Title bar: logo " + shown(activity, R.id.title_bar_logo_button)
                + ", title " + shown(activity, R.id.title_bar_title_image)
                + ", info " + shown(activity, R.id.title_bar_info_button)
                + ", offline indicator " + shown(activity, R.id.title_bar_network_state)
                + ", download indicator " + shown(activity, R.id.title_item_dl_icon_layout));
        System.out.println("Share bar: " + shown(activity, R.id.button_share));
    }

    private static String text(View root, int id) {
        View view = root.findViewById(id);
        // Only the view's own visibility is checked, so visible text under a hidden parent still
        // prints; missing, non-text, INVISIBLE and GONE views all print as a dash.
        return view instanceof TextView && view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "-";
    }

    private static String shown(android.app.Activity activity, int id) {
        View view = activity.findViewById(id);
        // Unlike text, isShown also requires every ancestor to be visible.
        return view != null && view.isShown() ? "shown" : "hidden";
    }
}
