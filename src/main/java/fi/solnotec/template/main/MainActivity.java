/*
 * Hosts the whole interface in one activity by switching between fragment sets: splash, gallery
 * (gallery pager plus title and share bars), player and about. The base class's showFragmentSet
 * moves between sets, and postShowFragmentSet then adjusts orientation, navigation bar and
 * keep-screen-on for the set in mCurrentFragmentSet. Fragment listener callbacks and
 * MyApplication's IAP events drive those switches and the purchase dialogs. Two handlers run timed
 * work: a network-state poll that runs only between onResume and onPause, and delayed refreshes of
 * the download icon. The activity registers itself with MyApplication in onCreate and unregisters
 * in onDestroy.
 */
package fi.solnotec.template.main;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import fi.solnotec.app.ui.FragmentActivityBase;
import fi.solnotec.app.ui.SplashFragmentBase.SplashListener;
import fi.solnotec.app.ui.SplashFragmentTimer;
import fi.solnotec.log.Logger;
import fi.solnotec.orion360.OrionContext;
import fi.solnotec.template.atmosphaeres.R;
import fi.solnotec.template.main.MyApplication.IapListener;
import fi.solnotec.template.model.Gallery;
import fi.solnotec.template.model.GalleryItem;
import fi.solnotec.template.model.IapItem;
import fi.solnotec.template.model.MutableGalleryItem;
import fi.solnotec.template.ui.AboutFragment;
import fi.solnotec.template.ui.AboutFragment.AboutListener;
import fi.solnotec.template.ui.GalleryItemViewListener;
import fi.solnotec.template.ui.GalleryPagerFragment;
import fi.solnotec.template.ui.PlayerFragment;
import fi.solnotec.template.ui.PlayerFragment.PlayerListener;
import fi.solnotec.template.ui.PurchaseCompleteDialogFragment;
import fi.solnotec.template.ui.PurchaseCompleteDialogFragment.PurchaseCompleteDialogListener;
import fi.solnotec.template.ui.PurchaseDialogFragment;
import fi.solnotec.template.ui.PurchaseDialogFragment.PurchaseDialogListener;
import fi.solnotec.template.ui.ShareBarFragment;
import fi.solnotec.template.ui.ShareBarFragment.ShareBarListener;
import fi.solnotec.template.ui.TitleBarFragment;
import fi.solnotec.template.ui.TitleBarFragment.TitleBarListener;

