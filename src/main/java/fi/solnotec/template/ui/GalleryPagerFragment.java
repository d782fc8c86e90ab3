package fi.solnotec.template.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import fi.solnotec.log.Logger;
import fi.solnotec.template.atmosphaeres.R;
import fi.solnotec.template.main.MyApplication;
import fi.solnotec.template.model.Gallery;
import fi.solnotec.template.model.GalleryItem;
import fi.solnotec.template.model.IapItem;
import fi.solnotec.template.model.MutableGalleryItem;
import fi.solnotec.template.model.PhotoItem;
import fi.solnotec.template.model.VideoItem;
import fi.solnotec.util.Size;

import java.util.List;
import java.util.Vector;

/**
 * Fragment for rendering GalleryItem objects.
 */
public class GalleryPagerFragment extends Fragment {
    protected static final String TAG = GalleryPagerFragment.class.getSimpleName();
    public static final String TAG_FRAGMENT = TAG;

    protected GalleryItemViewListener mListener;
    protected Context mContext;
    protected Activity mActivity;
    protected ViewPager mPager;
    protected GalleryPagerAdapter mPagerAdapter;
    protected Gallery mGallery;
    protected int mCurrentPageIndex;
    protected View mLeftButton;
    protected View mRightButton;
    protected Animation mAnimLeftButtonIn;
    protected Animation mAnimLeftButtonOut;
    protected Animation mAnimRightButtonIn;
    protected Animation mAnimRightButtonOut;
    protected View mRootView = null;
    /** Observes every MutableGalleryItem shown, from updateItemViews until onDestroyView. */
    protected MutableGalleryItem.GalleryItemChangeListener mItemChangeListener = new MutableGalleryItem.GalleryItemChangeListener() {
        @Override
        public void onGalleryItemChanged(GalleryItem item, List<MutableGalleryItem.ChangeId> changes) {
            // GalleryItem has been changed, update the page
            Logger.logF();
            // The page is looked up when the change arrives, so it follows the item's
            // current position. For an item no longer shown, getIndex gives -1 and
            // getPage(-1) gives null, so nothing is updated.
            View page = mPagerAdapter.getPage(mPagerAdapter.getIndex(item));
            if (page != null) {
                updateItemView(page, item, changes);
            }
        }
    };

    protected class GalleryPagerAdapter extends PagerAdapter {
        private Vector<View> mPages;

        public GalleryPagerAdapter(Vector<View> pages) {
            Logger.logF();
            mPages = pages;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Logger.logD(TAG, "instantiateItem(): " + position);
            View page = mPages.get(position);
            // The same View instance is both the page and its key, which is why isViewFromObject
            // compares the view with the object.
            container.addView(page);
            return page;
        }

        @Override
        public int getCount() {
            return mPages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            Logger.logD(TAG, "destroyItem(): " + position);
            container.removeView((View) object);
        }

        /**
         * Sets the new set of pages.
         *
         * @param pages New set of pages
         */
        public void setPages(Vector<View> pages) {
            Logger.logF();
            // Replaces the list reference only. The caller must call notifyDataSetChanged, as
            // updateItemViews does.
            mPages = pages;
        }

        /**
         * Get the page by using its index.
         *
         * @param index Index to the page
         * @return Page object if found, otherwise null is returned
         */
        public View getPage(int index) {
            Logger.logF();
            View page = null;
            if (index >= 0 && index < getCount()) {
                page = mPages.get(index);
            }
            return page;
        }

        /**
         * Set the page to the specific position.
         * <p/>
         * The new page can be added with option to replace
         * (true) the existing page at the same position
         * or not replace (false).
         *
         * @param index   Index to the page
         * @param page    Page
         * @param replace Flag indicating to replace an existing page or not
         * @return Returns true on success, otherwise false
         */
        public boolean setPage(int index, View page, boolean replace) {
            Logger.logF();
            boolean succeed = false;
            // index == getCount() appends, and replace has no effect there. The caller must call
            // notifyDataSetChanged afterwards.
            if (index >= 0 && index <= getCount()) {
                if (replace && index < getCount()) {
                    mPages.remove(index);
                }
                mPages.add(index, page);
                succeed = true;
            }
            return succeed;
        }

