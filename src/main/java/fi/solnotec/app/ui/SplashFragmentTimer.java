/*
 * Shows the splash layout and tells the listener the splash is ready after the configured minimum
 * display time, through the base class's once-only notifySplashReady. The delay starts in onCreate
 * and is cancelled in onDestroy.
 */
package fi.solnotec.app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fi.solnotec.log.Logger;
import fi.solnotec.template.atmosphaeres.R;

/**
 * Plain splash that is ready after R.integer.splash_min_display_time_ms.
 */
public class SplashFragmentTimer extends SplashFragmentBase {

    /** Fragment tag */
    public static final String TAG_FRAGMENT = SplashFragmentTimer.class.getSimpleName();

    protected static final String TAG = TAG_FRAGMENT;

    /**
     * Bound to the main looper, so the runnable and the listener call it makes run on the UI
     * thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mSplashReadyRunnable = new Runnable() {
        @Override
        public void run() {
            notifySplashReady();
        }
    };

    /**
     * Needed by the system: public with an empty constructor.
     */
    public SplashFragmentTimer() {
        Logger.logF();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logF();
        // Posted in onCreate rather than onCreateView, so the delay starts once per fragment
        // instance even if the view is rebuilt.
        mHandler.postDelayed(mSplashReadyRunnable, getResources().getInteger(R.integer.splash_min_display_time_ms));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logF();
        return inflater.inflate(R.layout.fragment_splash, container, false);
    }

    @Override
    public void onDestroy() {
        Logger.logF();
        // Drops the pending runnable so it does not fire for a destroyed fragment.
        mHandler.removeCallbacks(mSplashReadyRunnable);
        super.onDestroy();
    }
}
