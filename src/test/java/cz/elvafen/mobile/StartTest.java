/*
 * Checks a first start with no login: just past the one-second delay the splash finishes and the
 * login screen shows its login button.
 */
package cz.elvafen.mobile;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends ElvafenTestCase {
    @Test
    public void splashShowsLoginAfterASecond() {
        ElvafenActivity splash = Robolectric.buildActivity(ElvafenActivity.class).setup().get();
        idle(1100);
        assertTrue(splash.isFinishing());
        LoginActivity login = next(splash, LoginActivity.class);
        assertTrue(login.findViewById(R.id.login_button).isShown());
    }
}
