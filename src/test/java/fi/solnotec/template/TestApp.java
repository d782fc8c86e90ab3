package fi.solnotec.template;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import fi.solnotec.orion360.OrionContext;
import fi.solnotec.template.atmosphaeres.R;
import fi.solnotec.template.iap.BillingService;
import fi.solnotec.template.main.MainActivity;
import fi.solnotec.template.main.MyApplication;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/**
 * Test helpers: starts the app as a user opens it and drives the host (time, network, toasts).
 */
public final class TestApp {

    private static ActivityController<MainActivity> sController;

    private TestApp() {
    }

    /** Starts MainActivity and lets the splash time pass, so that the gallery set shows. */
    public static ActivityController<MainActivity> startToGallery() {
        sController = Robolectric.buildActivity(MainActivity.class).setup();
        idle(sController.get().getResources().getInteger(R.integer.splash_min_display_time_ms));
        return sController;
    }

    /** Runs the main looper's tasks for the given time. */
    public static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Disconnects the active network: the app goes offline. */
    public static void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) MyApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** Clicks a view of the activity by id and runs what the click posted. */
    public static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Text of the latest toast, or null. */
    public static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Closes the started activity and resets the process-wide state that outlives a test: the
     * renderer's context (a player left resumed would stay its active fragment) and the store's purchases.
     */
    public static void reset() {
        if (sController != null) {
            sController.pause().stop().destroy();
            sController = null;
        }
        OrionContext.destroy();
        BillingService.reset();
    }
}
