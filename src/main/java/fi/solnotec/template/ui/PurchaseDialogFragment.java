/*
 * Shows the purchase and download choices for one gallery item and reports what the user does to
 * the host activity through PurchaseDialogListener. newInstance puts the item id in the arguments,
 * onCreate turns it into mGalleryItem, and onCreateView builds one row per in-app item with its
 * resolution, length, size and title. Each row's button buys, starts a download, or asks before
 * cancelling or deleting content, depending on ownership and the live download state. onAttach
 * sets the listener and onDetach clears it, so every callback is guarded by a null check; onResume
 * sizes the window once the dialog is shown.
 */
package fi.solnotec.template.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fi.solnotec.log.Logger;
import fi.solnotec.template.atmosphaeres.R;
import fi.solnotec.template.main.MyApplication;
import fi.solnotec.template.main.MyIapItem;
import fi.solnotec.template.model.GalleryItem;
import fi.solnotec.template.model.IapItem;
import fi.solnotec.util.Size;
import fi.solnotec.util.StringUtil;

import java.util.List;

public class PurchaseDialogFragment extends DialogFragment {

    // Log
    private static final String TAG = PurchaseDialogFragment.class.getSimpleName();
    /**
     * Holds the same string as TAG, the simple class name, and is public so callers can use it as
     * the fragment tag.
     */
    public static final String TAG_FRAGMENT = TAG;

    // Arguments
    public static final String ARG_KEY_GALLERY_ITEM_ID = "gallery_item_id";

    // Styles
    static final int DIALOG_THEME_HOLO_DARK = 2;

    // Fields
    private PurchaseDialogListener mListener;
    /**
     * Host activity saved in onAttach; divider views, string lookups and the confirmation
     * AlertDialogs are all built on it, and onDetach leaves it set.
     */
    private Context mContext;
    /**
     * Looked up in onCreate from the argument id; every row's download and delete checks use this
     * item, not the row's own wrapped gallery item, so all rows show the same download state.
     */
    private GalleryItem mGalleryItem;
    /**
     * Inflated in onCreateView and returned as the dialog's content.
     */
    private View mRootView;

    // Listener for getting user actions in dialog back to host activity
    public interface PurchaseDialogListener {
        /**
         * Declared for the host, but nothing in this class calls it; the close button only
         * dismisses.
         */
        public void onPurchaseDialogClosed();
        /**
         * Receives the row's SKU when the user taps an item that is not yet owned.
         */
        public void onPurchaseRequested(String iapSku);
        /**
         * Called after a download is started, cancelled or deleted so the host can refresh its own
         * views.
         */
        public void onDownloadStateChanged();
        /**
         * Called instead of starting a download when an owned, not downloaded item is tapped with
         * no network.
         */
        public void onButtonClickedInOfflineMode();
    }

    public PurchaseDialogFragment() {
        // Empty constructor required for DialogFragment
        Logger.logF();
    }

    /**
     * Use this rather than the constructor: the id goes into the arguments Bundle, which the
     * framework keeps when it recreates the fragment, and onCreate reads it back.
     */
    public static PurchaseDialogFragment newInstance(int galleryItemId) {
        Logger.logF();
        PurchaseDialogFragment f = new PurchaseDialogFragment();
        // Passing arguments to the new dialog fragment instance
        Bundle args = new Bundle();
        args.putInt(ARG_KEY_GALLERY_ITEM_ID, galleryItemId);
        f.setArguments(args);
        return f;
    }