        /**
         * Get index for the specified tagged object.
         *
         * @param tag Object (tag) to find
         * @return Returns index to the page if found, otherwise -1
         */
        public int getIndex(Object tag) {
            Logger.logF();
            int index = -1;
            for (int i = 0; i < mPages.size(); i++) {
                View page = mPages.get(i);
                // Compares by reference. Only the exact GalleryItem instance stored as the page
                // tag matches, not an equal copy.
                if (page.getTag() == tag) {
                    // Found
                    index = i;
                    break;
                }
            }
            return index;
        }
    }

    public static GalleryPagerFragment newInstance() {
        Logger.logF();
        GalleryPagerFragment fragment = new GalleryPagerFragment();

        // Setup the fragment
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    public GalleryPagerFragment() {
        Logger.logF();
        mCurrentPageIndex = 0;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Logger.logF();

        try {
            mListener = (GalleryItemViewListener) activity;
        } catch (ClassCastException e) {
            Logger.logW(TAG, activity.toString() + " does not implement interface " + GalleryItemViewListener.class.getSimpleName());
        }

        mContext = activity;
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logF();

        mRootView = inflater.inflate(R.layout.fragment_gallery_pager, container, false);

        // Left (previous) navigation button
        mLeftButton = mRootView.findViewById(R.id.gallery_pager_left_arrow);
        mLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logF();
                previousItem();
            }
        });
        mAnimLeftButtonIn = AnimationUtils.loadAnimation(mContext, R.anim.slides_left_arrow_in);
        mAnimLeftButtonOut = AnimationUtils.loadAnimation(mContext, R.anim.slides_left_arrow_out);

        // Right (next) navigation button
        mRightButton = mRootView.findViewById(R.id.gallery_pager_right_arrow);
        mRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logF();
                nextItem();
            }
        });
        mAnimRightButtonIn = AnimationUtils.loadAnimation(mContext, R.anim.slides_right_arrow_in);
        mAnimRightButtonOut = AnimationUtils.loadAnimation(mContext, R.anim.slides_right_arrow_out);

        // Pager
        mPager = (ViewPager) mRootView.findViewById(R.id.gallery_pager);
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Do nothing
            }

            @Override
            public void onPageSelected(int index) {
                Logger.logF();

                mLeftButton.setVisibility(View.VISIBLE);
                mRightButton.setVisibility(View.VISIBLE);
                // These checks compare against the previous page, so mCurrentPageIndex must be
                // updated only after them. For example, the left arrow animates in only when
                // leaving page 0.
                if (index == 0) {
                    mLeftButton.startAnimation(mAnimLeftButtonOut);
                } else if (mCurrentPageIndex == 0) {
                    mLeftButton.startAnimation(mAnimLeftButtonIn);
                }
                if (index == mPagerAdapter.getCount() - 1) {
                    mRightButton.startAnimation(mAnimRightButtonOut);
                } else if (mCurrentPageIndex == mPagerAdapter.getCount() - 1) {
                    mRightButton.startAnimation(mAnimRightButtonIn);
                }
                mCurrentPageIndex = index;

                // Update gallery
                if (mListener != null) {
                    View page = mPagerAdapter.getPage(index);
                    GalleryItem item = (GalleryItem) page.getTag();
                    mGallery = MyApplication.getInstance().getGallery();
                    mGallery.select(item);
                    mListener.onGalleryItemMainViewFocused(item, page);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Do nothing
            }
        });

        // Render items
        initItems();
        // Page 0 is reported here directly. Selecting index 0 leaves the pager's current item
        // unchanged, so onPageSelected does not fire for it; any other page it has reported.
        if (mListener != null && mGallery.count() > 0 && mPager.getCurrentItem() == 0) {
            View page = mPagerAdapter.getPage(0);
            GalleryItem item = (GalleryItem) page.getTag();
            mListener.onGalleryItemMainViewFocused(item, page);
        }

        return mRootView;
    }

    @Override
    public void onDestroyView() {
        Logger.logF();
        for (GalleryItem item : mGallery.getAll()) {
            if (item instanceof MutableGalleryItem) {
                ((MutableGalleryItem) item).removeGalleryItemListener(mItemChangeListener);
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        Logger.logF();
        mListener = null;
        super.onDetach();
    }

    /**
     * Show next GalleryItem.
     */
    public void nextItem() {
        Logger.logF();
        // The pager is left unchanged when already on the last page.
        int index = mPager.getCurrentItem() + 1;
        if (index < mPagerAdapter.getCount()) {
            mPager.setCurrentItem(index);
        }
    }

    /**
     * Show previous GalleryItem.
     */
    public void previousItem() {
        Logger.logF();
        // The pager is left unchanged when already on the first page.
        int index = mPager.getCurrentItem() - 1;
        if (index >= 0) {
            mPager.setCurrentItem(index);
        }
    }

    /**
     * Initializes items from the gallery.
     * <p/>
     * If there are no selected item available then it will show the first item in the gallery.
     */
    protected void initItems() {
        Logger.logF();

        mGallery = MyApplication.getInstance().getGallery();

        // Create the initial set of pages
        updateItemViews();

        // Select the item (active in Gallery) and update the current page index
        if (mGallery.selectedCount() == 0) {
            // With nothing selected, the first page is shown.
            mPager.setCurrentItem(0);
        } else {
            GalleryItem item = mGallery.getSelected().get(0);
            int index = mPagerAdapter.getIndex(item);
            if (index >= 0) {
                mPager.setCurrentItem(index);
            } else {
                // Can happen when the selected item produced no view or is a different instance
                // from the page tag.
                Logger.logW(TAG, "GalleryItem is selected but was not found from Pager!");
                mPager.setCurrentItem(0);
            }
        }
    }

    /**
     * Updates pages from latest gallery of GalleryItems.
     */
    public void updateItemViews() {
        Logger.logF();

        // Pages for the pager
        Vector<View> pages = new Vector<>();

        // Create view for each GalleryItem
        for (final GalleryItem item : mGallery.getAll()) {
            View view = createItemView(item);
            // A skipped item leaves fewer pages than gallery items, so page indices stop matching
            // gallery positions.
            if (view != null) {
                pages.add(view);
            } else {
                Log.w(TAG, "Failed to add gallery item: view = null");
            }

            // Observe the content of this item. One listener serves every item, so a second call
            // adds none.
            if (item instanceof MutableGalleryItem) {
                MutableGalleryItem mutableItem = (MutableGalleryItem) item;
                mutableItem.addGalleryItemListener(mItemChangeListener);
            }
        }

        // Create the adapter if not already created
        if (mPagerAdapter == null) {
            mPagerAdapter = new GalleryPagerAdapter(pages);
        } else {
            mPagerAdapter.setPages(pages);
            mPagerAdapter.notifyDataSetChanged();
        }

        // Use custom adapter
        if (mPager != null && mPager.getAdapter() == null) {
            mPager.setAdapter(mPagerAdapter);
        }

        updateArrows();
    }

    /**
     * Creates an item view for the specific GalleryItem.
     *
     * @param item GalleryItem
     * @return Item view
     */
    protected View createItemView(GalleryItem item) {
        View view = null;
        Logger.logF();

        // Get the host activity
        Activity activity = getActivity();
        if (activity == null) {
            Log.w(TAG, "Cannot create item view: activity = null");
        } else {
            LayoutInflater inflater = activity.getLayoutInflater();
            // The pager is passed only for layout parameters. The view is not attached, because
            // instantiateItem adds it to the container.
            View rootView = inflater.inflate(R.layout.gallery_pager_item, mPager, false);
            // A null change list means a full render of every field.
            view = updateItemView(rootView, item, null);
        }

        return view;
    }

    /**
     * Updates an item view for the specific GalleryItem.
     *
     * @param rootView    Item view
     * @param galleryItem GalleryItem
     * @param changes     List of changes in the GalleryItem
     * @return Updated view
     */
    protected View updateItemView(final View rootView, final GalleryItem galleryItem, List<MutableGalleryItem.ChangeId> changes) {
        Logger.logF();

        // Render GalleryItem to this view
        if (getActivity() == null) {
            // Fragment has just detached
        } else {
            TextView rightPanelTitleText = (TextView) rootView.findViewById(R.id.gallery_item_buy_label);
            ImageView buyImage = (ImageView) rootView.findViewById(R.id.gallery_item_buy_icon);
            TextView buyDescription = (TextView) rootView.findViewById(R.id.gallery_item_buy_description);
            Animation rotateAnimation = AnimationUtils.loadAnimation(mContext, R.anim.rotate_around_center_point);
            MyApplication.getInstance().hasDownloadedContentAvailable(galleryItem);
            if (galleryItem.getGalleryItemIapItems() != null) {
                // Only the first IAP item decides ownership, so a non-null list must not be empty.
                boolean isOwned = galleryItem.getGalleryItemIapItems().get(0).getIapItemPurchaseStatus();
                if (isOwned) {
                    rightPanelTitleText.setText(getResources().getString(R.string.gallery_item_right_panel_text_owned));
                    rotateAnimation.cancel();
                    buyImage.setVisibility(View.INVISIBLE);
                    buyDescription.setVisibility(View.INVISIBLE);
                } else {
                    rightPanelTitleText.setText(getResources().getString(R.string.gallery_item_right_panel_text_buy));
                    rotateAnimation.cancel();
                    buyImage.setVisibility(View.VISIBLE);
                    buyDescription.setVisibility(View.VISIBLE);
                }
            }

            ImageView iv = (ImageView) rootView.findViewById(R.id.gallery_item_thumbnail_image);
            Uri thumbImageUri = galleryItem.getGalleryItemThumbnailImageUri();
            if (thumbImageUri != null) {
                iv.setImageURI(thumbImageUri);
            } else {
                iv.setImageResource(R.drawable.default_cover); // Fallback drawable
            }

            ImageView contentType = (ImageView) rootView.findViewById(R.id.gallery_item_content_type);
            TextView contentResolution = (TextView) rootView.findViewById(R.id.gallery_item_content_resolution);
            TextView contentLength = (TextView) rootView.findViewById(R.id.gallery_item_content_length);
            if (galleryItem instanceof VideoItem) {
                contentType.setImageResource(R.drawable.gallery_item_content_type_video);

                // Resolution
                Size res = galleryItem.getGalleryItemResolutionPixels();
                if (res != null) {
                    contentResolution.setText(res.getWidth() + "x" + res.getHeight());
                }

                // Length
                int lengthInSeconds = galleryItem.getGalleryItemLengthMs() / 1000;
                int minutes = lengthInSeconds / 60;
                int seconds = lengthInSeconds % 60;
                if (lengthInSeconds > 0) {
                    contentLength.setText(minutes + ":" + String.format("%02d", seconds));
                }
            } else if (galleryItem instanceof PhotoItem) {
                contentType.setImageResource(R.drawable.gallery_item_content_type_photo);

                // Resolution
                contentResolution.setText(null);
            } else {
                // Resource id 0 clears the image for other item types.
                contentType.setImageResource(0);
                contentResolution.setText(null);
            }

            TextView tv = (TextView) rootView.findViewById(R.id.gallery_item_title_text);
            String title = galleryItem.getGalleryItemTitle();
            if (title != null) {
                tv.setText(title);
            } else {
                tv.setText(mActivity.getString(R.string.gallery_title_default_string));
            }

            View titlePanelLeft = rootView.findViewById(R.id.gallery_item_title_panel_left_container);
            // The click handlers read the item from the view tag at click time.
            titlePanelLeft.setTag(galleryItem);
            titlePanelLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.logF();
                    if (mListener != null) {
                        mListener.onGalleryItemDetailsViewClicked((GalleryItem) v.getTag(), v);
                    }
                }
            });

            View titlePanelRight = rootView.findViewById(R.id.gallery_item_title_panel_right_container);
            if (galleryItem.getGalleryItemIapItems() != null) {
                titlePanelRight.setVisibility(View.VISIBLE);
                titlePanelRight.setTag(galleryItem);
                titlePanelRight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Logger.logF();
                        if (mListener != null) {
                            // rootView is the whole page, passed as pageView.
                            mListener.onGalleryItemPurchaseViewClicked((GalleryItem) v.getTag(), v, rootView);
                        }
                    }
                });
            } else {
                titlePanelRight.setVisibility(View.GONE);
            }

            // This tag is what getIndex and onPageSelected use to map a page back to its item.
            rootView.setTag(galleryItem);
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.logF();
                    if (mListener != null) {
                        mListener.onGalleryItemMainViewClicked((GalleryItem) v.getTag(), v);
                    }
                }
            });
        }

        return rootView;
    }

    /**
     * Update arrows (previous and next) so that they are visible when previous or next item is available.
     * <p/>
     * If first item is visible then previous button is hidden. If last item is visible then next
     * button is hidden.
     */
    protected void updateArrows() {
        Logger.logF();

        int index = mPager.getCurrentItem();
        // index <= 0 also covers an empty pager. With no pages, getCount() - 1 is -1, so the right
        // arrow is hidden too.
        mLeftButton.setVisibility(index <= 0 ? View.INVISIBLE : View.VISIBLE);
        mRightButton.setVisibility(index >= mPagerAdapter.getCount() - 1 ? View.INVISIBLE : View.VISIBLE);
    }
}
