/*
 * Tests the login screen end to end: a good login, the remember option that lets a later start
 * skip the screen, the messages for a wrong password and an empty field, offline use of a
 * remembered user, and logging out. Helpers type the credentials, tap the button and wait until
 * the progress dialog closes, then read which activity was started next.
 */
package cz.elvafen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;


import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends ElvafenTestCase {

    @Test
    public void goodCredentialsGoOnAndRememberSkipsTheNextLogin() throws Exception {
        LoginActivity login = logIn("novak", "Kotel2024", true);
        assertTrue(login.isFinishing());
        // 7 is the id the server returns for this account.
        assertEquals(7, API.loggedUser.id);
        assertEquals(UpdateCollectionsActivity.class.getName(), nextScreen(login));
        // Remembering the login stores no "password" preference.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("password"));

        API.loggedUser = null; // the next start of the app
        ElvafenActivity splash = Robolectric.buildActivity(ElvafenActivity.class).setup().get();
        // Runs the main looper for 1.1 s, so the splash screen's posted work has run and it has
        // started its next activity.
        idle(1100);
        assertEquals(UpdateCollectionsActivity.class.getName(), nextScreen(splash));
        // The user here comes from the remembered login, because loggedUser was cleared and no new
        // login was made.
        assertEquals(7, API.loggedUser.id);
    }

    @Test
    public void wrongPasswordAndEmptyFieldsEachSayWhy() throws Exception {
        LoginActivity login = logIn("novak", "kotel2024", false);
        assertEquals("Špatné přihlašovací údaje", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        // A failed login leaves no logged-in user.
        assertNull(API.loggedUser);

        login = logIn("novak", "", false);
        assertEquals("Nevyplnili jste všechna pole", ShadowToast.getTextOfLatestToast());
        // The empty field is rejected before any screen is started.
        assertNull(shadowOf(login).getNextStartedActivity());

        login = logIn("novak", "Kotel2024", false); // the wrong answer left unread stops nothing
        assertTrue(login.isFinishing());
        assertEquals(7, API.loggedUser.id);
    }

    @Test
    public void withoutNetworkTheStoredUserWorksOffline() throws Exception {
        logIn("novak", "Kotel2024", true); // an earlier, remembered login
        API.loggedUser = null;
        // the app's requests now go to a closed port: no server answers
        DefaultHttpClient client = (DefaultHttpClient) field(ElvafenApp.elvafenManager.api, "client");
        // The client is read by reflection from the app's API; setting its default proxy reroutes
        // every later request it makes.
        client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost("localhost", 1));

        // online but the server can't be reached: an error, the login screen stays
        LoginActivity login = logIn("novak", "Kotel2024", true);
        assertEquals("Při přihlašování nastala chyba, opakujte prosím akci", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());

        // Going offline, rather than the failed request, is what switches the app to offline mode.
        setOnline(false);
        login = logIn("novak", "Kotel2024", true);
        assertEquals("Pracujete v režimu offline.", ShadowToast.getTextOfLatestToast());
        assertEquals(7, API.loggedUser.id);
        assertEquals(UpdateCollectionsActivity.class.getName(), nextScreen(login));

        login = logIn("novak", "Kotel2024", false); // "remember" off: no stored user is left
        assertEquals("Pracujete v režimu offline.", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing()); // startApp() finishes it
    }

    @Test
    public void logOutForgetsTheLoginAndShowsTheLoginScreen() throws Exception {
        logIn("novak", "Kotel2024", true);
        ViewPagerActivity main = Robolectric.buildActivity(ViewPagerActivity.class).setup().get();
        idle(500);
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_logout));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // With true as the default, this fails unless logout stored autologin as false.
        assertFalse(prefs.getBoolean("autologin", true));
        // All three stored login keys must be gone.
        assertFalse(prefs.contains("json") || prefs.contains("username") || prefs.contains("password"));
        assertTrue(main.isFinishing());
        LoginActivity login = next(main, LoginActivity.class);
        assertTrue(login.findViewById(R.id.login_button).isShown());

        ElvafenActivity splash = Robolectric.buildActivity(ElvafenActivity.class).setup().get();
        idle(1100);
        // With autologin off, the splash screen sends the user to the login screen.
        next(splash, LoginActivity.class);
    }

    /** Types the name and password, sets "remember", taps the button and waits for the answer. */
    static LoginActivity logIn(String user, String password, boolean remember) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_username)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        ((CheckBox) login.findViewById(R.id.login_remember)).setChecked(remember);
        login.findViewById(R.id.login_button).performClick();
        // waitFor runs the looper until the dialog is hidden or about 10 s pass, so both the
        // success and the error path end here.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return login;
    }

    static String nextScreen(android.app.Activity from) {
        // Throws if the activity started nothing.
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }


    private static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        // getDeclaredField finds only fields declared on the object's own class, not inherited
        // ones.
        f.setAccessible(true);
        return f.get(o);
    }
}
