/*
 * Tests the catalogue update screen. A first press of accept checks the server's versions and
 * shows what is new. A second press downloads parts, documents and technical files into their
 * databases, then hands on to the download manager screen. press() waits out the progress dialog
 * of each step, so the asserts see finished work. StubServer statics (versions, broken answers,
 * down hosts) and the online flag steer the failure cases; their alerts continue with the positive
 * button and retry with the negative one.
 */
package cz.elvafen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StubServer;

public class UpdateCollectionsActivityTest extends ElvafenTestCase {


    /** Clicks the view and waits until the progress dialog the click opened is gone. */
    static void press(Activity a, int id) throws InterruptedException {
        a.findViewById(id).performClick();
        // If the click opened no dialog, the latest one is an older dialog or null. Neither is a
        // showing ProgressDialog, so the wait ends at once.
        waitFor(() -> {
            Dialog d = ShadowAlertDialog.getLatestAlertDialog();
            return !(d instanceof ProgressDialog && d.isShowing());
        });
    }

    private UpdateCollectionsActivity open() {
        return Robolectric.buildActivity(UpdateCollectionsActivity.class).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private long rows(android.database.sqlite.SQLiteOpenHelper helper, String table) {
        // queryNumEntries counts the table's rows without reading them.
        return DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), table);
    }

    /** Checks and downloads the catalogue, as the user's two presses of accept do. */
    private UpdateCollectionsActivity update() throws InterruptedException {
        UpdateCollectionsActivity a = open();
        press(a, R.id.updates_accept);
        press(a, R.id.updates_accept);
        return a;
    }

    @Test
    public void checkListsWhatIsNew() throws Exception {
        login("novak", "Kotel2024");
        UpdateCollectionsActivity a = open();
        press(a, R.id.updates_accept);
        // Documents show two numbers joined by a dash; raising the documents version to 6 in a
        // later test changes the first of them.
        assertEquals("Nová: 12", text(a, R.id.items_version));
        assertEquals("Nová: 5-7", text(a, R.id.docs_version));
        assertFalse(a.findViewById(R.id.updates_cancel).isShown()); // not installed: no skipping
    }

    @Test
    public void downloadFillsDatabasesThenOpensDownloadManager() throws Exception {
        login("novak", "Kotel2024");
        UpdateCollectionsActivity a = update();
        ElvafenManager m = ElvafenManager.getInstance();
        assertEquals(7, rows(m.getItemsHelper(), "parts"));
        assertEquals(4, rows(m.getDocumentDbHelper(), "documents"));
        assertEquals(8, rows(m.getServiceDocDbHelper(), "file"));
        // The download also fetched asset files, here an image stored non-empty.
        assertTrue(m.api.AssetFileFromIdAndExt(9301, "png").length() > 0);
        assertTrue(a.isFinishing());
        next(a, UpdateDataActivity.class);
    }

    @Test
    public void afterAnUpdateNothingIsNewAndTheCheckGoesStraightOn() throws Exception {
        login("novak", "Kotel2024");
        update();
        UpdateCollectionsActivity again = open();
        press(again, R.id.updates_accept);
        // Nothing is new after an update, so the single press goes straight on and the screen
        // finishes without a download press.
        assertTrue(again.isFinishing());
        assertEquals("", text(again, R.id.items_version));
        next(again, UpdateDataActivity.class);
    }

    @Test
    public void unchangedPartsAnswer304AndStayWhileDocumentsUpdate() throws Exception {
        login("novak", "Kotel2024");
        update();
        // The installed flag makes this run take the installed path, with the success screen.
        app.getSharedPreferences("global", 0).edit().putBoolean("installed", true).commit();
        // Only documents get a newer version, so parts are unchanged.
        StubServer.setVersion("docs/files.json", 6);
        UpdateCollectionsActivity a = open();
        press(a, R.id.updates_accept);
        assertEquals("Nová: 6-7", text(a, R.id.docs_version));
        // The expected label ends in a soft hyphen, which must match exactly.
        assertEquals("Aktuální\u00ad", text(a, R.id.items_version));
        press(a, R.id.updates_accept);
        // Still 7 parts: the unchanged parts kept their rows.
        assertEquals(7, rows(ElvafenManager.getInstance().getItemsHelper(), "parts"));
        // an installed app shows the success screen first, then the download manager
        Intent success = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(UpdateSuccessActivity.class.getName(), success.getComponent().getClassName());
        // Giving the success screen's result back under the request code C.UPDATES_ASSET lets the
        // screen go on.
        shadowOf(a).receiveResult(success, C.UPDATES_ASSET, null);
        next(a, UpdateDataActivity.class);
    }

    @Test
    public void networkOffGivesItsDialogAndContinueGoesOn() throws Exception {
        login("novak", "Kotel2024");
        UpdateCollectionsActivity a = open();
        press(a, R.id.updates_accept);
        // Offline only for the download press, after a check that went through.
        setOnline(false);
        press(a, R.id.updates_accept);
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Nelze navázat internetové spojení, zkontrolujte připojení k internetu.",
                shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the posted click handling before the next screen is read.
        idle(10);
        next(a, UpdateDataActivity.class);
    }

    @Test
    public void retryAfterAFailureWipesTheDataAndChecksAgain() throws Exception {
        login("novak", "Kotel2024");
        update();
        UpdateCollectionsActivity a = open();
        // Raising the parts version after the update makes parts new again.
        StubServer.setVersion("parts/items.json", 13);
        press(a, R.id.updates_accept);
        setOnline(false);
        press(a, R.id.updates_accept);
        // Back online before the retry, so the check that the retry runs succeeds.
        setOnline(true);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(10); // the button's listener runs from the main looper
        waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Nová: 13", text(a, R.id.items_version));
        // The retry emptied the parts table, and it stays empty until the next download.
        assertEquals(0, rows(ElvafenManager.getInstance().getItemsHelper(), "parts"));
        press(a, R.id.updates_accept); // the next press downloads
        assertEquals(7, rows(ElvafenManager.getInstance().getItemsHelper(), "parts"));
        next(a, UpdateDataActivity.class);
    }

    @Test
    public void anExpiredSessionKeepsTheStoredPartsAndGivesTheReadError() throws Exception {
        login("novak", "Kotel2024");
        update();
        StubServer.setVersion("parts/items.json", 13);
        UpdateCollectionsActivity a = open();
        press(a, R.id.updates_accept);
        // the session expires: every answer is a 401, from a server the app's client now goes through
        HttpServer expired = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        expired.createContext("/", ex -> {
            byte[] b = "{\"status\":\"fail\",\"error\":\"unknown session\"}".getBytes("US-ASCII");
            ex.sendResponseHeaders(401, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        expired.start();
        // The API's client is private. Setting DEFAULT_PROXY on its params sends all its requests
        // to the local server, so renaming the field breaks this test.
        Field client = API.class.getDeclaredField("client");
        client.setAccessible(true);
        ((DefaultHttpClient) client.get(ElvafenManager.getInstance().api)).getParams()
                .setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost("127.0.0.1", expired.getAddress().getPort()));
        // The server is stopped without delay, even when the press throws.
        try {
            press(a, R.id.updates_accept);
        } finally {
            expired.stop(0);
        }
        assertEquals("Při stahování dat došlo k chybě čtení. Ověřte spojení a zkuste znovu.", message());
        // The stored parts version is still 12, so the failed download left the earlier catalogue
        // in place.
        assertEquals(12, API.settings.getSetting("parts/items.json").XVersion);
    }

    private static String message() {
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void readAndParseFailuresGiveTheirOwnDialogs() throws Exception {
        login("novak", "Kotel2024");
        UpdateCollectionsActivity a = open();
        press(a, R.id.updates_accept);
        StubServer.setBroken(true); // JSON without its data key: a JSONException from listParts
        press(a, R.id.updates_accept);
        assertEquals("Při zpracovní dat struktury dokumentů došlo k chybě.", message());
        StubServer.setBroken(false);
        // Opakovat wipes the broken parts file, which listParts would read again, and checks again
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the retry's click handling before the wait.
        idle(10);
        waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // the documents API failing with a plain-text 503: fetchJSONFromNewAPI gives null, an IOException
        StubServer.setDown("docs-api.example", true);
        press(a, R.id.updates_accept);
        // A null answer from the documents API is reported as a read failure, with the same
        // message as the 401 case.
        assertEquals("Při stahování dat došlo k chybě čtení. Ověřte spojení a zkuste znovu.", message());
    }
}
