/*
 * Gallery item for a single photo that also acts as a creator: given a source URI, it returns a
 * one-item list holding a new PhotoItem for that URI, or an empty list when the URI contains the
 * app's thumbnail marker string.
 */
package fi.solnotec.template.model;

import android.net.Uri;

import fi.solnotec.log.Logger;
import fi.solnotec.template.atmosphaeres.R;
import fi.solnotec.template.main.MyApplication;

import java.util.ArrayList;
import java.util.List;

public class PhotoItem extends MutableGalleryItemBase implements GalleryItemCreator {

	// CONSTANTS

	protected static final String TAG = PhotoItem.class.getSimpleName();

	// CONSTRUCTION

	public PhotoItem() {
		Logger.logF();
	}

	public PhotoItem(Uri photoUri) {
		Logger.logF();
		// Set directly on the field, so no change notification fires.
		mGalleryItemContentUri = photoUri;
	}

	// PUBLIC INTERFACE

	@Override
	public List<GalleryItem> create(Uri source) {
		Logger.logF();

		List<GalleryItem> items = new ArrayList<GalleryItem>();
		if (source.toString().contains(MyApplication.getInstance().getString(R.string.gallery_thumbnail_identification_string))) {
			Logger.logW(TAG, "Not creating gallery item: thumb file " + source.toString());
		} else {
			PhotoItem item = new PhotoItem(source);
			items.add(item);
		}

		return items;
	}
}
