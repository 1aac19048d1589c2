/*
 * Holds permission name strings as public constants so other code can refer to them by field
 * instead of repeating the literal text.
 */
package jp.selvedex.mbgdop.appradio.AppRadioLauncher;

/****************************************************************************************
 * Class for Manifest information
 ****************************************************************************************/
public final class Manifest {
    /**
     * Static final String constants are inlined where used, so changed values need callers
     * recompiled.
     */
    public static final class permission {
        /**
         * AV application control permission.
         */
        public static final java.lang.String AV_APP_CTRL_MODE = "pioneer.permission.appradio.AV_APP_CTRL_MODE";

        /**
         * Advanced application mode permission.
         */
        public static final java.lang.String ADVANCED_APPMODE = "pioneer.permission.appradio.ADVANCED_APPMODE";
    }
}
