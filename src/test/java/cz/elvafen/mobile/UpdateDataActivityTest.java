/*
 * Tests the download manager screen. Setup stores the technical documents and the document
 * database through the API, opens the screen, presses accept and waits for the list of file types
 * that the scan builds. The tests check types, start the download, wait until the screen starts
 * UpdateSuccessActivity for a result, then look for the PDFs on disk. Others cover an empty
 * choice, pause and play, leaving and coming back mid-download, and a connection reset mid-file.
 * Button states are read as the displayed child of one ViewFlipper.
 */
package cz.elvafen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class UpdateDataActivityTest extends ElvafenTestCase {
    /** Ids of the PDFs of the types "Ceníky" and "Návody k obsluze": documents and technical files. */
    private static final long[] STORED = {700101, 700201, 600002, 600008};
    private ActivityController<UpdateDataActivity> controller;
    private UpdateDataActivity d;

    /** The catalogue as the update screen stores it, then the download manager after its scan. */
    @Before
    public void scan() throws Exception {
        login("novak", "Kotel2024");
        // Both stores run first, so the scan has files to list as missing.
        ElvafenManager.getInstance().api.updateTechnicalDocuments(app);
        ElvafenManager.getInstance().api.updateDocumentDatabase(app);
        controller = Robolectric.buildActivity(UpdateDataActivity.class).setup();
        d = controller.get();
        d.findViewById(R.id.updates_accept).performClick();
        // The scan ends after the click returns, and the types fragment appearing marks its end.
        waitFor(() -> d.getSupportFragmentManager().findFragmentByTag("fileTypesFragment") != null);
        idle(10);
    }

    /** Checks the row of the given type name; the list holds one row per type with missing files. */
    private void check(String type) {
        // Only rows the ListView has laid out as children are searched. Every row whose title
        // matches gets its checkbox clicked, and none does if no title matches.
        ListView list = (ListView) d.getSupportFragmentManager().findFragmentByTag("fileTypesFragment").getView();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.title)).getText().toString().equals(type))
                row.findViewById(R.id.checkBox).performClick();
        }
    }

    private boolean stored(long id) {
        return ElvafenManager.getInstance().api.AssetFileFromIdAndExt(id, "pdf").length() > 0;
    }

    private void startDownload() {
        check("Ceníky");
        check("Návody k obsluze");
        d.findViewById(R.id.updatesDownload).performClick();
        // Runs the fragment transactions the click queued, so the download fragment is in place
        // before the test goes on.
        d.getSupportFragmentManager().executePendingTransactions();
    }

    private void waitForSuccess() throws InterruptedException {
        // peek leaves the intent in place for the get below, which takes it.
        waitFor(() -> shadowOf(d).peekNextStartedActivityForResult() != null);
        assertEquals(UpdateSuccessActivity.class.getName(),
                shadowOf(d).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void downloadsCheckedTypesThenSuccessThenMainScreen() throws Exception {
        ListView list = (ListView) d.getSupportFragmentManager().findFragmentByTag("fileTypesFragment").getView();
        // Six types have missing files, and the first row tells how much remains.
        assertEquals(6, list.getAdapter().getCount());
        View first = list.getChildAt(0);
        assertEquals("Technické informace", ((TextView) first.findViewById(R.id.title)).getText().toString());
        assertTrue(((TextView) first.findViewById(R.id.info)).getText().toString().startsWith("Zbývá ke stažení: "));
        TextView progress = (TextView) d.findViewById(R.id.txtSize);
        // Before the download the size text starts from 0 bytes.
        assertTrue(progress.getText().toString().startsWith("0 B / "));
        startDownload();
        waitForSuccess();
        assertFalse(progress.getText().toString().startsWith("0 B / "));
        for (long id : STORED) assertTrue(stored(id));
        assertFalse(stored(700001) || stored(600001)); // types not checked
        UpdateSuccessActivity s = Robolectric.buildActivity(UpdateSuccessActivity.class).setup().get();
        s.findViewById(R.id.button_continue).performClick();
        // The success screen's result code, set by its continue button, is delivered back. The
        // screen then marks the app installed, finishes and opens the main pager.
        shadowOf(d).receiveResult(new Intent(d, UpdateSuccessActivity.class), shadowOf(s).getResultCode(), null);
        assertTrue(app.getSharedPreferences("global", 0).getBoolean("installed", false));
        assertTrue(d.isFinishing());
        assertEquals(ViewPagerActivity.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noTypeCheckedRefusesWithToast() {
        d.findViewById(R.id.updatesDownload).performClick();
        assertEquals("Zvolte alespoň jeden typ dokmentů.", ShadowToast.getTextOfLatestToast());
        // With nothing checked the download does not start: the flipper is on child 1 and no
        // download fragment exists.
        assertEquals(1, ((ViewFlipper) d.findViewById(R.id.updateAssetBtnFlipper)).getDisplayedChild());
        assertNull(d.getSupportFragmentManager().findFragmentByTag("download_fragment"));
    }

    @Test
    public void pauseStopsAndPlayResumes() throws Exception {
        startDownload();
        d.findViewById(R.id.updatesPause).performClick();
        // Lets the pause take effect before the state is read.
        idle(10);
        ViewFlipper buttons = (ViewFlipper) d.findViewById(R.id.updateAssetBtnFlipper);
        // Paused shows child 3 and playing child 2; nothing finishes while paused.
        assertEquals(3, buttons.getDisplayedChild());
        assertNull(shadowOf(d).peekNextStartedActivityForResult());
        d.findViewById(R.id.updatesPlay).performClick();
        assertEquals(2, buttons.getDisplayedChild());
        waitForSuccess();
        for (long id : STORED) assertTrue(stored(id));
    }

    @Test
    public void leavingMidDownloadNotifiesAndItsTapBringsTheScreenBack() throws Exception {
        startDownload();
        // Stopping the screen mid-download posts the notification that is checked here by its id.
        controller.pause().stop();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(1347);
        assertEquals("Stahování dokumentů.", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        // The tap's intent arrives as a new intent, and the size text is restored from its
        // extra_progress.
        controller.newIntent(tap).restart().resume();
        assertEquals(tap.getStringExtra("extra_progress"), ((TextView) d.findViewById(R.id.txtSize)).getText().toString());
        waitForSuccess();
    }

    @Test
    public void backThroughRecentsTheScreenTakesTheDownloadBack() throws Exception {
        startDownload();
        controller.pause().stop();
        controller.restart().resume(); // recents or the launcher: no new intent
        waitForSuccess();
    }

    @Test
    public void aConnectionBrokenMidFileKeepsNoPartAndTheFailureIsShownThenPlayDownloads() throws Exception {
        ServerSocket proxy = new ServerSocket(0); // the PDFs are fetched through it
        // The timeout makes accept fail after 10 s instead of waiting for ever.
        proxy.setSoTimeout(10000);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + proxy.getLocalPort());
        // A one-element array lets the lambda below write the id.
        long[] part = new long[1];
        try {
            startDownload();
            Socket first = proxy.accept();
            check("Technické informace"); // a type checked while the download runs
            // The answer promises 5000 bytes but sends only the 8-byte PDF header, so the file
            // cannot be whole.
            first.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 5000\r\n\r\n%PDF-1.4".getBytes("US-ASCII"));
            waitFor(() -> {
                // Waits until one of the checked PDFs is on disk and non-empty, which is the
                // partial one, and keeps its id.
                for (long id : STORED) if (stored(id)) part[0] = id;
                return part[0] != 0;
            });
            proxy.close();
            // A zero linger makes close send a reset instead of a normal end of stream.
            first.setSoLinger(true, 0);
            first.close(); // reset mid-file
        } finally {
            // Cleared in finally, so later fetches and later tests do not go through the closed
            // socket.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        waitFor(() -> "Stahování se nezdařilo. Zkuste akci opakovat.".equals(ShadowToast.getTextOfLatestToast()));
        // The partial file was removed.
        assertFalse(stored(part[0]));
        // After the failure the flipper shows the paused child, and no success screen was started.
        assertEquals(3, ((ViewFlipper) d.findViewById(R.id.updateAssetBtnFlipper)).getDisplayedChild());
        assertNull(shadowOf(d).peekNextStartedActivityForResult());
        // Play starts again with the proxy properties cleared and now fetches every checked PDF.
        d.findViewById(R.id.updatesPlay).performClick();
        waitForSuccess();
        for (long id : STORED) assertTrue(stored(id));
    }
}
