// Stand-in for the 360° renderer SDK: the source of an image, decoded with BitmapFactory.
package fi.solnotec.orion360.source;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import fi.solnotec.log.Logger;

import java.io.IOException;
import java.io.InputStream;

/**
 * An image source: asset:// URIs from the assets, others (file://, content://, plain paths) from
 * their files. An image that can't be decoded is an invalid URI.
 */
public class OrionImageSource extends OrionSource {

    protected static final String TAG = OrionImageSource.class.getSimpleName();

    private Bitmap mBitmap;

    /** Creates the source and decodes the image of the URI. */
    public OrionImageSource(Context context, String uri, OrionSourceListener listener) {
        super(uri, listener);
        try {
            String asset = getAssetPath();
            Uri parsed = Uri.parse(uri);
            if (asset == null && parsed.getScheme() == null) {
                mBitmap = BitmapFactory.decodeFile(uri);
            } else {
                InputStream in = asset != null ? context.getAssets().open(asset)
                        : context.getContentResolver().openInputStream(parsed);
                try {
                    mBitmap = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            }
        } catch (IOException | SecurityException e) {
            Logger.logW(TAG, "Could not open image " + uri + ": " + e.getMessage());
        }
        if (mBitmap == null) {
            mListener.onInvalidURI(this);
        }
    }

    @Override
    public void releaseSource() {
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }
}
