package fi.solnotec.template.model;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import fi.solnotec.log.Logger;
import fi.solnotec.util.FileUtils;

import java.util.List;

/**
 * Chooses the item creator for a file by the MIME type of its extension.
 */
public class GalleryItemFactory {

	// CONSTANTS

	protected static final String TAG = GalleryItemFactory.class.getSimpleName();

	// PUBLIC INTERFACE

	/**
	 * Returns VideoItems for a video file and PhotoItems for an image file, or null when the file
	 * is neither.
	 */
	public List<GalleryItem> create(String uri) {
		Logger.logF();

		Uri source = Uri.parse(uri);
		String extension = FileUtils.getExtension(source.getLastPathSegment(), false);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());

		if (mimeType != null && mimeType.startsWith("video")) {
			return new VideoItem().create(source);
		} else if (mimeType != null && mimeType.startsWith("image")) {
			return new PhotoItem().create(source);
		}

		Logger.logW(TAG, "Unknown content type: " + uri);
		return null;
	}
}
