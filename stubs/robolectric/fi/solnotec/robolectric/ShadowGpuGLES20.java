// Stand-in for the device's GPU: a Robolectric shadow of GLES20 (replacing Robolectric's own,
// which it extends) that also answers glGetIntegerv(GL_MAX_TEXTURE_SIZE), so that the renderer's
// OrionContext learns a texture size and makes sources.
package fi.solnotec.robolectric;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * GLES20 with a GPU whose largest texture is {@value #MAX_TEXTURE_SIZE} pixels.
 */
@Implements(GLES20.class)
public class ShadowGpuGLES20 extends ShadowGLES20 {

    protected static final String TAG = ShadowGpuGLES20.class.getSimpleName();

    /** The largest texture size of the stand-in GPU. */
    public static final int MAX_TEXTURE_SIZE = 4096;

    /** Answers GL_MAX_TEXTURE_SIZE; other parameters are left as they are. */
    @Implementation
    protected static void glGetIntegerv(int pname, int[] params, int offset) {
        if (pname == GLES20.GL_MAX_TEXTURE_SIZE) {
            params[offset] = MAX_TEXTURE_SIZE;
        }
    }
}
