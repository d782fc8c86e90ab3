/*
 * Lays out the gallery's items as gaze-selectable icons around the viewer and forwards gaze events
 * to a GalleryItemViewListener. The constructor makes one SelectablePointerIcon per gallery item,
 * kept in gallery order by the LinkedHashMap, plus a brand logo icon. createItems must then be
 * called with the pointer; it configures each icon through updateItemView and places the icons in
 * rows. Icons start disabled, and show and hide switch them all together, with mIsVisible making
 * repeat calls do nothing.
 */
package fi.solnotec.template.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.net.Uri;
import android.view.View;

import fi.solnotec.log.Logger;
import fi.solnotec.math.QuatF;
import fi.solnotec.math.Vec3F;
import fi.solnotec.orion360.extension.Cursor;
import fi.solnotec.orion360.extension.SelectablePointerIcon;
import fi.solnotec.orion360.item.OrionViewportItem;
import fi.solnotec.template.atmosphaeres.R;
import fi.solnotec.template.main.MyApplication;
import fi.solnotec.template.model.Gallery;
import fi.solnotec.template.model.GalleryItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PlayerGallery {
    protected static final String TAG = PlayerGallery.class.getSimpleName();

    protected PlayerFragment mParent;
    protected OrionViewportItem mPointer;
    protected boolean mIsVisible = false;
    protected Gallery mGallery;
    protected GalleryItemViewListener mListener;
    private SelectablePointerIcon mBrandLogo;

    protected LinkedHashMap<GalleryItem, SelectablePointerIcon> mViews;

    private int mRowCount = 0;
    private int mColCount = 0;
    private int mCurrentRow = 0;
    private int mCurrentCol = 0;

    private static final float GAZE_SELECTION_WATCHER_RANGE_PC = 0.5f;
    private static final float GAZE_DISTANT_WATCHER_RANGE = 1.3f;

    private static final int GAZE_SELECTION_MAX = 120;
    private static final float GAZE_SELECTION_MAX_SCALE = 0.3f;
    private static final float GAZE_SELECTION_POSITION_SCALEF = 0.3f;
    private static final float GAZE_SELECTION_BASE_SCALE = 0.3f;
    private static final Vec3F mFocusFxScale = new Vec3F(1.27f, 1.3f, 1.0f);

    private static final String GAZE_SELECTION_DEFAULT_ASSET = "asset://default_cover.jpg";
    private static final String GAZE_SELECTION_PIE_ASSET = "asset://progress_444_5.png";
    private static final String GAZE_SELECTION_FOCUS_ASSET = "asset://noframe_glow_blue.png";

    private Cursor mCursor;
    private ValueAnimator mCursorFadeInOut;

    // horizontal angle between spaced items
    double mYawStep = 0.25f * Math.PI;

    // vertical angle between spaced items
    float mElevationStep = 0.46f;

    public PlayerGallery(PlayerFragment parent) {
        Logger.logF();
        mParent = parent;
        mGallery = MyApplication.getInstance().getGallery();
        mViews = new LinkedHashMap<GalleryItem, SelectablePointerIcon>();
        // Icons are only created here. They are configured later in createItems, because they need
        // the pointer.
        for (GalleryItem gi : mGallery.getAll()) {
            SelectablePointerIcon view = new SelectablePointerIcon(mParent);
            mViews.put(gi, view);
        }
        mBrandLogo = new SelectablePointerIcon(mParent);
    }

    public void setListener(GalleryItemViewListener listener) {
        Logger.logF();
        mListener = listener;
    }

    public boolean isVisible() {
        Logger.logF();
        return mIsVisible;
    }

    public void toggleVisibility() {
        Logger.logF();
        if (mIsVisible) {
            hide();
        } else {
            show();
        }
    }

    public void show() {
        Logger.logF();
        if (!mIsVisible) {
            mIsVisible = true;
            for (SelectablePointerIcon view : mViews.values()) {
                view.setEnabled(true);
            }
            // show brand logo if only one row of videos
            if (mRowCount == 1) {
                mBrandLogo.setEnabled(true);
            }
        }
    }

    public void hide() {
        Logger.logF();
        if (mIsVisible) {
            mIsVisible = false;
            for (SelectablePointerIcon view : mViews.values()) {
                view.setEnabled(false);
            }
            mBrandLogo.setEnabled(false);
        }
    }

    public void createItems(OrionViewportItem pointer) {
        Logger.logF();
        // The pointer must be stored before createItemViews, because updateItemView and the brand
        // logo both pass mPointer to their icons.
        mPointer = pointer;
        createItemViews();
    }

    protected void createItemViews() {
        Logger.logF();
        for (Map.Entry<GalleryItem, SelectablePointerIcon> gallery_item_entry : mViews.entrySet()) {
            // Configuration runs first and resets each rotation to zero. The placement loop below
            // then sets the real rotation.
            updateItemView(gallery_item_entry.getKey(), gallery_item_entry.getValue());
        }

        int ITEMS_PER_ROW = MyApplication.getInstance().getApplicationContext().getResources().getInteger(R.integer.video_carousel_items_per_row);
        int MAX_ROWS = MyApplication.getInstance().getApplicationContext().getResources().getInteger(R.integer.video_carousel_max_rows);
        int N_VIEWS = mViews.size();
        int N_VIEWS_MAX = ITEMS_PER_ROW * MAX_ROWS;

        // The row count is rounded up: 10 items at 8 per row give 9 / 8 + 1 = 2 rows, at most
        // MAX_ROWS. An empty gallery still gives 1, since -1 / 8 truncates to 0.
        mRowCount = Math.min(MAX_ROWS, (N_VIEWS - 1) / ITEMS_PER_ROW + 1);
        // Counts the items in the last row. 10 items at 8 per row give 2, and an exact multiple
        // such as 16 gives 8 rather than 0.
        mColCount = N_VIEWS % ITEMS_PER_ROW;
        if (mColCount == 0)
            mColCount = ITEMS_PER_ROW;

        // One row spans the whole circle, so 8 items per row give a step of π/4.
        mYawStep = 2.0f * Math.PI / ITEMS_PER_ROW;
        // Centres on yaw zero using the size of the last row. With 3 items at 8 per row, (2 % 8) /
        // 2 = 1, so the yaws are -step, 0 and +step.
        double starting_yaw = -(((N_VIEWS - 1) % ITEMS_PER_ROW) / 2.0f) * mYawStep;
        double starting_elevation = 0.0f;

        // Place items in rows around the viewer
        {
            List<SelectablePointerIcon> views = new ArrayList<SelectablePointerIcon>(mViews.values());
            // Only the first ITEMS_PER_ROW * MAX_ROWS icons are placed. Any later ones keep the
            // zero rotation and base scale from updateItemView.
            for (int i = 0; i < Math.min(N_VIEWS, N_VIEWS_MAX); ++i) {
                SelectablePointerIcon vp = views.get(i);
                mCurrentRow = mRowCount / 2;
                mCurrentCol = 0;

                // Row and column follow list order. At 8 per row, item 9 lands in row 1, column 1:
                // one elevation step of 0.46 up and one yaw step past the start.
                int r = i / ITEMS_PER_ROW;
                int c = i % ITEMS_PER_ROW;
                vp.setPolarRotation(QuatF.fromEulerAnglesZXY(0, (float) (starting_elevation + r * mElevationStep), (float) (starting_yaw + c * mYawStep)));

                // scale up elevation items a little bit
                float scale = (float) Math.max(0.0f, 1.0f + 0.3f * starting_elevation * Math.abs((r - 0.5f * (mRowCount - 1))));
                // The factor grows with the row's distance from the middle row, multiplied by
                // starting_elevation. With starting_elevation at 0 the factor is 1, so each icon
                // gets the base scale of 0.3.
                vp.setScale(scale * GAZE_SELECTION_BASE_SCALE, scale * GAZE_SELECTION_BASE_SCALE);
            }
        }

        // The logo sits straight ahead at 22 degrees up and starts disabled. show() enables it
        // only when there is a single row.
        mBrandLogo.setPolarRotation(QuatF.fromEulerAnglesZXYDeg(0, 22.0f, 0));
        mBrandLogo.setTextureURI("asset://brand_logo.png");
        mBrandLogo.setScale(0.2f, 0.2f);
        mBrandLogo.setPointer(mPointer);
        mBrandLogo.setEnabled(false);
    }

    /**
     * Method where view is updated by data. Inherit and implement this if you want to change the
     * default appearance of the item.
     */
    protected SelectablePointerIcon updateItemView(final GalleryItem item, final SelectablePointerIcon view) {
        Logger.logF();
        // The zero rotation is only an initial value; createItemViews places the icon afterwards.
        view.setPolarRotation(QuatF.fromEulerAnglesZXYDeg(0.0f, 0, 0.0f));
        view.setWatcherRangePercent(GAZE_SELECTION_WATCHER_RANGE_PC);
        view.setDistantWatcherRangePercent(GAZE_DISTANT_WATCHER_RANGE);

        // try to use video thumbnail image, if not use default thumbnail
        boolean usingDefault = true;
        Uri thumbnailUri = item.getGalleryItemThumbnailImageUri();
        if (thumbnailUri != null) {
            String thumbnailPath = thumbnailUri.toString();
            if (thumbnailPath.length() > 0) {
                thumbnailPath = thumbnailPath.substring(thumbnailPath.lastIndexOf('/') + 1);
                thumbnailPath = "asset://" + thumbnailPath + ".jpg";
                view.setTextureURI(thumbnailPath);
                usingDefault = false;
            }
        }
        // Reached when the item has no thumbnail URI or its string is empty.
        if (usingDefault) {
            view.setTextureURI(GAZE_SELECTION_DEFAULT_ASSET);
        }
        view.setPieFXTextureAsset(GAZE_SELECTION_PIE_ASSET);
        view.setFocusFXTextureAsset(GAZE_SELECTION_FOCUS_ASSET);
        view.setScale(GAZE_SELECTION_BASE_SCALE, GAZE_SELECTION_BASE_SCALE);
        view.setFocusFxScale(mFocusFxScale, true);
        view.setSelectionTrigger(GAZE_SELECTION_MAX);
        // Reads the mPointer that createItems stores, so createItems must set it before this runs.
        view.setPointer(mPointer);
        view.setUiThreadListener(new SelectablePointerIcon.Listener() {
            @Override
            public void onSelectionCountUpdate(int selectionCount) {
            }

            @Override
            public void onGazeSelectionFocusGained() {
                Logger.logD(TAG, "Gaze focus gained: " + item.toString());
                // The listener takes a View, so a throwaway View tagged with the icon is passed.
                // Nothing is sent when the fragment has no activity.
                Context c = mParent.getActivity();
                if (mListener != null && c != null) {
                    View v = new View(c);
                    v.setTag(view);
                    mListener.onGalleryItemMainViewFocused(item, v);
                }
            }

            @Override
            public void onGazeSelectionFocusLost() {
                Logger.logD(TAG, "Gaze focus lost: " + item.toString());
                if (mListener != null) {
                    // Losing focus is reported through the same focus callback, with a null item
                    // and a null view.
                    mListener.onGalleryItemMainViewFocused(null, null);
                }
            }

            @Override
            public void onGazeSelectionTrigger() {
                Logger.logD(TAG, "Gaze select: " + item.toString());
                Context c = mParent.getActivity();
                if (mListener != null && c != null) {
                    // The cursor is hidden before the listener runs, just as on gaze retreat.
                    mParent.showCursor(false);
                    View v = new View(c);
                    v.setTag(view);
                    mListener.onGalleryItemMainViewClicked(item, v);
                }
            }

            @Override
            public void onClick() {
            }

            @Override
            public void onDoubleClick() {
            }

            @Override
            public void onLongClick() {
            }

            @Override
            public void onGazeApproach() {
                // The cursor follows gaze distance: it is shown on approach and hidden on retreat
                // or on a completed selection.
                mParent.showCursor(true);
            }

            @Override
            public void onGazeRetreat() {
                mParent.showCursor(false);
            }
        });
        // Icons start disabled until show() enables them, matching mIsVisible starting false.
        view.setEnabled(false);
        return view;
    }
}
