/*
 * Turns one video source URI into a one-element list holding a VideoItem for it. A thumbnail is
 * looked for beside the video: the path without its extension, plus the gallery thumbnail
 * identification string, plus .jpg, then .png. If neither exists, the application is asked to
 * create the jpg. The title is the file name without directory or extension.
 */
package fi.solnotec.template.model;

import android.net.Uri;

import fi.solnotec.log.Logger;
import fi.solnotec.template.atmosphaeres.R;
import fi.solnotec.template.main.MyApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A VideoItem represents a video from a Gallery.
 */
public class VideoItem extends MutableGalleryItemBase implements GalleryItemCreator {
    protected static final String TAG = VideoItem.class.getSimpleName();

    public VideoItem() {
        Logger.logF();
    }

    public VideoItem(Uri videoUri) {
        Logger.logF();
        setGalleryItemContentUri(videoUri);
    }

    @Override
    public List<GalleryItem> create(Uri source) {
        List<GalleryItem> items = new ArrayList<GalleryItem>();

        VideoItem item = new VideoItem(source);
        String videoPath = source.toString();
        String thumbPath = null;
        boolean thumbExist = false;
        // Everything before the last dot, so ".../clips/sea.mp4" gives ".../clips/sea". The source
        // must contain a dot; with none, lastIndexOf returns -1 and substring throws.
        String thumbStartPath = videoPath.substring(0, videoPath.lastIndexOf('.'));

        // Check for thumbnail image (jpg)
        String thumbAutoJpgPath = thumbStartPath + MyApplication.getInstance().getString(R.string.gallery_thumbnail_identification_string) + ".jpg";
        File thumbAutoJpgFile = new File(thumbAutoJpgPath);
        if (thumbAutoJpgFile.exists()) {
            thumbPath = thumbAutoJpgPath;
            thumbExist = true;
        } else {
            // Check for thumbnail image (png)
            String thumbAutoPngPath = thumbStartPath + MyApplication.getInstance().getString(R.string.gallery_thumbnail_identification_string) + ".png";
            File thumbAutoPngFile = new File(thumbAutoPngPath);
            if (thumbAutoPngFile.exists()) {
                thumbPath = thumbAutoPngPath;
                thumbExist = true;
            }
        }

        // Thumbnail doesn't exist, attempt to create a new thumbnail
        if (!thumbExist) {
            // Creation may not produce a file, so the jpg is used only if it exists afterwards;
            // only the jpg name is ever generated.
            MyApplication.getInstance().createThumbnailForVideoIfNotExist(videoPath, thumbAutoJpgPath);
            File thumbFile = new File(thumbAutoJpgPath);
            if (thumbFile.exists()) {
                thumbPath = thumbAutoJpgPath;
                thumbExist = true;
            }
        }

        if (thumbExist) {
            try {
                item.setGalleryItemThumbnailImageUri(Uri.parse(thumbPath));
            } catch (NullPointerException e) {
                Logger.logE(TAG, "Failed to construct thumbnail image URI", e);
            }
        }

        try {
            // Text between the last separator and the last dot, so ".../clips/sea.mp4" gives
            // "sea". If the last dot precedes the last separator, as in "/a.b/c", substring throws
            // and the title stays unset.
            item.setGalleryItemTitle(videoPath.substring(videoPath.lastIndexOf(File.separatorChar) + 1, videoPath.lastIndexOf('.')));
        } catch (IndexOutOfBoundsException e) {
            Logger.logE(TAG, "Failed to parse video title from filename: " + videoPath, e);
        }

        items.add(item);
        return items;
    }
}
