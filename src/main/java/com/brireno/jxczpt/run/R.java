package com.brireno.jxczpt.run;

/**
 * Wrapper class for Resource
 */
public final class R {
    private R() {}

    /**
     * Drawable resources
     */
    public static final class drawable {
        public static int icon = 2131165396;
        //splash icon id
        public static int splash = 2131165434;
        //splash icon id
        public static int splash_for_android11 = 2131165435;

        private drawable() {}
    }

    /**
     * String resources
     */
    public static final class string {
        //application name string id
        public static int app_name = 2131623964;

        private string() {}
    }


    /**
     * Style resources
     */
    public static final class style {
        public static int DCloudActivityTheme = 2131689636;
        public static int DCloudActivityWithSPlashTheme = 2131689637;
        //splash theme style id
        public static int DCloudSplashTheme = 2131689638;
        public static int DCloudTranslucentTheme = 2131689641;

        private style() {}
    }

}
