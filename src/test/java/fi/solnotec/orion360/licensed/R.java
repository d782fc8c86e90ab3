package fi.solnotec.orion360.licensed;

/**
 * The resource ids of a package that ships licences as raw resources, where OrionContext looks for
 * them ("*_lic" fields of R.raw); the ids point at two of the app's files.
 */
public final class R {
    public static final class raw {
        public static final int first_lic = fi.solnotec.template.atmosphaeres.R.drawable.share;
        public static final int second_lic = fi.solnotec.template.atmosphaeres.R.drawable.default_cover;
        public static final int notes = fi.solnotec.template.atmosphaeres.R.drawable.ic_launcher;
    }
}
