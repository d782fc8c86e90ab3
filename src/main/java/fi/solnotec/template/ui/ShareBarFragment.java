/*
 * Shows a bar of share buttons and, from the generic share button, a dialog listing every activity
 * that accepts a JPEG send intent. Every click goes through onClick. The three active cases check
 * network availability from MyApplication first, and when offline they report to the host
 * activity's ShareBarListener if it has one. The two site buttons open a sharer URL string
 * resource in a browser through the showInBrowser chain. Picking an entry in the dialog dismisses
 * it and calls doShare, which starts an explicit send intent carrying a subject, HTML text with a
 * store link for this app, and a JPEG copied out to the public pictures folder.
 */
package fi.solnotec.template.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import fi.solnotec.log.Logger;
import fi.solnotec.template.atmosphaeres.R;
import fi.solnotec.template.main.MyApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ShareBarFragment extends Fragment implements View.OnClickListener {

	/** Fragment TAG */
	public static final String TAG_FRAGMENT = ShareBarFragment.class
			.getSimpleName();

	private static final String TAG = TAG_FRAGMENT;

	/** Facebook package name */
	public static final String PACKAGENAME_FACEBOOK = "com.facebook.katana";
	/** Twitter package name */
	public static final String PACKAGENAME_TWITTER = "com.twitter.android";
	/** Instagram package name */
	public static final String PACKAGENAME_INSTAGRAM = "com.instagram.android";

	private ImageView mShareTwitterButton;
	private ImageView mShareFacebookButton;
	private ImageView mShareInstagramButton;
	private ImageView mBtnShare;

	/** Fragment's root view */
	private View mRootView;

	/**
	 * Set in onAttach only when the host activity implements ShareBarListener and null otherwise,
	 * so every call site checks it first.
	 */
	protected ShareBarListener mListener;

	/**
	 * Built by showShareDialog and replaced on each call; the grid and close-button listeners
	 * dismiss the dialog through this field.
	 */
	private Dialog mShareDialog;

	public interface ShareBarListener {

		public void onShareCancelled();

		public void onButtonClickedInOfflineMode();
	}

	/**
	 * Needed by the system: MUST be public and must have EMPTY constructor.
	 */
	public ShareBarFragment() {
		Logger.logF();
	}

	/**
	 * Method called when fragment is attached to an activity.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Logger.logF();

		// Try if given listener is derived from "ShareBarListener" interface.
		try {
			// A failed cast only logs a warning, so the fragment keeps working without a listener,
			// but offline clicks then produce no feedback.
			mListener = (ShareBarListener) activity;
		} catch (ClassCastException e) {
			Logger.logW(TAG, activity.toString() + " does not implement interface " + ShareBarListener.class.getSimpleName());
		}
	}

	/**
	 * Method called to create the fragment's view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		mRootView = inflater.inflate(R.layout.fragment_share, container, false);

		// All four buttons share this fragment as their click listener, and onClick tells them
		// apart by view id.
		mShareTwitterButton = (ImageView) mRootView.findViewById(R.id.button_share_twitter);
		mShareInstagramButton = (ImageView) mRootView.findViewById(R.id.button_share_instagram);
		mShareFacebookButton = (ImageView) mRootView.findViewById(R.id.button_share_fb);
		mBtnShare = (ImageView) mRootView.findViewById(R.id.button_share);

		mShareTwitterButton.setOnClickListener(this);
		mShareInstagramButton.setOnClickListener(this);
		mShareFacebookButton.setOnClickListener(this);
		mBtnShare.setOnClickListener(this);

		return mRootView;
	}

	@Override
	public void onClick(View v) {
		// The three network-dependent cases test the network first and use the listener only when
		// offline.
		switch (v.getId()) {

		case R.id.button_share_twitter:
			if (MyApplication.getInstance().isNetworkAvailable()) {
				// Reads the sharer link from resources and opens it through the String overload of
				// showInBrowser, not through an installed app.
				showInBrowser(getActivity().getResources().getString(R.string.twitter_sharelink_no_app));
			} else { // No network available.
				if (mListener != null) {
					mListener.onButtonClickedInOfflineMode();
				}
			}
			break;

		case R.id.button_share_instagram:
			break;

		case R.id.button_share_fb:
			if (MyApplication.getInstance().isNetworkAvailable()) {
				showInBrowser(getActivity().getResources().getString(R.string.fb_sharelink_no_app));
			} else { // No network available.
				if (mListener != null) {
					mListener.onButtonClickedInOfflineMode();
				}
			}
			break;

		case R.id.button_share:
			if (MyApplication.getInstance().isNetworkAvailable()) {
				showShareDialog();
			} else { // No network available.
				if (mListener != null) {
					mListener.onButtonClickedInOfflineMode();
				}
			}
			break;

		default:
			// Any other view registered with this listener ends up here and is only logged.
			Logger.logE(TAG, "Unknown button: " + v.getId());
			break;
		}
	}

	/**
	 * Shows share dialog.
	 */
	protected void showShareDialog() {

		// This implicit intent is only used to ask PackageManager which activities accept a JPEG
		// send, and it is never started itself.
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("image/jpeg");

		// Get list of all potential share targets.
		final PackageManager pm = getActivity().getPackageManager();
		// Flags 0 returns every matching activity; an empty result gives a dialog with an empty
		// grid.
		List<ResolveInfo> resInfos = pm.queryIntentActivities(sendIntent, 0);
		List<ShareTarget> itemList = new ArrayList<ShareTarget>();

		for (ResolveInfo ri : resInfos) {

			// Extract package and activity name, they are required later: doShare needs both to
			// address the activity directly.
			final String packageName = ri.activityInfo.packageName;
			final String activityName = ri.activityInfo.name;

			final CharSequence label = ri.loadLabel(pm);
			Logger.logD(TAG, "Found potential share target: " + packageName + " " + activityName);
			// Label and icon are loaded once here, so the adapter does not query PackageManager
			// again for each cell.
			itemList.add(new ShareTarget(label.toString(), ri.loadIcon(pm), packageName, activityName));
		}

		// Create the itemArray and the adapter, which creates the item views.
		final ShareTarget[] itemArray = itemList.toArray(new ShareTarget[itemList.size()]);
		// The overriding getView inflates a fresh share_dialog_item for every position, ignoring
		// convertView, and fills only the image view from itemArray at the same index.
		ListAdapter adapter = new ArrayAdapter<ShareTarget>(getActivity(), R.layout.share_dialog_item, android.R.id.text1, itemArray) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View view = inflater.inflate(R.layout.share_dialog_item, null);

				// Add and define image for icon (right side).
				ImageView iv = (ImageView) view.findViewById(R.id.share_dialog_item_image);
				iv.setImageDrawable(itemArray[position].icon);

				return view;
			}
		};

		// Create the actual share dialog.
		mShareDialog = new Dialog(getActivity(), R.style.share_dialog);
		mShareDialog.setContentView(R.layout.share_dialog);

		GridView gridView = (GridView) mShareDialog.findViewById(R.id.share_target_grid);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mShareDialog.dismiss();
				// The dialog closes before the target activity starts; position indexes itemArray,
				// whose order matches the adapter's.
				doShare(itemArray[position]);
			}
		});

		// Define what will happen when user clicks "cancel".
		ImageView shareCloseButton = (ImageView) mShareDialog.findViewById(R.id.share_close_button);
		// The close button only dismisses the dialog and does not call the listener's
		// onShareCancelled.
		shareCloseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Logger.logD(TAG, "Share close button clicked");
				mShareDialog.dismiss();
			}
		});

		// Define what will happen when user dismisses dialog.
		mShareDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// Runs on every dismissal (an item pick, the close button or the back key) and
				// only logs.
				Logger.logD(TAG, "Share dialog dismissed.");
			}
		});

		mShareDialog.show();
	}

	/**
	 * Opens URI string resource with given ID in default browser.
	 * @param resId
	 */
	public void showInBrowser(int resId) {

		// A missing resource id raises Resources.NotFoundException, which is logged here instead
		// of propagating.
		try {
			String uri_str = getResources().getString(resId);
			showInBrowser(uri_str);

		} catch (Resources.NotFoundException e) {
			Logger.logE(TAG, "URI string not defined in resources!", e);
		}
	}

	/**
	 * Opens given URI string in default browser.
	 * @param uri
	 */
	public void showInBrowser(String uri) {

		try {
			// Uri.parse throws NullPointerException for a null string, and that exception is
			// caught and logged below.
			Uri uri_ = Uri.parse(uri);
			showInBrowser(uri_);

		} catch (NullPointerException e) {
			Logger.logE(TAG, "URI string is null!", e);
		}
	}

	/**
	 * Opens given URI in default browser.
	 * @param uri
	 */
	public void showInBrowser(Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(uri);
		// startActivity goes through the host activity, so the fragment must be attached when this
		// is called.
		startActivity(intent);
	}

	/**
	 * success starts false and is not changed, so the sharer URL is always opened through a
	 * chooser titled with share_title_twitter.
	 */
	public void shareTwitter() {

		boolean success = false;

		if (success == false) {
			// Open twitter site instead.
			String sharerUrl_t = getResources().getString(R.string.twitter_sharelink_no_app);
			Intent intent_URL_t = new Intent(Intent.ACTION_VIEW, Uri.parse(sharerUrl_t));
			startActivity(Intent.createChooser(intent_URL_t, getResources().getString(R.string.share_title_twitter)));
		}
	}

	/**
	 * Same pattern as shareTwitter, using the instagram_sharelink_no_app and share_title_instagram
	 * resources.
	 */
	public void shareInstagram() {

		boolean success = false;

		if (success == false) {
			String sharerUrl_g = getResources().getString(R.string.instagram_sharelink_no_app);
			Intent intent_URL_g = new Intent(Intent.ACTION_VIEW, Uri.parse(sharerUrl_g));
			startActivity(Intent.createChooser(intent_URL_g, getResources().getString(R.string.share_title_instagram)));
		}
	}

	/**
	 * Same pattern as shareTwitter, using the fb_sharelink_no_app and share_title_fb resources.
	 */
	public void shareFB() {

		boolean success = false;

		if (success == false) {
			String sharerUrl_f = getResources().getString(R.string.fb_sharelink_no_app);
			Intent intent_URL_f = new Intent(Intent.ACTION_VIEW, Uri.parse(sharerUrl_f));
			startActivity(Intent.createChooser(intent_URL_f, getResources().getString(R.string.share_title_fb)));
		}
	}

	/**
	 * Returns true once the send intent has been started and false only when the target lacks a
	 * package or class name; a failed image copy still shares the text.
	 */
	private boolean doShare(ShareTarget target) {

		boolean shared = false;

		if (null != target.packageName && null != target.packageClassName) {
			// Open share dialog.
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			// An explicit component opens the chosen activity directly, without a second system
			// chooser.
			intent.setClassName(target.packageName, target.packageClassName);

			// Define subject and content
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.share_post_subject));

			// Add app link to content
			final String androidAppLink = "https://play.google.com/store/apps/details?id="
					+ getActivity().getApplicationContext().getPackageName();
			// The store link is built from this app's own package name and appended as an HTML
			// paragraph; Html.fromHtml then turns the whole markup into styled text for
			// EXTRA_TEXT.
			final String installAndroidPlayer = "<p>" + getResources().getString(R.string.share_post_android_link)
					+ "<br><a href=\"" + androidAppLink + "\">" + androidAppLink + "</a>";

			intent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(getString(R.string.share_post_text) + installAndroidPlayer));

			// Add image to content.
			// Copy the image from the raw resource to the public pictures folder.
			File imageFile = null;
			InputStream input = null;
			OutputStream output = null;
			try {
				// The name comes from the package name, so every share overwrites the same file.
				// For example, package a.b gives a.b_share.jpg in the public pictures directory.
				imageFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), MyApplication.getInstance()
						.getPackageName() + "_share.jpg");
				input = getResources().openRawResource(R.drawable.share);
				output = new FileOutputStream(imageFile);

				byte[] buf = new byte[1024];
				int len = 0;
				// read returns -1 at end of stream, which ends the loop; each pass writes only the
				// len bytes actually read.
				while ((len = input.read(buf)) > 0) {
					output.write(buf, 0, len);
				}

			} catch (FileNotFoundException e) {
				Logger.logE(TAG, Log.getStackTraceString(e));
				// Clearing imageFile on any failure keeps a partly written file from being
				// attached below.
				imageFile = null;

			} catch (IOException io) {
				Logger.logE(TAG, Log.getStackTraceString(io));
				imageFile = null;

			} finally {
				// Each stream is closed in its own try block, so a failure closing the input still
				// lets the output close.
				try {
					if (input != null) {
						input.close();
					}
				} catch (IOException e) {
					Logger.logE(TAG, Log.getStackTraceString(e));
				}
				try {
					if (output != null) {
						output.close();
					}
				} catch (IOException e) {
					Logger.logE(TAG, Log.getStackTraceString(e));
				}
			}

			// Without a whole copy the post goes out with its text alone.
			if (imageFile != null) {
				// Uri.fromFile gives a file URI pointing into the shared pictures folder, where
				// the receiving app reads the image.
				intent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(imageFile));
			}
			// When the task is reset from the launcher, the shared activity is cleared from this
			// app's task, so the user returns to the app rather than to the share screen.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			intent.setType("image/jpg");
			startActivity(intent);
			shared = true;

		} else {
			Logger.logE(TAG, "Null content");
		}

		return shared;
	}

	// ############################################################################
	//
	// # INNER CLASSES
	//
	// ############################################################################

	class ShareTarget {

		/**
		 * One resolved share target.
		 */
		public final String name;
		public final Drawable icon;
		public final String packageName;
		public final String packageClassName;

		public ShareTarget(String name, Drawable icon, String packageName, String className) {
			this.name = name;
			this.icon = icon;
			this.packageName = packageName;
			this.packageClassName = className;
		}

		@Override
		public String toString() {
			// The adapter's default text binding and any accessibility text use this label.
			return name;
		}
	}
}
