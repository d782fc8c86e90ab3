/*
 * Keeps an ordered list of gallery items and a selection drawn from it, and tells each registered
 * GalleryListener about every add, remove, select and unselect. Items enter one at a time through
 * add(), or in bulk through addLocalContent(), which lists a directory, filters files by name
 * suffix and turns each file into items via the GalleryItemFactory. select() and unselect() act
 * only on items already in the content list. Selection is single by default, so a new selection
 * replaces the old one. A Gallery is itself a MutableGalleryItemBase, so it also carries item
 * fields and change notifications.
 */
package fi.solnotec.template.model;

import fi.solnotec.log.Logger;
import fi.solnotec.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Gallery extends MutableGalleryItemBase {

	// INTERFACES

	public interface GalleryListener {
		public void onGalleryItemAdded(Gallery gallery, GalleryItem item);

		public void onGalleryItemRemoved(Gallery gallery, GalleryItem item);

		public void onGalleryItemSelected(Gallery gallery, GalleryItem item);

		public void onGalleryItemUnselected(Gallery gallery, GalleryItem item);
	}

	// CONSTANTS

	protected static final String TAG = Gallery.class.getSimpleName();

	// MEMBERS

	private boolean mMultiSelect = false;
	private ArrayList<GalleryListener> mListeners;
	private ArrayList<GalleryItem> mContent;
	private ArrayList<GalleryItem> mSelected;
	private GalleryItemFactory mFactory;

	// CONSTRUCTION

	public Gallery() {
		Logger.logF();

		mListeners = new ArrayList<GalleryListener>();
		mContent = new ArrayList<GalleryItem>();
		mSelected = new ArrayList<GalleryItem>();
		mFactory = new GalleryItemFactory();
	}

	// PUBLIC INTERFACE

	public GalleryItemFactory getFactory() {
		Logger.logF();
		return mFactory;
	}

	/**
	 * Returns true only when the listener was not yet registered by equals(); a duplicate is
	 * ignored, so each listener hears each event once.
	 */
	public boolean addListener(GalleryListener listener) {
		Logger.logF();

		boolean didAdd = false;
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
			didAdd = true;
		}

		return didAdd;
	}

	public boolean removeListener(GalleryListener listener) {
		Logger.logF();

		boolean didRemove = false;
		if (mListeners.contains(listener)) {
			mListeners.remove(listener);
			didRemove = true;
		}

		return didRemove;
	}

	/**
	 * Every item passes this check; add() consults it before accepting an item, while
	 * addLocalContent() does not.
	 */
	public boolean isValid(GalleryItem item) {
		Logger.logF();
		return true;
	}

	public boolean contains(GalleryItem item) {
		Logger.logF();
		return mContent.contains(item);
	}

	public void add(GalleryItem item) {
		Logger.logF();

		if (item == null) {
			Logger.logW(TAG, "Cannot add item: null");
		} else if (!isValid(item)) {
			Logger.logW(TAG, "Cannot add item: invalid " + item.toString());
		} else if (mContent.contains(item)) {
			Logger.logW(TAG, "Cannot add item: already exists " + item.toString());
		} else {
			mContent.add(item);
			for (GalleryListener listener : mListeners) {
				listener.onGalleryItemAdded(this, item);
			}
		}
	}

	public void remove(GalleryItem item) {
		Logger.logF();

		if (item == null) {
			Logger.logW(TAG, "Cannot remove item: null");
		} else if (!mContent.contains(item)) {
			Logger.logW(TAG, "Cannot remove item: does not exist " + item.toString());
		} else {
			mContent.remove(item);
			// A removed item leaves the selection too, with no onGalleryItemUnselected for it.
			mSelected.remove(item);
			for (GalleryListener listener : mListeners) {
				listener.onGalleryItemRemoved(this, item);
			}
		}
	}

	public int count() {
		Logger.logF();
		return mContent.size();
	}

	public GalleryItem get(int index) {
		Logger.logF();
		return mContent.get(index);
	}

	/**
	 * Linear scan that returns the first item whose id matches, or null when none does.
	 */
	public GalleryItem getById(int id) {
		Logger.logF();

		GalleryItem found = null;

		for (GalleryItem item : mContent) {
			if (item.getGalleryItemId() == id) {
				found = item;
				break;
			}
		}

		return found;
	}

	/**
	 * Returns the backing list itself, so changes made through it skip the checks and listener
	 * calls of add() and remove().
	 */
	public ArrayList<GalleryItem> getAll() {
		Logger.logF();
		return mContent;
	}

	public void select(GalleryItem item) {
		Logger.logF();

		if (item == null) {
			Logger.logW(TAG, "Cannot select item: null");
		} else if (!mContent.contains(item)) {
			Logger.logW(TAG, "Cannot select item: does not exist " + item.toString());
		} else if (mSelected.contains(item)) {
			Logger.logW(TAG, "Cannot select item: already selected " + item.toString());
		} else {
			// In single-select mode the earlier selection is dropped without
			// onGalleryItemUnselected calls: with [A] selected, select(B) leaves [B], and
			// listeners hear only onGalleryItemSelected for B.
			if (!mMultiSelect) {
				mSelected.clear();
			}
			mSelected.add(item);
			for (GalleryListener listener : mListeners) {
				listener.onGalleryItemSelected(this, item);
			}

		}
	}

	public void unselect(GalleryItem item) {
		Logger.logF();

		if (item == null) {
			Logger.logW(TAG, "Cannot unselect item: null");
		} else if (!mContent.contains(item)) {
			Logger.logW(TAG, "Cannot unselect item: does not exist " + item.toString());
		} else if (!mSelected.contains(item)) {
			Logger.logW(TAG, "Cannot unselect item: not selected " + item.toString());
		} else {
			mSelected.remove(item);
			for (GalleryListener listener : mListeners) {
				listener.onGalleryItemUnselected(this, item);
			}
		}
	}

	public void clearSelection() {
		Logger.logF();

		// Selected items are copied and the selection is cleared before any callback, so listeners
		// see an empty selection while being told of each unselected item.
		ArrayList<GalleryItem> clear = new ArrayList<GalleryItem>();
		for (GalleryItem item : mSelected) {
			clear.add(item);
		}

		mSelected.clear();

		for (GalleryItem item : clear) {
			for (GalleryListener listener : mListeners) {
				listener.onGalleryItemUnselected(this, item);
			}
		}
	}

	public int selectedCount() {
		Logger.logF();
		return mSelected.size();
	}

	public ArrayList<GalleryItem> getSelected() {
		Logger.logF();
		return mSelected;
	}

	public void addLocalContent(String path, String... supportedExtensions) {
		Logger.logF();

		Logger.logD(TAG, "Searching content from path: " + path);
		File dirFile = new File(path);
		// A missing path returns early; a path that exists but is not a directory makes
		// listFiles() return null, which the else branch logs.
		if (!dirFile.exists()) {
			Logger.logW(TAG, "Path " + path + " does not exist!");
			return;
		}

		File[] files = dirFile.listFiles();
		if (files != null) {
			Logger.logD(TAG, "Files found: " + files.length);
			Logger.logD(TAG, "Including files with extensions: " + StringUtil.join(", ", Arrays.asList(supportedExtensions)));

			int addCount = 0;
			for (int i = 0; i < files.length; i++) {
				String filename = files[i].getName();
				Logger.logD(TAG, "File: " + filename);

				boolean isExtensionOk = false;
				boolean didAdd = false;
				// Matching is a case-sensitive suffix test, and the break means only the first
				// matching extension is used; with no extensions given, every file is skipped.
				for (String extension : supportedExtensions) {
					if (filename.endsWith(extension)) {
						isExtensionOk = true;

						String fullUri = path + File.separator + filename;
						// A null result from the factory is logged and adds nothing, while an
						// empty list adds nothing without a log line.
						List<GalleryItem> newItems = mFactory.create(fullUri);
						if (newItems != null) {
							for (GalleryItem newItem : newItems) {
								// Items go straight into mContent without add()'s null, validity
								// and duplicate checks, though listeners are still notified for
								// each one.
								mContent.add(newItem);
								didAdd = true;
								Logger.logV(TAG, "Added file: " + filename);

								for (GalleryListener listener : mListeners) {
									listener.onGalleryItemAdded(this, newItem);
								}

							}
						} else {
							Logger.logV(TAG, "Did not add file: " + filename);
						}
						break;
					}
				}

				if (!isExtensionOk) {
					Logger.logV(TAG, "Skipping file based on filename extension: " + filename);
				} else {
					// addCount counts files that yielded at least one item, not items: a file
					// producing two items adds one.
					if (didAdd) {
						addCount++;
					}
				}
			}

			Logger.logV(TAG, "Added " + addCount + " files.");
		} else {
			Logger.logD(TAG, "No files were found from path: " + path);
		}
	}
}
