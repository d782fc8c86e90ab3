package fi.solnotec.app.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.widget.Toast;

import fi.solnotec.log.Logger;
import fi.solnotec.template.atmosphaeres.R;

/**
 * Activity that shows its screen as sets of fragments: each registered container puts one
 * fragment class under a tag into one view, and showing a set puts the fragments of its
 * containers in place and removes those of the other containers.
 */
public class FragmentActivityBase extends Activity {

    protected static final String TAG = FragmentActivityBase.class.getSimpleName();

    /** A second back press within this time finishes the activity. */
    private static final long DOUBLE_BACK_EXIT_INTERVAL_MS = 2000;

    /**
     * A view id of the layout with the fragment class and tag placed in it.
     */
    public static class FragmentContainer {
        private final int mContainerViewId;
        private final Class<? extends Fragment> mFragmentClass;
        private final String mTag;

        public FragmentContainer(int containerViewId, Class<? extends Fragment> fragmentClass, String tag) {
            mContainerViewId = containerViewId;
            mFragmentClass = fragmentClass;
            mTag = tag;
        }
    }

    /**
     * Containers shown together.
     */
    public static class FragmentSet {
        private final FragmentContainer[] mContainers;

        public FragmentSet(FragmentContainer... containers) {
            mContainers = containers;
        }

        /** Matches by reference. */
        boolean contains(FragmentContainer container) {
            for (FragmentContainer c : mContainers) {
                if (c == container) {
                    return true;
                }
            }
            return false;
        }
    }

    /** The set shown last, null before the first. */
    protected FragmentSet mCurrentFragmentSet;

    /** When set, the first back press shows a notification and a second one soon after finishes. */
    protected boolean mDoubleBackToExitEnabled = false;

    private FragmentContainer[] mFragmentContainers = new FragmentContainer[0];
    private FragmentSet[] mFragmentSets = new FragmentSet[0];
    private long mBackPressedTime = 0;

    /**
     * Registers the containers whose fragments showFragmentSet places and removes.
     */
    protected void initFragmentContainer(FragmentContainer[] containers) {
        Logger.logF();
        mFragmentContainers = containers;
    }

    /**
     * Registers the sets this activity shows.
     */
    protected void initFragmentSet(FragmentSet[] sets) {
        Logger.logF();
        mFragmentSets = sets;
    }

    /**
     * Shows the set without animations.
     */
    public void showFragmentSet(FragmentSet set) {
        showFragmentSet(set, 0, 0);
    }

    /**
     * Shows the set with the given enter and exit animators (0 for none); the fragments' views
     * exist when this returns. Calls postShowFragmentSet afterwards.
     */
    public void showFragmentSet(FragmentSet set, int enterAnimator, int exitAnimator) {
        Logger.logF();
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(enterAnimator, exitAnimator);
        for (FragmentContainer container : mFragmentContainers) {
            Fragment fragment = fm.findFragmentByTag(container.mTag);
            boolean added = fragment != null && fragment.isAdded();
            if (set.contains(container)) {
                if (!added) {
                    fragment = Fragment.instantiate(this, container.mFragmentClass.getName());
                    ft.add(container.mContainerViewId, fragment, container.mTag);
                }
            } else if (added) {
                ft.remove(fragment);
            }
        }
        mCurrentFragmentSet = set;
        // Allows state loss so that a set can still be shown from a timer after onSaveInstanceState.
        ft.commitAllowingStateLoss();
        fm.executePendingTransactions();
        postShowFragmentSet(set);
    }

    /**
     * Called after a set is shown; subclasses override it.
     */
    public void postShowFragmentSet(FragmentSet set) {
        Logger.logF();
    }

    @Override
    public void onBackPressed() {
        Logger.logF();
        if (!mDoubleBackToExitEnabled) {
            super.onBackPressed();
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (mBackPressedTime > 0 && now - mBackPressedTime <= DOUBLE_BACK_EXIT_INTERVAL_MS) {
            finish();
            return;
        }
        mBackPressedTime = now;
        Toast.makeText(this, R.string.double_back_exit_notification, Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens the URL in a browser.
     */
    public void showInBrowser(String url) {
        Logger.logF();
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Shows the system navigation bar.
     */
    public void showNavigationBar() {
        Logger.logF();
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    /**
     * Hides the system navigation bar; it stays hidden after touches (immersive sticky).
     */
    public void hideNavigationBar() {
        Logger.logF();
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
