package uts.sdk.modules.esShare;

/**
 * Wrapper class for Resource
 */
public final class R {
    private R() {}

    /**
     * Xml resources
     */
    public static final class xml {
        public static int esshare_file_paths = 2131820546;

        private xml() {}
    }

}
