package fi.solnotec.template.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import fi.solnotec.log.Logger;
import fi.solnotec.template.atmosphaeres.R;
import fi.solnotec.template.main.MyApplication;

/**
 * UI component for "information about application".
 */
public class AboutFragment extends Fragment {
    private static final String TAG = AboutFragment.class.getSimpleName();
    public static final String TAG_FRAGMENT = TAG;
    /**
     * Idle time before auto-scrolling starts, both after resume and after the last touch.
     */
    private static final int DELAY_USER_IDLE_MS = 1000;
    /**
     * Gap between one-pixel steps; 1000 / 16 gives about 62 pixels per second.
     */
    private static final int DELAY_AUTO_SCROLL_MS = 16;

    private AboutListener mListener;
    private Context mContext;
    private ScrollView mScroller;
    /**
     * Bound to the looper of the thread that constructs the fragment, so the scroll steps run on
     * that thread.
     */
    private Handler mAutoScrollHandler = new Handler();
    private View mRootView;
    /**
     * Reposts itself, so once posted it keeps scrolling until removeCallbacks. It relies on
     * mScroller, which is set in onCreateView before any post in onResume or onTouch.
     */
    private Runnable mAutoScrollRunnable = new Runnable() {
        @Override
        public void run() {
            mScroller.smoothScrollBy(0, 1);
            mAutoScrollHandler.postDelayed(this, DELAY_AUTO_SCROLL_MS);
        }
    };

    public static AboutFragment newInstance() {
        Logger.logF();
        AboutFragment fragment = new AboutFragment();

        // Setup the fragment
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    public AboutFragment() {
        Logger.logF();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Logger.logF();

        try {
            // If the host lacks the interface, mListener stays null and the close button does
            // nothing.
            mListener = (AboutListener) activity;
        } catch (ClassCastException e) {
            Logger.logW(TAG, activity.toString() + " does not implement interface " + AboutListener.class.getSimpleName());
        }

        mContext = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logF();

        mRootView = inflater.inflate(R.layout.fragment_about, container, false);

        // Pause auto-scrolling while the user scrolls the content by hand
        mScroller = (ScrollView) mRootView.findViewById(R.id.about_scroller);
        mScroller.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Removing before posting keeps a single chain pending; two chains would each
                // step, doubling the scroll speed.
                mAutoScrollHandler.removeCallbacks(mAutoScrollRunnable);
                mAutoScrollHandler.postDelayed(mAutoScrollRunnable, DELAY_USER_IDLE_MS);
                // Returning false lets the ScrollView still scroll by hand.
                return false; // don't consume touches
            }
        });

        // Logo
        ImageView logoImageView = (ImageView) mRootView.findViewById(R.id.about_logo_image);
        // getIdentifier returns 0 when no drawable has that name; the image then keeps the
        // visibility set in the layout.
        int logoResId = getResources().getIdentifier(getResources().getString(R.string.about_logo_resource_name), "drawable", mContext.getPackageName());
        if (logoResId != 0) {
            logoImageView.setImageResource(logoResId);
            logoImageView.setVisibility(View.VISIBLE);
        }

        // Background image
        ImageView backgroundImageView = (ImageView) mRootView.findViewById(R.id.about_background_image);
        // Same lookup as the logo, but the drawable is set as the view's background rather than
        // its image.
        int backgroundResId = getResources().getIdentifier(getResources().getString(R.string.about_background_resource_name), "drawable", mContext.getPackageName());
        if (backgroundResId != 0) {
            backgroundImageView.setBackgroundResource(backgroundResId);
            backgroundImageView.setVisibility(View.VISIBLE);
        }

        // Third parties
        TextView thirpartyTextView = (TextView) mRootView.findViewById(R.id.about_thirdparty_text);
        thirpartyTextView.setText(Html.fromHtml(getResources().getString(R.string.about_3rdparty)));
        // Without a LinkMovementMethod, links parsed from the HTML would show but not respond to
        // taps.
        thirpartyTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // Copyright
        TextView copyrightTextView = (TextView) mRootView.findViewById(R.id.about_copyright_text);
        copyrightTextView.setText(Html.fromHtml(getResources().getString(R.string.about_copyright)));
        copyrightTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // Version
        TextView versionTextView = (TextView) mRootView.findViewById(R.id.about_version_text);
        // Fallbacks for the version text if the package lookup throws: the empty strings and -1
        // are shown as they are. The build type is set before the lookup, so it survives that
        // failure.
        String type = "";
        String name = "";
        int code = -1;
        try {
            if (MyApplication.getInstance().isReleaseSigned()) {
                type = getResources().getString(R.string.about_release);
            } else {
                type = getResources().getString(R.string.about_debug);
            }
            name = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
            code = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logE(TAG, "Error in extracting version info", e);
        }
        // The about_version format receives build type, version name and version code, in that
        // order.
        versionTextView.setText(Html.fromHtml(String.format(getResources().getString(R.string.about_version), type, name, code)));

        // Close button
        ImageView closeButton = (ImageView) mRootView.findViewById(R.id.about_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null when the host lacks the interface or after onDetach.
                if (mListener != null) {
                    mListener.onAboutClosed();
                }
            }
        });

        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logF();
        mAutoScrollHandler.postDelayed(mAutoScrollRunnable, DELAY_USER_IDLE_MS);
    }

    @Override
    public void onPause() {
        Logger.logF();
        // Removed before super.onPause so no scroll step runs while the fragment is paused.
        mAutoScrollHandler.removeCallbacks(mAutoScrollRunnable);
        super.onPause();
    }

    @Override
    public void onDetach() {
        Logger.logF();
        // Cleared so a late close tap cannot reach the detached activity.
        mListener = null;
        super.onDetach();
    }

    /**
     * Listener interface between AboutFragment and parent activity.
     */
    public interface AboutListener {
        /**
         * Called when the close button is tapped.
         */
        public void onAboutClosed();
    }
}
