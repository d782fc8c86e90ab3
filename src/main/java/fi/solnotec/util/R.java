package fi.solnotec.util;

/**
 * Constant holder for certain Android resource IDs.
 */
public final class R {
    
    public final static class drawable {
        public static final int ic_launcher = 0x7f020053;
    }

    public final static class string {
        public static final int app_name = 0x7f08002b;
    }

    public final static class style {
        public static final int AppBaseTheme = 0x7f070007;
        public static final int AppTheme = 0x7f070008;
    }
}
