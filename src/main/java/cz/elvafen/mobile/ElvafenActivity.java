/*
 * Launch screen that shows a splash layout, then sends the user either to the login screen or into
 * the app, and closes itself. onCreate runs a one-time data reset, onResume schedules a delayed
 * message, and the handler calls checkAutoLogin. A successful auto-login goes through startApp,
 * which uses the global preferences to choose between the collection update screen and the tabbed
 * view; otherwise LoginActivity opens. The class also offers static helpers that other screens use
 * to show and hide the soft keyboard.
 */
package cz.elvafen.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public final class ElvafenActivity extends FragmentActivity {

    public static int QUIT = 2;

    /**
     * Handler bound to the looper of the thread that creates the activity, so the routing in
     * handleMessage runs on the UI thread; the message content is ignored and any message triggers
     * it.
     */
    protected final Handler mHandler = new Handler() {
        public void handleMessage(Message message) {
            int result = checkAutoLogin();

            // checkAutoLogin returns C.LOGIN_OK only when auto-login is on and the stored user
            // parsed.
            if (result == C.LOGIN_OK) {
                startApp();
            } else {
                startLoginActivity();
            }

            // The splash screen finishes after starting the next one, so Back from that screen
            // does not come back here.
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-title feature must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.elvafen);

        // Runs before the delayed routing, so when it wipes the preferences the later auto-login
        // check reads autologin as false and the login screen opens.
        cleanSlate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The routing is deferred by one second so the splash layout is shown first. A message
        // still pending from an earlier resume is dropped, so the routing runs once.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(), 1 * 1000);

    }

    private void startLoginActivity() {
        final Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    private void startUpdateCollectionActivity() {
        final Intent intent = new Intent(this, UpdateCollectionsActivity.class);
        startActivity(intent);
    }

    private void startTabActivity() {
        final Intent intent = new Intent(this, ViewPagerActivity.class);
        startActivity(intent);
    }

    /**
     * Returns C.LOGIN_OK or 0. With autologin on, it rebuilds API.loggedUser from the stored
     * "json" string; if that string does not parse, the JSONException is caught, printed and 0 is
     * returned.
     */
    private int checkAutoLogin() {
        int result = 0;

        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(this);
        boolean autologin = settings.getBoolean("autologin", false);

        if (autologin) {
            try {
                Log.i("LoginActivity", "Skipping login");
                API.loggedUser = new User(new JSONObject(settings.getString("json",
                        "")));

                // 43200000 = 12 hours
                if (System.currentTimeMillis() > getLastLogin(settings) + 43200000L) {
                    ElvafenManager.getInstance().api.authNotify();
                    // Stamped after the notification, so the next one is sent no sooner than 12
                    // hours later.
                    setLastLogin(settings);

                    Log.i("LoginActivity", "Login notification sent");
                }

                result = C.LOGIN_OK;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    private long getLastLogin(SharedPreferences settings) {
        return settings.getLong("lastLogin", 0);
    }

    private void setLastLogin(SharedPreferences settings) {
        // commit writes synchronously, so the timestamp is stored before routing continues.
        settings.edit().putLong("lastLogin", System.currentTimeMillis())
                .commit();
    }

    /**
     * Toggles the keyboard without changing the window's soft-input mode.
     */
    public static void showKeyboard(View view) {
        showKeyboard(view, null, false);
    }

    public static void showKeyboard(View v, Activity activity, boolean focus) {
        InputMethodManager imm = (InputMethodManager) v.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the current state, so calling this while the keyboard is already
        // up hides it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        // The window's soft-input mode is forced visible only when focus is requested and an
        // activity is given.
        if (focus && activity != null) {
            activity.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    public static void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) v.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the view's window token, so the view must be attached to a window for the hide to
        // take effect.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * One-time reset keyed by the "cleanup2" counter in this activity's own preferences. On a
     * fresh install (global "installed" false) the counter is set to 1 and nothing is deleted. On
     * an existing install whose counter is below 1, stored data except orders is wiped once and a
     * toast is shown. After that, later launches do nothing here.
     */
    private void cleanSlate() {
        SharedPreferences settingsGlobal = getSharedPreferences(
                ElvafenApp.GLOBAL_PREFS, MODE_PRIVATE);

        boolean installed = settingsGlobal.getBoolean(ElvafenApp.PREF_INSTALLED, false);

        SharedPreferences pref = getPreferences(MODE_PRIVATE);

        if (!installed) {
            pref.edit().putInt("cleanup2", 1).commit();
        } else if (pref.getInt("cleanup2", 0) < 1) {
            Utils.DeletionHelper.deleteAllExceptOrders();
            // Written after the deletion because deletePrefs also clears the "ElvafenActivity"
            // preferences file, which is where getPreferences keeps this counter; writing it first
            // would lose it.
            pref.edit().putInt("cleanup2", 1).commit();

            String text = "Aplikační data resetována";

            Toast.makeText(this, text, Toast.LENGTH_LONG).show();

        }
    }

    /**
     * The tab view opens only when the install flag is set and the stored time is at most a day
     * old; otherwise the update screen opens and the time is recorded. Example: a stored time of 0
     * gives a difference far above 86400000, so updates run.
     */
    private void startApp() {
        long curTime = System.currentTimeMillis();
        SharedPreferences settingsGlobal = getSharedPreferences(
                ElvafenApp.GLOBAL_PREFS, MODE_PRIVATE);

        long prevTime = settingsGlobal.getLong(ElvafenApp.LAST_LAUNCHED_TIME, 0);
        boolean installed = settingsGlobal.getBoolean(ElvafenApp.PREF_INSTALLED,
                false);

        // 86400000 = 1 day
        if (installed && (curTime - prevTime) <= 86400000) {
            Log.i("ElvafenActivity", "Skipping updates");
            startTabActivity();
        } else {

            startUpdateCollectionActivity();
            // The time is stored only on this path, so it marks the last update start, not every
            // launch.
            settingsGlobal.edit()
                    .putLong(ElvafenApp.LAST_LAUNCHED_TIME, curTime).commit();

        }
    }
}