    // Override the Fragment.onAttach() method to instantiate the PurchaseDialogListener
    @Override
    public void onAttach(Activity activity) {
        // If the cast below fails, mListener stays null and the dialog still works, but every host
        // callback is skipped.
        super.onAttach(activity);
        Logger.logF();
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the PurchaseDialogListener so we can send events to the host
            mListener = (PurchaseDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, log a warning
            Logger.logW(TAG, activity.toString() + " does not implement interface " +
                    PurchaseDialogListener.class.getSimpleName());
        }
        // Save the context for showing dialogs etc.
        mContext = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logF();
        // Fetch arguments from bundle and look up the gallery item
        int id = getArguments().getInt(ARG_KEY_GALLERY_ITEM_ID);
        // getInt returns 0 when the key is absent, so a fragment built without newInstance looks
        // up id 0.
        mGalleryItem = MyApplication.getInstance().getGallery().getById(id);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requestFeature has to run before the window gets its content, which happens after this
        // method returns, so the title is removed here rather than in onCreateView.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Hide the dialog title etc. by removing the dialog window's title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        Logger.logF();
        // A transparent window background lets only the inflated layout's own background show
        // around the content.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Inflate the Layout
        mRootView = inflater.inflate(R.layout.purchase_dialog, container, false);


        // TITLE bar
        TextView title = (TextView) mRootView.findViewById(R.id.purchase_title_text);
        // The localized title prefix and the gallery item's title are joined with one space.
        title.setText(getResources().getString(R.string.purchase_dialog_title) + " " + mGalleryItem.getGalleryItemTitle());

        // MESSAGE
        TextView message = (TextView) mRootView.findViewById(R.id.purchase_message_text);
        message.setText(getResources().getString(R.string.purchase_dialog_message));

        // CLOSE BUTTON

        // Add listener for close button to dismiss dialog
        ImageView closeButton = (ImageView) mRootView.findViewById(R.id.purchase_close);
        // Dismisses directly; the host is not told through onPurchaseDialogClosed.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // PURCHASE ITEMS

        List<IapItem> items = mGalleryItem.getGalleryItemIapItems();
        // With an empty list no rows are added and the container stays as inflated.
        if (items.size() > 0) {
            LinearLayout purchaseItemLayout = (LinearLayout) mRootView.findViewById(R.id.purchase_item_container);
            // Dividers go only before rows after the first, so n items give n minus 1 dividers;
            // three items lay out as row, divider, row, divider, row.
            boolean isTopItem = true;

            for (IapItem item : items) {

                // If the item we're in is NOT the top item, add a divider
                if (!isTopItem) {
                    // Add divider
                    View divider = new View(mContext);
                    // Full-width divider whose height and vertical margins come from dimension
                    // resources.
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            getResources().getDimensionPixelSize(R.dimen.purchase_dialog_item_divider_height)
                    );
                    divider.setBackgroundColor(getResources().getColor(R.color.purchase_divider_gray));
                    int marginTop = getResources().getDimensionPixelSize(R.dimen.purchase_dialog_item_divider_margin_top);
                    int marginBottom = getResources().getDimensionPixelSize(R.dimen.purchase_dialog_item_divider_margin_bottom);
                    lp.setMargins(0, marginTop, 0, marginBottom);
                    divider.setLayoutParams(lp);
                    purchaseItemLayout.addView(divider);
                }

                // container is passed only so the row gets matching layout params; attach is false
                // because the row is added to purchaseItemLayout by hand at the end of the loop.
                final View view = inflater.inflate(R.layout.purchase_item, container, false);
                final TextView resText = (TextView) view.findViewById(R.id.purchase_item_res_text);
                final TextView lenText = (TextView) view.findViewById(R.id.purchase_item_len_text);
                final TextView sizeText = (TextView) view.findViewById(R.id.purchase_item_size_text);
                final TextView verText = (TextView) view.findViewById(R.id.purchase_item_version_text);
                final TextView dlStateText = (TextView) view.findViewById(R.id.purchase_item_dl_text);
                final ImageView dlIcon = (ImageView) view.findViewById(R.id.purchase_item_dl_img);

                // If the IapItem is backed by MyIapItem which is a wrapper for GalleryItem, dig data from there
                if (item instanceof MyIapItem) {
                    // Size, length and resolution exist only on the wrapped gallery item, so rows
                    // backed by other IapItem types keep the layout's default texts.
                    GalleryItem gItem = ((MyIapItem) item).getIapItemGalleryItem();

                    if (gItem != null) {
                        Size res = gItem.getGalleryItemResolutionPixels();
                        if (res != null) {
                            // Shown as width x height, for example 1920x1080.
                            resText.setText(res.getWidth() + "x" + res.getHeight());
                        }
                        // Milliseconds are truncated to whole seconds: 125400 ms gives 125 s, so
                        // min is 2, sec is 5 and the text reads 02:05; minutes over 99 print with
                        // more digits.
                        int len = gItem.getGalleryItemLengthMs() / 1000;
                        int min = len / 60;
                        int sec = len % 60;
                        // A length under one second gives len 0 and leaves the length text
                        // unchanged.
                        if (len > 0) {
                            lenText.setText(String.format("%02d", min) + ":" + String.format("%02d", sec));
                        }
                        // The byte count is formatted by StringUtil, passing true as its second
                        // argument.
                        sizeText.setText(StringUtil.getHumanReadableByteCount(gItem.getGalleryItemSizeBytes(), true));
                    }
                }
                // Parse title
                String iapTitle = item.getIapItemTitle();
                // removing text from the last "(" character onward
                if (iapTitle.contains("(")) {
                    // Cuts from the last parenthesis only, so "Full HD (Pack)" becomes "Full HD "
                    // with its trailing space, and "A (b) (c)" becomes "A (b) ".
                    iapTitle = iapTitle.substring(0,iapTitle.lastIndexOf('('));
                }

                verText.setText(iapTitle);

                // These are final so the click handler can capture them; isOwned stays as captured
                // while the download state is asked again on click.
                final String sku = item.getIapItemSku();
                final boolean isOwned = item.getIapItemPurchaseStatus();
                final boolean isDownloaded = MyApplication.getInstance().hasDownloadedContentAvailable(mGalleryItem);
                final boolean isDownloading = MyApplication.getInstance().isDownloading(mGalleryItem);

                // Owned rows show the download state; rows not owned show BUY followed by the
                // store price.
                if (isOwned) {

                    // Buttons layout
                    if (isDownloading) {

                        // While a download runs the icon is hidden and only the downloading text
                        // shows.
                        dlIcon.setVisibility(View.GONE);
                        dlStateText.setText(mContext.getResources().getString(R.string.purchase_dialog_download_btn_state_downloading));

                    } else {

                        // If currently NOT downloading, show folder icon based on downloaded status
                        if (isDownloaded) {
                            // Downloaded content shows the downloaded icon with the remove label,
                            // since tapping will offer to delete it.
                            dlIcon.setVisibility(View.VISIBLE);
                            dlStateText.setText(mContext.getResources().getString(R.string.purchase_dialog_download_btn_state_remove));
                            dlIcon.setBackgroundResource(R.drawable.dwnloaded);
                        } else {
                            dlIcon.setVisibility(View.VISIBLE);
                            dlStateText.setText(mContext.getResources().getString(R.string.purchase_dialog_download_btn_state_download));
                            dlIcon.setBackgroundResource(R.drawable.dwnload);
                        }
                    }
                } else {
                    // Currently not purchased, should be purchased
                    dlStateText.setText("BUY " + item.getIapItemPrice());
                }

                // The handler asks isDownloading and hasDownloadedContentAvailable again at tap
                // time, so a download that ended after the dialog opened is handled by its current
                // state, not the inflate-time flags.
                LinearLayout dlBtn = (LinearLayout) view.findViewById(R.id.purchase_item_dl_container);
                dlBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (isOwned) {
                            // Is in possession

                            // DOWNLOADING (IN PROGRESS)
                            if (MyApplication.getInstance().isDownloading(mGalleryItem)) {

                                // Only the positive button acts; any other button falls to default
                                // and leaves the download running.
                                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {

                                            // YES: Delete and CANCEL download
                                            case DialogInterface.BUTTON_POSITIVE:
                                                // The download is cancelled first and its content
                                                // then deleted, after which the row is reset to the
                                                // plain download label and icon.
                                                MyApplication.getInstance().cancelDownload(mGalleryItem);
                                                MyApplication.getInstance().deleteDownloadedGalleryItem(mGalleryItem);
                                                dlStateText.setText(mContext.getResources().getString(R.string.purchase_dialog_download_btn_state_download));

                                                dlIcon.setBackgroundResource(R.drawable.dwnload);
                                                dlIcon.setVisibility(View.VISIBLE);
                                                if (mListener != null) {
                                                    mListener.onDownloadStateChanged();
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                };

                                // Built on the host activity's context.
                                AlertDialog.Builder builder = new AlertDialog.Builder(mContext, DIALOG_THEME_HOLO_DARK);
                                // Built on the host activity with the theme constant, and shown
                                // over this dialog, which stays open.
                                builder.setMessage(mContext.getResources().getString(R.string.purchase_dialog_download_confirmation_msg))
                                        .setPositiveButton(mContext.getResources().getString(R.string.purchase_dialog_download_confirmation_btn_positive),
                                                dialogClickListener)
                                        .setNegativeButton(mContext.getResources().getString(R.string.purchase_dialog_download_confirmation_btn_negative),
                                                dialogClickListener).show();
                            } else {

                                // NOT DOWNLOADING

                                // Valid content files found
                                if (MyApplication.getInstance().hasDownloadedContentAvailable(mGalleryItem)) {

                                    // Same confirmation pattern as the cancel dialog, but for
                                    // deleting content that finished downloading.
                                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {

                                                // YES: Delete downloaded content
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    Logger.logD(TAG, "Downloaded content found: "
                                                            + mGalleryItem.getGalleryItemTitle() + ", deleting...");
                                                    // After deletion the row returns to the download
                                                    // state and the item is selected again in the
                                                    // gallery.
                                                    MyApplication.getInstance().deleteDownloadedGalleryItem(mGalleryItem);
                                                    dlStateText.setText(mContext.getResources().getString(R.string.purchase_dialog_download_btn_state_download));
                                                    dlIcon.setBackgroundResource(R.drawable.dwnload);
                                                    dlIcon.setVisibility(View.VISIBLE);
                                                    if (mListener != null) {
                                                        mListener.onDownloadStateChanged();
                                                    }
                                                    MyApplication.getInstance().getGallery().select(mGalleryItem);
                                                    break;
                                                // Negative just closes the confirmation; nothing is
                                                // deleted.
                                                case DialogInterface.BUTTON_NEGATIVE:
                                                    break;
                                            }
                                        }
                                    };

                                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext, DIALOG_THEME_HOLO_DARK);
                                    builder.setMessage(mContext.getResources().getString(R.string.purchase_dialog_delete_msg))
                                            .setPositiveButton(mContext.getResources().getString(R.string.purchase_dialog_download_confirmation_btn_positive),
                                                    dialogClickListener)
                                            .setNegativeButton(mContext.getResources().getString(R.string.purchase_dialog_download_confirmation_btn_negative),
                                                    dialogClickListener).show();

                                } else if (!MyApplication.getInstance().hasDownloadedContentAvailable(mGalleryItem)) {

                                    // NOT DOWNLOADING, NO FILES DOWNLOADED

                                    if (MyApplication.getInstance().isNetworkAvailable()) {

                                        // Start downloading the content
                                        MyApplication.getInstance().download(mGalleryItem);

                                        // Show downloading state
                                        dlStateText.setText(mContext.getResources().getString(R.string.purchase_dialog_download_btn_state_downloading));
                                        // The row is switched to the downloading look before the
                                        // dismiss below, so the host's onDownloadStateChanged sees
                                        // the started download.
                                        dlIcon.setVisibility(View.GONE);
                                        if (mListener != null) {
                                            mListener.onDownloadStateChanged();
                                        }

                                        // Dismiss dialog
                                        dismiss();
                                    } else {
                                        // Offline mode!
                                        if (mListener != null) {
                                            // No download starts and the dialog stays open; the
                                            // host decides how to tell the user.
                                            mListener.onButtonClickedInOfflineMode();
                                        }
                                    }


                                }
                            }

                        } else {
                            // Should BUY
                            if (mListener != null) {
                                // The dialog stays open; completing the purchase is left to the
                                // host, which gets only the SKU.
                                mListener.onPurchaseRequested(sku);
                            }
                        }

                    }
                });

                // Add view
                purchaseItemLayout.addView(view);

                // Set next flag false to add dividers
                isTopItem = false;

            } // Iterating trough IapItem ends here

        }

        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logF();
        // Set the dialog size
        Window window = getDialog().getWindow();
        Point size = new Point();
        Display display = window.getWindowManager().getDefaultDisplay();
        display.getSize(size);
        int width = size.x;
        // Width is 95% of the display width, truncated: a 1080 px wide display gives 1026 px;
        // height follows the content.
        window.setLayout((int) (width * 0.95), ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
    }

    @Override
    public void onPause() {
        Logger.logF();
        super.onPause();
    }

    // Override the Fragment.onDetach() method to release the listener
    @Override
    public void onDetach() {
        Logger.logF();
        // Confirmation dialogs can still be answered after detach; with the listener null their
        // callbacks skip the host.
        mListener = null;
        super.onDetach();
    }
}
