/*
 * Builds a title bar whose logo, title image, download area and info button forward clicks to the
 * host activity's TitleBarListener. Logo and title clicks first check network availability from
 * MyApplication and report onButtonClickedInOfflineMode when offline, while the download area and
 * info button skip that check. On view creation it scans every gallery item for an ongoing
 * download and either runs the rotate and blink animations with the download area shown, or
 * cancels them and hides it. onAttach stores the listener and the context used to load the
 * animations, and onDetach clears the listener.
 */
package fi.solnotec.template.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import fi.solnotec.log.Logger;
import fi.solnotec.template.atmosphaeres.R;
import fi.solnotec.template.main.MyApplication;
import fi.solnotec.template.model.Gallery;
import fi.solnotec.template.model.GalleryItem;

public class TitleBarFragment extends Fragment {

	/** Fragment tag */
	public static final String TAG_FRAGMENT = TitleBarFragment.class
			.getSimpleName();

	/** Local TAG used in logging. */
	protected static final String TAG = TAG_FRAGMENT;

	/** Fragment's root view */
	protected View mRootView;

	private ImageView mTitleImg;
	private ImageView mInfoButton;
	private ImageView mLogoButton;
	private RelativeLayout mDownloadBtn;
	/**
	 * Looked up with the same id as mDownloadBtn, so both fields refer to the same layout.
	 */
	RelativeLayout mDownloadAnimationView;


	private ImageView mDownloadIcon;
	private ImageView mDownloadProgressImg;

	/**
	 * Null when the host does not implement TitleBarListener, and again after onDetach.
	 */
	protected TitleBarListener mListener;
	
	Animation mDownloadAnim;
	Animation mBlinkAnim;
	
	private Context mContext;

	public interface TitleBarListener {

		public void onTitleBarTitleTextClicked();

		public void onTitleBarInfoButtonClicked();

		public void onTitleBarLogoButtonClicked();

		public void onTitleBarDownloadIconClicked();

		public void onGalleryItemPurchaseViewClicked(GalleryItem selectedItem,
				View listItem, View productListFragment);

		public void onButtonClickedInOfflineMode();
	}

	/**
	 * Needed by the system: MUST be public and must have EMPTY constructor.
	 */
	public TitleBarFragment() {
		Logger.logF();
	}

	/**
	 * Method called when fragment is attached to an activity.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Logger.logF();

		// Try if given listener is derived from "TitleBarListener" interface.
		try {
			mListener = (TitleBarListener) activity;
		} catch (ClassCastException e) {
			Logger.logW(TAG, activity.toString() + " does not implement interface " + TitleBarListener.class.getSimpleName());
		}

		// Stored whether or not the cast succeeded, so the animations still load without a
		// listener.
		mContext = activity;
		
	}

	/**
	 * Method called to create the fragment's view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Logger.logF();

		mRootView = inflater.inflate(R.layout.fragment_title_bar, container, false);

		// Define view components.
		mLogoButton = (ImageView) mRootView.findViewById(R.id.title_bar_logo_button);
		mLogoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Logger.logF();
				// Without a listener the click does nothing, not even the offline notice.
				if (mListener != null) {
					if (MyApplication.getInstance().isNetworkAvailable()) {
						mListener.onTitleBarLogoButtonClicked();
					} else { // Button clicked during offline mode
						mListener.onButtonClickedInOfflineMode();
					}
				}

			}
		});
		
		mTitleImg = (ImageView) mRootView.findViewById(R.id.title_bar_title_image);
		mTitleImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Logger.logF();
				if (mListener != null) {
					if (MyApplication.getInstance().isNetworkAvailable()) {
						mListener.onTitleBarTitleTextClicked();
					} else { // Button clicked during offline mode
						mListener.onButtonClickedInOfflineMode();
					}
				}

			}
		});
		
		// Loaded again each time the view is created, using the context saved in onAttach.
		mDownloadAnim = AnimationUtils.loadAnimation(mContext, R.anim.rotate_around_center_point);
		mBlinkAnim = AnimationUtils.loadAnimation(mContext, R.anim.blink);

		mDownloadIcon = (ImageView) mRootView.findViewById(R.id.title_item_download_icon);
		mDownloadProgressImg = (ImageView) mRootView.findViewById(R.id.title_item_download_anim);
		

		// Started at once; the download check below either restarts these animations or cancels
		// them.
		mDownloadProgressImg.startAnimation(mDownloadAnim); 
		mDownloadIcon.startAnimation(mBlinkAnim); 
		
		mDownloadBtn = (RelativeLayout) mRootView.findViewById(R.id.title_item_dl_icon_layout);
		mDownloadBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Logger.logF();
				if (mListener != null) {
					// No network check here, unlike the logo and title clicks.
					mListener.onTitleBarDownloadIconClicked();
				}
			}
		});
		
		mInfoButton = (ImageView) mRootView.findViewById(R.id.title_bar_info_button);
		mInfoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Logger.logF();
				if (mListener != null) {
					mListener.onTitleBarInfoButtonClicked();
				}
			}
		});
		
		// Because this is the clickable download layout, hiding it below also removes the download
		// button.
		mDownloadAnimationView = (RelativeLayout) mRootView.findViewById(R.id.title_item_dl_icon_layout);

		// check if downloading on-going 
		boolean isDownloading = false;
		Gallery gal = MyApplication.getInstance().getGallery();
		// Every item is checked without stopping early, and one downloading item is enough. For
		// example, with three items where only the second is downloading, the result is true.
		for (int i = 0; i < gal.count(); i++ ) {
			if (MyApplication.getInstance().isDownloading(gal.get(i))) {
				isDownloading  = true; 
			}
		}

		if (isDownloading) {
			mDownloadProgressImg.startAnimation(mDownloadAnim); 
			mDownloadIcon.startAnimation(mBlinkAnim);			
			mDownloadAnimationView.setVisibility(View.VISIBLE);
		} else {
			mDownloadAnim.cancel();
			mBlinkAnim.cancel();
			// INVISIBLE keeps the layout's space, so the rest of the title bar does not shift when
			// downloads stop.
			mDownloadAnimationView.setVisibility(View.INVISIBLE);
		}
		return mRootView;
	}

	@Override
	public void onDetach() {
		Logger.logF();
		// Cleared so that late clicks do not reach the activity this fragment was detached from.
		mListener = null;
		super.onDetach();
	}

}
