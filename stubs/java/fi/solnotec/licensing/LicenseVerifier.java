// Stand-in for the 360° renderer SDK's licence check: it reads the licence file it is given and
// refuses it. No licence is accepted, whatever the file holds.
package fi.solnotec.licensing;

import android.content.Context;
import android.content.res.Resources;

import fi.solnotec.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Verifies one licence file, from the assets or from the raw resources.
 */
public class LicenseVerifier {

    protected static final String TAG = LicenseVerifier.class.getSimpleName();

    /** The result of a verification, with a message giving the reason. */
    public enum LicenseStatus {
        NOT_VERIFIED("License has not been verified"),
        NOT_READABLE("License file could not be read"),
        REFUSED("License refused: this build accepts no license");

        private final String mMessage;

        LicenseStatus(String message) {
            mMessage = message;
        }

        /** Returns the reason of this status. */
        public String getMessage() {
            return mMessage;
        }
    }

    private String mFilename;
    private byte[] mLicenseBytes;
    private LicenseStatus mLicenseStatus = LicenseStatus.NOT_VERIFIED;

    /** Verifies the licence in the given asset file. Always returns false: the licence is refused. */
    public boolean verifyLicense(Context context, String assetFilename) {
        Logger.logF();
        mFilename = assetFilename;
        try {
            return verify(context.getAssets().open(assetFilename));
        } catch (IOException e) {
            return unreadable(e);
        }
    }

    /** Verifies the licence in the given raw resource. Always returns false: the licence is refused. */
    public boolean verifyLicense(Context context, int rawId) {
        Logger.logF();
        try {
            mFilename = context.getResources().getResourceEntryName(rawId);
            return verify(context.getResources().openRawResource(rawId));
        } catch (Resources.NotFoundException | IOException e) {
            return unreadable(e);
        }
    }

    /** Returns the name of the last verified file (asset name or raw resource name). */
    public String getFilename() {
        return mFilename;
    }

    /** Returns the status of the last verification. */
    public LicenseStatus getLicenseStatus() {
        return mLicenseStatus;
    }

    /** Returns the parameters of a valid licence: null, as no licence is valid. */
    public HashMap<String, ArrayList<String>> getLicenseMessage() {
        return null;
    }

    /** Returns the bytes of the last licence file read, or null. */
    public byte[] getLicenseBytes() {
        return mLicenseBytes;
    }

    private boolean verify(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            mLicenseBytes = out.toByteArray();
        } finally {
            in.close();
        }
        mLicenseStatus = LicenseStatus.REFUSED;
        Logger.logW(TAG, mFilename + ": " + mLicenseStatus.getMessage());
        return false;
    }

    private boolean unreadable(Exception e) {
        Logger.logW(TAG, "Could not read license " + mFilename + ": " + e.getMessage());
        mLicenseStatus = LicenseStatus.NOT_READABLE;
        return false;
    }
}
