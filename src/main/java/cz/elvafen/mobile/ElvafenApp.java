/*
 * Application entry point that sets up crash reporting, the shared ElvafenManager singleton and
 * analytics when the process starts. It holds the keys used in the "global" preferences file and
 * reads and writes the performed-updates flag there.
 */
package cz.elvafen.mobile;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import cz.elvafen.mobile.utils.AnalyticsUtils;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Crash reports are announced through a notification; the string resources set the texts of the
 * notification, toast and dialog.
 */
@ReportsCrashes(formKey = "YOUR_ACRA_FORM_KEY", mode = ReportingInteractionMode.NOTIFICATION,

resToastText = R.string.crash_toast_text, resNotifTickerText = R.string.crash_notif_ticker_text,

resNotifTitle = R.string.crash_notif_title, resNotifText = R.string.crash_notif_text,

resDialogText = R.string.crash_dialog_text, resDialogCommentPrompt = R.string.crash_dialog_comment_prompt,

resDialogOkToast = R.string.crash_dialog_ok_toast)
public class ElvafenApp extends Application {
    /**
     * Assigned in onCreate, so it is null until the application object has been created.
     */
    public static ElvafenManager elvafenManager;
    public static final String PREF_INSTALLED = "installed";
    public static final String LAST_LAUNCHED_TIME = "lastLaunched";
    public static final String PREF_PERFORMED_UPDATES = "performedUpdates";
    public static final String GLOBAL_PREFS = "global";
    public static final boolean DEBUG = true;

    @Override
    public void onCreate() {
        // Initialised before super.onCreate and before the manager is set up, so crashes later in
        // startup are reported.
        ACRA.init(this);
        super.onCreate();
        elvafenManager = ElvafenManager.getInstance();
        elvafenManager.initialize(getApplicationContext());
        AnalyticsUtils.initialize(this);

        if (DEBUG)
            Log.i("RUNNING", "DEBUG MODE !!!DISABLE IN PRODUCTION!!!");
    }

    /**
     * Reads false when the key has never been written.
     */
    public boolean isPerformedUpdate() {
        SharedPreferences settings;
        

        settings = getSharedPreferences(GLOBAL_PREFS, MODE_PRIVATE);
        boolean performedUpdates = settings.getBoolean(PREF_PERFORMED_UPDATES,
                false);

        return performedUpdates;
    }

    public void setPerformedUpdate(boolean value) {
        SharedPreferences settings;
        

        settings = getSharedPreferences(GLOBAL_PREFS, MODE_PRIVATE);
        // commit writes synchronously before the method returns.
        settings.edit().putBoolean(PREF_PERFORMED_UPDATES, value).commit();
    }
}
