/*
 * Checks two process-wide hooks. A crash handed to ACRA must come back on the next start as a
 * notification that opens the crash report dialog, and a tap on the login button must send an
 * analytics event, found in the library's verbose log output.
 */
package cz.elvafen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;
import android.widget.EditText;

import java.lang.reflect.Field;

import org.acra.ACRA;
import org.acra.CrashReportDialog;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class CrashReportTest extends ElvafenTestCase {

    @Test
    public void aCrashIsOfferedAsReportInANotification() throws Exception {
        // ACRA sets itself up once per test sandbox: let it take this test's app, as at a new start
        Field first = ACRA.class.getDeclaredField("mApplication");
        first.setAccessible(true);
        first.set(null, null);
        ACRA.init(app);
        ACRA.getErrorReporter().handleException(new RuntimeException("test crash"));
        // what ACRA.init in ElvafenApp does when the app starts again after the crash
        ACRA.getErrorReporter().checkReportsOnApplicationStart();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first posted notification is checked: both its ticker text and the activity its
        // content intent starts point to the crash prompt.
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.crash_notif_ticker_text), n.tickerText.toString());
        assertEquals(CrashReportDialog.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aLoginIsHandedToAnalyticsAsEvent() throws Exception {
        // Makes Log.isLoggable true for this tag at verbose level, so the library writes the hit
        // lines that the test reads back.
        ShadowLog.setLoggable("GAv4", Log.VERBOSE);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_username)).setText("novak");
        login.findViewById(R.id.login_button).performClick();
        // The hit is delivered off the main thread, so the test polls the log until a hit line
        // appears instead of checking straight after the click.
        waitFor(() -> ShadowLog.getLogsForTag("GAv4").stream()
                .anyMatch(l -> l.msg.startsWith("Hit delivery requested")));
        String hit = ShadowLog.getLogsForTag("GAv4").stream()
                .filter(l -> l.msg.startsWith("Hit delivery requested")).findFirst().get().msg;
        // The hit text is passed as the failure message, so a failing run shows what was actually
        // sent.
        assertTrue(hit, hit.contains("ea=Login, ec=Uživatelé, el=novak") && hit.contains("tid=UA-00000000-0"));
    }
}
