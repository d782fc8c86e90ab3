package fi.solnotec.util;

/**
 * Immutable width and height pair, e.g. a video resolution in pixels. Sizes are equal when
 * both dimensions are equal.
 */
public final class Size {

    protected static final String TAG = Size.class.getSimpleName();

    private final int mWidth;
    private final int mHeight;

    /**
     * Creates a size of the given width and height.
     */
    public Size(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    /** Returns the width. */
    public int getWidth() {
        return mWidth;
    }

    /** Returns the height. */
    public int getHeight() {
        return mHeight;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Size)) {
            return false;
        }
        Size other = (Size) o;
        return mWidth == other.mWidth && mHeight == other.mHeight;
    }

    @Override
    public int hashCode() {
        return 31 * mWidth + mHeight;
    }
}
