package fi.solnotec.app.ui;

import android.app.Activity;
import android.app.Fragment;

import fi.solnotec.log.Logger;

/**
 * Base of splash screens: tells the hosting activity, a SplashListener, when the splash is done.
 */
public class SplashFragmentBase extends Fragment {

    protected static final String TAG = SplashFragmentBase.class.getSimpleName();

    /**
     * Implemented by the activity that shows the splash.
     */
    public interface SplashListener {
        /** Called once when the splash has been shown long enough. */
        void OnSplashReady();
    }

    protected SplashListener mListener;
    private boolean mSplashReadySent = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Logger.logF();
        if (activity instanceof SplashListener) {
            mListener = (SplashListener) activity;
        } else {
            Logger.logW(TAG, activity.toString() + " does not implement interface " + SplashListener.class.getSimpleName());
        }
    }

    @Override
    public void onDetach() {
        Logger.logF();
        mListener = null;
        super.onDetach();
    }

    /**
     * Tells the listener that the splash is ready, once per fragment.
     */
    protected void notifySplashReady() {
        Logger.logF();
        if (mListener != null && !mSplashReadySent) {
            mSplashReadySent = true;
            mListener.OnSplashReady();
        }
    }
}
