package jp.selvedex.ce.aam2.AAM2Kit.protocoldispacher;

import android.app.Application;

/**
 * Application base class of the launcher; its subclass overrides onCreate, onTerminate and attachBaseContext.
 */
public class AAM2ServerApp extends Application {
}
