package fi.solnotec.template.model;

import android.net.Uri;

import java.util.List;

/**
 * Makes gallery items of one kind from a source.
 */
public interface GalleryItemCreator {

	/** Returns the items made from the source; empty when the source gives none. */
	public List<GalleryItem> create(Uri source);
}