public class MainActivity extends FragmentActivityBase 
    implements SplashListener, TitleBarListener, GalleryItemViewListener, ShareBarListener, AboutListener, 
    PlayerListener, PurchaseDialogListener, PurchaseCompleteDialogListener, IapListener {

  public static final String SHOW_NETWORK_STATUS_ALERT = "fi.solnotec.template.main.MainActivity.SHOW_NETWORK_STATUS_ALERT";
  public static final String HIDE_NETWORK_STATUS_ALERT = "fi.solnotec.template.main.MainActivity.HIDE_NETWORK_STATUS_ALERT";

  protected static final String TAG = MainActivity.class.getSimpleName();

  /**
   * Each constant pairs a layout container id with the fragment class and tag placed in it; this
   * one FragmentContainer instance per constant is what both enums pass around and compare.
   */
  protected enum FragmentContainers
  {
    SPLASH(new FragmentContainer(R.id.splash_container, SplashFragmentTimer.class,      SplashFragmentTimer.TAG_FRAGMENT)),
    TITLE_BAR(new FragmentContainer(R.id.title_bar_container, TitleBarFragment.class,   TitleBarFragment.TAG_FRAGMENT)),
    GALLERY(new FragmentContainer(R.id.gallery_container, GalleryPagerFragment.class,   GalleryPagerFragment.TAG_FRAGMENT)),
    SHARE_BAR(new FragmentContainer(R.id.share_bar_container, ShareBarFragment.class,   ShareBarFragment.TAG_FRAGMENT)),
    PLAYER(new FragmentContainer(R.id.player_container, PlayerFragment.class,	       PlayerFragment.TAG_FRAGMENT)),
    ABOUT(new FragmentContainer(R.id.about_container, AboutFragment.class,	           AboutFragment.TAG_FRAGMENT)),
    ;

    public FragmentContainer container;
    
    FragmentContainers(FragmentContainer container) {
      this.container = container;
    }

    /**
     * Matches by reference (==), not equals, so only the exact instance held by a constant is
     * found; any other container, even an equal one, gives null.
     */
    public static FragmentContainers fromValue(FragmentContainer container) 
    {
      for(FragmentContainers containers : values()) {
        if (containers.container == container)
          return containers;
      }
      return null;
    }

    /**
     * Builds the array in declaration order, SPLASH through ABOUT; values() returns a fresh copy
     * on every call, so each loop pass clones the enum array again.
     */
    public static FragmentContainer[] getAsArray()
    {
      FragmentContainer[] array = new FragmentContainer[values().length];
      for (int i = 0; i < values().length; i++)
        array[i] = values()[i].container;
      return array;
    }
  }

  /**
   * Groups the containers shown together; GALLERY shows three at once. The sets reuse the
   * FragmentContainer instances from FragmentContainers rather than creating new ones.
   */
  protected enum FragmentSets
  {
    SPLASH(new FragmentSet(
	FragmentContainers.SPLASH.container
	)),
    GALLERY(new FragmentSet(new FragmentContainer[] {
	FragmentContainers.GALLERY.container, 
	FragmentContainers.TITLE_BAR.container, 
	FragmentContainers.SHARE_BAR.container
	})),
    PLAYER(new FragmentSet(
	FragmentContainers.PLAYER.container 
	)),
    ABOUT(new FragmentSet(
	FragmentContainers.ABOUT.container 
	)),
    ;

    public FragmentSet set;

    FragmentSets(FragmentSet set) {
      this.set = set;
    }

    /**
     * Identity lookup that returns null for an unlisted set; the switch statements in
     * onBackPressed and postShowFragmentSet throw NullPointerException on a null enum, so
     * mCurrentFragmentSet must be one of these sets when they run.
     */
    public static FragmentSets fromValue(FragmentSet set)
    {
      for(FragmentSets sets : values()) {
        if (sets.set == set)
          return sets;
      }
      return null;
    }

    public static FragmentSet[] getAsArray()
    {
      FragmentSet[] array = new FragmentSet[values().length];
      for (int i = 0; i < values().length; i++)
        array[i] = values()[i].set;
      return array;
    }
  }

  /**
   * Interval in milliseconds between network-state checks; it also delays the first check after
   * onResume.
   */
  private static int NETWORK_DETECT_TIMER = 2000;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Logger.logF();

    getWindow().setFlags(
	WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	WindowManager.LayoutParams.FLAG_FULLSCREEN
	);

    // requestFeature must be called before setContentView, or Android throws; the order of these
    // two steps matters.
    getWindow().requestFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.activity_main);

    // Containers and sets must be registered with the base class before the first showFragmentSet
    // call below.
    initFragmentContainer(FragmentContainers.getAsArray());
    initFragmentSet(FragmentSets.getAsArray());

    OrionContext.init(this);

    /* on splash screen double back will exit */
    mDoubleBackToExitEnabled = true;

    // The app always starts on the splash set; OnSplashReady later moves it to the gallery.
    showFragmentSet(FragmentSets.SPLASH.set);

    MyApplication.getInstance().setActivityContext(this);
    // Start listening for IAP events.
    MyApplication.getInstance().addIapListener(this);
  }

  /**
   * Every result, whatever its request code, goes to MyApplication; super is not called.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    Logger.logF();
    // Let IAP do whatever necessary with the results.
    MyApplication.getInstance().handlePurchaseResult(requestCode, resultCode, data);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    Logger.logF();
  }

  @Override
  public void onResume()
  {
    super.onResume();
    Logger.logF();
    // Polling is paired with stopNetworkDetectionHandler in onPause, so it runs only while
    // resumed. The download icon is synced without animation, so it matches the state straight
    // away.
    startNetworkDetectionHandler();
    updateDowloadingIndication(false);
  }

  @Override
  public void onPause()
  {
    Logger.logF();
    super.onPause();
    // Removing all pending posts also ends the self-rescheduling network runnable.
    stopNetworkDetectionHandler();
  }

  @Override
  public void onStop()
  {
    Logger.logF();
    super.onStop();
  }

  @Override
  public void onDestroy()
  {
    Logger.logF();
    // Drops any queued download-icon refresh so it cannot run after the activity is destroyed.
    mUpdateDLIndication.removeCallbacksAndMessages(null);
    // Releases this activity from the application object; the next activity registers itself in
    // onCreate.
    MyApplication.getInstance().removeIapListener(this);
    MyApplication.getInstance().setActivityContext(null);
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    Logger.logF();
    // Back is ignored on the splash and handed to the base class on the gallery. From the player
    // it returns to the gallery with default transitions. From about it uses fade_out_enlarge, the
    // reverse of the fade_in_shrink used to open it.
    switch(FragmentSets.fromValue(mCurrentFragmentSet)) {
    case SPLASH: /* nothing here */
      break;
    case GALLERY:
      super.onBackPressed();
      break;
    case PLAYER:
      showFragmentSet(FragmentSets.GALLERY.set);
      break;
    case ABOUT:
      showFragmentSet(FragmentSets.GALLERY.set, R.animator.fade_in, R.animator.fade_out_enlarge);
      break;
    default:
      Logger.logW(TAG, "onBackPressed(): unhandled fragment set type: " + FragmentSets.fromValue(mCurrentFragmentSet));
      break;
    }
  }

  @Override
  public void postShowFragmentSet(FragmentSet configuration)
  {
    Logger.logF();

    // Reads mCurrentFragmentSet rather than the configuration argument. Every set locks landscape.
    // The player hides the navigation bar and keeps the screen on, and the gallery undoes both.
    // Splash and about leave these settings as they were.
    switch(FragmentSets.fromValue(mCurrentFragmentSet))
    {
    case SPLASH:
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      break;

    case GALLERY:
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      showNavigationBar();
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      break;

    case PLAYER:
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      hideNavigationBar();
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      break;

    case ABOUT:
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      break;

    default:
      Logger.logW(TAG, "showFragmentSet(): unhandled fragment set type: " + FragmentSets.fromValue(mCurrentFragmentSet));
      break;
    }	
  }


  /* SplashFragment */

  @Override
  public void OnSplashReady()
  {
    Logger.logF();

    /* clear selected item before returning to gallery*/
    MyApplication.getInstance().getGallery().clearSelection();
    // The selection is cleared first, so the gallery opens with no item selected.
    showFragmentSet(FragmentSets.GALLERY.set, R.animator.fade_in, R.animator.fade_out);
  }

  /* TitleBarFragment */

  public void onTitleBarLogoButtonClicked()
  {
    Logger.logF();
    showInBrowser(getResources().getString(R.string.title_bar_logo_button_link));
  }

  public void onTitleBarTitleTextClicked()
  {
    Logger.logF();
    showInBrowser(getResources().getString(R.string.title_bar_title_text_link));
  }

  public void onTitleBarInfoButtonClicked()
  {
    Logger.logF();
    // Opens about with a shrink-in; onAboutClosed and back reverse it with an enlarge-out.
    showFragmentSet(FragmentSets.ABOUT.set, R.animator.fade_in_shrink, R.animator.fade_out);	
  }

  /* GalleryItemView.ViewListener */

  public void onGalleryItemMainViewFocused(GalleryItem item, View view)
  {
    Logger.logF();
  }

  public void onGalleryItemMainViewClicked(GalleryItem item, View view)
  {
	Logger.logF();
	// Three-way choice: a local download wins even when online, otherwise the item streams if the
	// network is up, otherwise a toast explains nothing can play. For example, an item with no
	// download while offline only shows the toast.
	if( MyApplication.getInstance().hasDownloadedContentAvailable(item))  // Downloaded item exists.	
	{
		// If item is already downloaded --> play that.
		String contentPath = MyApplication.getInstance().getDownloadDestinationPath(item);
		// Precondition: an item with downloaded content must be a MutableGalleryItem, or this cast
		// throws ClassCastException. Its content URI is replaced with the local file path before
		// selection.
		MutableGalleryItem dlItem = (MutableGalleryItem)item;
		dlItem.setGalleryItemContentUri(Uri.parse(contentPath)); 
		
		// No item is passed to showFragmentSet; the gallery's selection, set here first, is the
		// only link to what gets played.
		MyApplication.getInstance().getGallery().select(dlItem);
		showFragmentSet(FragmentSets.PLAYER.set);	  		
	}	
	else if (MyApplication.getInstance().isNetworkAvailable()) 
	{
	  // If app is in online mode, stream now.
	  MyApplication.getInstance().getGallery().select(item);
	  showFragmentSet(FragmentSets.PLAYER.set);
	}
	else
	{
		// Inform user that play is not possible if no content download exists.
		Toast.makeText(this, getResources().getString(R.string.offline_mode_no_content_msg), Toast.LENGTH_SHORT).show();
	}
  }

  public void onGalleryItemDetailsViewClicked(GalleryItem item, View v)
  {
    Logger.logF();
  }

  public void onGalleryItemPurchaseViewClicked(GalleryItem item, View v, View galleryView)
  {
    Logger.logF();
    // Checks run in order: network first (offline shows the offline toast), then a null item, then
    // the iap_enabled resource flag. Only when all pass is the dialog shown.
    if (MyApplication.getInstance().isNetworkAvailable()) {
      if (item != null) {
	if (getResources().getBoolean(R.bool.iap_enabled)) {
	  PurchaseDialogFragment frag = PurchaseDialogFragment.newInstance(item.getGalleryItemId());
	  // The dialog is shown under its tag so onIapPurchaseCompleted can find and dismiss it.
	  frag.show(getFragmentManager(), PurchaseDialogFragment.TAG_FRAGMENT);
	} else {
	  Logger.logD(TAG, "IAP is disabled.");
	}
      } else {
	Logger.logE(TAG, "GalleryItem is NULL!");
      }
    } else {
      onButtonClickedInOfflineMode();
    }
  }

  /* ShareBarFragment */

  public void onShareCancelled()
  {
    Logger.logF();
  }

  /* AboutFragment */

  public void onAboutClosed()
  {
    Logger.logF();
    // Same target and animations as pressing back while about is shown.
    showFragmentSet(FragmentSets.GALLERY.set, R.animator.fade_in, R.animator.fade_out_enlarge);	
  }

  /* PlayerFragment */

  public void playerRequestHideNaviBar()
  {
    Logger.logF();
  }

  public void playerRequestShowNaviBar()
  {
    Logger.logF();
  }

  public void playerLogoButtonClicked()
  {
    Logger.logF();
    showInBrowser(getResources().getString(R.string.title_bar_logo_button_link));	
  }

  public void playerCloseButtonClicked()
  {
    Logger.logF();
    // Same as pressing back in the player: return to the gallery with default transitions.
    showFragmentSet(FragmentSets.GALLERY.set);
  }

  /**
   * Implementation of PurchaseDialogListener.
   */
  public void onPurchaseRequested(String sku) {
    // The dialog supplies the SKU, and this activity is passed as the activity that launches the
    // purchase flow.
    MyApplication.getInstance().launchPurchaseFlow(this, sku);
  }

  public void onPurchaseDialogClosed() 
  {
    Logger.logF();
    // DO nothing...
  }

  public void onPurchaseCompleteStreamSelected(GalleryItem item)
  {
    Logger.logF();

    // Close purchase complete dialog fragment.
    PurchaseCompleteDialogFragment frag = (PurchaseCompleteDialogFragment) getFragmentManager().findFragmentByTag(PurchaseCompleteDialogFragment.TAG_FRAGMENT);
    if( frag != null ) {
      frag.dismiss();
    }

    // Set selected item to be played.
    MyApplication.getInstance().getGallery().select(item);
    showFragmentSet(FragmentSets.PLAYER.set);
  }

  public void onPurchaseCompleteDownloadSelected(GalleryItem item) 
  {
    Logger.logF();

    // Close purchase complete dialog fragment.
    PurchaseCompleteDialogFragment frag = (PurchaseCompleteDialogFragment) getFragmentManager().findFragmentByTag(PurchaseCompleteDialogFragment.TAG_FRAGMENT);
    if( frag != null ) {
      frag.dismiss();
    } 
  }

  public void onPurchaseCompleteDialogClosed() 
  {
    Logger.logF();

    // Close purchase complete dialog fragment.
    PurchaseCompleteDialogFragment frag = (PurchaseCompleteDialogFragment) getFragmentManager().findFragmentByTag(PurchaseCompleteDialogFragment.TAG_FRAGMENT);
    if( frag != null ) {
      frag.dismiss();
    } 
  }

  /**
   * Implementation of IapListener -interface.
   */
  public void onIapPurchaseCompleted(GalleryItem galleryItem, IapItem iapItem) {
    Logger.logF();

    // Close purchase dialog fragment first
    PurchaseDialogFragment purchaseFrag = (PurchaseDialogFragment) getFragmentManager().findFragmentByTag(PurchaseDialogFragment.TAG_FRAGMENT);
    if( purchaseFrag != null) {
      purchaseFrag.dismiss();
    }

    // Show purchase complete dialog.
    PurchaseCompleteDialogFragment frag = PurchaseCompleteDialogFragment.newInstance(galleryItem.getGalleryItemId());
    frag.show(getFragmentManager(), PurchaseCompleteDialogFragment.TAG_FRAGMENT);
  }

  public void onIapPurchaseFailed(GalleryItem galleryItem, IapItem iapItem) {
    Logger.logF();
  }

  /**
   * Callback when download state changes.
   */
  @Override
  public void onDownloadStateChanged() {
    Logger.logF();

    // Schedule UI update to title bar.
    mUpdateDLIndication.postDelayed(mUpdateDLIndicationRunnable, 1000);
  }

  @Override
  public void onTitleBarDownloadIconClicked() {
    Logger.logF();
  }

  /**
   * Created during construction on the main thread, so its posts run on the UI thread where views
   * may be touched.
   */
  private Handler mNetworkHandler = new Handler();

  public void startNetworkDetectionHandler()
  {
    // Periodically show or hide the network state indicator in the title bar.
    mNetworkHandler.postDelayed(new Runnable() 
    {
      public void run() 
      {
        TextView text = (TextView) findViewById(R.id.title_bar_network_state);

        if ( text != null ) 
        {
          if (MyApplication.getInstance().isNetworkAvailable()) {
            text.setVisibility(View.GONE);
          } else {
            text.setVisibility(View.VISIBLE);
          }
        }
        // The runnable reschedules itself even when the view was missing, so polling continues
        // until stopNetworkDetectionHandler clears the handler.
        mNetworkHandler.postDelayed(this, NETWORK_DETECT_TIMER);
      }
    }, NETWORK_DETECT_TIMER);
  }

  public void stopNetworkDetectionHandler()
  {
    // A null token removes every callback and message queued on this handler.
    mNetworkHandler.removeCallbacksAndMessages(null);
  }

  public void onButtonClickedInOfflineMode() {
    // If no internet connection available, display a message.
    Toast.makeText(this, getResources().getString(R.string.offline_mode_msg), Toast.LENGTH_SHORT).show();
  }

  // Show/hide download progress indicator.
  private Handler mUpdateDLIndication = new Handler();
  /**
   * A single shared instance is posted, so the handler's queue can hold it more than once.
   */
  private Runnable mUpdateDLIndicationRunnable = new Runnable() {
    public void run() 
    {
      updateDowloadingIndication(true);
    }
  };

  /**
   * The icon changes only on a state transition. For example, a download starts while the icon is
   * INVISIBLE: with animate true it fades in over 500 ms and then becomes VISIBLE. A visibility of
   * GONE matches neither branch and is left alone.
   */
  void updateDowloadingIndication(boolean animate)
  {
    final RelativeLayout downloadAnimationView = (RelativeLayout)findViewById(R.id.title_item_dl_icon_layout);

    // Both animations are built on every call even when neither runs. An AlphaAnimation does not
    // change the view's visibility property, so each listener sets the final visibility when its
    // animation ends.
    Animation fadein = new AlphaAnimation(0.0f, 1.0f);
    fadein.setDuration(500);
    fadein.setAnimationListener(new AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
      }
      @Override
      public void onAnimationRepeat(Animation animation) {
      }
      @Override
      public void onAnimationEnd(Animation animation) {
        downloadAnimationView.setVisibility(View.VISIBLE);				
      }});

    Animation fadeout = new AlphaAnimation(1.0f, 0.0f);
    fadeout.setDuration(500);
    fadeout.setAnimationListener(new AnimationListener() {

      @Override
      public void onAnimationStart(Animation animation) {
      }
      @Override
      public void onAnimationRepeat(Animation animation) {
      }
      @Override
      public void onAnimationEnd(Animation animation) {
        downloadAnimationView.setVisibility(View.INVISIBLE);				
      }});


    // The view is null when the title bar is not inflated. The listeners above capture that
    // reference, but they only run after startAnimation, which needs a non-null view.
    if (downloadAnimationView != null)
    {
      boolean dlActive = isDownloadingActive();

      // During a fade-in the view is still INVISIBLE, so a repeat call with downloads active
      // restarts the fade rather than skipping it.
      if (dlActive && downloadAnimationView.getVisibility() == View.INVISIBLE) 		
      {			
        if (animate)
        {
          // Cancels any fade already running so the two animations do not overlap.
          downloadAnimationView.clearAnimation();
          downloadAnimationView.startAnimation(fadein);
        }
        else
          downloadAnimationView.setVisibility(View.VISIBLE);												
      } 
      else if (!dlActive  && downloadAnimationView.getVisibility() == View.VISIBLE) 		
      {
        if (animate)
        {
          downloadAnimationView.clearAnimation();
          downloadAnimationView.startAnimation(fadeout);
        }
        else
          downloadAnimationView.setVisibility(View.INVISIBLE);								
      }
    }		
  }

  /**
   * Scans gallery items in order and stops at the first one downloading; an empty gallery yields
   * false.
   */
  boolean isDownloadingActive()
  {
    boolean downloadsActive = false;

    Gallery gallery = MyApplication.getInstance().getGallery();
    for (int i = 0; i <  gallery.count(); i++) 
    {
      GalleryItem itemToDownload = gallery.get(i);      
      if (MyApplication.getInstance().isDownloading(itemToDownload)) 
      {
        downloadsActive = true;
        break;
      }
    }
    return downloadsActive;
  }

  /**
   * Lets other code queue the same icon refresh with its own delay in milliseconds, always
   * animated.
   */
  public void updateDowloadingIndicationDelayed(int delay)
  {
    mUpdateDLIndication.postDelayed(mUpdateDLIndicationRunnable, delay);
  }
}
