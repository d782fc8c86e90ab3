package fi.solnotec.template.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import fi.solnotec.log.Logger;
import fi.solnotec.template.atmosphaeres.R;
import fi.solnotec.template.main.MyApplication;
import fi.solnotec.template.model.GalleryItem;

/**
 * Shown after a purchase completes. It offers to download or stream the item and reports the
 * choice to the host activity through PurchaseCompleteDialogListener.
 */
public class PurchaseCompleteDialogFragment extends DialogFragment {

    // Log
    private static final String TAG = PurchaseCompleteDialogFragment.class.getSimpleName();
    public static final String TAG_FRAGMENT = TAG;

    // Arguments
    public static final String ARG_KEY_GALLERY_ITEM_ID = "gallery_item_id";

    // Fields
    private PurchaseCompleteDialogListener mListener;
    private Context mContext;
    private GalleryItem mGalleryItem;
    private View mRootView;

    // Listener for getting user actions in dialog back to host activity
    public interface PurchaseCompleteDialogListener {
        public void onPurchaseCompleteDialogClosed();
        public void onPurchaseCompleteDownloadSelected(GalleryItem galleryItem);
        public void onPurchaseCompleteStreamSelected(GalleryItem galleryItem);
        public void onDownloadStateChanged();
    }

    public PurchaseCompleteDialogFragment() {
        // Empty constructor required for DialogFragment
        Logger.logF();
    }

    /**
     * The id travels in the arguments bundle so it survives recreation through the empty
     * constructor. onCreate looks the item up again from it.
     */
    public static PurchaseCompleteDialogFragment newInstance(int galleryItemId) {
        Logger.logF();
        PurchaseCompleteDialogFragment f = new PurchaseCompleteDialogFragment();
        // Passing arguments to the new dialog fragment instance
        Bundle args = new Bundle();
        args.putInt(ARG_KEY_GALLERY_ITEM_ID, galleryItemId);
        f.setArguments(args);
        return f;
    }

    // Override the Fragment.onAttach() method to instantiate the PurchaseCompleteDialogListener
    @Override
    public void onAttach(Activity activity) {
        // If the activity does not implement the listener, mListener stays null and every button
        // here does nothing. mContext is set either way.
        super.onAttach(activity);
        Logger.logF();
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the PurchaseCompleteDialogListener so we can send events to the host
            mListener = (PurchaseCompleteDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, log a warning
            Logger.logW(TAG, activity.toString() + " does not implement interface " +
                    PurchaseCompleteDialogListener.class.getSimpleName());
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
        // A missing argument reads as id 0. The item is looked up afresh on every creation,
        // including after recreation.
        mGalleryItem = MyApplication.getInstance().getGallery().getById(id);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requestFeature must run before the window gets its content, which DialogFragment sets
        // after onCreateView, so the title is removed here.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Hide the dialog title etc. by removing the dialog window's title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logF();
        // A transparent window background lets the layout's own shape show without the default
        // dialog frame.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Inflate the Layout
        mRootView = inflater.inflate(R.layout.purchase_complete_dialog, container, false);

        // CLOSE BUTTON

        // Add listener for close button to notify the host
        ImageView closeButtom = (ImageView) mRootView.findViewById(R.id.purchase_complete_close);
        // The dialog does not dismiss itself here; closing is left to the host.
        closeButtom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onPurchaseCompleteDialogClosed();
                }
            }
        });

        // YES! & DOWNLOAD CONTENT BTN

        // Add listener for selection of content download
        RelativeLayout dlBtn = (RelativeLayout) mRootView.findViewById(R.id.purchase_complete_dl_btn);
        // Nothing happens when no listener is attached, not even the download. Otherwise a
        // download starts only if no downloaded content exists, and onDownloadStateChanged fires
        // only in that case. onPurchaseCompleteDownloadSelected always fires last.
        dlBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    if (!MyApplication.getInstance().hasDownloadedContentAvailable(mGalleryItem)) {
                        MyApplication.getInstance().download(mGalleryItem);
                        if (mListener != null) {
                            mListener.onDownloadStateChanged();
                        }
                    }
                    mListener.onPurchaseCompleteDownloadSelected(mGalleryItem);
                }
            }
        });

        // YES! & STREAM CONTENT BTN

        RelativeLayout streamBtn = (RelativeLayout) mRootView.findViewById(R.id.purchase_complete_stream_btn);
        streamBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                mListener.onPurchaseCompleteStreamSelected(mGalleryItem);
                }
            }
        });

        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logF();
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
        // Cleared so clicks arriving after detach do not reach the old activity; every click
        // handler checks for null.
        mListener = null;
        super.onDetach();
    }
}
