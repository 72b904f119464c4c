/*
 * Tests where the splash screen sends the user after its delay, using route() to build it, idle
 * 1100 ms and read the next screen. A remembered login restores the logged user. The update screen
 * comes next unless the global prefs say installed and the last launch is under a day old; in that
 * case the main pager comes. The server notify call is tracked by lastLogin in the default prefs
 * and may run once per 12 hours, and a pause and resume inside the delay must still route only
 * once.
 */
package cz.elvafen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class SplashTest extends ElvafenTestCase {

    @Test
    public void rememberedLoginGoesToUpdatesWhenNotInstalledOrADayOldElseToTheMainScreen() throws Exception {
        LoginTest.logIn("novak", "Kotel2024", true);
        API.loggedUser = null; // a new start of the app
        assertEquals(UpdateCollectionsActivity.class.getName(), route());
        // The user came back from the remembered login alone; 7 is also the user_id the notify
        // answer logs below.
        assertEquals(7, API.loggedUser.id);

        SharedPreferences global = app.getSharedPreferences(ElvafenApp.GLOBAL_PREFS, Context.MODE_PRIVATE);
        global.edit().putBoolean(ElvafenApp.PREF_INSTALLED, true).commit();
        assertEquals(ViewPagerActivity.class.getName(), route());

        long updated = global.getLong(ElvafenApp.LAST_LAUNCHED_TIME, 0);
        // 86400001 ms is one day of 86400000 ms plus 1, so the last launch is just over a day old
        // and updates are due again.
        global.edit().putLong(ElvafenApp.LAST_LAUNCHED_TIME, updated - 86400001L).commit();
        assertEquals(UpdateCollectionsActivity.class.getName(), route());
        // Routing stored a new launch time, not below the original one.
        assertTrue(global.getLong(ElvafenApp.LAST_LAUNCHED_TIME, 0) >= updated);
    }

    @Test
    public void theServerIsNotifiedAtMostOnceIn12Hours() throws Exception {
        LoginTest.logIn("novak", "Kotel2024", true);
        route(); // the login itself counts
        assertEquals(0, ShadowLog.getLogsForTag("API.authNotufy").size());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // 43200001 ms is 12 hours plus 1, so the next route is due to notify.
        prefs.edit().putLong("lastLogin", prefs.getLong("lastLogin", 0) - 43200001L).commit();
        route();
        // the stand-in answered the notify call for the user's session
        assertEquals(1, ShadowLog.getLogsForTag("API.authNotufy").size());
        assertEquals("{\"status\":\"ok\",\"user_id\":7}", ShadowLog.getLogsForTag("API.authNotufy").get(0).msg);
        route();
        // Still one call: the notify just made starts a new 12-hour window.
        assertEquals(1, ShadowLog.getLogsForTag("API.authNotufy").size());
    }

    @Test
    public void pausedAndResumedWithinTheSecondItRoutesOnce() {
        ElvafenActivity splash = Robolectric.buildActivity(ElvafenActivity.class).setup().pause().resume().get();
        idle(1100);
        assertEquals(LoginActivity.class.getName(), LoginTest.nextScreen(splash));
        // The first started screen was taken above, and nothing else was started.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    /** Starts the app's splash screen and gives the screen it goes on to. */
    private static String route() {
        ElvafenActivity splash = Robolectric.buildActivity(ElvafenActivity.class).setup().get();
        idle(1100);
        assertTrue(splash.isFinishing());
        return LoginTest.nextScreen(splash);
    }
}
